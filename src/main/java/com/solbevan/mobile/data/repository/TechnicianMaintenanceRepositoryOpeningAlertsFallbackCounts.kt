/*
 * Counts the pending interventions, the pending "mine" reminders and the to-do safety studies
 * across all scopes that belong to one installation. Each count filters the list returned by the
 * API by installation id, and any thrown failure yields zero.
 */
package com.solbevan.mobile.data.repository

internal suspend fun TechnicianMaintenanceRepository.countInterventions(
    token: String,
    installationId: Long
): Int {
    return runCatching {
        api.getTechnicianInterventions(
            token,
            "pending",
            300
        ).count { it.installation.id == installationId }
    }.getOrDefault(0)
}

internal suspend fun TechnicianMaintenanceRepository.countReminders(
    token: String,
    installationId: Long
): Int {
    return runCatching {
        api.getTechnicianReminders(
            token,
            "pending",
            "mine",
            300
        ).count { it.installation.id == installationId }
    }.getOrDefault(0)
}

internal suspend fun TechnicianMaintenanceRepository.countSafetyStudies(
    token: String,
    installationId: Long
): Int {
    return runCatching {
        api.getTechnicianSafetyStudies(
            token,
            "todo",
            "all",
            300
        ).count { it.installation.id == installationId }
    }.getOrDefault(0)
}
