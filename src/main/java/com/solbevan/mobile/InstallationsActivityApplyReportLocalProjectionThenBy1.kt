/*
 * Wraps a primary comparator and, only when it returns 0, breaks the tie by case-insensitive
 * deviceLabel; a non-zero primary result is returned unchanged.
 */
package com.solbevan.mobile

import com.solbevan.mobile.presentation.home.InstallationAllReportListItem

class InstallationsActivityApplyReportLocalProjectionThenBy1<T>(
	private val thenBy: Comparator<T>,
) : Comparator<T> {
	override fun compare(a: T, b: T): Int {
		val previousCompare = thenBy.compare(a, b)
		return if (previousCompare != 0) previousCompare else compareValues(
			(a as InstallationAllReportListItem).deviceLabel.lowercase(),
			(b as InstallationAllReportListItem).deviceLabel.lowercase(),
		)
	}
}
