/*
 * Case-insensitive string ordering; each element must be a String, or the cast throws.
 */
package com.solbevan.mobile

class InstallationsActivityRefreshFilterValueSpinnerSortedBy2<T> : Comparator<T> {
	override fun compare(a: T, b: T): Int = compareValues(
		(a as String).lowercase(),
		(b as String).lowercase(),
	)
}
