/*
 * Requests "history" studies with 500 from the safety-study repository and discards any result.
 */
package com.solbevan.mobile.data.repository

internal class SafetyStudyHistoryStep(
    private val safetyStudyRepository: TechnicianSafetyStudyRepository,
) {
    suspend operator fun invoke() {
        safetyStudyRepository.getStudies("history", 500)
    }
}
