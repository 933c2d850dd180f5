/*
 * Describes one OneDrive file or folder; every field defaults to an empty string, false or zero.
 */
package com.solbevan.mobile.domain.model

data class OneDriveItem(
    val id: String = "",
    val name: String = "",
    val isFolder: Boolean = false,
    val webUrl: String = "",
    val parentId: String = "",
    val modifiedAt: String = "",
    val sizeBytes: Long = 0,
)
