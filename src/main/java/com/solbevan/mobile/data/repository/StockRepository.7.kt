package com.solbevan.mobile.data.repository

import com.solbevan.mobile.data.local.stock.PendingStockActionEntity
import com.solbevan.mobile.data.local.stock.StockCacheEntryEntity
import com.solbevan.mobile.data.local.stock.StockDao
import com.solbevan.mobile.data.local.stock.StockItemCacheEntity
import com.solbevan.mobile.domain.model.PendingStockActionType
import com.solbevan.mobile.domain.model.StockItem
import com.solbevan.mobile.domain.model.StockMovement
import com.solbevan.mobile.domain.model.StockOverviewData
import com.solbevan.mobile.util.AppDebugLogger
import org.json.JSONArray
import org.json.JSONObject

class StockRepository(
    private val dao: StockDao
) {
    private suspend fun cacheItemsForScope(
        scopeKey: String,
        items: List<StockItem>,
        replaceExisting: Boolean = true
    ) {
        // One timestamp for the whole batch, so every row from a single call shares the same
        // cachedAt.
        val cachedAt = System.currentTimeMillis()
        // With replaceExisting true, an empty list still clears the scope, because the delete runs
        // before the empty check. With replaceExisting false, an empty list leaves the cache
        // untouched.
        if (replaceExisting) {
            dao.deleteItemsForScope(scopeKey)
        }
        if (items.isEmpty()) return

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
                cachedAt = cachedAt
            )
        }
        dao.upsertItems(entities)
    }

    private suspend fun readCachedItemsForScope(scopeKey: String): List<StockItem> =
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
        if (raw.isBlank()) return emptyList()
        // Malformed JSON yields an empty list instead of throwing, so one corrupt cached row
        // cannot fail the whole scope read.
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    // Blank entries are dropped, matching the blank filtering done when image
                    // sources are written.
                    array.optString(index).takeIf { it.isNotBlank() }?.let(::add)
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Prefers imageUrls and falls back to the single imageUrl only when the list is empty. Entries
     * are trimmed before dedup, so ["a ", " a", ""] is stored as ["a"].
     */
    private fun imageSourcesForCache(item: StockItem): List<String> =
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
     * Only store id and name plus the server message go into this summary.
     */
    private fun buildOverviewSummaryPayload(overview: StockOverviewData): String {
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

    private suspend fun cache(cacheKey: String, payload: String) {
        dao.upsertCacheEntry(
            StockCacheEntryEntity(
                cacheKey = cacheKey,
                payloadJson = payload,
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    private suspend fun readCache(cacheKey: String): StockCacheEntryEntity? = dao.getCacheEntry(cacheKey)

    private suspend fun queuePendingAction(
        actionType: PendingStockActionType,
        payload: JSONObject
    ): Long {
        // createdAt and updatedAt come from separate clock reads and can differ by a millisecond.
        // A new action always starts PENDING with zero retries and an empty error.
        val id = dao.insertPendingAction(
            PendingStockActionEntity(
                actionType = actionType.name,
                payloadJson = payload.toString(),
                status = "PENDING",
                createdAt = System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis(),
                retryCount = 0,
                lastError = ""
            )
        )
        // payloadBytes is the character length of the serialized JSON string.
        AppDebugLogger.i(
            TAG,
            "queuePendingAction | id=$id | type=${actionType.name} | payloadBytes=${payload.toString().length}"
        )
        return id
    }

    /**
     * Keyed by queue id, one entry per queued action. The payload also keeps localQueueId so the
     * movement can be tied back to its queue row.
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

    companion object {
        private const val TAG = "StockRepository"
    }
}
