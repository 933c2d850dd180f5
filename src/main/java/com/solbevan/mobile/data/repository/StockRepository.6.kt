package com.solbevan.mobile.data.repository

import com.solbevan.mobile.data.remote.StockApiService
import com.solbevan.mobile.domain.model.StockArticleStoreShare
import com.solbevan.mobile.domain.model.StockDiscrepancy
import com.solbevan.mobile.domain.model.StockItem
import com.solbevan.mobile.domain.model.StockOverviewData
import com.solbevan.mobile.domain.model.UserPermissions
import com.solbevan.mobile.util.AppDebugLogger
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class StockRepository(
    private val api: StockApiService,
    private val imageCacheManager: StockImageCacheManager
) {

    /**
     * SupervisorJob keeps one failed warmup from cancelling the scope for later launches.
     */
    private val backgroundScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Derives per-store quantities for one article directly from cached store payloads.
     */
    private suspend fun deriveArticleStoresFromCachedScopes(
        articleNumber: String,
        overview: StockOverviewData?
    ): List<StockArticleStoreShare> {
        if (articleNumber.isBlank()) return emptyList()

        // Uses the given overview, then the cached one, then an empty one, which yields an empty
        // list.
        val cachedOverview = overview
            ?: readCache("stock_overview")?.payload?.let(StockPayloadParser::parseOverview)
            ?: StockOverviewData()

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

    private suspend fun loadDiscrepanciesWithFallback(permissions: UserPermissions, refresh: Boolean): List<StockDiscrepancy> {
        // Without the errors permission, this returns nothing and touches neither network nor
        // cache.
        if (!permissions.adminAccess.stockOptions.errors) {
            return emptyList()
        }
        val startedAtMillis = AppDebugLogger.start(
            tag = "StockRepository",
            operation = "loadDiscrepanciesWithFallback"
        )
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
            cache("stock_discrepancies", payload)
            StockPayloadParser.parseDiscrepancies(payload).also { items ->
                AppDebugLogger.success(
                    tag = "StockRepository",
                    operation = "loadDiscrepanciesWithFallback",
                    startedAtMillis = startedAtMillis,
                    details = "source=server | count=${items.size}"
                )
            }
        } catch (error: ApiHttpException) {
            // A 401 is rethrown so an expired session is not hidden behind cached data; other HTTP
            // errors and IO failures fall back to the cache.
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
        // Locks on the class, not the instance, because the job lives in the companion, so only
        // one warmup runs at a time across all repository instances.
        synchronized(StockRepository::class.java) {
            val runningJob = globalImageWarmupJob
            // A finished or cancelled job counts as not running, so it is replaced by a new one.
            if (runningJob == null || !runningJob.isActive) {
                globalImageWarmupJob = backgroundScope.launch {
                    warmImageCandidates(buildImageWarmupCandidates(scopedItems))
                }
                return true
            }
            AppDebugLogger.i("StockRepository", "enqueueFullImageWarmup skipped | reason=already_running")
        }
        return false
    }

    private fun describeScopeForSync(scopeKey: String, overview: StockOverviewData): String {
        // The global scope key is shown as "global"; store IDs with no matching store are shown as
        // they are.
        if (scopeKey == "__global__") {
            return "global"
        }
        return overview.stores.firstOrNull { it.id == scopeKey }?.name ?: scopeKey
    }

    /**
     * Collects items that have image sources, keeping one item per distinct set of sources
     * (or per article and store when the joined sources are blank).
     */
    private fun buildImageWarmupCandidates(scopedItems: Map<String, List<StockItem>>): List<StockItem> {
        return scopedItems.values
            .flatten()
            .filter { it.imageSourcesForCache().isNotEmpty() }
            .distinctBy { item ->
                val sourcesKey = item.imageSourcesForCache().joinToString("|")
                // A blank joined key would merge unrelated items, so article and store identify
                // them instead; sources ["a", "b"] give the key "a|b".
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
    private suspend fun warmImageCandidates(
        imageCandidates: List<StockItem>,
        onProgress: (Int, Int) -> Unit = { _, _ -> }
    ): Int {
        if (imageCandidates.isEmpty()) {
            return 0
        }
        var warmedCount = 0
        imageCandidates.forEachIndexed { index, item ->
            val decorated = imageCacheManager.decorateItem(item, true)
            // Inline data images need no file, so they count as warmed.
            if (decorated.cachedImagePath.isNotBlank() || decorated.imageUrl.startsWith("data:image/")) {
                warmedCount++
            }
            // Progress is 1-based: with 5 candidates, the first item reports (1, 5).
            onProgress(index + 1, imageCandidates.size)
        }
        return warmedCount
    }

    companion object {
        @Volatile
        private var globalImageWarmupJob: Job? = null
    }
}
