/*
 * A checklist point whose computed properties turn sparse or blank fields into label and value
 * text for display.
 */
package com.solbevan.mobile.domain.model

data class TechnicianWorkOrderChecklistItem(
    val id: String = "",
    val label: String = "",
    val value: String = "",
    val checked: Boolean? = null,
    val status: String = "",
    val comment: String = ""
) {
    val displayLabel: String
        get() = label.ifBlank { value.ifBlank { id.ifBlank { "Point checklist" } } }

    val displayValue: String
        get() = when {
            // A known checked state wins over status and comment, while null falls through, e.g.
            // null with status "OK" shows "OK".
            checked == true -> "Oui"
            checked == false -> "Non"
            status.isNotBlank() -> status
            comment.isNotBlank() -> comment
            else -> "-"
        }
}
