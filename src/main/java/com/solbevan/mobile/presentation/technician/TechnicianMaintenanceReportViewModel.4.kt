package com.solbevan.mobile.presentation.technician

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solbevan.mobile.data.repository.ApiHttpException
import com.solbevan.mobile.data.repository.TechnicianMaintenanceRepository
import com.solbevan.mobile.domain.model.MaintenanceBatchPayload
import java.io.IOException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TechnicianMaintenanceReportViewModel(
    private val repository: TechnicianMaintenanceRepository
) : ViewModel() {
    private val _uiState = MutableStateFlow(TechnicianMaintenanceReportUiState())
    /**
     * Buffered so a one-shot event sent while nothing collects is kept until collected, up to the
     * buffer capacity.
     */
    private val _events = Channel<TechnicianMaintenanceReportUiEvent>(Channel.BUFFERED)

    // Validates the current draft, then submits it either as a single report or as a batch
    // over the selected installations, and reports the outcome through the state and events.
    fun submit() {
        val current = _uiState.value
        // The whole submission reads fields, source and batch ids from this one snapshot, so edits
        // made after submit is called do not change the payload.
        if (current.isSubmitting || current.batchProgress.visible) return
        if (current.isBatchMode) {
            submitBatchDrafts(current)
            return
        }
        val payloadBeforeSubmit = current.draftPayload
        val validationMessage = TechnicianMaintenanceReportLogic.validateBeforeSubmit(
            draftPayload = payloadBeforeSubmit,
            fields = current.fields,
            readOnly = current.readOnly,
            photoBusy = current.photoBusy,
            validPhoneCheckIds = payloadBeforeSubmit?.context?.phoneCheckOptions.orEmpty().map { it.id }
        )
        if (validationMessage != null) {
            _uiState.update { it.copy(errorMessage = validationMessage) }
            return
        }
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
                // Only more than one selected installation uses the batch path; zero or one goes
                // through the single report call.
                if (current.batchInstallationIds.size > 1) {
                    val targetInstallationIds = current.batchInstallationIds
                    // A template id of zero or less falls back to the current installation, e.g. 0
                    // becomes installationId.
                    val templateInstallationId = current.templateInstallationId
                        .takeIf { it > 0L }
                        ?: current.installationId
                    val batchPayload = MaintenanceBatchPayload(
                        payload = payload,
                        installationIds = targetInstallationIds,
                        sourceInstallationId = templateInstallationId
                    )
                    val batchResult = submitBatchWithProgress(batchPayload, current.batchInstallationIds.size)
                    val successMessage = buildBatchSuccessMessage(batchResult)
                    _uiState.update { state ->
                        state.copy(
                            isSubmitting = false,
                            errorMessage = null,
                            batchProgress = state.batchProgress.completeFromResult(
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
                // A 401 goes to the API error handler even in batch mode, instead of the batch
                // failure handler.
                if (error.statusCode == 401) {
                    handleApiError(error)
                } else if (current.batchInstallationIds.size > 1) {
                    handleBatchSubmitFailure(error.message)
                } else {
                    handleApiError(error)
                }
            } catch (error: IOException) {
                // A null or blank I/O message is replaced by the default text.
                val message = error.message.orEmpty().ifBlank { "Validation maintenance impossible." }
                if (current.batchInstallationIds.size > 1) {
                    handleBatchSubmitFailure(message)
                } else {
                    _uiState.update { it.copy(isSubmitting = false, errorMessage = message) }
                }
            }
        }
    }

}
