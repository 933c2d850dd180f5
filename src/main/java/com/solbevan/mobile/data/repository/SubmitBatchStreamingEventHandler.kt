/*
 * Handles each streamed batch-maintenance progress event. It forwards the event to onEvent and
 * collects the per-row results into a shared map. It also writes the final result or a global
 * error into refs owned by the caller. The same map and refs are updated across calls, so one
 * handler instance should serve a single batch stream.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.MaintenanceBatchProgressEvent
import com.solbevan.mobile.domain.model.MaintenanceBatchResultEntry
import com.solbevan.mobile.domain.model.MaintenanceBatchSubmitResult
import kotlin.jvm.internal.Ref

internal class SubmitBatchStreamingEventHandler(
    private val repository: TechnicianMaintenanceRepository,
    private val onEvent: (MaintenanceBatchProgressEvent) -> Unit,
    private val eventResults: MutableMap<Long, MaintenanceBatchResultEntry>,
    private val finalResultRef: Ref.ObjectRef<MaintenanceBatchSubmitResult?>,
    private val globalErrorRef: Ref.ObjectRef<String?>,
    private val receivedAnyEvent: Ref.BooleanRef
) : (MaintenanceBatchProgressEvent) -> Unit {
    override fun invoke(event: MaintenanceBatchProgressEvent) {
        // Set before onEvent runs, so the flag is already true even if the callback throws.
        receivedAnyEvent.element = true
        onEvent(event)
        event.result?.let { rowResult ->
            // Key by installation id, falling back to the nested installation, then to the next position
            val key = rowResult.installationId.takeIf { it > 0L } ?: rowResult.installation?.id ?: (eventResults.size + 1L)
            // A repeated key overwrites the earlier entry, so only the latest row per installation
            // is kept; for example, with 2 stored rows and no usable id, the new key is 3.
            eventResults[key] = rowResult
        }
        if (event.type == "done") {
            // A server-supplied final result takes precedence; otherwise one is rebuilt from the
            // rows collected so far and the event's success and failure counts.
            finalResultRef.element = event.finalResult ?: repository.buildResultFromProgressEvents(
                message = event.message,
                results = eventResults.values.toList(),
                successCount = event.successCount,
                failureCount = event.failureCount
            )
        }
        if (event.type == "error") {
            // A blank message falls back to a fixed French text.
            globalErrorRef.element = event.message.ifBlank { "Erreur globale du lot maintenance." }
        }
    }
}
