package com.solbevan.mobile.data.repository

import android.content.Context
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.repository.offline.OfflineActionStatus
import com.solbevan.mobile.data.repository.offline.OfflineActionStore
import com.solbevan.mobile.data.repository.offline.OfflineActionType
import com.solbevan.mobile.data.repository.offline.OfflineCacheManager
import com.solbevan.mobile.data.repository.offline.OfflineErrorClassifier
import com.solbevan.mobile.data.repository.offline.OfflineReplayOutcome
import com.solbevan.mobile.domain.model.ChangeRequestType
import com.solbevan.mobile.domain.model.ChangeSubmissionResult
import com.solbevan.mobile.domain.model.InstallationDraft
import com.solbevan.mobile.domain.model.InstallationListItem
import com.solbevan.mobile.domain.model.InstallationNoteSaveResult
import com.solbevan.mobile.domain.model.InstallationSortOption
import com.solbevan.mobile.domain.model.InstallationSyncDelta
import com.solbevan.mobile.presentation.shared.SessionManager
import com.solbevan.mobile.util.AppDebugLogger
import com.squareup.moshi.Types
import java.io.IOException
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Installations list with its offline cache, and the two installation actions that are queued
 * while the backend can't be reached (personal note, change request). The fetches and the two
 * actions live in their own files (FetchInstallations, SavePersonalNoteOperation, ...); this class
 * holds the state and the cache they share.
 */
class InstallationRepository(
    context: Context,
    internal val api: RemoteApiService,
    private val sessionManager: SessionManager
) {
    /**
     * The installations list as last cached, with the time it was stored.
     */
    internal data class InstallationsCache(
        val items: List<InstallationListItem>,
        val cachedAtMs: Long
    )

    internal val appContext: Context = context.applicationContext
    internal val offlineActionStore = OfflineActionStore(appContext)
    internal val offlineCacheManager = OfflineCacheManager(appContext, CACHE_NAMESPACE)
    private val listType = Types.newParameterizedType(List::class.java, InstallationListItem::class.java)

    suspend fun submitGlobalChangeRequest(
        draft: InstallationDraft,
        type: ChangeRequestType,
        current: InstallationListItem?
    ): ChangeSubmissionResult = withContext(Dispatchers.IO) {
        SubmitGlobalChangeRequestOperation(draft, type, current, this@InstallationRepository)()
    }

    suspend fun savePersonalNote(installationId: Long, note: String): InstallationNoteSaveResult = withContext(Dispatchers.IO) {
        SavePersonalNoteOperation(installationId, note, this@InstallationRepository)()
    }

    suspend fun syncInstallationsDelta(since: String, count: Int): InstallationSyncDelta = withContext(Dispatchers.IO) {
        SyncInstallationsDeltaOperation(since, count, this@InstallationRepository)()
    }

    fun cachedInstallationCount(): Int = readInstallationsCache()?.items?.size ?: 0

    fun getCachedInstallationById(installationId: Long): InstallationListItem? =
        readInstallationsCache()?.items?.firstOrNull { it.id == installationId }

    /**
     * Replaces the cached copy with the same id, or adds it; the cache time is renewed.
     */
    fun mergeInstallationIntoCache(item: InstallationListItem) {
        val items = readInstallationsCache()?.items.orEmpty()
        saveInstallationsCache(items.filterNot { it.id == item.id } + item)
    }

    /**
     * Replays this user's queued notes and change requests in queue order. IDLE with no session,
     * COMPLETED when nothing is left; the first failure that is not a business error stays PENDING
     * and stops the pass with SHOULD_RETRY, so later actions never overtake it.
     */
    suspend fun replayPendingActionsOnce(): OfflineReplayOutcome = withContext(Dispatchers.IO) {
        val token = sessionManager.getAuthToken().trim()
        val userId = currentUserId()
        if (token.isBlank() || userId <= 0L) return@withContext OfflineReplayOutcome.IDLE
        val pending = offlineActionStore.getPending(userId).filter {
            it.actionType == OfflineActionType.INSTALLATION_SAVE_PERSONAL_NOTE.name ||
                it.actionType == OfflineActionType.INSTALLATION_CHANGE_REQUEST.name
        }
        if (pending.isEmpty()) return@withContext OfflineReplayOutcome.COMPLETED
        val start = AppDebugLogger.start(TAG, "replayPendingActionsOnce", "user=$userId | count=${pending.size}")
        pending.forEach { action ->
            val attemptCount = action.attemptCount + 1
            try {
                val payload = JSONObject(action.payload)
                if (action.actionType == OfflineActionType.INSTALLATION_SAVE_PERSONAL_NOTE.name) {
                    api.savePersonalNote(
                        token = token,
                        installationId = payload.optLong("installationId"),
                        note = payload.optString("note")
                    )
                } else {
                    api.submitChangeRequest(
                        token = token,
                        draft = draftFromJson(payload.getJSONObject("draft")),
                        requestType = payload.optString("requestType"),
                        current = null
                    )
                }
                offlineActionStore.mark(action, OfflineActionStatus.SYNCED, attemptCount = attemptCount)
            } catch (error: Exception) {
                if (OfflineErrorClassifier.isBusinessError(error)) {
                    offlineActionStore.mark(action, OfflineActionStatus.BUSINESS_ERROR, error.message.orEmpty(), attemptCount)
                    return@forEach
                }
                offlineActionStore.mark(action, OfflineActionStatus.PENDING, error.message.orEmpty(), attemptCount)
                AppDebugLogger.w(TAG, "replay retry needed | id=${action.id} | ${AppDebugLogger.describe(error)}", error)
                return@withContext OfflineReplayOutcome.SHOULD_RETRY
            }
        }
        AppDebugLogger.success(TAG, "replayPendingActionsOnce", start, "count=${pending.size}")
        OfflineReplayOutcome.COMPLETED
    }

    /**
     * Lower-cased, trimmed and without accents, so "Élise" and "elise" sort together.
     */
    fun normalizeSortValue(value: String): String =
        Normalizer.normalize(value.trim(), Normalizer.Form.NFD)
            .replace(DIACRITICS, "")
            .lowercase(Locale.ROOT)

    /**
     * A blank token raises IOException before any network call.
     */
    internal fun requireToken(): String = sessionManager.getAuthToken().takeIf { it.isNotBlank() }
        ?: throw IOException("Session invalide. Reconnecte-toi.")

    internal fun currentUserId(): Long = sessionManager.getCurrentUser()?.id ?: 0L

    internal fun saveInstallationsCache(items: List<InstallationListItem>) {
        offlineCacheManager.save(currentUserId(), CACHE_INSTALLATIONS, listType, items)
    }

    internal fun readInstallationsCache(): InstallationsCache? =
        offlineCacheManager.read<List<InstallationListItem>>(currentUserId(), CACHE_INSTALLATIONS, listType)
            ?.let { InstallationsCache(it.data, it.cachedAtMs) }

    internal fun updatePersonalNoteInCache(installationId: Long, note: String) {
        val cache = readInstallationsCache() ?: return
        saveInstallationsCache(cache.items.map { if (it.id == installationId) it.copy(personalNote = note) else it })
    }

    /**
     * Deleted ids leave the cache, changed items replace their cached copy.
     */
    internal fun applyInstallationsDelta(items: List<InstallationListItem>, deletedIds: List<Long>) {
        val changedIds = items.map { it.id }.toSet() + deletedIds
        saveInstallationsCache(readInstallationsCache()?.items.orEmpty().filterNot { it.id in changedIds } + items)
    }

    /**
     * Keeps the items whose code, name, sector, city, address or postal code contains the query,
     * then sorts by the option, ties broken by name or code and finally by id.
     */
    internal fun applyLocalQueryAndSort(
        items: List<InstallationListItem>,
        query: String,
        sort: InstallationSortOption
    ): List<InstallationListItem> {
        val needle = normalizeSortValue(query)
        val filtered = if (needle.isBlank()) items else items.filter { item ->
            listOf(item.code, item.name, item.sector, item.city, item.address, item.postalCode)
                .any { normalizeSortValue(it).contains(needle) }
        }
        val comparator: Comparator<InstallationListItem> = when (sort) {
            InstallationSortOption.CODE -> NameTieBreakComparator(InstallationCodeComparator(), this)
            InstallationSortOption.NAME -> CodeTieBreakComparator(compareBy { normalizeSortValue(it.name) }, this)
            InstallationSortOption.SECTOR -> NameTieBreak2Comparator(compareBy { normalizeSortValue(it.sector) }, this)
            InstallationSortOption.CITY -> NameTieBreak3Comparator(compareBy { normalizeSortValue(it.city) }, this)
            InstallationSortOption.POSTAL_CODE -> NameTieBreak4Comparator(compareBy { normalizeSortValue(it.postalCode) }, this)
        }
        return filtered.sortedWith(IdTieBreakComparator(comparator))
    }

    /**
     * What a queued change request keeps of its draft.
     */
    internal fun toJson(draft: InstallationDraft): JSONObject = JSONObject()
        .put("id", draft.id ?: 0L)
        .put("code", draft.code)
        .put("name", draft.name)
        .put("sector", draft.sector)
        .put("address", draft.address)
        .put("postalCode", draft.postalCode)
        .put("city", draft.city)
        .put("accessInfo", draft.accessInfo)
        .put("observationPda", draft.observationPda)
        .put("accesBatiment", draft.accesBatiment)
        .put("digicode", draft.digicode)
        .put("personalNote", draft.personalNote)

    private fun draftFromJson(json: JSONObject) = InstallationDraft(
        id = json.optLong("id").takeIf { it > 0L },
        code = json.optString("code"),
        name = json.optString("name"),
        sector = json.optString("sector"),
        address = json.optString("address"),
        postalCode = json.optString("postalCode"),
        city = json.optString("city"),
        accessInfo = json.optString("accessInfo"),
        observationPda = json.optString("observationPda"),
        accesBatiment = json.optString("accesBatiment"),
        digicode = json.optString("digicode"),
        personalNote = json.optString("personalNote")
    )

    private companion object {
        const val TAG = "InstallationRepository"
        const val CACHE_NAMESPACE = "installations"
        const val CACHE_INSTALLATIONS = "installations_list"
        val DIACRITICS = Regex("\\p{Mn}+")
    }
}
