package com.solbevan.mobile

/**
 * Equality compares all three fields.
 */
internal data class OneDriveFolderNode(
    val folderId: String,
    val folderName: String,
    val webUrl: String
)
