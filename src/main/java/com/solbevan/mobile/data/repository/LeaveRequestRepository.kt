/*
 * Serves leave requests and vehicle bookings, reading from the remote API with a per-user local
 * cache as fallback, and queuing writes in a shared offline action store when the network fails.
 * Module reads save the raw server payload to the cache, then overlay queued actions through the
 * merge helpers. Queued writes return a result flagged as queued locally, and the replay scheduler
 * is enqueued after each one. replayPendingActionsOnce later sends those actions in queue order,
 * marks each one in the store, and refreshes the cached modules that changed. Token and user id
 * both come from the session on every call, so no state is held between calls apart from the cache
 * and the store.
 */
package com.solbevan.mobile.data.repository

import android.content.Context
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.repository.offline.OfflineActionStatus
import com.solbevan.mobile.data.repository.offline.OfflineActionStore
import com.solbevan.mobile.data.repository.offline.OfflineActionType
import com.solbevan.mobile.data.repository.offline.OfflineCacheManager
import com.solbevan.mobile.data.repository.offline.OfflineErrorClassifier
import com.solbevan.mobile.data.repository.offline.OfflineReplayOutcome
import com.solbevan.mobile.data.repository.offline.OfflineReplayScheduler
import com.solbevan.mobile.domain.model.LeaveRequestConfig
import com.solbevan.mobile.domain.model.LeaveRequestItem
import com.solbevan.mobile.domain.model.LeaveRequestModuleData
import com.solbevan.mobile.domain.model.LeaveRequestSubmissionResult
import com.solbevan.mobile.domain.model.VehicleAvailabilityResult
import com.solbevan.mobile.domain.model.VehicleCatalogItem
import com.solbevan.mobile.domain.model.VehicleRequestActionResult
import com.solbevan.mobile.domain.model.VehicleRequestConfig
import com.solbevan.mobile.domain.model.VehicleRequestItem
import com.solbevan.mobile.domain.model.VehicleRequestModuleData
import com.solbevan.mobile.presentation.shared.SessionManager
import com.solbevan.mobile.util.AppDebugLogger
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Implements LeaveRequestDataSource for both the leave module and the vehicle module, which share
 * one cache namespace and one action store.
 */
class LeaveRequestRepository(
    context: Context,
    internal val api: RemoteApiService,
    private val sessionManager: SessionManager
) : LeaveRequestDataSource {

    /**
     * The application context is handed to the cache, the store and the replay scheduler, so those
     * long-lived objects hold no screen-level context.
     */
    internal val appContext = context.applicationContext
    /**
     * Keys under CACHE_NAMESPACE are split by user id, so two accounts on one device read separate
     * cached modules.
     */
    private val cacheManager = OfflineCacheManager(appContext, CACHE_NAMESPACE)
    /**
     * Holds queued actions for every module of the app, not only this one; replay and merge select
     * their own action types from it.
     */
    internal val actionStore = OfflineActionStore(appContext)

    /**
     * Returns the leave module with fromCache telling whether the server answered, so callers can
     * show stale data marked with cachedAtMs.
     */
    override suspend fun getModuleData(): CachedRepositoryResult<LeaveRequestModuleData> = withContext(Dispatchers.IO) {
        val userId = currentUserId()
        val start = AppDebugLogger.start(TAG, "getModuleData", "user=$userId")
        try {
            val module = api.getLeaveRequestModule(requireToken())
            // The unmerged server payload is cached, so local overlays are never persisted and are
            // rebuilt from the action store on every read.
            cacheManager.save(userId, CACHE_LEAVE_MODULE, LeaveRequestModuleData::class.java, module)
            val merged = mergeLeavePending(module, userId)
            // On the server path cachedAtMs is the current time, because the data was fetched just
            // now.
            val result = CachedRepositoryResult(merged, fromCache = false, cachedAtMs = System.currentTimeMillis())
            AppDebugLogger.success(
                tag = TAG,
                action = "getModuleData",
                startedAt = start,
                details = "source=server | requests=${module.requests.size}"
            )
            result
        } catch (error: Exception) {
            // Server unreachable or failing: fall back to the last cached module, if any
            val cached = cacheManager.read<LeaveRequestModuleData>(
                userId,
                CACHE_LEAVE_MODULE,
                LeaveRequestModuleData::class.java
            ) ?: throw error
            // A missing cache entry rethrows the original error, so a first launch while offline
            // fails instead of returning an empty module.
            val merged = mergeLeavePending(cached.data, userId)
            AppDebugLogger.w(
                tag = TAG,
                message = "getModuleData fallback cache | cachedAt=${cached.cachedAtMs} | ${AppDebugLogger.describe(error)}",
                throwable = error
            )
            // Queued actions are overlaid on the fallback data too, so a request submitted offline
            // still shows after the app restarts without network.
            CachedRepositoryResult(merged, fromCache = true, cachedAtMs = cached.cachedAtMs)
        }
    }

    /**
     * Either returns the server result, or queues the request and returns a result with a null
     * server id and the store's queue id.
     */
    override suspend fun submitRequest(startAtIso: String, endAtIso: String): LeaveRequestSubmissionResult = withContext(Dispatchers.IO) {
        try {
            api.submitLeaveRequest(requireToken(), startAtIso, endAtIso)
        } catch (error: Exception) {
            // Only connectivity failures are queued; any other exception reaches the caller
            // unchanged, and nothing is stored.
            if (!OfflineErrorClassifier.isConnectivityFailure(error)) throw error
            // The payload keys written here must match the keys that replayPendingActionsOnce and
            // mergeLeavePending read back.
            val actionId = actionStore.enqueue(
                userId = currentUserId(),
                actionType = OfflineActionType.LEAVE_SUBMIT,
                payload = JSONObject()
                    .put("startAtIso", startAtIso)
                    .put("endAtIso", endAtIso)
                    .toString()
            )
            // Scheduling replay here lets the queued action be sent later without the user coming
            // back to this screen.
            OfflineReplayScheduler.enqueue(appContext)
            LeaveRequestSubmissionResult(null, queuedLocally = true, localQueueId = actionId)
        }
    }

    /**
     * On a queued cancel the result keeps the given requestId, so the caller can match it to the
     * row already on screen.
     */
    override suspend fun cancelRequest(requestId: Long): LeaveRequestSubmissionResult = withContext(Dispatchers.IO) {
        try {
            api.cancelLeaveRequest(requireToken(), requestId)
        } catch (error: Exception) {
            if (!OfflineErrorClassifier.isConnectivityFailure(error)) throw error
            val actionId = actionStore.enqueue(
                userId = currentUserId(),
                actionType = OfflineActionType.LEAVE_CANCEL,
                payload = JSONObject().put("requestId", requestId).toString()
            )
            OfflineReplayScheduler.enqueue(appContext)
            LeaveRequestSubmissionResult(requestId, queuedLocally = true, localQueueId = actionId)
        }
    }

    /**
     * Has no offline path: any failure, including loss of network, reaches the caller.
     */
    override suspend fun updateConfig(config: LeaveRequestConfig): LeaveRequestConfig = withContext(Dispatchers.IO) {
        api.updateLeaveRequestConfig(requireToken(), config)
    }

    /**
     * Same cache-then-merge flow as getModuleData, applied to the vehicle module's three lists.
     */
    override suspend fun getVehicleModuleData(): CachedRepositoryResult<VehicleRequestModuleData> = withContext(Dispatchers.IO) {
        val userId = currentUserId()
        val start = AppDebugLogger.start(TAG, "getVehicleModuleData", "user=$userId")
        try {
            val module = api.getVehicleRequestModule(requireToken())
            cacheManager.save(userId, CACHE_VEHICLE_MODULE, VehicleRequestModuleData::class.java, module)
            val merged = mergeVehiclePending(module, userId)
            val result = CachedRepositoryResult(merged, fromCache = false, cachedAtMs = System.currentTimeMillis())
            AppDebugLogger.success(
                tag = TAG,
                action = "getVehicleModuleData",
                startedAt = start,
                details = "source=server | myRequests=${module.myRequests.size} | reviewRequests=${module.reviewRequests.size} | vehicles=${module.vehicles.size}"
            )
            result
        } catch (error: Exception) {
            // Server unreachable or failing: fall back to the last cached module, if any
            val cached = cacheManager.read<VehicleRequestModuleData>(
                userId,
                CACHE_VEHICLE_MODULE,
                VehicleRequestModuleData::class.java
            ) ?: throw error
            val merged = mergeVehiclePending(cached.data, userId)
            AppDebugLogger.w(
                tag = TAG,
                message = "getVehicleModuleData fallback cache | cachedAt=${cached.cachedAtMs} | ${AppDebugLogger.describe(error)}",
                throwable = error
            )
            CachedRepositoryResult(merged, fromCache = true, cachedAtMs = cached.cachedAtMs)
        }
    }

    /**
     * Like updateConfig, this write is never queued.
     */
    override suspend fun updateVehicleConfig(config: VehicleRequestConfig): VehicleRequestConfig = withContext(Dispatchers.IO) {
        api.updateVehicleRequestConfig(requireToken(), config)
    }

    /**
     * Nothing is queued for an availability check; only the returned answer changes when offline.
     */
    override suspend fun checkVehicleAvailability(
        vehicleCode: String,
        startAtIso: String,
        endAtIso: String
    ): VehicleAvailabilityResult = withContext(Dispatchers.IO) {
        try {
            api.checkVehicleAvailability(requireToken(), vehicleCode, startAtIso, endAtIso)
        } catch (error: Exception) {
            if (!OfflineErrorClassifier.isConnectivityFailure(error)) throw error
            // Offline: optimistically report the vehicle as available
            VehicleAvailabilityResult(
                available = true,
                message = OFFLINE_VEHICLE_AVAILABILITY_MESSAGE
            )
        }
    }

    /**
     * The local result's status uses a _LOCAL suffix, so the UI can tell it apart from statuses
     * the server returns.
     */
    override suspend fun submitVehicleRequest(
        vehicleCode: String,
        startAtIso: String,
        endAtIso: String
    ): VehicleRequestActionResult = withContext(Dispatchers.IO) {
        try {
            api.submitVehicleRequest(requireToken(), vehicleCode, startAtIso, endAtIso)
        } catch (error: Exception) {
            if (!OfflineErrorClassifier.isConnectivityFailure(error)) throw error
            val actionId = actionStore.enqueue(
                userId = currentUserId(),
                actionType = OfflineActionType.VEHICLE_SUBMIT,
                payload = JSONObject()
                    .put("vehicleCode", vehicleCode)
                    .put("startAtIso", startAtIso)
                    .put("endAtIso", endAtIso)
                    .toString()
            )
            OfflineReplayScheduler.enqueue(appContext)
            VehicleRequestActionResult(
                requestId = null,
                status = "PENDING_LOCAL",
                message = "Demande vehicule enregistree localement.",
                queuedLocally = true,
                localQueueId = actionId
            )
        }
    }

    /**
     * The local status, APPROVED_LOCAL or REJECTED_LOCAL, follows the approve flag; the comment is
     * stored in the payload and sent on replay.
     */
    override suspend fun reviewVehicleRequest(requestId: Long, approve: Boolean, comment: String): VehicleRequestActionResult = withContext(Dispatchers.IO) {
        try {
            api.reviewVehicleRequest(requireToken(), requestId, approve, comment)
        } catch (error: Exception) {
            if (!OfflineErrorClassifier.isConnectivityFailure(error)) throw error
            val actionId = actionStore.enqueue(
                userId = currentUserId(),
                actionType = OfflineActionType.VEHICLE_REVIEW,
                payload = JSONObject()
                    .put("requestId", requestId)
                    .put("approve", approve)
                    .put("comment", comment)
                    .toString()
            )
            OfflineReplayScheduler.enqueue(appContext)
            VehicleRequestActionResult(
                requestId = requestId,
                status = if (approve) "APPROVED_LOCAL" else "REJECTED_LOCAL",
                message = "Decision vehicule enregistree localement.",
                queuedLocally = true,
                localQueueId = actionId
            )
        }
    }

    /**
     * The offline result keeps the requestId so the caller can update the matching row.
     */
    override suspend fun cancelVehicleRequest(requestId: Long): VehicleRequestActionResult = withContext(Dispatchers.IO) {
        try {
            api.cancelVehicleRequest(requireToken(), requestId)
        } catch (error: Exception) {
            if (!OfflineErrorClassifier.isConnectivityFailure(error)) throw error
            val actionId = actionStore.enqueue(
                userId = currentUserId(),
                actionType = OfflineActionType.VEHICLE_CANCEL,
                payload = JSONObject().put("requestId", requestId).toString()
            )
            OfflineReplayScheduler.enqueue(appContext)
            VehicleRequestActionResult(
                requestId = requestId,
                status = "CANCELLED_LOCAL",
                message = "Annulation vehicule enregistree localement.",
                queuedLocally = true,
                localQueueId = actionId
            )
        }
    }

    /**
     * Returns IDLE when there is no session, COMPLETED when the queue for this module is empty or
     * fully processed, and SHOULD_RETRY when a non-business failure stops the run.
     */
    suspend fun replayPendingActionsOnce(): OfflineReplayOutcome = withContext(Dispatchers.IO) {
        val token = sessionManager.getAuthToken().trim()
        val userId = currentUserId()
        // Without a token or a user, the queue is left untouched and no action is marked.
        if (token.isBlank() || userId <= 0L) return@withContext OfflineReplayOutcome.IDLE
        // The queue is shared with the other modules, whose actions their own repositories replay.
        val pending = actionStore.getPending(userId).filter {
            // A prefix match keeps unknown LEAVE_ or VEHICLE_ types in the run; the else branch
            // below marks those as business errors, so they do not stay pending.
            it.actionType.startsWith("LEAVE_") || it.actionType.startsWith("VEHICLE_")
        }
        // COMPLETED rather than IDLE: the session is valid and nothing is left to send.
        if (pending.isEmpty()) return@withContext OfflineReplayOutcome.COMPLETED
        val start = AppDebugLogger.start(TAG, "replayPendingActionsOnce", "user=$userId | count=${pending.size}")

        // These flags ask for a cache refresh only for the modules where at least one action
        // reached the server.
        var shouldRefreshLeave = false
        var shouldRefreshVehicle = false

        // Actions go out in the order getPending returns them, so a later action in the queue is
        // never sent before an earlier one.
        pending.forEach { action ->
            val attemptCount = action.attemptCount + 1
            try {
                // A malformed payload throws here and is handled by the catch like any other
                // replay error.
                val payload = JSONObject(action.payload)
                // A stored type name with no matching enum constant becomes null and falls into
                // the else branch.
                val actionType = runCatching { OfflineActionType.valueOf(action.actionType) }.getOrNull()
                when (actionType) {
                    OfflineActionType.LEAVE_SUBMIT -> {
                        // optString and optLong return empty or zero values for missing keys, so
                        // an incomplete payload is still sent; the server's answer then decides
                        // the outcome.
                        api.submitLeaveRequest(token, payload.optString("startAtIso"), payload.optString("endAtIso"))
                        shouldRefreshLeave = true
                    }
                    OfflineActionType.LEAVE_CANCEL -> {
                        api.cancelLeaveRequest(token, payload.optLong("requestId"))
                        shouldRefreshLeave = true
                    }
                    OfflineActionType.VEHICLE_SUBMIT -> {
                        api.submitVehicleRequest(
                            token = token,
                            vehicleCode = payload.optString("vehicleCode"),
                            startAtIso = payload.optString("startAtIso"),
                            endAtIso = payload.optString("endAtIso")
                        )
                        shouldRefreshVehicle = true
                    }
                    OfflineActionType.VEHICLE_CANCEL -> {
                        api.cancelVehicleRequest(token, payload.optLong("requestId"))
                        shouldRefreshVehicle = true
                    }
                    OfflineActionType.VEHICLE_REVIEW -> {
                        api.reviewVehicleRequest(
                            token = token,
                            requestId = payload.optLong("requestId"),
                            approve = payload.optBoolean("approve"),
                            comment = payload.optString("comment")
                        )
                        shouldRefreshVehicle = true
                    }
                    else -> {
                        // The action is marked final without any API call, and the run moves on to
                        // the next action.
                        actionStore.mark(action, OfflineActionStatus.BUSINESS_ERROR, "Type d'action non gere.", attemptCount)
                        return@forEach
                    }
                }
                // Reached only after the API call returned without throwing; a mark that fails
                // here is also handled by the catch.
                actionStore.mark(action, OfflineActionStatus.SYNCED, attemptCount = attemptCount)
                AppDebugLogger.i(TAG, "replay synced | id=${action.id} | type=${action.actionType} | attempts=$attemptCount")
            } catch (error: Exception) {
                // Business errors are final for this action; anything else stops the replay for a later retry
                if (OfflineErrorClassifier.isBusinessError(error)) {
                    // A business rejection is recorded with the server's message, and the rest of
                    // the queue still runs.
                    actionStore.mark(action, OfflineActionStatus.BUSINESS_ERROR, error.message.orEmpty(), attemptCount)
                    AppDebugLogger.w(
                        tag = TAG,
                        message = "replay business error | id=${action.id} | type=${action.actionType} | ${AppDebugLogger.describe(error)}",
                        throwable = error
                    )
                    return@forEach
                }
                // The action goes back to PENDING with the new attempt count and the error text,
                // ready for the next scheduled run.
                actionStore.mark(action, OfflineActionStatus.PENDING, error.message.orEmpty(), attemptCount)
                AppDebugLogger.w(
                    tag = TAG,
                    message = "replay retry needed | id=${action.id} | type=${action.actionType} | ${AppDebugLogger.describe(error)}",
                    throwable = error
                )
                // Leaving the whole run at the first non-business error keeps the later actions
                // queued behind it, and also skips the cache refresh below.
                return@withContext OfflineReplayOutcome.SHOULD_RETRY
            }
        }

        // Refresh failures are swallowed, so a COMPLETED outcome describes only the replayed
        // actions, not the refresh.
        if (shouldRefreshLeave) {
            runCatching {
                // Saving the fresh module makes an offline fallback read after replay show
                // server-side ids and statuses instead of the stale snapshot.
                cacheManager.save(userId, CACHE_LEAVE_MODULE, LeaveRequestModuleData::class.java, api.getLeaveRequestModule(token))
            }
        }
        if (shouldRefreshVehicle) {
            runCatching {
                cacheManager.save(userId, CACHE_VEHICLE_MODULE, VehicleRequestModuleData::class.java, api.getVehicleRequestModule(token))
            }
        }

        AppDebugLogger.success(
            tag = TAG,
            action = "replayPendingActionsOnce",
            startedAt = start,
            details = "refreshLeave=$shouldRefreshLeave | refreshVehicle=$shouldRefreshVehicle"
        )
        OfflineReplayOutcome.COMPLETED
    }

    // Overlays queued offline leave actions on top of the server or cached data
    private suspend fun mergeLeavePending(base: LeaveRequestModuleData, ownerUserId: Long): LeaveRequestModuleData {
        // The base list is never changed in place; each overlay builds a new list and reassigns
        // it.
        var requests = base.requests
        actionStore.getPending(ownerUserId).forEach { action ->
            when (runCatching { OfflineActionType.valueOf(action.actionType) }.getOrNull()) {
                // A queued submit becomes a row whose requestId is the negated queue id, for
                // example queue id 7 gives -7, so it cannot take a positive id the server may use.
                OfflineActionType.LEAVE_SUBMIT -> {
                    val payload = JSONObject(action.payload)
                    requests = listOf(
                        LeaveRequestItem(
                            requestId = -action.id,
                            requesterId = ownerUserId.takeIf { it > 0L },
                            requesterName = sessionManager.getCurrentUser()?.fullName.orEmpty(),
                            startAt = parseIsoToEpochMs(payload.optString("startAtIso"), action.createdAt),
                            endAt = parseIsoToEpochMs(payload.optString("endAtIso"), action.createdAt),
                            status = "PENDING",
                            createdAt = action.createdAt,
                            localQueueId = action.id,
                            localOnly = true
                        )
                    ) + requests.filterNot { it.localQueueId == action.id }
                }
                // A queued cancel changes only the row whose requestId matches; if no row matches,
                // the list stays as it was.
                OfflineActionType.LEAVE_CANCEL -> {
                    val requestId = JSONObject(action.payload).optLong("requestId")
                    requests = requests.map {
                        if (it.requestId == requestId) it.copy(status = "CANCELLED", cancelledAt = action.createdAt) else it
                    }
                }
                else -> Unit
            }
        }
        // The final sort by createdAt descending fixes the order no matter where the overlays
        // inserted rows.
        return base.copy(requests = requests.sortedByDescending { it.createdAt })
    }

    // Overlays queued offline vehicle actions on top of the server or cached data
    private suspend fun mergeVehiclePending(base: VehicleRequestModuleData, ownerUserId: Long): VehicleRequestModuleData {
        var myRequests = base.myRequests
        var reviewRequests = base.reviewRequests
        // An empty server catalogue is replaced by the default one; it is used for the label
        // lookup and also returned to the caller.
        val vehicles = if (base.vehicles.isEmpty()) VehicleCatalogItem.defaultCatalog() else base.vehicles
        actionStore.getPending(ownerUserId).forEach { action ->
            when (runCatching { OfflineActionType.valueOf(action.actionType) }.getOrNull()) {
                OfflineActionType.VEHICLE_SUBMIT -> {
                    val payload = JSONObject(action.payload)
                    val vehicleCode = payload.optString("vehicleCode")
                    // The vehicle code matches case-insensitively; an unknown code leaves
                    // vehicleLabel empty rather than failing.
                    val vehicle = vehicles.firstOrNull { it.code.equals(vehicleCode, ignoreCase = true) }
                    // Same negated-id and de-duplication rules as the leave submit overlay,
                    // applied to myRequests only.
                    myRequests = listOf(
                        VehicleRequestItem(
                            requestId = -action.id,
                            requesterId = ownerUserId.takeIf { it > 0L },
                            requesterName = sessionManager.getCurrentUser()?.fullName.orEmpty(),
                            vehicleCode = vehicleCode,
                            vehicleLabel = vehicle?.label.orEmpty(),
                            startAt = parseIsoToEpochMs(payload.optString("startAtIso"), action.createdAt),
                            endAt = parseIsoToEpochMs(payload.optString("endAtIso"), action.createdAt),
                            status = "PENDING",
                            createdAt = action.createdAt,
                            localQueueId = action.id,
                            localOnly = true
                        )
                    ) + myRequests.filterNot { it.localQueueId == action.id }
                }
                // A review is applied to both lists, since the same request can appear in
                // myRequests and in reviewRequests.
                OfflineActionType.VEHICLE_REVIEW -> {
                    val payload = JSONObject(action.payload)
                    val requestId = payload.optLong("requestId")
                    val status = if (payload.optBoolean("approve")) "APPROVED" else "REJECTED"
                    // For a review, reviewedAt is set to the action time and cancelledAt is left
                    // null, so the row keeps its existing cancel time.
                    myRequests = applyVehicleStatus(myRequests, requestId, status, action.createdAt, null)
                    reviewRequests = applyVehicleStatus(reviewRequests, requestId, status, action.createdAt, null)
                }
                OfflineActionType.VEHICLE_CANCEL -> {
                    val requestId = JSONObject(action.payload).optLong("requestId")
                    // For a cancel, reviewedAt is null so any earlier review time is kept, and
                    // cancelledAt is set to the action time.
                    myRequests = applyVehicleStatus(myRequests, requestId, "CANCELLED", null, action.createdAt)
                    reviewRequests = applyVehicleStatus(reviewRequests, requestId, "CANCELLED", null, action.createdAt)
                }
                else -> Unit
            }
        }
        return base.copy(
            myRequests = myRequests.sortedByDescending { it.createdAt },
            reviewRequests = reviewRequests.sortedByDescending { it.reviewedAt ?: it.createdAt },
            vehicles = vehicles
        )
    }

    /**
     * Applies a status change to the rows with a matching requestId; each null timestamp argument
     * keeps that row's current value.
     */
    private fun applyVehicleStatus(
        source: List<VehicleRequestItem>,
        requestId: Long,
        status: String,
        reviewedAt: Long?,
        cancelledAt: Long?
    ): List<VehicleRequestItem> {
        return source.map {
            if (it.requestId != requestId) it else it.copy(
                status = status,
                reviewedAt = reviewedAt ?: it.reviewedAt,
                cancelledAt = cancelledAt ?: it.cancelledAt
            )
        }
    }

    /**
     * Instant.parse accepts only an ISO-8601 instant with a zone marker; a blank string, which
     * optString returns for a missing key, or a local time with no offset returns the fallback.
     */
    private fun parseIsoToEpochMs(raw: String, fallback: Long): Long = runCatching {
        Instant.parse(raw.trim()).toEpochMilli()
    }.getOrElse { fallback }

    /**
     * Returns 0 when nobody is signed in; callers treat 0 as "no user", as the replay guard and
     * requesterId do.
     */
    internal fun currentUserId(): Long = sessionManager.getCurrentUser()?.id ?: 0L

    /**
     * Every API call first reads the token through here, so a blank token fails with an
     * IOException before any request is sent.
     */
    internal fun requireToken(): String = sessionManager.getAuthToken().takeIf { it.isNotBlank() }
        ?: throw IOException("Session invalide. Reconnecte-toi.")

    /**
     * The cache keys are used by the module reads and by the replay refresh; a change must be made
     * in all those places, or earlier cached data stops being found.
     */
    private companion object {
        const val TAG = "LeaveRequestRepository"
        const val CACHE_NAMESPACE = "leave_vehicle"
        const val CACHE_LEAVE_MODULE = "leave_module"
        const val CACHE_VEHICLE_MODULE = "vehicle_module"
        const val OFFLINE_VEHICLE_AVAILABILITY_MESSAGE = "Verification impossible hors ligne. La demande sera envoyee a la reconnexion."
    }
}
