/*
 * Alert for pending items, carrying a count and detail lines, with a display label that falls back
 * according to the type.
 */
package com.solbevan.mobile.domain.model

data class MaintenanceOpeningAlert(
    val type: String = "",
    val label: String = "",
    val count: Int = 0,
    val details: List<String> = emptyList()
) {
    val displayLabel: String
        get() = label.ifBlank {
            // Used only when label is blank or whitespace; any type not listed below gets the
            // generic pending text.
            when (type) {
                "safety_study_overdue" -> "Etude de securite en retard"
                "work_order_pending" -> "Ordre de travail en attente"
                "intervention_pending" -> "Intervention en attente"
                "reminder_pending" -> "Rappel utilisateur en attente"
                else -> "Element en attente"
            }
        }
}
