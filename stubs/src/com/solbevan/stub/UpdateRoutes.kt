/*
 * Part of the backend stand-in (see StubBackend.kt): the app-update manifest and the
 * upcoming-updates notes that managers may edit.
 */
package com.solbevan.stub

import org.json.JSONObject
import java.time.Instant

fun StubBackend.updateRoutes() {
    val manifest = seed.getJSONObject("updateManifest")
    val notes = seed.getJSONObject("upcomingUpdates")

    route("GET", "/updates/manifest.json") {
        JSONObject(manifest.toString()).apply {
            val apk = getJSONObject("apk")
            apk.put("url", url + apk.remove("path"))
        }
    }

    fun notesFor(user: JSONObject) = JSONObject(notes.toString())
        .put("canManage", user.optJSONObject("permissions")?.optJSONObject("adminAccess")?.optBoolean("upcomingUpdates") == true)

    route("GET", "/api/upcoming-updates") { call -> notesFor(requireUser(call)) }
    route("POST|PUT", "/api/admin/upcoming-updates") { call ->
        val user = requireRight(call, "upcomingUpdates")
        notes.put("content", call.body.getString("content")).put("updatedAt", Instant.now().toString())
        notesFor(user)
    }
}
