/*
 * Orders report list items by sector after lowercasing both values, so a difference in
 * capitalisation alone does not affect the order.
 */
package com.solbevan.mobile

import com.solbevan.mobile.presentation.home.InstallationAllReportListItem

class InstallationsActivityApplyReportLocalProjectionCompareBy4<T> : Comparator<T> {
	override fun compare(a: T, b: T): Int = compareValues(
		(a as InstallationAllReportListItem).sector.lowercase(),
		(b as InstallationAllReportListItem).sector.lowercase(),
	)
}
