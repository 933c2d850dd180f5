/*
 * Holds an immutable snapshot of the upcoming-updates screen: busy and offline flags, a manage
 * permission, the shown and edited text, and an optional error. The defaults describe an idle
 * screen with blank text and a "-" timestamp label.
 */
package com.solbevan.mobile.presentation.upcoming

data class UpcomingUpdatesUiState(
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isSaving: Boolean = false,
    val isOffline: Boolean = false,
    val canManage: Boolean = false,
    val updatedAtLabel: String = "-",
    val content: String = "",
    val editableContent: String = "",
    val hasUnsavedChanges: Boolean = false,
    val isEmpty: Boolean = false,
    val errorMessage: String? = null
)
