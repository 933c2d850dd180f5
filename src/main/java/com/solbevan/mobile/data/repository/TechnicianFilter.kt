/*
 * Keeps a report item when the technician is null or blank, otherwise only when its technicien
 * field equals the trimmed value, ignoring case.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.InstallationAllReportItem

internal class TechnicianFilter(
    private val technician: String?
) : (InstallationAllReportItem) -> Boolean {
    override fun invoke(item: InstallationAllReportItem): Boolean {
        if (technician.isNullOrBlank()) return true
        return item.technicien.equals(technician.trim(), ignoreCase = true)
    }
}
