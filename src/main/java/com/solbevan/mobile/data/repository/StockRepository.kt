package com.solbevan.mobile.data.repository

import android.content.Context
import com.solbevan.mobile.data.local.stock.StockDatabase
import com.solbevan.mobile.data.remote.StockApiService
import com.solbevan.mobile.data.remote.StockItemListRequest
import com.solbevan.mobile.domain.model.PendingStockAction
import com.solbevan.mobile.domain.model.StockArticleDetail
import com.solbevan.mobile.domain.model.StockItem
import com.solbevan.mobile.domain.model.StockItemsPage
import com.solbevan.mobile.domain.model.StockModuleSnapshot
import com.solbevan.mobile.domain.model.StockMovement
import com.solbevan.mobile.domain.model.StockMovementFilters
import com.solbevan.mobile.domain.model.StockMovementType
import com.solbevan.mobile.domain.model.StockOverviewData
import com.solbevan.mobile.domain.model.StockTab
import com.solbevan.mobile.domain.model.UserPermissions
import com.solbevan.mobile.presentation.shared.SessionManager
import com.solbevan.mobile.util.AppDebugLogger
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class StockRepository(
    context: Context,
    private val sessionManager: SessionManager = SessionManager(context.applicationContext)
) {
    private val appContext = context.applicationContext
    private val dao = StockDatabase.getInstance(appContext).stockDao()
    private val api = StockApiService(sessionManager)
    private val preferencesManager = StockPreferencesManager(appContext)
    private val imageCacheManager = StockImageCacheManager(appContext, sessionManager)
    /**
     * SupervisorJob lets a failing child end without cancelling its siblings. Work launched here
     * is not tied to the caller's coroutine and keeps running after the caller returns.
     */
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun getUiPreferences(): StockUiPreferences = preferencesManager.getPreferences()

    fun saveUiPreferences(preferences: StockUiPreferences) {
        preferencesManager.savePreferences(preferences)
    }

    suspend fun prepareSmartLoadPlan(
        permissions: UserPermissions,
        selectedScopeKey: String,
        movementFilters: StockMovementFilters,
        selectedTab: StockTab
    ): StockSmartLoadPlan = withContext(Dispatchers.IO) {
        val overview = readCache(CACHE_OVERVIEW)
            ?.let { StockPayloadParser.parseOverviewEnvelope(it.payload) }
        // Without a cached overview, the caller's key is used as given.
        val effectiveScopeKey = overview?.resolveSelectedScopeKey(selectedScopeKey) ?: selectedScopeKey
        // Without a cached overview, the key is always treated as a store key, even for "all".
        val itemsKey = if (overview != null && overview.isGlobal(effectiveScopeKey)) CACHE_ITEMS_GLOBAL else "$CACHE_ITEMS_STORE_PREFIX$effectiveScopeKey"
        val itemsCache = readCache(itemsKey)
        
        // Items are stale when there is no cache or it is older than SMART_LOAD_MAX_AGE_MS.
        // Example: a cache synced 16 minutes ago is past the 15-minute limit.
        val isItemsStale = itemsCache == null || System.currentTimeMillis() - itemsCache.syncedAt > SMART_LOAD_MAX_AGE_MS
        
        // The when covers every tab, so adding a StockTab value forces a decision here. Only ITEMS
        // prefetches images.
        val shouldPrefetchImages = when (selectedTab) {
            StockTab.ITEMS -> true
            StockTab.MOVEMENTS -> false
            StockTab.LOGS -> false
        }
        
        // The overview is reloaded only when none is cached, whatever its age. Movements load only
        // on the MOVEMENTS tab when nothing is cached for these exact filters. Discrepancies load
        // for admin-like roles on LOGS, or when none are cached.
        StockSmartLoadPlan(
            shouldLoadOverview = overview == null,
            shouldLoadItems = isItemsStale,
            shouldLoadMovements = selectedTab == StockTab.MOVEMENTS && readCache(cacheMovementsKey(movementFilters)) == null,
            shouldPrefetchCurrentScopeImages = shouldPrefetchImages,
            imagePrefetchScopeKey = effectiveScopeKey,
            shouldLoadDiscrepancies = isAdminLikeRole(permissions.role) && (selectedTab == StockTab.LOGS || readCache(CACHE_DISCREPANCIES) == null)
        )
    }

    /**
     * Entities that can't be converted are dropped from the list.
     */
    fun observePendingActions(): Flow<List<PendingStockAction>> {
        return dao.observeAllPendingActions().map { entities ->
            entities.mapNotNull { it.toMobileStockAction()?.toPendingStockAction() }
        }
    }

    suspend fun syncModule(
        permissions: UserPermissions,
        selectedScopeKey: String,
        movementFilters: StockMovementFilters,
        itemRequest: StockItemListRequest? = null,
        forceRefresh: Boolean = false
    ): StockModuleSnapshot = withContext(Dispatchers.IO) {
        var globalOverview = StockOverviewData()
        var scopedOverview = StockOverviewData()
        var resolvedScopeKey = selectedScopeKey
        val warnings = mutableListOf<String>()

        val cachedPayload = readCache(CACHE_OVERVIEW)?.payload
        val cachedOverview = cachedPayload?.let { StockPayloadParser.parseOverviewEnvelope(it) } ?: StockOverviewData()

        // Reachability is checked once, so every load below runs in the same mode for this call.
        val canLoadRemote = sessionManager.hasValidSession() && BackendReachabilityTester.isReachable(sessionManager.getBaseUrl())

        if (canLoadRemote) {
            // The payload is cached before it is parsed, so it is stored even when parsing throws.
            // If the block fails partway, the overview variables keep whatever was assigned before
            // the failure.
            runCatching {
                val overviewPayload = api.getOverview(resolvedScopeKey, forceRefresh)
                cache(CACHE_OVERVIEW, overviewPayload)
                globalOverview = StockPayloadParser.parseOverviewEnvelope(overviewPayload)
                resolvedScopeKey = globalOverview.resolveSelectedScopeKey(resolvedScopeKey)
                scopedOverview = globalOverview.withSelectedScope(resolvedScopeKey)
            }.onFailure {
                warnings += "Online stock overview failed. Cached data shown."
            }
        } else {
            globalOverview = cachedOverview
            resolvedScopeKey = globalOverview.resolveSelectedScopeKey(resolvedScopeKey)
            scopedOverview = globalOverview.withSelectedScope(resolvedScopeKey)
            warnings += "Backend offline or no session. Cached data shown."
        }

        // Pending entities that can't be converted are skipped.
        val pending = dao.getAllPendingActions().mapNotNull { it.toMobileStockAction() }
        // An action's scope is sourceStoreId, then store, then the current key. An action with
        // neither counts as belonging to the current scope. The comparison trims and ignores case.
        val scopedPending = pending.filter { action ->
            val aScope = action.sourceStoreId.ifBlank { action.store }.ifBlank { resolvedScopeKey }.trim()
            aScope.equals(resolvedScopeKey.trim(), ignoreCase = true)
        }
        // Global items are fetched only in remote mode; offline, globalItems stays null.
        val globalItems = if (canLoadRemote) {
            loadItemsPageForScope(
                scopeKey = resolveScopeKey("all", globalOverview),
                overview = globalOverview,
                remote = true,
                forceRefresh = forceRefresh,
                global = true
            ).items
        } else null

        // The page always gets the global overview, not the scoped one.
        val page = loadItemsPageForScope(
            scopeKey = resolvedScopeKey,
            overview = globalOverview,
            remote = canLoadRemote,
            forceRefresh = forceRefresh,
            global = false,
            itemRequest = itemRequest
        )

        // Unsent pending actions are applied on top of server or cached rows, so local changes
        // stay visible before upload.
        val mergedCurrentItems = applyPendingInventoryToItems(
            items = page.items,
            pendingActions = scopedPending
        )
        // The page's own resolved key wins unless it is blank.
        val visibleScopeKey = page.resolvedScopeKey.ifBlank { resolvedScopeKey }

        val movementsPage = loadMovementPage(movementFilters)
        // Discrepancies here require the exact role strings ADMIN or SUPER_ADMIN. This is a
        // separate check from isAdminLikeRole in prepareSmartLoadPlan.
        StockModuleSnapshot(
            permissions = permissions,
            overview = scopedOverview,
            globalOverview = globalOverview,
            items = mergedCurrentItems,
            globalItems = globalItems?.mergePendingInventoryRows(scopedPending),
            totalItemCount = page.totalCount,
            remoteMode = canLoadRemote,
            resolvedScopeKey = visibleScopeKey,
            movements = movementsPage.first,
            hasMoreMovements = movementsPage.second,
            discrepancies = if (permissions.role == "ADMIN" || permissions.role == "SUPER_ADMIN") loadDiscrepancies() else emptyList(),
            pendingActions = scopedPending,
            warnings = warnings,
            lastUpdatedAt = Instant.now().epochSecond
        )
    }

    /**
     * Never goes remote (remote = false). forceRefresh is true for page 1 and also for any page
     * number of 0 or below.
     */
    suspend fun loadItemsPage(
        selectedScopeKey: String,
        overview: StockOverviewData,
        request: StockItemListRequest
    ): StockItemsPage = withContext(Dispatchers.IO) {
        val resolvedScopeKey = resolveScopeKey(selectedScopeKey, overview)
        loadItemsPageForScope(
            scopeKey = resolvedScopeKey,
            overview = overview,
            remote = false,
            forceRefresh = request.page <= 1,
            global = false,
            itemRequest = request
        )
    }

    suspend fun syncModuleForGlobalOffline(
        permissions: UserPermissions,
        selectedScopeKey: String,
        movementFilters: StockMovementFilters,
        onProgress: (StockGlobalSyncProgress) -> Unit = {}
    ): StockModuleSnapshot = withContext(Dispatchers.IO) {
        onProgress(
            StockGlobalSyncProgress(
                fraction = 0f,
                severity = StockGlobalSyncSeverity.INFO,
                message = "Starting complete offline article sync for STOCK..."
            )
        )
        // The overview, warnings, discrepancies and pending actions of this forced sync are reused
        // in the final snapshot.
        val baseSnapshot = syncModule(
            permissions = permissions,
            selectedScopeKey = selectedScopeKey,
            movementFilters = movementFilters,
            forceRefresh = true
        )
        val overview = baseSnapshot.globalOverview
        val aggregatedItems = mutableListOf<StockItem>()
        val aggregatedPending = mutableListOf<PendingStockAction>()
        var warningCount = 0
        var skippedCount = 0

        val globalRequest = StockItemListRequest(
            storeId = "all",
            limit = ITEM_PAGE_SIZE,
            offset = 0
        )
        onProgress(
            StockGlobalSyncProgress(
                fraction = STOCK_DATA_PROGRESS_WEIGHT,
                severity = StockGlobalSyncSeverity.INFO,
                message = "Downloading pages and storing each article for offline use...",
                scopeIndex = if (overview.topLevelStoreScopeKeys.isNotEmpty()) 1 else 0,
                totalScopes = overview.topLevelStoreScopeKeys.size
            )
        )
        runCatching {
            api.getItems(
                storeId = "all",
                storeName = null,
                itemRequest = globalRequest,
                forceRefresh = true,
                onPageSynced = { _, syncedCount, totalCount, done, remaining, pageSize, totalPages ->
                    val previous = done - 1
                    val newlyRead = maxOf(0, syncedCount - previous * pageSize)
                    val pagePct =
                        if (totalPages != null && totalPages > 0) done.toFloat() / totalPages else 0f
                    onProgress(
                        StockGlobalSyncProgress(
                            fraction = STOCK_DATA_PROGRESS_WEIGHT * pagePct,
                            severity = StockGlobalSyncSeverity.INFO,
                            message = "Downloading and storing page $done of all stores",
                            scopeLabel = "ALL (per-store sync)",
                            scopeIndex = if (overview.topLevelStoreScopeKeys.isNotEmpty()) 1 else 0,
                            totalScopes = overview.topLevelStoreScopeKeys.size,
                            totalRecords = totalCount,
                            loadedRecords = syncedCount,
                            pageNumber = done,
                            totalPages = totalPages,
                            pageItemCount = newlyRead,
                            remainingRecords = remaining
                        )
                    )
                }
            )
        }.onSuccess { remoteItems ->
            aggregatedItems += remoteItems
            // Rows for scope "all" are written only when that scope has none yet. Existing "all"
            // rows are left as they are, even though fresh items were just downloaded.
            val cached = dao.getItemsByScope("all")
            if (cached.isEmpty()) {
                dao.insertItems(remoteItems.map { item ->
                    item.toEntity(sessionManager.getWarehouseId(), "all")
                })
            }
            // totalPages is a ceiling division. Example: 250 items give (250 + 99) / 100 = 3, and
            // 100 or fewer give 1.
            onProgress(
                StockGlobalSyncProgress(
                    fraction = STOCK_DATA_PROGRESS_WEIGHT,
                    severity = StockGlobalSyncSeverity.INFO,
                    message = "Downloaded ${remoteItems.size} article(s) from all stores and stored them offline.",
                    scopeLabel = "ALL (merged)",
                    scopeIndex = if (overview.topLevelStoreScopeKeys.isNotEmpty()) 1 else 0,
                    totalScopes = overview.topLevelStoreScopeKeys.size,
                    totalRecords = remoteItems.size,
                    loadedRecords = remoteItems.size.coerceAtMost(ITEM_PAGE_SIZE),
                    pageNumber = 1,
                    totalPages = if (remoteItems.size > ITEM_PAGE_SIZE) {
                        (remoteItems.size + ITEM_PAGE_SIZE - 1) / ITEM_PAGE_SIZE
                    } else {
                        1
                    },
                    pageItemCount = remoteItems.size.coerceAtMost(ITEM_PAGE_SIZE),
                    remainingRecords = maxOf(0, remoteItems.size - ITEM_PAGE_SIZE)
                )
            )
            aggregatedPending += baseSnapshot.pendingActions
        }.onFailure { error ->
            warningCount++
            if (shouldTreatAsOfflineFailure(error)) {
                skippedCount++
                onProgress(
                    StockGlobalSyncProgress(
                        fraction = STOCK_DATA_PROGRESS_WEIGHT,
                        severity = StockGlobalSyncSeverity.INFO,
                        message = "Offline sync skipped because the server is unreachable."
                    )
                )
                // When the server is unreachable, the base snapshot is returned in offline mode
                // and the per-store loop never runs.
                return@withContext baseSnapshot.copy(
                    pendingActions = baseSnapshot.pendingActions,
                    remoteMode = false,
                    lastUpdatedAt = Instant.now().epochSecond
                )
            }
            // Any other failure is only reported, and the per-store loop still runs.
            onProgress(
                StockGlobalSyncProgress(
                    fraction = STOCK_DATA_PROGRESS_WEIGHT,
                    severity = StockGlobalSyncSeverity.WARNING,
                    message = AppDebugLogger.describe(error)
                )
            )
        }

        val totalScopes = overview.topLevelStoreScopeKeys.size
        onProgress(
            StockGlobalSyncProgress(
                fraction = STOCK_MAIN_SCOPE_PROGRESS_WEIGHT,
                severity = StockGlobalSyncSeverity.INFO,
                message = if (warningCount > 0) {
                    "Main StockScreen synced. Continuing with $totalScopes opened store(s)..."
                } else {
                    "Main StockScreen synced. Opening $totalScopes individual store data set(s)..."
                },
                totalScopes = totalScopes
            )
        )

        overview.topLevelStoreScopeKeys.forEachIndexed { index, scopeKey ->
            val scopeNumber = index + 1
            // nextScopeKey is null for the last store.
            val nextScopePlan = resolveNextGlobalScopeWarmupPlan(
                nextScopeKey = overview.topLevelStoreScopeKeys.getOrNull(index + 1),
                currentScopeKey = scopeKey,
                totalScopes = totalScopes
            )
            // Before loading, progress counts only the stores already done (index).
            onProgress(
                StockGlobalSyncProgress(
                    fraction = StockRepositoryMath.calculateSyncedScopeFraction(
                        stageFraction = STOCK_MAIN_SCOPE_PROGRESS_WEIGHT,
                        stageWeight = STOCK_ADDITIONAL_SCOPES_PROGRESS_WEIGHT,
                        completedScopes = index,
                        totalScopes = totalScopes
                    ),
                    severity = StockGlobalSyncSeverity.INFO,
                    message = "Opening $scopeNumber/$totalScopes store data set.",
                    scopeKey = scopeKey,
                    scopeIndex = scopeNumber,
                    totalScopes = totalScopes
                )
            )
            runCatching {
                loadItemsPageForScope(
                    scopeKey = scopeKey,
                    overview = overview,
                    remote = true,
                    forceRefresh = true,
                    global = false,
                    onProgress = { syncedCount, totalCount, pageNumber, totalPages, pageItemCount, remainingCount ->
                        onProgress(
                            StockGlobalSyncProgress(
                                fraction = StockRepositoryMath.calculateSyncedScopeFraction(
                                    stageFraction = STOCK_MAIN_SCOPE_PROGRESS_WEIGHT,
                                    stageWeight = STOCK_ADDITIONAL_SCOPES_PROGRESS_WEIGHT,
                                    completedScopes = index,
                                    totalScopes = totalScopes,
                                    currentPageFraction = StockRepositoryMath.calculatePageFraction(
                                        pageNumber,
                                        totalPages
                                    )
                                ),
                                severity = StockGlobalSyncSeverity.INFO,
                                message = "Store $scopeNumber/$totalScopes downloading: $syncedCount/$totalCount record(s).",
                                scopeKey = scopeKey,
                                scopeIndex = scopeNumber,
                                totalScopes = totalScopes,
                                totalRecords = totalCount,
                                loadedRecords = syncedCount,
                                pageNumber = pageNumber,
                                totalPages = totalPages,
                                pageItemCount = pageItemCount,
                                remainingRecords = remainingCount
                            )
                        )
                    }
                )
            }.onSuccess { page ->
                aggregatedItems += page.items
                // Only a store whose resolved key matches the base snapshot's scope (or is blank)
                // gets the base pending actions. The same list can be added more than once and is
                // combined by mergePendingActions at the end.
                aggregatedPending += if (
                    page.resolvedScopeKey.isBlank() ||
                    page.resolvedScopeKey.equals(baseSnapshot.resolvedScopeKey, ignoreCase = true)
                ) {
                    baseSnapshot.pendingActions
                } else {
                    emptyList()
                }
                onProgress(
                    StockGlobalSyncProgress(
                        fraction = StockRepositoryMath.calculateSyncedScopeFraction(
                            stageFraction = STOCK_MAIN_SCOPE_PROGRESS_WEIGHT,
                            stageWeight = STOCK_ADDITIONAL_SCOPES_PROGRESS_WEIGHT,
                            completedScopes = index + 1,
                            totalScopes = totalScopes
                        ),
                        severity = StockGlobalSyncSeverity.INFO,
                        message = "Store $scopeNumber/$totalScopes complete: ${page.items.size} article(s) saved for offline access.",
                        scopeKey = scopeKey,
                        scopeIndex = scopeNumber,
                        totalScopes = totalScopes,
                        totalRecords = page.totalCount,
                        loadedRecords = page.items.size,
                        remainingRecords = (page.totalCount - page.items.size).coerceAtLeast(0)
                    )
                )
            }.onFailure { error ->
                warningCount++
                if (shouldTreatAsOfflineFailure(error)) {
                    skippedCount++
                    onProgress(
                        StockGlobalSyncProgress(
                            fraction = StockRepositoryMath.calculateSyncedScopeFraction(
                                stageFraction = STOCK_MAIN_SCOPE_PROGRESS_WEIGHT,
                                stageWeight = STOCK_ADDITIONAL_SCOPES_PROGRESS_WEIGHT,
                                completedScopes = index,
                                totalScopes = totalScopes
                            ),
                            severity = StockGlobalSyncSeverity.INFO,
                            message = "Stopped data sync at store $scopeNumber/$totalScopes because the server is unreachable.",
                            scopeKey = scopeKey,
                            scopeIndex = scopeNumber,
                            totalScopes = totalScopes
                        )
                    )
                    // return@forEachIndexed ends only this store's iteration, and the loop moves
                    // on to the next store. The warm-up notice below is not sent for the skipped
                    // store.
                    return@forEachIndexed
                }
                // A store that failed for other reasons is counted as done, so progress still
                // moves forward.
                onProgress(
                    StockGlobalSyncProgress(
                        fraction = StockRepositoryMath.calculateSyncedScopeFraction(
                            stageFraction = STOCK_MAIN_SCOPE_PROGRESS_WEIGHT,
                            stageWeight = STOCK_ADDITIONAL_SCOPES_PROGRESS_WEIGHT,
                            completedScopes = index + 1,
                            totalScopes = totalScopes
                        ),
                        severity = StockGlobalSyncSeverity.WARNING,
                        message = "Store $scopeNumber/$totalScopes failed: ${AppDebugLogger.describe(error)}",
                        scopeKey = scopeKey,
                        scopeIndex = scopeNumber,
                        totalScopes = totalScopes
                    )
                )
            }

            // The message rounds down to whole seconds, e.g. 2_500 ms reads "2 seconds". index + 2
            // is the 1-based number of the next store.
            nextScopePlan.waitBeforeProgressMs.takeIf { it > 0L }?.let { waitMs ->
                onProgress(
                    StockGlobalSyncProgress(
                        fraction = StockRepositoryMath.calculateSyncedScopeFraction(
                            stageFraction = STOCK_MAIN_SCOPE_PROGRESS_WEIGHT,
                            stageWeight = STOCK_ADDITIONAL_SCOPES_PROGRESS_WEIGHT,
                            completedScopes = index + 1,
                            totalScopes = totalScopes
                        ),
                        severity = StockGlobalSyncSeverity.INFO,
                        message = "Client warm-up check: waiting ${waitMs / 1_000L} seconds before checking whether store ${index + 2} is warm...",
                        scopeKey = scopeKey,
                        scopeIndex = scopeNumber,
                        totalScopes = totalScopes
                    )
                )
            }
        }

        val moduleItems =
            loadAggregatedGlobalItems(
                items = aggregatedItems,
                overview = overview
            )
        val allMovements = loadMovementPage(movementFilters)
        StockModuleSnapshot(
            permissions = permissions,
            overview = baseSnapshot.overview,
            globalOverview = overview,
            items = moduleItems,
            globalItems = moduleItems,
            totalItemCount = moduleItems.size.toLong(),
            remoteMode = warningCount == 0 || skippedCount == 0 || aggregatedItems.isNotEmpty(),
            resolvedScopeKey = baseSnapshot.resolvedScopeKey,
            movements = allMovements.first,
            hasMoreMovements = allMovements.second,
            discrepancies = baseSnapshot.discrepancies,
            pendingActions = aggregatedPending.mergePendingActions(),
            warnings = baseSnapshot.warnings,
            lastUpdatedAt = Instant.now().epochSecond
        )
    }

    /**
     * Always tries the server first, and a successful payload is cached under the filter key
     * before parsing.
     */
    suspend fun loadMovementPage(filters: StockMovementFilters): Pair<List<StockMovement>, Boolean> = withContext(Dispatchers.IO) {
        val scopedMovementsKey = cacheMovementsKey(filters)
        val startedAtMs = AppDebugLogger.start(
            tag = TAG,
            operation = "loadMovementPage",
            details = "filters=$scopedMovementsKey"
        )
        try {
            val payload = api.getMovements(filters, seedGlobalCache = false)
            cache(scopedMovementsKey, payload)
            StockPayloadParser.parseMovements(payload).also { parsed ->
                AppDebugLogger.success(
                    tag = TAG,
                    operation = "loadMovementPage",
                    startedAtMs = startedAtMs,
                    details = "source=server | count=${parsed.first.size} | hasMore=${parsed.second}"
                )
            }
        } catch (error: IOException) {
            // Only IOException falls back here; any other exception reaches the caller. A later
            // page that fails yields an empty page with hasMore false, which ends paging. Only the
            // first page may use the cache.
            if (filters.offset > 0) {
                AppDebugLogger.w(
                    tag = TAG,
                    message = "loadMovementPage fallback empty page | offset=${filters.offset} | ${AppDebugLogger.describe(error)}",
                    throwable = error
                )
                emptyList<StockMovement>() to false
            } else {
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

    /**
     * There is no cache fallback, so errors reach the caller. The cache key holds both the article
     * and the scope flag, e.g. "stock_article_stores:A100:true".
     */
    suspend fun loadArticleDetail(
        articleNumber: String,
        item: StockItem,
        isGlobalScope: Boolean
    ): StockArticleDetail = withContext(Dispatchers.IO) {
        val payload = api.getArticleStores(articleNumber, isGlobalScope, forceRefresh = true)
        cache("$CACHE_ARTICLE_STORES_PREFIX$articleNumber:$isGlobalScope", payload)
        StockPayloadParser.parseArticleDetail(payload, item)
    }

    suspend fun loadArticleImageGalleryItem(item: StockItem): StockItem = withContext(Dispatchers.IO) {
        // Items with no resolvable image, or that already have image paths, are returned unchanged
        // without a request.
        if (!item.hasResolvableImage() || item.effectiveImagePaths().isNotEmpty()) return@withContext item
        if (!sessionManager.hasValidSession()) return@withContext item
        runCatching {
            val payload = api.getArticleImages(item.articleNumber, maxImages = StockApiService.ARTICLE_GALLERY_MAX_IMAGES)
            // When no image is parsed, the item is returned unchanged and nothing is stored.
            val parsed = StockPayloadParser.parseArticleImages(payload).firstOrNull()
                ?: return@runCatching item
            val merged = StockPayloadParser.mergeGalleryImage(item, parsed)
            val entity = dao.getItemByArticleAndStore(
                sessionManager.getWarehouseId(),
                merged.articleNumber,
                merged.storeId
            )
            // An existing row keeps its local overrides. Otherwise a new row is inserted under the
            // merged item's store id.
            if (entity != null) {
                dao.updateItem(entity.applyMobileOverrides(merged))
            } else {
                dao.insertItems(listOf(merged.toEntity(sessionManager.getWarehouseId(), merged.storeId)))
            }
            merged
        }.onFailure { error ->
            AppDebugLogger.w(TAG, "Inline image fetch failed | item=${item.articleNumber} | ${AppDebugLogger.describe(error)}", error)
        }.getOrDefault(item)
    }

    /**
     * Lookup order is network (only a session check, no reachability test), then cached rows for
     * the store, then the "all" rows. A failed or empty remote page falls through.
     */
    suspend fun loadMovementArticleOptions(
        movementType: StockMovementType,
        sourceStoreId: String,
        overview: StockOverviewData?
    ): List<StockItem> = withContext(Dispatchers.IO) {
        val resolvedOverview = overview
            ?: readCache(CACHE_OVERVIEW)?.let { cache -> StockPayloadParser.parseOverviewEnvelope(cache.payload) }
            ?: StockOverviewData()
        val resolvedStoreId = resolveMovementLookupStoreId(
            type = movementType,
            selectedStoreId = sourceStoreId,
            overview = resolvedOverview
        )
        val scopeKey = resolveScopeKey(resolvedStoreId, resolvedOverview)

        if (sessionManager.hasValidSession()) {
            runCatching {
                val page = loadItemsPageForScope(
                    scopeKey = scopeKey,
                    overview = resolvedOverview,
                    remote = true,
                    forceRefresh = false,
                    global = false,
                    prefetchImages = false
                )
                if (page.items.isNotEmpty()) return@withContext page.items
            }
        }

        // Network failed or returned empty — fall back to Room cache
        val normalizedStoreId = resolvedStoreId.lowercase()
        val scopedCached = dao.getItemsByScope(normalizedStoreId).map { it.toMobileStockItem() }
        if (scopedCached.isNotEmpty()) return@withContext scopedCached

        dao.getItemsByScope("all").map { it.toMobileStockItem() }
    }

    /**
     * Reads only the local cache and never calls the network.
     */
    suspend fun loadCachedMovementArticleOptions(
        movementType: StockMovementType,
        sourceStoreId: String
    ): List<StockItem> = withContext(Dispatchers.IO) {
        val resolvedOverview = readCache(CACHE_OVERVIEW)
            ?.let { cache -> StockPayloadParser.parseOverviewEnvelope(cache.payload) }
            ?: StockOverviewData()
        val resolvedStoreId = resolveMovementLookupStoreId(
            type = movementType,
            selectedStoreId = sourceStoreId,
            overview = resolvedOverview
        )
        val normalizedStoreId = resolvedStoreId.lowercase()
        val scopedCached = dao.getItemsByScope(normalizedStoreId).map { it.toMobileStockItem() }
        if (scopedCached.isNotEmpty()) return@withContext scopedCached

        dao.getItemsByScope("all").map { it.toMobileStockItem() }
    }

    suspend fun preloadItemImages(
        items: List<StockItem>,
        limit: Int = DEFAULT_IMAGE_PREFETCH_LIMIT
    ): List<StockItem> = withContext(Dispatchers.IO) {
        enhanceItemsWithLocalImages(items, limit)
    }

    suspend fun warmOfflineCaches(
        overview: StockOverviewData,
        selectedScopeKey: String,
        fetchAllImages: Boolean = false,
        forceRefresh: Boolean = false
    ) = withContext(Dispatchers.IO) {
        // Returns at once without a session or a reachable backend. All local scopes are used only
        // when store scopes exist and fetchAllImages is set. Keys are trimmed, blanks are dropped,
        // and case-insensitive duplicates keep the first, e.g. [" A1", "a1", ""] become ["A1"].
        val scopeKeys = when {
            !sessionManager.hasValidSession() || !BackendReachabilityTester.isReachable(sessionManager.getBaseUrl()) ->
                return@withContext
            overview.hasStoreScopes ->
                if (fetchAllImages) overview.localScopeKeys else listOf(selectedScopeKey)
            else ->
                listOf(selectedScopeKey)
        }.map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinctBy { it.lowercase() }

        // A failure is ignored; the payload is stored under CACHE_PERMISSIONS.
        runCatching { api.getArticleImages() }
            .getOrNull()
            ?.let { cache(CACHE_PERMISSIONS, it) }

        scopeKeys.forEachIndexed { index, scopeKey ->
            val payload = runCatching {
                // Only the first 500 items are fetched. A failed request skips caching for this
                // scope but not the steps below.
                api.getItems(
                    storeId = scopeKey,
                    storeName = null,
                    itemRequest = StockItemListRequest(
                        storeId = resolveScopeKey(scopeKey, overview),
                        limit = 500,
                        offset = 0
                    ),
                    seedGlobalCache = false
                )
            }.getOrNull()

            payload?.let { itemsPayload ->
                val items = StockPayloadParser.parseItems(itemsPayload)
                val cacheKey = if (overview.isGlobal(scopeKey)) CACHE_ITEMS_GLOBAL else "$CACHE_ITEMS_STORE_PREFIX$scopeKey"
                cache(cacheKey, itemsPayload)
                // The background sync runs only when the repair changed something. The repaired
                // items replace the cached payload only after that sync succeeds; otherwise the
                // raw server payload stays cached.
                val repairResult = repairRecoveredInventorySnapshot(
                    scopeKey = scopeKey,
                    items = items
                )
                if (repairResult.changed && backgroundScope.isActive) {
                    // These jobs run in backgroundScope and are not awaited, so warmOfflineCaches
                    // can return before they finish. The SupervisorJob keeps one failing job from
                    // cancelling the others.
                    backgroundScope.launch {
                        runCatching {
                            syncRecoveredInventorySnapshot(
                                resolvedScopeKey = scopeKey,
                                items = repairResult.items
                            )
                        }.onSuccess {
                            cache(cacheKey, StockPayloadParser.itemsPayloadFromItems(repairResult.items))
                            AppDebugLogger.i(
                                TAG,
                                "Repaired recovered offline inventory | scope=$scopeKey | affected=${repairResult.affectedRecordCount}"
                            )
                        }.onFailure { error ->
                            AppDebugLogger.w(
                                TAG,
                                "Failed to sync recovered offline inventory | scope=$scopeKey | ${AppDebugLogger.describe(error)}",
                                error
                            )
                        }
                    }
                }
            }

            // isSuccess is true whenever getLastOpenedStores() returns without throwing, so the
            // takeIf result never decides anything. The article-image payload is fetched again for
            // every scope whenever that call succeeds.
            if (runCatching { api.getLastOpenedStores().takeIf { it != "[]" || overview.topLevelStoreScopeKeys.isNotEmpty() } }.isSuccess) {
                runCatching { api.getArticleImages() }
                    .getOrNull()
                    ?.let { cache(CACHE_PERMISSIONS, it) }
            }

            // Images are warmed only on forceRefresh. All items are used when stores are loaded;
            // otherwise only the first BACKGROUND_SCOPE_IMAGE_PREFETCH_LIMIT.
            if (forceRefresh && backgroundScope.isActive) {
                backgroundScope.launch {
                    runCatching {
                        val items = dao.getItemsByScope(scopeKey.lowercase()).map { it.toMobileStockItem() }
                        preloadItemImages(
                            items = items,
                            limit = if (overview.hasLoadedStores) items.size else BACKGROUND_SCOPE_IMAGE_PREFETCH_LIMIT
                        )
                    }.onFailure { error ->
                        AppDebugLogger.w(
                            TAG,
                            "Background image warmup failed | scope=$scopeKey | ${AppDebugLogger.describe(error)}",
                            error
                        )
                    }
                }
            }

            // Waits 1.5 s between scopes, but not after the last one.
            if (index < scopeKeys.lastIndex) {
                delay(1_500L)
            }
        }
    }

    companion object {
        private const val BACKGROUND_SCOPE_IMAGE_PREFETCH_LIMIT = 12
        private const val CACHE_ARTICLE_STORES_PREFIX = "stock_article_stores:"
        private const val CACHE_DISCREPANCIES = "stock_discrepancies"
        private const val CACHE_ITEMS_GLOBAL = "stock_items_global"
        private const val CACHE_ITEMS_STORE_PREFIX = "stock_items_store:"
        private const val CACHE_MOVEMENTS_PREFIX = "stock_movements:"
        private const val CACHE_NEXT_MANUAL_NUMBER = "stock_manual_next_number"
        private const val CACHE_OVERVIEW = "stock_overview"
        private const val CACHE_OVERVIEW_RAW = "stock_overview_raw"
        private const val CACHE_PENDING_MOVEMENT_PREFIX = "stock_pending_movement:"
        private const val CACHE_PERMISSIONS = "permissions_stock"
        private const val DEFAULT_IMAGE_PREFETCH_LIMIT = 40
        /**
         * This is both the request limit and the page size used in the progress arithmetic.
         */
        private const val ITEM_PAGE_SIZE = 100
        /**
         * 900_000 ms is 15 minutes.
         */
        private const val SMART_LOAD_MAX_AGE_MS = 900_000L
        private const val STOCK_ADDITIONAL_SCOPES_PROGRESS_WEIGHT = 0.25f
        private const val STOCK_DATA_PROGRESS_WEIGHT = 0.45f
        private const val STOCK_IMAGE_PROGRESS_REPORT_EVERY = 25
        private const val STOCK_IMAGE_PROGRESS_WEIGHT = 0.55f
        private const val STOCK_MAIN_SCOPE_PROGRESS_WEIGHT = 0.2f
        private const val TAG = "StockRepository"

        @Volatile
        private var globalImageWarmupJob: Job? = null
    }
}
