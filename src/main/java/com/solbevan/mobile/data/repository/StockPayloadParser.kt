/*
 * Turns loosely shaped JSON responses into stock models: stores, item pages, per-store article
 * quantities, photo paths, movements, technician filter options and discrepancies. It also filters
 * and sorts parsed items locally with a fuzzy search. Each parser accepts alternate field names by
 * trying a list of keys in order through the optFirst* helpers, and it finds row arrays through
 * extractList and findArray. Those accept a bare array or an object that wraps one, possibly under
 * "data". JSON construction is wrapped in runCatching, so a payload that cannot be parsed gives
 * empty lists or default values instead of an exception.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.PaginationInfo
import com.solbevan.mobile.domain.model.StockArticleStoreShare
import com.solbevan.mobile.domain.model.StockDiscrepancy
import com.solbevan.mobile.domain.model.StockFilterOption
import com.solbevan.mobile.domain.model.StockItem
import com.solbevan.mobile.domain.model.StockItemSortOption
import com.solbevan.mobile.domain.model.StockItemsPage
import com.solbevan.mobile.domain.model.StockMovement
import com.solbevan.mobile.domain.model.StockMovementFilterOptions
import com.solbevan.mobile.domain.model.StockMovementType
import com.solbevan.mobile.domain.model.StockOverviewData
import com.solbevan.mobile.domain.model.StockSortDirection
import com.solbevan.mobile.domain.model.StockStore
import java.net.URLEncoder
import java.text.Normalizer
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale
import kotlin.math.abs
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state; its only fields are the precompiled regexes used by normalizeForSearch.
 */
object StockPayloadParser {
    private val DIACRITICS_REGEX = "".toRegex()
    /**
     * In java.util.regex, \p{Alnum} covers ASCII letters and digits only, so any other character
     * left after normalization also counts as a separator.
     */
    private val NON_ALPHANUMERIC_REGEX = "[^\\p{Alnum}]+".toRegex()
    private val WHITESPACE_REGEX = "".toRegex()

    /**
     * A store's id falls back to its name when no id key is present, and rows still missing an id
     * or a name are dropped. When ids repeat, the first row is kept, and the result is sorted by
     * lower-cased name. serverMessage is an empty string when none of its keys is present.
     */
    fun parseOverview(payload: String): StockOverviewData {
        val root = payload.toJsonObjectOrNull() ?: JSONObject()
        val stores = root.findArray("stores", "magasins", "shops", "locations")
            .toObjectList()
            .mapNotNull { stock ->
                val id = stock.optFirstString("", "storeId", "magasinId", "value").ifBlank {
                    stock.optFirstString("name", "label", "storeName", "magasin")
                }
                val name = stock.optFirstString("name", "label", "storeName", "magasin", "title")
                if (id.isBlank() || name.isBlank()) {
                    null
                } else {
                    StockStore(id = id, name = name)
                }
            }
            .distinctBy { it.id }
            .sortedBy { it.name.lowercase(Locale.ROOT) }

        return StockOverviewData(
            stores = stores,
            serverMessage = root.optFirstString("message", "detail", "status")
        )
    }

    /**
     * Rows are deduplicated by article number plus store id, keeping the first. Rows "A1"/"S1" and
     * "A1"/"S1" collapse to one, while "A1"/"S2" stays separate.
     */
    fun parseItems(
        payload: String,
        fallbackStoreId: String? = null,
        fallbackStoreName: String? = null
    ): List<StockItem> {
        return payload.extractList().mapNotNull { it.toStockItem(fallbackStoreId, fallbackStoreName) }
            .distinctBy { "${it.articleNumber}|${it.storeId.orEmpty()}" }
    }

    fun parseItemsPage(
        payload: String,
        fallbackStoreId: String? = null,
        fallbackStoreName: String? = null
    ): StockItemsPage {
        // The payload is parsed here and parsed again on the next line; parseItems only returns
        // items, so the counts must come from a second parse.
        val items = parseItems(payload, fallbackStoreId, fallbackStoreName)
        val root = payload.toJsonObjectOrNull()
        val pagination = root
            ?.optJSONObject("pagination")
            ?.toPaginationInfo(fallbackCount = items.size)
            ?: PaginationInfo.singlePage(items.size)
        // Each count uses the first source present: a top-level key, then the pagination totalRows
        // if it is positive, then the number of parsed items. With no top-level counts, totalRows
        // of 0 and 12 items, the result is 12.
        val globalCount = root?.optFirstInt("totalItems", "total", "count") ?: pagination.totalRows.takeIf { it > 0 } ?: items.size
        val filteredCount = root?.optFirstInt("filteredItemsCount", "filteredCount", "totalRows") ?: pagination.totalRows.takeIf { it > 0 } ?: items.size
        return StockItemsPage(
            items = items,
            pagination = pagination,
            totalItems = globalCount,
            filteredItemsCount = filteredCount
        )
    }

    /**
     * Store id falls back to the name, and rows lacking either are dropped. Quantity defaults to
     * 0.0. Rows are not deduplicated, only sorted by lower-cased store name.
     */
    fun parseArticleStores(payload: String): List<StockArticleStoreShare> {
        return payload.extractList().mapNotNull { stock ->
            val storeId = stock.optFirstString("storeId", "", "magasinId", "store").ifBlank {
                stock.optFirstString("name", "storeName", "magasin")
            }
            val storeName = stock.optFirstString("storeName", "name", "magasin", "label")
            if (storeId.isBlank() || storeName.isBlank()) {
                null
            } else {
                StockArticleStoreShare(
                    storeId = storeId,
                    storeName = storeName,
                    quantity = stock.optFirstDouble("quantity", "qty", "stock", "currentStock", "quantityInStock", "binsaQuantityInStock") ?: 0.0
                )
            }
        }.sortedBy { it.storeName.lowercase(Locale.ROOT) }
    }

    fun parseArticlePhotoUrls(payload: String, articleNumber: String): List<String> {
        // A blank article number returns an empty list before any parsing. Spaces are encoded as
        // %20 so the number can sit in a path segment.
        val encodedArticleNumber = articleNumber.trim().takeIf { it.isNotBlank() }?.encodePathSegment() ?: return emptyList()
        val root = payload.toJsonObjectOrNull() ?: JSONObject()
        val items = root.findArray("items", "photos", "data", "results").toObjectList()
        // An explicit index field wins; otherwise the row's position in the array is used.
        // Negative values are clamped to 0, then repeated values are removed and the rest sorted.
        val indexes = items.mapIndexed { index, stock -> stock.optFirstInt("index", "position", "rank") ?: index }
            .map { index -> index.coerceAtLeast(0) }
            .distinct()
            .sorted()
        // The total is consulted only when no photo rows exist. For example, no rows and total 3
        // give indexes 0, 1 and 2.
        val totalPhotos = root.optFirstInt("total", "count", "photoCount", "photosCount")?.coerceAtLeast(0) ?: indexes.size
        val indexesToUse = indexes.ifEmpty { (0 until totalPhotos).toList() }

        // Each path is relative to the server root and differs only in its index query parameter.
        return indexesToUse.map { photoIndex ->
            "/api/admin/stock/articles/$encodedArticleNumber/photo?index=$photoIndex"
        }
    }

    fun parseMovements(payload: String): Pair<List<StockMovement>, Boolean> {
        val root = payload.toJsonObjectOrNull()
        val entries = payload.extractList("movements", "rows", "items", "data", "results")
        // Rows with neither an article number nor a name are dropped; a quantity that is missing
        // becomes 0.0.
        val movements = entries.mapNotNull { stock ->
            val articleNumber = stock.optFirstString("articleNumber", "article", "number", "articleNo")
            val articleName = stock.optFirstString("articleName", "name", "label", "designation")
            val quantity = stock.optFirstDouble("quantity", "qty", "amount") ?: 0.0
            val imageUrls = stock.extractImageUrls()
            if (articleNumber.isBlank() && articleName.isBlank()) return@mapNotNull null
            // Without an id key, the id is built from timestamp, article number and quantity.
            // createdAt 5 is read as seconds, giving 5000, so the id becomes "5000-A1-2.0" for
            // article A1 and quantity 2.
            val movementId = stock.optFirstString("", "movementId", "uuid").ifBlank {
                val ts = stock.optFirstLong("createdAt", "timestamp", "date") ?: 0L
                "$ts-$articleNumber-$quantity"
            }
            // A nested store object, when present, supplies the store id and name even if its
            // values are blank, because optFirstString returns an empty string rather than null.
            // The flat keys are read only when no such object exists.
            StockMovement(
                id = movementId,
                type = StockMovementType.fromRaw(stock.optFirstString("type", "movementType", "movementTypeLabel", "kind")),
                articleNumber = articleNumber,
                articleName = articleName,
                quantity = quantity,
            sourceStoreId = stock.extractStoreObject("sourceStore", "fromStore", "source")?.optFirstString("", "storeId", "magasinId") ?: stock.optFirstString("sourceStoreId", "fromStoreId", "storeCode", "storeId"),
                sourceStoreName = stock.extractStoreObject("sourceStore", "fromStore", "source")?.optFirstString("name", "storeName", "magasin") ?: stock.optFirstString("sourceStoreName", "fromStoreName", "storeName", "magasin"),
                destinationStoreId = stock.extractStoreObject("destinationStore", "toStore", "destination")?.optFirstString("", "storeId", "magasinId") ?: stock.optFirstString("destinationStoreId", "", "destinationStoreCode", "toStoreCode"),
                destinationStoreName = stock.extractStoreObject("destinationStore", "toStore", "destination")?.optFirstString("name", "storeName", "magasin") ?: stock.optFirstString("destinationStoreName", "toStoreName", "storeDestinationName"),
                technician = stock.optFirstString("technician", "technicianName", "author", "user", "createdBy", "technicianCode"),
                report = stock.optFirstString("report", "reportNumber", "reportId", "reportReference"),
                createdAt = stock.optFirstLong("createdAt", "timestamp", "date", "performedAt", "movementDate") ?: 0L,
                comment = stock.optFirstString("comment", "message", "note"),
                imageUrl = imageUrls.firstOrNull().orEmpty(),
                imageUrls = imageUrls
            )
        }

        // Pagination is read only when the root is an object with a "pagination" object.
        val pagination = root?.optJSONObject("pagination")?.toPaginationInfo(fallbackCount = movements.size)
        // Any of the pagination flag, the "hasMore" flag or a larger total marks more pages.
        val hasMore = pagination?.hasNextPage == true ||
            root?.optBoolean("hasMore", false) == true ||
            (root?.optFirstInt("totalMovements", "total", "count") ?: 0) > movements.size

        // Newest rows come first. Rows without a timestamp carry 0 and sort last, and the stable
        // sort keeps server order among equal times.
        return movements.sortedByDescending { it.createdAt } to hasMore
    }

    /**
     * Only filterOptions.technicians is read. Any other section of the payload is ignored.
     */
    fun parseMovementFilterOptions(payload: String): StockMovementFilterOptions {
        val root = payload.toJsonObjectOrNull() ?: JSONObject()
        val filterOptions = root.optJSONObject("filterOptions") ?: JSONObject()
        val technicians = filterOptions.optJSONArray("technicians") ?: JSONArray()
        return StockMovementFilterOptions(
            technicians = technicians.toObjectList().mapNotNull { option ->
                val value = option.optFirstString("value", "", "technician", "technicianCode", "name").trim()
                val label = option.optFirstString("label", "name", "technicianName", "technician").trim()
                // An option needs a value; a blank label falls back to the value. Repeated values
                // keep their first entry.
                if (value.isBlank()) null else StockFilterOption(value, label.ifBlank { value })
            }.distinctBy { it.value }
        )
    }

    fun parseDiscrepancies(payload: String): List<StockDiscrepancy> {
        return payload.extractList("discrepancies", "rows", "items", "data", "errors").mapNotNull { stock ->
            val articleNumber = stock.optFirstString("articleNumber", "article", "number", "articleNo")
            val articleName = stock.optFirstString("articleName", "name", "label", "designation")
            val storeObject = stock.extractStoreObject("store", "magasin", "location")
            // As in parseMovements, a nested store object wins over the flat keys even when its
            // fields are blank.
            val storeId = storeObject?.optFirstString("", "storeId", "magasinId") ?: stock.optFirstString("storeId", "magasinId")
            val storeName = storeObject?.optFirstString("name", "storeName", "magasin") ?: stock.optFirstString("storeName", "magasin")
            val serverQuantity = stock.optFirstDouble("serverQuantity", "serverQty", "quantityServer") ?: 0.0
            val binsaQuantity = stock.optFirstDouble("binsaQuantity", "binsaQty", "quantityBinsa") ?: 0.0
            if (articleNumber.isBlank() && articleName.isBlank()) return@mapNotNull null
            // Without an id key, the id becomes "article|store". Without a delta key, delta is
            // server minus Binsa quantity: server 5 and Binsa 3 give 2.0. Rows are ordered by
            // largest absolute delta, then article number.
            StockDiscrepancy(
                id = stock.optFirstString("", "discrepancyId", "uuid").ifBlank { "$articleNumber|$storeId" },
                articleNumber = articleNumber,
                articleName = articleName,
                storeId = storeId,
                storeName = storeName,
                serverQuantity = serverQuantity,
                binsaQuantity = binsaQuantity,
                delta = stock.optFirstDouble("delta", "difference", "gap") ?: (serverQuantity - binsaQuantity),
                message = stock.optFirstString("message", "detail", "status")
            )
        }.sortedWith(
            compareByDescending<StockDiscrepancy> { abs(it.delta) }
                .thenBy { it.articleNumber }
        )
    }

    /**
     * A blank query keeps every item. The sort key chosen by sortBy is followed by a lower-cased
     * article number as a tie-breaker.
     */
    fun filterAndSortItems(
        items: List<StockItem>,
        query: String,
        sortBy: StockItemSortOption,
        direction: StockSortDirection
    ): List<StockItem> {
        val queryMatches = if (query.isBlank()) {
            items
        } else {
            items.filter { matchesItemQuery(it, query) }
        }
        val comparator = when (sortBy) {
            StockItemSortOption.NAME -> compareBy<StockItem> { it.name.lowercase(Locale.ROOT) }
            StockItemSortOption.ARTICLE_NUMBER -> compareBy<StockItem> { it.articleNumber.lowercase(Locale.ROOT) }
            StockItemSortOption.QUANTITY -> compareBy<StockItem> { it.quantity }
            // A null store name sorts as an empty string, so those items come first in ascending
            // order.
            StockItemSortOption.STORE -> compareBy<StockItem> { it.storeName.orEmpty().lowercase(Locale.ROOT) }
        }.thenBy { it.articleNumber.lowercase(Locale.ROOT) }
        val sorted = queryMatches.sortedWith(comparator)
        // Descending order reverses the whole ascending list, so ties on the main key also run in
        // reverse article-number order.
        return if (direction == StockSortDirection.ASC) sorted else sorted.reversed()
    }

    /**
     * Matching runs in stages. A blank normalized query matches every item, and an item with no
     * searchable text matches nothing. Next, the whole query is tried as a substring of the joined
     * item text, with and without spaces. Failing that, every query token must match on its own
     * through tokenMatchesSearch.
     */
    fun matchesItemQuery(item: StockItem, query: String): Boolean {
        val normalizedQuery = normalizeForSearch(query)
        if (normalizedQuery.isBlank()) return true

        val normalizedItemValues = searchableValues(item)
            .map(::normalizeForSearch)
            .filter { it.isNotBlank() }

        if (normalizedItemValues.isEmpty()) return false
        val searchBlob = normalizedItemValues.joinToString(" ")
        // Spaces are removed on both sides, so a code typed with or without an inner space can
        // still match. The three-character minimum stops very short compact queries from matching
        // across neighbouring words.
        val compactBlob = searchBlob.replace(" ", "")
        val compactQuery = normalizedQuery.replace(" ", "")
        // The candidate set holds each value's tokens plus every whole value of three or more
        // characters with its spaces removed. This lets a fuzzy match compare against a full code
        // as well as its parts.
        val searchableTokens = normalizedItemValues
            .flatMap { value ->
                value.split(*charArrayOf()).filter { it.isNotBlank() }
            }
            .toMutableSet()
        normalizedItemValues.forEach { value ->
            val compact = value.replace(" ", "")
            if (compact.length >= 3) {
                searchableTokens += compact
            }
        }

        if (searchBlob.contains(normalizedQuery) || (compactQuery.length >= 3 && compactBlob.contains(compactQuery))) {
            return true
        }

        val queryTokens = normalizedQuery.split(*charArrayOf()).filter { it.isNotBlank() }
        // This guard returns true if a non-blank normalized query yields no tokens after
        // splitting.
        if (queryTokens.isEmpty()) return true

        // Tokens combine with AND: a single unmatched token rejects the item.
        return queryTokens.all { token ->
            tokenMatchesSearch(token, searchBlob, compactBlob, searchableTokens)
        }
    }

    /**
     * A null store name contributes an empty string, and references are joined into one value so
     * their words become tokens too.
     */
    private fun searchableValues(item: StockItem): List<String> {
        return listOf(
            item.articleNumber,
            item.name,
            item.zone,
            item.shelf,
            item.family,
            item.subFamily,
            item.description,
            item.storeName.orEmpty(),
            item.references.joinToString(" ")
        )
    }

    /**
     * Tokens of one or two characters match only literally. Longer tokens may also match a
     * candidate that contains them or that they contain, provided the shorter side has at least
     * three characters. Failing that, a candidate within a small edit distance matches. For
     * example, "cabel" against "cable" fails the substring tests, is allowed distance 1, and
     * matches as a single adjacent swap.
     */
    private fun tokenMatchesSearch(
        token: String,
        fullBlob: String,
        compactBlob: String,
        searchableTokens: Set<String>
    ): Boolean {
        val compactToken = token.replace(" ", "")
        if (fullBlob.contains(token) || (compactToken.length >= 3 && compactBlob.contains(compactToken))) {
            return true
        }

        if (token.length <= 2) return false

        return searchableTokens.any { candidate ->
            if (candidate.contains(token) || token.contains(candidate)) {
                // When containment holds but the shorter side is under three characters, the
                // candidate is rejected outright and the fuzzy checks are skipped for it.
                return@any min(candidate.length, token.length) >= 3
            }

            // The limit depends on the shorter string: "cabel" against "cables" has a shorter
            // length of 5, giving a limit of 1.
            val maxDistance = maxAllowedDistance(token.length, candidate.length)
            if (maxDistance <= 0) return@any false
            if (isSingleTransposition(token, candidate)) return@any true
            levenshteinDistanceWithin(token, candidate, maxDistance)
        }
    }

    /**
     * Lengths up to 2 allow no edits, lengths 3 to 7 allow one, and lengths of 8 or more allow
     * two.
     */
    private fun maxAllowedDistance(queryLength: Int, candidateLength: Int): Int {
        val shortestLength = min(queryLength, candidateLength)
        return when {
            shortestLength <= 2 -> 0
            shortestLength <= 7 -> 1
            else -> 2
        }
    }

    /**
     * True only for equal-length strings that differ at exactly two neighbouring positions holding
     * swapped characters. "form" against "from" differs at indexes 1 and 2, with o/r against r/o,
     * so it returns true. The scan stops at a third mismatch.
     */
    private fun isSingleTransposition(left: String, right: String): Boolean {
        if (left.length != right.length || left.length < 2) return false
        val mismatchIndexes = mutableListOf<Int>()
        left.indices.forEach { index ->
            if (left[index] != right[index]) {
                mismatchIndexes += index
                if (mismatchIndexes.size > 2) return false
            }
        }
        if (mismatchIndexes.size != 2) return false
        val firstIndex = mismatchIndexes[0]
        val secondIndex = mismatchIndexes[1]
        return secondIndex == firstIndex + 1 &&
            left[firstIndex] == right[secondIndex] &&
            left[secondIndex] == right[firstIndex]
    }

    /**
     * Computes the edit distance row by row, keeping only two rows. The distance is at least the
     * length difference, so that check can reject early. A row's minimum never drops in later
     * rows, so once it exceeds the limit the loop stops. "cable" against "cables" passes with
     * distance 1.
     */
    private fun levenshteinDistanceWithin(source: String, target: String, maxDistance: Int): Boolean {
        if (source == target) return true
        if (kotlin.math.abs(source.length - target.length) > maxDistance) return false

        var previous = IntArray(target.length + 1) { it }
        var current = IntArray(target.length + 1)

        for (i in 1..source.length) {
            current[0] = i
            var rowMinimum = i
            for (j in 1..target.length) {
                val substitutionCost = if (source[i - 1] == target[j - 1]) 0 else 1
                current[j] = min(
                    min(previous[j] + 1, current[j - 1] + 1),
                    previous[j - 1] + substitutionCost
                )
                rowMinimum = min(rowMinimum, current[j])
            }
            if (rowMinimum > maxDistance) return false
            // The arrays are swapped instead of reallocated. After the loop, previous holds the
            // last computed row.
            val swap = previous
            previous = current
            current = swap
        }

        return previous[target.length] <= maxDistance
    }

    /**
     * Lower-cases with Locale.ROOT, so results do not vary with the device language. It then
     * decomposes characters with NFD before the regex passes and turns runs of non-alphanumeric
     * characters into single spaces.
     */
    private fun normalizeForSearch(value: String): String {
        val lowercased = value.trim().lowercase(Locale.ROOT)
        if (lowercased.isBlank()) return ""
        val withoutDiacritics = Normalizer.normalize(lowercased, Normalizer.Form.NFD)
            .replace(DIACRITICS_REGEX, "")
        return withoutDiacritics
            .replace(NON_ALPHANUMERIC_REGEX, " ")
            .trim()
            .replace(WHITESPACE_REGEX, " ")
    }

    fun extractNextArticleNumber(payload: String): String {
        // A body that is not a JSON object is returned trimmed as the number itself. An object
        // with none of the keys yields an empty string.
        val root = payload.toJsonObjectOrNull() ?: return payload.trim()
        return root.optFirstString("nextNumber", "articleNumber", "number", "value")
    }

    /**
     * Builds a display row for a movement still waiting in the local queue. Queue id 7 gives id
     * "local-7". The pendingLocal flag and localQueueId mark the row as unsent. Fields not passed,
     * such as technician, report and images, take the constructor defaults.
     */
    fun buildPendingMovementFromLocal(
        queueId: Long,
        type: StockMovementType,
        articleNumber: String,
        articleName: String,
        quantity: Double,
        sourceStoreId: String?,
        sourceStoreName: String?,
        destinationStoreId: String?,
        destinationStoreName: String?,
        createdAt: Long
    ): StockMovement {
        return StockMovement(
            id = "local-$queueId",
            type = type,
            articleNumber = articleNumber,
            articleName = articleName,
            quantity = quantity,
            sourceStoreId = sourceStoreId,
            sourceStoreName = sourceStoreName,
            destinationStoreId = destinationStoreId,
            destinationStoreName = destinationStoreName,
            createdAt = createdAt,
            pendingLocal = true,
            localQueueId = queueId
        )
    }

    /**
     * A top-level JSON array takes priority. Otherwise the object is searched under the caller's
     * keys when given, else under the default keys. Array entries that are not objects or strings
     * are dropped by toObjectList.
     */
    private fun String.extractList(vararg preferredKeys: String): List<JSONObject> {
        val root = toJsonObjectOrNull()
        val array = when {
            toJsonArrayOrNull() != null -> toJsonArrayOrNull()!!
            root != null && preferredKeys.isNotEmpty() -> root.findArray(*preferredKeys)
            root != null -> root.findArray("items", "articles", "rows", "data", "results")
            else -> JSONArray()
        }
        return array.toObjectList()
    }

    private fun JSONObject.toStockItem(
        fallbackStoreId: String?,
        fallbackStoreName: String?
    ): StockItem? {
        // Both fields come back as strings, empty when absent; a row with neither is skipped.
        val articleNumber = optFirstString("articleNumber", "article", "number", "articleNo", "code")
        val name = optFirstString("name", "articleName", "label", "designation", "title")
        if (articleNumber.isBlank() && name.isBlank()) return null

        // References come in three shapes. An array contributes each entry's value, label or name,
        // and plain strings work because toObjectList wraps them under "value". A string is split
        // on commas and semicolons, so "A-1; B-2" gives A-1 and B-2. Any other value, or none,
        // falls back to the manufacturer, service and supplier fields, deduplicated.
        val references = when (val referenceValue = optFirstValue("references", "refs", "reference")) {
            is JSONArray -> referenceValue.toObjectList().mapNotNull { value ->
                value.optFirstString("value", "label", "name").takeIf { it.isNotBlank() }
            }
            is String -> referenceValue.split(",", ";").map { it.trim() }.filter { it.isNotBlank() }
            else -> listOf(
                optFirstString("manufacturerReference"),
                optFirstString("serviceReference"),
                optFirstString("supplierLabel", "supplierName")
            ).map { it.trim() }.filter { it.isNotBlank() }.distinct()
        }

        val store = extractStoreObject("store", "magasin", "location")
        val imageUrls = extractImageUrls()
        // Store id and name come from a nested store object when one exists. Otherwise they come
        // from the flat keys, then from the caller's fallback, and a blank result becomes null.
        // When a nested object is present, a blank field stays an empty string instead of null.
        return StockItem(
            articleNumber = articleNumber,
            name = name,
            quantity = optFirstDouble("quantity", "qty", "stock", "currentStock", "totalStock", "quantityInStock", "binsaQuantityInStock", "manualQuantityInStock") ?: 0.0,
            minimumQuantity = optFirstDouble("minimumQuantity", "minimumStock", "minimumStockQuantity", "stockMini", "minStock"),
            purchasePrice = optFirstDouble("purchasePrice", "buyPrice", "prixAchat"),
            salePrice = optFirstDouble("salePrice", "sellPrice", "prixVente"),
            lastPrice = optFirstDouble("lastPrice", "latestPrice", "dernierPrix"),
            zone = optFirstString("zone", "area", "zoneLabel", "storageLocation", "locationLabel"),
            shelf = optFirstString("shelf", "etagere", "rack", "shelfLabel"),
            family = optFirstString("family", "famille", "categoryName", "categoryLabel"),
            subFamily = optFirstString("subFamily", "subfamily", "sousFamille", "sous_famille", "subCategoryName", "subCategoryLabel"),
            description = optFirstString("description", "details", "comment", "descriptionText"),
            references = references,
            imageUrl = imageUrls.firstOrNull().orEmpty(),
            imageUrls = imageUrls,
            storeId = store?.optFirstString("", "storeId", "magasinId") ?: optFirstString("storeId", "magasinId").ifBlank { fallbackStoreId.orEmpty() }.takeIf { it.isNotBlank() },
            storeName = store?.optFirstString("name", "storeName", "magasin") ?: optFirstString("storeName", "magasin").ifBlank { fallbackStoreName.orEmpty() }.takeIf { it.isNotBlank() },
            discrepancy = optFirstDouble("delta", "difference", "gap")
        )
    }

    /**
     * Keys are checked in order. An array value is returned at once, while an object value is
     * searched for items, rows, data or results and used only if that search finds a non-empty
     * array. Afterwards the same keys are tried inside a "data" object. For example,
     * {"data":{"rows":[…]}} searched for "rows" is found on the second pass. Nothing found gives a
     * new empty array.
     */
    private fun JSONObject.findArray(vararg keys: String): JSONArray {
        keys.forEach { key ->
            if (!has(key) || isNull(key)) return@forEach
            when (val value = opt(key)) {
                is JSONArray -> return value
                is JSONObject -> {
                    val nested = value.findArray("items", "rows", "data", "results")
                    if (nested.length() > 0) return nested
                }
            }
        }
        optJSONObject("data")?.let { nestedData ->
            val nestedArray = nestedData.findArray(*keys)
            if (nestedArray.length() > 0) return nestedArray
        }
        return JSONArray()
    }

    /**
     * Returns the first listed key whose value is a JSON object. A string under a key such as
     * "store" is skipped, which leaves the caller's flat-key fallback to run.
     */
    private fun JSONObject.extractStoreObject(vararg keys: String): JSONObject? {
        keys.forEach { key ->
            if (!has(key) || isNull(key)) return@forEach
            val value = opt(key)
            if (value is JSONObject) return value
        }
        return null
    }

    /**
     * Uses the same lookup as extractStoreObject: the first listed key holding a JSON object, or
     * null.
     */
    private fun JSONObject.extractObject(vararg keys: String): JSONObject? {
        keys.forEach { key ->
            if (!has(key) || isNull(key)) return@forEach
            val value = opt(key)
            if (value is JSONObject) return value
        }
        return null
    }

    private fun JSONObject.extractImageUrls(): List<String> {
        val urls = mutableListOf<String>()

        // Objects contribute the first non-blank URL-like field, arrays are walked recursively,
        // strings are added as they are, and other values such as numbers are added as text.
        fun MutableList<String>.addImageValue(value: Any?) {
            when (value) {
                is JSONObject -> {
                    value.optFirstString(
                        "url",
                        "href",
                        "src",
                        "path",
                        "thumbnailUrl",
                        "imageUrl",
                        "photoUrl",
                        "value"
                    ).takeIf { it.isNotBlank() }?.let(::add)
                }
                is JSONArray -> {
                    for (index in 0 until value.length()) {
                        addImageValue(value.opt(index))
                    }
                }
                null -> Unit
                is String -> if (value.isNotBlank()) add(value)
                else -> value.toString().takeIf { it.isNotBlank() }?.let(::add)
            }
        }

        listOf(
            "image",
            "photo",
            "thumbnail",
            "picture",
            "media",
            "imageUrl",
            "photoUrl",
            "thumbnailUrl",
            "pictureUrl",
            "imagePath",
            "photoPath",
            "mediaUrl",
            "articleImage",
            "articlePhoto",
            "articleImageUrl",
            "articlePhotoUrl",
            "images",
            "photos",
            "imageUrls",
            "photoUrls"
        ).forEach { key ->
            if (has(key) && !isNull(key)) {
                urls.addImageValue(opt(key))
            }
        }

        // The same list may be collected again here, since findArray also looks inside nested
        // objects and under "data". Repeats are removed by distinct below, which keeps first-seen
        // order, so the primary image is the earliest one found.
        val collectionArray = findArray(
            "images",
            "photos",
            "media",
            "pictures",
            "imageUrls",
            "photoUrls",
        )
        for (index in 0 until collectionArray.length()) {
            urls.addImageValue(collectionArray.opt(index))
        }

        return urls
            .map { it.trim() }
            .filter { it.isUsableImageReference() }
            .distinct()
    }

    /**
     * Rejects the text "null" and strings that look like serialized JSON, which optFirstString
     * produces when a URL field holds an object or array.
     */
    private fun String.isUsableImageReference(): Boolean {
        val value = trim()
        return value.isNotBlank() &&
            !value.equals("null", ignoreCase = true) &&
            !value.startsWith("{") &&
            !value.startsWith("[")
    }

    private fun String.encodePathSegment(): String {
        // URLEncoder uses form encoding, turning spaces into "+". A literal plus is already
        // encoded as %2B, so replacing "+" only touches spaces: "AB 12" becomes "AB%2012".
        return URLEncoder.encode(this, Charsets.UTF_8.name())
            .replace("+", "%20")
    }

    /**
     * Non-string values are converted to text and trimmed, so 12 gives "12". Blank values and the
     * text "null" are skipped in favour of the next key, and no match yields an empty string,
     * never null.
     */
    private fun JSONObject.optFirstString(vararg keys: String): String {
        keys.forEach { key ->
            if (!has(key) || isNull(key)) return@forEach
            val value = opt(key)?.toString()?.trim()
            if (!value.isNullOrBlank() && !value.equals("null", ignoreCase = true)) return value
        }
        return ""
    }

    /**
     * Strings may use a decimal comma: "3,5" gives 3.5. An unparsable string or a boolean moves on
     * to the next key.
     */
    private fun JSONObject.optFirstDouble(vararg keys: String): Double? {
        keys.forEach { key ->
            if (!has(key) || isNull(key)) return@forEach
            val value = opt(key)
            when (value) {
                is Number -> return value.toDouble()
                is String -> value.trim().replace(",", ".").toDoubleOrNull()?.let { return it }
            }
        }
        return null
    }

    /**
     * A numeric value is truncated, so 2.9 gives 2. A string such as "2.5" fails to parse, and the
     * next key is tried.
     */
    private fun JSONObject.optFirstInt(vararg keys: String): Int? {
        keys.forEach { key ->
            if (!has(key) || isNull(key)) return@forEach
            val value = opt(key)
            when (value) {
                is Number -> return value.toInt()
                is String -> value.trim().toIntOrNull()?.let { return it }
            }
        }
        return null
    }

    // Positive values below 10^10 are taken as epoch seconds and converted to milliseconds.
    private fun JSONObject.optFirstLong(vararg keys: String): Long? {
        keys.forEach { key ->
            if (!has(key) || isNull(key)) return@forEach
            val value = opt(key)
            when (value) {
                is Number -> {
                    val number = value.toLong()
                    // Zero and negative numbers are returned unchanged, as are numbers of 10^10 or
                    // more, which are taken as milliseconds. For example, 5 becomes 5000.
                    return if (number in 1L until 10_000_000_000L) number * 1000L else number
                }
                is String -> {
                    val trimmed = value.trim()
                    trimmed.toLongOrNull()?.let { number ->
                        return if (number in 1L until 10_000_000_000L) number * 1000L else number
                    }
                    // Text that is not an integer is tried as an ISO date or date-time. If that
                    // also fails, the next key is tried.
                    parseTimestamp(trimmed)?.let { return it }
                }
            }
        }
        return null
    }

    /**
     * Page is at least 1 and page size at least 0. Without totalPages, it is the rounded-up
     * quotient: 45 rows at size 20 give (45+19)/20 = 3, and size 0 gives 1. Offset defaults to
     * (page−1)×size, so page 3 at size 20 gives 40. The navigation flags default from page and
     * totalPages unless the payload sets them.
     */
    private fun JSONObject.toPaginationInfo(fallbackCount: Int): PaginationInfo {
        val currentPage = optFirstInt("page", "currentPage")?.coerceAtLeast(1) ?: 1
        val currentPageSize = optFirstInt("pageSize", "limit")?.coerceAtLeast(0) ?: fallbackCount.coerceAtLeast(0)
        val totalRows = optFirstInt("totalRows", "totalItems", "filteredItemsCount", "total", "count")
            ?: fallbackCount.coerceAtLeast(0)
        val totalPages = optFirstInt("totalPages")
            ?: if (currentPageSize > 0) ((totalRows + currentPageSize - 1) / currentPageSize).coerceAtLeast(1) else 1
        val offset = optFirstInt("offset") ?: ((currentPage - 1) * currentPageSize).coerceAtLeast(0)
        return PaginationInfo(
            page = currentPage,
            pageSize = currentPageSize,
            totalPages = totalPages,
            totalRows = totalRows,
            offset = offset,
            hasNextPage = optBoolean("hasNextPage", currentPage < totalPages),
            hasPreviousPage = optBoolean("hasPreviousPage", currentPage > 1)
        )
    }

    /**
     * Formats are tried in order: an ISO instant, an ISO local date-time, then an ISO date at
     * midnight. The last two are read in the device's default time zone, so their result depends
     * on where the device is set. Null is returned if all three fail.
     */
    private fun parseTimestamp(raw: String): Long? {
        if (raw.isBlank()) return null
        runCatching { Instant.parse(raw).toEpochMilli() }.getOrNull()?.let { return it }
        runCatching {
            LocalDateTime.parse(raw)
                .atZone(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli()
        }.getOrNull()?.let { return it }
        runCatching {
            LocalDate.parse(raw)
                .atStartOfDay(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli()
        }.getOrNull()?.let { return it }
        return null
    }

    /**
     * Returns the raw first non-null value without a type check, leaving the caller to branch on
     * its type.
     */
    private fun JSONObject.optFirstValue(vararg keys: String): Any? {
        keys.forEach { key ->
            if (has(key) && !isNull(key)) return opt(key)
        }
        return null
    }

    /**
     * Objects are kept, and bare strings are wrapped as {"value": text} so the "value" key can
     * read them. Numbers, nested arrays and nulls are dropped.
     */
    private fun JSONArray.toObjectList(): List<JSONObject> {
        val list = mutableListOf<JSONObject>()
        for (index in 0 until length()) {
            when (val item = opt(index)) {
                is JSONObject -> list += item
                is String -> list += JSONObject().put("value", item)
            }
        }
        return list
    }

    private fun String.toJsonObjectOrNull(): JSONObject? {
        // Invalid JSON, or a payload that is a JSON array, gives null instead of throwing.
        return runCatching { JSONObject(this) }.getOrNull()
    }

    private fun String.toJsonArrayOrNull(): JSONArray? {
        return runCatching { JSONArray(this) }.getOrNull()
    }
}
