/*
 * Reads and replaces the upcoming-updates text on the backend, using bearer-authorised HTTP calls.
 * The read is a GET. The write first POSTs to the admin endpoint and repeats the request as PUT
 * only on 404 or 405. Calls run synchronously with execute and block the calling thread. Any other
 * non-success status becomes an IOException whose message comes from extractError, and success
 * bodies are mapped through toUpcomingUpdatesDto.
 */
package com.solbevan.mobile.data.remote

import com.solbevan.mobile.util.BackendEndpoint
import com.solbevan.mobile.util.DebugHttpInterceptor
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class UpcomingUpdatesApiService(
    baseUrl: String = BackendEndpoint.resolve("https://updates-backend.example/api")
) {
    /**
     * Trailing slashes are removed so that the path concatenations below do not produce a double
     * slash.
     */
    private val apiBase = baseUrl.trimEnd('/')
    private val client = OkHttpClient.Builder()
        .addInterceptor(DebugHttpInterceptor("UpcomingUpdates"))
        .build()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    fun getUpcomingUpdates(token: String): UpcomingUpdatesDto {
        val request = Request.Builder()
            .url("$apiBase/upcoming-updates")
            .get()
            .header("Authorization", "Bearer $token")
            .build()

        // use closes the response on every path, including when an exception is thrown.
        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw IOException(extractError(responseBody, response.code))
            }
            // An empty success body yields a DTO with empty fields rather than an error.
            return (if (responseBody.isBlank()) JSONObject() else JSONObject(responseBody)).toUpcomingUpdatesDto()
        }
    }

    fun updateUpcomingUpdates(token: String, content: String): UpcomingUpdatesDto {
        // Windows line endings become \n both in the body sent and in the fallback content
        // returned to the caller.
        val normalized = content.replace("\r\n", "\n")
        // The same text is sent under content, text and markdown, the three keys
        // toUpcomingUpdatesDto reads back in that order.
        val body = JSONObject()
            .put("content", normalized)
            .put("text", normalized)
            .put("markdown", normalized)
            .toString()
            .toRequestBody(jsonMediaType)

        val postRequest = Request.Builder()
            .url("$apiBase/admin/upcoming-updates")
            .post(body)
            .header("Authorization", "Bearer $token")
            .build()

        // A 404 or 405 on POST falls back to PUT on the same endpoint.
        client.newCall(postRequest).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            if (response.isSuccessful) {
                return parseUpdateResponse(responseBody, normalized)
            }
            if (response.code != 404 && response.code != 405) {
                throw IOException(extractError(responseBody, response.code))
            }
        }

        // The retry sends the identical body and token, after the POST response has been closed by
        // use.
        val putRequest = Request.Builder()
            .url("$apiBase/admin/upcoming-updates")
            .put(body)
            .header("Authorization", "Bearer $token")
            .build()

        client.newCall(putRequest).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw IOException(extractError(responseBody, response.code))
            }
            return parseUpdateResponse(responseBody, normalized)
        }
    }

    /**
     * A blank body, or parsed content that is blank, is replaced by the text just sent, so the
     * caller gets back its own edit. canManage is set to true when the body is blank, because the
     * write was just accepted.
     */
    private fun parseUpdateResponse(payload: String, fallbackContent: String): UpcomingUpdatesDto {
        if (payload.isBlank()) {
            return UpcomingUpdatesDto(content = fallbackContent, updatedAt = "", canManage = true, path = null)
        }
        val parsed = JSONObject(payload).toUpcomingUpdatesDto()
        return if (parsed.content.isBlank()) parsed.copy(content = fallbackContent) else parsed
    }

    private fun extractError(payload: String, code: Int): String {
        // Lookup order is message, error, then detail. For example, a 500 with body {"error":"x"}
        // gives "x", while a non-JSON or blank body gives "Erreur API (500)".
        if (payload.isBlank()) return "Erreur API ($code)"
        return runCatching {
            val json = JSONObject(payload)
            val message = json.optString("message")
                .ifBlank { json.optString("error") }
                .ifBlank { json.optString("detail") }
            message.ifBlank { "Erreur API ($code)" }
        }.getOrDefault("Erreur API ($code)")
    }
}
