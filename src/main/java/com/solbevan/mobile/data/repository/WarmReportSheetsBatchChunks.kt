/*
 * Fetches report sheets in batches for a list of changes and saves each returned detail into the
 * offline cache. It returns how many details were saved.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.InstallationReportSheetChange
import com.solbevan.mobile.domain.model.InstallationReportSheetDetail

internal suspend fun InstallationRepository.warmReportSheetsBatchChunks(
    changes: List<InstallationReportSheetChange>,
    year: Int
): Int {
    // An empty list returns 0 before any token or network call.
    if (changes.isEmpty()) return 0
    // Counts saved details, not changes, because a batch response may hold a different number of
    // items than its chunk.
    var saved = 0
    // Fetch the sheets 100 changes at a time and cache every returned detail
    changes.chunked(100).forEach { chunk ->
        val response = api.getInstallationReportSheetsBatch(requireToken(), year, chunk)
        response.forEach { item ->
            val reportId = item.reportId.takeIf { it.isNotBlank() }
            val reportNumero = item.reportNumero.takeIf { it.isNotBlank() }
            val seq = item.reportDate.takeIf { it.isNotBlank() }
            val cacheKey = cacheReportSheetKey("all_sheet", item.folder, year, reportId, reportNumero, seq)
            offlineCacheManager.save(
                userId = currentUserId(),
                key = cacheKey,
                type = InstallationReportSheetDetail::class.java,
                value = item.detail
            )
            saved++
        }
    }
    return saved
}
