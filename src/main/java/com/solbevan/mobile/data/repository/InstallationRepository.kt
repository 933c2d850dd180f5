package com.solbevan.mobile.data.repository

import android.content.Context
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.repository.offline.OfflineActionStatus
import com.solbevan.mobile.data.repository.offline.OfflineActionStore
import com.solbevan.mobile.data.repository.offline.OfflineActionType
import com.solbevan.mobile.data.repository.offline.OfflineCacheManager
import com.solbevan.mobile.data.repository.offline.OfflineErrorClassifier
import com.solbevan.mobile.data.repository.offline.OfflineReplayOutcome
import com.solbevan.mobile.domain.model.ChangeRequestType
import com.solbevan.mobile.domain.model.ChangeSubmissionResult
import com.solbevan.mobile.domain.model.InstallationAllReportItem
import com.solbevan.mobile.domain.model.InstallationAllReportsData
import com.solbevan.mobile.domain.model.InstallationAllReportsFilters
import com.solbevan.mobile.domain.model.InstallationAllReportsInstallationOption
import com.solbevan.mobile.domain.model.InstallationDraft
import com.solbevan.mobile.domain.model.InstallationListItem
import com.solbevan.mobile.domain.model.InstallationMaintenanceTheoreticalDate
import com.solbevan.mobile.domain.model.InstallationMaintenanceTheoreticalPlan
import com.solbevan.mobile.domain.model.InstallationNoteSaveResult
import com.solbevan.mobile.domain.model.InstallationReportActivityItem
import com.solbevan.mobile.domain.model.InstallationReportSheetChange
import com.solbevan.mobile.domain.model.InstallationReportSheetChanges
import com.solbevan.mobile.domain.model.InstallationReportSheetDetail
import com.solbevan.mobile.domain.model.InstallationReportsSyncDelta
import com.solbevan.mobile.domain.model.InstallationSortOption
import com.solbevan.mobile.domain.model.InstallationSyncDelta
import com.solbevan.mobile.domain.model.PaginationInfo
import com.solbevan.mobile.presentation.shared.SessionManager
import com.solbevan.mobile.util.AppDebugLogger
import com.squareup.moshi.Types
import java.io.IOException
import java.lang.reflect.Type
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Installations list with its offline cache, and the two installation actions that are queued
 * while the backend can't be reached (personal note, change request). The fetches and the two
 * actions live in their own files (FetchInstallations, SavePersonalNoteOperation, ...); this class
 * holds the state and the cache they share.
 */
class InstallationRepository(
    context: Context,
    internal val api: RemoteApiService,
    private val sessionManager: SessionManager
) {
    /**
     * The installations list as last cached, with the time it was stored.
     */
    internal data class InstallationsCache(
        val items: List<InstallationListItem>,
        val cachedAtMs: Long
    )

    /**
     * The full report index of one year and category as the last sync stored it, with the total
     * the backend announced.
     */
    internal data class AllReportsIndex(
        val items: List<InstallationAllReportItem>,
        val total: Int
    )

    internal val appContext: Context = context.applicationContext
    internal val offlineActionStore = OfflineActionStore(appContext)
    internal val offlineCacheManager = OfflineCacheManager(appContext, CACHE_NAMESPACE)
    private val listType = Types.newParameterizedType(List::class.java, InstallationListItem::class.java)
    private val activityListType = Types.newParameterizedType(List::class.java, InstallationReportActivityItem::class.java)

    suspend fun submitGlobalChangeRequest(
        draft: InstallationDraft,
        type: ChangeRequestType,
        current: InstallationListItem?
    ): ChangeSubmissionResult = withContext(Dispatchers.IO) {
        SubmitGlobalChangeRequestOperation(draft, type, current, this@InstallationRepository)()
    }

    suspend fun savePersonalNote(installationId: Long, note: String): InstallationNoteSaveResult = withContext(Dispatchers.IO) {
        SavePersonalNoteOperation(installationId, note, this@InstallationRepository)()
    }

    suspend fun syncInstallationsDelta(since: String, count: Int): InstallationSyncDelta = withContext(Dispatchers.IO) {
        SyncInstallationsDeltaOperation(since, count, this@InstallationRepository)()
    }

    fun cachedInstallationCount(): Int = readInstallationsCache()?.items?.size ?: 0

    fun getCachedInstallationById(installationId: Long): InstallationListItem? =
        readInstallationsCache()?.items?.firstOrNull { it.id == installationId }

    /**
     * Replaces the cached copy with the same id, or adds it; the cache time is renewed.
     */
    fun mergeInstallationIntoCache(item: InstallationListItem) {
        val items = readInstallationsCache()?.items.orEmpty()
        saveInstallationsCache(items.filterNot { it.id == item.id } + item)
    }

    /**
     * Replays this user's queued notes and change requests in queue order. IDLE with no session,
     * COMPLETED when nothing is left; the first failure that is not a business error stays PENDING
     * and stops the pass with SHOULD_RETRY, so later actions never overtake it.
     */
    suspend fun replayPendingActionsOnce(): OfflineReplayOutcome = withContext(Dispatchers.IO) {
        val token = sessionManager.getAuthToken().trim()
        val userId = currentUserId()
        if (token.isBlank() || userId <= 0L) return@withContext OfflineReplayOutcome.IDLE
        val pending = offlineActionStore.getPending(userId).filter {
            it.actionType == OfflineActionType.INSTALLATION_SAVE_PERSONAL_NOTE.name ||
                it.actionType == OfflineActionType.INSTALLATION_CHANGE_REQUEST.name
        }
        if (pending.isEmpty()) return@withContext OfflineReplayOutcome.COMPLETED
        val start = AppDebugLogger.start(TAG, "replayPendingActionsOnce", "user=$userId | count=${pending.size}")
        pending.forEach { action ->
            val attemptCount = action.attemptCount + 1
            try {
                val payload = JSONObject(action.payload)
                if (action.actionType == OfflineActionType.INSTALLATION_SAVE_PERSONAL_NOTE.name) {
                    api.savePersonalNote(
                        token = token,
                        installationId = payload.optLong("installationId"),
                        note = payload.optString("note")
                    )
                } else {
                    api.submitChangeRequest(
                        token = token,
                        draft = draftFromJson(payload.getJSONObject("draft")),
                        requestType = payload.optString("requestType"),
                        current = null
                    )
                }
                offlineActionStore.mark(action, OfflineActionStatus.SYNCED, attemptCount = attemptCount)
            } catch (error: Exception) {
                if (OfflineErrorClassifier.isBusinessError(error)) {
                    offlineActionStore.mark(action, OfflineActionStatus.BUSINESS_ERROR, error.message.orEmpty(), attemptCount)
                    return@forEach
                }
                offlineActionStore.mark(action, OfflineActionStatus.PENDING, error.message.orEmpty(), attemptCount)
                AppDebugLogger.w(TAG, "replay retry needed | id=${action.id} | ${AppDebugLogger.describe(error)}", error)
                return@withContext OfflineReplayOutcome.SHOULD_RETRY
            }
        }
        AppDebugLogger.success(TAG, "replayPendingActionsOnce", start, "count=${pending.size}")
        OfflineReplayOutcome.COMPLETED
    }

    /**
     * The cached installations list with the query and sort applied locally, or null when nothing
     * is cached yet; screens show it at once, before the server answers.
     */
    suspend fun getCachedInstallations(
        query: String,
        sort: InstallationSortOption
    ): CachedRepositoryResult<List<InstallationListItem>>? = withContext(Dispatchers.IO) {
        val cache = readInstallationsCache() ?: return@withContext null
        CachedRepositoryResult(
            data = applyLocalQueryAndSort(cache.items, query.trim(), sort),
            fromCache = true,
            cachedAtMs = cache.cachedAtMs
        )
    }

    /**
     * True when a field shared by every user differs from the installation as loaded; the
     * personal note is left out, it is saved on its own. Surrounding spaces do not count.
     */
    fun hasGlobalChanges(original: InstallationListItem, draft: InstallationDraft): Boolean =
        listOf(
            original.code to draft.code,
            original.name to draft.name,
            original.sector to draft.sector,
            original.address to draft.address,
            original.postalCode to draft.postalCode,
            original.city to draft.city,
            original.accessInfo to draft.accessInfo,
            original.observationPda to draft.observationPda,
            original.accesBatiment to draft.accesBatiment,
            original.digicode to draft.digicode
        ).any { (before, after) -> before.trim() != after.trim() }

    /**
     * One page of the year's reports. Callers name the filters and the page size in several ways
     * (technician or technicianId, category or type, pageSize, limit or perPage); each alias
     * defaults to the other name. The server is asked first; when it can't answer, the report
     * index stored by the last sync for that category is filtered, sorted and paged locally.
     * forceRefresh needs nothing more, since every call asks the server first.
     */
    suspend fun getAllInstallationReports(
        year: Int,
        installationId: Long? = null,
        technician: String? = null,
        category: String? = null,
        page: Int = 1,
        pageSize: Int = DEFAULT_REPORT_PAGE_SIZE,
        forceRefresh: Boolean = false,
        technicianId: String? = technician,
        type: String? = category,
        sector: String? = null,
        city: String? = null,
        limit: Int = pageSize,
        perPage: Int = limit,
        sort: String = DEFAULT_REPORT_SORT,
        includeCount: Boolean = false
    ): InstallationAllReportsData = withContext(Dispatchers.IO) {
        val start = AppDebugLogger.start(TAG, "getAllInstallationReports", "year=$year | category=$type | page=$page | force=$forceRefresh")
        try {
            val data = api.getAllInstallationReports(
                token = requireToken(),
                year = year,
                installationId = installationId,
                technician = technicianId,
                category = type,
                sector = sector,
                city = city,
                page = page,
                pageSize = perPage,
                sort = sort,
                includeCount = includeCount
            )
            AppDebugLogger.success(TAG, "getAllInstallationReports", start, "source=server | count=${data.reports.size}")
            data
        } catch (error: Exception) {
            val index = readAllReportsIndex(year, type ?: "all") ?: throw error
            AppDebugLogger.w(TAG, "getAllInstallationReports fallback cache | count=${index.items.size} | ${AppDebugLogger.describe(error)}", error)
            val rows = index.items
                .filter(InstallationIdFilter(installationId))
                .filter(TechnicianFilter(technicianId))
                .filter(SectorFilter(sector))
                .filter(CityFilter(city))
                .sortedWith(reportComparator(sort))
            localReportsPage(index.items, rows, page, perPage)
        }
    }

    /**
     * The activity lines of one installation's reports for a year and report type, cached per
     * installation, year and type for when the server can't be reached.
     */
    suspend fun getInstallationReportActivities(
        installationId: Long,
        year: Int,
        type: String
    ): List<InstallationReportActivityItem> = withContext(Dispatchers.IO) {
        serverThenCache("getInstallationReportActivities", "report_activities:$installationId:$year:$type", activityListType) {
            api.getInstallationReportActivities(requireToken(), installationId, year, type)
        }
    }

    /**
     * One report sheet of the all-reports index, stored under the same key the batch warmup uses,
     * so a sheet fetched either way opens offline.
     */
    suspend fun getAllInstallationReportSheetDetail(
        folder: String,
        annee: Int,
        reportId: String?,
        reportNumero: String?,
        reportDate: String?
    ): InstallationReportSheetDetail = withContext(Dispatchers.IO) {
        val cacheKey = cacheReportSheetKey("all_sheet", folder, annee, reportId, reportNumero, reportDate)
        serverThenCache("getAllInstallationReportSheetDetail", cacheKey, InstallationReportSheetDetail::class.java) {
            api.getAllInstallationReportSheetDetail(requireToken(), folder, annee, reportId, reportNumero, reportDate)
        }
    }

    /**
     * One page of the report sheets changed since the stored cursor. Server only: the sync falls
     * back to a full warmup when it fails.
     */
    suspend fun getReportSheetChanges(
        year: Int,
        cursor: String,
        pageCursor: String?,
        pageSize: Int
    ): InstallationReportSheetChanges = withContext(Dispatchers.IO) {
        api.getInstallationReportSheetChanges(requireToken(), year, cursor, pageCursor, pageSize)
    }

    /**
     * Fetches and caches the sheets named by the changes; returns how many were stored.
     */
    suspend fun warmReportSheetsBatch(year: Int, changes: List<InstallationReportSheetChange>): Int =
        withContext(Dispatchers.IO) { warmReportSheetsBatchChunks(changes, year) }

    /**
     * Pages through the index delta of one category since the cursor and applies it to the stored
     * index: deleted keys leave it, changed rows replace the row with the same key. Returns the
     * last page with every page's rows; a page asking for a full refresh is returned at once,
     * nothing applied, so the caller downloads the whole index instead.
     */
    suspend fun syncAllReportsDelta(
        year: Int,
        category: String,
        cursor: String,
        pageSize: Int
    ): InstallationReportsSyncDelta = withContext(Dispatchers.IO) {
        val token = requireToken()
        val changed = mutableListOf<InstallationAllReportItem>()
        val deleted = mutableListOf<String>()
        var pageCursor: String? = null
        var delta: InstallationReportsSyncDelta
        do {
            delta = api.getInstallationReportsSyncDelta(token, year, category, cursor, pageCursor, pageSize)
            if (delta.requiresFullRefresh) return@withContext delta
            changed += delta.items
            deleted += delta.deletedKeys
            pageCursor = delta.pageCursor
        } while (delta.hasMore)
        val index = readAllReportsIndex(year, category)
        val replacedKeys = changed.map(InstallationReportKey).toSet() + deleted
        val rows = index?.items.orEmpty().filterNot { InstallationReportKey(it) in replacedKeys } + changed
        saveAllReportsIndex(year, category, rows, delta.currentCount)
        delta.copy(items = changed, deletedKeys = deleted)
    }

    /**
     * Downloads the whole index of one category page by page (500 rows, newest first), telling
     * onProgress the rows loaded and the total once known, then stores it. When the server can't
     * answer, the stored index is returned if there is one.
     */
    suspend fun getCachedOrRefreshAllReports(
        year: Int,
        category: String,
        onProgress: (Int, Int?) -> Unit
    ): List<InstallationAllReportItem> = withContext(Dispatchers.IO) {
        try {
            val token = requireToken()
            val rows = mutableListOf<InstallationAllReportItem>()
            var total: Int? = null
            var page = 1
            do {
                val data = api.getAllInstallationReports(
                    token = token,
                    year = year,
                    installationId = null,
                    technician = null,
                    category = category,
                    sector = null,
                    city = null,
                    page = page,
                    pageSize = INDEX_PAGE_SIZE,
                    sort = DEFAULT_REPORT_SORT,
                    includeCount = true
                )
                rows += data.reports
                if (total == null) total = data.pagination.totalRows.takeIf { it > 0 } ?: data.reportsCount.takeIf { it > 0 }
                onProgress(rows.size, total)
                page += 1
            } while (data.pagination.hasNextPage)
            saveAllReportsIndex(year, category, rows, total ?: rows.size)
            rows
        } catch (error: Exception) {
            val index = readAllReportsIndex(year, category) ?: throw error
            AppDebugLogger.w(TAG, "getCachedOrRefreshAllReports fallback cache | count=${index.items.size} | ${AppDebugLogger.describe(error)}", error)
            index.items
        }
    }

    fun saveAllReportsIndex(year: Int, category: String, rows: List<InstallationAllReportItem>, total: Int) {
        offlineCacheManager.save(currentUserId(), allReportsIndexKey(year, category), AllReportsIndex::class.java, AllReportsIndex(rows, total))
    }

    /**
     * The rows the stored index holds (not the announced total), so a sync can compare them with
     * the server's count.
     */
    fun cachedAllReportsIndexCount(year: Int, category: String): Int = readAllReportsIndex(year, category)?.items?.size ?: 0

    fun hasAllReportsIndex(year: Int, category: String): Boolean = readAllReportsIndex(year, category) != null

    fun cachedAllReportsIndexItems(year: Int, category: String): List<InstallationAllReportItem> =
        readAllReportsIndex(year, category)?.items.orEmpty()

    /**
     * The theoretical maintenance plan of an installation for the reference year, cached for
     * when the server can't be reached.
     */
    suspend fun getMaintenanceTheoreticalPlan(
        installationId: Long,
        referenceYear: Int
    ): InstallationMaintenanceTheoreticalPlan = withContext(Dispatchers.IO) {
        serverThenCache("getMaintenanceTheoreticalPlan", "theoretical_plan:$installationId:$referenceYear", InstallationMaintenanceTheoreticalPlan::class.java) {
            api.getInstallationMaintenanceTheoreticalPlan(requireToken(), installationId, referenceYear)
        }
    }

    /**
     * Saves the fixed dates and returns the recomputed plan, which also replaces the cached plan
     * and the plan of the cached installation.
     */
    suspend fun saveMaintenanceTheoreticalPlan(
        installationId: Long,
        referenceYear: Int,
        dates: List<InstallationMaintenanceTheoreticalDate>
    ): InstallationMaintenanceTheoreticalPlan = withContext(Dispatchers.IO) {
        val plan = api.saveInstallationMaintenanceTheoreticalPlan(requireToken(), installationId, referenceYear, dates)
        offlineCacheManager.save(
            currentUserId(),
            "theoretical_plan:$installationId:$referenceYear",
            InstallationMaintenanceTheoreticalPlan::class.java,
            plan
        )
        getCachedInstallationById(installationId)?.let { mergeInstallationIntoCache(it.copy(maintenanceTheoreticalPlan = plan)) }
        plan
    }

    /**
     * Saves the maintenance contract and returns the installation as the backend now holds it,
     * merged into the cached list.
     */
    suspend fun saveMaintenanceProfile(
        installationId: Long,
        contractType: String,
        contractStatus: String,
        contractStartDate: String?,
        theoreticalPlanStartMode: String?,
        contractActive: Boolean
    ): InstallationListItem = withContext(Dispatchers.IO) {
        val updated = api.saveInstallationMaintenanceProfile(
            token = requireToken(),
            installationId = installationId,
            contractType = contractType,
            contractStatus = contractStatus,
            contractStartDate = contractStartDate,
            theoreticalPlanStartMode = theoreticalPlanStartMode,
            contractActive = contractActive
        )
        mergeInstallationIntoCache(updated)
        updated
    }

    /**
     * The same save for callers that pass the status before the type, positionally.
     */
    suspend fun updateMaintenanceProfile(
        installationId: Long,
        contractStatus: String,
        contractType: String,
        contractStartDate: String?,
        theoreticalPlanStartMode: String?,
        contractActive: Boolean
    ): InstallationListItem = saveMaintenanceProfile(
        installationId = installationId,
        contractType = contractType,
        contractStatus = contractStatus,
        contractStartDate = contractStartDate,
        theoreticalPlanStartMode = theoreticalPlanStartMode,
        contractActive = contractActive
    )

    /**
     * Lower-cased, trimmed and without accents, so "Élise" and "elise" sort together.
     */
    fun normalizeSortValue(value: String): String =
        Normalizer.normalize(value.trim(), Normalizer.Form.NFD)
            .replace(DIACRITICS, "")
            .lowercase(Locale.ROOT)

    /**
     * The server's answer, cached under [cacheKey]; when the call fails, the cached copy answers
     * instead, and without one the failure reaches the caller.
     */
    private fun <T> serverThenCache(operation: String, cacheKey: String, type: Type, fetch: () -> T): T =
        try {
            fetch().also { offlineCacheManager.save(currentUserId(), cacheKey, type, it) }
        } catch (error: Exception) {
            val cached = offlineCacheManager.read<T>(currentUserId(), cacheKey, type) ?: throw error
            AppDebugLogger.w(TAG, "$operation fallback cache | ${AppDebugLogger.describe(error)}", error)
            cached.data
        }

    /**
     * A blank token raises IOException before any network call.
     */
    internal fun requireToken(): String = sessionManager.getAuthToken().takeIf { it.isNotBlank() }
        ?: throw IOException("Session invalide. Reconnecte-toi.")

    internal fun currentUserId(): Long = sessionManager.getCurrentUser()?.id ?: 0L

    internal fun saveInstallationsCache(items: List<InstallationListItem>) {
        offlineCacheManager.save(currentUserId(), CACHE_INSTALLATIONS, listType, items)
    }

    internal fun readInstallationsCache(): InstallationsCache? =
        offlineCacheManager.read<List<InstallationListItem>>(currentUserId(), CACHE_INSTALLATIONS, listType)
            ?.let { InstallationsCache(it.data, it.cachedAtMs) }

    internal fun updatePersonalNoteInCache(installationId: Long, note: String) {
        val cache = readInstallationsCache() ?: return
        saveInstallationsCache(cache.items.map { if (it.id == installationId) it.copy(personalNote = note) else it })
    }

    /**
     * Deleted ids leave the cache, changed items replace their cached copy.
     */
    internal fun applyInstallationsDelta(items: List<InstallationListItem>, deletedIds: List<Long>) {
        val changedIds = items.map { it.id }.toSet() + deletedIds
        saveInstallationsCache(readInstallationsCache()?.items.orEmpty().filterNot { it.id in changedIds } + items)
    }

    /**
     * Keeps the items whose code, name, sector, city, address or postal code contains the query,
     * then sorts by the option, ties broken by name or code and finally by id.
     */
    internal fun applyLocalQueryAndSort(
        items: List<InstallationListItem>,
        query: String,
        sort: InstallationSortOption
    ): List<InstallationListItem> {
        val needle = normalizeSortValue(query)
        val filtered = if (needle.isBlank()) items else items.filter { item ->
            listOf(item.code, item.name, item.sector, item.city, item.address, item.postalCode)
                .any { normalizeSortValue(it).contains(needle) }
        }
        val comparator: Comparator<InstallationListItem> = when (sort) {
            InstallationSortOption.CODE -> NameTieBreakComparator(InstallationCodeComparator(), this)
            InstallationSortOption.NAME -> CodeTieBreakComparator(compareBy { normalizeSortValue(it.name) }, this)
            InstallationSortOption.SECTOR -> NameTieBreak2Comparator(compareBy { normalizeSortValue(it.sector) }, this)
            InstallationSortOption.CITY -> NameTieBreak3Comparator(compareBy { normalizeSortValue(it.city) }, this)
            InstallationSortOption.POSTAL_CODE -> NameTieBreak4Comparator(compareBy { normalizeSortValue(it.postalCode) }, this)
        }
        return filtered.sortedWith(IdTieBreakComparator(comparator))
    }

    /**
     * Cache key of one report sheet: the year, then folder and identifiers joined with "|" (a
     * missing identifier stays empty), under the prefix of the screen that stores it.
     */
    internal fun cacheReportSheetKey(
        prefix: String,
        folder: String,
        year: Int,
        reportId: String?,
        reportNumero: String?,
        seq: String?
    ): String = "$prefix:$year:" + listOf(folder, reportId.orEmpty(), reportNumero.orEmpty(), seq.orEmpty()).joinToString("|")

    private fun allReportsIndexKey(year: Int, category: String): String = "reports_index:$year:$category"

    private fun readAllReportsIndex(year: Int, category: String): AllReportsIndex? =
        offlineCacheManager.read(currentUserId(), allReportsIndexKey(year, category), AllReportsIndex::class.java)?.data

    /**
     * The order the server applies for the same sort value: newest first unless told otherwise,
     * ties broken by date or report number.
     */
    private fun reportComparator(sort: String): Comparator<InstallationAllReportItem> = when (sort) {
        "date_asc" -> SortReportsThenByReportNumero(SortReportsByReportDate())
        "installation_code_asc" -> SortReportsThenByDateDescending(SortReportsByInstallationCode())
        "installation_code_desc" -> SortReportsThenByDateDescendingTwo(SortReportsByInstallationCodeDescending())
        else -> SortReportsThenByReportNumeroDescending(SortReportsByReportDateDescending())
    }

    /**
     * One page of locally filtered rows, with filter choices taken from the whole stored index so
     * a selection made online stays offered.
     */
    private fun localReportsPage(
        allRows: List<InstallationAllReportItem>,
        rows: List<InstallationAllReportItem>,
        page: Int,
        pageSize: Int
    ): InstallationAllReportsData {
        val size = pageSize.coerceAtLeast(1)
        val totalPages = ((rows.size + size - 1) / size).coerceAtLeast(1)
        val current = page.coerceIn(1, totalPages)
        val offset = (current - 1) * size
        val pageRows = rows.drop(offset).take(size)
        fun names(selector: (InstallationAllReportItem) -> String) =
            allRows.map(selector).filter { it.isNotBlank() }.distinct().sortedBy { normalizeSortValue(it) }
        return InstallationAllReportsData(
            filters = InstallationAllReportsFilters(
                technicians = names { it.technicien },
                installations = allRows.filter { it.installationId != null }.distinctBy { it.installationId }.map {
                    InstallationAllReportsInstallationOption(
                        id = it.installationId ?: 0L,
                        code = it.installationCode,
                        name = it.installationName,
                        sector = it.sector,
                        city = it.city,
                        label = it.installationLabel
                    )
                }.sortedBy { normalizeSortValue(it.code) },
                sectors = names { it.sector },
                cities = names { it.city }
            ),
            reports = pageRows,
            pagination = PaginationInfo(
                page = current,
                pageSize = size,
                totalPages = totalPages,
                totalRows = rows.size,
                offset = offset,
                hasNextPage = current < totalPages,
                hasPreviousPage = current > 1
            ),
            reportsCount = rows.size,
            totalHours = rows.sumOf { it.totalHours }
        )
    }

    /**
     * What a queued change request keeps of its draft: the body the backend gets for it.
     */
    internal fun toJson(draft: InstallationDraft): JSONObject = api.installationDraftJson(draft)

    private fun draftFromJson(json: JSONObject) = InstallationDraft(
        id = json.optLong("id").takeIf { it > 0L },
        code = json.optString("code"),
        name = json.optString("name"),
        sector = json.optString("sector"),
        address = json.optString("address"),
        postalCode = json.optString("postalCode"),
        city = json.optString("city"),
        accessInfo = json.optString("accessInfo"),
        observationPda = json.optString("observationPda"),
        accesBatiment = json.optString("accesBatiment"),
        digicode = json.optString("digicode"),
        personalNote = json.optString("personalNote")
    )

    private companion object {
        const val TAG = "InstallationRepository"
        const val CACHE_NAMESPACE = "installations"
        const val CACHE_INSTALLATIONS = "installations_list"
        val DIACRITICS = Regex("\\p{Mn}+")
        const val DEFAULT_REPORT_PAGE_SIZE = 100
        const val INDEX_PAGE_SIZE = 500
        const val DEFAULT_REPORT_SORT = "date_desc"
    }
}
