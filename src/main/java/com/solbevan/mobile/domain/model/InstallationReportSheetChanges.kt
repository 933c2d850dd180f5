/*
 * Holds a batch of change items together with cursor strings and two boolean flags. Every property
 * defaults to empty, zero or false, so it can be built with no arguments.
 */
package com.solbevan.mobile.domain.model

data class InstallationReportSheetChanges(
    val key: String = "",
    val year: Int = 0,
    val cursor: String = "",
    val pageCursor: String = "",
    val version: String = "",
    val currentCount: Int = 0,
    val items: List<InstallationReportSheetChange> = emptyList(),
    val hasMore: Boolean = false,
    val requiresFullRefresh: Boolean = false,
)
