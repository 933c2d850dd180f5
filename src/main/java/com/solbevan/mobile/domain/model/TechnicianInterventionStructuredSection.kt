/*
 * Groups structured fields under a section key and title, all empty by default.
 */
package com.solbevan.mobile.domain.model

data class TechnicianInterventionStructuredSection(
    val key: String = "",
    val title: String = "",
    val fields: List<TechnicianInterventionStructuredField> = emptyList()
)
