/*
 * Falls back to lowercased deviceLabel whenever the supplied thenBy comparator reports a tie, so
 * equally ranked items still get a fixed label order.
 */
package com.solbevan.mobile

import com.solbevan.mobile.presentation.home.InstallationAllReportListItem

class InstallationsActivityApplyReportLocalProjectionThenBy4<T>(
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
