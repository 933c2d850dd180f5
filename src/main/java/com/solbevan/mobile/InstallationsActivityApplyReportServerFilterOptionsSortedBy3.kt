/*
 * Orders category filter options by lowercased label, so options that differ only in letter case
 * compare as equal.
 */
package com.solbevan.mobile

import com.solbevan.mobile.domain.model.InstallationAllReportsCategoryOption

class InstallationsActivityApplyReportServerFilterOptionsSortedBy3<T> : Comparator<T> {
	override fun compare(a: T, b: T): Int = compareValues(
		(a as InstallationAllReportsCategoryOption).label.lowercase(),
		(b as InstallationAllReportsCategoryOption).label.lowercase(),
	)
}
