/*
 * Applies the given comparator first and, on a tie, orders by descending dateSortKey, because b's
 * key is passed before a's.
 */
package com.solbevan.mobile

import com.solbevan.mobile.presentation.home.InstallationAllReportListItem

class InstallationsActivityApplyReportLocalProjectionThenByDescending1<T>(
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
