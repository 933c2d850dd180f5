/*
 * Holds an operator's code and name.
 */
package com.solbevan.mobile.domain.model

data class TechnicianInterventionOperator(
    val code: String = "",
    val name: String = ""
) {
    /**
     * Both present gives "name (code)"; otherwise whichever one is non-blank, else "-".
     */
    val displayName: String
        get() = when {
            name.isNotBlank() && code.isNotBlank() -> "$name ($code)"
            name.isNotBlank() -> name
            code.isNotBlank() -> code
            else -> "-"
        }
}
