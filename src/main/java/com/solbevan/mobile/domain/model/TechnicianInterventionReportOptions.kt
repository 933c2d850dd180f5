/*
 * Gathers the choice lists for an intervention report, one per report field; nine use value/label
 * options and articleOptions uses a separate article type. Every list defaults to empty.
 */
package com.solbevan.mobile.domain.model

/**
 * Data class equality compares all ten lists element by element, so two option sets match only
 * when every list matches.
 */
data class TechnicianInterventionReportOptions(
    val origin: List<TechnicianInterventionReportOption> = emptyList(),
    val localization: List<TechnicianInterventionReportOption> = emptyList(),
    val equipment: List<TechnicianInterventionReportOption> = emptyList(),
    val state: List<TechnicianInterventionReportOption> = emptyList(),
    val closure: List<TechnicianInterventionReportOption> = emptyList(),
    val signatureIncident: List<TechnicianInterventionReportOption> = emptyList(),
    val failure: List<TechnicianInterventionReportOption> = emptyList(),
    val action: List<TechnicianInterventionReportOption> = emptyList(),
    val concept: List<TechnicianInterventionReportOption> = emptyList(),
    val articleOptions: List<TechnicianInterventionArticleOption> = emptyList()
)
