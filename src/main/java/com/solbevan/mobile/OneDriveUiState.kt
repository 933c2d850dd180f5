/*
 * Holds one immutable snapshot of OneDrive browsing state: loading flags, messages, config, the
 * open folder and the stack of folders navigated through.
 */
package com.solbevan.mobile

import com.solbevan.mobile.domain.model.OneDriveConfig
import com.solbevan.mobile.domain.model.OneDriveFolderContent

/**
 * Defaults start in loading with no error and an empty navigation stack.
 */
internal data class OneDriveUiState(
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val errorMessage: String? = null,
    val statusMessage: String = "",
    val config: OneDriveConfig = OneDriveConfig(),
    val currentFolder: OneDriveFolderContent = OneDriveFolderContent(),
    val navigationStack: List<OneDriveFolderNode> = emptyList(),
)
