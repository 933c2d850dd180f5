/*
 * Orders report list items by ascending dateSortKey, with a null key ranked first by
 * compareValues.
 */
package com.solbevan.mobile

import com.solbevan.mobile.presentation.home.InstallationAllReportListItem

class InstallationsActivityApplyReportLocalProjectionCompareBy1<T> : Comparator<T> {
	override fun compare(a: T, b: T): Int = compareValues(
		(a as InstallationAllReportListItem).dateSortKey,
		(b as InstallationAllReportListItem).dateSortKey
	)
}
