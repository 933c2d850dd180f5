/*
 * One page of report changes for a key, year and category: changed items, deleted keys, and flags
 * for further pages or a full refresh, all defaulting to empty.
 */
package com.solbevan.mobile.domain.model

data class InstallationReportsSyncDelta(
    val key: String = "",
    val year: Int = 0,
    val category: String = "",
    val cursor: String = "",
    val pageCursor: String = "",
    val version: String = "",
    val currentCount: Int = 0,
    val items: List<InstallationAllReportItem> = emptyList(),
    val deletedKeys: List<String> = emptyList(),
    val hasMore: Boolean = false,
    val requiresFullRefresh: Boolean = false
)
