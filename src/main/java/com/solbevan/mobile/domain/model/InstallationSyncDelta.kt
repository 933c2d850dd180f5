/*
 * One page of installation list changes: changed items, removed ids, and paging and full-refresh
 * flags. The key defaults to installations.
 */
package com.solbevan.mobile.domain.model

data class InstallationSyncDelta(
    val key: String = "installations",
    val cursor: String = "",
    val version: String = "",
    val currentCount: Int = 0,
    val items: List<InstallationListItem> = emptyList(),
    val deletedIds: List<Long> = emptyList(),
    val hasMore: Boolean = false,
    val requiresFullRefresh: Boolean = false
)
