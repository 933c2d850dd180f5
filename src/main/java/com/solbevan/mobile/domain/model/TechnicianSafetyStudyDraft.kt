/*
 * Editable study content: observations, floor, signer and checklist items, all empty by default.
 */
package com.solbevan.mobile.domain.model

data class TechnicianSafetyStudyDraft(
    val observations: String = "",
    val floor: String = "",
    val signer: String = "",
    val checklistItems: List<TechnicianSafetyChecklistItem> = emptyList()
)
