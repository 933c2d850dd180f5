/*
 * Wraps the stock backend's REST endpoints as blocking calls that return either the raw response
 * body (reads) or a StockServerWriteResult (writes). Each public method builds a path, encoding
 * path segments and query values, then hands it to executeGet or executePost. Those attach a
 * bearer token from the session manager and run the request synchronously on the one OkHttp client
 * this instance owns. Non-success responses become ApiHttpException with a message pulled from the
 * JSON body. A blank token fails with a 401 exception before any network call.
 */
package com.solbevan.mobile.data.remote

import com.solbevan.mobile.data.repository.ApiHttpException
import com.solbevan.mobile.domain.model.StockMovementFilters
import com.solbevan.mobile.presentation.shared.SessionManager
import com.solbevan.mobile.util.BackendEndpoint
import com.solbevan.mobile.util.DebugHttpInterceptor
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit

class StockApiService(
    private val sessionManager: SessionManager,
    baseUrl: String = BackendEndpoint.resolve("https://stock.example/api")
) {
    /**
     * Trailing slashes are stripped because every path begins with "/", so ".../api/" plus
     * "/auth/me" gives ".../api/auth/me" rather than a double slash.
     */
    private val apiBase = baseUrl.trimEnd('/')
    private val client = OkHttpClient.Builder()
        .addInterceptor(DebugHttpInterceptor("StockApi"))
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    fun getAuthMe(): String = executeGet("/auth/me")

    fun getOverview(refresh: Boolean): String = executeGet("/admin/stock/overview${refreshParam(refresh)}")

    fun getGlobalItems(refresh: Boolean, request: StockItemListRequest? = null): String =
        executeGet("/admin/stock/global-items${buildItemsQuery(refresh, request)}")

    fun getStoreItems(storeId: String, refresh: Boolean, request: StockItemListRequest? = null): String =
        executeGet("/admin/stock/magasins/${encode(storeId)}/items${buildItemsQuery(refresh, request)}")

    fun getArticleStores(articleNumber: String, refresh: Boolean): String =
        executeGet("/admin/stock/articles/${encode(articleNumber)}/stores${refreshParam(refresh)}")

    fun getArticlePhotos(articleNumber: String): String =
        executeGet("/admin/stock/articles/${encode(articleNumber)}/photos")

    /**
     * limit and offset are always sent, while the other filters appear only when non-blank;
     * linkedMapOf keeps this insertion order in the query. Example: refresh false, limit 50,
     * offset 0, type "IN", others blank gives "?limit=50&offset=0&type=IN".
     */
    fun getMovements(filters: StockMovementFilters, refresh: Boolean): String {
        val params = buildQuery(
            linkedMapOf(
                "refresh" to if (refresh) "1" else null,
                "limit" to filters.limit.toString(),
                "offset" to filters.offset.toString(),
                "date" to filters.date.takeIf(String::isNotBlank),
                "type" to filters.type.takeIf(String::isNotBlank),
                "store" to filters.store.takeIf(String::isNotBlank),
                "technician" to filters.technician.takeIf(String::isNotBlank),
                "q" to filters.query.takeIf(String::isNotBlank)
            )
        )
        return executeGet("/admin/stock/movements$params")
    }

    fun getDiscrepancies(refresh: Boolean): String = executeGet("/admin/stock/discrepancies${refreshParam(refresh)}")

    fun reconcileDiscrepancy(
        discrepancyId: String,
        keepSource: String
    ): StockServerWriteResult {
        // The body is {"discrepancyId": id, "keep": source}, where keep names which side of the
        // discrepancy the server should retain.
        val body = JSONObject().apply {
            put("discrepancyId", discrepancyId)
            put("keep", keepSource)
        }
        return executePost("/admin/stock/discrepancies/reconcile", body.toString())
    }

    fun createMovement(body: JSONObject): StockServerWriteResult =
        executePost("/admin/stock/movements", body.toString())

    fun getNextManualArticleNumber(): String = executeGet("/admin/stock/articles/manual/next-number")

    fun createManualArticle(body: JSONObject): StockServerWriteResult =
        executePost("/admin/stock/articles/manual", body.toString())

    fun updateArticle(articleNumber: String, body: JSONObject): StockServerWriteResult =
        executePost("/admin/stock/articles/${encode(articleNumber)}/update", body.toString())

    private fun executeGet(path: String): String {
        val request = Request.Builder()
            .url("$apiBase$path")
            .get()
            .headers(authHeaders())
            .build()

        // use closes the response even when the exception is thrown. The body is read before the
        // status check so that error responses can supply their message, and a missing body
        // becomes "".
        client.newCall(request).execute().use { response ->
            val payload = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw ApiHttpException(response.code, extractError(payload, response.code))
            }
            return payload
        }
    }

    private fun executePost(path: String, body: String): StockServerWriteResult {
        val request = Request.Builder()
            .url("$apiBase$path")
            .post(body.toRequestBody(jsonMediaType))
            .headers(authHeaders())
            .build()

        client.newCall(request).execute().use { response ->
            val payload = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw ApiHttpException(response.code, extractError(payload, response.code))
            }
            // A successful write still carries the server's message and queued flag, so callers
            // can tell an applied change from one the server only queued.
            return StockServerWriteResult(
                message = extractMessage(payload),
                queuedOnServer = isQueuedOnServer(payload),
                payload = payload
            )
        }
    }

    private fun authHeaders(): Headers {
        // Because a blank session fails with the same ApiHttpException type as a server 401,
        // callers can handle both cases in one place.
        val token = sessionManager.getAuthToken().trim()
        if (token.isBlank()) {
            throw ApiHttpException(401, "Session invalide.")
        }
        return Headers.Builder()
            .add("Authorization", "Bearer $token")
            .build()
    }

    private fun refreshParam(refresh: Boolean): String = if (refresh) "?refresh=1" else ""

    /**
     * page is floored at 1 and pageSize is clamped to 50..300, so 500 becomes 300 and 10 becomes
     * 50. A null request sends only the refresh flag. The default request with refresh true gives
     * "?refresh=1&page=1&pageSize=100&sortBy=articleNumber&sortOrder=asc"; resiliation "all" is
     * dropped like a blank value.
     */
    private fun buildItemsQuery(refresh: Boolean, request: StockItemListRequest?): String {
        val params = linkedMapOf<String, String?>(
            "refresh" to if (refresh) "1" else null
        )
        if (request != null) {
            params["page"] = request.page.coerceAtLeast(1).toString()
            params["pageSize"] = request.pageSize.coerceIn(50, 300).toString()
            params["q"] = request.query.takeIf { it.isNotBlank() }
            params["sortBy"] = request.sortBy.takeIf { it.isNotBlank() }
            params["sortOrder"] = request.sortOrder.takeIf { it.isNotBlank() }
            params["resiliation"] = request.resiliation.takeIf { it.isNotBlank() && it != "all" }
        }
        return buildQuery(params)
    }

    // Null or blank values are left out of the query string.
    private fun buildQuery(params: Map<String, String?>): String {
        // When nothing remains, an empty string is returned so that the path gets no bare "?".
        val serialized = params.entries
            .filter { !it.value.isNullOrBlank() }
            .joinToString("&") { "${encode(it.key)}=${encode(it.value.orEmpty())}" }
        return if (serialized.isBlank()) "" else "?$serialized"
    }

    /**
     * URLEncoder form-encodes spaces as "+". Replacing them with %20 keeps spaces correct in path
     * segments, and a literal "+" is already %2B, so "A B+C" becomes "A%20B%2BC".
     */
    private fun encode(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8.toString()).replace("+", "%20")

    /**
     * Tries "message", then "error", then "detail". It falls back to "Erreur API (code)" for a
     * blank body, unparsable JSON, or all three fields blank, so a 404 with {"error":"x"} yields
     * "x".
     */
    private fun extractError(payload: String, code: Int): String {
        if (payload.isBlank()) {
            return "Erreur API ($code)"
        }
        return runCatching {
            val root = JSONObject(payload)
            root.optString("message")
                .ifBlank { root.optString("error") }
                .ifBlank { root.optString("detail") }
                .ifBlank { "Erreur API ($code)" }
        }.getOrDefault("Erreur API ($code)")
    }

    /**
     * Same lookup as extractError but with "message" then "detail" only, and an empty string as
     * the fallback for blank, unparsable or message-less bodies.
     */
    private fun extractMessage(payload: String): String {
        if (payload.isBlank()) return ""
        return runCatching {
            val root = JSONObject(payload)
            root.optString("message").ifBlank { root.optString("detail") }.ifBlank { "" }
        }.getOrDefault("")
    }

    /**
     * The result is true when the top-level "queued" is true or the nested binsaSync object has
     * "queued" true. A blank or non-JSON payload gives false.
     */
    private fun isQueuedOnServer(payload: String): Boolean {
        if (payload.isBlank()) return false
        return runCatching {
            val root = JSONObject(payload)
            val binsaSync = root.optJSONObject("binsaSync")
            root.optBoolean("queued", false) ||
                binsaSync?.optBoolean("queued", false) == true ||
                binsaSync != null && !binsaSync.optBoolean("success", true) &&
                (root.optBoolean("queued", false) || binsaSync.optBoolean("queued", false))
        }.getOrDefault(false)
    }
}
