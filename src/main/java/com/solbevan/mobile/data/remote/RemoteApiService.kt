package com.solbevan.mobile.data.remote

import com.solbevan.mobile.data.repository.ApiHttpException
import com.solbevan.mobile.domain.model.AppUser
import com.solbevan.mobile.presentation.shared.SessionManager
import com.solbevan.mobile.util.BackendEndpoint
import com.solbevan.mobile.util.DebugHttpInterceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Blocking HTTP client for the company backend. Every call runs on the calling thread; callers
 * pass the bearer token first. A non-2xx answer throws ApiHttpException with "Erreur API (code)"
 * in its message, and a connection failure throws a plain IOException, which is what the offline
 * queues look for.
 */
class RemoteApiService(
    baseUrl: String = BackendEndpoint.resolve("https://app-server.example/api")
) {
    /**
     * What a successful login gives: the user and the session token to store.
     */
    data class LoginResult(
        val user: AppUser,
        val token: String
    )

    private val apiBase = baseUrl.trimEnd('/')
    private val client = OkHttpClient.Builder()
        .addInterceptor(DebugHttpInterceptor("RemoteApi"))
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    fun checkHealth(): Boolean {
        execute("GET", "/health", token = null)
        return true
    }

    /**
     * Returns null when the backend rejects the credentials (401 or 403); any other failure
     * throws.
     */
    fun login(username: String, password: String): LoginResult? {
        val body = JSONObject()
            .put("username", username)
            .put("password", password)
        val payload = try {
            execute("POST", "/auth/login", token = null, body = body)
        } catch (e: ApiHttpException) {
            if (e.statusCode == 401 || e.statusCode == 403) return null
            throw e
        }
        val root = JSONObject(payload)
        return LoginResult(
            user = parseUser(root.getJSONObject("user")),
            token = root.getString("token")
        )
    }

    fun getCurrentUser(token: String): AppUser? {
        val root = JSONObject(execute("GET", "/auth/me", token))
        return root.optJSONObject("user")?.let(::parseUser)
    }

    /**
     * Reads the user with the session's own permission readers, so a user parsed here is stored
     * and read back unchanged.
     */
    private fun parseUser(json: JSONObject): AppUser {
        val role = json.optString("role")
        return AppUser(
            id = json.getLong("id"),
            fullName = json.optString("fullName"),
            username = json.optString("username"),
            role = role,
            permissions = SessionManager.permissionsFromJson(role, json.optJSONObject("permissions")?.toString()),
            communicationAccess = SessionManager.communicationAccessFromJson(
                role,
                json.optJSONObject("communicationAccess")?.toString()
            ),
            statisticsAccess = SessionManager.statisticsAccessFromJson(
                role,
                json.optJSONObject("statisticsAccess")?.toString()
            )
        )
    }

    private fun execute(method: String, path: String, token: String?, body: JSONObject? = null): String {
        val builder = Request.Builder().url("$apiBase$path")
        if (token != null) {
            // A blank token fails as a 401 before any network call is made.
            if (token.isBlank()) throw ApiHttpException(401, "Erreur API (401) : session invalide.")
            builder.header("Authorization", "Bearer ${token.trim()}")
        }
        builder.method(method, body?.toString()?.toRequestBody(jsonMediaType))
        client.newCall(builder.build()).execute().use { response ->
            val payload = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw ApiHttpException(response.code, extractError(payload, response.code))
            }
            return payload
        }
    }

    /**
     * "Erreur API (code)", followed by the backend's message when it sends one.
     */
    private fun extractError(payload: String, code: Int): String {
        val detail = runCatching {
            val root = JSONObject(payload)
            root.optString("message").ifBlank { root.optString("error") }.ifBlank { root.optString("detail") }
        }.getOrDefault("")
        return if (detail.isBlank()) "Erreur API ($code)" else "Erreur API ($code) : $detail"
    }
}
