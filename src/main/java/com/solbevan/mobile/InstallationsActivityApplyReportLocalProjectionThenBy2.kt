/*
 * Chains a case-insensitive deviceLabel tie-break after the given comparator.
 */
package com.solbevan.mobile

import com.solbevan.mobile.presentation.home.InstallationAllReportListItem

class InstallationsActivityApplyReportLocalProjectionThenBy2<T>(
	private val thenBy: Comparator<T>,
) : Comparator<T> {
	override fun compare(a: T, b: T): Int {
		val previousCompare = thenBy.compare(a, b)
		// Items that thenBy ranks differently keep that order; on a tie, labels "B" and "a" put
		// "a" first.
		return if (previousCompare != 0) previousCompare else compareValues(
			(a as InstallationAllReportListItem).deviceLabel.lowercase(),
			(b as InstallationAllReportListItem).deviceLabel.lowercase(),
		)
	}
}
