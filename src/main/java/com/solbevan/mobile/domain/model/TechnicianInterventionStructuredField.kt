/*
 * Keyed, labelled field value with optional display text.
 */
package com.solbevan.mobile.domain.model

data class TechnicianInterventionStructuredField(
    val label: String = "",
    val value: String = "",
    val display: String = "",
    val key: String = "",
) {
    /**
     * Falls back from display to value, then "-".
     */
    val displayValue: String
        get() = display.ifBlank { value }.ifBlank { "-" }
}
