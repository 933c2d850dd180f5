package com.solbevan.mobile.data.repository

import com.solbevan.mobile.data.local.stock.PendingStockActionEntity
import com.solbevan.mobile.data.local.stock.StockDao
import com.solbevan.mobile.domain.model.PendingStockActionType
import com.solbevan.mobile.domain.model.StockItemSortOption
import com.solbevan.mobile.domain.model.StockMovement
import com.solbevan.mobile.domain.model.StockMovementDraft
import com.solbevan.mobile.domain.model.StockMovementFilters
import com.solbevan.mobile.domain.model.StockMovementType
import com.solbevan.mobile.domain.model.StockOverviewData
import com.solbevan.mobile.domain.model.StockSortDirection
import org.json.JSONArray
import org.json.JSONObject

class StockRepository(
    private val api: StockApi,
    private val dao: StockDao,
) {
    private suspend fun mergeLocalPendingMovements(
        serverMovements: List<StockMovement>,
        overview: StockOverviewData,
    ): List<StockMovement> {
        // Rows whose actionType is not a known enum name are dropped rather than failing the whole
        // merge.
        val local = dao.getPendingActions("PENDING").mapNotNull { entity ->
            val action = runCatching { PendingStockActionType.valueOf(entity.actionType) }.getOrNull() ?: return@mapNotNull null
            when (action) {
                PendingStockActionType.MOVEMENT_CREATE -> {
                    val payload = JSONObject(entity.payload)
                    StockPayloadParser.buildPendingMovementFromLocal(
                        idFallback = entity.id,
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
                        createdAtRaw = entity.createdAt,
                    )
                }
                // Pending article creation is shown as an ENTRY into the root storeId, with no
                // destination store.
                PendingStockActionType.ARTICLE_CREATE_WITH_ENTRY -> {
                    val root = JSONObject(entity.payload)
                    // Payloads without a nested "article" object are read from the root instead.
                    val article = root.optJSONObject("article") ?: root
                    // Article identity comes from the nested object, quantity and store from the root payload
                    StockPayloadParser.buildPendingMovementFromLocal(
                        idFallback = entity.id,
                        type = StockMovementType.ENTRY,
                        articleNumber = article.optString("articleNumber"),
                        articleName = article.optString("name"),
                        quantity = root.optDouble("quantity", 0.0),
                        sourceStoreId = root.optString("storeId").takeIf { it.isNotBlank() },
                        sourceStoreName = root.optString("storeId").takeIf { it.isNotBlank() }
                            ?.let { id -> overview.stores.firstOrNull { it.id == id }?.name },
                        destinationStoreId = null,
                        destinationStoreName = null,
                        createdAtRaw = entity.createdAt,
                    )
                }
                else -> null
            }
        }
        // Local entries come first so that distinctBy, which keeps the first occurrence, keeps the
        // pending local copy when a server movement has the same id.
        return (local + serverMovements)
            .distinctBy { it.id }
            .sortedByDescending { it.createdAtRaw }
    }

    private fun summarizePendingPayload(entity: PendingStockActionEntity): String {
        // Any payload that fails to parse, or an unknown actionType, is summarized as the raw
        // actionType string.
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

    /**
     * Each failed require throws IllegalArgumentException carrying the user-facing message.
     * Quantity is checked first, so text that does not parse (0.0) is rejected before anything
     * else.
     */
    private fun validateMovementDraft(draft: StockMovementDraft) {
        require(parseQuantity(draft.quantity) > 0.0) { "Quantite invalide." }
        require(draft.articleNumber.isNotBlank()) { "Article requis." }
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
        require(draft.type == StockMovementType.ENTRY) { "Le mode nouvel article n'est disponible que pour ENTRY." }
        require(draft.sourceStoreId.isNotBlank()) { "Magasin requis." }
        require(parseQuantity(draft.quantity) > 0.0) { "Quantite invalide." }
        require(draft.articleDraft.articleNumber.isNotBlank()) { "Numero d'article requis." }
        require(draft.articleDraft.name.isNotBlank()) { "Nom d'article requis." }
    }

    /**
     * storeId and sourceStoreId both carry the source store, and destinationStoreId is sent even
     * when blank.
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
        // References are split on commas or semicolons and blanks are removed, e.g. "A1, B2;;C3"
        // gives ["A1", "B2", "C3"].
        val references = article.references
            .split(",", ";")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        // Quantity and store are written at the root and again under "entry", and number and name
        // again under "article". mergeLocalPendingMovements reads the nested article and the root
        // quantity and storeId. minimumQuantity and stockMini hold the same value.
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
     * A decimal comma is accepted, so " 2,5 " gives 2.5. Text that does not parse, such as
     * "1,234.5", gives 0.0.
     */
    private fun parseQuantity(raw: String): Double {
        return raw.trim().replace(",", ".").toDoubleOrNull() ?: 0.0
    }

    /**
     * A store id missing from the overview falls back to the global scope, so a stale selection
     * never yields an unknown scope.
     */
    private fun resolveScopeKey(
        selectedScopeKey: String,
        overview: StockOverviewData,
    ): String {
        if (selectedScopeKey == "__global__") return "__global__"
        return overview.stores.firstOrNull { it.id == selectedScopeKey }?.id ?: "__global__"
    }

    private fun cacheItemsKey(scopeKey: String): String {
        return if (scopeKey == "__global__") "stock_items_global" else "stock_items_store:$scopeKey"
    }

    /**
     * Every filter is part of the key, so each page and filter combination is cached separately.
     * For example, limit 50 and offset 0 give a key starting "stock_movements:|50|0|".
     */
    private fun cacheMovementsKey(filters: StockMovementFilters): String {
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

    private fun cacheArticleStoresKey(articleNumber: String): String = "stock_article_stores:$articleNumber"

    private fun cachePendingMovementKey(pendingActionId: Long): String = "stock_pending_movement:$pendingActionId"

    /**
     * Any unrecognized sort field falls back to ARTICLE_NUMBER.
     */
    private fun String.toStockSortOption(): StockItemSortOption {
        return when (trim()) {
            "articleName" -> StockItemSortOption.NAME
            "storageLocation" -> StockItemSortOption.STORE
            "quantityInStock" -> StockItemSortOption.QUANTITY
            else -> StockItemSortOption.ARTICLE_NUMBER
        }
    }

    /**
     * Only "desc", in any case, sorts descending. Any other value sorts ascending.
     */
    private fun String.toStockSortDirection(): StockSortDirection {
        return if (trim().equals("desc", ignoreCase = true)) StockSortDirection.DESC else StockSortDirection.ASC
    }

    companion object
}
