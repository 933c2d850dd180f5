/*
 * Loads and submits technician maintenance reports for installations, backing each remote read
 * with a per-user offline cache and each submission with an offline action queue. Draft and
 * history reads call the API first and cache the response. On failure they fall back through
 * cached snapshots to a synthetic draft, but 401 and business errors are rethrown. Submissions
 * post JSON built by the remote parser. On a connectivity failure they enqueue that same JSON,
 * update cached installations optimistically, write a local history snapshot, clear the draft
 * snapshot and schedule a replay, which replayPendingActionsOnce later drains in queue order.
 * Cache keys combine installation id, trimmed lowercased source and an external-access flag, so
 * every reader and writer must build them through the same key helpers.
 */
package com.solbevan.mobile.data.repository

import android.content.Context
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.remote.TechnicianMaintenanceRemoteParser
import com.solbevan.mobile.data.repository.offline.OfflineActionStatus
import com.solbevan.mobile.data.repository.offline.OfflineActionStore
import com.solbevan.mobile.data.repository.offline.OfflineActionType
import com.solbevan.mobile.data.repository.offline.OfflineCacheManager
import com.solbevan.mobile.data.repository.offline.OfflineCachedValue
import com.solbevan.mobile.data.repository.offline.OfflineErrorClassifier
import com.solbevan.mobile.data.repository.offline.OfflineReplayOutcome
import com.solbevan.mobile.data.repository.offline.OfflineReplayScheduler
import com.solbevan.mobile.domain.model.AppUser
import com.solbevan.mobile.domain.model.InstallationSortOption
import com.solbevan.mobile.domain.model.MaintenanceBatchPayload
import com.solbevan.mobile.domain.model.MaintenanceBatchProgressEvent
import com.solbevan.mobile.domain.model.MaintenanceBatchResultEntry
import com.solbevan.mobile.domain.model.MaintenanceBatchSubmitResult
import com.solbevan.mobile.domain.model.MaintenanceDoneItem
import com.solbevan.mobile.domain.model.MaintenanceDraftPayload
import com.solbevan.mobile.domain.model.MaintenanceInstallation
import com.solbevan.mobile.domain.model.MaintenanceMaterialArticleOption
import com.solbevan.mobile.domain.model.MaintenanceOpeningAlert
import com.solbevan.mobile.domain.model.MaintenanceSubmitPayload
import com.solbevan.mobile.domain.model.MaintenanceSubmitResult
import com.solbevan.mobile.domain.model.StockItem
import com.solbevan.mobile.domain.model.StockMovementType
import com.solbevan.mobile.domain.model.StockOverviewData
import com.solbevan.mobile.presentation.shared.SessionManager
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * The default stock and installation repositories are built from the application context and the
 * same session manager, so all three share one session.
 */
class TechnicianMaintenanceRepository(
    context: Context,
    internal val api: RemoteApiService,
    private val sessionManager: SessionManager,
    private val stockRepository: StockRepository = StockRepository(context.applicationContext, sessionManager),
    private val installationRepository: InstallationRepository = InstallationRepository(
        context.applicationContext,
        api,
        sessionManager
    )
) {

    private val appContext = context.applicationContext
    /**
     * Cache entries live under the CACHE_NAMESPACE namespace and are read and written per user id.
     * Because it is internal, other classes in the module that are handed this repository can
     * reach the same entries.
     */
    internal val cacheManager = OfflineCacheManager(appContext, CACHE_NAMESPACE)
    /**
     * Holds queued offline submissions per user. replayPendingActionsOnce reads the pending ones
     * back and marks each with a status and an attempt count.
     */
    private val actionStore = OfflineActionStore(appContext)

    suspend fun loadLocalInstallations(): CachedRepositoryResult<List<MaintenanceInstallation>> =
        withContext(Dispatchers.IO) {
            // Passes an empty search with CODE sort and keeps the cache flags of the result, so
            // callers can tell cached data from fresh data.
            val cached = installationRepository.getInstallations("", InstallationSortOption.CODE)
            CachedRepositoryResult(
                data = cached.data.map(MaintenanceInstallation::fromInstallationListItem),
                fromCache = cached.fromCache,
                cachedAtMs = cached.cachedAtMs
            )
        }

    suspend fun loadTodoInstallations(limit: Int = 300): CachedRepositoryResult<List<MaintenanceInstallation>> =
        withContext(Dispatchers.IO) {
            loadLocalInstallations()
        }

    suspend fun searchExternalInstallations(query: String): List<MaintenanceInstallation> =
        withContext(Dispatchers.IO) {
            // requireToken throws a 401 ApiHttpException on a blank token, so no request is sent
            // without a session.
            val token = requireToken()
            api.getInstallations(
                token = token,
                search = query.trim(),
                sort = "CODE"
            )
                .map(MaintenanceInstallation::fromInstallationListItem)
                .onEach { installation ->
                    installationRepository.mergeInstallationIntoCache(installation.toInstallationListItem())
                }
        }

    suspend fun getDoneMaintenances(limit: Int = 300): List<MaintenanceDoneItem> =
        withContext(Dispatchers.IO) {
            // withTimeout cancels the fetch and throws once 30,000 ms have passed.
            withTimeout(30_000) {
                fetchDoneMaintenances(limit)
            }
        }

    suspend fun getOpeningAlerts(
        installationId: Long,
        source: String,
        externalAccess: Boolean
    ): List<MaintenanceOpeningAlert> =
        withContext(Dispatchers.IO) {
            loadOpeningAlerts(installationId, source, externalAccess)
        }

    suspend fun loadCachedGlobalMaterialArticleOptions(): List<MaintenanceMaterialArticleOption> =
        withContext(Dispatchers.IO) {
            // Reads the cached ENTRY movement options for an empty store id, without any network
            // call.
            stockRepository
                .loadCachedMovementArticleOptions(StockMovementType.ENTRY, "")
                .map(::stockItemToMaterialOption)
        }

    suspend fun loadGlobalMaterialArticleOptions(): List<MaintenanceMaterialArticleOption> =
        withContext(Dispatchers.IO) {
            // If the remote load throws any exception, the cached options for the same movement
            // type and store id are used instead.
            val stockItems = try {
                stockRepository.loadMovementArticleOptions(
                    movementType = StockMovementType.ENTRY,
                    sourceStoreId = "",
                    overview = StockOverviewData()
                )
            } catch (_: Exception) {
                stockRepository.loadCachedMovementArticleOptions(StockMovementType.ENTRY, "")
            }
            stockItems.map(::stockItemToMaterialOption)
        }

    suspend fun getDraft(
        installationId: Long,
        source: String,
        externalAccess: Boolean
    ): MaintenanceDraftPayload =
        withContext(Dispatchers.IO) {
            val token = requireToken()
            val userId = currentUserId()
            // The local snapshot is read before the network call, so it can be merged into a fresh
            // remote draft or served on its own when the call fails.
            val snapshot = readCachedPayload(userId, snapshotCacheKey(installationId, source, externalAccess))

            try {
                val remote = api.getTechnicianMaintenanceDraft(token, installationId, source, externalAccess)
                // The raw server draft is stored under its own key, separate from the local
                // snapshot, and becomes the second fallback when offline.
                cacheManager.save(
                    userId,
                    remoteDraftCacheKey(installationId, source, externalAccess),
                    MaintenanceDraftPayload::class.java,
                    remote
                )
                // Local edits win over the server draft only when the snapshot belongs to the same
                // installation (see mergeSnapshot).
                mergeSnapshot(remote, snapshot?.data)
            } catch (error: Exception) {
                // A 401 or a business error is rethrown instead of masked by cached data. Only
                // other failures, such as connectivity, reach the fallbacks.
                if (shouldRejectDraftFallback(error)) {
                    throw error
                }
                // Fallback order is local snapshot, then the cached remote draft, then an editable
                // synthetic draft. The synthetic draft is built when nothing is cached, so this
                // branch never returns null.
                snapshot?.data
                    ?: readCachedPayload(userId, remoteDraftCacheKey(installationId, source, externalAccess))?.data
                    ?: buildSyntheticDraft(installationId, readOnly = false)
            }
        }

    suspend fun getHistory(
        installationId: Long,
        reportId: Long?,
        source: String,
        externalAccess: Boolean
    ): MaintenanceDraftPayload =
        withContext(Dispatchers.IO) {
            val token = requireToken()
            val userId = currentUserId()
            // A null or non-positive reportId maps to the "latest" key, for example installation
            // 7, report null, source "Planned", external false gives "history:7:0:planned:0".
            val cacheKey = historyCacheKey(installationId, reportId, source, externalAccess)
            val snapshot = readCachedPayload(userId, cacheKey)

            try {
                val remote = api.getTechnicianMaintenanceHistory(
                    token = token,
                    installationId = installationId,
                    reportId = reportId,
                    source = source,
                    externalAccess = externalAccess
                )
                cacheManager.save(
                    userId,
                    cacheKey,
                    MaintenanceDraftPayload::class.java,
                    remote
                )
                // The remote history is returned unchanged, without merging any local snapshot,
                // unlike getDraft.
                remote
            } catch (error: Exception) {
                val apiError = error as? ApiHttpException
                // Only 401 is rethrown here. Business and 404 errors still try the cached copies
                // first.
                if (apiError?.statusCode == 401) {
                    throw error
                }
                // Fallback order is the exact history key, then the latest-history key written by
                // saveHistorySnapshot after a submit, then the draft snapshot, then the cached
                // remote draft. For report 42 offline, "history:7:42:…" is tried first, then
                // "history:7:0:…".
                snapshot?.data
                    ?: readCachedPayload(userId, latestHistoryCacheKey(installationId, source, externalAccess))?.data
                    ?: readCachedPayload(userId, snapshotCacheKey(installationId, source, externalAccess))?.data
                    ?: readCachedPayload(userId, remoteDraftCacheKey(installationId, source, externalAccess))?.data
                    ?: when {
                        // With nothing cached, a 404 with no entry read under the requested
                        // history key is rethrown. Every other case yields a read-only synthetic
                        // draft.
                        apiError?.statusCode == 404 && snapshot == null -> throw error
                        else -> buildSyntheticDraft(installationId, readOnly = true)
                    }
            }
        }

    suspend fun getHistoryByReference(eventId: String, reportId: String): MaintenanceDraftPayload =
        withContext(Dispatchers.IO) {
            val token = requireToken()
            val targetEventId = eventId.trim()
            val targetReportId = reportId.trim()
            // The event id is tried first, sent with an empty report id. The report id is used
            // only as a second lookup.
            if (targetEventId.isNotBlank()) {
                try {
                    return@withContext api.getTechnicianMaintenanceHistoryByReference(
                        token = token,
                        eventId = targetEventId,
                        reportId = ""
                    )
                } catch (error: ApiHttpException) {
                    // The call falls back to the report id only when one was given and the error
                    // is not 401. Errors that are not ApiHttpException propagate directly.
                    if (targetReportId.isBlank() || error.statusCode == 401) {
                        throw error
                    }
                }
            }
            // This call is reached when the event id is blank or its lookup failed with a non-401
            // HTTP error. If both ids are blank, it is sent with both fields empty.
            api.getTechnicianMaintenanceHistoryByReference(
                token = token,
                eventId = "",
                reportId = targetReportId
            )
        }

    suspend fun saveDraftSnapshot(source: String, externalAccess: Boolean, payload: MaintenanceDraftPayload): Unit =
        withContext(Dispatchers.IO) {
            // Builds a SaveDraftSnapshot bound to this repository and invokes it right away on the
            // IO dispatcher.
            SaveDraftSnapshot(this@TechnicianMaintenanceRepository, payload, source, externalAccess)()
        }

    suspend fun submitReport(payload: MaintenanceSubmitPayload): MaintenanceSubmitResult =
        withContext(Dispatchers.IO) {
            val token = requireToken()
            val userId = currentUserId()
            // The payload is serialized once, so the exact JSON sent is also the JSON queued if
            // the send fails.
            val payloadJson = TechnicianMaintenanceRemoteParser.submitPayloadToJson(payload).toString()
            try {
                val result = api.submitTechnicianMaintenanceReportRaw(token, payloadJson)
                // The draft snapshot is cleared only after the server accepted the report. Errors
                // that are not connectivity failures leave it in place.
                clearDraftSnapshot(payload.installationId, payload.source, payload.externalAccess)
                // The server's installation is preferred and merged into the cache. Without one,
                // the cached installation is updated locally from the report date.
                val updatedInstallation = result.installation?.also { installation ->
                    installationRepository.mergeInstallationIntoCache(installation.toInstallationListItem())
                } ?: mergeOptimisticInstallation(payload.installationId, payload)
                updatedInstallation?.let { installation ->
                    saveHistorySnapshot(
                        installation = installation,
                        submitPayload = payload,
                        source = payload.source,
                        externalAccess = payload.externalAccess,
                        queuedLocally = false
                    )
                }
                result
            } catch (error: Exception) {
                // Only connectivity failures are queued. Any other error propagates, and nothing
                // is cached or cleared.
                if (!OfflineErrorClassifier.isConnectivityFailure(error)) {
                    throw error
                }
                // The queued action stores the same JSON, so replay resends it byte for byte
                // through the same raw endpoint.
                val queuedId = actionStore.enqueue(
                    userId = userId,
                    actionType = OfflineActionType.TECHNICIAN_MAINTENANCE_SUBMIT,
                    payload = payloadJson
                )
                val optimisticInstallation = mergeOptimisticInstallation(payload.installationId, payload)
                    ?: getCachedInstallationById(payload.installationId)
                // The history snapshot is marked queuedLocally, so getHistory can show the pending
                // report while offline.
                optimisticInstallation?.let { installation ->
                    saveHistorySnapshot(installation, payload, payload.source, payload.externalAccess, queuedLocally = true)
                }
                clearDraftSnapshot(payload.installationId, payload.source, payload.externalAccess)
                // Schedules a background replay that will eventually run replayPendingActionsOnce.
                OfflineReplayScheduler.enqueue(appContext)
                // Returns a normal result flagged queuedLocally with the queue id instead of
                // throwing, so the caller treats the offline save as done.
                MaintenanceSubmitResult(
                    message = "Rapport maintenance enregistre hors ligne. Synchronisation automatique a la reconnexion.",
                    installation = optimisticInstallation,
                    queuedLocally = true,
                    localQueueId = queuedId
                )
            }
        }

    suspend fun submitBatch(payload: MaintenanceBatchPayload): MaintenanceBatchSubmitResult =
        withContext(Dispatchers.IO) {
            val token = requireToken()
            val userId = currentUserId()
            val payloadJson = TechnicianMaintenanceRemoteParser.batchPayloadToJson(payload).toString()
            try {
                val result = api.submitTechnicianMaintenanceBatchRaw(token, payloadJson)
                handleSuccessfulBatch(payload, result)
                result
            } catch (error: Exception) {
                if (!OfflineErrorClassifier.isConnectivityFailure(error)) {
                    throw error
                }
                val queuedId = actionStore.enqueue(
                    userId = userId,
                    actionType = OfflineActionType.TECHNICIAN_MAINTENANCE_BATCH_SUBMIT,
                    payload = payloadJson
                )
                // Each installation in the batch is reported as a pending success. With 3 ids, the
                // result has successCount 3 and failureCount 0, whatever the server later decides.
                val optimisticResults = payload.installationIds.map { installationId ->
                    val optimisticInstallation = mergeOptimisticInstallation(installationId, payload.payload)
                        ?: getCachedInstallationById(installationId)
                    if (optimisticInstallation != null) {
                        saveHistorySnapshot(
                            installation = optimisticInstallation,
                            submitPayload = payload.payload.copy(installationId = installationId),
                            source = payload.payload.source,
                            externalAccess = payload.payload.externalAccess,
                            queuedLocally = true
                        )
                    }
                    MaintenanceBatchResultEntry(
                        installationId = installationId,
                        success = true,
                        message = "En attente de synchronisation.",
                        installation = optimisticInstallation
                    )
                }
                // The draft snapshot cleared is the template installation's when its id is
                // positive, otherwise the one of the payload's installation id.
                clearDraftSnapshot(
                    payload.templateInstallationId.takeIf { it > 0L } ?: payload.payload.installationId,
                    payload.payload.source,
                    payload.payload.externalAccess
                )
                OfflineReplayScheduler.enqueue(appContext)
                MaintenanceBatchSubmitResult(
                    message = "Lot maintenance enregistre hors ligne. Synchronisation automatique a la reconnexion.",
                    successCount = optimisticResults.size,
                    failureCount = 0,
                    results = optimisticResults,
                    queuedLocally = true,
                    localQueueId = queuedId
                )
            }
        }

    /**
     * Lot maintenance avec progression transmise par le serveur.
     * Pas de file offline.
     */
    suspend fun submitBatchStreaming(
        payload: MaintenanceBatchPayload,
        onEvent: (MaintenanceBatchProgressEvent) -> Unit
    ): MaintenanceBatchSubmitResult =
        withContext(Dispatchers.IO) {
            val token = requireToken()
            val payloadJson = TechnicianMaintenanceRemoteParser.batchPayloadToJson(payload).toString()
            // Keyed by installation id in insertion order, so a later event for the same
            // installation replaces its entry without changing its position.
            val streamedResults = linkedMapOf<Long, MaintenanceBatchResultEntry>()
            var completedResult: MaintenanceBatchSubmitResult? = null
            var streamError: String? = null
            var completedReceived = false

            try {
                api.submitTechnicianMaintenanceBatchStreamRaw(token, payloadJson) { raw ->
                    val event = TechnicianMaintenanceRemoteParser.parseBatchProgressEvent(raw) ?: return@submitTechnicianMaintenanceBatchStreamRaw
                    // A blank event type counts as "progress", and types are compared in
                    // lowercase, so "Completed" matches "completed".
                    val type = event.type.ifBlank { "progress" }.lowercase(Locale.ROOT)
                    when (type) {
                        "progress", "maintenance_progress" -> {
                            onEvent(event)
                            // Only results with a positive installation id are kept for the
                            // fallback summary.
                            event.result
                                ?.takeIf { it.installationId > 0L }
                                ?.let { streamedResults[it.installationId] = it }
                        }
                        "completed" -> {
                            onEvent(event)
                            completedReceived = true
                            // A server-sent final result is used as is. Otherwise one is built
                            // from the streamed entries, with the event's counts taking priority
                            // when positive.
                            completedResult = event.finalResult ?: buildResultFromProgressEvents(event.message, streamedResults.values.toList(), event.successCount, event.failureCount)
                        }
                        "error" -> {
                            // The error is only recorded here. It is thrown after the stream ends,
                            // so onEvent still sees the error event first.
                            streamError = event.message.ifBlank { "Lot maintenance en erreur." }
                            onEvent(event)
                        }
                        else -> onEvent(event)
                    }
                }
            } catch (error: ApiHttpException) {
                // Status 404, 405, 406 or 415 becomes a distinct
                // MaintenanceBatchStreamingUnsupportedException. Other HTTP errors propagate
                // unchanged.
                if (error.isStreamingUnsupported()) {
                    throw MaintenanceBatchStreamingUnsupportedException(error.message)
                }
                throw error
            }

            // A recorded error event wins even if a completed event also arrived, and no cache
            // work is done.
            streamError?.let { throw IOException(it) }
            // Without a completed event, the summary is built from the progress entries with an
            // empty message. For example, two progress results, one failed, give success 1 and
            // failure 1.
            val result = completedResult
                ?: buildResultFromProgressEvents(
                    message = if (completedReceived) "Lot maintenance termine." else "",
                    results = streamedResults.values.toList()
                )
            // A stream that ends with neither a completed event nor any usable result is treated
            // as an I/O failure.
            if (!completedReceived && result.results.isEmpty()) {
                throw IOException("Aucune progression recue du serveur.")
            }
            handleSuccessfulBatch(payload, result)
            result
        }

    /** Envoi direct du lot : échoue si hors ligne (pas d'enfilage). */
    suspend fun submitBatchWithoutOfflineRetry(payload: MaintenanceBatchPayload): MaintenanceBatchSubmitResult =
        withContext(Dispatchers.IO) {
            // Nothing catches errors here, so a connectivity failure propagates and nothing is
            // queued or cleared.
            val token = requireToken()
            val payloadJson = TechnicianMaintenanceRemoteParser.batchPayloadToJson(payload).toString()
            val result = api.submitTechnicianMaintenanceBatchRaw(token, payloadJson)
            handleSuccessfulBatch(payload, result)
            result
        }

    suspend fun replayPendingActionsOnce(): OfflineReplayOutcome =
        withContext(Dispatchers.IO) {
            // The token is read directly instead of through requireToken, so a missing session
            // returns IDLE rather than throwing.
            val token = sessionManager.getAuthToken().trim()
            val userId = currentUserId()
            if (token.isBlank() || userId <= 0L) {
                return@withContext OfflineReplayOutcome.IDLE
            }

            // Only the two maintenance action types are replayed here. Other pending actions in
            // the store are left alone.
            val actions = actionStore.getPending(userId).filter { action ->
                action.actionType == OfflineActionType.TECHNICIAN_MAINTENANCE_SUBMIT.name ||
                    action.actionType == OfflineActionType.TECHNICIAN_MAINTENANCE_BATCH_SUBMIT.name
            }
            if (actions.isEmpty()) {
                return@withContext OfflineReplayOutcome.COMPLETED
            }

            for (action in actions) {
                // The attempt count is bumped on every outcome, including success, business error
                // and retry.
                val nextAttempt = action.attemptCount + 1
                try {
                    when (OfflineActionType.valueOf(action.actionType)) {
                        OfflineActionType.TECHNICIAN_MAINTENANCE_SUBMIT -> {
                            // Replay resends the stored JSON and merges any returned installation.
                            // It does not save history snapshots or touch drafts.
                            val result = api.submitTechnicianMaintenanceReportRaw(token, action.payload)
                            result.installation?.let { installation ->
                                installationRepository.mergeInstallationIntoCache(installation.toInstallationListItem())
                            }
                        }
                        OfflineActionType.TECHNICIAN_MAINTENANCE_BATCH_SUBMIT -> {
                            val result = api.submitTechnicianMaintenanceBatchRaw(token, action.payload)
                            result.results.forEach { entry ->
                                entry.installation?.let { installation ->
                                    installationRepository.mergeInstallationIntoCache(installation.toInstallationListItem())
                                }
                            }
                        }
                        else -> {
                            actionStore.mark(action, OfflineActionStatus.BUSINESS_ERROR, "Type d'action non gere.", nextAttempt)
                            continue
                        }
                    }
                    // Reached only after a successful call, because the non-handled branch
                    // continues before this line.
                    actionStore.mark(action, OfflineActionStatus.SYNCED, attemptCount = nextAttempt)
                } catch (error: Exception) {
                    when {
                        // A business error is final for that action. It is marked and the loop
                        // moves on to the next one.
                        OfflineErrorClassifier.isBusinessError(error) -> {
                            actionStore.mark(action, OfflineActionStatus.BUSINESS_ERROR, error.message.orEmpty(), nextAttempt)
                        }
                        else -> {
                            // Any other error keeps the action PENDING and stops the run with
                            // SHOULD_RETRY. Later actions stay untouched, which preserves their
                            // queue order.
                            actionStore.mark(action, OfflineActionStatus.PENDING, error.message.orEmpty(), nextAttempt)
                            return@withContext OfflineReplayOutcome.SHOULD_RETRY
                        }
                    }
                }
            }

            OfflineReplayOutcome.COMPLETED
        }

    fun getCachedInstallationById(installationId: Long): MaintenanceInstallation? =
        installationRepository.getCachedInstallationById(installationId)?.let(MaintenanceInstallation::fromInstallationListItem)

    internal suspend fun loadOpeningAlertsFallback(token: String, installationId: Long): List<MaintenanceOpeningAlert> =
        coroutineScope {
            // The four counts run concurrently within coroutineScope, so a failure in any one
            // cancels the rest and propagates.
            val workOrders = async { CountInstallationWorkOrders(this@TechnicianMaintenanceRepository, token, installationId)() }
            val interventions = async { countInterventions(token, installationId) }
            val safetyStudies = async { countSafetyStudies(token, installationId) }
            val reminders = async { countReminders(token, installationId) }

            buildOpeningAlerts(
                workOrderCount = workOrders.await(),
                safetyStudyCount = safetyStudies.await(),
                reminderCount = reminders.await(),
                interventionCount = interventions.await()
            )
        }

    /**
     * The alert order is fixed, and any alert with a count of zero or less is dropped. All four
     * counts at zero give an empty list.
     */
    private fun buildOpeningAlerts(
        workOrderCount: Int,
        safetyStudyCount: Int,
        reminderCount: Int,
        interventionCount: Int
    ): List<MaintenanceOpeningAlert> =
        listOf(
            MaintenanceOpeningAlert("work_order_pending", "Ordre de travail en attente", workOrderCount),
            MaintenanceOpeningAlert("safety_study_overdue", "Etude de securite en retard", safetyStudyCount),
            MaintenanceOpeningAlert("reminder_pending", "Rappel utilisateur en attente", reminderCount),
            MaintenanceOpeningAlert("intervention_pending", "Intervention en attente", interventionCount)
        ).filter { it.count > 0 }

    /**
     * Uses the cached installation when there is one. Otherwise it uses a placeholder, for example
     * id 12 gives code "I12" and name "Installation 12".
     */
    private fun buildSyntheticDraft(installationId: Long, readOnly: Boolean): MaintenanceDraftPayload =
        TechnicianMaintenanceOfflineSupport.createSyntheticDraft(
            installation = getCachedInstallationById(installationId)
                ?: MaintenanceInstallation(
                    id = installationId,
                    code = "I$installationId",
                    name = "Installation $installationId"
                ),
            user = currentUser(),
            readOnly = readOnly
        )

    private fun mergeSnapshot(remote: MaintenanceDraftPayload, snapshot: MaintenanceDraftPayload?): MaintenanceDraftPayload {
        // A snapshot saved for another installation is ignored and the remote draft is returned
        // untouched.
        if (snapshot == null || snapshot.installationId != remote.installationId) {
            return remote
        }
        // The body is the local draft. Warnings are the remote ones followed by new local ones,
        // with duplicates removed.
        return remote.copy(
            draft = snapshot.draft,
            warnings = (remote.warnings + snapshot.warnings).distinct()
        )
    }

    private fun mergeOptimisticInstallation(
        installationId: Long,
        payload: MaintenanceSubmitPayload
    ): MaintenanceInstallation? {
        // Returns null without touching the cache when the installation is not cached, so callers
        // must handle the null.
        val base = getCachedInstallationById(installationId) ?: return null
        // Applies the local completion based on the report date, then writes the result back so
        // lists show the update right away.
        val updated = TechnicianMaintenanceOfflineSupport.applyOptimisticLocalCompletion(base, payload.reportDate)
        installationRepository.mergeInstallationIntoCache(updated.toInstallationListItem())
        return updated
    }

    private fun handleSuccessfulBatch(
        payload: MaintenanceBatchPayload,
        result: MaintenanceBatchSubmitResult
    ) {
        // Uses the same template-or-payload id rule as the offline batch path, so both paths clear
        // the same snapshot.
        clearDraftSnapshot(
            payload.templateInstallationId.takeIf { it > 0L } ?: payload.payload.installationId,
            payload.payload.source,
            payload.payload.externalAccess
        )
        // Entries without an installation are skipped. Each returned installation is cached and
        // gets a non-queued history snapshot under its own id.
        result.results.forEach { entry ->
            entry.installation?.let { installation ->
                installationRepository.mergeInstallationIntoCache(installation.toInstallationListItem())
                saveHistorySnapshot(
                    installation = installation,
                    submitPayload = payload.payload.copy(installationId = installation.id),
                    source = payload.payload.source,
                    externalAccess = payload.payload.externalAccess,
                    queuedLocally = false
                )
            }
        }
    }

    internal fun buildResultFromProgressEvents(
        message: String,
        results: List<MaintenanceBatchResultEntry>,
        successCount: Int = 0,
        failureCount: Int = 0
    ): MaintenanceBatchSubmitResult {
        // Positive server counts are used as is. Zero falls back to counting entries, so three
        // entries with one failure give success 2 and failure 1.
        val success = if (successCount > 0) successCount else results.count { it.success }
        val failure = if (failureCount > 0) failureCount else results.count { !it.success }
        return MaintenanceBatchSubmitResult(
            message = message,
            successCount = success,
            failureCount = failure,
            results = results
        )
    }

    private fun ApiHttpException.isStreamingUnsupported(): Boolean =
        statusCode in setOf(404, 405, 406, 415)

    private fun saveHistorySnapshot(
        installation: MaintenanceInstallation,
        submitPayload: MaintenanceSubmitPayload,
        source: String,
        externalAccess: Boolean,
        queuedLocally: Boolean
    ) {
        val userId = currentUserId()
        // Nothing is saved without a signed-in user or a positive installation id.
        if (userId <= 0L || installation.id <= 0L) {
            return
        }
        val payload = TechnicianMaintenanceOfflineSupport.createHistorySnapshot(
            installation = installation,
            submitPayload = submitPayload,
            user = currentUser(),
            queuedLocally = queuedLocally
        )
        // Always writes the latest-history key (report 0), which getHistory reads as its second
        // fallback.
        cacheManager.save(
            userId = userId,
            key = latestHistoryCacheKey(installation.id, source, externalAccess),
            type = MaintenanceDraftPayload::class.java,
            value = payload
        )
    }

    private fun clearDraftSnapshot(installationId: Long, source: String, externalAccess: Boolean) {
        val userId = currentUserId()
        // Requires a signed-in user and a positive installation id. Otherwise nothing is deleted.
        if (userId > 0L && installationId > 0L) {
            cacheManager.delete(userId, snapshotCacheKey(installationId, source, externalAccess))
        }
    }

    private fun readCachedPayload(ownerUserId: Long, key: String): OfflineCachedValue<MaintenanceDraftPayload>? =
        cacheManager.read(ownerUserId, key, MaintenanceDraftPayload::class.java)

    private fun shouldRejectDraftFallback(error: Exception): Boolean {
        // A 401 always blocks the cache fallback. Otherwise the offline classifier decides whether
        // the error is a business error.
        if (error is ApiHttpException && error.statusCode == 401) {
            return true
        }
        return OfflineErrorClassifier.isBusinessError(error)
    }

    private fun stockItemToMaterialOption(item: StockItem): MaintenanceMaterialArticleOption {
        val articleNumber = item.articleNumber.trim()
        // A blank name falls back to the trimmed article number, which is also used as articleId.
        val name = item.name.trim().ifBlank { item.articleNumber.trim() }
        return MaintenanceMaterialArticleOption(
            articleId = articleNumber,
            label = name,
            source = "stock_global",
            imageUrl = item.imageUrl,
            cachedImagePath = item.cachedImagePath,
            imageUrls = item.imageUrls,
            cachedImagePaths = item.cachedImagePaths
        )
    }

    private fun remoteDraftCacheKey(installationId: Long, source: String, externalAccess: Boolean): String =
        "draft_remote:$installationId:${source.trim().lowercase(Locale.ROOT)}:${if (externalAccess) 1 else 0}"

    internal fun snapshotCacheKey(installationId: Long, source: String, externalAccess: Boolean): String =
        "draft_snapshot:$installationId:${source.trim().lowercase(Locale.ROOT)}:${if (externalAccess) 1 else 0}"

    // Report ids that are missing or not positive share the "latest" key (0).
    private fun historyCacheKey(
        installationId: Long,
        reportId: Long?,
        source: String,
        externalAccess: Boolean
    ): String =
        "history:$installationId:${reportId?.takeIf { it > 0L } ?: 0L}:${source.trim().lowercase(Locale.ROOT)}:${if (externalAccess) 1 else 0}"

    private fun latestHistoryCacheKey(installationId: Long, source: String, externalAccess: Boolean): String =
        historyCacheKey(installationId, null, source, externalAccess)

    /**
     * Returns 0 when no user is signed in. Callers treat any value of 0 or less as no user and
     * skip caching.
     */
    internal fun currentUserId(): Long = currentUser()?.id ?: 0L

    private fun currentUser(): AppUser? = sessionManager.getCurrentUser()

    internal fun requireToken(): String =
        sessionManager.getAuthToken().trim().ifBlank {
            throw ApiHttpException(401, "Session invalide.")
        }

    private companion object {
        /**
         * Namespace passed to OfflineCacheManager, which keeps these entries apart from other
         * caches.
         */
        private const val CACHE_NAMESPACE = "technician_maintenance"
    }
}
