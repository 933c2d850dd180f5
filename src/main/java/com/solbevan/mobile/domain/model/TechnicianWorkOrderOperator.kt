/*
 * Holds an operator and picks a label from its name, code or id.
 */
package com.solbevan.mobile.domain.model

data class TechnicianWorkOrderOperator(
    val id: Long = 0L,
    val code: String = "",
    val name: String = ""
) {
    val displayName: String
        get() = when {
            name.isNotBlank() && code.isNotBlank() -> "$name ($code)"
            name.isNotBlank() -> name
            code.isNotBlank() -> code
            // The id is used only when positive, so the default 0 falls through to "-".
            id > 0L -> id.toString()
            else -> "-"
        }
}
