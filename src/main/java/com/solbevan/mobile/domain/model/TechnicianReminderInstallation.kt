/*
 * Describes an installation tied to a reminder, whose label falls back from code and name to a
 * positive id, then to a dash.
 */
package com.solbevan.mobile.domain.model

data class TechnicianReminderInstallation(
    val id: Long = 0L,
    val code: String = "",
    val name: String = "",
    val sector: String = "",
    val address: String = "",
    val postalCode: String = "",
    val city: String = ""
) {
    val displayName: String
        get() = listOf(code, name)
            .filter { it.isNotBlank() }
            .joinToString(" - ")
            .ifBlank { if (id > 0) id.toString() else "" }
            .ifBlank { "-" }
}
