/*
 * Submits an installation change request of the given type to the server and maps the reply into a
 * ChangeSubmissionResult. If the call fails for connectivity reasons, the request type and the
 * draft (serialized by repository.toJson) are stored as an offline action and replay is scheduled.
 * A placeholder result with status PENDING_LOCAL is then returned. Other exceptions propagate
 * unchanged.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.data.repository.offline.OfflineActionType
import com.solbevan.mobile.data.repository.offline.OfflineErrorClassifier
import com.solbevan.mobile.data.repository.offline.OfflineReplayScheduler
import com.solbevan.mobile.domain.model.ChangeRequestType
import com.solbevan.mobile.domain.model.ChangeSubmissionResult
import com.solbevan.mobile.domain.model.InstallationDraft
import com.solbevan.mobile.domain.model.InstallationListItem
import com.solbevan.mobile.util.AppDebugLogger
import org.json.JSONObject

internal class SubmitGlobalChangeRequestOperation(
    private val draft: InstallationDraft,
    private val requestType: ChangeRequestType,
    private val current: InstallationListItem?,
    private val repository: InstallationRepository,
) {
    suspend operator fun invoke(): ChangeSubmissionResult {
        // A draft without an id is logged as installationId=0, and its code is logged trimmed.
        val startedAt = AppDebugLogger.start(
            tag = "InstallationRepository",
            action = "submitGlobalChangeRequest",
            details = "type=${requestType.name} | installationId=${draft.id ?: 0L} | code=${draft.code.trim()}",
        )
        return try {
            val result = repository.api.submitChangeRequest(
                token = repository.requireToken(),
                draft = draft,
                requestType = requestType.name,
                current = current,
            )
            AppDebugLogger.success(
                tag = "InstallationRepository",
                action = "submitGlobalChangeRequest",
                startedAt = startedAt,
                details = "source=server | requestId=${result.requestId} | status=${result.status}",
            )
            // autoApproved is true when the server sets the flag or when the status equals
            // "APPROVED" ignoring case. For example, a false flag with status "approved" still
            // yields true. The targetInstallationId and binsaSync fields are copied from the reply
            // as they are.
            ChangeSubmissionResult(
                requestId = result.requestId,
                status = result.status,
                autoApproved = result.autoApproved || result.status.equals("APPROVED", true),
                targetInstallationId = result.targetInstallationId,
                binsaSyncSuccess = result.binsaSyncSuccess,
                binsaSyncStatus = result.binsaSyncStatus,
                binsaSyncServerAutonomous = result.binsaSyncServerAutonomous,
                binsaSyncLiveWrite = result.binsaSyncLiveWrite,
            )
        } catch (e: Exception) {
            // Errors that are not connectivity failures are rethrown, so nothing is queued for
            // them.
            if (!OfflineErrorClassifier.isConnectivityFailure(e)) throw e
            // The payload holds only requestType and the serialized draft. The current item is
            // passed to the server call above but is not stored here.
            val pendingId = repository.offlineActionStore.enqueue(
                userId = repository.currentUserId(),
                actionType = OfflineActionType.INSTALLATION_CHANGE_REQUEST,
                payload = JSONObject()
                    .put("requestType", requestType.name)
                    .put("draft", repository.toJson(draft))
                    .toString(),
            )
            OfflineReplayScheduler.enqueue(repository.appContext)
            AppDebugLogger.w(
                "InstallationRepository",
                "submitGlobalChangeRequest queued offline | queueId=$pendingId | ${AppDebugLogger.describe(e)}",
                e,
            )
            // requestId is the negated queue id, so queue id 7 gives requestId -7.
            // targetInstallationId is the draft's own id, which is null for a draft without one.
            ChangeSubmissionResult(
                requestId = -pendingId,
                status = "PENDING_LOCAL",
                autoApproved = false,
                targetInstallationId = draft.id,
                queuedLocally = true,
                localQueueId = pendingId,
            )
        }
    }
}
