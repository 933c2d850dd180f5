/*
 * Loads the stock module's data from the server and falls back to a local Room-backed cache.
 * Overview, item lists and pages, movements, discrepancies and the next manual article number are
 * each fetched through the API service, and each raw payload is written under a string cache key;
 * item rows are also stored per scope key, which is either "__global__" or a store id. When a
 * network call throws an IOException, the code reads that cache back; HTTP errors
 * (ApiHttpException) are rethrown in most loaders. A movement or manual article that cannot be
 * sent is stored as a PENDING action row. replayPendingActionsOnce later sends those rows in order
 * and marks each one SYNCED, BUSINESS_ERROR or still PENDING. Smart load planning, discrepancy
 * reconciliation and article updates are delegated to helpers that receive the repository itself,
 * which is why several members are internal.
 */
package com.solbevan.mobile.data.repository

import android.content.Context
import com.solbevan.mobile.data.local.stock.PendingStockActionEntity
import com.solbevan.mobile.data.local.stock.StockCacheEntryEntity
import com.solbevan.mobile.data.local.stock.StockDatabase
import com.solbevan.mobile.data.local.stock.StockItemCacheEntity
import com.solbevan.mobile.data.remote.StockApiService
import com.solbevan.mobile.data.remote.StockItemListRequest
import com.solbevan.mobile.domain.model.AppUser
import com.solbevan.mobile.domain.model.PaginationInfo
import com.solbevan.mobile.domain.model.PendingStockAction
import com.solbevan.mobile.domain.model.PendingStockActionType
import com.solbevan.mobile.domain.model.StockActionResult
import com.solbevan.mobile.domain.model.StockArticleStoreShare
import com.solbevan.mobile.domain.model.StockDiscrepancy
import com.solbevan.mobile.domain.model.StockItem
import com.solbevan.mobile.domain.model.StockItemSortOption
import com.solbevan.mobile.domain.model.StockItemsPage
import com.solbevan.mobile.domain.model.StockModuleSnapshot
import com.solbevan.mobile.domain.model.StockMovement
import com.solbevan.mobile.domain.model.StockMovementDraft
import com.solbevan.mobile.domain.model.StockMovementFilterOptions
import com.solbevan.mobile.domain.model.StockMovementFilters
import com.solbevan.mobile.domain.model.StockMovementType
import com.solbevan.mobile.domain.model.StockOverviewData
import com.solbevan.mobile.domain.model.StockSortDirection
import com.solbevan.mobile.domain.model.StockSyncState
import com.solbevan.mobile.domain.model.StockSyncStatus
import com.solbevan.mobile.domain.model.StockTab
import com.solbevan.mobile.domain.model.UserPermissions
import com.solbevan.mobile.presentation.shared.SessionManager
import com.solbevan.mobile.util.AppDebugLogger
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only the application context is kept and handed to every collaborator. The session manager
 * defaults to one built from that context and is shared with the API service and the image cache,
 * so all of them see the same auth token.
 */
class StockRepository(
    context: Context,
    private val sessionManager: SessionManager = SessionManager(context.applicationContext)
) {
    /**
     * Used to open the database, read preferences, build the image cache and schedule replay work
     * through StockReplayScheduler.
     */
    internal val appContext = context.applicationContext
    /**
     * One DAO serves three tables: keyed cache entries (raw payloads), cached item rows per scope,
     * and pending action rows.
     */
    internal val dao = StockDatabase.getInstance(appContext).stockDao()
    /**
     * Shares sessionManager with this class, so the token check in replayPendingActionsOnce
     * reflects what the API calls will send.
     */
    internal val api = StockApiService(sessionManager)
    private val preferencesManager = StockPreferencesManager(appContext)
    internal val imageCacheManager = StockImageCacheManager(appContext, sessionManager)
    /**
     * The SupervisorJob keeps one failed child from cancelling the scope; enqueueFullImageWarmup
     * is the only user shown here.
     */
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Read synchronously on the caller's thread; loadModule reads the saved tab from this same
     * source.
     */
    fun getUiPreferences(): StockUiPreferences = preferencesManager.getPreferences()

    fun saveUiPreferences(preferences: StockUiPreferences) {
        preferencesManager.savePreferences(preferences)
    }

    /**
     * The repository instance is passed to the plan so it can read the cache through the internal
     * helpers.
     */
    suspend fun prepareSmartLoadPlan(
        permissions: UserPermissions,
        selectedScopeKey: String,
        movementFilters: StockMovementFilters,
        selectedTab: StockTab
    ): StockSmartLoadPlan = withContext(Dispatchers.IO) {
        // The plan is worked out from the local cache only (PrepareSmartLoadPlan): a cached
        // snapshot when the tab's cache exists, and whether a server refresh is still needed.
        PrepareSmartLoadPlan(this@StockRepository, selectedScopeKey, selectedTab, movementFilters, permissions)()
    }

    /**
     * Unknown stored type or status names fall back to MOVEMENT_CREATE and PENDING, so every
     * queued row stays in the list.
     */
    fun observePendingActions(): Flow<List<PendingStockAction>> {
        return PendingActionsMapFlow(dao.observeAllPendingActions(), this)
    }

    suspend fun syncModule(
        permissions: UserPermissions,
        selectedScopeKey: String,
        movementFilters: StockMovementFilters,
        itemRequest: StockItemListRequest? = null,
        forceRefresh: Boolean = false
    ): StockModuleSnapshot = withContext(Dispatchers.IO) {
        // Without a request, the first page is loaded with the default size and sort. HTTP errors
        // reach the caller; any other failure gives the cached snapshot (syncModuleSnapshot).
        syncModuleSnapshot(
            selectedScopeKey = selectedScopeKey,
            movementFilters = movementFilters,
            permissions = permissions,
            forceRefresh = forceRefresh,
            itemRequest = itemRequest ?: StockItemListRequest()
        )
    }

    /**
     * Loads the stock module for the screen: unless a server sync is forced, the snapshot the
     * local cache holds for the saved tab goes to onUpdate first (not final), then the synced
     * snapshot (final), which is also returned. The first item page uses the search and sort given.
     */
    suspend fun loadModule(
        requestedScopeKey: String,
        user: AppUser?,
        forceServerSync: Boolean,
        itemSearchQuery: String,
        itemSortField: String,
        itemSortDirection: String,
        movementFilters: StockMovementFilters,
        onUpdate: (StockModuleSnapshot, Boolean) -> Unit
    ): StockModuleSnapshot {
        // A null user does not fail the load; a default UserPermissions is used instead, and
        // permission-gated data such as discrepancies follow from its flags.
        val permissions = user?.permissions ?: UserPermissions()
        // When the sync is forced, no cached preview is emitted, and onUpdate runs only once with
        // final = true.
        if (!forceServerSync) {
            val tab = preferencesManager.getPreferences().selectedTab
            // The tab comes from saved preferences, not from the caller. When the plan has no
            // snapshot, nothing is emitted here.
            prepareSmartLoadPlan(permissions, requestedScopeKey, movementFilters, tab).snapshot?.let { onUpdate(it, false) }
        }
        // Only the query is trimmed, so "  bolt " is sent as "bolt". The sort values pass through
        // unchanged, and page and page size keep the request's defaults.
        val request = StockItemListRequest(query = itemSearchQuery.trim(), sortBy = itemSortField, sortOrder = itemSortDirection)
        // The final onUpdate runs only after syncModule returns. If it throws, the caller gets the
        // exception and no final update is sent, although the cached preview may already have been
        // shown.
        return syncModule(permissions, requestedScopeKey, movementFilters, request, forceServerSync).also { onUpdate(it, true) }
    }

    /**
     * Asks the server first and falls back to the cache. refresh is true for page 1 and also for
     * any page number of 0 or below.
     */
    suspend fun loadItemsPage(
        selectedScopeKey: String,
        overview: StockOverviewData,
        request: StockItemListRequest
    ): StockItemsPage = withContext(Dispatchers.IO) {
        // A store id that is not in the overview resolves to "__global__", so the page is loaded
        // for the global scope instead.
        val resolvedScopeKey = resolveScopeKey(selectedScopeKey, overview)
        // Cache fallback and image fetching keep their defaults (true), and the cached item rows
        // are not cleared first because replaceExistingCache stays false.
        loadItemsPageForScope(
            scopeKey = resolvedScopeKey,
            overview = overview,
            refresh = request.page <= 1,
            request = request
        )
    }

    suspend fun loadMovementPage(filters: StockMovementFilters): Pair<List<StockMovement>, Boolean> = withContext(Dispatchers.IO) {
        // The key includes limit and offset, so each page of each filter set is cached separately.
        val scopedMovementsKey = cacheMovementsKey(filters)
        val startedAtMs = AppDebugLogger.start(
            tag = TAG,
            action = "loadMovementPage",
            details = "filters=$scopedMovementsKey"
        )
        try {
            // Pages are never requested with refresh here, whatever the offset.
            val payload = api.getMovements(filters, refresh = false)
            // The raw payload is cached before parsing, so a later offline read of the same
            // filters gets exactly this response.
            cache(scopedMovementsKey, payload)
            StockPayloadParser.parseMovements(payload).also { parsed ->
                AppDebugLogger.success(
                    tag = TAG,
                    action = "loadMovementPage",
                    startedAt = startedAtMs,
                    details = "source=server | count=${parsed.first.size} | hasMore=${parsed.second}"
                )
            }
        } catch (error: IOException) {
            // A failure past the first page returns an empty page with hasMore = false. This ends
            // paging instead of serving cached first-page rows again at a later offset.
            if (filters.offset > 0) {
                AppDebugLogger.w(
                    tag = TAG,
                    message = "loadMovementPage fallback empty page | offset=${filters.offset} | ${AppDebugLogger.describe(error)}",
                    throwable = error
                )
                emptyList<StockMovement>() to false
            } else {
                // At offset 0 only the entry for the exact same filter key is used. For example, a
                // different date filter finds no entry and gives an empty list.
                val cached = readCache(scopedMovementsKey)
                if (cached != null) {
                    StockPayloadParser.parseMovements(cached.payload).also { parsed ->
                        AppDebugLogger.w(
                            tag = TAG,
                            message = "loadMovementPage fallback cache | count=${parsed.first.size} | hasMore=${parsed.second} | ${AppDebugLogger.describe(error)}",
                            throwable = error
                        )
                    }
                } else {
                    emptyList<StockMovement>() to false
                }
            }
        }
    }

    // Public stock actions: fetching the next manual article number, submitting a stock movement,
    // submitting a manual article with its entry (both queued locally when the network fails),
    // updating an article and reconciling a discrepancy.
    suspend fun getNextManualArticleNumber(): String = withContext(Dispatchers.IO) {
        // The tag literal matches TAG in the companion, so these log lines group with the rest of
        // the class.
        val startedAt = AppDebugLogger.start("StockRepository", "getNextManualArticleNumber")
        // On success the raw response replaces the cached value under "stock_manual_next_number".
        // On an IOException the last cached payload is used, or an empty payload when none was
        // ever cached, and extraction runs on whichever payload was chosen.
        val payload = try {
            api.getNextManualArticleNumber().also { raw ->
                cache("stock_manual_next_number", raw)
            }
        } catch (exception: IOException) {
            readCache("stock_manual_next_number")?.payload.orEmpty().also {
                AppDebugLogger.w("StockRepository", "getNextManualArticleNumber fallback cache | ${AppDebugLogger.describe(exception)}", exception)
            }
        }
        val extracted = StockPayloadParser.extractNextArticleNumber(payload)
        AppDebugLogger.success("StockRepository", "getNextManualArticleNumber", startedAt, "value=$extracted")
        extracted
    }

    suspend fun submitMovement(
        draft: StockMovementDraft,
        overview: StockOverviewData
    ): StockActionResult = withContext(Dispatchers.IO) {
        // Validation throws IllegalArgumentException with a user-facing message before any
        // logging, network call or queueing, so an invalid draft leaves no trace.
        validateMovementDraft(draft)
        val startedAt = AppDebugLogger.start(
            "StockRepository",
            "submitMovement",
            "type=${draft.type.name} | article=${draft.articleNumber} | quantity=${draft.quantity}"
        )
        // The same body is used for the live call and for the queued row, so a replay sends
        // exactly what was first attempted.
        val body = buildMovementBody(draft)
        try {
            val apiResult = api.createMovement(body)
            // A replay is scheduled even after a success, which gives rows queued earlier another
            // attempt now that the server has answered.
            StockReplayScheduler.enqueue(appContext)
            // A server-side queue flag takes precedence over the server's message; a blank message
            // is replaced with the default text.
            val message = when {
                apiResult.queuedOnServer -> "enregistre sur le serveur, synchro BINSA en attente"
                else -> apiResult.message.ifBlank { "mouvement enregistre" }
            }
            StockActionResult(message, queuedOnServer = apiResult.queuedOnServer).also { result ->
                AppDebugLogger.success("StockRepository", "submitMovement", startedAt, "source=server | queuedOnServer=${result.queuedOnServer}")
            }
        } catch (exception: ApiHttpException) {
            AppDebugLogger.failure("StockRepository", "submitMovement", startedAt, exception)
            throw exception
        } catch (exception: IOException) {
            // Order matters here: the row id from queuePendingAction becomes the queue id of the
            // synthetic movement, and the scheduler is asked to replay it later.
            val queueId = queuePendingAction(PendingStockActionType.MOVEMENT_CREATE, body)
            StockReplayScheduler.enqueue(appContext)
            // Store names are looked up only for display. An id that is not in the overview, or a
            // blank id, gives a null name.
            val sourceStore = overview.stores.firstOrNull { it.id == draft.sourceStoreId }
            val destinationStore = overview.stores.firstOrNull { it.id == draft.destinationStoreId }
            // The synthetic movement is also cached under "stock_pending_movement:<queueId>", so a
            // local record of the unsent movement exists beside the queued action.
            storeSyntheticPendingMovement(
                queueId = queueId,
                movement = StockPayloadParser.buildPendingMovementFromLocal(
                    queueId = queueId,
                    type = draft.type,
                    articleNumber = draft.articleNumber,
                    articleName = draft.articleName,
                    quantity = parseQuantity(draft.quantity),
                    sourceStoreId = draft.sourceStoreId.ifBlank { null },
                    sourceStoreName = sourceStore?.name,
                    destinationStoreId = draft.destinationStoreId.ifBlank { null },
                    destinationStoreName = destinationStore?.name,
                    createdAt = System.currentTimeMillis()
                )
            )
            StockActionResult("mouvement enregistre localement, en attente d'envoi", queuedLocally = true).also {
                AppDebugLogger.w("StockRepository", "submitMovement queued offline | queueId=$queueId | ${AppDebugLogger.describe(exception)}", exception)
            }
        }
    }

    suspend fun submitManualArticleWithEntry(
        draft: StockMovementDraft,
        overview: StockOverviewData
    ): StockActionResult = withContext(Dispatchers.IO) {
        // The same checks as submitMovement apply, plus the rules that the type is ENTRY and that
        // the article number and name are present.
        validateManualArticleDraft(draft)
        val startedAt = AppDebugLogger.start(
            "StockRepository",
            "submitManualArticleWithEntry",
            "article=${draft.articleDraft.articleNumber} | quantity=${draft.quantity} | store=${draft.sourceStoreId}"
        )
        // The body nests the entry and an article identity object; mergeLocalPendingMovements
        // reads those back from the queued payload.
        val body = buildManualArticleBody(draft)
        try {
            val apiResult = api.createManualArticle(body)
            StockReplayScheduler.enqueue(appContext)
            val message = when {
                apiResult.queuedOnServer -> "enregistre sur le serveur, synchro BINSA en attente"
                else -> apiResult.message.ifBlank { "article manuel enregistre" }
            }
            StockActionResult(message, queuedOnServer = apiResult.queuedOnServer).also { result ->
                AppDebugLogger.success("StockRepository", "submitManualArticleWithEntry", startedAt, "source=server | queuedOnServer=${result.queuedOnServer}")
            }
        } catch (exception: ApiHttpException) {
            AppDebugLogger.failure("StockRepository", "submitManualArticleWithEntry", startedAt, exception)
            throw exception
        } catch (exception: IOException) {
            // Queued as ARTICLE_CREATE_WITH_ENTRY, so replay calls createManualArticle with the
            // full body, not createMovement.
            val queueId = queuePendingAction(PendingStockActionType.ARTICLE_CREATE_WITH_ENTRY, body)
            StockReplayScheduler.enqueue(appContext)
            val sourceStore = overview.stores.firstOrNull { it.id == draft.sourceStoreId }
            // The local placeholder is always an ENTRY into the source store, with no destination,
            // whatever else the draft holds.
            storeSyntheticPendingMovement(
                queueId = queueId,
                movement = StockPayloadParser.buildPendingMovementFromLocal(
                    queueId = queueId,
                    type = StockMovementType.ENTRY,
                    articleNumber = draft.articleDraft.articleNumber,
                    articleName = draft.articleDraft.name,
                    quantity = parseQuantity(draft.quantity),
                    sourceStoreId = draft.sourceStoreId.ifBlank { null },
                    sourceStoreName = sourceStore?.name,
                    destinationStoreId = null,
                    destinationStoreName = null,
                    createdAt = System.currentTimeMillis()
                )
            )
            StockActionResult("article + entree enregistres localement, en attente d'envoi", queuedLocally = true).also {
                AppDebugLogger.w("StockRepository", "submitManualArticleWithEntry queued offline | queueId=$queueId | ${AppDebugLogger.describe(exception)}", exception)
            }
        }
    }

    suspend fun updateArticle(articleNumber: String, draft: JSONObject): StockActionResult = withContext(Dispatchers.IO) {
        runUpdateArticle(articleNumber, this@StockRepository, draft)
    }

    suspend fun reconcileDiscrepancy(discrepancyId: String, keepSource: String): StockActionResult = withContext(Dispatchers.IO) {
        ReconcileDiscrepancy(this@StockRepository, discrepancyId, keepSource)()
    }

    // Sends the pending stock actions to the server once, in order, and records each outcome in the local store.
    suspend fun replayPendingActionsOnce(): ReplayOutcome = withContext(Dispatchers.IO) {
        // Without an auth token, replay does nothing and reports Idle. Rows keep their status and
        // attempt counts.
        if (sessionManager.getAuthToken().isBlank()) {
            return@withContext ReplayOutcome.Idle
        }
        // Only PENDING rows are taken, in the order the DAO returns them; SYNCED and
        // BUSINESS_ERROR rows are never sent again.
        val pending = dao.getPendingActions("PENDING")
        if (pending.isEmpty()) {
            return@withContext ReplayOutcome.Completed
        }

        val start = AppDebugLogger.start("StockRepository", "replayPendingActionsOnce", "count=${pending.size}")
        pending.forEach { action ->
            val attempt = action.attemptCount + 1
            try {
                val payload = JSONObject(action.payload)
                // An action type name that no longer matches the enum becomes null through
                // runCatching instead of throwing.
                when (runCatching { PendingStockActionType.valueOf(action.actionType) }.getOrNull()) {
                    PendingStockActionType.MOVEMENT_CREATE -> api.createMovement(payload)
                    PendingStockActionType.ARTICLE_CREATE_WITH_ENTRY -> api.createManualArticle(payload)
                    // optString gives an empty string when the payload has no articleNumber, and
                    // that empty value is passed to the call.
                    PendingStockActionType.ARTICLE_UPDATE -> api.updateArticle(
                        payload.optString("articleNumber"),
                        payload
                    )
                    // An unknown type can never succeed, so the row becomes BUSINESS_ERROR and the
                    // loop goes on to the next row.
                    null -> {
                        dao.updatePendingActionState(
                            action.id,
                            "BUSINESS_ERROR",
                            System.currentTimeMillis(),
                            "Type d'action inconnu.",
                            attempt
                        )
                        AppDebugLogger.w(
                            "StockRepository",
                            "replay unknown action type | id=${action.id} | type=${action.actionType}"
                        )
                        return@forEach
                    }
                }
                // Reached only when the API call returned without throwing. The error text is
                // cleared.
                dao.updatePendingActionState(action.id, "SYNCED", System.currentTimeMillis(), "", attempt)
                AppDebugLogger.i(
                    "StockRepository",
                    "replay synced | id=${action.id} | type=${action.actionType} | attempts=$attempt"
                )
            } catch (error: ApiHttpException) {
                // Client errors other than 408 and 429 are treated as final. For example, 422
                // marks the row BUSINESS_ERROR and replay continues, while 429 or 503 keeps the
                // row PENDING and stops the whole pass.
                if (error.statusCode in 400..499 && error.statusCode !in setOf(408, 429)) {
                    dao.updatePendingActionState(
                        action.id,
                        "BUSINESS_ERROR",
                        System.currentTimeMillis(),
                        error.message,
                        attempt
                    )
                    AppDebugLogger.w(
                        "StockRepository",
                        "replay business error | id=${action.id} | type=${action.actionType} | status=${error.statusCode} | ${error.message}"
                    )
                } else {
                    dao.updatePendingActionState(action.id, "PENDING", System.currentTimeMillis(), error.message, attempt)
                    AppDebugLogger.w(
                        "StockRepository",
                        "replay retry needed | id=${action.id} | type=${action.actionType} | status=${error.statusCode} | ${error.message}",
                        error
                    )
                    // Stopping at the first retryable failure means later rows wait, so actions
                    // reach the server in the same order they were queued.
                    return@withContext ReplayOutcome.ShouldRetry
                }
            } catch (error: IOException) {
                // error.message can be null for an IOException, hence orEmpty before it is stored.
                dao.updatePendingActionState(action.id, "PENDING", System.currentTimeMillis(), error.message.orEmpty(), attempt)
                AppDebugLogger.w(
                    "StockRepository",
                    "replay retry needed | id=${action.id} | type=${action.actionType} | ${AppDebugLogger.describe(error)}",
                    error
                )
                return@withContext ReplayOutcome.ShouldRetry
            }
        }
        // Completed is reported even when some rows ended as BUSINESS_ERROR during this pass.
        AppDebugLogger.success("StockRepository", "replayPendingActionsOnce", start, "count=${pending.size}")

        ReplayOutcome.Completed
    }

    /**
     * Builds the snapshot only from local cache entries, with no network calls, so it always
     * reports OFFLINE_LOCAL and cacheOnly.
     */
    suspend fun loadCachedSnapshot(
        permissions: UserPermissions,
        selectedScopeKey: String,
        movementFilters: StockMovementFilters
    ): StockModuleSnapshot {
        val startNanos = AppDebugLogger.start(
            tag = "StockRepository",
            action = "loadCachedSnapshot",
            details = "scope=$selectedScopeKey | filters=${cacheMovementsKey(movementFilters)}"
        )
        // Without a cached overview, the overview has no stores, so resolveScopeKey below maps any
        // store id to "__global__".
        val overview = readCache(cacheKey = "stock_overview")
            ?.let { StockPayloadParser.parseOverview(it.payload) }
            ?: StockOverviewData()
        val resolvedScope = resolveScopeKey(selectedScopeKey, overview)
        // fetchMissing = false: only images already on disk are attached, and nothing is
        // downloaded.
        val selectedItems = imageCacheManager.decorateItems(
            items = readCachedItemsForScope(scopeKey = resolvedScope),
            fetchMissing = false
        )
        // The offset is reset so the snapshot always shows the first page; the cache key uses
        // offset 0 to match what loadMovementPage stored for that page.
        val normalizedFilters = movementFilters.copy(offset = 0)
        val movementCacheKey = cacheMovementsKey(normalizedFilters)
        // Falls back to the most recent movements cache entry of any filter set
        val movementsEntry = readCache(cacheKey = movementCacheKey)
            ?: dao.getLatestCacheEntryByPrefix("stock_movements:")
        // Movements and filter options are parsed from the same payload; the hasMore flag from
        // parseMovements is dropped here.
        val movementsResult = movementsEntry?.payload?.let { payload ->
            StockPayloadParser.parseMovements(payload).first to StockPayloadParser.parseMovementFilterOptions(payload)
        } ?: (emptyList<StockMovement>() to StockMovementFilterOptions())
        // Discrepancies are read only when the user has the errors option; otherwise the list
        // stays empty even if a cache entry exists.
        val discrepancies = if (permissions.adminAccess.stockOptions.errors) {
            readCache(cacheKey = "stock_discrepancies")
                ?.payload
                ?.let(StockPayloadParser::parseDiscrepancies)
                .orEmpty()
        } else {
            emptyList()
        }
        // Queued movements that have not been sent are merged in, so offline entries show up next
        // to the cached server rows.
        val localMovements = mergeLocalPendingMovements(movementsResult.first, overview)
        return StockModuleSnapshot(
            permissions = permissions,
            overview = overview,
            selectedItems = selectedItems,
            movements = localMovements,
            movementFilterOptions = movementsResult.second,
            discrepancies = discrepancies,
            status = StockSyncStatus(
                state = StockSyncState.OFFLINE_LOCAL,
                message = "connexion impossible, mode local actif"
            ),
            cacheOnly = true
        ).also { snapshot ->
            AppDebugLogger.success(
                tag = "StockRepository",
                action = "loadCachedSnapshot",
                startedAt = startNanos,
                details = "scope=${resolvedScope} | items=${snapshot.selectedItems.size} | movements=${snapshot.movements.size} | discrepancies=${snapshot.discrepancies.size}"
            )
        }
    }

    /**
     * Loads a scope's whole item list in one call (no request object). Its raw payload is cached
     * under the scope key and its parsed rows replace that scope's cached rows.
     */
    suspend fun loadItemsForScope(
        scopeKey: String,
        overview: StockOverviewData,
        refresh: Boolean,
        allowCacheFallback: Boolean,
        fetchMissingImages: Boolean
    ): List<StockItem> {
        val startNanos = AppDebugLogger.start(
            tag = "StockRepository",
            action = "loadItemsForScope",
            details = "scope=$scopeKey | refresh=$refresh | allowCacheFallback=$allowCacheFallback | fetchMissingImages=$fetchMissingImages"
        )
        val cacheKey = cacheItemsKey(scopeKey = scopeKey)
        // For a store scope, the store's name from the overview is passed to the parser as a
        // fallback store name for the items.
        val scopeLabel = overview.stores.firstOrNull { store -> store.id == scopeKey }?.name
        val rawPayload = try {
            // "__global__" is the sentinel scope for all stores; any other value is treated as a
            // store id.
            val payload = if (scopeKey == "__global__") {
                api.getGlobalItems(refresh = refresh)
            } else {
                api.getStoreItems(storeId = scopeKey, refresh = refresh)
            }
            // The raw payload is stored under "stock_items_global" or "stock_items_store:<id>",
            // separately from the item rows written below.
            cache(cacheKey = cacheKey, payload = payload)
            payload
        } catch (apiError: ApiHttpException) {
            AppDebugLogger.failure(
                tag = "StockRepository",
                action = "loadItemsForScope",
                throwable = apiError,
                startedAt = startNanos,
                details = "scope=$scopeKey"
            )
            throw apiError
        } catch (error: IOException) {
            AppDebugLogger.w(
                tag = "StockRepository",
                message = "loadItemsForScope remote unavailable | scope=$scopeKey | ${AppDebugLogger.describe(error)}",
                throwable = error
            )
            null
        }
        if (rawPayload != null) {
            val parsedItems = if (scopeKey == "__global__") {
                StockPayloadParser.parseItems(rawPayload)
            } else {
                StockPayloadParser.parseItems(
                    payload = rawPayload,
                    fallbackStoreId = scopeKey,
                    fallbackStoreName = scopeLabel
                )
            }
            // The default replaceExisting = true deletes the scope's old rows first, so items
            // removed on the server also leave the cache.
            cacheItemsForScope(scopeKey = scopeKey, items = parsedItems)
            return imageCacheManager.decorateItems(
                items = parsedItems,
                fetchMissing = fetchMissingImages
            ).also { result ->
                AppDebugLogger.success(
                    tag = "StockRepository",
                    action = "loadItemsForScope",
                    startedAt = startNanos,
                    details = "scope=$scopeKey | count=${result.size} | source=server"
                )
            }
        }

        // With no server data and no fallback allowed, the result is an empty list, the same as a
        // store that really has no items.
        if (!allowCacheFallback) {
            AppDebugLogger.w(
                tag = "StockRepository",
                message = "loadItemsForScope empty payload | scope=$scopeKey | usedCache=false"
            )
            return emptyList()
        }

        // Cached rows are served with images already on disk only (fetchMissing = false), whatever
        // fetchMissingImages says.
        val fallback = imageCacheManager.decorateItems(
            items = readCachedItemsForScope(scopeKey = scopeKey),
            fetchMissing = false
        )
        AppDebugLogger.success(
            tag = "StockRepository",
            action = "loadItemsForScope",
            startedAt = startNanos,
            details = "scope=$scopeKey | count=${fallback.size} | source=cache"
        )
        return fallback
    }

    suspend fun loadAllItemsPagesForScope(
        scopeKey: String,
        overview: StockOverviewData,
        refresh: Boolean,
        allowCacheFallback: Boolean = true,
        fetchMissingImages: Boolean = true
    ): List<StockItem> {
        val startMs = AppDebugLogger.start(
            TAG,
            "loadAllItemsPagesForScope",
            "scope=$scopeKey | refresh=$refresh"
        )
        // Items from every page are gathered here in page order, before deduplication.
        val allItems = mutableListOf<StockItem>()
        // Pages are numbered from 1, matching the request's page field.
        var nextPage = 1

        while (true) {
            // Only the first page may force a refresh. Any page may fall back to the local cache:
            // once page 1 came from the server, the cache holds just the pages read since, so a
            // later failure ends the loop.
            val page = loadItemsPageForScope(
                scopeKey = scopeKey,
                overview = overview,
                refresh = refresh && nextPage == 1,
                allowCacheFallback = allowCacheFallback,
                fetchMissingImages = fetchMissingImages,
                request = StockItemListRequest(
                    nextPage,
                    100,
                    "",
                    "articleNumber",
                    "asc",
                    "all"
                ),
                replaceExistingCache = nextPage == 1
            )
            allItems += page.items
            // An empty page also stops the loop, so a server that keeps reporting more pages while
            // returning none cannot make the loop run forever. For example, 250 items at 100 per
            // page read pages 1 to 3 when page 3 reports no next page.
            if (!page.canLoadMore || page.items.isEmpty()) {
                // An article and store pair seen on several pages is kept once, at its first
                // position; items without a store id are keyed with an empty store part.
                val deduplicated = allItems
                    .distinctBy { "${it.articleNumber}|${it.storeId.orEmpty()}" }
                AppDebugLogger.success(
                    TAG,
                    "loadAllItemsPagesForScope",
                    startMs,
                    "scope=$scopeKey | count=${deduplicated.size} | pages=${nextPage}"
                )
                return deduplicated
            }
            nextPage += 1
        }
    }

    internal suspend fun loadItemsPageForScope(
        scopeKey: String,
        overview: StockOverviewData,
        refresh: Boolean,
        allowCacheFallback: Boolean = true,
        fetchMissingImages: Boolean = true,
        request: StockItemListRequest? = null,
        replaceExistingCache: Boolean = false
    ): StockItemsPage {
        // Without a request, the full scope list is wrapped as a single page whose counts all
        // equal the list size.
        if (request == null) {
            val items = loadItemsForScope(
                scopeKey = scopeKey,
                overview = overview,
                refresh = refresh,
                allowCacheFallback = allowCacheFallback,
                fetchMissingImages = fetchMissingImages
            )
            return StockItemsPage(
                items,
                PaginationInfo.singlePage(items.size),
                items.size,
                items.size
            )
        }

        val startMs = AppDebugLogger.start(
            TAG,
            "loadItemsPageForScope",
            "scope=$scopeKey | refresh=$refresh | page=${request.page} | pageSize=${request.pageSize} | query=${request.query}"
        )
        // The base key is the same one loadItemsForScope uses; the page key below extends it.
        val cacheKey = cacheItemsKey(scopeKey)
        val fallbackStoreName = overview.stores.find { it.id == scopeKey }?.name
        val remotePayload = try {
            val response = if (scopeKey != "__global__") {
                api.getStoreItems(scopeKey, refresh, request)
            } else {
                api.getGlobalItems(refresh, request)
            }
            // Every request field is part of the key. For example, page 2 of 100 for store 12
            // sorted by articleNumber ascending with an empty query gives
            // "stock_items_store:12:page:2:100::articleNumber:asc:all".
            cache("$cacheKey:page:${request.page}:${request.pageSize}:${request.query}:${request.sortBy}:${request.sortOrder}:${request.resiliation}", response)
            response
        } catch (error: ApiHttpException) {
            AppDebugLogger.failure(TAG, "loadItemsPageForScope", startMs, error, "scope=$scopeKey")
            throw error
        } catch (error: IOException) {
            AppDebugLogger.w(TAG, "loadItemsPageForScope remote unavailable | scope=$scopeKey | ${AppDebugLogger.describe(error)}", error)
            null
        }

        if (remotePayload != null) {
            val page = if (scopeKey == "__global__") {
                StockPayloadParser.parseItemsPage(remotePayload)
            } else {
                StockPayloadParser.parseItemsPage(remotePayload, scopeKey, fallbackStoreName)
            }
            // The scope's existing rows are deleted first only when replaceExistingCache is true,
            // which loadAllItemsPagesForScope sets for page 1 only; calls from loadItemsPage leave
            // it false.
            cacheItemsForScope(
                scopeKey = scopeKey,
                items = page.items,
                replaceExisting = replaceExistingCache
            )
            val decorated = page.copy(
                items = imageCacheManager.decorateItems(
                    page.items,
                    fetchMissingImages
                )
            )
            AppDebugLogger.success(
                TAG,
                "loadItemsPageForScope",
                startMs,
                "scope=$scopeKey | count=${decorated.items.size}/${decorated.filteredItemsCount} | source=server | hasNext=${decorated.canLoadMore}"
            )
            return decorated
        }

        if (!allowCacheFallback) {
            AppDebugLogger.w(TAG, "loadItemsPageForScope empty payload | scope=$scopeKey | usedCache=false")
            // The default empty page is returned, with no cached rows read.
            return StockItemsPage()
        }

        // Offline paging works on the cached rows of the scope and applies the same query and sort
        // locally. Unknown sort fields fall back to article number, and any direction other than
        // desc becomes ascending.
        val cachedItems = readCachedItemsForScope(scopeKey)
        val filtered = StockPayloadParser.filterAndSortItems(
            cachedItems,
            request.query,
            request.sortBy.toStockSortOption(),
            request.sortOrder.toStockSortDirection()
        )
        // The page size is clamped to 50..300 and the requested page's slice is returned. For
        // example, 20 takes 50 items a page and 500 takes 300.
        val pageSize = request.pageSize.coerceIn(50, 300)
        // A page of 0 or below is treated as page 1. For example, 230 cached matches, page 2 and
        // page size 100 return rows 100 to 199, and hasNextPage is true because 230 > 200.
        val page = request.page.coerceAtLeast(1)
        val paged = filtered.drop((page - 1) * pageSize).take(pageSize)
        val decorated = imageCacheManager.decorateItems(paged, false)
        // Both counts are set to the slice size, not to the total number of matches, which is
        // reported only in PaginationInfo.totalRows.
        return StockItemsPage(
            decorated,
            PaginationInfo(page = page, pageSize = pageSize, totalRows = filtered.size, hasNextPage = filtered.size > page * pageSize),
            decorated.size,
            decorated.size
        ).also {
            AppDebugLogger.success(TAG, "loadItemsPageForScope", startMs, "scope=$scopeKey | count=${decorated.size} | source=cache")
        }
    }

    /**
     * Derives per-store quantities for one article directly from cached store payloads.
     */
    internal suspend fun deriveArticleStoresFromCachedScopes(
        articleNumber: String,
        overview: StockOverviewData?
    ): List<StockArticleStoreShare> {
        // A blank article number returns at once, without reading any cache.
        if (articleNumber.isBlank()) return emptyList()

        // The caller's overview wins; otherwise the cached overview is used; otherwise an empty
        // overview gives an empty result, because there are no stores to check.
        val cachedOverview = overview
            ?: readCache("stock_overview")?.payload?.let(StockPayloadParser::parseOverview)
            ?: StockOverviewData()

        // One cached-row read per store. The article number is matched without regard to case and
        // only the first match counts; stores without the article are left out. The result is
        // sorted by store name.
        return cachedOverview.stores
            .mapNotNull { store ->
                val quantity = readCachedItemsForScope(store.id).firstOrNull { item ->
                    item.articleNumber.equals(articleNumber, ignoreCase = true)
                }?.quantity ?: return@mapNotNull null

                StockArticleStoreShare(
                    storeId = store.id,
                    storeName = store.name,
                    quantity = quantity
                )
            }
            .sortedBy { it.storeName }
    }

    internal suspend fun loadDiscrepanciesWithFallback(permissions: UserPermissions, refresh: Boolean): List<StockDiscrepancy> {
        // Without the errors permission, nothing is fetched or read from the cache.
        if (!permissions.adminAccess.stockOptions.errors) {
            return emptyList()
        }
        val startedAtMillis = AppDebugLogger.start(
            tag = "StockRepository",
            action = "loadDiscrepanciesWithFallback"
        )
        // Shared by both catch branches: the cached discrepancies are returned, or an empty list
        // when none were cached.
        suspend fun fallback(error: Throwable): List<StockDiscrepancy> {
            val cachedPayload = readCache("stock_discrepancies")?.payload
            val items = cachedPayload?.let(StockPayloadParser::parseDiscrepancies).orEmpty()
            AppDebugLogger.w(
                tag = "StockRepository",
                message = "loadDiscrepanciesWithFallback fallback cache | count=${items.size} | ${AppDebugLogger.describe(error)}",
                error
            )
            return items
        }

        return try {
            val payload = api.getDiscrepancies(refresh)
            // The raw payload replaces the cached value before parsing, so the next fallback reads
            // this response.
            cache("stock_discrepancies", payload)
            StockPayloadParser.parseDiscrepancies(payload).also { items ->
                AppDebugLogger.success(
                    tag = "StockRepository",
                    action = "loadDiscrepanciesWithFallback",
                    startedAt = startedAtMillis,
                    details = "source=server | count=${items.size}"
                )
            }
        } catch (error: ApiHttpException) {
            // A 401 is always rethrown, while every other HTTP status falls back to the cache, as
            // a network failure does.
            if (error.statusCode == 401) {
                throw error
            }
            fallback(error)
        } catch (error: IOException) {
            fallback(error)
        }
    }

    /**
     * Starts the shared image warmup unless one is already running.
     * Returns true when a new warmup job was launched.
     */
    private fun enqueueFullImageWarmup(scopedItems: Map<String, List<StockItem>>): Boolean {
        // Locking on the class object, together with the job held in the companion, allows at most
        // one warmup across all repository instances.
        synchronized(StockRepository::class.java) {
            val runningJob = globalImageWarmupJob
            // A job that has finished or was cancelled counts as not running and is replaced.
            if (runningJob == null || !runningJob.isActive) {
                // Candidates are built inside the launched job on the IO scope, so the caller does
                // not wait for the list to be built.
                globalImageWarmupJob = backgroundScope.launch {
                    warmImageCandidates(buildImageWarmupCandidates(scopedItems))
                }
                return true
            }
            AppDebugLogger.i("StockRepository", "enqueueFullImageWarmup skipped | reason=already_running")
        }
        return false
    }

    /**
     * Gives a readable scope label: "global", the store name, or the raw id when the store is not
     * in the overview.
     */
    internal fun describeScopeForSync(scopeKey: String, overview: StockOverviewData): String {
        if (scopeKey == "__global__") {
            return "global"
        }
        return overview.stores.firstOrNull { it.id == scopeKey }?.name ?: scopeKey
    }

    /**
     * Collects items that have image sources, keeping one item per distinct set of sources
     * (or per article and store when the joined sources are blank).
     */
    internal fun buildImageWarmupCandidates(scopedItems: Map<String, List<StockItem>>): List<StockItem> {
        // Items from every scope are flattened first, so an image that appears under both the
        // global scope and a store scope is warmed once. For example, two items sharing the
        // sources "a|b" yield one candidate.
        return scopedItems.values
            .flatten()
            .filter { imageSourcesForCache(it).isNotEmpty() }
            .distinctBy { item ->
                val sourcesKey = imageSourcesForCache(item).joinToString("|")
                if (sourcesKey.isBlank()) {
                    "${item.articleNumber}|${item.storeId.orEmpty()}"
                } else {
                    sourcesKey
                }
            }
    }

    /**
     * Decorates each candidate through the image cache and returns how many ended up with
     * a cached image or an inline data image.
     */
    internal suspend fun warmImageCandidates(
        imageCandidates: List<StockItem>,
        onProgress: (Int, Int) -> Unit = { _, _ -> }
    ): Int {
        // An empty list returns 0 without calling onProgress.
        if (imageCandidates.isEmpty()) {
            return 0
        }
        var warmedCount = 0
        // Candidates are decorated one by one with fetching enabled, so images are downloaded in
        // sequence, not in parallel.
        imageCandidates.forEachIndexed { index, item ->
            val decorated = imageCacheManager.decorateItem(item, true)
            // An item counts as warmed when it has a cached file path or an inline data image,
            // whether or not this pass downloaded it.
            if (decorated.cachedImagePath.isNotBlank() || decorated.imageUrl.startsWith("data:image/")) {
                warmedCount++
            }
            // Progress is reported after each item as a 1-based count over the total, for example
            // (3, 10) after the third of ten.
            onProgress(index + 1, imageCandidates.size)
        }
        return warmedCount
    }

    private suspend fun cacheItemsForScope(
        scopeKey: String,
        items: List<StockItem>,
        replaceExisting: Boolean = true
    ) {
        // One timestamp is shared by the whole batch, so all rows written together carry the same
        // updatedAt.
        val cachedAt = System.currentTimeMillis()
        if (replaceExisting) {
            // The deletion comes before the empty check, so an empty list with replaceExisting =
            // true clears the scope's cached rows.
            dao.deleteItemsForScope(scopeKey)
        }
        if (items.isEmpty()) return

        // Lists are stored as JSON array strings. imageUrlsJson holds the normalised sources from
        // imageSourcesForCache, not the raw imageUrls.
        val entities = items.map { item ->
            StockItemCacheEntity(
                scopeKey = scopeKey,
                articleNumber = item.articleNumber,
                name = item.name,
                quantity = item.quantity,
                minimumQuantity = item.minimumQuantity,
                purchasePrice = item.purchasePrice,
                salePrice = item.salePrice,
                lastPrice = item.lastPrice,
                zone = item.zone,
                shelf = item.shelf,
                family = item.family,
                subFamily = item.subFamily,
                description = item.description,
                referencesJson = JSONArray(item.references).toString(),
                imageUrl = item.imageUrl,
                imageUrlsJson = JSONArray(imageSourcesForCache(item)).toString(),
                storeId = item.storeId,
                storeName = item.storeName,
                discrepancy = item.discrepancy,
                updatedAt = cachedAt
            )
        }
        dao.upsertItems(entities)
    }

    /**
     * The reverse of cacheItemsForScope. imageUrls comes from the normalised list, so a single
     * imageUrl item reads back with that URL in imageUrls too.
     */
    internal suspend fun readCachedItemsForScope(scopeKey: String): List<StockItem> =
        dao.getItemsForScope(scopeKey).map { entity ->
            StockItem(
                articleNumber = entity.articleNumber,
                name = entity.name,
                quantity = entity.quantity,
                minimumQuantity = entity.minimumQuantity,
                purchasePrice = entity.purchasePrice,
                salePrice = entity.salePrice,
                lastPrice = entity.lastPrice,
                zone = entity.zone,
                shelf = entity.shelf,
                family = entity.family,
                subFamily = entity.subFamily,
                description = entity.description,
                references = parseReferences(entity.referencesJson),
                imageUrl = entity.imageUrl,
                imageUrls = parseReferences(entity.imageUrlsJson),
                storeId = entity.storeId,
                storeName = entity.storeName,
                discrepancy = entity.discrepancy
            )
        }

    private fun parseReferences(raw: String): List<String> {
        // A blank value, malformed JSON or a failure while reading gives an empty list, and blank
        // entries are dropped. For example, ["A","",  "B"] gives [A, B].
        if (raw.isBlank()) return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    array.optString(index).takeIf { it.isNotBlank() }?.let(::add)
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Takes imageUrls when there are any, and otherwise the single imageUrl. Each value is
     * trimmed, blanks are removed and duplicates are dropped. For example, [" a ", "a", ""] gives
     * ["a"].
     */
    internal fun imageSourcesForCache(item: StockItem): List<String> =
        buildList {
            if (item.imageUrls.isNotEmpty()) {
                addAll(item.imageUrls)
            } else {
                add(item.imageUrl)
            }
        }
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()

    /**
     * Writes only store ids and names plus the server message, so a payload built from it keeps no
     * other overview fields.
     */
    internal fun buildOverviewSummaryPayload(overview: StockOverviewData): String {
        return JSONObject().apply {
            put(
                "stores",
                JSONArray().apply {
                    overview.stores.forEach { store ->
                        put(
                            JSONObject()
                                .put("id", store.id)
                                .put("name", store.name)
                        )
                    }
                }
            )
            put("message", overview.serverMessage)
        }.toString()
    }

    /**
     * Each write stamps the current time as updatedAt; the "stock_movements:" prefix lookup in
     * loadCachedSnapshot works through these entries.
     */
    internal suspend fun cache(cacheKey: String, payload: String) {
        dao.upsertCacheEntry(
            StockCacheEntryEntity(
                cacheKey = cacheKey,
                payload = payload,
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    internal suspend fun readCache(cacheKey: String): StockCacheEntryEntity? = dao.getCacheEntry(cacheKey)

    /**
     * A new row starts as PENDING with no attempts and no error. The generated id is returned and
     * becomes the queue id used in the synthetic movement and its cache key.
     */
    private suspend fun queuePendingAction(
        actionType: PendingStockActionType,
        payload: JSONObject
    ): Long {
        val id = dao.insertPendingAction(
            PendingStockActionEntity(
                actionType = actionType.name,
                payload = payload.toString(),
                status = "PENDING",
                createdAt = System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis(),
                attemptCount = 0,
                errorMessage = ""
            )
        )
        AppDebugLogger.i(
            TAG,
            "queuePendingAction | id=$id | type=${actionType.name} | payloadBytes=${payload.toString().length}"
        )
        return id
    }

    /**
     * Stored as a raw JSON cache entry under "stock_pending_movement:<queueId>", with localQueueId
     * linking it back to the queued action row.
     */
    private suspend fun storeSyntheticPendingMovement(queueId: Long, movement: StockMovement) {
        cache(
            cacheKey = cachePendingMovementKey(queueId),
            payload = JSONObject()
                .put("id", movement.id)
                .put("type", movement.type.name)
                .put("articleNumber", movement.articleNumber)
                .put("articleName", movement.articleName)
                .put("quantity", movement.quantity)
                .put("sourceStoreId", movement.sourceStoreId)
                .put("sourceStoreName", movement.sourceStoreName)
                .put("destinationStoreId", movement.destinationStoreId)
                .put("destinationStoreName", movement.destinationStoreName)
                .put("createdAt", movement.createdAt)
                .put("localQueueId", queueId)
                .toString()
        )
    }

    /**
     * Local movements are rebuilt from the PENDING action rows themselves, not from the synthetic
     * cache entries, so a row that was replayed (SYNCED) or refused (BUSINESS_ERROR) drops out of
     * this list.
     */
    internal suspend fun mergeLocalPendingMovements(
        serverMovements: List<StockMovement>,
        overview: StockOverviewData,
    ): List<StockMovement> {
        // Rows with an unknown type, and ARTICLE_UPDATE rows (the else branch), produce no
        // movement.
        val local = dao.getPendingActions("PENDING").mapNotNull { entity ->
            val action = runCatching { PendingStockActionType.valueOf(entity.actionType) }.getOrNull() ?: return@mapNotNull null
            when (action) {
                PendingStockActionType.MOVEMENT_CREATE -> {
                    // Store names are resolved against the overview given now, so they follow the
                    // latest store names, not those in use when the action was queued.
                    val payload = JSONObject(entity.payload)
                    StockPayloadParser.buildPendingMovementFromLocal(
                        queueId = entity.id,
                        type = StockMovementType.fromRaw(payload.optString("type")),
                        articleNumber = payload.optString("articleNumber"),
                        articleName = payload.optString("articleName"),
                        quantity = payload.optDouble("quantity", 0.0),
                        sourceStoreId = payload.optString("sourceStoreId").takeIf { it.isNotBlank() },
                        sourceStoreName = payload.optString("sourceStoreId").takeIf { it.isNotBlank() }
                            ?.let { id -> overview.stores.firstOrNull { it.id == id }?.name },
                        destinationStoreId = payload.optString("destinationStoreId").takeIf { it.isNotBlank() },
                        destinationStoreName = payload.optString("destinationStoreId").takeIf { it.isNotBlank() }
                            ?.let { id -> overview.stores.firstOrNull { it.id == id }?.name },
                        createdAt = entity.createdAt,
                    )
                }
                PendingStockActionType.ARTICLE_CREATE_WITH_ENTRY -> {
                    val root = JSONObject(entity.payload)
                    // When the nested article object is missing, the root payload is read for the
                    // article number and name instead.
                    val article = root.optJSONObject("article") ?: root
                    // Article identity comes from the nested object, quantity and store from the root payload
                    StockPayloadParser.buildPendingMovementFromLocal(
                        queueId = entity.id,
                        type = StockMovementType.ENTRY,
                        articleNumber = article.optString("articleNumber"),
                        articleName = article.optString("name"),
                        quantity = root.optDouble("quantity", 0.0),
                        sourceStoreId = root.optString("storeId").takeIf { it.isNotBlank() },
                        sourceStoreName = root.optString("storeId").takeIf { it.isNotBlank() }
                            ?.let { id -> overview.stores.firstOrNull { it.id == id }?.name },
                        destinationStoreId = null,
                        destinationStoreName = null,
                        createdAt = entity.createdAt,
                    )
                }
                else -> null
            }
        }
        // Local movements come first, so when an id appears in both lists, distinctBy keeps the
        // local copy. The result is sorted newest first.
        return (local + serverMovements)
            .distinctBy { it.id }
            .sortedByDescending { it.createdAt }
    }

    /**
     * Builds a one-line summary of a queued payload. For example, a MOVEMENT_CREATE row gives
     * "ENTRY | A123 | 2.0". Malformed JSON or an unknown type name returns the raw action type
     * instead.
     */
    internal fun summarizePendingPayload(entity: PendingStockActionEntity): String {
        return runCatching {
            val json = JSONObject(entity.payload)
            when (PendingStockActionType.valueOf(entity.actionType)) {
                PendingStockActionType.MOVEMENT_CREATE -> {
                    "${json.optString("type")} | ${json.optString("articleNumber")} | ${json.optDouble("quantity", 0.0)}"
                }
                PendingStockActionType.ARTICLE_CREATE_WITH_ENTRY -> {
                    val article = json.optJSONObject("article") ?: json
                    "ARTICLE | ${article.optString("articleNumber")} | ${article.optString("name")}"
                }
                PendingStockActionType.ARTICLE_UPDATE -> {
                    "UPDATE | ${json.optString("articleNumber")}"
                }
            }
        }.getOrElse { entity.actionType }
    }

    private fun validateMovementDraft(draft: StockMovementDraft) {
        // Quantity is checked first, so a draft that has both a bad quantity and no article number
        // reports the quantity error.
        require(parseQuantity(draft.quantity) > 0.0) { "Quantite invalide." }
        require(draft.articleNumber.isNotBlank()) { "Article requis." }
        // Types other than ENTRY, EXIT and TRANSFER need no store id.
        when (draft.type) {
            StockMovementType.ENTRY -> require(draft.sourceStoreId.isNotBlank()) { "Magasin requis." }
            StockMovementType.EXIT -> require(draft.sourceStoreId.isNotBlank()) { "Magasin source requis." }
            StockMovementType.TRANSFER -> {
                require(draft.sourceStoreId.isNotBlank()) { "Magasin source requis." }
                require(draft.destinationStoreId.isNotBlank()) { "Magasin destination requis." }
            }
            else -> Unit
        }
    }

    private fun validateManualArticleDraft(draft: StockMovementDraft) {
        // Only ENTRY drafts can create an article; the entry always goes into the source store.
        require(draft.type == StockMovementType.ENTRY) { "Le mode nouvel article n'est disponible que pour ENTRY." }
        require(draft.sourceStoreId.isNotBlank()) { "Magasin requis." }
        require(parseQuantity(draft.quantity) > 0.0) { "Quantite invalide." }
        require(draft.articleDraft.articleNumber.isNotBlank()) { "Numero d'article requis." }
        require(draft.articleDraft.name.isNotBlank()) { "Nom d'article requis." }
    }

    /**
     * The source store is sent both as storeId and as sourceStoreId. A blank destination is sent
     * as an empty string, not left out.
     */
    private fun buildMovementBody(draft: StockMovementDraft): JSONObject {
        return JSONObject()
            .put("type", draft.type.name)
            .put("articleNumber", draft.articleNumber)
            .put("articleName", draft.articleName)
            .put("quantity", parseQuantity(draft.quantity))
            .put("storeId", draft.sourceStoreId)
            .put("sourceStoreId", draft.sourceStoreId)
            .put("destinationStoreId", draft.destinationStoreId)
    }

    private fun buildManualArticleBody(draft: StockMovementDraft): JSONObject {
        val article = draft.articleDraft
        // References may be separated by commas or semicolons, and empty pieces are dropped. For
        // example, "A, B;;C" gives [A, B, C].
        val references = article.references
            .split(",", ";")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        return JSONObject()
            .put("articleNumber", article.articleNumber)
            .put("name", article.name)
            .put("purchasePrice", article.purchasePrice.toDoubleOrNull())
            .put("salePrice", article.salePrice.toDoubleOrNull())
            .put("lastPrice", article.lastPrice.toDoubleOrNull())
            .put("references", JSONArray(references))
            .put("minimumQuantity", article.minimumQuantity.toDoubleOrNull())
            .put("stockMini", article.minimumQuantity.toDoubleOrNull())
            .put("zone", article.zone)
            .put("shelf", article.shelf)
            .put("family", article.family)
            .put("subFamily", article.subFamily)
            .put("description", article.description)
            .put("storeId", draft.sourceStoreId)
            .put("quantity", parseQuantity(draft.quantity))
            .put(
                "entry",
                JSONObject()
                    .put("type", "ENTRY")
                    .put("storeId", draft.sourceStoreId)
                    .put("quantity", parseQuantity(draft.quantity)),
            )
            .put(
                "article",
                JSONObject()
                    .put("articleNumber", article.articleNumber)
                    .put("name", article.name),
            )
    }

    /**
     * A comma decimal separator is accepted, so " 2,5 " gives 2.5. Text that is not a number gives
     * 0.0, which the validators reject.
     */
    private fun parseQuantity(raw: String): Double {
        return raw.trim().replace(",", ".").toDoubleOrNull() ?: 0.0
    }

    internal fun resolveScopeKey(
        selectedScopeKey: String,
        overview: StockOverviewData,
    ): String {
        if (selectedScopeKey == "__global__") return "__global__"
        // Returns the store's own id when it is found in the overview. An unknown id, or any id
        // when the overview has no stores, gives "__global__".
        return overview.stores.firstOrNull { it.id == selectedScopeKey }?.id ?: "__global__"
    }

    internal fun cacheItemsKey(scopeKey: String): String {
        // These keys hold the raw list payloads; the per-page keys in loadItemsPageForScope extend
        // them.
        return if (scopeKey == "__global__") "stock_items_global" else "stock_items_store:$scopeKey"
    }

    internal fun cacheMovementsKey(filters: StockMovementFilters): String {
        // Fields are joined with "|" after a prefix that ends in a colon, for example
        // "stock_movements:|50|0|...". That prefix is what the latest-entry lookup in
        // loadCachedSnapshot matches.
        return listOf(
            "stock_movements:",
            filters.limit,
            filters.offset,
            filters.date,
            filters.type,
            filters.store,
            filters.technician,
            filters.query,
        ).joinToString("|")
    }

    internal fun cacheArticleStoresKey(articleNumber: String): String = "stock_article_stores:$articleNumber"

    /**
     * Matches the key written by storeSyntheticPendingMovement for each queued action id.
     */
    private fun cachePendingMovementKey(pendingActionId: Long): String = "stock_pending_movement:$pendingActionId"

    private fun String.toStockSortOption(): StockItemSortOption {
        // Maps the server-side sort field names to local sort options. Any unrecognised or blank
        // value sorts by article number.
        return when (trim()) {
            "articleName" -> StockItemSortOption.NAME
            "storageLocation" -> StockItemSortOption.STORE
            "quantityInStock" -> StockItemSortOption.QUANTITY
            else -> StockItemSortOption.ARTICLE_NUMBER
        }
    }

    private fun String.toStockSortDirection(): StockSortDirection {
        // Only "desc", in any letter case and after trimming, gives DESC; every other value gives
        // ascending order.
        return if (trim().equals("desc", ignoreCase = true)) StockSortDirection.DESC else StockSortDirection.ASC
    }

    companion object {
        private const val TAG = "StockRepository"

        /**
         * Held in the companion so every repository instance shares one warmup job; it is read and
         * written under the class lock in enqueueFullImageWarmup.
         */
        @Volatile
        private var globalImageWarmupJob: Job? = null
    }
}
