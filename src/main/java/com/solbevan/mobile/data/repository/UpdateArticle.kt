/*
 * Sends an article draft to the server and turns the reply into a user-facing result, logging the
 * start and the outcome.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.StockActionResult
import com.solbevan.mobile.util.AppDebugLogger
import java.io.IOException
import org.json.JSONObject

internal suspend fun runUpdateArticle(articleNumber: String, repository: StockRepository, draft: JSONObject): StockActionResult {
    val start = AppDebugLogger.start("StockRepository", "updateArticle", "articleNumber=$articleNumber")
    return try {
        val result = repository.api.updateArticle(articleNumber, draft)
        // A save queued on the server always gets the fixed pending-sync message; otherwise the
        // server message is used, or a default when it is blank.
        StockActionResult(
            message = if (result.queuedOnServer) {
                "enregistre sur le serveur, synchro BINSA en attente"
            } else {
                result.message.ifBlank { "article enregistre" }
            },
            queuedOnServer = result.queuedOnServer,
        ).also {
            AppDebugLogger.success("StockRepository", "updateArticle", start, "queuedOnServer=${it.queuedOnServer}")
        }
    } catch (exception: IOException) {
        // An IOException is logged with its details and replaced by one saying a server connection
        // is required; other exceptions propagate unchanged.
        AppDebugLogger.w("StockRepository", "updateArticle requires server | articleNumber=$articleNumber | ${AppDebugLogger.describe(exception)}", exception)
        throw IOException("La modification d'article necessite une connexion serveur.")
    }
}
