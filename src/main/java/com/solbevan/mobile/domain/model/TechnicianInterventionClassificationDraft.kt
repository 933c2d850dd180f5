/*
 * Groups seven classification choices as strings, each defaulting to blank.
 */
package com.solbevan.mobile.domain.model

data class TechnicianInterventionClassificationDraft(
    val origin: String = "",
    val localization: String = "",
    val equipment: String = "",
    val state: String = "",
    val action: String = "",
    val closure: String = "",
    val organ: String = ""
)
