/*
 * Part of the backend stand-in (see StubBackend.kt), not the real server: communication. The
 * users a signed-in user may talk to, his threads (direct and group) with their last message and
 * his unread count, messages (send, edit, delete, forward, read marks), group members with their
 * write right and the group admin, archive per user, the documents he sent, attachments served as
 * bytes, and the AI assistant, which answers from the seeded
 * entries of the chosen source (and year and folder for reports). Rights come from each user's
 * communicationAccess, read with the defaults SessionManager.communicationAccessFromJson applies.
 */
package com.solbevan.stub

import org.json.JSONArray
import org.json.JSONObject
import java.text.Normalizer
import java.time.Instant

/**
 * Keeps the seeded threads, messages and AI entries in mutable lists that the registered routes
 * read and change in place. access resolves each flag from communicationAccess: a missing section
 * flag falls back to module, and a missing action flag falls back to its section or to false.
 * requireAccess admits a call when any one of the named flags is true. threadOf returns 404 for an
 * unknown thread and also when the caller is not a member. New ids are the current maximum plus
 * one. Each message's seenBy array holds its read state: reading a thread fills it, and unread
 * counts and delivery figures are computed from it.
 */
fun StubBackend.communicationRoutes() {
    val threads = seed.getJSONArray("communicationThreads").objects().toMutableList()
    val messages = seed.getJSONArray("communicationMessages").objects().toMutableList()
    val aiEntries = seed.getJSONArray("communicationAi").objects()
    var clock = 0L

    fun refuse(status: Int, message: String): Nothing = throw StubBackend.Reply(status, JSONObject().put("message", message))

    /** A strictly rising time, so two events never share a timestamp. */
    fun now(): Long {
        clock = maxOf(System.currentTimeMillis(), clock + 1)
        return clock
    }

    fun iso(ts: Long): String = if (ts > 0L) Instant.ofEpochMilli(ts).toString() else ""

    fun userById(id: Long): JSONObject = users.values.firstOrNull { it.getLong("id") == id } ?: refuse(404, "Utilisateur introuvable")

    /** The communication flags of a user: sections follow the module, actions their section. */
    fun access(user: JSONObject): Map<String, Boolean> {
        val raw = user.optJSONObject("communicationAccess") ?: JSONObject()
        val module = raw.optBoolean("module")
        fun flag(name: String, fallback: Boolean) = if (raw.has(name)) raw.optBoolean(name) else fallback
        val chat = flag("chat", module)
        val groups = flag("groups", module)
        return mapOf(
            "directory" to flag("directory", module),
            "chat" to chat,
            "groups" to groups,
            "documents" to flag("documents", module),
            "archives" to flag("archives", module),
            "createDirect" to flag("createDirect", chat),
            "createGroup" to flag("createGroup", groups),
            "manageGroupMembers" to flag("manageGroupMembers", false),
            "manageGroupWrite" to flag("manageGroupWrite", false),
            "editOwnMessages" to flag("editOwnMessages", chat),
            "deleteOwnMessages" to flag("deleteOwnMessages", chat),
            "deleteAnyMessage" to flag("deleteAnyMessage", false),
            "forwardMessages" to flag("forwardMessages", chat),
            "archiveThreads" to flag("archiveThreads", chat),
            "deleteThreads" to flag("deleteThreads", false)
        )
    }

    /** The signed-in user when he holds one of [rights]; 403 otherwise. */
    fun requireAccess(call: StubBackend.Call, vararg rights: String): JSONObject {
        val user = requireUser(call)
        val granted = access(user)
        if (rights.none { granted[it] == true }) refuse(403, "Accès refusé")
        return user
    }

    fun members(thread: JSONObject): List<JSONObject> = thread.getJSONArray("members").objects()

    fun membership(thread: JSONObject, userId: Long): JSONObject? = members(thread).firstOrNull { it.getLong("userId") == userId }

    fun isAdmin(thread: JSONObject, userId: Long): Boolean = membership(thread, userId)?.optBoolean("isAdmin") == true

    /** The thread of the first path parameter, when [userId] is one of its members; 404 otherwise. */
    fun threadOf(id: String, userId: Long): JSONObject =
        threads.firstOrNull { it.getLong("id") == id.toLong() && membership(it, userId) != null } ?: refuse(404, "Discussion introuvable")

    fun userView(user: JSONObject): JSONObject = JSONObject()
        .put("id", user.getLong("id"))
        .put("username", user.getString("username"))
        .put("fullName", user.getString("fullName"))
        .put("role", user.optString("role"))

    fun memberView(member: JSONObject): JSONObject {
        val user = userById(member.getLong("userId"))
        return userView(user).apply { remove("id") }.put("userId", user.getLong("id")).put("canWrite", member.optBoolean("canWrite", true))
    }

    fun seenBy(message: JSONObject): JSONArray = message.optJSONArray("seenBy") ?: JSONArray().also { message.put("seenBy", it) }

    fun messageView(message: JSONObject): JSONObject {
        val thread = threads.first { it.getLong("id") == message.getLong("threadId") }
        val recipients = members(thread).count { it.getLong("userId") != message.getLong("senderId") }
        val seen = (0 until seenBy(message).length()).count { seenBy(message).getLong(it) != message.getLong("senderId") }
        val attachments = message.optJSONArray("attachments")?.objects().orEmpty().map {
            JSONObject().put("id", it.getLong("id")).put("fileName", it.getString("fileName"))
                .put("mimeType", it.optString("mimeType")).put("sizeBytes", it.optString("content").toByteArray().size)
        }
        return JSONObject()
            .put("id", message.getLong("id"))
            .put("threadId", message.getLong("threadId"))
            .put("body", if (message.optLong("deletedAtTs") > 0L) "" else message.optString("body"))
            .put("createdAtTs", message.getLong("createdAtTs")).put("createdAt", iso(message.getLong("createdAtTs")))
            .put("editedAtTs", message.optLong("editedAtTs")).put("editedAt", iso(message.optLong("editedAtTs")))
            .put("deletedAtTs", message.optLong("deletedAtTs")).put("deletedAt", iso(message.optLong("deletedAtTs")))
            .put("sender", userView(userById(message.getLong("senderId"))))
            .put("attachments", JSONArray(attachments))
            .put("delivery", JSONObject().put("recipientCount", recipients).put("seenCount", seen)
                .put("isSeenByAny", seen > 0).put("isSeenByAll", recipients > 0 && seen >= recipients))
    }

    fun threadMessages(thread: JSONObject): List<JSONObject> = messages.filter { it.getLong("threadId") == thread.getLong("id") }

    /** A thread as [userId] sees it: a direct one is named after the other member. */
    fun threadView(thread: JSONObject, userId: Long): JSONObject {
        val own = membership(thread, userId)!!
        val others = members(thread).filter { it.getLong("userId") != userId }
        val name = thread.optString("name").ifBlank { others.joinToString(", ") { userById(it.getLong("userId")).getString("fullName") } }
        val list = threadMessages(thread)
        val unread = list.count { message ->
            message.getLong("senderId") != userId && message.optLong("deletedAtTs") == 0L &&
                (0 until seenBy(message).length()).none { seenBy(message).getLong(it) == userId }
        }
        val updatedAt = maxOf(thread.getLong("createdAtTs"), list.maxOfOrNull { it.getLong("createdAtTs") } ?: 0L)
        return JSONObject()
            .put("id", thread.getLong("id"))
            .put("threadType", thread.getString("threadType"))
            .put("name", name)
            .put("createdBy", thread.getLong("createdBy"))
            .put("createdAtTs", thread.getLong("createdAtTs")).put("createdAt", iso(thread.getLong("createdAtTs")))
            .put("updatedAtTs", updatedAt).put("updatedAt", iso(updatedAt))
            .put("canWrite", own.optBoolean("canWrite", true))
            .put("isGroupAdmin", own.optBoolean("isAdmin"))
            .put("isArchived", own.optBoolean("archived"))
            .put("members", JSONArray(members(thread).map(::memberView)))
            .put("lastMessage", list.maxByOrNull { it.getLong("createdAtTs") }?.let(::messageView) ?: JSONObject.NULL)
            .put("unreadCount", unread)
    }

    fun items(list: List<JSONObject>): JSONObject = JSONObject().put("items", JSONArray(list))

    fun newThread(type: String, name: String, creatorId: Long, memberIds: List<Long>): JSONObject {
        val thread = JSONObject()
            .put("id", (threads.maxOfOrNull { it.getLong("id") } ?: 0L) + 1)
            .put("threadType", type)
            .put("name", name)
            .put("createdBy", creatorId)
            .put("createdAtTs", now())
            .put("members", JSONArray((listOf(creatorId) + memberIds).distinct().map { id ->
                userById(id)
                JSONObject().put("userId", id).put("canWrite", true).put("isAdmin", type == "GROUP" && id == creatorId)
            }))
        threads += thread
        return thread
    }

    fun addMessage(threadId: Long, senderId: Long, body: String, attachments: JSONArray = JSONArray()): JSONObject {
        val message = JSONObject()
            .put("id", (messages.maxOfOrNull { it.getLong("id") } ?: 0L) + 1)
            .put("threadId", threadId)
            .put("senderId", senderId)
            .put("body", body)
            .put("createdAtTs", now())
            .put("attachments", attachments)
            .put("seenBy", JSONArray().put(senderId))
        messages += message
        return message
    }

    fun requireWrite(thread: JSONObject, userId: Long) {
        if (membership(thread, userId)?.optBoolean("canWrite", true) != true) refuse(403, "Écriture non autorisée dans cette discussion")
    }

    /** The group thread whose admin is the caller, who also holds [right]; 403 otherwise. */
    fun requireGroupAdmin(call: StubBackend.Call, right: String): Pair<JSONObject, JSONObject> {
        val user = requireAccess(call, right)
        val thread = threadOf(call.params[0], user.getLong("id"))
        if (thread.getString("threadType") != "GROUP" || !isAdmin(thread, user.getLong("id"))) refuse(403, "Réservé à l'administrateur du groupe")
        return user to thread
    }

    fun message(call: StubBackend.Call, userId: Long): JSONObject {
        val message = messages.firstOrNull { it.getLong("id") == call.params[0].toLong() } ?: refuse(404, "Message introuvable")
        threadOf(message.getLong("threadId").toString(), userId)
        return message
    }

    route("GET", "/api/communication/users") { call ->
        val user = requireAccess(call, "directory", "chat", "groups")
        items(users.values.filter { it.getLong("id") != user.getLong("id") && access(it).values.any { v -> v } }.sortedBy { it.getString("fullName") }.map(::userView))
    }

    route("GET", "/api/communication/threads") { call ->
        val user = requireAccess(call, "chat", "groups", "archives")
        val id = user.getLong("id")
        items(threads.filter { membership(it, id) != null }.map { threadView(it, id) })
    }
    route("POST", "/api/communication/threads/direct") { call ->
        val user = requireAccess(call, "createDirect")
        val targetId = call.body.optLong("targetUserId")
        userById(targetId)
        val pair = setOf(user.getLong("id"), targetId)
        val thread = threads.firstOrNull { it.getString("threadType") == "DIRECT" && members(it).map { m -> m.getLong("userId") }.toSet() == pair }
            ?: newThread("DIRECT", "", user.getLong("id"), listOf(targetId))
        threadView(thread, user.getLong("id"))
    }
    route("POST", "/api/communication/threads/group") { call ->
        val user = requireAccess(call, "createGroup")
        val name = call.body.optString("name").trim()
        val memberIds = call.body.optJSONArray("memberUserIds")?.let { ids -> (0 until ids.length()).map(ids::getLong) }.orEmpty()
        if (name.isBlank() || memberIds.isEmpty()) refuse(400, "Nom et membres requis")
        threadView(newThread("GROUP", name, user.getLong("id"), memberIds), user.getLong("id"))
    }
    route("POST", "/api/communication/threads/(\\d+)/archive") { call ->
        val user = requireUser(call)
        val thread = threadOf(call.params[0], user.getLong("id"))
        if (access(user)["archiveThreads"] != true && !isAdmin(thread, user.getLong("id"))) refuse(403, "Archivage non autorisé")
        // The same call archives and restores: it turns the caller's archive mark over.
        val own = membership(thread, user.getLong("id"))!!
        own.put("archived", !own.optBoolean("archived"))
        threadView(thread, user.getLong("id"))
    }
    route("DELETE", "/api/communication/threads/(\\d+)") { call ->
        val user = requireUser(call)
        val thread = threadOf(call.params[0], user.getLong("id"))
        if (access(user)["deleteThreads"] != true && !isAdmin(thread, user.getLong("id"))) refuse(403, "Suppression non autorisée")
        threads.remove(thread)
        messages.removeAll { it.getLong("threadId") == thread.getLong("id") }
        JSONObject().put("deleted", true)
    }

    route("GET", "/api/communication/threads/(\\d+)/members") { call ->
        val user = requireUser(call)
        items(members(threadOf(call.params[0], user.getLong("id"))).map(::memberView))
    }
    route("POST", "/api/communication/threads/(\\d+)/members") { call ->
        val (_, thread) = requireGroupAdmin(call, "manageGroupMembers")
        val userId = call.body.optLong("userId")
        userById(userId)
        if (membership(thread, userId) != null) refuse(409, "Déjà membre")
        thread.getJSONArray("members").put(JSONObject().put("userId", userId).put("canWrite", call.body.optBoolean("canWrite", true)).put("isAdmin", false))
        JSONObject().put("added", true)
    }
    route("PATCH", "/api/communication/threads/(\\d+)/members/(\\d+)") { call ->
        val (_, thread) = requireGroupAdmin(call, "manageGroupWrite")
        val member = membership(thread, call.params[1].toLong()) ?: refuse(404, "Membre introuvable")
        member.put("canWrite", call.body.optBoolean("canWrite", true))
        memberView(member)
    }
    route("DELETE", "/api/communication/threads/(\\d+)/members/(\\d+)") { call ->
        val (user, thread) = requireGroupAdmin(call, "manageGroupMembers")
        val userId = call.params[1].toLong()
        if (userId == user.getLong("id")) refuse(400, "L'administrateur ne peut pas se retirer")
        val list = thread.getJSONArray("members")
        val index = (0 until list.length()).firstOrNull { list.getJSONObject(it).getLong("userId") == userId } ?: refuse(404, "Membre introuvable")
        list.remove(index)
        JSONObject().put("removed", true)
    }

    route("POST", "/api/communication/threads/(\\d+)/admin") { call ->
        val (user, thread) = requireGroupAdmin(call, "manageGroupMembers")
        val next = membership(thread, call.body.optLong("userId")) ?: refuse(404, "Membre introuvable")
        membership(thread, user.getLong("id"))!!.put("isAdmin", false)
        next.put("isAdmin", true)
        JSONObject().put("transferred", true)
    }

    route("GET", "/api/communication/threads/(\\d+)/messages") { call ->
        val user = requireUser(call)
        val list = threadMessages(threadOf(call.params[0], user.getLong("id")))
        // Reading a thread marks its messages seen by the reader.
        list.forEach { message ->
            val seen = seenBy(message)
            if ((0 until seen.length()).none { seen.getLong(it) == user.getLong("id") }) seen.put(user.getLong("id"))
        }
        items(list.sortedBy { it.getLong("createdAtTs") }.map(::messageView))
    }
    route("POST", "/api/communication/threads/(\\d+)/messages") { call ->
        val user = requireUser(call)
        val thread = threadOf(call.params[0], user.getLong("id"))
        requireWrite(thread, user.getLong("id"))
        val body = call.body.optString("body").trim()
        if (body.isBlank()) refuse(400, "Message vide")
        messageView(addMessage(thread.getLong("id"), user.getLong("id"), body))
    }
    route("POST", "/api/communication/threads/(\\d+)/forward") { call ->
        val user = requireAccess(call, "forwardMessages")
        val target = threadOf(call.params[0], user.getLong("id"))
        requireWrite(target, user.getLong("id"))
        val ids = call.body.optJSONArray("messageIds") ?: refuse(400, "Aucun message")
        val sources = (0 until ids.length()).map { index ->
            messages.firstOrNull { it.getLong("id") == ids.getLong(index) && membership(threads.first { t -> t.getLong("id") == it.getLong("threadId") }, user.getLong("id")) != null }
                ?: refuse(404, "Message introuvable")
        }
        sources.forEach { addMessage(target.getLong("id"), user.getLong("id"), it.optString("body"), JSONArray(it.optJSONArray("attachments")?.toString() ?: "[]")) }
        JSONObject().put("forwarded", sources.size)
    }
    route("PATCH", "/api/communication/messages/(\\d+)") { call ->
        val user = requireUser(call)
        val message = message(call, user.getLong("id"))
        if (message.getLong("senderId") != user.getLong("id") || access(user)["editOwnMessages"] != true) refuse(403, "Modification non autorisée")
        if (message.optLong("deletedAtTs") > 0L) refuse(409, "Message supprimé")
        message.put("body", call.body.optString("body").trim()).put("editedAtTs", now())
        messageView(message)
    }
    route("DELETE", "/api/communication/messages/(\\d+)") { call ->
        val user = requireUser(call)
        val message = message(call, user.getLong("id"))
        val rights = access(user)
        val own = message.getLong("senderId") == user.getLong("id")
        if (rights["deleteAnyMessage"] != true && !(own && rights["deleteOwnMessages"] == true)) refuse(403, "Suppression non autorisée")
        message.put("deletedAtTs", now())
        JSONObject().put("deleted", true)
    }

    route("GET", "/api/communication/documents/mine") { call ->
        val user = requireAccess(call, "documents")
        val id = user.getLong("id")
        val documents = messages.filter { it.getLong("senderId") == id && it.optLong("deletedAtTs") == 0L }.flatMap { message ->
            val thread = threads.first { it.getLong("id") == message.getLong("threadId") }
            message.optJSONArray("attachments")?.objects().orEmpty().map { attachment ->
                JSONObject()
                    .put("id", attachment.getLong("id"))
                    .put("fileName", attachment.getString("fileName"))
                    .put("targetLabel", threadView(thread, id).getString("name"))
                    .put("sentAtTs", message.getLong("createdAtTs")).put("sentAt", iso(message.getLong("createdAtTs")))
                    .put("attachmentId", attachment.getLong("id"))
            }
        }
        items(documents)
    }
    route("GET", "/api/communication/attachments/(\\d+)/download") { call ->
        val user = requireUser(call)
        val attachment = messages.filter { membership(threads.first { t -> t.getLong("id") == it.getLong("threadId") }, user.getLong("id")) != null }
            .flatMap { it.optJSONArray("attachments")?.objects().orEmpty() }
            .firstOrNull { it.getLong("id") == call.params[0].toLong() } ?: refuse(404, "Pièce jointe introuvable")
        // The file itself, as the bytes of its seeded content.
        attachment.optString("content")
    }

    fun words(text: String): Set<String> = Normalizer.normalize(text, Normalizer.Form.NFD).replace("\\p{Mn}+".toRegex(), "")
        .lowercase().split(Regex("[^a-z0-9]+")).filter { it.length >= 4 }.toSet()

    route("POST", "/api/communication/ai/query") { call ->
        val user = requireUser(call)
        if (user.optJSONObject("permissions")?.optBoolean("aiAccess") != true) refuse(403, "Assistant IA non autorisé")
        val source = call.body.optString("source")
        val question = call.body.optString("question").trim()
        if (question.isBlank()) refuse(400, "Question vide")
        val year = call.body.optInt("year", 0)
        val folder = call.body.optString("folder")
        if (source == "reports" && (year == 0 || folder.isBlank())) refuse(400, "Année et dossier requis")
        val pool = aiEntries.filter {
            it.getString("source") == source && (source != "reports" || (it.optInt("year") == year && it.optString("folder") == folder))
        }
        // The entries sharing a word of the question answer it; none is a 404.
        val asked = words(question)
        val matches = pool.filter { entry -> words(entry.getString("text")).any(asked::contains) }
        if (matches.isEmpty()) refuse(404, "Aucune donnée ne répond à la question")
        JSONObject().put("answer", matches.joinToString("\n") { it.getString("text") })
    }
}
