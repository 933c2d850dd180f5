/*
 * Keeps a report item when the city is null or blank, otherwise only when its city equals the
 * trimmed city, ignoring case.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.InstallationAllReportItem

internal class CityFilter(
    private val city: String?
) : (InstallationAllReportItem) -> Boolean {
    override fun invoke(item: InstallationAllReportItem): Boolean {
        if (city.isNullOrBlank()) return true
        return item.city.equals(city.trim(), ignoreCase = true)
    }
}
