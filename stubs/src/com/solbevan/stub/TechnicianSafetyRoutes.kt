/*
 * Part of the backend stand-in (see StubBackend.kt): the push tokens the app registers for the
 * signed-in user (one per token; a token registered again is moved to its new user). They are kept
 * in memory under the seed key "pushTokens".
 */
package com.solbevan.stub

import org.json.JSONArray
import org.json.JSONObject

internal fun StubBackend.technicianSafetyRoutes() {
    val tokens = JSONArray().also { seed.put("pushTokens", it) }

    route("POST", "/api/push/tokens") { call ->
        val username = requireUser(call).getString("username")
        val token = call.body.optString("token").trim()
        if (token.isBlank()) throw StubBackend.Reply(400, JSONObject().put("message", "Jeton manquant"))
        (0 until tokens.length()).firstOrNull { tokens.getJSONObject(it).getString("token") == token }?.let(tokens::remove)
        tokens.put(
            JSONObject()
                .put("username", username)
                .put("token", token)
                .put("platform", call.body.optString("platform"))
                .put("appVersion", call.body.optString("appVersion"))
                .put("deviceLabel", call.body.optString("deviceLabel"))
        )
        JSONObject().put("ok", true)
    }
}
