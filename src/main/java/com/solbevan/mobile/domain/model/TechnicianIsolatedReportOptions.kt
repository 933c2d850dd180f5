package com.solbevan.mobile.domain.model

/**
 * Données « catalogue » pour le formulaire isolé.
 */
data class TechnicianIsolatedReportOptions(
    val articleOptions: List<TechnicianInterventionArticleOption> = emptyList()
)
