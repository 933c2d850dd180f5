/*
 * Part of the backend stand-in (see StubBackend.kt): the idea box. A user with the ideaBox right
 * submits ideas and lists his own; a reviewer (ideaBoxOptions.reviewIdeas) also lists every idea
 * and accepts or marks one implemented; a manager (ideaBoxOptions.manageConfig) edits the mail
 * templates. The rights are the keys the app reads in SessionManager.permissionsFromJson.
 */
package com.solbevan.stub

import org.json.JSONArray
import org.json.JSONObject

private val ideaTemplateFields = listOf(
    "submitSubjectTemplate", "submitBodyTemplate",
    "acceptedSubjectTemplate", "acceptedBodyTemplate",
    "implementedSubjectTemplate", "implementedBodyTemplate"
)

fun StubBackend.ideaBoxRoutes() {
    val ideas = seed.getJSONArray("ideaBoxIdeas").objects().toMutableList()
    val config = seed.getJSONObject("ideaBoxConfig")

    fun refuse(status: Int, message: String): Nothing = throw StubBackend.Reply(status, JSONObject().put("message", message))

    fun ideaAccess(user: JSONObject): JSONObject =
        user.optJSONObject("permissions")?.optJSONObject("adminAccess") ?: JSONObject()

    fun option(user: JSONObject, name: String): Boolean {
        val access = ideaAccess(user)
        return access.optBoolean("ideaBox") && access.optJSONObject("ideaBoxOptions")?.optBoolean(name) == true
    }

    fun requireIdeaBox(call: StubBackend.Call): JSONObject {
        val user = requireUser(call)
        if (!ideaAccess(user).optBoolean("ideaBox")) refuse(403, "Accès refusé")
        return user
    }

    /** The mail goes out when its template has a subject and someone receives it. */
    fun mailResult(subjectField: String, recipients: Int): JSONObject {
        val error = when {
            config.optString(subjectField).isBlank() -> "Modèle de mail vide"
            recipients == 0 -> "Aucun destinataire"
            else -> ""
        }
        return JSONObject().put("mailSent", error.isEmpty()).put("mailError", error)
    }

    fun view(idea: JSONObject, viewer: JSONObject): JSONObject {
        val author = users.getValue(idea.getString("authorUsername"))
        val status = idea.getString("status")
        val reviewer = option(viewer, "reviewIdeas")
        return JSONObject(idea.toString())
            .put("authorId", author.getLong("id"))
            .put("authorName", author.getString("fullName"))
            .put("canAccept", reviewer && status == "PENDING")
            .put("canImplement", reviewer && status in setOf("PENDING", "ACCEPTED"))
    }

    route("GET", "/api/idea-box") { call ->
        val user = requireIdeaBox(call)
        val mine = ideas.filter { it.getString("authorUsername") == user.getString("username") }
        val toReview = if (option(user, "reviewIdeas")) ideas else emptyList()
        JSONObject()
            .put("myIdeas", JSONArray(mine.map { view(it, user) }))
            .put("reviewIdeas", JSONArray(toReview.map { view(it, user) }))
            .put("config", config)
    }
    route("POST", "/api/idea-box/ideas") { call ->
        val user = requireIdeaBox(call)
        val title = call.body.optString("title").trim()
        val message = call.body.optString("message").trim()
        if (title.isEmpty() || message.isEmpty()) refuse(400, "Titre et message obligatoires")
        val now = System.currentTimeMillis()
        val idea = JSONObject()
            .put("ideaId", (ideas.maxOfOrNull { it.getLong("ideaId") } ?: 0L) + 1)
            .put("title", title)
            .put("message", message)
            .put("status", "PENDING")
            .put("authorUsername", user.getString("username"))
            .put("createdAt", now)
            .put("updatedAt", now)
        ideas += idea
        // The submit mail goes to the reviewers.
        val reviewers = users.values.count { option(it, "reviewIdeas") }
        mailResult("submitSubjectTemplate", reviewers).put("ideaId", idea.getLong("ideaId"))
    }
    route("POST", "/api/idea-box/ideas/(\\d+)/review") { call ->
        val user = requireIdeaBox(call)
        if (!option(user, "reviewIdeas")) refuse(403, "Accès refusé")
        val idea = ideas.firstOrNull { it.getLong("ideaId") == call.params[0].toLong() } ?: refuse(404, "Idée introuvable")
        val now = System.currentTimeMillis()
        val subjectField = when (call.body.optString("status")) {
            "ACCEPTED" -> {
                if (idea.getString("status") != "PENDING") refuse(409, "Seule une idée en attente peut être acceptée")
                idea.put("status", "ACCEPTED").put("reviewedAt", now)
                "acceptedSubjectTemplate"
            }
            "IMPLEMENTED" -> {
                if (idea.getString("status") !in setOf("PENDING", "ACCEPTED")) refuse(409, "Idée déjà traitée")
                idea.put("status", "IMPLEMENTED").put("implementedAt", now)
                if (!idea.has("reviewedAt")) idea.put("reviewedAt", now)
                "implementedSubjectTemplate"
            }
            else -> refuse(400, "Statut inconnu")
        }
        idea.put("updatedAt", now)
        // The review mail goes to the idea's author.
        mailResult(subjectField, 1).put("idea", view(idea, user))
    }
    route("PUT", "/api/idea-box/config") { call ->
        val user = requireIdeaBox(call)
        if (!option(user, "manageConfig")) refuse(403, "Accès refusé")
        ideaTemplateFields.filter(call.body::has).forEach { config.put(it, call.body.optString(it)) }
        config.put("updatedAt", System.currentTimeMillis())
    }
}
