package com.solbevan.mobile.presentation.technician

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solbevan.mobile.data.repository.ApiHttpException
import com.solbevan.mobile.data.repository.AuthUserSource
import com.solbevan.mobile.domain.model.MaintenanceBatchProgressEvent
import com.solbevan.mobile.domain.model.MaintenanceBatchResultEntry
import com.solbevan.mobile.domain.model.MaintenanceBatchSubmitResult
import com.solbevan.mobile.domain.model.MaintenanceDraftPayload
import com.solbevan.mobile.domain.model.MaintenanceSubmitPayload
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TechnicianMaintenanceReportViewModel(
    private val authSource: AuthUserSource
) : ViewModel() {
    private val _uiState = MutableStateFlow(TechnicianMaintenanceReportUiState())
    private val _events = Channel<TechnicianMaintenanceReportUiEvent>()

    private data class BatchDraftSubmitEntry(
        val installationId: Long,
        val draftPayload: MaintenanceDraftPayload,
        val payload: MaintenanceSubmitPayload
    ) {
        // Falls back to the numeric id when both code and name are blank.
        val label: String
            get() = listOf(draftPayload.installationCode, draftPayload.installationName)
                .filter { it.isNotBlank() }
                .joinToString(" - ")
                .ifBlank { "Installation $installationId" }
    }

    private fun applyEvent(
        current: MaintenanceBatchProgressUiState,
        event: MaintenanceBatchProgressEvent,
        totalFallback: Int
    ): MaintenanceBatchProgressUiState {
        // Prefer the event's total, then the current one, then the caller's fallback
        val totalRequested = event.totalRequested.takeIf { it > 0 } ?: current.totalRequested.takeIf { it > 0 } ?: totalFallback
        val finalResult = event.finalResult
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
            upsertProgressResult(current.results, nextEntry.toProgressResultUi(event))
        } else {
            current.results
        }
        // A zero count on the event is treated as missing, so it is recomputed from the merged
        // results. Only when there are no results yet is the current count kept.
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
        val nextIndex = when (event.type) {
            "result" -> event.index.takeIf { it > 0 } ?: (successCount + failureCount).takeIf { it > 0 } ?: current.index
            "done" -> totalRequested
            else -> event.index.takeIf { it > 0 } ?: current.index
        }.coerceIn(0, totalRequested.takeIf { it > 0 } ?: Int.MAX_VALUE)
        val nextMessage = event.message.ifBlank {
            // Unknown event types keep the previous message.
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
        // Every other event type clears globalError.
        return if (event.type == "error") {
            val globalMessage = nextMessage.ifBlank { "Erreur globale du lot maintenance." }
            current.copy(
                visible = true,
                active = false,
                completed = false,
                totalRequested = totalRequested,
                index = nextIndex,
                currentInstallationId = event.installationId.takeIf { it > 0 } ?: current.currentInstallationId,
                currentCode = event.code.ifBlank { current.currentCode },
                currentName = event.name.ifBlank { current.currentName },
                successCount = successCount,
                failureCount = failureCount,
                message = globalMessage,
                globalError = globalMessage,
                results = mergedResults
            )
        } else {
            current.copy(
                visible = true,
                active = event.type != "done",
                completed = event.type == "done",
                totalRequested = totalRequested,
                index = nextIndex,
                currentInstallationId = event.installationId.takeIf { it > 0 } ?: current.currentInstallationId,
                currentCode = event.code.ifBlank { current.currentCode },
                currentName = event.name.ifBlank { current.currentName },
                successCount = successCount,
                failureCount = failureCount,
                message = nextMessage,
                globalError = "",
                results = mergedResults
            )
        }
    }

    private fun completeFromResult(
        current: MaintenanceBatchProgressUiState,
        result: MaintenanceBatchSubmitResult,
        totalFallback: Int
    ): MaintenanceBatchProgressUiState {
        val mappedResults = result.results.map { it.toProgressResultUi(null) }
        // Takes the largest of all known totals. A fallback of 4, 3 results and counts of 2+3
        // resolve to 5.
        val resolvedTotal = listOf(
            totalFallback,
            current.totalRequested,
            result.results.size,
            result.successCount + result.failureCount
        ).maxOrNull()?.takeIf { it > 0 } ?: current.totalRequested
        // A zero count from the final result falls back to counting the mapped entries.
        val resolvedSuccessCount = result.successCount.takeIf { it > 0 } ?: mappedResults.count { it.success }
        val resolvedFailureCount = result.failureCount.takeIf { it > 0 } ?: mappedResults.count { !it.success }
        val completionMessage = result.message.trim().ifBlank { "Lot termine." }
        return current.copy(
            visible = true,
            active = false,
            completed = true,
            index = resolvedTotal,
            totalRequested = resolvedTotal,
            successCount = resolvedSuccessCount,
            failureCount = resolvedFailureCount,
            message = completionMessage,
            globalError = "",
            results = if (mappedResults.isNotEmpty()) mappedResults else current.results
        )
    }

    private fun MaintenanceBatchResultEntry.toProgressResultUi(
        event: MaintenanceBatchProgressEvent?
    ): MaintenanceBatchProgressResultUi {
        // Id resolution tries the entry, then its installation, then the event. It ends at 0 when
        // none is known.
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
        // Entries without a positive id cannot be matched to an earlier row, so they are always
        // appended and may repeat.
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
        // Matched rows are replaced in place, keeping list order. Unmatched ones go at the end.
        return if (replaced) merged else merged + nextResult
    }

    private fun handleApiError(error: ApiHttpException) {
        if (error.statusCode == 401) {
            // The channel is rendezvous, so send suspends until the event is collected. Logout
            // runs first.
            viewModelScope.launch {
                authSource.logout()
                _events.send(TechnicianMaintenanceReportUiEvent.SessionExpired)
            }
            // Returns so a 401 never writes an error message into the UI state.
            return
        }
        _uiState.update { it.copy(false, false, error.message) }
    }
}
