/*
 * Part of the backend stand-in (see StubBackend.kt): technician reminders. A technician lists the
 * reminders assigned to him, pending or done (history), and marks one done.
 */
package com.solbevan.stub

import org.json.JSONArray
import org.json.JSONObject

fun StubBackend.reminderRoutes() {
    val installations = seed.getJSONArray("installations").objects().associateBy { it.getLong("id") }
    val reminders = seed.getJSONArray("reminders").objects()

    fun view(reminder: JSONObject): JSONObject {
        val assignee = users.getValue(reminder.getString("assignee"))
        return JSONObject()
            .put("id", reminder.getLong("id"))
            .put("title", reminder.getString("title"))
            .put("body", reminder.getString("body"))
            .put("dueAt", reminder.getString("dueAt"))
            .put("priority", reminder.getBoolean("priority"))
            .put("installation", installations.getValue(reminder.getLong("installationId")))
            .put("assignee", JSONObject().put("operatorId", assignee.getLong("id")).put("operatorName", assignee.getString("fullName")))
            .put("sync", JSONObject().put("outboundSyncStatus", reminder.getString("status")))
    }

    route("GET", "/api/technician/reminders") { call ->
        val username = requireUser(call).getString("username")
        val wanted = if (call.query["status"] == "history") "DONE" else "PENDING"
        val limit = call.query["limit"]?.toInt() ?: 300
        val mine = reminders.filter { it.getString("assignee") == username && it.getString("status") == wanted }
        JSONObject().put("items", JSONArray(mine.take(limit).map(::view)))
    }
    route("PATCH", "/api/technician/reminders/(\\d+)/status") { call ->
        val username = requireUser(call).getString("username")
        val reminder = reminders.firstOrNull { it.getLong("id") == call.params[0].toLong() && it.getString("assignee") == username }
            ?: throw StubBackend.Reply(404, JSONObject().put("message", "Rappel introuvable"))
        val status = call.body.getString("status")
        if (status != "done") throw StubBackend.Reply(400, JSONObject().put("message", "Statut inconnu : $status"))
        reminder.put("status", "DONE")
        JSONObject().put("ok", true).put("message", "Rappel validé.").put("reminder", view(reminder))
    }
}
