/*
 * Tracks whether an export is running, plus its message text.
 */
package com.solbevan.mobile.domain.model

data class StatisticsBinsaExportStatus(
    val running: Boolean = false,
    val message: String = ""
)
