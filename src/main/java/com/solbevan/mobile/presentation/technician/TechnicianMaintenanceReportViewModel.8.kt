package com.solbevan.mobile.presentation.technician

import androidx.lifecycle.ViewModel
import com.solbevan.mobile.data.repository.ApiHttpException
import com.solbevan.mobile.data.repository.TechnicianMaintenanceRepository
import com.solbevan.mobile.domain.model.MaintenanceBatchResultEntry
import com.solbevan.mobile.domain.model.MaintenanceBatchSubmitResult
import com.solbevan.mobile.domain.model.MaintenanceDraftFields
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class TechnicianMaintenanceReportViewModel(
    private val repository: TechnicianMaintenanceRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(TechnicianMaintenanceReportUiState())

    /**
     * Submits entries one at a time, in list order, publishing progress before and after each
     * request.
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
                        isSubmitting = true,
                        isVisible = true,
                        isCompleted = false,
                        currentInstallationIndex = index,
                        installationCountTotal = entries.size,
                        currentInstallationId = entry.installationId,
                        currentInstallationCode = entry.draftPayload.installationCode,
                        currentInstallationName = entry.draftPayload.installationName,
                        statusText = "Creation ${index + 1}/${entries.size}: ${entry.label}"
                    )
                )
            }
            // Only ApiHttpException and IOException become per-entry failures; any other exception
            // propagates and stops the batch.
            val resultEntry = try {
                val result = repository.submitReport(entry.payload)
                syncedCount += 1
                MaintenanceBatchResultEntry(
                    installationId = entry.installationId,
                    success = true,
                    message = result.message.ifBlank {
                        // A non-blank server message wins; otherwise the text depends on whether
                        // the report was only queued locally.
                        if (result.queuedLocally) "En attente de synchronisation." else "Synchronisee."
                    },
                    report = result.report,
                    installation = result.installation ?: entry.draftPayload.context.installation
                )
            } catch (error: ApiHttpException) {
                // Unauthorized responses abort the whole batch.
                if (error.statusCode == 401) {
                    // Rethrowing here ends the loop: later entries are never sent, and the entries
                    // collected so far are not returned.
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
            // After an entry finishes, currentInstallationIndex becomes index + 1, so it counts
            // completed entries (3 of 5 done gives 3).
            _uiState.update { state ->
                state.copy(
                    batchProgress = state.batchProgress.copy(
                        isSubmitting = true,
                        isVisible = true,
                        isCompleted = false,
                        currentInstallationIndex = index + 1,
                        installationCountTotal = entries.size,
                        currentInstallationId = entry.installationId,
                        currentInstallationCode = entry.draftPayload.installationCode,
                        currentInstallationName = entry.draftPayload.installationName,
                        successCount = syncedCount,
                        errorCount = errorCount,
                        statusText = resultEntry.message.ifBlank {
                            resultEntry.toProgressResultUi(null).progressStatusText()
                        },
                        results = upsertProgressResult(
                            state.batchProgress.results,
                            resultEntry.toProgressResultUi(null)
                        )
                    )
                )
            }
        }
        // Counts always sum to the number of processed entries. Example: 3 successes and 2
        // failures give "3 maintenance(s) synchronisee(s), 2 erreur(s)." An empty list returns 0
        // and 0 without touching the UI state.
        return MaintenanceBatchSubmitResult(
            message = "$syncedCount maintenance(s) synchronisee(s), $errorCount erreur(s).",
            successCount = syncedCount,
            errorCount = errorCount,
            results = resultEntries
        )
    }

    private fun normalizeFields(
        previousFields: MaintenanceDraftFields,
        fields: MaintenanceDraftFields
    ): MaintenanceDraftFields {
        val currentState = _uiState.value
        val currentPayload = currentState.draftPayload
        // A draft that already carries checklist items counts as locked; with no payload this is
        // false.
        val hasLockedChecklist = currentPayload?.draft?.checklistItems?.isNotEmpty() == true
        val normalizedBase = TechnicianMaintenanceReportLogic.normalizeReportDropdownDefaults(
            fields = fields,
            isReadOnly = currentState.readOnly,
            phoneCheckOptions = currentPayload?.context?.phoneCheckOptions.orEmpty()
        )
        // The checklist is only resynced when a payload exists, since its definitions come from
        // the payload context.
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
        // The draft's hourly price overrides the value in the edited fields whenever the draft has
        // one.
        val hourlyPrice = currentPayload?.draft?.hourlyPrice ?: normalized.hourlyPrice
        return TechnicianMaintenanceReportLogic.applyDerivedValues(normalized, hourlyPrice)
    }
}
