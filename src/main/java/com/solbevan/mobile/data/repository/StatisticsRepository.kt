/*
 * Loads statistics from the remote API for the signed-in session and keeps a per-user offline copy
 * of each successful response, keyed by the normalized request arguments. The cached read methods
 * run the same sequence: call the server, save the response, and return it flagged as fresh. If
 * anything in that sequence throws, they read the same cache key, return that copy flagged as
 * cached with its stored timestamp, or rethrow the original exception when no copy exists. The
 * getCached methods read the cache without any network call. The export status and trigger calls
 * go straight to the server and are never cached.
 */
package com.solbevan.mobile.data.repository

import android.content.Context
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.repository.offline.OfflineCacheManager
import com.solbevan.mobile.domain.model.StatisticsBinsaExportStatus
import com.solbevan.mobile.domain.model.StatisticsDatabaseItem
import com.solbevan.mobile.domain.model.StatisticsLaborDetails
import com.solbevan.mobile.domain.model.StatisticsOverview
import com.solbevan.mobile.domain.model.StatisticsReportSheet
import com.solbevan.mobile.presentation.shared.SessionManager
import com.solbevan.mobile.util.AppDebugLogger
import com.squareup.moshi.Types
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The session manager supplies the auth token for every API call and the user id that scopes every
 * cache entry.
 */
class StatisticsRepository(
    context: Context,
    private val api: RemoteApiService,
    private val sessionManager: SessionManager
) {
    /**
     * Built from the application context, so the repository holds no reference to a shorter-lived
     * context; all entries live under the "statistics" namespace.
     */
    private val cacheManager = OfflineCacheManager(context.applicationContext, "statistics")

    suspend fun getOverview(year: Int): CachedRepositoryResult<StatisticsOverview> = withContext(Dispatchers.IO) {
        // The year is clamped before it is used in the request and the key, so 1999 becomes 2000
        // and 2150 becomes 2100, and for 2024 the key is "overview:2024".
        val safeYear = year.coerceIn(2000, 2100)
        val cacheKey = "overview:$safeYear"
        val start = AppDebugLogger.start("StatisticsRepository", "getOverview", "year=$safeYear")
        try {
            // requireToken throws an IOException on a blank token, and the catch below handles it,
            // so a missing session still yields the cached overview when one exists.
            val response = api.getStatisticsOverview(requireToken(), safeYear)
            // The save sits inside the try, so an exception from writing the cache also leads to
            // the cache fallback rather than to the caller.
            cacheManager.save(
                userId = currentUserId(),
                key = cacheKey,
                type = StatisticsOverview::class.java,
                value = response
            )
            // The second argument is false for a server response, and the timestamp is the moment
            // of return rather than a stored time.
            CachedRepositoryResult(response, false, System.currentTimeMillis()).also {
                AppDebugLogger.success("StatisticsRepository", "getOverview", start, "source=server")
            }
        } catch (error: Exception) {
            // The read must use the same user id and key as the save, or a stored copy would never
            // be found.
            val cached = cacheManager.read(
                userId = currentUserId(),
                key = cacheKey,
                type = StatisticsOverview::class.java
            )
            if (cached != null) {
                CachedRepositoryResult(cached.data, true, cached.cachedAtMs).also {
                    AppDebugLogger.w(
                        "StatisticsRepository",
                        "getOverview fallback cache | year=$safeYear | cachedAt=${cached.cachedAtMs} | ${AppDebugLogger.describe(error)}",
                        error
                    )
                }
            } else {
                // The caller gets the original network or session error only when no cached copy
                // exists.
                throw error
            }
        }
    }

    /**
     * Serves only a cached copy, for example to show something before the network call finishes;
     * it returns null when nothing is stored for this user and year.
     */
    suspend fun getCachedOverview(year: Int): CachedRepositoryResult<StatisticsOverview>? = withContext(Dispatchers.IO) {
        val safeYear = year.coerceIn(2000, 2100)
        val cacheKey = "overview:$safeYear"
        cacheManager.read(
            userId = currentUserId(),
            key = cacheKey,
            type = StatisticsOverview::class.java
        )?.let { CachedRepositoryResult(it.data, true, it.cachedAtMs) }
    }

    suspend fun getDatabases(year: Int): CachedRepositoryResult<List<StatisticsDatabaseItem>> = withContext(Dispatchers.IO) {
        val safeYear = year.coerceIn(2000, 2100)
        val cacheKey = "databases:$safeYear"
        // A parameterized List type is built because a plain Class cannot carry the element type,
        // which the cache needs to turn the stored data back into StatisticsDatabaseItem objects.
        val type = Types.newParameterizedType(List::class.java, StatisticsDatabaseItem::class.java)
        val start = AppDebugLogger.start("StatisticsRepository", "getDatabases", "year=$safeYear")
        try {
            val response = api.getStatisticsDatabases(requireToken(), safeYear)
            cacheManager.save(
                userId = currentUserId(),
                key = cacheKey,
                type = type,
                value = response
            )
            CachedRepositoryResult(response, false, System.currentTimeMillis()).also {
                AppDebugLogger.success(
                    "StatisticsRepository",
                    "getDatabases",
                    start,
                    "source=server | count=${response.size}"
                )
            }
        } catch (error: Exception) {
            // The type argument is given explicitly because the type passed in is a
            // java.lang.reflect.Type, from which Kotlin cannot infer the list type.
            val cached = cacheManager.read<List<StatisticsDatabaseItem>>(
                userId = currentUserId(),
                key = cacheKey,
                type = type
            )
            if (cached != null) {
                CachedRepositoryResult(cached.data, true, cached.cachedAtMs).also {
                    AppDebugLogger.w(
                        "StatisticsRepository",
                        "getDatabases fallback cache | year=$safeYear | cachedAt=${cached.cachedAtMs} | ${AppDebugLogger.describe(error)}",
                        error
                    )
                }
            } else {
                throw error
            }
        }
    }

    /**
     * Rebuilds the same key and parameterized type as getDatabases so it reads the entry that
     * method saved.
     */
    suspend fun getCachedDatabases(year: Int): CachedRepositoryResult<List<StatisticsDatabaseItem>>? = withContext(Dispatchers.IO) {
        val safeYear = year.coerceIn(2000, 2100)
        val cacheKey = "databases:$safeYear"
        val type = Types.newParameterizedType(List::class.java, StatisticsDatabaseItem::class.java)
        cacheManager.read<List<StatisticsDatabaseItem>>(
            userId = currentUserId(),
            key = cacheKey,
            type = type
        )?.let { CachedRepositoryResult(it.data, true, it.cachedAtMs) }
    }

    suspend fun getLaborDetails(
        folder: String,
        year: Int,
        category: String
    ): CachedRepositoryResult<StatisticsLaborDetails> = withContext(Dispatchers.IO) {
        val normalizedFolder = folder.trim()
        val safeYear = year.coerceIn(2000, 2100)
        // Trimming the folder and trimming and lowercasing the category make " A1 ", 2024, "Soins
        // " map to the key "labor:A1:2024:soins", so differences in case or spacing reuse one
        // entry.
        val normalizedCategory = category.trim().lowercase()
        val cacheKey = "labor:$normalizedFolder:$safeYear:$normalizedCategory"
        val start = AppDebugLogger.start(
            "StatisticsRepository",
            "getLaborDetails",
            "folder=${folder.trim()} | year=${year.coerceIn(2000, 2100)} | category=${category.trim()}"
        )
        try {
            val response = api.getStatisticsLaborDetails(requireToken(), folder, year, category)
            cacheManager.save(
                userId = currentUserId(),
                key = cacheKey,
                type = StatisticsLaborDetails::class.java,
                value = response
            )
            CachedRepositoryResult(response, false, System.currentTimeMillis()).also {
                AppDebugLogger.success("StatisticsRepository", "getLaborDetails", start, "source=server")
            }
        } catch (error: Exception) {
            val cached = cacheManager.read(
                userId = currentUserId(),
                key = cacheKey,
                type = StatisticsLaborDetails::class.java
            )
            if (cached != null) {
                CachedRepositoryResult(cached.data, true, cached.cachedAtMs).also {
                    AppDebugLogger.w(
                        "StatisticsRepository",
                        "getLaborDetails fallback cache | cachedAt=${cached.cachedAtMs} | ${AppDebugLogger.describe(error)}",
                        error
                    )
                }
            } else {
                throw error
            }
        }
    }

    suspend fun getReportDetails(
        folder: String,
        year: Int,
        category: String
    ): CachedRepositoryResult<StatisticsLaborDetails> = withContext(Dispatchers.IO) {
        val normalizedFolder = folder.trim()
        val safeYear = year.coerceIn(2000, 2100)
        val normalizedCategory = category.trim().lowercase()
        // The "report_details" prefix keeps these entries apart from the labor entries, which have
        // the same value type and can have the same folder, year and category.
        val cacheKey = "report_details:$normalizedFolder:$safeYear:$normalizedCategory"
        val start = AppDebugLogger.start(
            "StatisticsRepository",
            "getReportDetails",
            "folder=${folder.trim()} | year=${year.coerceIn(2000, 2100)} | category=${category.trim()}"
        )
        try {
            val response = api.getStatisticsReportDetails(requireToken(), folder, year, category)
            cacheManager.save(
                userId = currentUserId(),
                key = cacheKey,
                type = StatisticsLaborDetails::class.java,
                value = response
            )
            CachedRepositoryResult(response, false, System.currentTimeMillis()).also {
                AppDebugLogger.success("StatisticsRepository", "getReportDetails", start, "source=server")
            }
        } catch (error: Exception) {
            val cached = cacheManager.read(
                userId = currentUserId(),
                key = cacheKey,
                type = StatisticsLaborDetails::class.java
            )
            if (cached != null) {
                CachedRepositoryResult(cached.data, true, cached.cachedAtMs).also {
                    AppDebugLogger.w(
                        "StatisticsRepository",
                        "getReportDetails fallback cache | cachedAt=${cached.cachedAtMs} | ${AppDebugLogger.describe(error)}",
                        error
                    )
                }
            } else {
                throw error
            }
        }
    }

    suspend fun getReportSheet(
        folder: String,
        year: Int,
        reportId: String?,
        reportNumero: String?,
        reportDate: String?
    ): CachedRepositoryResult<StatisticsReportSheet> = withContext(Dispatchers.IO) {
        val normalizedFolder = folder.trim()
        val safeYear = year.coerceIn(2000, 2100)
        // A null or blank optional identifier becomes an empty string, so null and "" produce the
        // same key.
        val safeReportId = reportId?.trim().orEmpty()
        val safeReportNumero = reportNumero?.trim().orEmpty()
        val safeReportDate = reportDate?.trim().orEmpty()
        // The segments join in a fixed order and empty ones remain, so folder A1, year 2024 and
        // numero 17 with no id or date give "report_sheet:A1:2024::17:".
        val cacheKey = listOf(
            "report_sheet",
            normalizedFolder,
            safeYear,
            safeReportId,
            safeReportNumero,
            safeReportDate
        ).joinToString(":")
        // The whole key is logged because it identifies the requested sheet.
        val start = AppDebugLogger.start("StatisticsRepository", "getReportSheet", "cacheKey=$cacheKey")
        try {
            val response = api.getStatisticsReportSheet(
                requireToken(),
                folder,
                year,
                reportId,
                reportNumero,
                reportDate
            )
            cacheManager.save(
                userId = currentUserId(),
                key = cacheKey,
                type = StatisticsReportSheet::class.java,
                value = response
            )
            CachedRepositoryResult(response, false, System.currentTimeMillis()).also {
                AppDebugLogger.success("StatisticsRepository", "getReportSheet", start, "source=server")
            }
        } catch (error: Exception) {
            val cached = cacheManager.read(
                userId = currentUserId(),
                key = cacheKey,
                type = StatisticsReportSheet::class.java
            )
            if (cached != null) {
                CachedRepositoryResult(cached.data, true, cached.cachedAtMs).also {
                    AppDebugLogger.w(
                        "StatisticsRepository",
                        "getReportSheet fallback cache | cachedAt=${cached.cachedAtMs} | ${AppDebugLogger.describe(error)}",
                        error
                    )
                }
            } else {
                throw error
            }
        }
    }

    /**
     * Not cached, so any API or session failure goes straight to the caller.
     */
    suspend fun getBinsaExportStatus(): StatisticsBinsaExportStatus = withContext(Dispatchers.IO) {
        val start = AppDebugLogger.start("StatisticsRepository", "getBinsaExportStatus")
        api.getAdminStatsExportBinsaStatus(requireToken()).also { status ->
            AppDebugLogger.success(
                "StatisticsRepository",
                "getBinsaExportStatus",
                start,
                "running=${status.running} | message=${status.message}"
            )
        }
    }

    /**
     * The year is passed to the API without clamping, unlike the read methods.
     */
    suspend fun triggerBinsaExport(year: Int): StatisticsBinsaExportStatus = withContext(Dispatchers.IO) {
        val start = AppDebugLogger.start("StatisticsRepository", "triggerBinsaExport", "year=$year")
        api.triggerAdminStatsExportBinsa(requireToken(), year).also { status ->
            AppDebugLogger.success(
                "StatisticsRepository",
                "triggerBinsaExport",
                start,
                "running=${status.running} | message=${status.message}"
            )
        }
    }

    /**
     * Every API call in this class gets its token here, so a blank session surfaces as an
     * IOException before any request is sent.
     */
    private fun requireToken(): String {
        val token = sessionManager.getAuthToken()
        if (token.isBlank()) {
            throw IOException("Session invalide. Reconnecte-toi.")
        }
        return token
    }

    /**
     * With no current user, entries are saved and read under id 0, so all signed-out use shares
     * one cache scope.
     */
    private fun currentUserId(): Long = sessionManager.getCurrentUser()?.id ?: 0L

    companion object {
        private const val TAG = "StatisticsRepository"
    }
}
