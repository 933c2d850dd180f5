/*
 * Saves a trimmed personal note for one installation by writing it to the repository cache and
 * then sending it to the server. When the server call fails for connectivity reasons, the note is
 * stored as an offline action and replay is scheduled, so the caller gets a queued result instead
 * of an error. Any other exception reaches the caller.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.data.repository.offline.OfflineActionType
import com.solbevan.mobile.data.repository.offline.OfflineErrorClassifier
import com.solbevan.mobile.data.repository.offline.OfflineReplayScheduler
import com.solbevan.mobile.domain.model.InstallationNoteSaveResult
import com.solbevan.mobile.util.AppDebugLogger
import org.json.JSONObject

internal class SavePersonalNoteOperation(
    private val installationId: Long,
    private val note: String,
    private val repository: InstallationRepository,
) {
    suspend operator fun invoke(): InstallationNoteSaveResult {
        // Trimming happens once here, so the cache, the server call, the logged length and the
        // offline payload all carry the same text. For example, "  hi " is stored as "hi" and
        // logged with length=2.
        val normalizedNote = note.trim()
        val startedAt = AppDebugLogger.start(
            tag = "InstallationRepository",
            action = "savePersonalNote",
            details = "installationId=$installationId | length=${normalizedNote.length}",
        )
        // The cache is written before the network call. The trimmed note is therefore visible
        // locally whether the server call succeeds, is queued or throws.
        repository.updatePersonalNoteInCache(installationId, normalizedNote)
        return try {
            repository.api.savePersonalNote(
                token = repository.requireToken(),
                installationId = installationId,
                note = normalizedNote,
            )
            AppDebugLogger.success(
                tag = "InstallationRepository",
                action = "savePersonalNote",
                startedAt = startedAt,
                details = "source=server | installationId=$installationId",
            )
            InstallationNoteSaveResult()
        } catch (e: Exception) {
            // Only failures that OfflineErrorClassifier marks as connectivity failures are queued.
            // Any other exception is rethrown, and the cache update made above stays in place.
            if (!OfflineErrorClassifier.isConnectivityFailure(e)) throw e
            val pendingId = repository.offlineActionStore.enqueue(
                userId = repository.currentUserId(),
                actionType = OfflineActionType.INSTALLATION_SAVE_PERSONAL_NOTE,
                payload = JSONObject()
                    .put("installationId", installationId)
                    .put("note", normalizedNote)
                    .toString(),
            )
            OfflineReplayScheduler.enqueue(repository.appContext)
            AppDebugLogger.w(
                "InstallationRepository",
                "savePersonalNote queued offline | queueId=$pendingId | installationId=$installationId | ${AppDebugLogger.describe(e)}",
                e,
            )
            // The store's queue id is returned with queuedLocally set, so the caller can tell this
            // outcome apart from the server-confirmed default result.
            InstallationNoteSaveResult(
                queuedLocally = true,
                localQueueId = pendingId,
            )
        }
    }
}
