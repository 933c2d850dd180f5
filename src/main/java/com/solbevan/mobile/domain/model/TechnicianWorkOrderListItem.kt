/*
 * Work-order summary whose getters replace blank fields with fallback text.
 */
package com.solbevan.mobile.domain.model

data class TechnicianWorkOrderListItem(
    val id: Long = 0L,
    val number: String = "",
    val title: String = "",
    val date: String = "",
    val statusBucket: String = "",
    val statusLabel: String = "",
    val installation: TechnicianWorkOrderInstallation = TechnicianWorkOrderInstallation(),
    val operator: TechnicianWorkOrderOperator = TechnicianWorkOrderOperator(),
    val sourceMode: String = ""
) {
    /**
     * Uses the number, else a positive id as text, else a fixed label, so id 0 with a blank number
     * gives the label.
     */
    val displayNumber: String
        get() = number.ifBlank { id.takeIf { it > 0L }?.toString().orEmpty() }.ifBlank { "Sans numero" }

    val displayTitle: String
        get() = title.ifBlank { "Ordre de travail" }

    val displayStatus: String
        get() = statusLabel.ifBlank {
            // A case-insensitive "history" bucket means done; any other bucket, blank included,
            // means pending.
            if (statusBucket.equals("history", ignoreCase = true)) "Effectue" else "En attente"
        }
}
