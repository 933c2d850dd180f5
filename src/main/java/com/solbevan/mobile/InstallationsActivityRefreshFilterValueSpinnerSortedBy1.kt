/*
 * Orders string values alphabetically, lowercasing both before comparing so case is ignored.
 */
package com.solbevan.mobile

class InstallationsActivityRefreshFilterValueSpinnerSortedBy1<T> : Comparator<T> {
	override fun compare(a: T, b: T): Int = compareValues(
		(a as String).lowercase(),
		(b as String).lowercase(),
	)
}
