/*
 * Keeps every report item when no installation id is given, otherwise only items whose
 * installationId equals it.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.InstallationAllReportItem

internal class InstallationIdFilter(
    private val installationId: Long?
) : (InstallationAllReportItem) -> Boolean {
    override fun invoke(item: InstallationAllReportItem): Boolean {
        if (installationId == null) return true
        return item.installationId == installationId
    }
}
