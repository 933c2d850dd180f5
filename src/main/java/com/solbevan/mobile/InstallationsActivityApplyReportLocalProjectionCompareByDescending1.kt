/*
 * Orders report list items by descending dateSortKey: passing b before a reverses compareValues,
 * so larger keys come first.
 */
package com.solbevan.mobile

import com.solbevan.mobile.presentation.home.InstallationAllReportListItem

class InstallationsActivityApplyReportLocalProjectionCompareByDescending1<T> : Comparator<T> {
	override fun compare(a: T, b: T): Int = compareValues(
		(b as InstallationAllReportListItem).dateSortKey,
		(a as InstallationAllReportListItem).dateSortKey
	)
}
