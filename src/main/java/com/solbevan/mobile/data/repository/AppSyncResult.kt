/*
 * Holds a global sync outcome as three lists of module names; only their sizes are used, to flag a
 * partial run and to pick a French summary line.
 */
package com.solbevan.mobile.data.repository

data class AppSyncResult(
    val updatedModules: List<String>,
    val cachedModules: List<String>,
    val failedModules: List<String>
) {
    val isPartial: Boolean
        get() = failedModules.isNotEmpty()

    fun summaryMessage(): String {
        val updated = updatedModules.size
        val cached = cachedModules.size
        val failed = failedModules.size
        // Branches are tried in order, so 0 updated, 2 cached and 0 failed hits the second one,
        // not the impossible case.
        return when {
            failed == 0 && cached == 0 -> "Synchronisation globale terminee: $updated module(s) a jour."
            failed == 0 -> "Synchronisation globale terminee: $updated module(s) a jour, $cached depuis le cache local."
            updated == 0 && cached == 0 -> "Synchronisation globale impossible: $failed module(s) en erreur."
            else -> "Synchronisation partielle: $updated module(s) a jour, $cached depuis le cache local, $failed en erreur."
        }
    }
}
