/*
 * Calls getOptions on the isolated-report repository each time it is invoked and discards any
 * result.
 */
package com.solbevan.mobile.data.repository

internal class IsolatedReportOptionsStep(
    private val isolatedReportRepository: TechnicianIsolatedReportRepository,
) {
    suspend operator fun invoke() {
        isolatedReportRepository.getOptions()
    }
}
