/*
 * Serves technician work orders with network-first reads that fall back to an offline cache keyed
 * by the current user id. Reports that fail for lack of connectivity are queued for later. Each
 * read calls the API and saves the fresh result under a key in the "technician_work_orders"
 * namespace. On any failure other than HTTP 401, it returns the cached copy if one exists and
 * otherwise rethrows. submitReport serializes the report once and, on a connectivity failure,
 * stores it in OfflineActionStore and wakes OfflineReplayScheduler; replayPendingActionsOnce later
 * resends those queued reports in store order. Material article options come from stock entry
 * articles supplied by StockRepository.
 */
package com.solbevan.mobile.data.repository

import android.content.Context

import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.remote.TechnicianWorkOrderRemoteParser
import com.solbevan.mobile.data.repository.offline.OfflineActionStatus
import com.solbevan.mobile.data.repository.offline.OfflineActionStore
import com.solbevan.mobile.data.repository.offline.OfflineActionType
import com.solbevan.mobile.data.repository.offline.OfflineCacheManager
import com.solbevan.mobile.data.repository.offline.OfflineErrorClassifier
import com.solbevan.mobile.data.repository.offline.OfflineReplayOutcome
import com.solbevan.mobile.data.repository.offline.OfflineReplayScheduler
import com.solbevan.mobile.domain.model.InstallationListItem
import com.solbevan.mobile.domain.model.InstallationSortOption
import com.solbevan.mobile.domain.model.MaintenanceMaterialArticleOption
import com.solbevan.mobile.domain.model.StockItem
import com.solbevan.mobile.domain.model.StockMovementType
import com.solbevan.mobile.domain.model.StockOverviewData
import com.solbevan.mobile.domain.model.TechnicianWorkOrderCreateOptions
import com.solbevan.mobile.domain.model.TechnicianWorkOrderCreatePayload
import com.solbevan.mobile.domain.model.TechnicianWorkOrderCreateResult
import com.solbevan.mobile.domain.model.TechnicianWorkOrderDetail
import com.solbevan.mobile.domain.model.TechnicianWorkOrderListItem
import com.solbevan.mobile.domain.model.TechnicianWorkOrderReportSubmitPayload
import com.solbevan.mobile.domain.model.TechnicianWorkOrderSubmitResult
import com.solbevan.mobile.presentation.shared.SessionManager
import com.squareup.moshi.Types

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * The installation and stock repositories default to instances built from the application context,
 * so callers can pass their own.
 */
class TechnicianWorkOrderRepository(
    context: Context,
    private val api: RemoteApiService,
    private val sessionManager: SessionManager,
    private val installationRepository: InstallationRepository = InstallationRepository(context.applicationContext, api, sessionManager),
    private val stockRepository: StockRepository = StockRepository(context.applicationContext, sessionManager)
) {
    /**
     * The application context outlives any Activity and is what OfflineReplayScheduler receives
     * when a report is queued.
     */
    private val appContext = context.applicationContext
    private val cacheManager = OfflineCacheManager(context.applicationContext, CACHE_NAMESPACE)
    private val actionStore = OfflineActionStore(appContext)

    suspend fun getWorkOrders(status: String, limit: Int = 300): List<TechnicianWorkOrderListItem> = withContext(Dispatchers.IO) {
        val cacheKey = listCacheKey(status, limit)
        // Moshi needs the full List<TechnicianWorkOrderListItem> type to convert list elements,
        // because the generic argument is erased at runtime.
        val cacheType = Types.newParameterizedType(List::class.java, TechnicianWorkOrderListItem::class.java)
        try {
            val fresh = api.getTechnicianWorkOrders(requireToken(), status, limit)
            cacheManager.save(currentUserId(), cacheKey, cacheType, fresh)
            fresh
        } catch (error: Exception) {
            // A 401 is rethrown before the cache is consulted, so an invalid session is never
            // hidden behind stale data; requireToken raises the same 401 when no token is stored.
            if (error is ApiHttpException && error.statusCode == 401) throw error
            // The cache is read with the same user id used on save; if nothing is cached, the
            // original network error is rethrown below.
            cacheManager.read<List<TechnicianWorkOrderListItem>>(currentUserId(), cacheKey, cacheType)
                ?.data
                ?.let { @Suppress("UNCHECKED_CAST") return@withContext it as List<TechnicianWorkOrderListItem> }
            throw error
        }
    }

    suspend fun getDetail(workOrderId: Long): TechnicianWorkOrderDetail = withContext(Dispatchers.IO) {
        val cacheKey = detailCacheKey(workOrderId)
        try {
            val fresh = api.getTechnicianWorkOrderDetail(requireToken(), workOrderId)
            cacheManager.save(currentUserId(), cacheKey, TechnicianWorkOrderDetail::class.java, fresh)
            fresh
        } catch (error: Exception) {
            // Same fallback rule as the list: 401 propagates, anything else tries the cached
            // detail for this id.
            if (error is ApiHttpException && error.statusCode == 401) throw error
            cacheManager.read(currentUserId(), cacheKey, TechnicianWorkOrderDetail::class.java)
                ?.data
                ?.let { return@withContext it as TechnicianWorkOrderDetail }
            throw error
        }
    }

    suspend fun getCreateOptions(): TechnicianWorkOrderCreateOptions = withContext(Dispatchers.IO) {
        try {
            val fresh = api.getTechnicianWorkOrderCreateOptions(requireToken())
            // Create options have a single fixed cache key per user, so each successful fetch
            // overwrites the previous copy.
            cacheManager.save(currentUserId(), "create_options", TechnicianWorkOrderCreateOptions::class.java, fresh)
            fresh
        } catch (error: Exception) {
            if (error is ApiHttpException && error.statusCode == 401) throw error
            cacheManager.read(currentUserId(), "create_options", TechnicianWorkOrderCreateOptions::class.java)
                ?.data
                ?.let { return@withContext it as TechnicianWorkOrderCreateOptions }
            throw error
        }
    }

    suspend fun getCreationInstallations(): List<InstallationListItem> = withContext(Dispatchers.IO) {
        // The empty query and CODE sort request the full installation list; only its data part is
        // returned.
        installationRepository.getInstallations("", InstallationSortOption.CODE).data
    }

    suspend fun createWorkOrder(payload: TechnicianWorkOrderCreatePayload): TechnicianWorkOrderCreateResult = withContext(Dispatchers.IO) {
        // No cache or queue here: any failure, including connectivity, reaches the caller.
        api.createTechnicianWorkOrder(requireToken(), payload)
    }

    suspend fun submitReport(workOrderId: Long, payload: TechnicianWorkOrderReportSubmitPayload): TechnicianWorkOrderSubmitResult = withContext(Dispatchers.IO) {
        // The payload is serialized once so the exact same JSON is sent now or stored for replay.
        val rawPayload = TechnicianWorkOrderRemoteParser.submitPayloadToJson(payload).toString()
        try {
            api.submitTechnicianWorkOrderReportRaw(requireToken(), workOrderId, rawPayload)
        } catch (error: Exception) {
            // Only connectivity failures are queued; HTTP and business errors reach the caller
            // unchanged.
            if (!OfflineErrorClassifier.isConnectivityFailure(error)) throw error
            val localId = actionStore.enqueue(
                userId = currentUserId(),
                actionType = OfflineActionType.TECHNICIAN_WORK_ORDER_REPORT_SUBMIT,
                payload = offlineSubmitPayload(workOrderId, rawPayload)
            )
            OfflineReplayScheduler.enqueue(appContext)
            // The returned result carries the local queue id so the UI can show the report as
            // pending instead of sent.
            TechnicianWorkOrderSubmitResult(
                message = "Rapport ordre de travail enregistre hors ligne. Synchronisation automatique a la reconnexion.",
                queuedLocally = true,
                localQueueId = localId
            )
        }
    }

    suspend fun replayPendingActionsOnce(): OfflineReplayOutcome = withContext(Dispatchers.IO) {
        val token = sessionManager.getAuthToken().orEmpty().trim()
        val userId = currentUserId()
        // Without a token or a positive user id nothing is replayed and IDLE is reported, leaving
        // the queue untouched.
        if (token.isBlank() || userId <= 0L) return@withContext OfflineReplayOutcome.IDLE
        // Only report submissions are handled here; pending actions of other types keep their
        // state.
        val actions = actionStore.getPending(userId).filter {
            it.actionType == "TECHNICIAN_WORK_ORDER_REPORT_SUBMIT"
        }
        if (actions.isEmpty()) return@withContext OfflineReplayOutcome.COMPLETED

        for (action in actions) {
            // The incremented attempt count is written back with every status mark, whatever the
            // outcome.
            val attempt = action.attemptCount + 1
            try {
                // A blank stored payload parses as {}, giving workOrderId 0 and an empty body, so
                // it ends up marked invalid below.
                val json = JSONObject(action.payload.ifBlank { "{}" })
                val workOrderId = json.optLong("workOrderId", 0L)
                // The nested "payload" object written by offlineSubmitPayload is preferred;
                // "rawJson" is read as a string, and optString yields "" when that key is absent
                // too.
                val payloadBody = json.optJSONObject("payload")?.toString()
                    ?: json.optString("rawJson")
                if (workOrderId <= 0L || payloadBody.isBlank()) {
                    // A malformed entry is marked BUSINESS_ERROR so it is not retried, and the
                    // loop continues with the next action.
                    actionStore.mark(action, OfflineActionStatus.BUSINESS_ERROR, "Payload ordre de travail hors ligne invalide.", attempt)
                    continue
                }
                api.submitTechnicianWorkOrderReportRaw(token, workOrderId, payloadBody)
                actionStore.mark(action, OfflineActionStatus.SYNCED, attemptCount = attempt)
            } catch (error: Exception) {
                if (OfflineErrorClassifier.isBusinessError(error)) {
                    // A business rejection is parked with the server message and the loop moves
                    // on, so one bad report does not block later ones.
                    actionStore.mark(action, OfflineActionStatus.BUSINESS_ERROR, error.message.orEmpty(), attempt)
                } else {
                    // Non-business failures keep the action pending and stop the replay run.
                    actionStore.mark(action, OfflineActionStatus.PENDING, error.message.orEmpty(), attempt)
                    // Actions after this one are not attempted in this run and keep their order
                    // for the next.
                    return@withContext OfflineReplayOutcome.SHOULD_RETRY
                }
            }
        }
        // COMPLETED is returned even when some actions ended in BUSINESS_ERROR during this run.
        OfflineReplayOutcome.COMPLETED
    }

    suspend fun loadCachedGlobalMaterialArticleOptions(): List<MaintenanceMaterialArticleOption> = withContext(Dispatchers.IO) {
        // Reads only stored stock entry articles, with no network call.
        val entrances = stockRepository.loadCachedMovementArticleOptions(StockMovementType.ENTRY, "")
        entrances.map { item -> item.toMaterialOption() }
    }

    suspend fun loadGlobalMaterialArticleOptions(): List<MaintenanceMaterialArticleOption> = withContext(Dispatchers.IO) {
        val entrances = try {
            // A new empty overview object is passed on every call.
            val overview = StockOverviewData()
            stockRepository.loadMovementArticleOptions(StockMovementType.ENTRY, "", overview)
        } catch (error: Exception) {
            stockRepository.loadCachedMovementArticleOptions(StockMovementType.ENTRY, "")
        }
        entrances.map { item ->
            item.toMaterialOption()
        }
    }

    private fun requireToken(): String {
        // A missing or blank token raises the same 401 the server would, so the callers' 401
        // rethrow rule covers both cases.
        return sessionManager.getAuthToken().orEmpty().trim().ifBlank { throw ApiHttpException(401, "Session invalide") }
    }

    /**
     * 0 stands for no signed-in user; replay treats it as idle.
     */
    private fun currentUserId(): Long = sessionManager.getCurrentUser()?.id ?: 0L

    private fun listCacheKey(status: String, limit: Int): String {
        // Status is trimmed and lowercased and limit is floored at 1, so status " Open " with
        // limit 0 gives "list:open:1", the same key as "open" with limit 1.
        return "list:${status.trim().lowercase(Locale.ROOT)}:${limit.coerceAtLeast(1)}"
    }

    private fun detailCacheKey(workOrderId: Long): String {
        // Negative ids collapse to "detail:0".
        return "detail:${workOrderId.coerceAtLeast(0L)}"
    }

    private fun offlineSubmitPayload(workOrderId: Long, rawJson: String): String {
        // The report is nested as a JSON object rather than a string, e.g.
        // {"workOrderId":42,"payload":{...}}, which is the shape replay reads first.
        return JSONObject()
            .put("workOrderId", workOrderId)
            .put("payload", JSONObject(rawJson))
            .toString()
    }

    private fun StockItem.toMaterialOption(): MaintenanceMaterialArticleOption {
        val normalizedArticleNumber = articleNumber.trim()
        // When the name is blank the trimmed article number becomes the label, e.g. name "  " and
        // number " A12 " give articleId and label "A12".
        val normalizedName = name.trim().ifBlank { articleNumber.trim() }
        return MaintenanceMaterialArticleOption(
            articleId = normalizedArticleNumber,
            label = normalizedName,
            source = "stock_global",
            imageUrl = imageUrl,
            cachedImagePath = cachedImagePath,
            imageUrls = imageUrls,
            cachedImagePaths = cachedImagePaths
        )
    }

    companion object {
        /**
         * Cache entries for this repository are kept apart from other repositories by this
         * namespace.
         */
        private const val CACHE_NAMESPACE = "technician_work_orders"
    }
}
