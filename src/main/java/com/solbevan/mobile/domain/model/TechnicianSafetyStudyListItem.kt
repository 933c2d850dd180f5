/*
 * Summarises one safety study for a list row and derives which date and source label the row
 * shows.
 */
package com.solbevan.mobile.domain.model

data class TechnicianSafetyStudyListItem(
    val id: Long = 0L,
    val scheduleId: Long = 0L,
    val nextDate: String = "",
    val lastDate: String = "",
    val completedAt: String = "",
    val status: String = "",
    val sourceMode: String = "",
    val installation: TechnicianSafetyStudyInstallation = TechnicianSafetyStudyInstallation(),
    val operator: TechnicianSafetyStudyOperator = TechnicianSafetyStudyOperator()
) {
    /**
     * Can still be blank when all three dates are blank.
     */
    val displayDate: String
        get() = completedAt.ifBlank { nextDate }.ifBlank { lastDate }

    /**
     * Only "binsa" or "imported", trimmed and ignoring case, give the import label; anything else,
     * blank included, reads as server.
     */
    val sourceLabel: String
        get() = if (sourceMode.trim().equals("binsa", ignoreCase = true) ||
            sourceMode.trim().equals("imported", ignoreCase = true)
        ) "BINSA importe" else "Serveur"
}
