/*
 * Calls getHistory(3000) on the isolated-report repository each time it is invoked and discards
 * any result.
 */
package com.solbevan.mobile.data.repository

internal class IsolatedReportHistoryStep(
    private val isolatedReportRepository: TechnicianIsolatedReportRepository,
) {
    suspend operator fun invoke() {
        isolatedReportRepository.getHistory(3000)
    }
}
