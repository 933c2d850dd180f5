/*
 * Part of the backend stand-in (see StubBackend.kt): the company OneDrive, read-only. A user with
 * the oneDrive right reads the configured root and lists a folder's items; the tree is the seeded
 * `oneDriveItems` (the root folder is one of them), each with the webUrl the app opens.
 */
package com.solbevan.stub

import org.json.JSONArray
import org.json.JSONObject

internal fun StubBackend.oneDriveRoutes() {
    val config = seed.getJSONObject("oneDriveConfig")
    val items = seed.getJSONArray("oneDriveItems").objects()

    route("GET", "/api/onedrive/config") { call ->
        requireRight(call, "oneDrive")
        config
    }
    route("GET", "/api/onedrive/files") { call ->
        requireRight(call, "oneDrive")
        // No folder id lists the configured root.
        val folderId = call.query["folderId"].orEmpty().trim().ifBlank { config.getString("rootFolderId") }
        val folder = items.firstOrNull { it.getString("id") == folderId && it.getBoolean("isFolder") }
            ?: throw StubBackend.Reply(404, JSONObject().put("message", "Dossier introuvable"))
        JSONObject()
            .put("folderId", folder.getString("id"))
            .put("folderName", folder.getString("name"))
            .put("folderWebUrl", folder.getString("webUrl"))
            .put("parentFolderId", folder.getString("parentId"))
            .put("items", JSONArray(items.filter { it.getString("parentId") == folderId }))
    }
}
