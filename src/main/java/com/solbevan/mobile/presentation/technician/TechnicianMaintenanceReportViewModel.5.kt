package com.solbevan.mobile.presentation.technician

import androidx.lifecycle.ViewModel
import com.solbevan.mobile.data.repository.ApiHttpException
import com.solbevan.mobile.data.repository.TechnicianMaintenanceRepository
import java.io.IOException
import java.net.HttpURLConnection
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class TechnicianMaintenanceReportViewModel(
    repository: TechnicianMaintenanceRepository
) : ViewModel() {
    private val repository: TechnicianMaintenanceRepository = repository

    private val _uiState = MutableStateFlow(TechnicianMaintenanceReportUiState())

    // Loads a single report: the editable draft, or for read-only mode the history by reference
    // or by installation, falling back to the draft when no history exists.
    private suspend fun loadDraft() {
        // This snapshot is taken before the loading flags change, and every branch below reads
        // from it rather than from the updated state.
        val current = _uiState.value
        // Read-only mode always loads a single report, even with several batch installations;
        // editing with two or more batch installations goes to the batch loader.
        if (current.readOnly || current.batchInstallationIds.size <= 1) {
            _uiState.update {
                it.copy(
                    isLoading = true,
                    loadError = null
                )
            }
            try {
                var payload = if (!current.readOnly) {
                    repository.getDraft(current.installationId, current.source, current.externalAccess)
                } else if (current.historyEventId.isNotBlank() || current.historyReportId.isNotBlank()) {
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
                        // A 404 here means no history exists yet, so the draft is shown instead;
                        // any other HTTP error goes to the outer handler.
                        if (error.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                            repository.getDraft(current.installationId, current.source, current.externalAccess)
                        } else {
                            throw error
                        }
                    }
                }
                val initializedFields = TechnicianMaintenanceReportLogic.initializeDraftFields(
                    draft = payload,
                    readOnly = current.readOnly
                )
                // Metrics come from the initialized fields, not straight from the payload.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        draft = payload,
                        fields = initializedFields,
                        metrics = TechnicianMaintenanceReportLogic.computeMetrics(
                            travelStart = initializedFields.travelStart,
                            workStart = initializedFields.workStart,
                            workEnd = initializedFields.workEnd,
                            hourlyRate = initializedFields.hourlyPrice
                        )
                    )
                }
                loadMaterialArticleOptions()
                // Opening alerts are loaded only when editing a single report.
                if (!current.readOnly && !current.isBatchMode()) {
                    // Falls back to the state's installation id when the payload's id is zero or
                    // negative.
                    val targetInstallationId = payload.installationId.takeIf { it > 0 } ?: current.installationId
                    loadOpeningAlerts(targetInstallationId)
                }
            } catch (error: ApiHttpException) {
                handleApiError(error)
            } catch (error: IOException) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        loadError = error.message.orEmpty().ifBlank { "Chargement du rapport impossible." }
                    )
                }
            }
        } else {
            loadBatchDrafts(current)
        }
    }
}
