package com.solbevan.mobile

/**
 * Private, so it is visible only inside this file. Equality compares all three fields.
 */
private data class OneDriveFolderNode(
    val folderId: String,
    val folderName: String,
    val webUrl: String
)
