package com.solbevan.mobile.data.repository

import com.solbevan.mobile.data.local.stock.StockDao
import com.solbevan.mobile.data.remote.StockApiService
import com.solbevan.mobile.domain.model.PendingStockActionType
import com.solbevan.mobile.presentation.shared.SessionManager
import com.solbevan.mobile.util.AppDebugLogger
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class StockRepository(
    private val sessionManager: SessionManager,
    internal val dao: StockDao,
    internal val api: StockApiService
) {
    companion object

    // Sends the pending stock actions to the server once, in order, and records each outcome in the local store.
    suspend fun replayPendingActionsOnce(): ReplayOutcome = withContext(Dispatchers.IO) {
        // Without a token nothing is sent or written.
        if (sessionManager.getAuthToken().isBlank()) {
            return@withContext ReplayOutcome.Idle
        }
        // Retried actions are written back as PENDING, so this query picks them up again next
        // time.
        val pending = dao.getPendingActions("PENDING")
        if (pending.isEmpty()) {
            return@withContext ReplayOutcome.Completed
        }

        val start = AppDebugLogger.start("StockRepository", "replayPendingActionsOnce", "count=${pending.size}")
        pending.forEach { action ->
            val attempt = action.attemptCount + 1
            try {
                val payload = JSONObject(action.payload)
                // An unrecognised type name becomes null instead of throwing, so it is rejected
                // rather than retried forever.
                when (runCatching { PendingStockActionType.valueOf(action.actionType) }.getOrNull()) {
                    PendingStockActionType.MOVEMENT_CREATE -> api.createMovement(payload)
                    PendingStockActionType.ARTICLE_CREATE_WITH_ENTRY -> api.createManualArticle(payload)
                    PendingStockActionType.ARTICLE_UPDATE -> api.updateArticle(
                        payload.optString("articleNumber"),
                        payload
                    )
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
                        // Moves on to the next action without marking this one SYNCED.
                        return@forEach
                    }
                }
                dao.updatePendingActionState(action.id, "SYNCED", System.currentTimeMillis(), "", attempt)
                AppDebugLogger.i(
                    "StockRepository",
                    "replay synced | id=${action.id} | type=${action.actionType} | attempts=$attempt"
                )
            } catch (error: ApiHttpException) {
                // Only 4xx codes other than 408 and 429 count as permanent: the action is marked
                // BUSINESS_ERROR, never retried, and the loop moves on to the next action.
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
                    // Stops the whole pass so later actions are not sent ahead of this one; it
                    // stays PENDING for the next replay.
                    return@withContext ReplayOutcome.ShouldRetry
                }
            } catch (error: IOException) {
                dao.updatePendingActionState(action.id, "PENDING", System.currentTimeMillis(), error.message.orEmpty(), attempt)
                AppDebugLogger.w(
                    "StockRepository",
                    "replay retry needed | id=${action.id} | type=${action.actionType} | ${AppDebugLogger.describe(error)}",
                    error
                )
                // Network failures stop the pass the same way, keeping the remaining actions in
                // their original order.
                return@withContext ReplayOutcome.ShouldRetry
            }
        }
        AppDebugLogger.success("StockRepository", "replayPendingActionsOnce", start, "count=${pending.size}")

        ReplayOutcome.Completed
    }

}
