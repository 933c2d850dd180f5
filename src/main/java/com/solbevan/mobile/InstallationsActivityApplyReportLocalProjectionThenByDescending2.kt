/*
 * Breaks ties left by the supplied comparator with dateSortKey, largest first; keys 5 and 9 give a
 * positive result, placing the 9 item first.
 */
package com.solbevan.mobile

import com.solbevan.mobile.presentation.home.InstallationAllReportListItem

class InstallationsActivityApplyReportLocalProjectionThenByDescending2<T>(
	private val thenByDescending: Comparator<T>,
) : Comparator<T> {
	override fun compare(a: T, b: T): Int {
		val previousCompare = thenByDescending.compare(a, b)
		return if (previousCompare != 0) previousCompare else compareValues(
			(b as InstallationAllReportListItem).dateSortKey,
			(a as InstallationAllReportListItem).dateSortKey
		)
	}
}
