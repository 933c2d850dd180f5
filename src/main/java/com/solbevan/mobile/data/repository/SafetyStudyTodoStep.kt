package com.solbevan.mobile.data.repository

internal class SafetyStudyTodoStep(
    private val safetyStudyRepository: TechnicianSafetyStudyRepository,
) {
    suspend operator fun invoke() {
        safetyStudyRepository.getStudies("todo", 500)
    }
}
