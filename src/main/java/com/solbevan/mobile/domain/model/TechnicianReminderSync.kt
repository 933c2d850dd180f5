/*
 * Carries a reminder's outbound sync status and error text; a blank or inactive status, compared
 * trimmed and lowercased, maps to the server-only label.
 */
package com.solbevan.mobile.domain.model

data class TechnicianReminderSync(
    val outboundSyncStatus: String = "",
    val errorText: String = ""
) {
    val sourceLabel: String
        get()
            = when (outboundSyncStatus.trim().lowercase()) {
                "", "not_applicable", "none" -> "Serveur"
                else -> "Serveur + BINSA"
            }
}
