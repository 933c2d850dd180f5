/*
 * Keeps technician safety studies for the signed-in user in step between the server, a per-user
 * read cache, locally stored drafts and a queue of offline actions. Reads try the network first
 * and fall back to the cache on any failure except a 401. Every draft or completion is first
 * written to SharedPreferences, then sent to the server, and it is queued as an offline action
 * when the study has no server id or the network fails. replayPendingActionsOnce drains that queue
 * in order, first creating a study for schedule-only actions and remembering the new id. Stored
 * drafts are laid over each fetched detail before it is returned.
 */
package com.solbevan.mobile.data.repository

import android.content.Context
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.remote.TechnicianSafetyStudyRemoteParser
import com.solbevan.mobile.data.repository.offline.OfflineActionStatus
import com.solbevan.mobile.data.repository.offline.OfflineActionStore
import com.solbevan.mobile.data.repository.offline.OfflineActionType
import com.solbevan.mobile.data.repository.offline.OfflineCacheManager
import com.solbevan.mobile.data.repository.offline.OfflineErrorClassifier
import com.solbevan.mobile.data.repository.offline.OfflineReplayOutcome
import com.solbevan.mobile.data.repository.offline.OfflineReplayScheduler
import com.solbevan.mobile.domain.model.TechnicianSafetyChecklistItem
import com.solbevan.mobile.domain.model.TechnicianSafetyStudyDetail
import com.solbevan.mobile.domain.model.TechnicianSafetyStudyDraft
import com.solbevan.mobile.domain.model.TechnicianSafetyStudyListItem
import com.solbevan.mobile.domain.model.TechnicianSafetyStudyMutationResult
import com.solbevan.mobile.presentation.shared.SessionManager
import com.squareup.moshi.Types
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class TechnicianSafetyStudyRepository(
    context: Context,
    private val api: RemoteApiService,
    private val sessionManager: SessionManager
) {
    private val appContext = context.applicationContext
    /**
     * Holds queued mutations per user; replay reads from it and marks each entry's status.
     */
    private val actionStore = OfflineActionStore(appContext)
    private val cacheManager = OfflineCacheManager(appContext, CACHE_NAMESPACE)
    /**
     * Draft JSON is keyed "study:<id>" or "schedule:<id>"; the same file also holds the
     * "created:<scheduleId>" ids recorded by replay.
     */
    private val draftPrefs = appContext.getSharedPreferences(PREF_DRAFTS, Context.MODE_PRIVATE)

    suspend fun getStudies(
        status: String,
        limit: Int = 300
    ): List<TechnicianSafetyStudyListItem> = withContext(Dispatchers.IO) {
        // Example: status " Open " with limit 0 gives "list:open:1", so case, padding and
        // non-positive limits share one cache entry.
        val cacheKey = listCacheKey(status, limit)
        val networkType = Types.newParameterizedType(
            List::class.java,
            TechnicianSafetyStudyListItem::class.java
        )
        try {
            val remote = api.getTechnicianSafetyStudies(
                token = requireToken(),
                status = status,
                view = "mine",
                limit = limit
            )
            cacheManager.save(currentUserId(), cacheKey, networkType, remote)
            remote
        } catch (exception: Exception) {
            // A 401 is rethrown so an invalid session is not hidden behind cached data; that
            // includes the 401 raised by requireToken when no token is stored.
            if (exception is ApiHttpException && exception.statusCode == 401) throw exception
            // Without a cached list the original failure is rethrown, so the caller sees the
            // network error rather than an empty list.
            cacheManager.read<List<TechnicianSafetyStudyListItem>>(currentUserId(), cacheKey, networkType)
                ?.data
                ?.let { cached ->
                    @Suppress("UNCHECKED_CAST")
                    return@withContext cached as List<TechnicianSafetyStudyListItem>
                }
            throw exception
        }
    }

    suspend fun startStudy(
        row: TechnicianSafetyStudyListItem,
        startedAt: String
    ): TechnicianSafetyStudyMutationResult = withContext(Dispatchers.IO) {
        // A row without a schedule id (0 or below) uses its own id as the schedule id.
        val scheduleId = row.scheduleId.takeIf { it > 0L } ?: row.id
        val actionRow = row.copy(id = 0L, scheduleId = scheduleId)
        val payload = TechnicianSafetyStudyRemoteParser
            .createPayloadToJson(
                scheduleId = scheduleId,
                startedAt = startedAt,
                observations = ""
            )
            .toString()
        try {
            val raw = api.createTechnicianSafetyStudyRaw(requireToken(), payload)
            // When the server reply carries no study, one is built from the row with id 0 but
            // localOnly false.
            val study = raw.study ?: raw.studyFromRow(actionRow, startedAt)
            // Keyed by study id when the server gave one, otherwise by schedule id, so later draft
            // reads find it.
            saveLocalDraft(study.id, study.scheduleId, study.draft)
            raw.copy(study = study)
        } catch (exception: Exception) {
            // On a connectivity failure nothing is queued here; the schedule-keyed draft is the
            // only record until a save or completion queues an action.
            if (!OfflineErrorClassifier.isConnectivityFailure(exception)) throw exception
            val study = localDetailFromRow(actionRow, startedAt)
            saveLocalDraft(study.id, study.scheduleId, study.draft)
            TechnicianSafetyStudyMutationResult(
                ok = true,
                message = "Etude ouverte en brouillon local. Synchronisation a la reconnexion.",
                queuedLocally = true,
                study = study
            )
        }
    }

    suspend fun getDetail(studyId: Long): TechnicianSafetyStudyDetail =
        withContext(Dispatchers.IO) {
            val cacheKey = detailCacheKey(studyId)
            try {
                val detail = api.getTechnicianSafetyStudyDetail(requireToken(), studyId)
                // The pure server detail is cached and the local draft is laid over it on each
                // read, so the cache never holds a merged copy.
                cacheManager.save(currentUserId(), cacheKey, TechnicianSafetyStudyDetail::class.java, detail)
                applyLocalDraft(detail)
            } catch (exception: Exception) {
                if (exception is ApiHttpException && exception.statusCode == 401) throw exception
                cacheManager.read(currentUserId(), cacheKey, TechnicianSafetyStudyDetail::class.java)
                    ?.data
                    ?.let { cached -> return@withContext applyLocalDraft(cached) }
                throw exception
            }
        }

    suspend fun saveDraft(
        studyId: Long,
        scheduleId: Long,
        draft: TechnicianSafetyStudyDraft,
        startedAt: String = ""
    ): TechnicianSafetyStudyMutationResult = withContext(Dispatchers.IO) {
        // The draft is stored before any network call, so it survives every outcome below,
        // including a rethrown non-connectivity error.
        saveLocalDraft(studyId, scheduleId, draft)
        val payload = TechnicianSafetyStudyRemoteParser.draftPayloadToJson(draft).toString()
        try {
            if (studyId > 0L) {
                val remote = api.patchTechnicianSafetyStudyRaw(requireToken(), studyId, payload)
                return@withContext remote.copy(
                    message = remote.message.ifBlank { "Brouillon etude sauvegarde." },
                    study = remote.study?.let { applyLocalDraft(it) }
                )
            }
            // A study with no server id yet cannot be patched, so the change is queued and replay
            // creates the study first.
            queueOffline(OfflineActionType.TECHNICIAN_SAFETY_STUDY_PATCH, studyId, scheduleId, startedAt, payload)
        } catch (exception: Exception) {
            if (!OfflineErrorClassifier.isConnectivityFailure(exception)) throw exception
            queueOffline(OfflineActionType.TECHNICIAN_SAFETY_STUDY_PATCH, studyId, scheduleId, startedAt, payload)
        }
    }

    suspend fun completeStudy(
        studyId: Long,
        scheduleId: Long,
        draft: TechnicianSafetyStudyDraft,
        completedAt: String
    ): TechnicianSafetyStudyMutationResult = withContext(Dispatchers.IO) {
        saveLocalDraft(studyId, scheduleId, draft)
        val payload = TechnicianSafetyStudyRemoteParser
            .completePayloadToJson(draft = draft, completedAt = completedAt, operatorSignedAt = completedAt)
            .toString()
        try {
            if (studyId > 0L) {
                val remote = api.completeTechnicianSafetyStudyRaw(requireToken(), studyId, payload)
                // The local draft is cleared only after the server accepted the completion; on a
                // queued completion it stays until replay succeeds.
                clearLocalDraft(studyId, scheduleId)
                return@withContext remote.copy(
                    message = remote.message.ifBlank { "Etude finalisee sur Corvexa." }
                )
            }
            queueOffline(OfflineActionType.TECHNICIAN_SAFETY_STUDY_COMPLETE, studyId, scheduleId, completedAt, payload)
        } catch (exception: Exception) {
            if (!OfflineErrorClassifier.isConnectivityFailure(exception)) throw exception
            queueOffline(OfflineActionType.TECHNICIAN_SAFETY_STUDY_COMPLETE, studyId, scheduleId, completedAt, payload)
        }
    }

    fun saveLocalDraft(
        studyId: Long,
        scheduleId: Long,
        draft: TechnicianSafetyStudyDraft
    ) {
        // When both ids are 0 or below no key exists and nothing is stored.
        val key = draftKey(studyId, scheduleId).ifBlank { return }
        draftPrefs.edit()
            .putString(key, TechnicianSafetyStudyRemoteParser.draftPayloadToJson(draft).toString())
            .apply()
    }

    fun clearLocalDraft(studyId: Long, scheduleId: Long) {
        val editor = draftPrefs.edit()
        // Both the study and the schedule key are removed, because a draft may have been stored
        // under either.
        draftKeys(studyId, scheduleId).forEach(editor::remove)
        // The study id recorded by replay for this schedule is dropped with the draft.
        if (scheduleId > 0L) editor.remove(createdStudyKey(scheduleId))
        editor.apply()
    }

    suspend fun replayPendingActionsOnce(): OfflineReplayOutcome = withContext(Dispatchers.IO) {
        val token = sessionManager.getAuthToken()?.trim().orEmpty()
        val userId = currentUserId()
        // Without a token or a user id above 0 there is nothing to replay, so IDLE is returned
        // rather than COMPLETED.
        if (token.isBlank() || userId <= 0L) return@withContext OfflineReplayOutcome.IDLE

        // Only the two safety-study action types are handled; queued actions of other types are
        // neither sent nor marked here.
        val actions = actionStore.getPending(userId).filter {
            it.actionType == OfflineActionType.TECHNICIAN_SAFETY_STUDY_PATCH.name ||
                it.actionType == OfflineActionType.TECHNICIAN_SAFETY_STUDY_COMPLETE.name
        }
        if (actions.isEmpty()) return@withContext OfflineReplayOutcome.COMPLETED
        // Lives for one run only; the persisted "created:" entries carry created ids across runs.
        val createdStudyIdsBySchedule = mutableMapOf<Long, Long>()

        for (action in actions) {
            val nextAttempt = action.attemptCount + 1
            try {
                // A blank payload parses as an empty object, which yields study id 0 and is marked
                // as a business error below.
                val wrapped = JSONObject(action.payload.ifBlank { "{}" })
                val actionType = runCatching { OfflineActionType.valueOf(action.actionType) }.getOrNull()
                // This may already create a study on the server before the payload check that
                // follows.
                val studyId = resolveReplayStudyId(token, wrapped, createdStudyIdsBySchedule)
                // The nested "payload" object is preferred; optString returns an empty string when
                // "rawJson" is also absent.
                val raw = wrapped.optJSONObject("payload")?.toString() ?: wrapped.optString("rawJson")
                if (studyId <= 0L || raw.isBlank()) {
                    actionStore.mark(action, OfflineActionStatus.BUSINESS_ERROR, "Payload etude securite hors ligne invalide.", nextAttempt)
                    continue
                }
                when (actionType) {
                    OfflineActionType.TECHNICIAN_SAFETY_STUDY_PATCH ->
                        api.patchTechnicianSafetyStudyRaw(token, studyId, raw)
                    OfflineActionType.TECHNICIAN_SAFETY_STUDY_COMPLETE ->
                        api.completeTechnicianSafetyStudyRaw(token, studyId, raw)
                    else -> Unit
                }
                // Marked synced once the call returns without throwing.
                actionStore.mark(action, OfflineActionStatus.SYNCED, attemptCount = nextAttempt)
                if (actionType == OfflineActionType.TECHNICIAN_SAFETY_STUDY_COMPLETE) {
                    // A completion also drops the schedule's draft and its recorded created study
                    // id.
                    clearLocalDraft(studyId, wrapped.optLong("scheduleId", 0L))
                }
            } catch (exception: Exception) {
                // A business error is recorded and the loop moves on, so one rejected action does
                // not block later ones.
                if (OfflineErrorClassifier.isBusinessError(exception)) {
                    actionStore.mark(action, OfflineActionStatus.BUSINESS_ERROR, exception.message.orEmpty(), nextAttempt)
                } else {
                    // Any other failure keeps the action pending and ends the run at once; later
                    // actions wait for the next run, with their attempt counts unchanged.
                    actionStore.mark(action, OfflineActionStatus.PENDING, exception.message.orEmpty(), nextAttempt)
                    return@withContext OfflineReplayOutcome.SHOULD_RETRY
                }
            }
        }
        OfflineReplayOutcome.COMPLETED
    }

    private suspend fun queueOffline(
        actionType: OfflineActionType,
        studyId: Long,
        scheduleId: Long,
        startedAt: String,
        rawJson: String
    ): TechnicianSafetyStudyMutationResult {
        val actionId = actionStore.enqueue(
            userId = currentUserId(),
            actionType = actionType,
            payload = offlinePayload(studyId, scheduleId, startedAt, rawJson)
        )
        // Asks the replay scheduler to run so the queued action is sent when the connection
        // returns.
        OfflineReplayScheduler.enqueue(appContext)
        return TechnicianSafetyStudyMutationResult(
            ok = true,
            message = "Etude enregistree hors ligne. Synchronisation automatique a la reconnexion.",
            queuedLocally = true,
            localQueueId = actionId
        )
    }

    private fun applyLocalDraft(detail: TechnicianSafetyStudyDetail): TechnicianSafetyStudyDetail {
        // The study key is tried before the schedule key, so a server-id draft wins when both
        // exist.
        val raw = draftKeys(detail.id, detail.scheduleId).firstNotNullOfOrNull { key ->
            draftPrefs.getString(key, null)
        } ?: return detail
        // A draft that fails to parse is ignored and the server detail is returned unchanged.
        val localDraft = runCatching { TechnicianSafetyStudyRemoteParser.parseDraftJson(raw) }.getOrNull()
            ?: return detail
        return detail.copy(
            draft = localDraft.copy(
                checklistItems = mergeChecklistItems(detail.draft, localDraft)
                    // The stored draft holds unsaved items without an id; each gets its own below zero.
                    .mapIndexed { index, item -> if (item.id > 0L) item else item.copy(id = -(index + 1L)) }
            )
        )
    }

    private fun mergeChecklistItems(
        remoteDraft: TechnicianSafetyStudyDraft,
        localDraft: TechnicianSafetyStudyDraft
    ): List<TechnicianSafetyChecklistItem> {
        val remoteItems = remoteDraft.checklistItems
        val localItems = localDraft.checklistItems
        // An empty local list yields the remote items; the ifEmpty branch only returns another
        // empty list.
        if (localItems.isEmpty()) return remoteItems.ifEmpty { localItems }
        if (remoteItems.isEmpty()) return localItems
        // Local items are matched to remote ones by id, then by definition code.
        return localItems.map { local ->
            val remote = remoteItems.firstOrNull { item ->
                (local.id > 0L && item.id == local.id) ||
                    (local.definitionCode.isNotBlank() && item.definitionCode == local.definitionCode)
            } ?: return@map local
            // Local values win; a blank text or a non-positive id or sort index is filled from the
            // matched remote item. The result keeps the order and membership of the local list.
            local.copy(
                id = local.id.takeIf { it > 0L } ?: remote.id,
                description = local.description.ifBlank { remote.description },
                operation = local.operation.ifBlank { remote.operation },
                sortIndex = local.sortIndex.takeIf { it > 0 } ?: remote.sortIndex
            )
        }
    }

    private fun draftKey(studyId: Long, scheduleId: Long): String {
        return when {
            // Example: studyId 0 with scheduleId 42 gives "schedule:42"; both 0 give "", which
            // saveLocalDraft treats as "do not store".
            studyId > 0L -> "study:$studyId"
            scheduleId > 0L -> "schedule:$scheduleId"
            else -> ""
        }
    }

    private fun draftKeys(studyId: Long, scheduleId: Long): List<String> {
        return listOfNotNull(
            studyId.takeIf { it > 0L }?.let { "study:$it" },
            scheduleId.takeIf { it > 0L }?.let { "schedule:$it" }
        )
    }

    // The study id that replay created for a schedule, kept until the schedule's draft is cleared.
    private fun createdStudyKey(scheduleId: Long): String = "created:$scheduleId"

    private fun offlinePayload(
        studyId: Long,
        scheduleId: Long,
        startedAt: String,
        rawJson: String
    ): String {
        // Replay reads these four fields back: studyId and scheduleId pick or create the study,
        // startedAt feeds a create, payload is the request body. An invalid rawJson throws
        // JSONException here, before anything is enqueued.
        return JSONObject()
            .put("studyId", studyId)
            .put("scheduleId", scheduleId)
            .put("startedAt", startedAt)
            .put("payload", JSONObject(rawJson))
            .toString()
    }

    private fun localDetailFromRow(
        row: TechnicianSafetyStudyListItem,
        startedAt: String
    ): TechnicianSafetyStudyDetail {
        // A study never seen by the server: id 0, an empty draft, and "local" and "server" as
        // defaults for a blank status and source mode.
        return TechnicianSafetyStudyDetail(
            id = 0L,
            scheduleId = row.scheduleId,
            status = row.status.ifBlank { "local" },
            startedAt = startedAt,
            nextDate = row.nextDate,
            lastDate = row.lastDate,
            sourceMode = row.sourceMode.ifBlank { "server" },
            installation = row.installation,
            operator = row.operator,
            draft = TechnicianSafetyStudyDraft(),
            localOnly = true
        )
    }

    private fun TechnicianSafetyStudyMutationResult.studyFromRow(
        row: TechnicianSafetyStudyListItem,
        startedAt: String
    ): TechnicianSafetyStudyDetail {
        // The same shape as the offline detail, but flagged as known to the server.
        return localDetailFromRow(row, startedAt).copy(localOnly = false)
    }

    private fun requireToken(): String {
        // Throws a 401 ApiHttpException when no usable token is stored, which the read methods
        // rethrow instead of falling back to the cache.
        return sessionManager.getAuthToken()?.trim().orEmpty().ifBlank {
            throw ApiHttpException(401, "Session invalide")
        }
    }

    /**
     * 0 when no user is signed in; replay treats 0 as idle, while cache and queue calls still
     * receive 0.
     */
    private fun currentUserId(): Long = sessionManager.getCurrentUser()?.id ?: 0L

    private fun listCacheKey(status: String, limit: Int): String =
        "list:${status.trim().lowercase()}:${limit.coerceAtLeast(1)}"

    /**
     * Negative ids collapse into "detail:0".
     */
    private fun detailCacheKey(studyId: Long): String =
        "detail:${studyId.coerceAtLeast(0L)}"

    // Creates the study on the server when the queued action has no study id yet.
    private fun resolveReplayStudyId(
        token: String,
        wrapped: JSONObject,
        createdStudyIdsBySchedule: MutableMap<Long, Long>
    ): Long {
        val studyId = wrapped.optLong("studyId", 0L)
        // A known study id needs no create call.
        if (studyId > 0L) return studyId
        val scheduleId = wrapped.optLong("scheduleId", 0L)
        // Returning 0 here makes the caller mark the action as a business error.
        if (scheduleId <= 0L) return 0L
        createdStudyIdsBySchedule[scheduleId]?.let { return it }
        // A study created by an earlier replay call is reused rather than created again.
        draftPrefs.getLong(createdStudyKey(scheduleId), 0L).takeIf { it > 0L }?.let { return it }
        val payload = wrapped.optJSONObject("payload")
        // A queued completion has no start time of its own, so its completedAt stands in as the
        // start time for the create call.
        val startedAt = wrapped.optString("startedAt").ifBlank {
            payload?.optString("completedAt").orEmpty()
        }
        val observations = payload?.optString("observations").orEmpty()
        val createRaw = TechnicianSafetyStudyRemoteParser.createPayloadToJson(
            scheduleId = scheduleId,
            startedAt = startedAt,
            observations = observations
        ).toString()
        val created = api.createTechnicianSafetyStudyRaw(token, createRaw)
        val createdStudyId = created.study?.id ?: 0L
        // When the reply has no usable id, 0 is returned and nothing is recorded, so the caller
        // marks the action as a business error.
        if (createdStudyId > 0L) {
            createdStudyIdsBySchedule[scheduleId] = createdStudyId
            // commit writes synchronously, so the new id is on disk before the patch or completion
            // call that follows may fail and end the run.
            draftPrefs.edit().putLong(createdStudyKey(scheduleId), createdStudyId).commit()
        }
        return createdStudyId
    }

    /**
     * Names the cache namespace and the SharedPreferences file that hold this repository's data.
     */
    private companion object {
        const val CACHE_NAMESPACE = "technician_safety_studies"
        const val PREF_DRAFTS = "technician_safety_study_drafts"
    }
}
