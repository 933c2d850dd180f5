package com.solbevan.mobile.presentation.technician

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solbevan.mobile.data.repository.ApiHttpException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.io.IOException

class TechnicianMaintenanceReportViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(TechnicianMaintenanceReportUiState())
    /**
     * Buffered, so send suspends only once the buffer is full.
     */
    private val _events = Channel<TechnicianMaintenanceReportUiEvent>(Channel.BUFFERED)

    // Validates every installation draft of the batch, then sends them all and reports progress.
    private fun submitBatchDrafts(state: TechnicianMaintenanceReportUiState) {
        // Refuses while photos are still processing, before any draft is checked.
        if (state.photoBusy) {
            _uiState.update {
                it.copy(
                    error = "Attends la fin du traitement des photos avant de valider.",
                )
            }
            return
        }

        val entries = mutableListOf<BatchDraftSubmitEntry>()
        // Every draft is validated and built before anything is sent, so the first missing or
        // invalid draft aborts the whole batch with nothing submitted.
        state.batchInstallationIds.forEachIndexed { index, installationId ->
            val runIndex = index + 1
            val draft = state.batchDrafts[installationId]
            val draftPayload = draft?.payload
            if (draft == null || draftPayload == null) {
                _uiState.update {
                    it.copy(
                        error = "Brouillon manquant pour l'installation $runIndex.",
                    )
                }
                return
            }
            val localizedValidationError = TechnicianMaintenanceReportLogic.validateBeforeSubmit(
                payload = draftPayload,
                form = draft.fields,
                readOnly = state.readOnly,
                useOfficialChecklist = false,
                requiredPhoneCheckOptionIds = draftPayload.context.phoneCheckOptions.map { it.id },
            )
            if (localizedValidationError != null) {
                _uiState.update {
                    it.copy(
                        error = "${draft.label}: $localizedValidationError",
                    )
                }
                return
            }
            val submitPayload = TechnicianMaintenanceReportLogic.buildSubmitPayload(
                payload = draftPayload,
                form = draft.fields,
                source = state.source,
                externalAccess = state.externalAccess,
            ).copy(installationId = installationId)
            entries += BatchDraftSubmitEntry(
                installationId,
                draftPayload,
                submitPayload,
            )
        }

        // Reached only when the batch lists no installation ids.
        if (entries.isEmpty()) {
            _uiState.update {
                it.copy(
                    error = "Aucune installation a valider dans le lot.",
                )
            }
            return
        }

        // batchTotal counts distinct ids, while every entry, duplicates included, is still passed
        // on for submission.
        val installationIds = entries.map { it.installationId }.distinct()
        val firstEntry = entries.first()

        viewModelScope.launch {
            val progress = MaintenanceBatchProgressUiState(
                active = true,
                inProgress = true,
                batchTotal = installationIds.size,
                currentInstallationId = firstEntry.installationId,
                currentInstallationCode = firstEntry.draftPayload.installationCode,
                currentInstallationName = firstEntry.draftPayload.installationName,
                message = "Envoi du lot en cours, ne pas relancer.",
            )
            _uiState.update {
                it.copy(
                    submitting = true,
                    error = null,
                    batchProgress = progress,
                )
            }
            try {
                val result = submitBatchEntriesIndividually(entries)
                val successMessage = buildBatchSuccessMessage(result)
                // Completes from the current batchProgress rather than the local snapshot, so
                // progress updated during submission is kept.
                _uiState.update { current ->
                    current.copy(
                        submitting = false,
                        error = null,
                        batchProgress = current.batchProgress.completeFromResult(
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
                // A 401 goes to the general API error handler; any other status is reported as a
                // batch failure.
                if (error.statusCode == 401) {
                    handleApiError(error)
                } else {
                    handleBatchSubmitFailure(error.message)
                }
            } catch (error: IOException) {
                // A blank or null IO message falls back to a generic batch failure text.
                handleBatchSubmitFailure(error.message.orEmpty().ifBlank { "Validation du lot impossible." })
            }
        }
    }

}
