package com.solbevan.mobile.presentation.technician

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solbevan.mobile.data.repository.AuthUserSource
import com.solbevan.mobile.data.repository.TechnicianMaintenanceRepository
import com.solbevan.mobile.domain.model.MaintenanceChecklistItem
import com.solbevan.mobile.domain.model.MaintenanceDraftFields
import com.solbevan.mobile.domain.model.MaintenanceMaterialArticleOption
import com.solbevan.mobile.domain.model.MaintenanceMaterialLine
import com.solbevan.mobile.domain.model.MaintenanceReportTab
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TechnicianMaintenanceReportViewModel(
    private val authSource: AuthUserSource,
    private val repository: TechnicianMaintenanceRepository,
    private val photoProcessor: TechnicianMaintenancePhotoProcessor
) : ViewModel() {
    private val _uiState = MutableStateFlow(TechnicianMaintenanceReportUiState())
    val uiState: StateFlow<TechnicianMaintenanceReportUiState> = _uiState.asStateFlow()

    /**
     * Buffered so events sent while no collector is active wait to be received; receiveAsFlow
     * hands each event to a single collector.
     */
    private val _events = Channel<TechnicianMaintenanceReportUiEvent>(Channel.BUFFERED)
    val events: Flow<TechnicianMaintenanceReportUiEvent> = _events.receiveAsFlow()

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
        // Only the first call takes effect, so repeated calls with other arguments never reset the
        // state or start a second draft load.
        if (initialized) return
        initialized = true
        val normalizedBatchIds = normalizeBatchInstallationIds(
            installationId = installationId,
            batchInstallationIds = batchInstallationIds,
            templateInstallationId = templateInstallationId,
        )
        // In batch mode, start on the template installation, then the requested one, then the first of the batch.
        val initialActiveInstallationId = if (normalizedBatchIds.size <= 1) {
            // With zero or one batch id there is no batch mode, so the active batch id is 0 and
            // the state keeps the requested installationId.
            0L
        } else {
            when {
                // The template wins only if it survived normalization; a template id outside the
                // batch falls through to the next choice.
                templateInstallationId > 0L && normalizedBatchIds.contains(templateInstallationId) -> templateInstallationId
                installationId > 0L && normalizedBatchIds.contains(installationId) -> installationId
                else -> normalizedBatchIds.first()
            }
        }
        _uiState.update {
            it.copy(
                installationId = initialActiveInstallationId.takeIf { id -> id > 0L } ?: installationId,
                source = source,
                externalAccess = externalAccess,
                readOnly = readOnly,
                historyEventId = historyEventId,
                historyReportId = historyReportId,
                initialTemplateInstallationId = templateInstallationId,
                batchInstallationIds = normalizedBatchIds,
                activeBatchInstallationId = initialActiveInstallationId,
            )
        }
        viewModelScope.launch {
            loadDraft()
        }
    }

    fun selectTab(tab: MaintenanceReportTab) {
        _uiState.update { it.copy(selectedTab = tab) }
    }

    fun selectBatchInstallation(installationId: Long) {
        val state = _uiState.value
        if (!state.isBatchMode || installationId <= 0L) return
        // Switching drafts while photos are still being processed is refused; the toast is sent
        // from a coroutine because send can suspend.
        if (state.photoBusy) {
            viewModelScope.launch {
                _events.send(TechnicianMaintenanceReportUiEvent.ToastMessage("Attends la fin du traitement des photos."))
            }
            return
        }
        // An id with no batch draft is ignored without any message.
        val target = state.batchDrafts[installationId] ?: return
        val payload = target.payload
        // A draft without a payload cannot be opened, so the current installation stays active and
        // only the error is shown.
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
        // The pending material entry and scanner target are reset so they do not carry over to
        // another installation's draft.
        _uiState.update {
            it.copy(
                activeBatchInstallationId = installationId,
                installationId = installationId,
                payload = payload,
                fields = target.fields,
                metrics = target.metrics,
                materialArticle = "",
                materialLabel = "",
                materialQuantity = "1",
                materialScannerTarget = null,
                errorMessage = target.errorMessage.takeIf { it.isNotBlank() },
            )
        }
    }

    /**
     * Every field edit clears the error, recomputes metrics, mirrors the result into the active
     * batch draft, then persists the new snapshot.
     */
    fun updateFields(transform: (MaintenanceDraftFields) -> MaintenanceDraftFields) {
        _uiState.update { state ->
            val nextFields = normalizeFields(
                previousFields = state.fields,
                fields = transform(state.fields),
            )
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
                batchDrafts = updatedActiveBatchDraft(
                    state = state,
                    fields = nextFields,
                    metrics = metrics,
                ),
            )
        }
        // Runs after the state update so the snapshot holds the new fields.
        persistDraftSnapshot()
    }

    fun replaceChecklist(items: List<MaintenanceChecklistItem>) = updateFields { it.copy(checklistItems = items) }

    fun replaceMaterials(items: List<MaintenanceMaterialLine>) = updateFields { it.copy(materials = items) }

    /**
     * Only the pending entry changes here; nothing is persisted until the line is added.
     */
    fun updateMaterialArticle(value: String) {
        _uiState.update { state ->
            val nextLine = TechnicianMaintenanceReportLogic.applyMaterialArticleQuery(
                line = MaintenanceMaterialLine(
                    articleId = state.materialArticle,
                    label = state.materialLabel,
                ),
                rawValue = value,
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

    fun selectMaterialArticle(option: MaintenanceMaterialArticleOption) {
        _uiState.update { state ->
            val line = TechnicianMaintenanceReportLogic.applyMaterialArticleOption(
                line = MaintenanceMaterialLine(
                    articleId = state.materialArticle,
                    label = state.materialLabel,
                ),
                option = option,
            )
            // A quantity the user already typed is kept; only a blank one becomes "1".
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
        // An article-only entry is allowed, with the article reused as the label.
        val label = current.materialLabel.trim().ifBlank { article }
        if (article.isBlank() && label.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Materiel obligatoire.") }
            return
        }
        // A decimal comma is accepted, so "1,5" gives 1.5; zero, negative or non-numeric input
        // gives null.
        val quantity = current.materialQuantity.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it > 0.0 }
        if (quantity == null) {
            _uiState.update { it.copy(errorMessage = "Quantite materiel invalide.") }
            return
        }
        val materialLine = MaintenanceMaterialLine(
            "material-${System.currentTimeMillis()}",
            "article",
            "article",
            article,
            label,
            quantity,
            "",
        )
        // The line is added and persisted before the entry fields are cleared.
        updateFields { fields -> fields.copy(materials = fields.materials + materialLine) }
        _uiState.update { it.copy(materialArticle = "", materialLabel = "", materialQuantity = "1") }
    }

    fun prepareMaterialScanner(lineId: String) {
        // A blank line id targets the new material line being entered.
        _uiState.update { it.copy(materialScannerTarget = lineId.ifBlank { "__new_material__" }) }
    }

}
