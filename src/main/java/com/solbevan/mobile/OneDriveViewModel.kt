/*
 * Drives a OneDrive folder browser screen. It checks the signed-in user, fetches the OneDrive
 * configuration, then lists folder contents and keeps a breadcrumb stack. State reaches the UI
 * through a StateFlow of OneDriveUiState, and session expiry is sent as a one-off event over a
 * channel. initialize runs the full load once, while refresh, openFolder and openParentFolder go
 * straight to loadFolder, which fetches a folder and rebuilds the stack through buildStack.
 * Failures whose message looks unauthorized become a SessionExpired event instead of an error
 * message.
 */
package com.solbevan.mobile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solbevan.mobile.data.repository.AuthRepository
import com.solbevan.mobile.data.repository.OneDriveRepository
import com.solbevan.mobile.domain.model.OneDriveFolderContent
import com.solbevan.mobile.domain.model.OneDriveItem
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class OneDriveViewModel(
    private val authRepository: AuthRepository,
    private val repository: OneDriveRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(OneDriveUiState())
    val uiState: StateFlow<OneDriveUiState> = _uiState.asStateFlow()

    /**
     * receiveAsFlow hands each event to a single collector, so a SessionExpired is consumed once
     * rather than replayed the way the state flow replays its latest value.
     */
    private val _events = Channel<OneDriveEvent>(Channel.BUFFERED)
    val events: Flow<OneDriveEvent> = _events.receiveAsFlow()

    /**
     * The flag is never reset, so the user and config load runs at most once per ViewModel
     * instance.
     */
    private var initialized = false

    fun initialize() {
        if (initialized) return
        initialized = true
        load(forceRefresh = false)
    }

    fun refresh() {
        // Falls back from the shown folder to the configured root, then to null when both are
        // blank. For example, with no folder loaded and rootFolderId "", getFiles receives null.
        val folderId = _uiState.value.currentFolder.folderId
            .ifBlank { _uiState.value.config.rootFolderId }
            .ifBlank { null }
        loadFolder(folderId = folderId, forceRefresh = true)
    }

    fun openFolder(item: OneDriveItem) {
        if (!item.isFolder) return
        loadFolder(folderId = item.id, forceRefresh = true)
    }

    fun openParentFolder() {
        val stack = _uiState.value.navigationStack
        // A stack of one entry means the root is showing and there is no parent to return to.
        if (stack.size <= 1) return
        // For a stack [root, A, B] the parent is A, and popTo makes buildStack cut the stack back
        // to A.
        val parent = stack[stack.lastIndex - 1]
        loadFolder(folderId = parent.folderId, forceRefresh = true, popTo = parent.folderId)
    }

    private fun load(forceRefresh: Boolean) {
        viewModelScope.launch {
            // The first load (forceRefresh false from initialize) shows the full loading
            // indicator, and a forced one shows only the refresh indicator.
            _uiState.update { it.copy(isLoading = !forceRefresh, isRefreshing = forceRefresh, errorMessage = null) }

            val user = try {
                // Asks refreshCurrentUser first and uses getCurrentUser when it returns null or
                // throws.
                authRepository.refreshCurrentUser() ?: authRepository.getCurrentUser()
            } catch (ex: Exception) {
                authRepository.getCurrentUser()
            }

            if (user == null) {
                _events.send(OneDriveEvent.SessionExpired)
                return@launch
            }

            // A signed-in user without OneDrive access gets an error state rather than a session
            // event.
            if (!user.canAccessOneDrive()) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        errorMessage = "Acces refuse (403)."
                    )
                }
                return@launch
            }

            try {
                val result = repository.getConfig(refresh = forceRefresh)
                val config = result.data
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        config = config,
                        statusMessage = if (result.fromCache) {
                            "Mode hors reseau: configuration OneDrive chargee depuis le cache local."
                        } else {
                            ""
                        }
                    )
                }
                // Chains into the root folder, with a blank root id becoming null. loadFolder
                // launches its own coroutine, so this one finishes while the folder is still
                // loading.
                loadFolder(
                    folderId = config.rootFolderId.ifBlank { null },
                    forceRefresh = forceRefresh
                )
            } catch (ex: Exception) {
                val message = ex.message.orEmpty()
                // Unauthorized is detected only from the exception message text.
                if (message.isUnauthorized()) {
                    _events.send(OneDriveEvent.SessionExpired)
                    return@launch
                }
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        errorMessage = message.ifBlank { "-" }
                    )
                }
            }
        }
    }

    private fun loadFolder(folderId: String?, forceRefresh: Boolean, popTo: String? = null) {
        viewModelScope.launch {
            // isLoading is cleared here, so folder loads only ever show the refresh indicator.
            _uiState.update { it.copy(isLoading = false, isRefreshing = forceRefresh, errorMessage = null) }
            try {
                val result = repository.getFiles(folderId = folderId, refresh = forceRefresh)
                val content = result.data
                _uiState.update {
                    // Uses the id the server returned and falls back to the requested one. If both
                    // are blank, the empty id makes buildStack reset to a single root node.
                    val targetFolderId = content.folderId.ifBlank { folderId.orEmpty() }
                    val stack = buildStack(
                        current = it.navigationStack,
                        content = content,
                        popToFolderId = popTo,
                        defaultFolderId = targetFolderId
                    )
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        errorMessage = null,
                        statusMessage = if (result.fromCache) {
                            "Mode hors reseau: dossier charge depuis le cache local."
                        } else {
                            ""
                        },
                        currentFolder = content,
                        navigationStack = stack
                    )
                }
            } catch (ex: Exception) {
                val message = ex.message.orEmpty()
                if (message.isUnauthorized()) {
                    _events.send(OneDriveEvent.SessionExpired)
                    return@launch
                }
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        errorMessage = message.ifBlank { "-" }
                    )
                }
            }
        }
    }

    // Trims the breadcrumb stack back to popToFolderId (if present), then either replaces the
    // existing entry for the loaded folder (dropping anything after it) or appends it.
    private fun buildStack(
        current: List<OneDriveFolderNode>,
        content: OneDriveFolderContent,
        popToFolderId: String?,
        defaultFolderId: String
    ): List<OneDriveFolderNode> {
        // Labels the node with the folder name, else "Racine" for the root, else the raw id.
        val node = OneDriveFolderNode(
            folderId = defaultFolderId,
            folderName = content.folderName.ifBlank { if (defaultFolderId.isBlank()) "Racine" else defaultFolderId },
            webUrl = content.folderWebUrl
        )

        // A blank id is treated as the root and discards the whole breadcrumb trail.
        if (defaultFolderId.isBlank()) {
            return listOf(node)
        }

        val base = if (popToFolderId.isNullOrBlank()) {
            current
        } else {
            val keepIndex = current.indexOfFirst { it.folderId == popToFolderId }
            // If the pop target is not in the stack, the full stack is kept.
            if (keepIndex >= 0) current.take(keepIndex + 1) else current
        }

        val existingIndex = base.indexOfFirst { it.folderId == defaultFolderId }
        return if (existingIndex >= 0) {
            // Revisiting a folder already in the trail truncates after it and swaps in the fresh
            // node. For example, [root, A, B] loading A gives [root, A'].
            base.take(existingIndex + 1).mapIndexed { idx, n ->
                if (idx == existingIndex) node else n
            }
        } else if (base.isEmpty()) {
            listOf(node)
        } else {
            // A folder not yet in the trail is pushed as the new last entry.
            base + node
        }
    }

    private fun String.isUnauthorized(): Boolean {
        val normalized = lowercase()
        // The match is a case-insensitive substring test, so any message containing "401" anywhere
        // counts as unauthorized.
        return normalized.contains("401") || normalized.contains("unauthorized")
    }
}
