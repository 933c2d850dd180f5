/*
 * Orders report list items by deviceLabel without regard to case, so "Pump" and "pump" compare as
 * equal.
 */
package com.solbevan.mobile

import com.solbevan.mobile.presentation.home.InstallationAllReportListItem

class InstallationsActivityApplyReportLocalProjectionCompareBy2<T> : Comparator<T> {
	override fun compare(a: T, b: T): Int = compareValues(
		(a as InstallationAllReportListItem).deviceLabel.lowercase(),
		(b as InstallationAllReportListItem).deviceLabel.lowercase(),
	)
}
