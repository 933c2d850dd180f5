/*
 * Orders report list items by city, lowercased first, so "Abc" and "abc" tie with result 0.
 */
package com.solbevan.mobile

import com.solbevan.mobile.presentation.home.InstallationAllReportListItem

class InstallationsActivityApplyReportLocalProjectionCompareBy5<T> : Comparator<T> {
	override fun compare(a: T, b: T): Int = compareValues(
		(a as InstallationAllReportListItem).city.lowercase(),
		(b as InstallationAllReportListItem).city.lowercase(),
	)
}
