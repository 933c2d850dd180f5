package com.solbevan.mobile.data.repository

import android.content.Context
import com.solbevan.mobile.data.remote.StockApiService
import com.solbevan.mobile.domain.model.PendingStockActionType
import com.solbevan.mobile.domain.model.StockActionResult
import com.solbevan.mobile.domain.model.StockMovementDraft
import com.solbevan.mobile.domain.model.StockMovementType
import com.solbevan.mobile.domain.model.StockOverviewData
import com.solbevan.mobile.util.AppDebugLogger
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Public stock actions: fetching the next manual article number, submitting a stock movement,
// submitting a manual article with its entry (both queued locally when the network fails),
// updating an article and reconciling a discrepancy.
class StockRepository(
    private val appContext: Context,
    private val api: StockApiService
) {
    suspend fun getNextManualArticleNumber(): String = withContext(Dispatchers.IO) {
        val startedAt = AppDebugLogger.start("StockRepository", "getNextManualArticleNumber")
        val payload = try {
            // The raw payload is cached only on success, so a network failure never overwrites the
            // last good value.
            api.getNextManualArticleNumber().also { raw ->
                cache("stock_manual_next_number", raw)
            }
        } catch (exception: IOException) {
            // With no cached value this falls back to an empty string, which is still passed to
            // the extractor.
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
        // Validation runs first, so an invalid draft throws before any logging, body building or
        // network call.
        validateMovementDraft(draft)
        val startedAt = AppDebugLogger.start(
            "StockRepository",
            "submitMovement",
            "type=${draft.type.name} | article=${draft.articleNumber} | quantity=${draft.quantity}"
        )
        val body = buildMovementBody(draft)
        try {
            val apiResult = api.createMovement(body)
            // The replay run is scheduled after a successful call too, not only after a failure.
            StockReplayScheduler.enqueue(appContext)
            val message = when {
                // When the server queued the action, this fixed message replaces whatever message
                // the server returned.
                apiResult.queuedOnServer -> "enregistre sur le serveur, synchro BINSA en attente"
                else -> apiResult.message.ifBlank { "mouvement enregistre" }
            }
            StockActionResult(message, queuedOnServer = apiResult.queuedOnServer).also { result ->
                AppDebugLogger.success("StockRepository", "submitMovement", startedAt, "source=server | queuedOnServer=${result.queuedOnServer}")
            }
        } catch (exception: ApiHttpException) {
            AppDebugLogger.failure("StockRepository", "submitMovement", startedAt, exception)
            // HTTP errors are caught before IOException and rethrown, so a request the server
            // answered is never queued for replay; the caller sees the error.
            throw exception
        } catch (exception: IOException) {
            // The queued body is the same one sent to the server, so a replay submits an identical
            // request.
            val queueId = queuePendingAction(PendingStockActionType.MOVEMENT_CREATE, body)
            StockReplayScheduler.enqueue(appContext)
            // Store names come from the current overview and stay null when the id is blank or not
            // listed.
            val sourceStore = overview.stores.firstOrNull { it.id == draft.sourceStoreId }
            val destinationStore = overview.stores.firstOrNull { it.id == draft.destinationStoreId }
            // The synthetic movement shares the queue id, so the pending entry can be linked to
            // its queued action.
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
                    updatedAt = System.currentTimeMillis()
                )
            )
            StockActionResult("mouvement enregistre localement, en attente d'envoi", queuedOffline = true).also {
                AppDebugLogger.w("StockRepository", "submitMovement queued offline | queueId=$queueId | ${AppDebugLogger.describe(exception)}", exception)
            }
        }
    }

    suspend fun submitManualArticleWithEntry(
        draft: StockMovementDraft,
        overview: StockOverviewData
    ): StockActionResult = withContext(Dispatchers.IO) {
        validateManualArticleDraft(draft)
        val startedAt = AppDebugLogger.start(
            "StockRepository",
            "submitManualArticleWithEntry",
            "article=${draft.articleDraft.articleNumber} | quantity=${draft.quantity} | store=${draft.sourceStoreId}"
        )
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
            // As with movements, an HTTP error is rethrown and the article is not queued.
            throw exception
        } catch (exception: IOException) {
            val queueId = queuePendingAction(PendingStockActionType.ARTICLE_CREATE_WITH_ENTRY, body)
            StockReplayScheduler.enqueue(appContext)
            val sourceStore = overview.stores.firstOrNull { it.id == draft.sourceStoreId }
            // A manual article is always recorded as an ENTRY into the source store, with no
            // destination.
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
                    updatedAt = System.currentTimeMillis()
                )
            )
            StockActionResult("article + entree enregistres localement, en attente d'envoi", queuedOffline = true).also {
                AppDebugLogger.w("StockRepository", "submitManualArticleWithEntry queued offline | queueId=$queueId | ${AppDebugLogger.describe(exception)}", exception)
            }
        }
    }

    suspend fun updateArticle(articleNumber: String, draft: JSONObject): StockActionResult = withContext(Dispatchers.IO) {
        runUpdateArticle(articleNumber, this@StockRepository, draft)
    }

    suspend fun reconcileDiscrepancy(discrepancyId: String, keepSource: String): StockActionResult = withContext(Dispatchers.IO) {
        runReconcileDiscrepancy(discrepancyId, keepSource, this@StockRepository)
    }
}
