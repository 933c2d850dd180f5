/*
 * Root OneDrive folder settings, with rawJson defaulting to an empty JSON object.
 */
package com.solbevan.mobile.domain.model

data class OneDriveConfig(
    val rootFolderId: String = "",
    val rootWebUrl: String = "",
    val displayName: String = "",
    val rawJson: String = "{}"
)
