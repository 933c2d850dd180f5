/*
 * Runs the technician intervention screen. It checks the current user's menu options, loads the
 * pending and history lists and a pending count, and opens one work order at a time into a detail
 * view with an editable report draft. That draft collects material lines and up to four processed
 * photos before it is submitted. A side panel searches installations and creates new
 * interventions, and a selected intervention can be transferred to another technician. All changes
 * flow through one immutable state held in `_uiState`, while one-off navigation and session-expiry
 * signals go through the `events` channel.
 */
package com.solbevan.mobile.presentation.technician

import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solbevan.mobile.data.repository.ApiHttpException
import com.solbevan.mobile.data.repository.AuthUserSource
import com.solbevan.mobile.data.repository.TechnicianInterventionRepository
import com.solbevan.mobile.domain.model.InstallationListItem
import com.solbevan.mobile.domain.model.MaintenanceMaterialLine
import com.solbevan.mobile.domain.model.MaintenancePhotoItem
import com.solbevan.mobile.domain.model.TechnicianInterventionArticleOption
import com.solbevan.mobile.domain.model.TechnicianInterventionCreateResult
import com.solbevan.mobile.domain.model.TechnicianInterventionReportDraft
import com.solbevan.mobile.domain.model.TechnicianInterventionTab
import com.solbevan.mobile.util.AppDebugLogger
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

/**
 * Every public action either changes `_uiState` synchronously or launches a coroutine in
 * `viewModelScope`. Repository failures are split into `ApiHttpException`, which goes to
 * `handleApiError`, and `IOException`, which becomes a local message chosen by each action.
 */
class TechnicianInterventionViewModel(
    private val authSource: AuthUserSource,
    private val repository: TechnicianInterventionRepository,
    private val photoProcessor: TechnicianMaintenancePhotoProcessor,
) : ViewModel() {
    /**
     * Holds the single source of screen state; every change uses `update` with `copy`, so
     * concurrent coroutines never overwrite each other's fields.
     */
    private val _uiState = MutableStateFlow(TechnicianInterventionUiState())
    val uiState: StateFlow<TechnicianInterventionUiState> = _uiState.asStateFlow()

    /**
     * A buffered channel lets `send` return without waiting for a collector until the buffer
     * fills. `receiveAsFlow` hands each event to only one collector, so a navigation or session
     * event is consumed once rather than replayed.
     */
    private val _events = Channel<TechnicianInterventionUiEvent>(Channel.BUFFERED)
    val events: Flow<TechnicianInterventionUiEvent> = _events.receiveAsFlow()

    /**
     * Guards `initialize` against running its load sequence more than once, for example when the
     * screen is recreated. The flag is set before the coroutine starts, so a second call made
     * during loading also returns early.
     */
    private var initialized = false
    /**
     * Keeps the latest installation search so that a newer keystroke or closing the panel can
     * cancel it.
     */
    private var createSearchJob: Job? = null

    /**
     * Loads the session in a fixed order: user, then access rights, then default tab, summary
     * count and the first list.
     */
    fun initialize() {
        if (initialized) return
        initialized = true
        viewModelScope.launch {
            val user = authSource.getCurrentUser()
            val options = user?.technicianMenuOptions()
            // A missing user ends the flow with SessionExpired, and no state is changed.
            if (user == null) {
                _events.send(TechnicianInterventionUiEvent.SessionExpired)
                return@launch
            }
            // Access is denied when options are missing, the intervention menu has no access, or
            // none of its sub-sections are visible.
            if (options == null || !options.intervention.access || !options.intervention.hasAnyVisibleSubSection()) {
                _uiState.update { it.copy(accessDenied = true) }
                return@launch
            }
            // Opens on PENDING when that section is visible; otherwise HISTORY, which the check
            // above implies is visible.
            val defaultTab = if (options.intervention.pending) {
                TechnicianInterventionTab.PENDING
            } else {
                TechnicianInterventionTab.HISTORY
            }
            _uiState.update {
                it.copy(
                    options = options,
                    selectedTab = defaultTab,
                )
            }
            // The summary is fetched before the list. A pending list load later overwrites
            // pendingCount with the list size.
            refreshSummary()
            loadCurrentList(force = true, refreshing = false)
        }
    }

    /**
     * Ignores tabs the user may not view. Otherwise it switches the tab at once and loads that tab
     * only if it has not been loaded yet (force = false).
     */
    fun selectTab(tab: TechnicianInterventionTab) {
        val state = _uiState.value
        if (tab == TechnicianInterventionTab.PENDING && !state.canViewPending) return
        if (tab == TechnicianInterventionTab.HISTORY && !state.canViewHistory) return
        _uiState.update { it.copy(selectedTab = tab, listError = null) }
        viewModelScope.launch {
            loadCurrentList(force = false, refreshing = false)
        }
    }

    /**
     * Pull-to-refresh: `refreshing = true` drives the isRefreshing indicator instead of the full
     * isLoading one.
     */
    fun refresh() {
        viewModelScope.launch {
            refreshSummary()
            loadCurrentList(force = true, refreshing = true)
        }
    }

    fun dismissErrorMessage() {
        _uiState.update { it.copy(listError = null, detailError = null, errorMessage = null) }
    }

    fun dismissSuccessMessage() {
        _uiState.update { it.copy(successMessage = null) }
    }

    /**
     * Ids of zero or less are ignored. The repository is told the intervention was seen before the
     * coroutine starts, so this happens even if the detail fetch later fails.
     */
    fun openDetail(workOrderId: Long) {
        if (workOrderId <= 0L) return
        repository.markInterventionSeen(workOrderId)
        viewModelScope.launch {
            // Resets the draft, transfer target and material inputs before the fetch, so nothing
            // from a previously opened work order carries over.
            _uiState.update {
                it.copy(
                    selectedDetailId = workOrderId,
                    selectedDetail = null,
                    isDetailLoading = true,
                    detailError = null,
                    reportDraft = TechnicianInterventionReportDraft(),
                    transferTargetCode = "",
                    materialArticleQuery = "",
                    materialQuantity = "1",
                )
            }
            try {
                val detail = repository.getDetail(workOrderId)
                _uiState.update {
                    // If another work order was opened or the detail closed while this request
                    // ran, the stale result is dropped.
                    if (it.selectedDetailId != workOrderId) return@update it
                    it.copy(
                        selectedDetailId = detail.id,
                        selectedDetail = detail,
                        isDetailLoading = false,
                        reportDraft = TechnicianInterventionLogic.buildInitialDraft(detail),
                    )
                }
            } catch (error: ApiHttpException) {
                // API errors go through the shared handler, which clears isDetailLoading but does
                // not check which detail is selected.
                handleApiError(error)
            } catch (error: IOException) {
                _uiState.update {
                    if (it.selectedDetailId != workOrderId) return@update it
                    it.copy(
                        isDetailLoading = false,
                        detailError = error.message?.takeIf(String::isNotBlank) ?: "Detail intervention indisponible.",
                    )
                }
            }
        }
    }

    /**
     * Resets every detail-related field to the same values `openDetail` starts from;
     * `selectedDetailId = 0L` means no detail is open.
     */
    fun closeDetail() {
        _uiState.update {
            it.copy(
                selectedDetailId = 0L,
                selectedDetail = null,
                isDetailLoading = false,
                detailError = null,
                reportDraft = TechnicianInterventionReportDraft(),
                transferTargetCode = "",
                materialArticleQuery = "",
                materialQuantity = "1",
            )
        }
    }

    /**
     * Every draft edit also clears errorMessage, so a validation error disappears as soon as the
     * user changes the report.
     */
    fun updateReportDraft(transform: TechnicianInterventionReportDraft.() -> TechnicianInterventionReportDraft) {
        _uiState.update {
            it.copy(reportDraft = it.reportDraft.transform(), errorMessage = null)
        }
    }

    fun updateMaterialArticleQuery(value: String) {
        _uiState.update { it.copy(materialArticleQuery = value) }
    }

    fun updateMaterialQuantity(value: String) {
        _uiState.update { it.copy(materialQuantity = value) }
    }

    /**
     * Only the text field is filled. The option itself is resolved again by `findArticleOption`
     * when the line is added.
     */
    fun selectMaterialArticle(option: TechnicianInterventionArticleOption) {
        _uiState.update { it.copy(materialArticleQuery = option.displayLabel) }
    }

    /**
     * A scanned code is shown as the matching option's display label when one matches; otherwise
     * the raw trimmed code is kept. An existing quantity is kept, and a blank one becomes "1".
     */
    fun applyScannedMaterialArticle(articleNumber: String) {
        val cleanCode = articleNumber.trim()
        if (cleanCode.isBlank()) return
        _uiState.update { state ->
            val options = state.selectedDetail?.reportOptions?.articleOptions.orEmpty()
            val matchedOption = findArticleOption(cleanCode, options)
            state.copy(
                materialArticleQuery = matchedOption?.displayLabel ?: cleanCode,
                materialQuantity = state.materialQuantity.ifBlank { "1" },
            )
        }
    }

    /**
     * Validates the typed article and quantity, builds one material line, appends it to the draft
     * and resets the inputs.
     */
    fun addMaterialLine() {
        val current = _uiState.value
        val query = current.materialArticleQuery.trim()
        if (query.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Article obligatoire.") }
            return
        }
        val options = current.selectedDetail?.reportOptions?.articleOptions.orEmpty()
        // A query that matches no option is still accepted as free text; see the fallbacks below.
        val selectedOption = findArticleOption(query, options)
        // Accepts a comma decimal separator: "2,5" becomes 2.5. Zero, negative or non-numeric
        // values such as "0" or "abc" yield null and are rejected.
        val quantity = current.materialQuantity.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it > 0.0 }
        if (quantity == null) {
            _uiState.update { it.copy(errorMessage = "Quantite materiel invalide.") }
            return
        }
        // Without a matching option, text in the form "A12 - Filtre" splits into id "A12" and
        // label "Filtre". Plain "A12" gives id "A12", and the label falls back to the id.
        val articleId = selectedOption?.articleId ?: query.substringBefore(" - ").trim()
        val articleLabel = selectedOption?.label ?: query.substringAfter(" - ", "").trim().ifBlank { articleId }
        // Only a matched option supplies a type, so free-text lines get an empty section label,
        // and the second constructor argument becomes "article".
        val sectionLabel = (selectedOption?.type ?: "").trim()
        val line = MaintenanceMaterialLine(
            "material-${System.currentTimeMillis()}",
            sectionLabel.ifBlank { "article" },
            sectionLabel,
            articleId,
            articleLabel,
            quantity,
            "",
        )
        // Goes through `updateReportDraft`, which also clears any earlier material error message.
        updateReportDraft { copy(materials = materials + line) }
        _uiState.update { it.copy(materialArticleQuery = "", materialQuantity = "1") }
    }

    fun removeMaterialLine(lineId: String) {
        updateReportDraft { copy(materials = materials.filterNot { it.id == lineId }) }
    }

    /**
     * Processes picked images one by one, with the busy flag and a progress message shown
     * throughout. The `finally` block always clears both, even on failure or cancellation.
     */
    fun processPhotoUris(uris: List<Uri>) {
        if (uris.isEmpty()) return
        viewModelScope.launch {
            _uiState.update { it.copy(photoBusy = true, photoStatusMessage = "Traitement des photos...") }
            try {
                // At most four URIs are considered. The loop also stops once the draft holds four
                // photos; for example, with three photos already and four picked, only the first
                // is processed and the status reads "1/4".
                val selectedUris = uris.take(4)
                for ((index, uri) in selectedUris.withIndex()) {
                    if (_uiState.value.reportDraft.photos.size >= 4) break
                    _uiState.update {
                        it.copy(photoStatusMessage = "Traitement photo ${index + 1}/${selectedUris.size}...")
                    }
                    // Uses the same size, quality and data-URL byte limits as the camera path, so
                    // both sources produce comparable photos.
                    val photo = photoProcessor.process(
                        uri = uri,
                        maxSide = 1280,
                        jpegQuality = 70,
                        maxDataUrlBytes = 358400,
                    )
                    // Adding can still be refused by `TechnicianInterventionLogic.canAddPhoto`,
                    // which reports a message instead of throwing, so the loop continues.
                    addProcessedPhoto(photo)
                }
            } catch (error: IOException) {
                _uiState.update {
                    it.copy(
                        errorMessage = error.message?.takeIf(String::isNotBlank)
                            ?: "Traitement photo impossible.",
                    )
                }
            } finally {
                _uiState.update { it.copy(photoBusy = false, photoStatusMessage = "") }
            }
        }
    }

    /**
     * Handles a camera capture. A null bitmap, as when the capture is cancelled, is ignored.
     */
    fun processCameraBitmap(bitmap: Bitmap?) {
        if (bitmap == null) return
        viewModelScope.launch {
            _uiState.update { it.copy(photoBusy = true, photoStatusMessage = "Traitement de la photo...") }
            try {
                // The filename is made unique per capture from the current time in milliseconds.
                val photo = photoProcessor.processBitmap(
                    bitmap = bitmap,
                    filename = "intervention_${System.currentTimeMillis()}.jpg",
                    maxSide = 1280,
                    jpegQuality = 70,
                    maxDataUrlBytes = 358400,
                )
                addProcessedPhoto(photo)
            } catch (error: IOException) {
                _uiState.update {
                    it.copy(
                        errorMessage = error.message?.takeIf(String::isNotBlank)
                            ?: "Traitement photo impossible.",
                    )
                }
            } finally {
                _uiState.update { it.copy(photoBusy = false, photoStatusMessage = "") }
            }
        }
    }

    fun removePhoto(photoId: String) {
        updateReportDraft { copy(photos = photos.filterNot { it.id == photoId }) }
    }

    /**
     * Submits the open report. The checks run synchronously so that a double tap or a missing
     * detail never starts a request.
     */
    fun submitReport() {
        val current = _uiState.value
        if (current.reportSubmitting) return
        val detail = current.selectedDetail ?: return
        // Validation runs on the current draft and the photoBusy flag; a non-null result is shown
        // as the error, and nothing is sent.
        TechnicianInterventionLogic.validateBeforeSubmit(current.reportDraft, current.photoBusy, false)?.let { message ->
            _uiState.update { it.copy(errorMessage = message) }
            return
        }
        // reportSubmitting is set before launching, so a second call sees it at the guard above
        // right away.
        _uiState.update { it.copy(reportSubmitting = true, errorMessage = null) }
        viewModelScope.launch {
            _uiState.update { it.copy(reportSubmitting = true, errorMessage = null) }
            try {
                // The payload is built from the draft captured when submit was tapped, not from
                // later edits.
                val payload = TechnicianInterventionLogic.buildSubmitPayload(detail, current.reportDraft)
                val result = repository.submitReport(detail.id, payload)
                AppDebugLogger.i(
                    TAG,
                    "submitReport result | workOrderId=${detail.id}" +
                        " | syncedToBinsa=${result.syncedToBinsa}" +
                        " | queuedLocally=${result.queuedLocally}" +
                        " | binsaSyncStatus=${result.binsaSyncStatus}" +
                        " | binsaSyncErrorBlank=${result.binsaSyncError.isBlank()}",
                )
                // Branch order matters: an explicit false from syncedToBinsa is checked before
                // queuedLocally, and a blank error or status falls through to the generic message.
                val feedback = when {
                    result.syncedToBinsa == true -> "Rapport finalisé et synchronisé BINSA."
                    result.syncedToBinsa == false && !result.binsaSyncError.isBlank() ->
                        "Rapport enregistre sur le serveur, erreur synchronisation BINSA: ${result.binsaSyncError}"
                    result.syncedToBinsa == false -> "Rapport enregistré sur le serveur, synchronisation BINSA à vérifier."
                    result.queuedLocally -> result.message.ifBlank {
                        "Rapport enregistre hors ligne. Synchronisation automatique a la reconnexion."
                    }
                    !result.binsaSyncError.isBlank() ->
                        "Rapport enregistre sur le serveur, erreur synchronisation BINSA: ${result.binsaSyncError}"
                    !result.binsaSyncStatus.isBlank() ->
                        "Rapport finalise. Statut BINSA: ${result.binsaSyncStatus}."
                    else -> result.message.ifBlank { "Rapport finalisé." }
                }
                // The report stays open unless it was synced cleanly or queued for offline sync.
                val finalStateError = !(
                    (result.syncedToBinsa != false && result.binsaSyncError.isBlank()) || result.queuedLocally
                    )
                // On success the detail and draft are cleared and the PENDING tab is selected;
                // navigateHome is set only when the report was not queued locally.
                _uiState.update {
                    if (finalStateError) {
                        it.copy(
                            reportSubmitting = false,
                            successMessage = null,
                            errorMessage = feedback,
                        )
                    } else {
                        it.copy(
                            selectedTab = TechnicianInterventionTab.PENDING,
                            selectedDetailId = 0L,
                            selectedDetail = null,
                            reportDraft = TechnicianInterventionReportDraft(),
                            reportSubmitting = false,
                            successMessage = feedback,
                            navigateHome = !result.queuedLocally,
                        )
                    }
                }
                // A clean server save sends NavigateHome and skips reloading the lists. A queued
                // save stays on the screen and reloads them below.
                if (!finalStateError && !result.queuedLocally) {
                    AppDebugLogger.i(TAG, "submitReport navigate home | workOrderId=${detail.id}")
                    _events.send(TechnicianInterventionUiEvent.NavigateHome)
                    return@launch
                }
                refreshSummary()
                // Both lists are forced to reload because the submitted work order may move from
                // pending to history.
                loadList(TechnicianInterventionTab.PENDING, force = true, refreshing = false)
                if (_uiState.value.canViewHistory) {
                    loadList(TechnicianInterventionTab.HISTORY, force = true, refreshing = false)
                }
            } catch (error: ApiHttpException) {
                handleApiError(error)
            } catch (error: IOException) {
                _uiState.update {
                    it.copy(
                        reportSubmitting = false,
                        errorMessage = error.message?.takeIf(String::isNotBlank) ?: "Validation impossible.",
                    )
                }
            }
        }
    }

    /**
     * Resets the panel fields and searches at once with an empty query, so results appear before
     * the user types.
     */
    fun openCreatePanel() {
        if (!_uiState.value.canCreate) return
        _uiState.update {
            it.copy(
                createOpen = true,
                createQuery = "",
                createTitle = "",
                createContactName = "",
                createResults = emptyList(),
                errorMessage = null,
            )
        }
        scheduleCreateSearch(immediate = true)
    }

    /**
     * Cancels any running search so that a late response cannot repopulate the closed panel.
     */
    fun closeCreatePanel() {
        createSearchJob?.cancel()
        _uiState.update {
            it.copy(
                createOpen = false,
                createQuery = "",
                createTitle = "",
                createContactName = "",
                createResults = emptyList(),
                createBusy = false,
                createSubmittingInstallationId = 0L,
            )
        }
    }

    /**
     * Each keystroke restarts the debounced search through `scheduleCreateSearch`.
     */
    fun updateCreateQuery(value: String) {
        _uiState.update { it.copy(createQuery = value) }
        scheduleCreateSearch(immediate = false)
    }

    fun updateCreateTitle(value: String) {
        _uiState.update { it.copy(createTitle = value) }
    }

    fun updateCreateContactName(value: String) {
        _uiState.update { it.copy(createContactName = value) }
    }

    /**
     * Creates an intervention for one installation and then opens its report directly.
     */
    fun createIntervention(installation: InstallationListItem) {
        val current = _uiState.value
        // A non-zero createSubmittingInstallationId marks a creation in progress, which blocks
        // repeated taps.
        if (current.createSubmittingInstallationId > 0L) return
        // The reason is required; the contact name may be blank.
        val reason = current.createTitle.trim()
        val contactName = current.createContactName.trim()
        if (reason.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Motif intervention obligatoire.") }
            return
        }
        if (installation.id <= 0L) {
            _uiState.update { it.copy(errorMessage = "Appareil invalide.") }
            return
        }
        _uiState.update {
            it.copy(
                createSubmittingInstallationId = installation.id,
                errorMessage = null,
            )
        }
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    createSubmittingInstallationId = installation.id,
                    errorMessage = null,
                )
            }
            try {
                val result = repository.createIntervention(installation.id, contactName, reason)
                // A missing or non-positive id in the result means the report cannot be opened.
                // The server message, or a default, is shown, and the panel stays open.
                val workOrderId = result.intervention?.id ?: 0L
                if (workOrderId <= 0L) {
                    _uiState.update {
                        it.copy(
                            createSubmittingInstallationId = 0L,
                            errorMessage = result.message.ifBlank {
                                "Intervention creee, mais ouverture du rapport impossible."
                            },
                        )
                    }
                    return@launch
                }
                val openedFeedback = createSuccessMessage(result)
                // If this fetch throws, the IOException branch only clears the submitting id, so
                // the panel stays open with an error.
                val detail = repository.getDetail(workOrderId)
                // Stops any pending search before the panel fields are cleared.
                createSearchJob?.cancel()
                // Closes the create panel and opens the new work order in one update, with a fresh
                // draft built from the fetched detail.
                _uiState.update {
                    it.copy(
                        selectedDetailId = detail.id,
                        selectedDetail = detail,
                        isDetailLoading = false,
                        detailError = null,
                        reportDraft = TechnicianInterventionLogic.buildInitialDraft(detail),
                        transferTargetCode = "",
                        createOpen = false,
                        createQuery = "",
                        createTitle = "",
                        createContactName = "",
                        createSubmittingInstallationId = 0L,
                        materialArticleQuery = "",
                        materialQuantity = "1",
                        successMessage = openedFeedback,
                    )
                }
                refreshSummary()
                // Only the pending list is reloaded, since a new intervention starts there.
                loadList(TechnicianInterventionTab.PENDING, force = true, refreshing = false)
            } catch (error: ApiHttpException) {
                handleApiError(error)
            } catch (error: IOException) {
                _uiState.update {
                    it.copy(
                        createSubmittingInstallationId = 0L,
                        errorMessage = error.message?.takeIf(String::isNotBlank)
                            ?: "Creation intervention impossible.",
                    )
                }
            }
        }
    }

    fun updateTransferTarget(code: String) {
        _uiState.update { it.copy(transferTargetCode = code) }
    }

    /**
     * Sends the open intervention to the chosen technician code; a blank code is rejected before
     * any request.
     */
    fun transferSelectedIntervention() {
        val current = _uiState.value
        val detail = current.selectedDetail ?: return
        val targetCode = current.transferTargetCode.trim()
        if (targetCode.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Selectionne un technicien cible.") }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isTransferring = true, errorMessage = null) }
            try {
                val result = repository.transfer(detail.id, targetCode)
                _uiState.update {
                    it.copy(
                        transferTargetCode = "",
                        isTransferring = false,
                        successMessage = result.message.ifBlank { "Demande de transfert enregistree." },
                    )
                }
                // Reopens the detail to fetch its new state; this also resets the draft and
                // material inputs. `openDetail` launches its own coroutine, so the list reload
                // below runs alongside it.
                openDetail(detail.id)
                loadCurrentList(force = true, refreshing = false)
            } catch (error: ApiHttpException) {
                handleApiError(error)
            } catch (error: IOException) {
                _uiState.update {
                    it.copy(
                        isTransferring = false,
                        errorMessage = error.message?.takeIf(String::isNotBlank) ?: "Transfert impossible.",
                    )
                }
            }
        }
    }

    /**
     * Updates only pendingCount. A 401 sends SessionExpired directly; other API errors and IO
     * errors leave the count as it is.
     */
    private suspend fun refreshSummary() {
        try {
            val summary = repository.getSummary()
            _uiState.update { it.copy(pendingCount = summary.pendingCount) }
        } catch (error: ApiHttpException) {
            if (error.statusCode == 401) {
                _events.send(TechnicianInterventionUiEvent.SessionExpired)
            }
        } catch (error: IOException) {
            // Keep the currently displayed count.
        }
    }

    /**
     * Loads whichever tab is selected at call time.
     */
    private suspend fun loadCurrentList(force: Boolean, refreshing: Boolean) {
        loadList(
            tab = _uiState.value.selectedTab,
            force = force,
            refreshing = refreshing,
        )
    }

    /**
     * Loads one tab's list. With force = false, a tab that is already loaded is skipped, which is
     * how tab switches avoid refetching.
     */
    private suspend fun loadList(
        tab: TechnicianInterventionTab,
        force: Boolean,
        refreshing: Boolean,
    ) {
        val current = _uiState.value
        if (!force) {
            if (tab == TechnicianInterventionTab.PENDING && current.pendingLoaded) return
            if (tab == TechnicianInterventionTab.HISTORY && current.historyLoaded) return
        }
        _uiState.update {
            // `refreshing` chooses the indicator: a pull-to-refresh sets isRefreshing, and any
            // other load sets isLoading.
            it.copy(isLoading = !refreshing, isRefreshing = refreshing, listError = null)
        }
        try {
            val mode = if (tab == TechnicianInterventionTab.HISTORY) "history" else "pending"
            // Fetches at most 200 items per tab.
            val list = repository.getInterventions(status = mode, limit = 200)
            _uiState.update {
                if (tab == TechnicianInterventionTab.HISTORY) {
                    it.copy(
                        historyList = list,
                        historyLoaded = true,
                        isLoading = false,
                        isRefreshing = false,
                    )
                } else {
                    // The pending count is taken from the list size, so after a pending load it
                    // replaces the summary value and cannot exceed 200.
                    it.copy(
                        pendingList = list,
                        pendingLoaded = true,
                        isLoading = false,
                        isRefreshing = false,
                        pendingCount = list.size,
                    )
                }
            }
        } catch (error: ApiHttpException) {
            handleApiError(error)
        } catch (error: IOException) {
            _uiState.update {
                it.copy(
                    isLoading = false,
                    isRefreshing = false,
                    listError = error.message?.takeIf(String::isNotBlank)
                        ?: "Interventions indisponibles.",
                )
            }
        }
    }

    /**
     * Cancelling the previous job also cancels its 350 ms delay, so only the last keystroke in a
     * burst reaches the repository.
     */
    private fun scheduleCreateSearch(immediate: Boolean) {
        createSearchJob?.cancel()
        createSearchJob = viewModelScope.launch {
            runCreateSearch(immediate = immediate)
        }
    }

    private suspend fun runCreateSearch(immediate: Boolean) {
        // Debounce typed queries; the panel opening searches right away.
        if (!immediate) delay(350L)
        val query = _uiState.value.createQuery.trim()
        _uiState.update { it.copy(createBusy = true, errorMessage = null) }
        try {
            val results = repository.searchInstallations(query)
            // Results are applied only if the query has not changed during the request; otherwise
            // they are discarded.
            if (_uiState.value.createQuery.trim() == query) {
                _uiState.update {
                    it.copy(
                        createBusy = false,
                        createResults = results,
                    )
                }
            }
        } catch (error: ApiHttpException) {
            handleApiError(error)
        } catch (error: IOException) {
            _uiState.update {
                it.copy(
                    createBusy = false,
                    errorMessage = error.message?.takeIf(String::isNotBlank)
                        ?: "Recherche historique indisponible.",
                )
            }
        }
    }

    /**
     * Reads the current photos and asks `TechnicianInterventionLogic.canAddPhoto` whether this
     * photo may be added. A non-null message is shown instead of adding the photo.
     */
    private fun addProcessedPhoto(photo: MaintenancePhotoItem) {
        val current = _uiState.value
        TechnicianInterventionLogic.canAddPhoto(current.reportDraft.photos, photo)?.let { message ->
            _uiState.update { it.copy(errorMessage = message) }
            return
        }
        updateReportDraft { copy(photos = photos + photo) }
    }

    /**
     * A 401 logs out and sends SessionExpired in a new coroutine, without touching state. Any
     * other status clears every busy flag, whichever action failed, and shows the exception
     * message.
     */
    private fun handleApiError(error: ApiHttpException) {
        if (error.statusCode == 401) {
            viewModelScope.launch {
                authSource.logout()
                _events.send(TechnicianInterventionUiEvent.SessionExpired)
            }
            return
        }
        _uiState.update {
            it.copy(
                isLoading = false,
                isRefreshing = false,
                isDetailLoading = false,
                reportSubmitting = false,
                isTransferring = false,
                createBusy = false,
                createSubmittingInstallationId = 0L,
                errorMessage = error.message,
            )
        }
    }

    /**
     * Matches case-insensitively and exactly against the id, the label, the display label or the
     * "id | label" form, and returns the first hit. For example, "a12" matches an option whose id
     * is "A12", but "A1" does not.
     */
    private fun findArticleOption(
        query: String,
        options: List<TechnicianInterventionArticleOption>,
    ): TechnicianInterventionArticleOption? {
        val normalized = query.trim().lowercase()
        return options.firstOrNull { option ->
            normalized == option.articleId.lowercase() ||
                normalized == option.label.lowercase() ||
                normalized == option.displayLabel.lowercase() ||
                normalized == "${option.articleId} | ${option.label}".lowercase()
        }
    }

    /**
     * Builds the creation feedback. A true sync uses the server message when present, a false sync
     * with an error always shows the error, and a null sync status falls back to the generic text.
     */
    private fun createSuccessMessage(result: TechnicianInterventionCreateResult): String {
        return when {
            result.syncedToBinsa == true ->
                result.message.ifBlank { "Intervention creee sur le serveur et synchronisee BINSA." }
            result.syncedToBinsa == false && !result.binsaSyncError.isBlank() ->
                "Intervention creee sur le serveur, erreur synchronisation BINSA: ${result.binsaSyncError}"
            result.syncedToBinsa == false ->
                result.message.ifBlank { "Intervention creee sur le serveur, synchronisation BINSA a verifier." }
            else -> result.message.ifBlank { "Intervention creee." }
        }
    }

    private companion object {
        const val TAG = "TechnicianInterventionVM"
    }
}
