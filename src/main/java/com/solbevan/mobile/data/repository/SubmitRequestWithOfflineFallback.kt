/*
 * Submits a leave request to the server and falls back to an offline queue when the call fails for
 * lack of connectivity. A successful call logs its timing and returns the server result unchanged.
 * On a connectivity failure it stores the interval as JSON, schedules replay, logs a warning and
 * returns a locally queued result.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.data.repository.offline.OfflineActionType
import com.solbevan.mobile.data.repository.offline.OfflineErrorClassifier
import com.solbevan.mobile.data.repository.offline.OfflineReplayScheduler
import com.solbevan.mobile.domain.model.LeaveRequestSubmissionResult
import com.solbevan.mobile.util.AppDebugLogger
import org.json.JSONObject

private suspend fun LeaveRequestRepository.submitRequestWithOfflineFallback(
    startAtIso: String,
    endAtIso: String
): LeaveRequestSubmissionResult {
    // The value start returns is passed back as startedAt, so the success log can report elapsed
    // time for this call.
    val start = AppDebugLogger.start(
        tag = "LeaveRequestRepository",
        action = "submitRequest",
        details = "start=$startAtIso | end=$endAtIso"
    )
    return try {
        api.submitLeaveRequest(
            token = requireToken(),
            startAtIso = startAtIso,
            endAtIso = endAtIso
        ).also { result ->
            AppDebugLogger.success(
                tag = "LeaveRequestRepository",
                action = "submitRequest",
                startedAt = start,
                details = "source=server | requestId=${result.requestId}"
            )
        }
    } catch (exception: Exception) {
        // Only connectivity failures are queued for later replay; anything else propagates
        if (!OfflineErrorClassifier.isConnectivityFailure(exception)) {
            throw exception
        }
        // The payload keeps both strings under the parameter names, for example
        // {"startAtIso":"…","endAtIso":"…"}, and the store returns the queue id.
        val queueId = actionStore.enqueue(
            userId = currentUserId(),
            actionType = OfflineActionType.LEAVE_SUBMIT,
            payload = JSONObject()
                .put("startAtIso", startAtIso)
                .put("endAtIso", endAtIso)
                .toString()
        )
        // Replay is scheduled only after the action has been stored.
        OfflineReplayScheduler.enqueue(appContext)
        AppDebugLogger.w(
            tag = "LeaveRequestRepository",
            message = "submitRequest queued offline | queueId=$queueId | ${AppDebugLogger.describe(exception)}",
            throwable = exception
        )
        // Carries no requestId; omitted fields take their constructor defaults, and localQueueId
        // links the result to the stored action.
        LeaveRequestSubmissionResult(
            queuedLocally = true,
            localQueueId = queueId
        )
    }
}
