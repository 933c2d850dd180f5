/*
 * Listing of one OneDrive folder with its parent id, child items and raw JSON; every field has a
 * default.
 */
package com.solbevan.mobile.domain.model

data class OneDriveFolderContent(
    val folderId: String = "",
    val folderName: String = "",
    val folderWebUrl: String = "",
    val parentFolderId: String = "",
    val items: List<OneDriveItem> = emptyList(),
    val rawJson: String = "{}"
)
