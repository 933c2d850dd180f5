/*
 * Keeps a report item when the sector is null or blank, otherwise only when its sector equals the
 * trimmed sector, ignoring case.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.InstallationAllReportItem

internal class SectorFilter(
    private val sector: String?
) : (InstallationAllReportItem) -> Boolean {
    override fun invoke(item: InstallationAllReportItem): Boolean {
        if (sector.isNullOrBlank()) return true
        return item.sector.equals(sector.trim(), ignoreCase = true)
    }
}
