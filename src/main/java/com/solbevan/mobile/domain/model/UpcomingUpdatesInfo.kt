/*
 * Holds upcoming-updates text with its raw update time, an optional numeric timestamp, a manage
 * flag and an optional path.
 */
package com.solbevan.mobile.domain.model

data class UpcomingUpdatesInfo(
    val content: String,
    val updatedAtRaw: String,
    val updatedAtTs: Long?,
    val canManage: Boolean,
    val path: String?
)
