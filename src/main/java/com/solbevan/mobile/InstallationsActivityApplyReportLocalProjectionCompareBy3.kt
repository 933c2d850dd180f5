/*
 * Orders report list items by technicien, ignoring case; every element must be an
 * InstallationAllReportListItem or the cast throws.
 */
package com.solbevan.mobile

import com.solbevan.mobile.presentation.home.InstallationAllReportListItem

class InstallationsActivityApplyReportLocalProjectionCompareBy3<T> : Comparator<T> {
	override fun compare(a: T, b: T): Int = compareValues(
		(a as InstallationAllReportListItem).technicien.lowercase(),
		(b as InstallationAllReportListItem).technicien.lowercase(),
	)
}
