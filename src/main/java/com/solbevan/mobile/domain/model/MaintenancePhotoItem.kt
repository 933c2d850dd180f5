/*
 * Photo record whose metadata and data URL are all plain strings.
 */
package com.solbevan.mobile.domain.model

data class MaintenancePhotoItem(
    val id: String = "",
    val filename: String = "",
    val mime: String = "",
    val capturedAt: String = "",
    val dataUrl: String = ""
)
