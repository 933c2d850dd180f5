/*
 * Submits a vehicle request and, when the server cannot be reached, stores it for later replay. A
 * server success is logged with the requestId and returned as is. Only exceptions that
 * OfflineErrorClassifier marks as connectivity failures are queued; all others are rethrown. The
 * queued path saves a three-field JSON payload, schedules replay, logs a warning and returns a
 * placeholder result.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.data.repository.offline.OfflineActionType
import com.solbevan.mobile.data.repository.offline.OfflineErrorClassifier
import com.solbevan.mobile.data.repository.offline.OfflineReplayScheduler
import com.solbevan.mobile.domain.model.VehicleRequestActionResult
import com.solbevan.mobile.util.AppDebugLogger
import org.json.JSONObject

private suspend fun LeaveRequestRepository.submitVehicleRequestWithOfflineFallback(
    vehicleCode: String,
    startAtIso: String,
    endAtIso: String
): VehicleRequestActionResult {
    // The start marker is handed to success as startedAt so the log can measure the call.
    val start = AppDebugLogger.start(
        tag = "LeaveRequestRepository",
        action = "submitVehicleRequest",
        details = "vehicleCode=$vehicleCode | start=$startAtIso | end=$endAtIso"
    )
    return try {
        // The token is fetched inside the try, so a connectivity failure while getting it also
        // falls through to the queue.
        api.submitVehicleRequest(
            token = requireToken(),
            vehicleCode = vehicleCode,
            startAtIso = startAtIso,
            endAtIso = endAtIso
        ).also { result ->
            AppDebugLogger.success(
                tag = "LeaveRequestRepository",
                action = "submitVehicleRequest",
                startedAt = start,
                details = "source=server | requestId=${result.requestId}"
            )
        }
    } catch (exception: Exception) {
        // Only connectivity failures are queued for later replay; anything else propagates
        if (!OfflineErrorClassifier.isConnectivityFailure(exception)) {
            throw exception
        }
        // Stores vehicleCode, startAtIso and endAtIso under those keys in the VEHICLE_SUBMIT
        // payload for the current user.
        val queueId = actionStore.enqueue(
            userId = currentUserId(),
            actionType = OfflineActionType.VEHICLE_SUBMIT,
            payload = JSONObject()
                .put("vehicleCode", vehicleCode)
                .put("startAtIso", startAtIso)
                .put("endAtIso", endAtIso)
                .toString()
        )
        // Scheduling comes after the store call, so the action is already queued by then.
        OfflineReplayScheduler.enqueue(appContext)
        AppDebugLogger.w(
            tag = "LeaveRequestRepository",
            message = "submitVehicleRequest queued offline | queueId=$queueId | ${AppDebugLogger.describe(exception)}",
            throwable = exception
        )
        // Marks the result with status PENDING_LOCAL and a fixed local message, plus the queue id,
        // in place of a server requestId.
        VehicleRequestActionResult(
            message = "Demande vehicule enregistree localement.",
            status = "PENDING_LOCAL",
            queuedLocally = true,
            localQueueId = queueId
        )
    }
}
