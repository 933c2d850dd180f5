/*
 * Runs the technician's isolated-report screen. It checks the session and menu rights, loads
 * article options and report history, searches installations with a debounce, edits a draft with
 * material lines and photos, and submits it. All screen data sits in one immutable state that is
 * replaced through update and copy. One-shot events such as session expiry go through a buffered
 * channel. initialize must run first, because it stores the menu rights and technician name that
 * later calls depend on. A 401 from any API call logs out and ends the session; other failures
 * become messages in the state.
 */
package com.solbevan.mobile.presentation.technician

import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solbevan.mobile.data.repository.ApiHttpException
import com.solbevan.mobile.data.repository.AuthUserSource
import com.solbevan.mobile.data.repository.TechnicianIsolatedReportRepository
import com.solbevan.mobile.domain.model.InstallationListItem
import com.solbevan.mobile.domain.model.MaintenancePhotoItem
import com.solbevan.mobile.domain.model.TechnicianInterventionArticleOption
import com.solbevan.mobile.domain.model.TechnicianIsolatedMaterialKind
import com.solbevan.mobile.domain.model.TechnicianIsolatedReportDraft
import com.solbevan.mobile.domain.model.TechnicianIsolatedReportMode
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TechnicianIsolatedReportViewModel(
    private val authSource: AuthUserSource,
    private val repository: TechnicianIsolatedReportRepository,
    private val photoProcessor: TechnicianMaintenancePhotoProcessor,
) : ViewModel() {
    private val _uiState = MutableStateFlow(TechnicianIsolatedReportUiState())
    val uiState: StateFlow<TechnicianIsolatedReportUiState> = _uiState.asStateFlow()

    /**
     * Buffered, so events sent before the screen starts collecting are kept. receiveAsFlow hands
     * each event to a single collector.
     */
    private val _events = Channel<TechnicianIsolatedReportUiEvent>(Channel.BUFFERED)
    val events: Flow<TechnicianIsolatedReportUiEvent> = _events.receiveAsFlow()

    /**
     * Set once and never reset, so a second initialize call does nothing for the life of this
     * ViewModel.
     */
    private var initialized = false
    /**
     * Holds the running installation search, so a newer query, closeToMain or opening a report can
     * cancel it.
     */
    private var searchJob: Job? = null

    fun initialize() {
        if (initialized) return
        initialized = true
        viewModelScope.launch {
            // Tries a fresh user from the server first. If the refresh throws or returns null, it
            // falls back to the cached user.
            val user = runCatching { authSource.refreshCurrentUser() }.getOrNull() ?: authSource.getCurrentUser()
            if (user == null) {
                _events.send(TechnicianIsolatedReportUiEvent.SessionExpired)
                return@launch
            }
            val menuOptions = user.technicianMenuOptions()
            // With no menu options or no access right, only accessDenied is set and nothing is
            // loaded.
            if (menuOptions == null || !menuOptions.isolatedReport.access) {
                _uiState.update {
                    it.copy(
                        accessDenied = true,
                    )
                }
                return@launch
            }
            _uiState.update {
                it.copy(
                    menuOptions = menuOptions,
                    technicianName = user.fullName,
                )
            }
            // Options and history load one after the other in this coroutine, each only when its
            // right is granted.
            if (menuOptions.isolatedReport.create) loadOptions()
            if (menuOptions.isolatedReport.history) loadHistory()
        }
    }

    /**
     * Reloads options and then history in sequence, each gated by the permission flags in the
     * current state.
     */
    fun refresh() {
        viewModelScope.launch {
            if (_uiState.value.canCreate) loadOptions()
            if (_uiState.value.canViewHistory) loadHistory()
        }
    }

    /**
     * Clears the query and results, then searches at once with the empty query, so the list fills
     * before the user types.
     */
    fun openInstallationSearch() {
        if (!_uiState.value.canCreate) return
        _uiState.update {
            it.copy(
                mode = TechnicianIsolatedReportMode.INSTALLATION_SEARCH,
                searchQuery = "",
                installationSearchResults = emptyList(),
                searchErrorMessage = null,
                errorMessage = null,
            )
        }
        scheduleSearch(immediate = true)
    }

    /**
     * Cancels any pending search and discards the draft and material inputs. Article options,
     * history and the general error and success messages are kept.
     */
    fun closeToMain() {
        searchJob?.cancel()
        _uiState.update {
            it.copy(
                mode = TechnicianIsolatedReportMode.MAIN,
                searchQuery = "",
                isSearchingInstallations = false,
                searchErrorMessage = null,
                draft = TechnicianIsolatedReportDraft(),
                selectedMaterialKind = TechnicianIsolatedMaterialKind.STOCK,
                materialQuery = "",
                materialQuantity = "1",
                photoBusy = false,
                photoBusyMessage = "",
                submitting = false,
            )
        }
    }

    /**
     * Each keystroke restarts the 250 ms debounce in scheduleSearch.
     */
    fun updateSearchQuery(value: String) {
        _uiState.update { it.copy(searchQuery = value) }
        scheduleSearch(immediate = false)
    }

    /**
     * Ignored without the create right or for an id of 0 or below. The draft is built from the
     * installation and the technician name stored by initialize.
     */
    fun openReportForInstallation(installation: InstallationListItem) {
        if (!_uiState.value.canCreate || installation.id <= 0L) return
        searchJob?.cancel()
        _uiState.update { current ->
            current.copy(
                mode = TechnicianIsolatedReportMode.DETAIL,
                isSearchingInstallations = false,
                draft = TechnicianIsolatedReportLogic.buildInitialDraft(installation, current.technicianName),
                selectedMaterialKind = TechnicianIsolatedMaterialKind.STOCK,
                materialQuery = "",
                materialQuantity = "1",
                errorMessage = null,
            )
        }
        // Options can still be empty if the first load failed or was not allowed, so they are
        // fetched again in the background.
        if (_uiState.value.articleOptions.isEmpty()) {
            viewModelScope.launch { loadOptions() }
        }
    }

    /**
     * Every draft edit also clears errorMessage, so correcting an input removes the stale error.
     */
    fun updateDraft(transform: TechnicianIsolatedReportDraft.() -> TechnicianIsolatedReportDraft) {
        _uiState.update { it.copy(draft = it.draft.transform(), errorMessage = null) }
    }

    fun updateMaterialKind(kind: TechnicianIsolatedMaterialKind) {
        _uiState.update { it.copy(selectedMaterialKind = kind) }
    }

    fun updateMaterialQuery(value: String) {
        _uiState.update { it.copy(materialQuery = value) }
    }

    fun updateMaterialQuantity(value: String) {
        _uiState.update { it.copy(materialQuantity = value) }
    }

    fun selectMaterialArticle(option: TechnicianInterventionArticleOption) {
        _uiState.update { it.copy(materialQuery = option.displayLabel) }
    }

    /**
     * The scanned code is trimmed. An exact article match replaces the query with its display
     * label; otherwise the raw number stays for addMaterialLine to resolve. A blank quantity
     * becomes "1" and any other quantity is kept.
     */
    fun applyScannedMaterialArticle(articleNumber: String) {
        val normalized = articleNumber.trim()
        if (normalized.isBlank()) return
        _uiState.update { current ->
            val exact = TechnicianIsolatedReportLogic.findExactArticle(normalized, current.articleOptions)
            current.copy(
                materialQuery = exact?.displayLabel ?: normalized,
                materialQuantity = current.materialQuantity.ifBlank { "1" },
            )
        }
    }

    /**
     * Reads one state snapshot and gets a Result back. Success appends the line and resets the
     * inputs to "" and "1"; failure shows its message or a default text.
     */
    fun addMaterialLine() {
        val state = _uiState.value
        val result = TechnicianIsolatedReportLogic.buildMaterialLine(
            kind = state.selectedMaterialKind,
            query = state.materialQuery,
            quantityText = state.materialQuantity,
            options = state.articleOptions,
        )
        result.fold(
            onSuccess = { line ->
                updateDraft { copy(materials = materials + line) }
                _uiState.update { it.copy(materialQuery = "", materialQuantity = "1") }
            },
            onFailure = { error ->
                _uiState.update { it.copy(errorMessage = error.message.orEmpty().ifBlank { "Ligne materiel invalide." }) }
            },
        )
    }

    fun removeMaterialLine(lineId: String) {
        updateDraft { copy(materials = materials.filterNot { it.id == lineId }) }
    }

    /**
     * Photos are handled one at a time at 1280 px max side, JPEG quality 70 and a cap of 350 *
     * 1024 = 358,400 bytes. The count is taken once before the loop: with 3 photos and 5 URIs,
     * take(1) processes only the first URI. With 4 photos, take(0) processes none, but the busy
     * flag is still set and then cleared.
     */
    fun processPhotoUris(uris: List<Uri>) {
        if (uris.isEmpty()) return
        viewModelScope.launch {
            _uiState.update { it.copy(photoBusy = true, photoBusyMessage = "Traitement des photos...") }
            try {
                val sizeLimit = 350 * 1024
                // A report holds at most four photos.
                val selected = uris.take((4 - _uiState.value.draft.photos.size).coerceAtLeast(0))
                selected.forEachIndexed { index, uri ->
                    _uiState.update { it.copy(photoBusyMessage = "Traitement photo ${index + 1}/${selected.size}...") }
                    // An IOException stops the remaining URIs, and photos added before it stay in
                    // the draft. A photo rejected by addProcessedPhoto does not stop the loop.
                    addProcessedPhoto(photoProcessor.process(uri, 1280, 70, sizeLimit))
                }
            } catch (error: IOException) {
                _uiState.update { it.copy(errorMessage = error.message.orEmpty().ifBlank { "Traitement photo impossible." }) }
            } finally {
                _uiState.update { it.copy(photoBusy = false, photoBusyMessage = "") }
            }
        }
    }

    /**
     * Uses the same size and quality limits as gallery photos. The filename carries the current
     * time in milliseconds.
     */
    fun processCameraBitmap(bitmap: Bitmap?) {
        if (bitmap == null) return
        viewModelScope.launch {
            _uiState.update { it.copy(photoBusy = true, photoBusyMessage = "Traitement de la photo...") }
            try {
                val sizeLimit = 350 * 1024
                addProcessedPhoto(
                    photoProcessor.processBitmap(
                        bitmap = bitmap,
                        filename = "rapport_isole_${System.currentTimeMillis()}.jpg",
                        maxSide = 1280,
                        jpegQuality = 70,
                        maxDataUrlBytes = sizeLimit,
                    ),
                )
            } catch (error: IOException) {
                _uiState.update { it.copy(errorMessage = error.message.orEmpty().ifBlank { "Traitement photo impossible." }) }
            } finally {
                _uiState.update { it.copy(photoBusy = false, photoBusyMessage = "") }
            }
        }
    }

    fun removePhoto(photoId: String) {
        updateDraft { copy(photos = photos.filterNot { it.id == photoId }) }
    }

    /**
     * The submitting flag blocks a second submit while one is running. Validation runs
     * synchronously before launching, and also gets photoBusy.
     */
    fun submitReport() {
        val state = _uiState.value
        if (state.submitting) return
        val validationError = TechnicianIsolatedReportLogic.validateBeforeSubmit(state.draft, state.photoBusy)
        if (validationError != null) {
            _uiState.update { it.copy(errorMessage = validationError) }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(submitting = true, errorMessage = null) }
            try {
                // The draft is read again after submitting is set, so the payload reflects the
                // latest state.
                val payload = TechnicianIsolatedReportLogic.buildSubmitPayload(_uiState.value.draft)
                val result = repository.submitReport(payload)
                // Uses the server message first. If it is blank, the text is "Rapport N cree."
                // when a non-blank report number came back, and a generic text otherwise.
                val message = result.message.ifBlank {
                    result.reportNumber?.takeIf { it.isNotBlank() }?.let { "Rapport $it cree." } ?: "Rapport isole cree."
                }
                _uiState.update {
                    it.copy(
                        mode = TechnicianIsolatedReportMode.MAIN,
                        draft = TechnicianIsolatedReportDraft(),
                        materialQuery = "",
                        materialQuantity = "1",
                        submitting = false,
                        successMessage = message,
                    )
                }
                // History is reloaded so the new report appears in it.
                if (_uiState.value.canViewHistory) loadHistory()
            } catch (error: ApiHttpException) {
                handleApiError(error)
            } catch (error: IOException) {
                _uiState.update {
                    it.copy(
                        submitting = false,
                        errorMessage = error.message.orEmpty().ifBlank { "Creation rapport impossible." },
                    )
                }
            }
        }
    }

    /**
     * Clears all three error slots at once, whichever one is shown.
     */
    fun dismissErrorMessage() {
        _uiState.update { it.copy(historyErrorMessage = null, searchErrorMessage = null, errorMessage = null) }
    }

    fun dismissSuccessMessage() {
        _uiState.update { it.copy(successMessage = null) }
    }

    /**
     * Cancelling the previous job first means only the latest query's results reach the state.
     */
    private fun scheduleSearch(immediate: Boolean) {
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            if (!immediate) delay(250)
            _uiState.update { it.copy(isSearchingInstallations = true, searchErrorMessage = null) }
            try {
                // The query is read when the request runs, after the delay, so it holds the latest
                // typed text.
                val results = repository.searchInstallations(_uiState.value.searchQuery)
                _uiState.update { it.copy(installationSearchResults = results, isSearchingInstallations = false) }
            } catch (error: ApiHttpException) {
                handleApiError(error)
            } catch (error: IOException) {
                _uiState.update {
                    it.copy(
                        isSearchingInstallations = false,
                        searchErrorMessage = error.message.orEmpty().ifBlank { "Recherche installations impossible." },
                    )
                }
            }
        }
    }

    /**
     * Suspends rather than launching its own coroutine, so callers such as initialize and refresh
     * run it in order with loadHistory.
     */
    private suspend fun loadOptions() {
        _uiState.update { it.copy(optionsLoading = true) }
        try {
            val options = repository.getOptions()
            _uiState.update { it.copy(articleOptions = options.articleOptions, optionsLoading = false) }
        } catch (error: ApiHttpException) {
            handleApiError(error)
        } catch (error: IOException) {
            _uiState.update {
                it.copy(
                    optionsLoading = false,
                    errorMessage = error.message.orEmpty().ifBlank { "Options rapport isole indisponibles." },
                )
            }
        }
    }

    private suspend fun loadHistory() {
        _uiState.update { it.copy(isLoadingHistory = true, historyErrorMessage = null) }
        try {
            // Requests up to 3000 entries and sorts them before storing. historyLoaded becomes
            // true only on success.
            val history = TechnicianIsolatedReportLogic.sortHistory(repository.getHistory(limit = 3000))
            _uiState.update { it.copy(history = history, historyLoaded = true, isLoadingHistory = false) }
        } catch (error: ApiHttpException) {
            handleApiError(error)
        } catch (error: IOException) {
            _uiState.update {
                it.copy(
                    isLoadingHistory = false,
                    historyErrorMessage = error.message.orEmpty().ifBlank { "Historique indisponible." },
                )
            }
        }
    }

    /**
     * Checks against the photos in the draft at the time of the call, which includes photos
     * already added earlier in the same batch. A rejection only sets errorMessage.
     */
    private fun addProcessedPhoto(photo: MaintenancePhotoItem) {
        val state = _uiState.value
        val error = TechnicianIsolatedReportLogic.canAddPhoto(state.draft.photos, photo)
        if (error != null) {
            _uiState.update { it.copy(errorMessage = error) }
            return
        }
        updateDraft { copy(photos = photos + photo) }
    }

    /**
     * On 401 it logs out and emits SessionExpired in a separate coroutine, leaving the loading
     * flags unchanged. Any other status clears all four busy flags whichever call failed, and
     * shows the exception's message.
     */
    private fun handleApiError(error: ApiHttpException) {
        if (error.statusCode == 401) {
            viewModelScope.launch {
                authSource.logout()
                _events.send(TechnicianIsolatedReportUiEvent.SessionExpired)
            }
            return
        }
        _uiState.update {
            it.copy(
                isLoadingHistory = false,
                isSearchingInstallations = false,
                optionsLoading = false,
                submitting = false,
                errorMessage = error.message,
            )
        }
    }
}
