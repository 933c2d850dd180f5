package com.solbevan.mobile.presentation.technician

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solbevan.mobile.data.repository.TechnicianMaintenanceRepository
import com.solbevan.mobile.domain.model.MaintenanceBatchPayload
import com.solbevan.mobile.domain.model.MaintenanceBatchProgressEvent
import com.solbevan.mobile.domain.model.MaintenanceBatchSubmitResult
import com.solbevan.mobile.domain.model.MaintenanceDraftFields
import com.solbevan.mobile.domain.model.MaintenanceMaterialArticleOption
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TechnicianMaintenanceReportViewModel(
    private val repository: TechnicianMaintenanceRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(TechnicianMaintenanceReportUiState())

    // Cached options are applied first; remote options replace them unless they are empty
    // while cached options exist.
    private fun loadMaterialArticleOptions() {
        viewModelScope.launch {
            _uiState.update { it.copy(isMaterialArticleOptionsLoading = true) }
            try {
                val cachedOptions = repository.loadCachedGlobalMaterialArticleOptions()
                if (cachedOptions.isNotEmpty()) {
                    applyMaterialArticleOptions(cachedOptions)
                }
                val remoteOptions = repository.loadGlobalMaterialArticleOptions()
                if (remoteOptions.isNotEmpty() || cachedOptions.isEmpty()) {
                    applyMaterialArticleOptions(remoteOptions)
                }
            } catch (e: Exception) {
                // Keep the options already applied when loading fails.
            } finally {
                // Cleared in finally so the loading flag also drops on failure or cancellation.
                _uiState.update { it.copy(isMaterialArticleOptionsLoading = false) }
            }
        }
    }

    private fun applyMaterialArticleOptions(options: List<MaintenanceMaterialArticleOption>) {
        // Every batch draft is re-hydrated, not only the active one, so switching drafts later
        // shows labels from the new options.
        _uiState.update { state ->
            val batchDrafts = state.batchDrafts.mapValues { (_, draft) ->
                hydrateBatchDraftMaterialLabels(draft, options)
            }
            val activeDraft = batchDrafts[state.activeBatchInstallationId]
            // While a batch draft is active, its fields replace the top-level fields before
            // hydration.
            val fields = activeDraft?.fields ?: state.fields
            val payload = activeDraft?.payload ?: state.draftPayload
            val mergedOptions = TechnicianMaintenanceReportLogic.mergeMaterialArticleOptions(
                payload?.context?.articleOptions ?: emptyList(),
                options
            )
            // The raw options are stored; the merge with payload article options only feeds label
            // hydration.
            state.copy(
                batchDrafts = batchDrafts,
                fields = fields.copy(
                    materials = TechnicianMaintenanceReportLogic.hydrateMaterialLabels(
                        fields.materials,
                        mergedOptions
                    )
                ),
                materialArticleOptions = options
            )
        }
    }

    private fun hydrateBatchDraftMaterialLabels(
        draftState: MaintenanceBatchInstallationDraftUiState,
        stockOptions: List<MaintenanceMaterialArticleOption>
    ): MaintenanceBatchInstallationDraftUiState {
        // Drafts without a payload are returned unchanged, including their metrics.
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
        // Metrics are recomputed from the hydrated fields so they stay in step with the returned
        // draft.
        return draftState.copy(
            fields = hydratedFields,
            metrics = TechnicianMaintenanceReportLogic.computeMetrics(
                travelDepartureAt = hydratedFields.travelStart,
                workStartedAt = hydratedFields.workStart,
                workEndedAt = hydratedFields.workEnd,
                hourlyPrice = hydratedFields.hourlyPrice
            )
        )
    }

    private fun persistDraftSnapshot() {
        // State is read before launching, so the saved snapshot holds the fields as they were at
        // call time.
        val state = _uiState.value
        val payload = state.draftPayload ?: return
        // Read-only reports and payloads without a positive installation id are never saved.
        if (state.readOnly || payload.installationId <= 0L) return
        viewModelScope.launch {
            repository.saveDraftSnapshot(
                source = state.source,
                externalAccess = state.externalAccess,
                payload = payload.copy(fields = state.fields)
            )
        }
    }

    /**
     * Order is template first, then the installation, then batch ids, with non-positive ids
     * dropped; distinct() keeps the first occurrence. Template 5, installation 7 and batch [7, 0,
     * 9, 5] give [5, 7, 9].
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

    private fun TechnicianMaintenanceReportUiState.updatedActiveBatchDraft(
        fields: MaintenanceDraftFields,
        metrics: MaintenanceComputedMetrics?
    ): Map<Long, MaintenanceBatchInstallationDraftUiState> {
        // Outside batch mode, or with no active installation, the drafts map is returned as is.
        if (!isBatchMode || activeBatchInstallationId <= 0L) return batchDrafts
        // A missing draft for the active installation is created on first edit.
        val current = batchDrafts[activeBatchInstallationId] ?: MaintenanceBatchInstallationDraftUiState(
            installationId = activeBatchInstallationId
        )
        return batchDrafts + (
            activeBatchInstallationId to current.copy(
                fields = fields,
                metrics = metrics,
                submitSuccessMessage = ""
            )
        )
    }

    private fun progressStatusText(result: MaintenanceBatchProgressResultUi): String =
        when {
            // A success with a blank report number shows "Synchronisee"; a failure with a blank
            // message shows "Erreur".
            result.success -> result.reportNumber
                .trim()
                .takeIf { it.isNotBlank() }
                ?.let { "Rapport BINSA $it" }
                ?: "Synchronisee"

            else -> result.message.ifBlank { "Erreur" }
        }

    private fun buildSingleSuccessMessage(serverMessage: String, reportNumber: String): String {
        val cleanMessage = serverMessage.trim().ifBlank { "Rapport maintenance valide." }
        // Message "OK" with report "42" gives "OK Rapport BINSA 42.".
        return if (reportNumber.isBlank()) cleanMessage else "$cleanMessage Rapport BINSA $reportNumber."
    }

    private fun buildBatchSuccessMessage(result: MaintenanceBatchSubmitResult): String {
        val base = result.message.trim().ifBlank {
            "${result.successCount} maintenance(s) synchronisee(s), ${result.failureCount} erreur(s)."
        }
        val details = result.results.joinToString(" | ") { item ->
            if (item.success) "${item.label}: ${item.reportNumber}" else "${item.label}: ${item.errorMessage}"
        }
        // With no per-item results, only the base message is returned.
        return if (details.isBlank()) base else "$base $details"
    }

    private suspend fun submitBatchWithProgress(
        batchPayload: MaintenanceBatchPayload,
        totalRequested: Int
    ): MaintenanceBatchSubmitResult {
        // Progress is shown before the suspending submit so it stays visible for the whole
        // request.
        _uiState.update {
            it.copy(
                batchProgress = MaintenanceBatchProgressUiState(
                    isVisible = true,
                    isSubmitting = true,
                    totalRequested = totalRequested,
                    summary = "Envoi du lot en cours, ne pas relancer."
                )
            )
        }
        return repository.submitBatch(batchPayload)
    }

    private fun applyBatchProgressEvent(
        event: MaintenanceBatchProgressEvent,
        totalFallback: Int
    ) {
        _uiState.update { state ->
            state.copy(
                batchProgress = state.batchProgress.applyEvent(event, totalFallback)
            )
        }
    }

    /**
     * Progress stays visible and not completed, so the error remains on screen.
     */
    private fun handleBatchSubmitFailure(message: String) {
        val cleanMessage = message.trim().ifBlank { "Envoi du lot maintenance interrompu." }
        _uiState.update { state ->
            state.copy(
                isSubmitting = false,
                submitError = cleanMessage,
                batchProgress = state.batchProgress.copy(
                    isVisible = true,
                    isSubmitting = false,
                    isCompleted = false,
                    summary = cleanMessage,
                    errorMessage = cleanMessage
                )
            )
        }
    }
}
