package com.solbevan.mobile.data.remote

/**
 * path is null whenever the reply has none or a blank one.
 */
data class UpcomingUpdatesDto(
    val content: String,
    val updatedAt: String,
    val canManage: Boolean,
    val path: String?
)
