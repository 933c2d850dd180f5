package com.solbevan.mobile.data.repository

import android.content.Context
import com.solbevan.mobile.data.remote.globalstats.GlobalAnalyticsResponseDto
import com.solbevan.mobile.data.remote.globalstats.GlobalStatsApiService
import com.solbevan.mobile.data.repository.offline.OfflineCacheManager
import com.solbevan.mobile.domain.model.GlobalStatsData
import com.solbevan.mobile.domain.model.GlobalStatsFailure
import com.solbevan.mobile.domain.model.GlobalStatsGranularity
import com.solbevan.mobile.domain.model.GlobalStatsPeriod
import com.solbevan.mobile.domain.model.GlobalStatsSector
import com.solbevan.mobile.domain.model.GlobalStatsTotals
import com.solbevan.mobile.presentation.shared.SessionManager
import com.solbevan.mobile.util.AppDebugLogger
import com.solbevan.mobile.util.BackendEndpoint
import com.solbevan.mobile.util.DebugHttpInterceptor
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import java.util.Calendar
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class GlobalStatsRepository(
    context: Context,
    private val sessionManager: SessionManager
) : GlobalStatsDataSource {
    /**
     * Both getGlobalStats and getCachedGlobalStats read this store, and entries are addressed by
     * user id together with the string from cacheKey.
     */
    private val cacheManager = OfflineCacheManager(context.applicationContext, CACHE_NAMESPACE)

    /**
     * The service is built on first access, so BackendEndpoint.resolve runs once and its URL is
     * fixed for the lifetime of this repository.
     */
    private val service: GlobalStatsApiService by lazy {
        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()

        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = sessionManager.getAuthToken().trim()
                val request = chain.request().newBuilder().apply {
                    // A blank token adds no Authorization header, and the request goes out without
                    // one.
                    if (token.isNotBlank()) {
                        header("Authorization", "Bearer $token")
                    }
                }.build()
                chain.proceed(request)
            }
            .addInterceptor(DebugHttpInterceptor("GlobalStatsApi"))
            .build()

        // Retrofit rejects a base URL that does not end in a slash, so normalizeBaseUrl adds one
        // where it is missing.
        Retrofit.Builder()
            .baseUrl(normalizeBaseUrl(BackendEndpoint.resolve("https://api.example/api")))
            .client(client)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(GlobalStatsApiService::class.java)
    }

    override suspend fun getGlobalStats(
        fromYear: Int,
        toYear: Int,
        period: GlobalStatsGranularity,
        forceRefresh: Boolean
    ): CachedRepositoryResult<GlobalStatsData> = withContext(Dispatchers.IO) {
        val startedAt = AppDebugLogger.start(
            "GlobalStatsRepository",
            "getGlobalStats",
            "fromYear=$fromYear | toYear=$toYear | period=${period.apiValue} | forceRefresh=$forceRefresh"
        )
        // This check runs outside the try block, so a missing token throws 401 even when a cached
        // copy exists for this query.
        val token = sessionManager.getAuthToken().trim()
        if (token.isBlank()) {
            AppDebugLogger.w("GlobalStatsRepository", "getGlobalStats blocked | no auth token")
            throw ApiHttpException(401, "Session invalide.")
        }

        val currentUser = sessionManager.getCurrentUser()
        // Without a current user the cache is read and written under id 0, so every signed-out
        // session shares those entries.
        val userId = currentUser?.id ?: 0L
        val cacheKey = cacheKey(fromYear, toYear, period)
        // Catch order matters. HTTP errors are caught first and never fall back to the cache. I/O
        // errors and any other exception except cancellation fall back to the cached copy when one
        // exists.
        return@withContext try {
            // Years below MIN_YEAR are raised to it, so a request for 2015 asks for 2019. The same
            // apiValue is sent as both period and granularity, and refresh is passed as null
            // rather than false when no refresh is forced.
            val response = service.getGlobalAnalytics(
                fromYear = fromYear.coerceAtLeast(MIN_YEAR),
                toYear = toYear.coerceAtLeast(MIN_YEAR),
                period = period.apiValue,
                granularity = period.apiValue,
                refresh = if (forceRefresh) true else null
            )
            // The domain object is saved before it is returned, so a later offline fallback sees
            // exactly what this call produced.
            val domain = response.toDomain()
            cacheManager.save(
                userId = userId,
                key = cacheKey,
                type = GlobalStatsData::class.java,
                value = domain
            )
            CachedRepositoryResult(
                data = domain,
                fromCache = false,
                cachedAtMs = System.currentTimeMillis()
            )
            .also {
                AppDebugLogger.success(
                    "GlobalStatsRepository",
                    "getGlobalStats",
                    startedAt,
                    "source=server | periods=${domain.periods.size} | sectors=${domain.sectors.size} | failures=${domain.failures.size}"
                )
            }
        } catch (httpError: HttpException) {
            AppDebugLogger.failure("GlobalStatsRepository", "getGlobalStats", startedAt, httpError)
            // Only the status code is kept. A 403 reaches the caller as ApiHttpException(403,
            // "HTTP 403") even if a cached copy exists.
            throw ApiHttpException(httpError.code(), "HTTP ${httpError.code()}")
        } catch (ioError: IOException) {
            val cached = cacheManager.read(userId, cacheKey, GlobalStatsData::class.java)
            if (cached != null) {
                AppDebugLogger.w(
                    "GlobalStatsRepository",
                    "getGlobalStats fallback cache | cachedAt=${cached.cachedAtMs} | ${AppDebugLogger.describe(ioError)}",
                    ioError
                )
                // A cached copy whose cacheStatus is blank gets the offline label, so the UI can
                // show that the data is not live.
                CachedRepositoryResult(
                    data = cached.data.copy(
                        cacheStatus = cached.data.cacheStatus.ifBlank { "Cache local hors ligne" }
                    ),
                    fromCache = true,
                    cachedAtMs = cached.cachedAtMs
                )
            } else {
                AppDebugLogger.failure("GlobalStatsRepository", "getGlobalStats", startedAt, ioError)
                throw ioError
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown before the generic Exception handler can catch it.
            // Otherwise a cancelled coroutine would return cached data instead of stopping.
            throw cancelled
        } catch (error: Exception) {
            val cached = cacheManager.read(userId, cacheKey, GlobalStatsData::class.java)
            if (cached != null) {
                AppDebugLogger.w(
                    "GlobalStatsRepository",
                    "getGlobalStats fallback cache after generic error | cachedAt=${cached.cachedAtMs} | ${AppDebugLogger.describe(error)}",
                    error
                )
                CachedRepositoryResult(
                    data = cached.data.copy(
                        cacheStatus = cached.data.cacheStatus.ifBlank { "Cache local hors ligne" }
                    ),
                    fromCache = true,
                    cachedAtMs = cached.cachedAtMs
                )
            } else {
                AppDebugLogger.failure("GlobalStatsRepository", "getGlobalStats", startedAt, error)
                // When no cached copy exists, non-I/O errors are rethrown as IOException with a
                // fallback message when theirs is blank. Apart from cancellation, callers only see
                // ApiHttpException or IOException.
                throw IOException(error.message.orEmpty().ifBlank { "Erreur de lecture des statistiques globales." })
            }
        }
    }

    /**
     * Returns null when nothing is stored for this user and key. Unlike getGlobalStats, it does
     * not check the auth token.
     */
    suspend fun getCachedGlobalStats(
        fromYear: Int,
        toYear: Int,
        period: GlobalStatsGranularity
    ): CachedRepositoryResult<GlobalStatsData>? = withContext(Dispatchers.IO) {
        val currentUser = sessionManager.getCurrentUser()
        val userId = currentUser?.id ?: 0L
        val cacheKey = cacheKey(fromYear, toYear, period)
        cacheManager.read(userId, cacheKey, GlobalStatsData::class.java)?.let { cached ->
            CachedRepositoryResult(
                data = cached.data.copy(
                    cacheStatus = cached.data.cacheStatus.ifBlank { "Cache local hors ligne" }
                ),
                fromCache = true,
                cachedAtMs = cached.cachedAtMs
            )
        }
    }

    /**
     * If the response omits fromYear, the current calendar year is used, and a missing toYear
     * copies fromYear. With fromYear 2021 and toYear 2018, toYear first becomes 2019 and is then
     * lifted to 2021 below, so the range is never reversed.
     */
    private fun GlobalAnalyticsResponseDto.toDomain(): GlobalStatsData {
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        val normalizedFromYear = (fromYear ?: currentYear).coerceAtLeast(MIN_YEAR)
        val normalizedToYear = (toYear ?: normalizedFromYear).coerceAtLeast(MIN_YEAR)
        val normalizedGranularity = GlobalStatsGranularity.fromApiValue(periodGranularity)
        // An empty period list falls back to the yearly breakdown.
        val normalizedPeriods = periods.orEmpty().ifEmpty { yearly.orEmpty() }.map { period ->
            GlobalStatsPeriod(
                periodKey = period.periodKey.orEmpty(),
                label = period.label.orEmpty().ifBlank { period.periodKey.orEmpty() },
                granularity = GlobalStatsGranularity.fromApiValue(period.granularity ?: periodGranularity),
                startIso = period.startIso.orEmpty(),
                endIso = period.endIso.orEmpty(),
                reports = period.reports ?: 0,
                interventionReports = period.interventionReports ?: 0,
                failureSignals = period.failureSignals ?: 0,
                installations = period.installations ?: 0,
                totalLaborHours = period.totalLaborHours ?: 0.0
            )
        }
        // Each total is taken from the server when present. When the totals object or one of its
        // fields is null, that field is summed over the normalized periods instead.
        return GlobalStatsData(
            generatedAt = generatedAt.orEmpty(),
            fromYear = normalizedFromYear,
            toYear = normalizedToYear.coerceAtLeast(normalizedFromYear),
            periodGranularity = normalizedGranularity,
            yearsAvailable = (yearsAvailable ?: emptyList())
                .map { it.coerceAtLeast(MIN_YEAR) }
                .filter { it >= MIN_YEAR }
                .distinct()
                .sorted(),
            supportedGranularities = (supportedGranularities ?: emptyList())
                .map { GlobalStatsGranularity.fromApiValue(it) }
                .distinct()
                .ifEmpty { GlobalStatsGranularity.entries.toList() },
            periods = normalizedPeriods,
            totals = GlobalStatsTotals(
                reports = totals?.reports ?: normalizedPeriods.sumOf { it.reports },
                interventionReports = totals?.interventionReports ?: normalizedPeriods.sumOf { it.interventionReports },
                failureSignals = totals?.failureSignals ?: normalizedPeriods.sumOf { it.failureSignals },
                installations = totals?.installations ?: normalizedPeriods.sumOf { it.installations },
                totalLaborHours = totals?.totalLaborHours ?: normalizedPeriods.sumOf { it.totalLaborHours }
            ),
            sectors = (sectors ?: emptyList()).map { sector ->
                GlobalStatsSector(
                    sector = sector.sector.orEmpty().ifBlank { "-" },
                    reports = sector.reports ?: 0,
                    maintenanceReports = sector.maintenanceReports ?: 0,
                    interventionReports = sector.interventionReports ?: 0,
                    workOrderReports = sector.workOrderReports ?: 0,
                    reportHours = sector.reportHours ?: 0.0,
                    installations = sector.installations ?: 0
                )
            }.sortedByDescending { it.reports },
            failures = (failures ?: emptyList()).map { failure ->
                GlobalStatsFailure(
                    category = failure.category.orEmpty(),
                    label = failure.label.orEmpty().ifBlank { failure.category.orEmpty() },
                    count = failure.count ?: 0
                )
            }.sortedByDescending { it.count },
            cacheStatus = cache.orEmpty()
        )
    }

    private fun normalizeBaseUrl(raw: String): String {
        val trimmed = raw.trim()
        return if (trimmed.endsWith("/")) trimmed else "$trimmed/"
    }

    private fun cacheKey(fromYear: Int, toYear: Int, period: GlobalStatsGranularity): String {
        // The key applies the same year floor as the request. Asking for 2017 to 2023 therefore
        // produces "global_stats:2019:2023:" followed by the apiValue, and that entry is shared
        // with a 2019 to 2023 query.
        return "global_stats:${fromYear.coerceAtLeast(MIN_YEAR)}:${toYear.coerceAtLeast(MIN_YEAR)}:${period.apiValue}"
    }

    companion object {
        private const val TAG = "GlobalStatsRepository"
        private const val CACHE_NAMESPACE = "global_stats"
        /**
         * This floor applies to request years, cache keys and mapped response years alike.
         */
        private const val MIN_YEAR = 2019
    }
}
