/*
 * Summarises an intervention for a list, with derived display properties that substitute French
 * fallback labels for blank fields.
 */
package com.solbevan.mobile.domain.model

data class TechnicianInterventionListItem(
    val id: Long = 0L,
    val number: String = "",
    val title: String = "",
    val typeLabel: String = "",
    val date: String = "",
    val status: String = "",
    val statusBucket: String = "",
    val statusLabel: String = "",
    val installation: TechnicianInterventionInstallation = TechnicianInterventionInstallation(),
    val operator: TechnicianInterventionOperator = TechnicianInterventionOperator(),
    val transfer: TechnicianInterventionTransferInfo? = null
) {
    /**
     * A blank number falls back to a positive id, so id 42 gives "42", while id 0 gives "Sans
     * numero".
     */
    val displayNumber: String
        get() = number.ifBlank { if (id > 0) id.toString() else "" }
            .ifBlank { "Sans numero" }

    val displayTitle: String
        get() = title.ifBlank { typeLabel.ifBlank { "Intervention" } }

    /**
     * Without a label, a "history" bucket in any letter case reads "Terminee", and anything else,
     * blank included, reads "En attente".
     */
    val displayStatus: String
        get() = statusLabel.ifBlank { if (statusBucket.equals("history", ignoreCase = true)) "Terminee" else "En attente" }
}
