/*
 * Secondary ordering by lowercased deviceLabel after thenBy; thenBy runs first on every call, and
 * both items must be InstallationAllReportListItem instances.
 */
package com.solbevan.mobile

import com.solbevan.mobile.presentation.home.InstallationAllReportListItem

class InstallationsActivityApplyReportLocalProjectionThenBy3<T>(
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
