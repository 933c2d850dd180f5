/*
 * Holds one report choice as a value string and a display label.
 */
package com.solbevan.mobile.domain.model

data class TechnicianInterventionReportOption(
    val value: String = "",
    val label: String = ""
)
