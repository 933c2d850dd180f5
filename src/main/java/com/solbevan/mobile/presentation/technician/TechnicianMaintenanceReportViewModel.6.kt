package com.solbevan.mobile.presentation.technician

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solbevan.mobile.data.repository.ApiHttpException
import com.solbevan.mobile.data.repository.TechnicianMaintenanceRepository
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TechnicianMaintenanceReportViewModel(
    private val repository: TechnicianMaintenanceRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(TechnicianMaintenanceReportUiState())

    private suspend fun loadBatchDrafts(state: TechnicianMaintenanceReportUiState) {
        _uiState.update {
            it.copy(
                isLoading = true,
                errorMessage = null,
            )
        }

        // Insertion order follows batchInstallationIds, so "first" below means first in request
        // order. A repeated id overwrites its entry but keeps its original position.
        val states = linkedMapOf<Long, MaintenanceBatchInstallationDraftUiState>()
        var firstError: String? = null
        state.batchInstallationIds.forEach { installationId ->
            try {
                val payload = repository.getDraft(
                    installationId = installationId,
                    source = state.source,
                    externalAccess = state.externalAccess,
                )
                // Batch drafts are always mapped without sensitive data.
                val mapping = TechnicianMaintenanceReportLogic.initializeDraftFields(
                    payload = payload,
                    allowSensitiveData = false,
                )
                val metrics = TechnicianMaintenanceReportLogic.computeMetrics(
                    travelStartTime = mapping.travelStart,
                    workStartTime = mapping.workStart,
                    workEndTime = mapping.workEnd,
                    hourlyPriceHt = mapping.hourlyPrice,
                )
                states[installationId] = MaintenanceBatchInstallationDraftUiState(
                    installationId = installationId,
                    payload = payload,
                    fields = mapping,
                    metrics = metrics,
                )
            } catch (error: ApiHttpException) {
                // A 401 ends the whole batch. Later installations are not fetched and no batch
                // state is published here.
                if (error.statusCode == 401) {
                    handleApiError(error)
                    return
                }
                // Falls back to a default so each failed entry always carries a non-blank message.
                val message = error.message.orEmpty().ifBlank { "Chargement impossible." }
                // Only the first failure becomes the screen-level error. Each entry keeps its own
                // message.
                if (firstError.isNullOrBlank()) {
                    firstError = "Installation $installationId: $message"
                }
                states[installationId] = MaintenanceBatchInstallationDraftUiState(
                    installationId = installationId,
                    payload = null,
                    fields = null,
                    metrics = null,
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
                    fields = null,
                    metrics = null,
                    errorMessage = message,
                )
            }
        }

        // Keep the current active id if its draft loaded. Otherwise use the first loaded draft,
        // then the first id even if it failed, then 0L when the list was empty.
        val targetId = state.activeBatchInstallationId
            .takeIf { states[it]?.payload != null }
            ?: states.values.firstOrNull { it.payload != null }?.installationId
            ?: states.keys.firstOrNull()
            ?: 0L
        val active = states[targetId]
        val payload = active?.payload
        // Reached when no draft loaded or the id list was empty. In the empty case firstError is
        // null, so the generic message shows. Failed entries are still published.
        if (active == null || payload == null) {
            _uiState.update {
                it.copy(
                    isLoading = false,
                    errorMessage = firstError ?: "Chargement du lot maintenance impossible.",
                    batchInstallationStates = states,
                )
            }
            return
        }

        // firstError is kept on success so partial failures stay visible next to the loaded draft.
        _uiState.update {
            it.copy(
                isLoading = false,
                errorMessage = firstError,
                activeBatchInstallationId = targetId,
                installationId = targetId,
                batchInstallationStates = states,
                payload = payload,
                fields = active.fields,
                metrics = active.metrics,
            )
        }
        loadMaterialArticleOptions()
    }

    private fun loadOpeningAlerts(installationId: Long) {
        val current = _uiState.value
        // 0L, the empty-batch fallback id, is rejected here along with read-only and batch mode.
        if (current.readOnly || current.isBatchMode || installationId <= 0L) return
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoadingOpeningAlerts = true,
                    openingAlerts = emptyList(),
                    hasOpeningAlertsError = false,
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
                        isLoadingOpeningAlerts = false,
                        openingAlerts = alerts,
                        hasOpeningAlertsError = alerts.isEmpty(),
                    )
                }
            } catch (error: ApiHttpException) {
                if (error.statusCode == 401) {
                    handleApiError(error)
                }
                _uiState.update {
                    it.copy(
                        isLoadingOpeningAlerts = false,
                        openingAlerts = emptyList(),
                        hasOpeningAlertsError = true,
                    )
                }
            } catch (_: IOException) {
                _uiState.update {
                    it.copy(
                        isLoadingOpeningAlerts = false,
                        openingAlerts = emptyList(),
                        hasOpeningAlertsError = true,
                    )
                }
            }
        }
    }
}
