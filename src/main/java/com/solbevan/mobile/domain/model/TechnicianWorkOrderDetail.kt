/*
 * Carries a technician work order's details and derives display fallbacks and finalization
 * eligibility from them.
 */
package com.solbevan.mobile.domain.model

data class TechnicianWorkOrderDetail(
    val id: Long = 0L,
    val number: String = "",
    val title: String = "",
    val date: String = "",
    val statusBucket: String = "",
    val statusLabel: String = "",
    val canValidateReport: Boolean = false,
    val installation: TechnicianWorkOrderInstallation = TechnicianWorkOrderInstallation(),
    val operator: TechnicianWorkOrderOperator = TechnicianWorkOrderOperator(),
    val sourceMode: String = "",
    val lines: List<TechnicianWorkOrderLine> = emptyList(),
    val checklist: List<TechnicianWorkOrderChecklistItem> = emptyList(),
    val materials: List<TechnicianWorkOrderMaterialItem> = emptyList(),
    val photos: List<MaintenancePhotoItem> = emptyList(),
    val localReport: TechnicianWorkOrderLocalReport? = null,
    val sourceFields: Map<String, String> = emptyMap()
) {
    /**
     * Falls back to a positive id, then to a fixed label: number "" with id 0 gives "Sans numero",
     * and with id 42 gives "42".
     */
    val displayNumber: String
        get() = number.ifBlank { id.takeIf { it > 0L }?.toString().orEmpty() }
            .ifBlank { "Sans numero" }

    val displayTitle: String
        get() = title.ifBlank { "Ordre de travail" }

    /**
     * Without a label, bucket "history" in any case shows "Effectue"; every other bucket, blank
     * included, shows "En attente".
     */
    val displayStatus: String
        get() = statusLabel.ifBlank {
            if (statusBucket.equals("history", ignoreCase = true)) "Effectue" else "En attente"
        }

    /**
     * Needs both the validation flag and a "pending" bucket, case-insensitive, so history orders
     * never qualify.
     */
    val canShowFinalizationForm: Boolean
        get() = canValidateReport && statusBucket.equals("pending", ignoreCase = true)
}
