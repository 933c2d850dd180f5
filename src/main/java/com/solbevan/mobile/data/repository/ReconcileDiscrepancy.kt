/*
 * Asks the server to resolve a stock discrepancy, keeping the given source, and returns the
 * server's message along with whether the server queued the work. There is no offline path. An
 * IOException is logged and replaced with a fixed user-facing message, and any other exception
 * passes through unchanged.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.StockActionResult
import com.solbevan.mobile.util.AppDebugLogger
import java.io.IOException

internal class ReconcileDiscrepancy(
    private val repository: StockRepository,
    private val discrepancyId: String,
    private val keepSource: String,
) {
    suspend operator fun invoke(): StockActionResult {
        val startedAt = AppDebugLogger.start("StockRepository", "reconcileDiscrepancy", "discrepancyId=$discrepancyId | keep=$keepSource")
        return try {
            val response = repository.api.reconcileDiscrepancy(discrepancyId, keepSource)
            StockActionResult(
                message = response.message.ifBlank { "ecart traite" },
                queuedOnServer = response.queuedOnServer,
            ).also {
                AppDebugLogger.success("StockRepository", "reconcileDiscrepancy", startedAt, "queuedOnServer=${it.queuedOnServer}")
            }
        } catch (error: IOException) {
            AppDebugLogger.w("StockRepository", "reconcileDiscrepancy requires server | discrepancyId=$discrepancyId | ${AppDebugLogger.describe(error)}", error)
            // Callers get only this message; the details of the original error stay in the log
            // written just above.
            throw IOException("La correction d'ecart necessite la connexion serveur.")
        }
    }
}
