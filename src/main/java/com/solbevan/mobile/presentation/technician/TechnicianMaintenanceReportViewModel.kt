/*
 * Holds the maintenance report screen state in one StateFlow, always changed through update with
 * copy, and pushes one-shot events through a buffered channel. initialize takes effect once and
 * starts loadDraft. loadDraft loads either one draft or history, or every draft of a batch into
 * batchDrafts keyed by installation id. Edits flow through updateFields, which normalizes fields,
 * recomputes metrics, mirrors them into the active batch draft and saves a snapshot. submit
 * validates and then sends one report, one server-side batch, or each batch draft in turn,
 * tracking progress in batchProgress. A 401 while loading or submitting logs out and emits
 * SessionExpired.
 */
package com.solbevan.mobile.presentation.technician

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solbevan.mobile.data.repository.ApiHttpException
import com.solbevan.mobile.data.repository.AuthUserSource
import com.solbevan.mobile.data.repository.TechnicianMaintenanceRepository
import com.solbevan.mobile.domain.model.MaintenanceBatchPayload
import com.solbevan.mobile.domain.model.MaintenanceBatchProgressEvent
import com.solbevan.mobile.domain.model.MaintenanceBatchResultEntry
import com.solbevan.mobile.domain.model.MaintenanceBatchSubmitResult
import com.solbevan.mobile.domain.model.MaintenanceChecklistItem
import com.solbevan.mobile.domain.model.MaintenanceDraftFields
import com.solbevan.mobile.domain.model.MaintenanceDraftPayload
import com.solbevan.mobile.domain.model.MaintenanceMaterialArticleOption
import com.solbevan.mobile.domain.model.MaintenanceMaterialLine
import com.solbevan.mobile.domain.model.MaintenanceReminderItem
import com.solbevan.mobile.domain.model.MaintenanceReportTab
import com.solbevan.mobile.domain.model.MaintenanceSubmitPayload
import java.io.IOException
import java.net.HttpURLConnection
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Sentinel for pendingMaterialScanLineId meaning that a scan targets the new-material form rather
 * than an existing line. prepareMaterialScanner and handleMaterialScannerResult compare against
 * the same text written inline.
 */
private const val NEW_MATERIAL_SCAN_TARGET = "__new_material__"

class TechnicianMaintenanceReportViewModel(
    private val authSource: AuthUserSource,
    private val repository: TechnicianMaintenanceRepository,
    private val photoProcessor: TechnicianMaintenancePhotoProcessor
) : ViewModel() {
    private val _uiState = MutableStateFlow(TechnicianMaintenanceReportUiState())
    val uiState: StateFlow<TechnicianMaintenanceReportUiState> = _uiState.asStateFlow()

    /**
     * BUFFERED lets send return without a collector until the buffer fills. receiveAsFlow hands
     * each event to one collector once, so events are not replayed.
     */
    private val _events = Channel<TechnicianMaintenanceReportUiEvent>(Channel.BUFFERED)
    val events: Flow<TechnicianMaintenanceReportUiEvent> = _events.receiveAsFlow()

    /**
     * Makes initialize take effect only once per view model. Later calls are ignored, whatever
     * their arguments.
     */
    private var initialized = false

    fun initialize(
        installationId: Long,
        source: String,
        externalAccess: Boolean,
        readOnly: Boolean,
        batchInstallationIds: List<Long>,
        templateInstallationId: Long,
        historyEventId: String = "",
        historyReportId: String = "",
    ) {
        if (initialized) return
        initialized = true
        // Example: template 7, installation 3 and batch [3, 5, 0, 7] give [7, 3, 5].
        val normalizedBatchIds = normalizeBatchInstallationIds(
            installationId = installationId,
            batchInstallationIds = batchInstallationIds,
            templateInstallationId = templateInstallationId,
        )
        // In batch mode, start on the template installation, then the requested one, then the first of the batch.
        val initialActiveInstallationId = if (normalizedBatchIds.size <= 1) {
            // With at most one id there is no active batch draft, and 0 marks that. installationId
            // then keeps the requested value.
            0L
        } else {
            when {
                templateInstallationId > 0L && normalizedBatchIds.contains(templateInstallationId) -> templateInstallationId
                installationId > 0L && normalizedBatchIds.contains(installationId) -> installationId
                else -> normalizedBatchIds.first()
            }
        }
        // In batch mode installationId follows the active draft, so later reads of it see the
        // active installation.
        _uiState.update {
            it.copy(
                installationId = initialActiveInstallationId.takeIf { id -> id > 0L } ?: installationId,
                source = source,
                externalAccess = externalAccess,
                readOnly = readOnly,
                historyEventId = historyEventId,
                historyReportId = historyReportId,
                templateInstallationId = templateInstallationId,
                batchInstallationIds = normalizedBatchIds,
                activeBatchInstallationId = initialActiveInstallationId,
            )
        }
        // loadDraft reads the state written just above, so it must start after that update.
        viewModelScope.launch {
            loadDraft()
        }
    }

    fun selectTab(tab: MaintenanceReportTab) {
        _uiState.update { it.copy(selectedTab = tab) }
    }

    /**
     * Switching drafts does not need to save the old one, because updateFields has already
     * mirrored each edit into batchDrafts.
     */
    fun selectBatchInstallation(installationId: Long) {
        val state = _uiState.value
        if (!state.isBatchMode || installationId <= 0L) return
        // Blocked while photos are processing, because processPhotoUris adds its results through
        // updateFields to whichever draft is active when it finishes.
        if (state.photoBusy) {
            viewModelScope.launch {
                _events.send(TechnicianMaintenanceReportUiEvent.ToastMessage("Attends la fin du traitement des photos."))
            }
            return
        }
        // Unknown ids are ignored. A draft whose load failed has no payload and only shows its
        // stored error.
        val target = state.batchDrafts[installationId] ?: return
        val payload = target.payload
        if (payload == null) {
            _uiState.update {
                it.copy(
                    errorMessage = target.errorMessage.ifBlank {
                        "Brouillon indisponible pour cette installation."
                    },
                )
            }
            return
        }
        _uiState.update {
            // The new-material form and any pending scan target belong to the previous draft, so
            // they are reset.
            it.copy(
                activeBatchInstallationId = installationId,
                installationId = installationId,
                draftPayload = payload,
                fields = target.fields,
                metrics = target.metrics,
                materialArticle = "",
                materialLabel = "",
                materialQuantity = "1",
                pendingMaterialScanLineId = null,
                errorMessage = target.errorMessage.takeIf { it.isNotBlank() },
            )
        }
    }

    /**
     * MutableStateFlow.update may run its lambda more than once under contention, so transform
     * must only derive new fields from its input. normalizeFields reads draftPayload and readOnly
     * from the current value, not from the lambda's state.
     */
    fun updateFields(transform: (MaintenanceDraftFields) -> MaintenanceDraftFields) {
        _uiState.update { state ->
            val nextFields = normalizeFields(
                previousFields = state.fields,
                fields = transform(state.fields),
            )
            // Metrics are recomputed from the normalized times and price on every edit, so they
            // always match fields.
            val metrics = TechnicianMaintenanceReportLogic.computeMetrics(
                travelStart = nextFields.travelStart,
                workStart = nextFields.workStart,
                workEnd = nextFields.workEnd,
                hourlyPrice = nextFields.hourlyPrice,
            )
            state.copy(
                errorMessage = null,
                fields = nextFields,
                metrics = metrics,
                batchDrafts = state.updatedActiveBatchDraft(
                    fields = nextFields,
                    metrics = metrics,
                ),
            )
        }
        // Runs after the update, so the snapshot holds the new fields. Every checklist, material,
        // reminder and photo change passes through here.
        persistDraftSnapshot()
    }

    fun replaceChecklist(items: List<MaintenanceChecklistItem>) = updateFields { it.copy(checklistItems = items) }

    fun replaceMaterials(items: List<MaintenanceMaterialLine>) = updateFields { it.copy(materials = items) }

    /**
     * Typed article text is resolved against materialArticleOptions by
     * TechnicianMaintenanceReportLogic. Both the article id and the label are taken from the line
     * it returns.
     */
    fun updateMaterialArticle(value: String) {
        _uiState.update { state ->
            val nextLine = TechnicianMaintenanceReportLogic.applyMaterialArticleQuery(
                line = MaintenanceMaterialLine(
                    articleId = state.materialArticle,
                    label = state.materialLabel,
                ),
                query = value,
                options = state.materialArticleOptions,
            )
            state.copy(
                materialArticle = nextLine.articleId,
                materialLabel = nextLine.label,
            )
        }
    }

    fun updateMaterialLabel(value: String) {
        _uiState.update { it.copy(materialLabel = value) }
    }

    fun updateMaterialQuantity(value: String) {
        _uiState.update { it.copy(materialQuantity = value) }
    }

    /**
     * Fills the article and label from the chosen option, and restores the quantity to "1" if it
     * was cleared.
     */
    fun selectMaterialArticle(option: MaintenanceMaterialArticleOption) {
        _uiState.update { state ->
            val line = TechnicianMaintenanceReportLogic.applyMaterialArticleOption(
                line = MaintenanceMaterialLine(
                    articleId = state.materialArticle,
                    label = state.materialLabel,
                ),
                option = option,
            )
            state.copy(
                materialArticle = line.articleId,
                materialLabel = line.label,
                materialQuantity = state.materialQuantity.ifBlank { "1" },
            )
        }
    }

    fun addMaterialLine() {
        val current = _uiState.value
        val article = current.materialArticle.trim()
        // The label falls back to the article text, so a line needs at least one of the two.
        val label = current.materialLabel.trim().ifBlank { article }
        if (article.isBlank() && label.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Materiel obligatoire.") }
            return
        }
        // Comma decimals are accepted, so "1,5" becomes 1.5. Zero, negative or unparsable
        // quantities are rejected, and the form is left as typed.
        val quantity = current.materialQuantity.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it > 0.0 }
        if (quantity == null) {
            _uiState.update { it.copy(errorMessage = "Quantite materiel invalide.") }
            return
        }
        // The line id is built from the current time in milliseconds.
        val materialLine = MaintenanceMaterialLine(
            "material-${System.currentTimeMillis()}",
            "article",
            "article",
            article,
            label,
            quantity,
            "",
        )
        updateFields { fields -> fields.copy(materials = fields.materials + materialLine) }
        // The form is cleared only after the line is added. updateFields has already cleared
        // errorMessage.
        _uiState.update { it.copy(materialArticle = "", materialLabel = "", materialQuantity = "1") }
    }

    fun prepareMaterialScanner(lineId: String) {
        // A blank line id targets the new material line being entered.
        _uiState.update { it.copy(pendingMaterialScanLineId = lineId.ifBlank { "__new_material__" }) }
    }

    /**
     * The pending target is cleared before the result is checked, so each scan result is used at
     * most once, even a blank one.
     */
    fun handleMaterialScannerResult(articleNumber: String) {
        // The snapshot keeps the form values and the target as they were before the clearing
        // update.
        val snapshot = _uiState.value
        val targetLineId = snapshot.pendingMaterialScanLineId
        _uiState.update {
            it.copy(pendingMaterialScanLineId = null)
        }
        if (articleNumber.isBlank() || targetLineId.isNullOrBlank()) return
        // The scan was started from the new-material form, not from an existing line
        if (targetLineId == "__new_material__") {
            // If the lookup returns a blank label, the label already typed is kept.
            val placeholderLine = TechnicianMaintenanceReportLogic.applyMaterialArticleQuery(
                line = MaintenanceMaterialLine(articleId = snapshot.materialArticle, label = snapshot.materialLabel),
                query = articleNumber,
                options = snapshot.materialArticleOptions
            )
            _uiState.update {
                it.copy(
                    materialArticle = placeholderLine.articleId,
                    materialLabel = placeholderLine.label.ifBlank { snapshot.materialLabel },
                    materialQuantity = snapshot.materialQuantity.ifBlank { "1" }
                )
            }
            return
        }

        // For an existing line the change goes through replaceMaterials, and so through
        // normalization and a snapshot save. An id that matches no line leaves the list unchanged.
        replaceMaterials(
            snapshot.fields.materials.map { line ->
                if (line.id == targetLineId) {
                    TechnicianMaintenanceReportLogic.applyMaterialArticleQuery(
                        line = line,
                        query = articleNumber,
                        options = snapshot.materialArticleOptions
                    )
                } else {
                    line
                }
            }
        )
    }

    /**
     * Items without an id get "manual_<index>_<millis>"; for example, the third item becomes
     * manual_2_<millis>. Existing ids are kept.
     */
    fun replaceReminders(items: List<MaintenanceReminderItem>) {
        updateFields { fields ->
            fields.copy(reminders = items.mapIndexed { index, item ->
                if (item.id.isBlank()) item.copy(id = "manual_${index}_${System.currentTimeMillis()}") else item
            })
        }
    }

    fun addReminder() {
        // Without a loaded draft payload nothing is added and no error is shown.
        val draftPayload = _uiState.value.draftPayload ?: return
        updateFields { fields ->
            fields.copy(reminders = fields.reminders + TechnicianMaintenanceReportLogic.createDefaultReminder(draftPayload))
        }
    }

    fun removePhoto(photoId: String) {
        // Every photo with that id is removed.
        updateFields { fields -> fields.copy(photos = fields.photos.filterNot { it.id == photoId }) }
    }

    fun toggleAllChecklist(checked: Boolean) {
        updateFields { fields ->
            fields.copy(
                checklistItems = TechnicianMaintenanceReportLogic.toggleAllChecklist(fields.checklistItems, checked)
            )
        }
    }

    /**
     * Photos are limited to 4 per report, counted when this is called. For example, with 3 photos
     * and 3 URIs picked, only the first URI is processed, and the limit toast is sent after that
     * photo is added.
     */
    fun processPhotoUris(uris: List<Uri>) {
        if (uris.isEmpty()) return
        val remainingSlots = 4 - _uiState.value.fields.photos.size
        if (remainingSlots <= 0) {
            viewModelScope.launch {
                _events.send(TechnicianMaintenanceReportUiEvent.ToastMessage("Maximum 4 photos par rapport."))
            }
            return
        }
        val freshAttachments = uris.take(remainingSlots)
        if (freshAttachments.isEmpty()) return

        viewModelScope.launch {
            // photoBusy blocks batch switching and batch submission, and is passed to
            // single-report validation, until the finally block clears it.
            _uiState.update {
                it.copy(
                    photoBusy = true,
                    photoStatusText = "Traitement des photos..."
                )
            }
            try {
                // URIs are processed one after another, and the status text shows the position,
                // such as "Traitement photo 1/2...".
                val newPhotos = freshAttachments.mapIndexed { index, uri ->
                    _uiState.update {
                        it.copy(photoStatusText = "Traitement photo ${index + 1}/${freshAttachments.size}...")
                    }
                    photoProcessor.process(uri)
                }
                // Photos are added only after every URI succeeded. A failure on any of them drops
                // the whole selection.
                updateFields { fields -> fields.copy(photos = fields.photos + newPhotos) }
                if (uris.size > remainingSlots) {
                    _events.send(TechnicianMaintenanceReportUiEvent.ToastMessage("Maximum 4 photos par rapport."))
                }
            } catch (throwable: Exception) {
                _events.send(
                    TechnicianMaintenanceReportUiEvent.ToastMessage(
                        throwable.message.orEmpty().ifBlank { "Traitement photo impossible." }
                    )
                )
            } finally {
                // Runs on success, failure and cancellation alike, so the busy state is always
                // cleared.
                _uiState.update { it.copy(photoBusy = false, photoStatusText = "") }
            }
        }
    }

    fun dismissErrorMessage() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    fun acknowledgeOpeningAlerts() {
        _uiState.update { it.copy(openingAlertsAcknowledged = true) }
    }

    // Validates the current draft, then submits it either as a single report or as a batch
    // over the selected installations, and reports the outcome through the state and events.
    fun submit() {
        val current = _uiState.value
        // Blocks a second submission while one is running, and any submission after a batch has
        // completed. A failed batch leaves completed false, so it can be sent again.
        if (current.isSubmitting || current.batchProgress.running || current.batchProgress.completed) return
        // Batch mode validates and sends every draft in batchDrafts instead of only the current
        // one.
        if (current.isBatchMode) {
            submitBatchDrafts(current)
            return
        }
        val payloadBeforeSubmit = current.draftPayload
        // Phone-check reasons are checked against the option ids of the loaded context. With no
        // payload the list is empty.
        val validationMessage = TechnicianMaintenanceReportLogic.validateBeforeSubmit(
            draftPayload = payloadBeforeSubmit,
            fields = current.fields,
            readOnly = current.readOnly,
            photoBusy = current.photoBusy,
            allowedPhoneCheckReasons = payloadBeforeSubmit?.context?.phoneCheckOptions.orEmpty().map { it.id }
        )
        if (validationMessage != null) {
            _uiState.update { it.copy(errorMessage = validationMessage) }
            return
        }
        // Reached only if validation passed without a payload. The coroutine below needs a
        // non-null draft.
        val draftPayload = payloadBeforeSubmit
            ?: run {
                _uiState.update { it.copy(errorMessage = "Brouillon maintenance introuvable.") }
                return
            }
        viewModelScope.launch {
            _uiState.update { it.copy(isSubmitting = true, errorMessage = null) }
            try {
                val payload = TechnicianMaintenanceReportLogic.buildSubmitPayload(
                    draftPayload = draftPayload,
                    fields = current.fields,
                    source = current.source,
                    externalAccess = current.externalAccess
                )
                // Outside batch mode, more than one id sends this single payload for all ids as
                // one server-side batch. The template falls back to installationId when unset.
                if (current.batchInstallationIds.size > 1) {
                    val targetInstallationIds = current.batchInstallationIds
                    val templateInstallationId = current.templateInstallationId
                        .takeIf { it > 0L }
                        ?: current.installationId
                    val batchPayload = MaintenanceBatchPayload(
                        payload = payload,
                        installationIds = targetInstallationIds,
                        templateInstallationId = templateInstallationId
                    )
                    // The repository call returns only when the whole batch is done, so progress
                    // goes from the initial running state straight to the completed result.
                    val batchResult = submitBatchWithProgress(batchPayload, current.batchInstallationIds.size)
                    val successMessage = buildBatchSuccessMessage(batchResult)
                    _uiState.update { state ->
                        state.copy(
                            isSubmitting = false,
                            errorMessage = null,
                            batchProgress = completeFromResult(
                                current = state.batchProgress,
                                result = batchResult,
                                totalFallback = current.batchInstallationIds.size
                            )
                        )
                    }
                    _events.send(
                        TechnicianMaintenanceReportUiEvent.BatchCompleted(
                            message = successMessage,
                            hasFailures = batchResult.failureCount > 0
                        )
                    )
                } else {
                    val result = repository.submitReport(payload)
                    val successMessage = buildSingleSuccessMessage(result.message, result.report.reportNumber)
                    _uiState.update { it.copy(isSubmitting = false) }
                    _events.send(TechnicianMaintenanceReportUiEvent.SubmitSuccess(successMessage))
                }
            } catch (error: ApiHttpException) {
                // A 401 always goes to handleApiError for logout. Other API errors keep the batch
                // panel visible with the message in batch runs, or go to handleApiError for a
                // single report.
                if (error.statusCode == 401) {
                    handleApiError(error)
                } else if (current.batchInstallationIds.size > 1) {
                    handleBatchSubmitFailure(error.message)
                } else {
                    handleApiError(error)
                }
            } catch (error: IOException) {
                // IOException messages are shown as they are, with a fallback text when blank.
                val message = error.message.orEmpty().ifBlank { "Validation maintenance impossible." }
                if (current.batchInstallationIds.size > 1) {
                    handleBatchSubmitFailure(message)
                } else {
                    _uiState.update { it.copy(isSubmitting = false, errorMessage = message) }
                }
            }
        }
    }

    // Loads a single report: the editable draft, or for read-only mode the history by reference
    // or by installation, falling back to the draft when no history exists.
    private suspend fun loadDraft() {
        val current = _uiState.value
        // Read-only views and single installations load one payload. Editable runs with more than
        // one id go to loadBatchDrafts.
        if (current.readOnly || current.batchInstallationIds.size <= 1) {
            _uiState.update {
                it.copy(
                    isLoading = true,
                    errorMessage = null
                )
            }
            try {
                var payload = if (!current.readOnly) {
                    repository.getDraft(current.installationId, current.source, current.externalAccess)
                } else if (current.historyEventId.isNotBlank() || current.historyReportId.isNotBlank()) {
                    // In read-only mode, a history event or report id takes precedence over the
                    // lookup by installation.
                    repository.getHistoryByReference(current.historyEventId, current.historyReportId)
                } else {
                    try {
                        repository.getHistory(
                            installationId = current.installationId,
                            reportId = null,
                            source = current.source,
                            externalAccess = current.externalAccess
                        )
                    } catch (error: ApiHttpException) {
                        // A 404 falls back to the current draft. Any other API error propagates to
                        // the outer handler.
                        if (error.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                            repository.getDraft(current.installationId, current.source, current.externalAccess)
                        } else {
                            throw error
                        }
                    }
                }
                val initializedFields = TechnicianMaintenanceReportLogic.initializeDraftFields(
                    payload = payload,
                    readOnly = current.readOnly
                )
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        draftPayload = payload,
                        fields = initializedFields,
                        metrics = TechnicianMaintenanceReportLogic.computeMetrics(
                            travelStart = initializedFields.travelStart,
                            workStart = initializedFields.workStart,
                            workEnd = initializedFields.workEnd,
                            hourlyPrice = initializedFields.hourlyPrice
                        )
                    )
                }
                // Options are loaded only after draftPayload is set, because applying them merges
                // them with the payload's own article options.
                loadMaterialArticleOptions()
                if (!current.readOnly && !current.isBatchMode) {
                    // The payload's installation id is preferred, and the requested id is used
                    // when the payload carries 0.
                    val targetInstallationId = payload.installationId.takeIf { it > 0 } ?: current.installationId
                    loadOpeningAlerts(targetInstallationId)
                }
            } catch (error: ApiHttpException) {
                // handleApiError covers both the 401 logout and the other statuses.
                handleApiError(error)
            } catch (error: IOException) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = error.message.orEmpty().ifBlank { "Chargement du rapport impossible." }
                    )
                }
            }
        } else {
            loadBatchDrafts(current)
        }
    }

    /**
     * Loads the batch drafts one request at a time, in batch order. A failure for one installation
     * is stored as a draft without payload, with its message, and the loop continues. Only a 401
     * stops the loop, and it returns before any batch draft is stored.
     */
    private suspend fun loadBatchDrafts(state: TechnicianMaintenanceReportUiState) {
        _uiState.update {
            it.copy(
                isLoading = true,
                errorMessage = null,
            )
        }

        // Insertion order follows batchInstallationIds, so firstOrNull below picks the earliest
        // installation.
        val states = linkedMapOf<Long, MaintenanceBatchInstallationDraftUiState>()
        var firstError: String? = null
        state.batchInstallationIds.forEach { installationId ->
            try {
                val payload = repository.getDraft(
                    installationId = installationId,
                    source = state.source,
                    externalAccess = state.externalAccess,
                )
                val mapping = TechnicianMaintenanceReportLogic.initializeDraftFields(
                    payload = payload,
                    readOnly = false,
                )
                val metrics = TechnicianMaintenanceReportLogic.computeMetrics(
                    travelStart = mapping.travelStart,
                    workStart = mapping.workStart,
                    workEnd = mapping.workEnd,
                    hourlyPrice = mapping.hourlyPrice,
                )
                states[installationId] = MaintenanceBatchInstallationDraftUiState(
                    installationId = installationId,
                    payload = payload,
                    fields = mapping,
                    metrics = metrics,
                )
            } catch (error: ApiHttpException) {
                if (error.statusCode == 401) {
                    handleApiError(error)
                    return
                }
                val message = error.message.orEmpty().ifBlank { "Chargement impossible." }
                // Only the first failure is shown globally, prefixed with its id, as in
                // "Installation 42: Chargement impossible.".
                if (firstError.isNullOrBlank()) {
                    firstError = "Installation $installationId: $message"
                }
                states[installationId] = MaintenanceBatchInstallationDraftUiState(
                    installationId = installationId,
                    payload = null,
                    errorMessage = message,
                )
            } catch (error: IOException) {
                val message = error.message.orEmpty().ifBlank { "Chargement impossible." }
                if (firstError.isNullOrBlank()) {
                    firstError = "Installation $installationId: $message"
                }
                states[installationId] = MaintenanceBatchInstallationDraftUiState(
                    installationId = installationId,
                    payload = null,
                    errorMessage = message,
                )
            }
        }

        // Preference order is the preselected active id if its draft loaded, then the first loaded
        // draft, then the first id even if it failed, then 0. For example, if active 7 failed and
        // 3 and 5 loaded, 3 is chosen.
        val targetId = state.activeBatchInstallationId
            .takeIf { states[it]?.payload != null }
            ?: states.values.firstOrNull { it.payload != null }?.installationId
            ?: states.keys.firstOrNull()
            ?: 0L
        val active = states[targetId]
        val payload = active?.payload
        // When no draft loaded, the error is shown but batchDrafts is still stored, so each
        // installation's own message stays available.
        if (active == null || payload == null) {
            _uiState.update {
                it.copy(
                    isLoading = false,
                    errorMessage = firstError ?: "Chargement du lot maintenance impossible.",
                    batchDrafts = states,
                )
            }
            return
        }

        // firstError is kept even when some drafts loaded, so partial failures stay visible.
        _uiState.update {
            it.copy(
                isLoading = false,
                errorMessage = firstError,
                activeBatchInstallationId = targetId,
                installationId = targetId,
                batchDrafts = states,
                draftPayload = payload,
                fields = active.fields,
                metrics = active.metrics,
            )
        }
        loadMaterialArticleOptions()
    }

    /**
     * Fetches the alerts shown when an editable single report opens. Acknowledgement is reset
     * during the load and set again only when there are no alerts, so a non-empty list waits for
     * acknowledgeOpeningAlerts. Any failure is treated as no alerts, already acknowledged.
     */
    private fun loadOpeningAlerts(installationId: Long) {
        val current = _uiState.value
        if (current.readOnly || current.isBatchMode || installationId <= 0L) return
        // source and externalAccess come from the state read before launching.
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    openingAlertsLoading = true,
                    openingAlerts = emptyList(),
                    openingAlertsAcknowledged = false,
                )
            }
            try {
                val alerts = repository.getOpeningAlerts(
                    installationId = installationId,
                    source = current.source,
                    externalAccess = current.externalAccess,
                )
                _uiState.update {
                    it.copy(
                        openingAlertsLoading = false,
                        openingAlerts = alerts,
                        openingAlertsAcknowledged = alerts.isEmpty(),
                    )
                }
            } catch (error: ApiHttpException) {
                if (error.statusCode == 401) {
                    // A 401 also logs out, but the alert state is still cleared below.
                    handleApiError(error)
                }
                _uiState.update {
                    it.copy(
                        openingAlertsLoading = false,
                        openingAlerts = emptyList(),
                        openingAlertsAcknowledged = true,
                    )
                }
            } catch (_: IOException) {
                _uiState.update {
                    it.copy(
                        openingAlertsLoading = false,
                        openingAlerts = emptyList(),
                        openingAlertsAcknowledged = true,
                    )
                }
            }
        }
    }

    // Validates every installation draft of the batch, then sends them all and reports progress.
    private fun submitBatchDrafts(state: TechnicianMaintenanceReportUiState) {
        if (state.photoBusy) {
            _uiState.update {
                it.copy(
                    errorMessage = "Attends la fin du traitement des photos avant de valider.",
                )
            }
            return
        }

        val entries = mutableListOf<BatchDraftSubmitEntry>()
        // Every draft is validated before anything is sent. The first missing or invalid draft
        // stops the batch with an error, and no request goes out.
        state.batchInstallationIds.forEachIndexed { index, installationId ->
            val runIndex = index + 1
            val draft = state.batchDrafts[installationId]
            val draftPayload = draft?.payload
            if (draft == null || draftPayload == null) {
                // runIndex is the 1-based position in the batch, not the installation id.
                _uiState.update {
                    it.copy(
                        errorMessage = "Brouillon manquant pour l'installation $runIndex.",
                    )
                }
                return
            }
            // photoBusy is passed as false because it was already checked once above for the whole
            // batch.
            val localizedValidationError = TechnicianMaintenanceReportLogic.validateBeforeSubmit(
                draftPayload = draftPayload,
                fields = draft.fields,
                readOnly = state.readOnly,
                photoBusy = false,
                allowedPhoneCheckReasons = draftPayload.context.phoneCheckOptions.map { it.id },
            )
            if (localizedValidationError != null) {
                _uiState.update {
                    it.copy(
                        errorMessage = "${draft.label}: $localizedValidationError",
                    )
                }
                return
            }
            // installationId is forced to the loop's id, so each request targets its own
            // installation.
            val submitPayload = TechnicianMaintenanceReportLogic.buildSubmitPayload(
                draftPayload = draftPayload,
                fields = draft.fields,
                source = state.source,
                externalAccess = state.externalAccess,
            ).copy(installationId = installationId)
            entries += BatchDraftSubmitEntry(
                installationId,
                draftPayload,
                submitPayload,
            )
        }

        // Only possible when batchInstallationIds is empty.
        if (entries.isEmpty()) {
            _uiState.update {
                it.copy(
                    errorMessage = "Aucune installation a valider dans le lot.",
                )
            }
            return
        }

        // The distinct count is the total shown in progress. The first entry fills the initial
        // current installation.
        val installationIds = entries.map { it.installationId }.distinct()
        val firstEntry = entries.first()

        viewModelScope.launch {
            val progress = MaintenanceBatchProgressUiState(
                visible = true,
                running = true,
                totalRequested = installationIds.size,
                currentInstallationId = firstEntry.installationId,
                currentCode = firstEntry.draftPayload.installationCode,
                currentName = firstEntry.draftPayload.installationName,
                message = "Envoi du lot en cours, ne pas relancer.",
            )
            _uiState.update {
                it.copy(
                    isSubmitting = true,
                    errorMessage = null,
                    batchProgress = progress,
                )
            }
            try {
                // Failures of single entries are recorded in the result. A 401 is rethrown and
                // handled below.
                val result = submitBatchEntriesIndividually(entries)
                val successMessage = buildBatchSuccessMessage(result)
                _uiState.update { current ->
                    current.copy(
                        isSubmitting = false,
                        errorMessage = null,
                        batchProgress = completeFromResult(
                            current.batchProgress,
                            result,
                            installationIds.size,
                        ),
                    )
                }
                _events.send(
                    TechnicianMaintenanceReportUiEvent.BatchCompleted(
                        message = successMessage,
                        hasFailures = result.failureCount > 0,
                    ),
                )
            } catch (error: ApiHttpException) {
                if (error.statusCode == 401) {
                    handleApiError(error)
                } else {
                    handleBatchSubmitFailure(error.message)
                }
            } catch (error: IOException) {
                handleBatchSubmitFailure(error.message.orEmpty().ifBlank { "Validation du lot impossible." })
            }
        }
    }

    /**
     * Sends each entry with its own submitReport call, in order, and updates batchProgress before
     * and after each one. index is 0-based before a request and becomes the count of finished
     * entries after it. Failures are counted and the loop goes on, except a 401, which is rethrown
     * and leaves the remaining entries unsent. Results already recorded stay in batchProgress.
     */
    private suspend fun submitBatchEntriesIndividually(
        entries: List<BatchDraftSubmitEntry>
    ): MaintenanceBatchSubmitResult {
        val resultEntries = mutableListOf<MaintenanceBatchResultEntry>()
        var syncedCount = 0
        var errorCount = 0
        entries.forEachIndexed { index, entry ->
            _uiState.update { state ->
                state.copy(
                    batchProgress = state.batchProgress.copy(
                        running = true,
                        visible = true,
                        completed = false,
                        index = index,
                        totalRequested = entries.size,
                        currentInstallationId = entry.installationId,
                        currentCode = entry.draftPayload.installationCode,
                        currentName = entry.draftPayload.installationName,
                        message = "Creation ${index + 1}/${entries.size}: ${entry.label}"
                    )
                )
            }
            val resultEntry = try {
                val result = repository.submitReport(entry.payload)
                syncedCount += 1
                MaintenanceBatchResultEntry(
                    installationId = entry.installationId,
                    success = true,
                    message = result.message.ifBlank {
                        // When the server gave no message, queuedLocally decides between a
                        // waiting-for-sync text and a synced text.
                        if (result.queuedLocally) "En attente de synchronisation." else "Synchronisee."
                    },
                    report = result.report,
                    installation = result.installation ?: entry.draftPayload.context.installation
                )
            } catch (error: ApiHttpException) {
                // Unauthorized responses abort the whole batch.
                if (error.statusCode == 401) {
                    throw error
                }
                errorCount += 1
                MaintenanceBatchResultEntry(
                    installationId = entry.installationId,
                    success = false,
                    message = error.message.orEmpty().ifBlank { "Erreur serveur." },
                    installation = entry.draftPayload.context.installation
                )
            } catch (error: IOException) {
                errorCount += 1
                MaintenanceBatchResultEntry(
                    installationId = entry.installationId,
                    success = false,
                    message = error.message.orEmpty().ifBlank { "Validation impossible." },
                    installation = entry.draftPayload.context.installation
                )
            }
            resultEntries += resultEntry
            // Results are upserted by installation id, so the list keeps one line per
            // installation.
            _uiState.update { state ->
                state.copy(
                    batchProgress = state.batchProgress.copy(
                        running = true,
                        visible = true,
                        completed = false,
                        index = index + 1,
                        totalRequested = entries.size,
                        currentInstallationId = entry.installationId,
                        currentCode = entry.draftPayload.installationCode,
                        currentName = entry.draftPayload.installationName,
                        successCount = syncedCount,
                        failureCount = errorCount,
                        message = resultEntry.message.ifBlank {
                            progressStatusText(resultEntry.toProgressResultUi(null))
                        },
                        results = upsertProgressResult(
                            state.batchProgress.results,
                            resultEntry.toProgressResultUi(null)
                        )
                    )
                )
            }
        }
        // Example: 2 successes and 1 failure give "2 maintenance(s) synchronisee(s), 1
        // erreur(s).".
        return MaintenanceBatchSubmitResult(
            message = "$syncedCount maintenance(s) synchronisee(s), $errorCount erreur(s).",
            successCount = syncedCount,
            failureCount = errorCount,
            results = resultEntries
        )
    }

    /**
     * Applies, in order, dropdown defaults, an optional checklist resync, the draft's hourly price
     * and derived values. readOnly and draftPayload come from the current state, not from the
     * edited fields.
     */
    private fun normalizeFields(
        previousFields: MaintenanceDraftFields,
        fields: MaintenanceDraftFields
    ): MaintenanceDraftFields {
        val currentState = _uiState.value
        val currentPayload = currentState.draftPayload
        // True when the loaded draft already had checklist items. shouldRefreshChecklist takes
        // this flag into account.
        val hasLockedChecklist = currentPayload?.draft?.checklistItems?.isNotEmpty() == true
        val normalizedBase = TechnicianMaintenanceReportLogic.normalizeReportDropdownDefaults(
            fields = fields,
            readOnly = currentState.readOnly,
            phoneCheckOptions = currentPayload?.context?.phoneCheckOptions.orEmpty()
        )
        // The checklist is resynced only when a payload is loaded, using that payload's checklist
        // definitions.
        val normalized = if (
            currentPayload != null &&
            TechnicianMaintenanceReportLogic.shouldRefreshChecklist(previousFields, normalizedBase, hasLockedChecklist)
        ) {
            TechnicianMaintenanceReportLogic.syncChecklistWithVisitNumber(
                normalizedBase,
                currentPayload.context?.checklistDefinitions.orEmpty()
            )
        } else {
            normalizedBase
        }
        // A price in the loaded draft overrides any price in the edited fields.
        val hourlyPrice = currentPayload?.draft?.hourlyPrice ?: normalized.hourlyPrice
        return TechnicianMaintenanceReportLogic.applyDerivedValues(normalized, hourlyPrice)
    }

    // Cached options are applied first; remote options replace them unless they are empty
    // while cached options exist.
    private fun loadMaterialArticleOptions() {
        viewModelScope.launch {
            _uiState.update { it.copy(materialArticleOptionsLoading = true) }
            try {
                // Cached options are applied before the remote call, so labels and suggestions
                // exist while it runs.
                val cachedOptions = repository.loadCachedGlobalMaterialArticleOptions()
                if (cachedOptions.isNotEmpty()) {
                    applyMaterialArticleOptions(cachedOptions)
                }
                val remoteOptions = repository.loadGlobalMaterialArticleOptions()
                // Example: 50 cached and 0 remote keep the 50, while 0 cached and 0 remote apply
                // an empty list.
                if (remoteOptions.isNotEmpty() || cachedOptions.isEmpty()) {
                    applyMaterialArticleOptions(remoteOptions)
                }
            } catch (e: Exception) {
                // Keep the options already applied when loading fails.
            } finally {
                _uiState.update { it.copy(materialArticleOptionsLoading = false) }
            }
        }
    }

    /**
     * Rehydrates material labels in every batch draft and in the visible fields, using the new
     * stock options merged with the payload's own article options. No snapshot is saved here.
     */
    private fun applyMaterialArticleOptions(options: List<MaintenanceMaterialArticleOption>) {
        _uiState.update { state ->
            val batchDrafts = state.batchDrafts.mapValues { (_, draft) ->
                hydrateBatchDraftMaterialLabels(draft, options)
            }
            val activeDraft = batchDrafts[state.activeBatchInstallationId]
            // When a batch draft is active, its stored fields replace the visible ones.
            // updateFields keeps both equal after each edit.
            val fields = activeDraft?.fields ?: state.fields
            val payload = activeDraft?.payload ?: state.draftPayload
            val mergedOptions = TechnicianMaintenanceReportLogic.mergeMaterialArticleOptions(
                payload?.context?.articleOptions ?: emptyList(),
                options
            )
            // stockMaterialArticleOptions keeps the unmerged list, and merging is redone for each
            // payload.
            state.copy(
                batchDrafts = batchDrafts,
                fields = fields.copy(
                    materials = TechnicianMaintenanceReportLogic.hydrateMaterialLabels(
                        fields.materials,
                        mergedOptions
                    )
                ),
                stockMaterialArticleOptions = options
            )
        }
    }

    /**
     * A draft without payload is returned unchanged. Otherwise labels are filled from the merged
     * options, and metrics are recomputed from the resulting fields.
     */
    private fun hydrateBatchDraftMaterialLabels(
        draftState: MaintenanceBatchInstallationDraftUiState,
        stockOptions: List<MaintenanceMaterialArticleOption>
    ): MaintenanceBatchInstallationDraftUiState {
        val payload = draftState.payload ?: return draftState
        val mergedOptions = TechnicianMaintenanceReportLogic.mergeMaterialArticleOptions(
            payload.context.articleOptions,
            stockOptions
        )
        val hydratedFields =
            draftState.fields.copy(
                materials = TechnicianMaintenanceReportLogic.hydrateMaterialLabels(
                    draftState.fields.materials,
                    mergedOptions
                )
            )
        return draftState.copy(
            fields = hydratedFields,
            metrics = TechnicianMaintenanceReportLogic.computeMetrics(
                travelStart = hydratedFields.travelStart,
                workStart = hydratedFields.workStart,
                workEnd = hydratedFields.workEnd,
                hourlyPrice = hydratedFields.hourlyPrice
            )
        )
    }

    /**
     * Saves the current fields inside a copy of the loaded payload. It is skipped without a
     * payload, in read-only mode, or when the payload has no positive installation id. In batch
     * mode draftPayload is the active draft's payload, so the snapshot belongs to that
     * installation.
     */
    private fun persistDraftSnapshot() {
        val state = _uiState.value
        val payload = state.draftPayload ?: return
        if (state.readOnly || payload.installationId <= 0L) return
        // State is read before launching, so each call saves the values as they were at that edit.
        viewModelScope.launch {
            repository.saveDraftSnapshot(
                source = state.source,
                externalAccess = state.externalAccess,
                payload = payload.copy(draft = state.fields)
            )
        }
    }

    /**
     * Builds the ordered batch list: the template id, then the requested id, then the batch ids.
     * Ids at or below 0 are dropped, and duplicates keep their first position.
     */
    private fun normalizeBatchInstallationIds(
        installationId: Long,
        batchInstallationIds: List<Long>,
        templateInstallationId: Long
    ): List<Long> {
        return buildList {
            if (templateInstallationId > 0L) add(templateInstallationId)
            if (installationId > 0L) add(installationId)
            batchInstallationIds
                .filter { it > 0L }
                .forEach { id -> add(id) }
        }.distinct()
    }

    /**
     * Returns batchDrafts with the active entry's fields and metrics replaced. Outside batch mode
     * or with no active id the map is unchanged. A missing entry is created with only the id, so
     * it has no payload.
     */
    private fun TechnicianMaintenanceReportUiState.updatedActiveBatchDraft(
        fields: MaintenanceDraftFields,
        metrics: MaintenanceComputedMetrics
    ): Map<Long, MaintenanceBatchInstallationDraftUiState> {
        if (!isBatchMode || activeBatchInstallationId <= 0L) return batchDrafts
        val current = batchDrafts[activeBatchInstallationId] ?: MaintenanceBatchInstallationDraftUiState(
            installationId = activeBatchInstallationId
        )
        return batchDrafts + (
            activeBatchInstallationId to current.copy(
                fields = fields,
                metrics = metrics
            )
        )
    }

    /**
     * Successful lines show "Rapport BINSA <number>", or "Synchronisee" without a number. Failed
     * lines show their message or "Erreur".
     */
    private fun progressStatusText(result: MaintenanceBatchProgressResultUi): String =
        when {
            result.success -> result.reportNumber
                .trim()
                .takeIf { it.isNotBlank() }
                ?.let { "Rapport BINSA $it" }
                ?: "Synchronisee"

            else -> result.message.ifBlank { "Erreur" }
        }

    /**
     * Example: a blank message and number "42" give "Rapport maintenance valide. Rapport BINSA
     * 42.". A blank number leaves only the message.
     */
    private fun buildSingleSuccessMessage(serverMessage: String, reportNumber: String): String {
        val cleanMessage = serverMessage.trim().ifBlank { "Rapport maintenance valide." }
        return if (reportNumber.isBlank()) cleanMessage else "$cleanMessage Rapport BINSA $reportNumber."
    }

    /**
     * Appends one part per installation joined by " | ", as in "base C1 - Nord: 42 | Installation
     * 9: Erreur serveur.". With no results only the base remains.
     */
    private fun buildBatchSuccessMessage(result: MaintenanceBatchSubmitResult): String {
        val base = result.message.trim().ifBlank {
            "${result.successCount} maintenance(s) synchronisee(s), ${result.failureCount} erreur(s)."
        }
        val details = result.results.joinToString(" | ") { item ->
            val label = item.toProgressResultUi(null).label
            if (item.success) "$label: ${item.report.reportNumber}" else "$label: ${item.message}"
        }
        return if (details.isBlank()) base else "$base $details"
    }

    /**
     * Resets batchProgress to a fresh running panel, replacing any earlier results, then waits for
     * one repository call. No per-installation progress is shown during that call.
     */
    private suspend fun submitBatchWithProgress(
        batchPayload: MaintenanceBatchPayload,
        totalRequested: Int
    ): MaintenanceBatchSubmitResult {
        _uiState.update {
            it.copy(
                batchProgress = MaintenanceBatchProgressUiState(
                    visible = true,
                    running = true,
                    totalRequested = totalRequested,
                    message = "Envoi du lot en cours, ne pas relancer."
                )
            )
        }
        return repository.submitBatch(batchPayload)
    }

    /**
     * Folds one progress event into batchProgress through applyEvent. totalFallback is used when
     * neither the event nor the state has a total.
     */
    private fun applyBatchProgressEvent(
        event: MaintenanceBatchProgressEvent,
        totalFallback: Int
    ) {
        _uiState.update { state ->
            state.copy(
                batchProgress = applyEvent(state.batchProgress, event, totalFallback)
            )
        }
    }

    /**
     * Keeps the counts and results already shown, and marks the panel stopped but not completed,
     * which lets submit run again.
     */
    private fun handleBatchSubmitFailure(message: String) {
        val cleanMessage = message.trim().ifBlank { "Envoi du lot maintenance interrompu." }
        _uiState.update { state ->
            state.copy(
                isSubmitting = false,
                errorMessage = cleanMessage,
                batchProgress = state.batchProgress.copy(
                    visible = true,
                    running = false,
                    completed = false,
                    message = cleanMessage,
                    errorMessage = cleanMessage
                )
            )
        }
    }

    private data class BatchDraftSubmitEntry(
        val installationId: Long,
        val draftPayload: MaintenanceDraftPayload,
        val payload: MaintenanceSubmitPayload
    ) {
        /**
         * Example: code "C1" with a blank name gives "C1". Both blank give "Installation <id>".
         */
        val label: String
            get() = listOf(draftPayload.installationCode, draftPayload.installationName)
                .filter { it.isNotBlank() }
                .joinToString(" - ")
                .ifBlank { "Installation $installationId" }
    }

    /**
     * Maps one progress event onto the panel state. Event fields that are 0 or blank count as
     * absent and fall back to the current values.
     */
    private fun applyEvent(
        current: MaintenanceBatchProgressUiState,
        event: MaintenanceBatchProgressEvent,
        totalFallback: Int
    ): MaintenanceBatchProgressUiState {
        // Prefer the event's total, then the current one, then the caller's fallback
        val totalRequested = event.totalRequested.takeIf { it > 0 } ?: current.totalRequested.takeIf { it > 0 } ?: totalFallback
        val finalResult = event.finalResult
        // A final result ends the batch at once. The current fallbackMode is kept, and the event's
        // message wins over the result's.
        if (finalResult != null) {
            return completeFromResult(
                current = current,
                result = finalResult,
                totalFallback = totalRequested
            ).copy(
                fallbackMode = current.fallbackMode,
                message = event.message.ifBlank { finalResult.message.ifBlank { "Lot termine." } }
            )
        }
        val nextEntry = event.result
        val mergedResults = if (nextEntry != null) {
            // The event fills in installation id, code and name when the result entry lacks them.
            upsertProgressResult(current.results, nextEntry.toProgressResultUi(event))
        } else {
            current.results
        }
        // Example: event counts of 0 and 0 with merged results [ok, failed, ok] give 2 successes
        // and 1 failure. Positive event counts are used as given.
        val successCount = when {
            event.successCount > 0 -> event.successCount
            mergedResults.isNotEmpty() -> mergedResults.count { it.success }
            else -> current.successCount
        }
        val failureCount = when {
            event.failureCount > 0 -> event.failureCount
            mergedResults.isNotEmpty() -> mergedResults.count { !it.success }
            else -> current.failureCount
        }
        // A result event without an index uses the finished count, so 2 + 1 gives 3. A done event
        // jumps to the total. The index is clamped to 0..total, or only bounded below by 0 when
        // the total is 0.
        val nextIndex = when (event.type) {
            "result" -> event.index.takeIf { it > 0 } ?: (successCount + failureCount).takeIf { it > 0 } ?: current.index
            "done" -> totalRequested
            else -> event.index.takeIf { it > 0 } ?: current.index
        }.coerceIn(0, totalRequested.takeIf { it > 0 } ?: Int.MAX_VALUE)
        val nextMessage = event.message.ifBlank {
            // An unknown type with no message keeps the current message.
            when (event.type) {
                "started" -> "Lot demarre."
                "processing" -> "Creation et envoi en cours."
                "finalizing" -> "Finalisation du lot."
                "done" -> "Lot termine."
                "preparing" -> "Preparation du lot."
                else -> current.message
            }
        }
        // An error hides the progress activity but keeps the panel visible and not completed.
        // Every other event type clears errorMessage.
        return if (event.type == "error") {
            val globalMessage = nextMessage.ifBlank { "Erreur globale du lot maintenance." }
            current.copy(
                visible = true,
                running = false,
                completed = false,
                totalRequested = totalRequested,
                index = nextIndex,
                currentInstallationId = event.installationId.takeIf { it > 0 } ?: current.currentInstallationId,
                currentCode = event.code.ifBlank { current.currentCode },
                currentName = event.name.ifBlank { current.currentName },
                successCount = successCount,
                failureCount = failureCount,
                message = globalMessage,
                errorMessage = globalMessage,
                results = mergedResults
            )
        } else {
            // running stays true until done, and completed is set only by done.
            current.copy(
                visible = true,
                running = event.type != "done",
                completed = event.type == "done",
                totalRequested = totalRequested,
                index = nextIndex,
                currentInstallationId = event.installationId.takeIf { it > 0 } ?: current.currentInstallationId,
                currentCode = event.code.ifBlank { current.currentCode },
                currentName = event.name.ifBlank { current.currentName },
                successCount = successCount,
                failureCount = failureCount,
                message = nextMessage,
                errorMessage = "",
                results = mergedResults
            )
        }
    }

    /**
     * Builds the completed panel from a final result. The total is the largest of the fallback,
     * the current total, the result count and success plus failure; for example, fallback 3,
     * current 0, 2 results and 2+0 counts give 3. Zero counts in the result are recomputed from
     * its entries.
     */
    private fun completeFromResult(
        current: MaintenanceBatchProgressUiState,
        result: MaintenanceBatchSubmitResult,
        totalFallback: Int
    ): MaintenanceBatchProgressUiState {
        val mappedResults = result.results.map { it.toProgressResultUi(null) }
        val resolvedTotal = listOf(
            totalFallback,
            current.totalRequested,
            result.results.size,
            result.successCount + result.failureCount
        ).maxOrNull()?.takeIf { it > 0 } ?: current.totalRequested
        val resolvedSuccessCount = result.successCount.takeIf { it > 0 } ?: mappedResults.count { it.success }
        val resolvedFailureCount = result.failureCount.takeIf { it > 0 } ?: mappedResults.count { !it.success }
        val completionMessage = result.message.trim().ifBlank { "Lot termine." }
        // index is set to the total, so the panel shows full progress. Existing results are kept
        // when the final result has no entries.
        return current.copy(
            visible = true,
            running = false,
            completed = true,
            index = resolvedTotal,
            totalRequested = resolvedTotal,
            successCount = resolvedSuccessCount,
            failureCount = resolvedFailureCount,
            message = completionMessage,
            errorMessage = "",
            results = if (mappedResults.isNotEmpty()) mappedResults else current.results
        )
    }

    /**
     * Builds the displayed line for one result. The id comes from the entry, then its
     * installation, then the event, else 0. Code and name prefer the installation over the event,
     * and the label falls back to "Installation <id>" or plain "Installation".
     */
    private fun MaintenanceBatchResultEntry.toProgressResultUi(
        event: MaintenanceBatchProgressEvent?
    ): MaintenanceBatchProgressResultUi {
        val resolvedInstallationId = installationId.takeIf { it > 0 }
            ?: installation?.id
            ?: event?.installationId
            ?: 0L
        val code = installation?.code.orEmpty().ifBlank { event?.code.orEmpty() }
        val name = installation?.name.orEmpty().ifBlank { event?.name.orEmpty() }
        val label = listOf(code, name).filter { it.isNotBlank() }.joinToString(" - ").ifBlank {
            if (resolvedInstallationId > 0) "Installation $resolvedInstallationId" else "Installation"
        }
        return MaintenanceBatchProgressResultUi(
            installationId = resolvedInstallationId,
            label = label,
            success = success,
            message = message.trim().ifBlank { if (success) "Synchronisee" else "Erreur" },
            reportNumber = report.reportNumber
        )
    }

    // Replaces the entry of the same installation, or appends the new one
    private fun upsertProgressResult(
        currentResults: List<MaintenanceBatchProgressResultUi>,
        nextResult: MaintenanceBatchProgressResultUi
    ): List<MaintenanceBatchProgressResultUi> {
        // Lines without a positive id cannot be matched, so they are always appended.
        if (nextResult.installationId <= 0) {
            return currentResults + nextResult
        }
        var replaced = false
        val merged = currentResults.map { result ->
            if (result.installationId == nextResult.installationId) {
                replaced = true
                nextResult
            } else {
                result
            }
        }
        // Example: [3, 5] with a new result for 5 replaces the second line, and with one for 8
        // becomes [3, 5, 8].
        return if (replaced) merged else merged + nextResult
    }

    private fun handleApiError(error: ApiHttpException) {
        if (error.statusCode == 401) {
            // Logout runs first.
            viewModelScope.launch {
                authSource.logout()
                // SessionExpired is sent only after logout returns, in the same coroutine.
                _events.send(TechnicianMaintenanceReportUiEvent.SessionExpired)
            }
            return
        }
        // The copy passes its three values by position, so they land in the first three properties
        // of TechnicianMaintenanceReportUiState in declaration order. Reordering that class
        // changes what this line sets.
        _uiState.update { it.copy(false, false, error.message) }
    }
}
