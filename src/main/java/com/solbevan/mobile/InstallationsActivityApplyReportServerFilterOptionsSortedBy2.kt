/*
 * Orders plain strings alphabetically after lowercasing both, so case is ignored.
 */
package com.solbevan.mobile

class InstallationsActivityApplyReportServerFilterOptionsSortedBy2<T> : Comparator<T> {
	override fun compare(a: T, b: T): Int = compareValues(
		(a as String).lowercase(),
		(b as String).lowercase(),
	)
}
