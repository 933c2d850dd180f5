/*
 * Holds one classification entry, deriving submit and display text from fallback fields.
 */
package com.solbevan.mobile.domain.model

data class TechnicianInterventionClassificationDisplay(
    val key: String = "",
    val label: String = "",
    val value: String = "",
    val code: String = "",
    val display: String = ""
) {
    val submitValue: String
        get() = code.ifBlank { value }

    /**
     * Example: with every field blank, this yields "-".
     */
    val displayValue: String
        get() = display.ifBlank { value }.ifBlank { code }.ifBlank { "-" }
}
