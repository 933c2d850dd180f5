/*
 * Groups one safety study's status, date strings, installation, operator and draft, and derives a
 * display label from the source mode.
 */
package com.solbevan.mobile.domain.model

data class TechnicianSafetyStudyDetail(
    val id: Long = 0,
    val scheduleId: Long = 0,
    val status: String = "",
    val startedAt: String = "",
    val completedAt: String = "",
    val nextDate: String = "",
    val lastDate: String = "",
    val sourceMode: String = "",
    val installation: TechnicianSafetyStudyInstallation = TechnicianSafetyStudyInstallation(),
    val operator: TechnicianSafetyStudyOperator = TechnicianSafetyStudyOperator(),
    val draft: TechnicianSafetyStudyDraft = TechnicianSafetyStudyDraft(),
    val localOnly: Boolean = false
) {
    /**
     * Trimmed, case-insensitive match: " Imported " or "BINSA" gives the import label; anything
     * else, blank included, gives "Serveur".
     */
    val sourceLabel: String
        get() = if (sourceMode.trim().equals("binsa", ignoreCase = true) || sourceMode.trim().equals("imported", ignoreCase = true)) {
            "BINSA importe"
        } else {
            "Serveur"
        }
}
