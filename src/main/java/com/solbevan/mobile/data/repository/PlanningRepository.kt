/*
 * Loads the planning dashboard and the calendar view from the remote API with the session token,
 * and keeps a per-user JSON file under app storage to fall back on when a request fails. The
 * network methods that use the cache write it after a successful fetch. If any exception is
 * thrown, they read the file back and return its data flagged fromCache, and they rethrow only
 * when no readable cache exists. Both halves live in one file, so a save of only one half first
 * reads the file to keep the other half. The file name is built from the current user id at each
 * access, so a user switch moves to a different file. Private org.json extension functions
 * serialize the domain models in both directions.
 */
package com.solbevan.mobile.data.repository

import android.content.Context
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.domain.model.PlanningCalendarEvent
import com.solbevan.mobile.domain.model.PlanningCalendarRow
import com.solbevan.mobile.domain.model.PlanningDashboard
import com.solbevan.mobile.domain.model.PlanningExportItem
import com.solbevan.mobile.domain.model.PlanningRunItem
import com.solbevan.mobile.domain.model.PlanningViewData
import com.solbevan.mobile.presentation.shared.SessionManager
import com.solbevan.mobile.util.AppDebugLogger
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class PlanningRepository(
    context: Context,
    private val api: RemoteApiService,
    private val sessionManager: SessionManager
) {
    private val appContext = context.applicationContext
    /**
     * Created lazily on first cache access; the mkdirs result is ignored, so a folder that cannot
     * be created only shows up as a write failure, which savePlanningCache swallows.
     */
    private val cacheDir: File by lazy {
        File(appContext.filesDir, CACHE_FOLDER).apply { mkdirs() }
    }

    /**
     * Server first, cache second. The returned cachedAtMs is the local clock at success time, not
     * a server time.
     */
    suspend fun getDashboard(): CachedRepositoryResult<PlanningDashboard> = withContext(Dispatchers.IO) {
        val startedAt = AppDebugLogger.start(TAG, "getDashboard")
        try {
            // requireToken runs inside the try, so a blank token also ends in the cache fallback
            // rather than escaping directly.
            val dashboard = api.getPlanningDashboard(requireToken())
            // Reads the existing file before writing, so a previously cached view survives this
            // dashboard-only save.
            saveDashboardToCache(dashboard)
            val result = CachedRepositoryResult(
                data = dashboard,
                fromCache = false,
                cachedAtMs = System.currentTimeMillis()
            )
            AppDebugLogger.success(
                TAG,
                "getDashboard",
                startedAt,
                "source=server | runs=${dashboard.lastRuns.size} | exports=${dashboard.exports.size}"
            )
            result
        } catch (error: Exception) {
            val fallback = readPlanningCache()
            if (fallback != null) {
                AppDebugLogger.w(
                    TAG,
                    "getDashboard fallback cache | cachedAt=${fallback.cachedAtMs} | ${AppDebugLogger.describe(error)}",
                    error
                )
                // The cached dashboard may be the empty default if only the view was ever saved,
                // and cachedAtMs is 0 when the file had no positive timestamp.
                CachedRepositoryResult(fallback.dashboard, true, fallback.cachedAtMs)
            } else {
                throw error
            }
        }
    }

    /**
     * limitEvents only shapes the server request; the cache fallback returns whatever view was
     * last stored, regardless of the limit asked for now.
     */
    suspend fun getView(limitEvents: Int = 5_000): CachedRepositoryResult<PlanningViewData> = withContext(Dispatchers.IO) {
        val startedAt = AppDebugLogger.start(TAG, "getView", "limitEvents=$limitEvents")
        try {
            val view = api.getPlanningView(requireToken(), limitEvents)
            // Keeps the cached dashboard by reading it back before writing the new view.
            saveViewToCache(view)
            val result = CachedRepositoryResult(
                data = view,
                fromCache = false,
                cachedAtMs = System.currentTimeMillis()
            )
            AppDebugLogger.success(
                TAG,
                "getView",
                startedAt,
                "source=server | rows=${view.rows.size} | events=${view.events.size}"
            )
            result
        } catch (error: Exception) {
            val fallback = readPlanningCache()
            if (fallback != null) {
                AppDebugLogger.w(
                    TAG,
                    "getView fallback cache | cachedAt=${fallback.cachedAtMs} | ${AppDebugLogger.describe(error)}",
                    error
                )
                CachedRepositoryResult(fallback.view, true, fallback.cachedAtMs)
            } else {
                throw error
            }
        }
    }

    /**
     * Fetches both parts in parallel and caches them with one write, so the file then holds a
     * dashboard and a view from the same moment.
     */
    suspend fun loadDashboardAndView(limitEvents: Int = 5_000): CachedRepositoryResult<Pair<PlanningDashboard, PlanningViewData>> = coroutineScope {
        val startedAt = AppDebugLogger.start(TAG, "loadDashboardAndView", "limitEvents=$limitEvents")
        try {
            // Wrapping the two async calls in their own coroutineScope lets a failure of either
            // request cancel its sibling and surface as an exception at this point, where the
            // catch below can handle it, instead of cancelling the outer scope.
            val (dashboard, view) = coroutineScope {
                val dashboardDeferred = async(Dispatchers.IO) { api.getPlanningDashboard(requireToken()) }
                val viewDeferred = async(Dispatchers.IO) { api.getPlanningView(requireToken(), limitEvents) }
                // Awaits the dashboard first, but both requests are already running, so the total
                // wait is roughly the slower of the two.
                dashboardDeferred.await() to viewDeferred.await()
            }
            savePlanningCache(dashboard, view)
            val result = CachedRepositoryResult(
                data = dashboard to view,
                fromCache = false,
                cachedAtMs = System.currentTimeMillis()
            )
            AppDebugLogger.success(
                TAG,
                "loadDashboardAndView",
                startedAt,
                "source=server | runs=${dashboard.lastRuns.size} | exports=${dashboard.exports.size} | rows=${view.rows.size} | events=${view.events.size}"
            )
            result
        } catch (error: Exception) {
            val fallback = readPlanningCache()
            if (fallback != null) {
                AppDebugLogger.w(
                    TAG,
                    "loadDashboardAndView fallback cache | cachedAt=${fallback.cachedAtMs} | ${AppDebugLogger.describe(error)}",
                    error
                )
                // Both halves come from the same file, even if one of them is only a default left
                // by a single-part save.
                CachedRepositoryResult(
                    data = fallback.dashboard to fallback.view,
                    fromCache = true,
                    cachedAtMs = fallback.cachedAtMs
                )
            } else {
                // Logs a failure only when there is no cache to fall back on, then rethrows to the
                // caller.
                AppDebugLogger.failure(TAG, "loadDashboardAndView", startedAt, error)
                throw error
            }
        }
    }

    /**
     * Cache-only read with no network call; null when the file is missing, blank or not parseable.
     */
    suspend fun getCachedDashboardAndView(): CachedRepositoryResult<Pair<PlanningDashboard, PlanningViewData>>? = withContext(Dispatchers.IO) {
        val fallback = readPlanningCache() ?: return@withContext null
        CachedRepositoryResult(fallback.dashboard to fallback.view, true, fallback.cachedAtMs)
    }

    /**
     * Runs and exports have no cache: any API or token error propagates straight to the caller.
     */
    suspend fun getRuns(limit: Int = 40): List<PlanningRunItem> = withContext(Dispatchers.IO) {
        val startedAt = AppDebugLogger.start(TAG, "getRuns", "limit=$limit")
        val runs = api.getPlanningRuns(requireToken(), limit)
        AppDebugLogger.success(TAG, "getRuns", startedAt, "count=${runs.size}")
        runs
    }

    suspend fun getExports(limit: Int = 100): List<PlanningExportItem> = withContext(Dispatchers.IO) {
        val startedAt = AppDebugLogger.start(TAG, "getExports", "limit=$limit")
        val exports = api.getPlanningExports(requireToken(), limit)
        AppDebugLogger.success(TAG, "getExports", startedAt, "count=${exports.size}")
        exports
    }

    /**
     * Returns the message string from the API as-is.
     */
    suspend fun triggerManualExport(): String = withContext(Dispatchers.IO) {
        val startedAt = AppDebugLogger.start(TAG, "triggerManualExport")
        val message = api.triggerPlanningExport(requireToken())
        AppDebugLogger.success(TAG, "triggerManualExport", startedAt, "message=$message")
        message
    }

    /**
     * Delegates URL building to the API service without a token and without switching dispatcher.
     */
    fun exportDownloadUrl(fileName: String): String = api.planningExportDownloadUrl(fileName)

    /**
     * Throws IOException for a blank token, so the callers' catch blocks treat a missing session
     * like any other failed request.
     */
    private fun requireToken(): String {
        val token = sessionManager.getAuthToken()
        if (token.isBlank()) {
            throw IOException("Session invalide. Reconnecte-toi.")
        }
        return token
    }

    private fun savePlanningCache(
        dashboard: PlanningDashboard,
        view: PlanningViewData
    ) {
        // The stored cachedAtMs is the save time, which readPlanningCache later reports as the age
        // of the fallback data.
        val payload = JSONObject()
            .put("cachedAtMs", System.currentTimeMillis())
            .put("dashboard", dashboard.toJson())
            .put("view", view.toJson())
        // writeText replaces the whole file. Write errors are dropped, so caching is best-effort
        // and never fails a successful fetch.
        runCatching {
            cacheFile().writeText(payload.toString())
        }
    }

    /**
     * This read-modify-write keeps the cached view, or uses an empty PlanningViewData when there
     * is no readable cache yet.
     */
    private fun saveDashboardToCache(dashboard: PlanningDashboard) {
        val currentView = readPlanningCache()?.view ?: PlanningViewData()
        savePlanningCache(dashboard, currentView)
    }

    /**
     * Mirror of saveDashboardToCache: keeps the cached dashboard, or stores a default
     * PlanningDashboard.
     */
    private fun saveViewToCache(view: PlanningViewData) {
        val currentDashboard = readPlanningCache()?.dashboard ?: PlanningDashboard()
        savePlanningCache(currentDashboard, view)
    }

    /**
     * Returns null for a missing file, an unreadable file (turned into ""), blank content, or JSON
     * that fails to parse.
     */
    private fun readPlanningCache(): PlanningCache? {
        val file = cacheFile()
        if (!file.exists()) return null
        val raw = runCatching { file.readText() }.getOrDefault("")
        if (raw.isBlank()) return null
        return runCatching {
            val json = JSONObject(raw)
            // Non-positive or missing timestamps become 0. For example, -5 fails takeIf, gives
            // null, and then 0.
            val cachedAtMs = json.optLong("cachedAtMs", 0L).takeIf { it > 0L } ?: 0L
            // Missing sections parse as empty objects, so the result is a model with default
            // values rather than a null.
            val dashboard = (json.optJSONObject("dashboard") ?: JSONObject()).toPlanningDashboard()
            val view = (json.optJSONObject("view") ?: JSONObject()).toPlanningView()
            PlanningCache(dashboard, view, cachedAtMs)
        }.getOrNull()
    }

    private fun cacheFile(): File {
        // Without a current user the id falls back to 0. User 42 gets planning_u42.json, while a
        // signed-out state shares planning_u0.json.
        val userId = sessionManager.getCurrentUser()?.id ?: 0L
        return File(cacheDir, "planning_u$userId.json")
    }

    /**
     * Field names here must match the keys read in toPlanningDashboard, or cached data reads back
     * as empty strings.
     */
    private fun PlanningDashboard.toJson(): JSONObject {
        val json = JSONObject()
            .put("available", available)
            .put("message", message)
        val runsArray = JSONArray()
        lastRuns.forEach { item ->
            runsArray.put(
                JSONObject()
                    .put("runId", item.runId)
                    .put("status", item.status)
                    .put("startedAt", item.startedAt)
                    .put("finishedAt", item.finishedAt)
                    .put("message", item.message)
            )
        }
        json.put("lastRuns", runsArray)
        val exportsArray = JSONArray()
        exports.forEach { item ->
            exportsArray.put(
                JSONObject()
                    .put("fileName", item.fileName)
                    .put("createdAt", item.createdAt)
                    .put("sizeLabel", item.sizeLabel)
            )
        }
        json.put("exports", exportsArray)
        return json
    }

    /**
     * Absent arrays are treated as empty. Strings default to "" through optString, and available
     * defaults to true.
     */
    private fun JSONObject.toPlanningDashboard(): PlanningDashboard {
        val runsArray = optJSONArray("lastRuns") ?: JSONArray()
        val exportsArray = optJSONArray("exports") ?: JSONArray()
        val runs = buildList {
            for (index in 0 until runsArray.length()) {
                // A non-object array entry becomes an item with all fields empty instead of being
                // skipped, so list sizes match the stored arrays.
                val item = runsArray.optJSONObject(index) ?: JSONObject()
                add(
                    PlanningRunItem(
                        runId = item.optString("runId"),
                        status = item.optString("status"),
                        startedAt = item.optString("startedAt"),
                        finishedAt = item.optString("finishedAt"),
                        message = item.optString("message")
                    )
                )
            }
        }
        val exports = buildList {
            for (index in 0 until exportsArray.length()) {
                val item = exportsArray.optJSONObject(index) ?: JSONObject()
                add(
                    PlanningExportItem(
                        fileName = item.optString("fileName"),
                        createdAt = item.optString("createdAt"),
                        sizeLabel = item.optString("sizeLabel")
                    )
                )
            }
        }
        return PlanningDashboard(
            available = optBoolean("available", true),
            message = optString("message"),
            lastRuns = runs,
            exports = exports
        )
    }

    private fun PlanningViewData.toJson(): JSONObject {
        val json = JSONObject()
            .put("available", available)
            .put("message", message)
            .put("dateFromTs", dateFromTs ?: 0L)
            .put("dateToTs", dateToTs ?: 0L)
        val rowsArray = JSONArray()
        rows.forEach { row ->
            rowsArray.put(
                JSONObject()
                    .put("key", row.key)
                    .put("label", row.label)
                    .put("backgroundColor", row.backgroundColor)
                    .put("textColor", row.textColor)
            )
        }
        json.put("rows", rowsArray)
        val eventsArray = JSONArray()
        events.forEach { event ->
            eventsArray.put(
                JSONObject()
                    .put("id", event.id)
                    .put("label", event.label)
                    .put("typeLabel", event.typeLabel)
                    .put("startTs", event.startTs)
                    .put("endTs", event.endTs)
                    .put("isUnavailability", event.isUnavailability)
                    .put("isAssignment", event.isAssignment)
                    .put("rowKey", event.rowKey)
                    .put("rowLabel", event.rowLabel)
                    .put("backgroundColor", event.backgroundColor)
                    .put("textColor", event.textColor)
            )
        }
        json.put("events", eventsArray)
        return json
    }

    private fun JSONObject.toPlanningView(): PlanningViewData {
        val rowsArray = optJSONArray("rows") ?: JSONArray()
        val eventsArray = optJSONArray("events") ?: JSONArray()
        val rows = buildList {
            for (index in 0 until rowsArray.length()) {
                val item = rowsArray.optJSONObject(index) ?: JSONObject()
                add(
                    PlanningCalendarRow(
                        key = item.optString("key"),
                        label = item.optString("label"),
                        backgroundColor = item.optString("backgroundColor"),
                        textColor = item.optString("textColor")
                    )
                )
            }
        }
        // Missing numeric fields default to 0 and missing flags to false before the filter below
        // is applied.
        val events = buildList {
            for (index in 0 until eventsArray.length()) {
                val item = eventsArray.optJSONObject(index) ?: JSONObject()
                add(
                    PlanningCalendarEvent(
                        id = item.optString("id"),
                        label = item.optString("label"),
                        typeLabel = item.optString("typeLabel"),
                        startTs = item.optLong("startTs", 0L),
                        endTs = item.optLong("endTs", 0L),
                        isUnavailability = item.optBoolean("isUnavailability", false),
                        isAssignment = item.optBoolean("isAssignment", false),
                        rowKey = item.optString("rowKey"),
                        rowLabel = item.optString("rowLabel"),
                        backgroundColor = item.optString("backgroundColor"),
                        textColor = item.optString("textColor")
                    )
                )
            }
        }.filter { it.startTs > 0L && it.endTs > it.startTs }
        return PlanningViewData(
            available = optBoolean("available", true),
            message = optString("message"),
            dateFromTs = optLong("dateFromTs", 0L).takeIf { it > 0L },
            dateToTs = optLong("dateToTs", 0L).takeIf { it > 0L },
            rows = rows,
            events = events
        )
    }

    /**
     * In-memory form of the cache file: both halves plus the save time, where 0 means unknown.
     */
    private data class PlanningCache(
        val dashboard: PlanningDashboard,
        val view: PlanningViewData,
        val cachedAtMs: Long
    )

    companion object {
        private const val TAG = "PlanningRepository"
        /**
         * Subfolder of filesDir that holds the per-user planning files.
         */
        private const val CACHE_FOLDER = "offline_cache"
    }
}
