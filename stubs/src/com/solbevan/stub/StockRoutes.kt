/*
 * Part of the backend stand-in (see StubBackend.kt): the stock routes of StockApiService. A user
 * with the stock right reads the stores, the articles of one store or of all stores (searched,
 * sorted, paged) and the movements, and records a movement (entry, exit, transfer), which changes
 * the stored quantities; with the matching stock option he creates a manual article with its first
 * entry, or edits an article. The three writes are what StockReplayWorker replays from the queue.
 * He also reads an article's quantity in each store and its photos (PNG bytes from the seed), and,
 * with the errors option, the discrepancies between the stored quantity and BINSA's, each settled
 * by keeping one side.
 */
package com.solbevan.stub

import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant

private val articleTextFields = listOf("zone", "shelf", "family", "subFamily", "description")
private val articleNumberFields = listOf("purchasePrice", "salePrice", "lastPrice", "minimumQuantity")

fun StubBackend.stockRoutes() {
    val stores = seed.optJSONArray("stockStores")?.objects().orEmpty().associateBy { it.getString("id") }
    val articles = seed.optJSONArray("stockArticles")?.objects().orEmpty()
        .associateByTo(linkedMapOf()) { it.getString("articleNumber") }
    // Quantity held of each article in each store, by (articleNumber, storeId).
    val quantities = linkedMapOf<Pair<String, String>, Double>()
    seed.optJSONArray("stockItems")?.objects().orEmpty().forEach {
        quantities[it.getString("articleNumber") to it.getString("storeId")] = it.getDouble("quantity")
    }
    // A seeded series of like articles (one store), enough to fill more than one page.
    seed.optJSONObject("stockArticleSeries")?.let { series ->
        (1..series.getInt("count")).forEach { n ->
            val number = "%s%03d".format(series.getString("prefix"), n)
            articles[number] = JSONObject().put("articleNumber", number).put("name", series.getString("name").format(n))
                .put("family", series.optString("family")).put("references", JSONArray())
            quantities[number to series.getString("storeId")] = series.getDouble("quantity")
        }
    }
    val photos = seed.optJSONObject("stockPhotos") ?: JSONObject()
    // Open discrepancies by id: BINSA's count of an article in a store.
    val discrepancies = seed.optJSONArray("stockDiscrepancies")?.objects().orEmpty().associateByTo(linkedMapOf()) { it.getString("id") }
    val movements = seed.optJSONArray("stockMovements")?.objects().orEmpty().toMutableList()
    var nextMovementId = (movements.maxOfOrNull { it.getLong("id") } ?: 0L) + 1

    fun fail(status: Int, message: String): Nothing = throw StubBackend.Reply(status, JSONObject().put("message", message))

    /** The signed-in user when he holds the stock right and, when one is named, that stock option. */
    fun stockUser(call: StubBackend.Call, option: String? = null): JSONObject {
        val user = requireRight(call, "stock")
        val options = user.optJSONObject("permissions")?.optJSONObject("adminAccess")?.optJSONObject("stockOptions")
        if (option != null && options?.optBoolean(option) != true) fail(403, "Accès refusé")
        return user
    }

    fun storeOf(id: String, missing: String): JSONObject {
        if (id.isBlank()) fail(400, missing)
        return stores[id] ?: fail(404, "Magasin introuvable : $id")
    }

    fun amount(value: Double): String = if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()

    /** An article as StockPayloadParser reads it, with its quantity and, in a store's list, the store. */
    fun itemView(article: JSONObject, quantity: Double, store: JSONObject?): JSONObject =
        JSONObject(article.toString())
            .put("imageUrls", JSONArray((0 until (photos.optJSONArray(article.getString("articleNumber"))?.length() ?: 0)).map {
                "/api/admin/stock/articles/${article.getString("articleNumber")}/photo?index=$it"
            }))
            .put("quantity", quantity)
            .put("storeId", store?.getString("id"))
            .put("storeName", store?.getString("name"))

    fun movementView(movement: JSONObject): JSONObject {
        val source = stores[movement.optString("sourceStoreId")]
        val destination = stores[movement.optString("destinationStoreId")]
        val username = movement.getString("username")
        return JSONObject()
            .put("movementId", movement.getLong("id").toString())
            .put("type", movement.getString("type"))
            .put("articleNumber", movement.getString("articleNumber"))
            .put("articleName", articles[movement.getString("articleNumber")]?.getString("name").orEmpty())
            .put("quantity", movement.getDouble("quantity"))
            .put("sourceStoreId", source?.getString("id"))
            .put("sourceStoreName", source?.getString("name"))
            .put("destinationStoreId", destination?.getString("id"))
            .put("destinationStoreName", destination?.getString("name"))
            .put("technician", users[username]?.getString("fullName") ?: username)
            .put("createdAt", movement.getString("createdAt"))
            .put("comment", movement.optString("comment"))
    }

    fun record(type: String, articleNumber: String, quantity: Double, source: JSONObject, destination: JSONObject?, user: JSONObject): JSONObject {
        val movement = JSONObject()
            .put("id", nextMovementId++)
            .put("type", type)
            .put("articleNumber", articleNumber)
            .put("quantity", quantity)
            .put("sourceStoreId", source.getString("id"))
            .put("destinationStoreId", destination?.getString("id"))
            .put("username", user.getString("username"))
            .put("createdAt", Instant.now().toString())
            .put("comment", "")
        movements += movement
        return movement
    }

    /** Writes the article fields a body carries; references come as an array or as "A, B; C". */
    fun applyArticleFields(article: JSONObject, body: JSONObject) {
        articleTextFields.filter(body::has).forEach { article.put(it, body.optString(it).trim()) }
        articleNumberFields.filter(body::has).forEach { article.put(it, body.getDouble(it)) }
        when (val references = body.opt("references")) {
            is JSONArray -> article.put("references", JSONArray((0 until references.length()).map { references.getString(it).trim() }.filter { it.isNotEmpty() }))
            is String -> article.put("references", JSONArray(references.split(",", ";").map { it.trim() }.filter { it.isNotEmpty() }))
        }
    }

    /** Search (article number, name, references), sort and page as the app's item request asks. */
    fun itemsPage(call: StubBackend.Call, rows: List<JSONObject>): JSONObject {
        val query = call.query["q"].orEmpty().trim().lowercase()
        val filtered = rows.filter { row ->
            val references = row.optJSONArray("references")?.let { refs -> (0 until refs.length()).map { refs.getString(it) } }.orEmpty()
            query.isEmpty() || (listOf(row.getString("articleNumber"), row.getString("name")) + references).any { it.lowercase().contains(query) }
        }
        val order: Comparator<JSONObject> = when (call.query["sortBy"]) {
            "articleName" -> compareBy { it.getString("name").lowercase() }
            "storageLocation" -> compareBy { "${it.optString("zone")} ${it.optString("shelf")}".lowercase() }
            "quantityInStock" -> compareBy { it.getDouble("quantity") }
            else -> compareBy { it.getString("articleNumber") }
        }
        val sorted = filtered.sortedWith(if (call.query["sortOrder"] == "desc") order.reversed() else order)
        // Without a page in the query, the whole list comes as one page.
        val page = call.query["page"]?.toInt()?.coerceAtLeast(1) ?: 1
        val pageSize = call.query["pageSize"]?.toInt()?.takeIf { call.query.containsKey("page") }?.coerceAtLeast(1)
            ?: sorted.size.coerceAtLeast(1)
        val totalPages = ((sorted.size + pageSize - 1) / pageSize).coerceAtLeast(1)
        return JSONObject()
            .put("items", JSONArray(sorted.drop((page - 1) * pageSize).take(pageSize)))
            .put(
                "pagination",
                JSONObject()
                    .put("page", page)
                    .put("pageSize", pageSize)
                    .put("totalRows", sorted.size)
                    .put("totalPages", totalPages)
                    .put("hasNextPage", page < totalPages)
                    .put("hasPreviousPage", page > 1)
            )
            .put("totalItems", rows.size)
            .put("filteredItemsCount", sorted.size)
    }

    route("GET", "/api/admin/stock/overview") { call ->
        stockUser(call)
        JSONObject().put("stores", JSONArray(stores.values.map { JSONObject().put("storeId", it.getString("id")).put("name", it.getString("name")) }))
    }
    // All stores: one row per article with the quantity summed over the stores.
    route("GET", "/api/admin/stock/global-items") { call ->
        stockUser(call)
        itemsPage(call, articles.values.map { article ->
            val number = article.getString("articleNumber")
            itemView(article, quantities.filterKeys { it.first == number }.values.sum(), null)
        })
    }
    route("GET", "/api/admin/stock/magasins/([^/]+)/items") { call ->
        stockUser(call)
        val store = storeOf(call.params[0], "Magasin requis.")
        itemsPage(call, quantities.filterKeys { it.second == store.getString("id") }.map { (key, quantity) ->
            itemView(articles.getValue(key.first), quantity, store)
        })
    }
    route("GET", "/api/admin/stock/movements") { call ->
        stockUser(call)
        val limit = call.query["limit"]?.toInt() ?: 50
        val offset = call.query["offset"]?.toInt() ?: 0
        val type = call.query["type"].orEmpty().trim()
        val store = call.query["store"].orEmpty().trim()
        val technician = call.query["technician"].orEmpty().trim()
        val date = call.query["date"].orEmpty().trim()
        val query = call.query["q"].orEmpty().trim().lowercase()
        val matching = movements.filter { movement ->
            val name = articles[movement.getString("articleNumber")]?.getString("name").orEmpty()
            (type.isEmpty() || movement.getString("type").equals(type, ignoreCase = true)) &&
                (store.isEmpty() || store == movement.optString("sourceStoreId") || store == movement.optString("destinationStoreId")) &&
                (technician.isEmpty() || technician == movement.getString("username")) &&
                (date.isEmpty() || movement.getString("createdAt").startsWith(date)) &&
                (query.isEmpty() || movement.getString("articleNumber").lowercase().contains(query) || name.lowercase().contains(query))
        }.sortedByDescending { Instant.parse(it.getString("createdAt")) }
        val technicians = movements.map { it.getString("username") }.distinct().map { username ->
            JSONObject().put("value", username).put("label", users[username]?.getString("fullName") ?: username)
        }
        JSONObject()
            .put("movements", JSONArray(matching.drop(offset).take(limit).map(::movementView)))
            .put("hasMore", offset + limit < matching.size)
            .put("filterOptions", JSONObject().put("technicians", JSONArray(technicians)))
    }
    // A movement as StockRepository sends it (and replays it): an exit or a transfer takes no more
    // than the source store holds, and a transfer needs another store as its destination.
    route("POST", "/api/admin/stock/movements") { call ->
        val user = stockUser(call)
        val body = call.body
        val type = body.optString("type").trim().uppercase()
        if (type !in setOf("ENTRY", "EXIT", "TRANSFER")) fail(400, "Type de mouvement inconnu : ${body.optString("type")}")
        val quantity = body.optDouble("quantity", 0.0)
        if (!(quantity > 0.0)) fail(400, "Quantité invalide.")
        val article = articles[body.optString("articleNumber").trim()]
            ?: fail(404, "Article inconnu : ${body.optString("articleNumber")}")
        val number = article.getString("articleNumber")
        val source = storeOf(body.optString("sourceStoreId").ifBlank { body.optString("storeId") }.trim(), "Magasin source requis.")
        val destination = if (type == "TRANSFER") storeOf(body.optString("destinationStoreId").trim(), "Magasin destination requis.") else null
        if (destination === source) fail(400, "Le magasin destination doit être différent du magasin source.")
        val sourceKey = number to source.getString("id")
        val held = quantities[sourceKey] ?: 0.0
        if (type == "ENTRY") {
            quantities[sourceKey] = held + quantity
        } else {
            if (held < quantity) {
                fail(409, "Stock insuffisant : ${amount(held)} disponible(s) pour $number dans ${source.getString("name")}.")
            }
            quantities[sourceKey] = held - quantity
            if (destination != null) {
                val destinationKey = number to destination.getString("id")
                quantities[destinationKey] = (quantities[destinationKey] ?: 0.0) + quantity
            }
        }
        val movement = record(type, number, quantity, source, destination, user)
        JSONObject().put("message", "Mouvement enregistré.").put("movement", movementView(movement))
    }
    // The next free number of the MAN-00001 series of manual articles.
    route("GET", "/api/admin/stock/articles/manual/next-number") { call ->
        stockUser(call)
        val last = articles.keys.filter { it.startsWith("MAN-") }.mapNotNull { it.removePrefix("MAN-").toIntOrNull() }.maxOrNull() ?: 0
        JSONObject().put("nextNumber", "MAN-%05d".format(last + 1))
    }
    route("POST", "/api/admin/stock/articles/manual") { call ->
        val user = stockUser(call, "createArticles")
        val body = call.body
        val number = body.optString("articleNumber").trim()
        val name = body.optString("name").trim()
        if (number.isEmpty()) fail(400, "Numéro d'article requis.")
        if (name.isEmpty()) fail(400, "Nom d'article requis.")
        if (number in articles) fail(409, "L'article $number existe déjà.")
        val quantity = body.optDouble("quantity", 0.0)
        if (!(quantity > 0.0)) fail(400, "Quantité invalide.")
        val store = storeOf(body.optString("storeId").trim(), "Magasin requis.")
        val article = JSONObject().put("articleNumber", number).put("name", name).put("references", JSONArray())
        applyArticleFields(article, body)
        articles[number] = article
        quantities[number to store.getString("id")] = quantity
        record("ENTRY", number, quantity, store, null, user)
        JSONObject().put("message", "Article créé et entrée enregistrée.").put("article", itemView(article, quantity, store))
    }
    route("POST", "/api/admin/stock/articles/([^/]+)/update") { call ->
        stockUser(call, "editArticles")
        val article = articles[call.params[0]] ?: fail(404, "Article inconnu : ${call.params[0]}")
        if (call.body.has("name")) {
            val name = call.body.optString("name").trim()
            if (name.isEmpty()) fail(400, "Nom d'article requis.")
            article.put("name", name)
        }
        applyArticleFields(article, call.body)
        val number = article.getString("articleNumber")
        val total = quantities.filterKeys { it.first == number }.values.sum()
        JSONObject().put("message", "Article enregistré.").put("article", itemView(article, total, null))
    }
    route("GET", "/api/admin/stock/articles/([^/]+)/stores") { call ->
        stockUser(call)
        val number = (articles[call.params[0]] ?: fail(404, "Article inconnu : ${call.params[0]}")).getString("articleNumber")
        JSONObject().put("items", JSONArray(quantities.filterKeys { it.first == number }.map { (key, quantity) ->
            JSONObject().put("storeId", key.second).put("storeName", stores[key.second]?.getString("name")).put("quantity", quantity)
        }))
    }
    route("GET", "/api/admin/stock/articles/([^/]+)/photos") { call ->
        stockUser(call)
        val count = photos.optJSONArray(call.params[0])?.length() ?: 0
        JSONObject().put("items", JSONArray((0 until count).map { JSONObject().put("index", it) })).put("total", count)
    }
    route("GET", "/api/admin/stock/articles/([^/]+)/photo") { call ->
        stockUser(call)
        val list = photos.optJSONArray(call.params[0]) ?: fail(404, "Aucune photo")
        val index = call.query["index"]?.toIntOrNull() ?: 0
        if (index !in 0 until list.length()) fail(404, "Aucune photo")
        java.util.Base64.getDecoder().decode(list.getString(index))
    }
    route("GET", "/api/admin/stock/discrepancies") { call ->
        stockUser(call, "errors")
        JSONObject().put("discrepancies", JSONArray(discrepancies.values.map { gap ->
            val number = gap.getString("articleNumber")
            val store = stores.getValue(gap.getString("storeId"))
            val held = quantities[number to store.getString("id")] ?: 0.0
            val binsa = gap.getDouble("binsaQuantity")
            JSONObject().put("discrepancyId", gap.getString("id")).put("articleNumber", number)
                .put("articleName", articles[number]?.getString("name").orEmpty())
                .put("storeId", store.getString("id")).put("storeName", store.getString("name"))
                .put("serverQuantity", held).put("binsaQuantity", binsa).put("delta", held - binsa)
                .put("message", gap.optString("message"))
        }))
    }
    // Keeping "binsa" sets the store's quantity to BINSA's count; keeping "server" leaves it.
    route("POST", "/api/admin/stock/discrepancies/reconcile") { call ->
        stockUser(call, "errors")
        val gap = discrepancies[call.body.optString("discrepancyId")] ?: fail(404, "Écart introuvable.")
        when (call.body.optString("keep")) {
            "binsa" -> quantities[gap.getString("articleNumber") to gap.getString("storeId")] = gap.getDouble("binsaQuantity")
            "server" -> Unit
            else -> fail(400, "Choix invalide : ${call.body.optString("keep")}")
        }
        discrepancies.remove(gap.getString("id"))
        JSONObject().put("message", "Écart traité.")
    }
}
