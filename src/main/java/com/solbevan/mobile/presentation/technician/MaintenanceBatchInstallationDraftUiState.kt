/*
 * Holds one installation's maintenance draft state for a batch screen, and turns its payload and
 * fields into a display label and a one-line summary.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.MaintenanceDraftFields
import com.solbevan.mobile.domain.model.MaintenanceDraftPayload

data class MaintenanceBatchInstallationDraftUiState(
    val installationId: Long = 0L,
    val payload: MaintenanceDraftPayload? = null,
    val fields: MaintenanceDraftFields = MaintenanceDraftFields(),
    val metrics: MaintenanceComputedMetrics = MaintenanceComputedMetrics(),
    val loading: Boolean = false,
    val errorMessage: String = ""
) {
    /**
     * Joins the non-blank code and name with " - "; with no payload, or both blank, it falls back
     * to "Installation 42" for id 42.
     */
    val label: String
        get() = payload?.let { nav ->
            listOf(nav.installationCode, nav.installationName)
                .filter { it.isNotBlank() }
                .joinToString(" - ")
        }.orEmpty().ifBlank { "Installation $installationId" }

    val summary: String
        get() = when {
            // A non-blank error hides the counts; otherwise 2 of 5 checked reads "Checklist 2/5".
            errorMessage.isNotBlank() -> "Erreur"
            else -> {
                val checked = fields.checklistItems.count { it.checked }
                "Checklist $checked/${fields.checklistItems.size} | Mat. ${fields.materials.size} | Photos ${fields.photos.size} | Rappels ${fields.reminders.size}"
            }
        }
}
