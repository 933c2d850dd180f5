/*
 * Orders installation filter options by label, ignoring case; elements must be
 * InstallationAllReportsInstallationOption, or the cast fails when compare runs.
 */
package com.solbevan.mobile

import com.solbevan.mobile.domain.model.InstallationAllReportsInstallationOption

class InstallationsActivityApplyReportServerFilterOptionsSortedBy1<T> : Comparator<T> {
	override fun compare(a: T, b: T): Int = compareValues(
		(a as InstallationAllReportsInstallationOption).label.lowercase(),
		(b as InstallationAllReportsInstallationOption).label.lowercase(),
	)
}
