/*
 * Loads technician intervention data from the remote API on the IO dispatcher and caches each
 * successful read per user, so reads can fall back to the cached copy when a call fails for any
 * reason other than HTTP 401. When a report submission fails for lack of connectivity, the report
 * JSON goes into an offline action queue and a replay is scheduled. replayPendingActionsOnce later
 * works through that user's queue, marking each action synced, business error or still pending.
 * The session supplies both the token and the user id that scopes cache entries and queued
 * actions, and installation search is handed to InstallationRepository.
 */
package com.solbevan.mobile.data.repository

import android.content.Context
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.remote.TechnicianInterventionRemoteParser
import com.solbevan.mobile.data.repository.offline.OfflineActionStatus
import com.solbevan.mobile.data.repository.offline.OfflineActionStore
import com.solbevan.mobile.data.repository.offline.OfflineActionType
import com.solbevan.mobile.data.repository.offline.OfflineCacheManager
import com.solbevan.mobile.data.repository.offline.OfflineErrorClassifier
import com.solbevan.mobile.data.repository.offline.OfflineReplayOutcome
import com.solbevan.mobile.data.repository.offline.OfflineReplayScheduler
import com.solbevan.mobile.domain.model.InstallationListItem
import com.solbevan.mobile.domain.model.InstallationSortOption
import com.solbevan.mobile.domain.model.TechnicianInterventionCreatePayload
import com.solbevan.mobile.domain.model.TechnicianInterventionCreateResult
import com.solbevan.mobile.domain.model.TechnicianInterventionDetail
import com.solbevan.mobile.domain.model.TechnicianInterventionListItem
import com.solbevan.mobile.domain.model.TechnicianInterventionReportSubmitPayload
import com.solbevan.mobile.domain.model.TechnicianInterventionSubmitResult
import com.solbevan.mobile.domain.model.TechnicianInterventionSummary
import com.solbevan.mobile.domain.model.TechnicianInterventionTransferResult
import com.solbevan.mobile.presentation.shared.SessionManager
import com.squareup.moshi.Types
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The default InstallationRepository is built from the same api and sessionManager, so both
 * repositories use the same session.
 */
class TechnicianInterventionRepository(
    context: Context,
    private val api: RemoteApiService,
    private val sessionManager: SessionManager,
    private val installationRepository: InstallationRepository = InstallationRepository(
        context = context.applicationContext,
        api = api,
        sessionManager = sessionManager,
    ),
) {
    private val appContext = context.applicationContext
    private val actionStore = OfflineActionStore(appContext)
    /**
     * The namespace keeps these entries apart from other caches, and the "summary", "list:" and
     * "detail:" keys below are scoped inside it per user id.
     */
    private val cacheManager = OfflineCacheManager(appContext, cacheNamespace = CACHE_NAMESPACE)

    suspend fun getSummary(): TechnicianInterventionSummary = withContext(Dispatchers.IO) {
        try {
            val summary = api.getTechnicianInterventionSummary(requireToken())
            cacheManager.save(
                userId = currentUserId(),
                key = "summary",
                type = TechnicianInterventionSummary::class.java,
                value = summary,
            )
            summary
        } catch (error: Exception) {
            // A 401 is rethrown so an expired or missing session is never hidden behind stale
            // cached data; requireToken raises the same 401 when the token is blank.
            if ((error as? ApiHttpException)?.statusCode == 401) throw error
            // When nothing is cached for this user, the original network error is rethrown.
            cacheManager.read(
                userId = currentUserId(),
                key = "summary",
                type = TechnicianInterventionSummary::class.java,
            )?.data ?: throw error
        }
    }

    suspend fun getPendingInterventionIds(summary: TechnicianInterventionSummary? = null): Set<Long> = withContext(Dispatchers.IO) {
        val result = summary ?: api.getTechnicianInterventionSummary(requireToken())
        // Rows with a blank status bucket count as pending, and non-positive ids are dropped.
        val ids = result.rows
            .filter { it.statusBucket.equals("pending", ignoreCase = true) || it.statusBucket.isBlank() }
            .map { it.id }
            .filter { it > 0L }
            .toSet()
        if (ids.isNotEmpty()) return@withContext ids
        // This covers a summary whose rows name no pending item while its count is still positive,
        // for example every row "done" but pendingCount 3, which leads to a list fetch capped at
        // 200; this method has no cache fallback, so network errors propagate.
        if (result.pendingCount > 0) {
            api.getTechnicianInterventions(requireToken(), status = "pending", limit = 200)
                .map { it.id }
                .filter { it > 0L }
                .toSet()
        } else ids
    }

    suspend fun getInterventions(status: String, limit: Int = 200): List<TechnicianInterventionListItem> = withContext(Dispatchers.IO) {
        // The key is normalized, so status " Pending " with limit 0 gives "list:pending:1", while
        // the API call still receives the raw limit.
        val cacheKey = listCacheKey(status, limit)
        // Moshi needs an explicit parameterized type because List<TechnicianInterventionListItem>
        // loses its element type at runtime.
        val listType = Types.newParameterizedType(List::class.java, TechnicianInterventionListItem::class.java)
        try {
            val fresh = api.getTechnicianInterventions(requireToken(), status, limit)
            cacheManager.save(currentUserId(), cacheKey, listType, fresh)
            fresh
        } catch (error: Exception) {
            if ((error as? ApiHttpException)?.statusCode == 401) throw error
            @Suppress("UNCHECKED_CAST")
            (cacheManager.read<List<TechnicianInterventionListItem>>(currentUserId(), cacheKey, listType)?.data as List<TechnicianInterventionListItem>?) ?: throw error
        }
    }

    suspend fun getDetail(workOrderId: Long): TechnicianInterventionDetail = withContext(Dispatchers.IO) {
        // Negative ids collapse to "detail:0" in the cache key.
        val cacheKey = detailCacheKey(workOrderId)
        try {
            val detail = api.getTechnicianInterventionDetail(requireToken(), workOrderId)
            cacheManager.save(currentUserId(), cacheKey, TechnicianInterventionDetail::class.java, detail)
            detail
        } catch (error: Exception) {
            if ((error as? ApiHttpException)?.statusCode == 401) throw error
            cacheManager.read(currentUserId(), cacheKey, TechnicianInterventionDetail::class.java)?.data ?: throw error
        }
    }

    /**
     * With no current user this records the id under user id 0.
     */
    fun markInterventionSeen(workOrderId: Long) {
        TechnicianInterventionBackgroundState.markSeen(
            context = appContext,
            userId = currentUserId(),
            interventionId = workOrderId,
        )
    }

    suspend fun createIntervention(
        installationId: Long,
        contactName: String,
        interventionReason: String,
    ): TechnicianInterventionCreateResult = withContext(Dispatchers.IO) {
        api.createTechnicianIntervention(
            token = requireToken(),
            payload = TechnicianInterventionCreatePayload(
                installationId,
                contactName,
                contactName,
                interventionReason,
            ),
        )
    }

    suspend fun submitReport(workOrderId: Long, payload: TechnicianInterventionReportSubmitPayload): TechnicianInterventionSubmitResult = withContext(Dispatchers.IO) {
        val token = requireToken()
        val userId = currentUserId()
        // The report is serialized once up front, so the online call and the queued copy carry the
        // same JSON string.
        val rawSubmitPayload = TechnicianInterventionRemoteParser
            .submitPayloadToJson(payload)
            .toString()

        try {
            api.submitTechnicianInterventionReportRaw(token, workOrderId, rawSubmitPayload)
        } catch (error: Exception) {
            // Only connectivity failures are queued; every other error, including a 401 from
            // requireToken, reaches the caller.
            if (!OfflineErrorClassifier.isConnectivityFailure(error)) throw error
            // The stored payload wraps the work order id and the report JSON, in the shape
            // replayPendingActionsOnce parses.
            val actionId = actionStore.enqueue(
                userId = userId,
                actionType = OfflineActionType.TECHNICIAN_INTERVENTION_REPORT_SUBMIT,
                payload = offlineSubmitPayload(workOrderId, rawSubmitPayload),
            )
            OfflineReplayScheduler.enqueue(appContext)
            // The caller learns that nothing reached the server yet and receives the local queue
            // id to track the action.
            return@withContext TechnicianInterventionSubmitResult(
                "Rapport intervention enregistre hors ligne. Synchronisation automatique a la reconnexion.",
                queuedLocally = true,
                localQueueId = actionId,
            )
        }
    }

    suspend fun replayPendingActionsOnce(): OfflineReplayOutcome = withContext(Dispatchers.IO) {
        // The token is read directly instead of through requireToken, so a missing session yields
        // IDLE rather than an exception.
        val token = sessionManager.getAuthToken().trim()
        val userId = currentUserId()
        if (token.isBlank() || userId <= 0L) return@withContext OfflineReplayOutcome.IDLE
        val actions = actionStore.getPending(userId)
            .filter { it.actionType == "TECHNICIAN_INTERVENTION_REPORT_SUBMIT" }
        if (actions.isEmpty()) return@withContext OfflineReplayOutcome.COMPLETED

        for (action in actions) {
            // Every outcome below stores the incremented attempt count, whether success, business
            // error or retry.
            val nextAttempt = action.attemptCount + 1
            try {
                // A blank stored payload becomes an empty object, whose workOrderId reads as 0 and
                // is then rejected as invalid.
                val payloadJson = JSONObject(action.payload.ifBlank { "{}" })
                val workOrderId = payloadJson.optLong("workOrderId", 0L)
                // The nested "payload" object written by offlineSubmitPayload is preferred, with a
                // string field "rawJson" as the fallback; optString gives an empty string when
                // neither is present.
                val rawSubmitPayload = payloadJson.optJSONObject("payload")?.toString()
                    ?: payloadJson.optString("rawJson")
                // A malformed entry is marked as a business error without any network call, and
                // the loop moves on to the next action.
                if (workOrderId <= 0L || rawSubmitPayload.isBlank()) {
                    actionStore.mark(
                        entity = action,
                        status = OfflineActionStatus.BUSINESS_ERROR,
                        errorMessage = "Payload intervention hors ligne invalide.",
                        attemptCount = nextAttempt,
                    )
                    continue
                }
                api.submitTechnicianInterventionReportRaw(token, workOrderId, rawSubmitPayload)
                actionStore.mark(action, OfflineActionStatus.SYNCED, attemptCount = nextAttempt)
            } catch (error: Exception) {
                // A business error closes out this one action and the loop continues. Any other
                // failure puts the action back to PENDING and stops the whole pass, so later
                // actions stay untouched until the next retry.
                if (OfflineErrorClassifier.isBusinessError(error)) {
                    actionStore.mark(
                        action,
                        OfflineActionStatus.BUSINESS_ERROR,
                        error.message ?: "",
                        nextAttempt,
                    )
                } else {
                    actionStore.mark(
                        action,
                        OfflineActionStatus.PENDING,
                        error.message ?: "",
                        nextAttempt,
                    )
                    return@withContext OfflineReplayOutcome.SHOULD_RETRY
                }
            }
        }
        // COMPLETED is returned even when some actions ended as business errors, because those are
        // not retried.
        OfflineReplayOutcome.COMPLETED
    }

    suspend fun transfer(workOrderId: Long, targetOperatorCode: String): TechnicianInterventionTransferResult = withContext(Dispatchers.IO) {
        api.transferTechnicianIntervention(requireToken(), workOrderId, targetOperatorCode)
    }

    suspend fun searchInstallations(query: String): List<InstallationListItem> = withContext(Dispatchers.IO) {
        // The query is trimmed, results are sorted by code, and only the first 40 installations
        // are returned.
        installationRepository.getInstallations(query.trim(), InstallationSortOption.CODE).data.take(40)
    }

    private fun requireToken(): String {
        return sessionManager.getAuthToken().trim().ifBlank {
            // Raising 401 here lets the read methods recognize a missing session and rethrow it
            // instead of serving cached data.
            throw ApiHttpException(401, "Session invalide")
        }
    }

    /**
     * Zero stands for no signed-in user, and replayPendingActionsOnce treats it as nothing to
     * replay.
     */
    private fun currentUserId(): Long = sessionManager.getCurrentUser()?.id ?: 0L

    private fun offlineSubmitPayload(workOrderId: Long, rawSubmitPayload: String): String {
        // The raw report is parsed back into a JSONObject so it is stored as a nested object, not
        // as an escaped string, and replay reads it back with optJSONObject.
        return JSONObject()
            .put("workOrderId", workOrderId)
            .put("payload", JSONObject(rawSubmitPayload))
            .toString()
    }

    private fun listCacheKey(status: String, limit: Int) =
        "list:${status.trim().lowercase()}:${limit.coerceAtLeast(1)}"

    private fun detailCacheKey(workOrderId: Long) = "detail:${workOrderId.coerceAtLeast(0)}"

    private companion object {
        private const val CACHE_NAMESPACE = "technician_interventions"
    }
}
