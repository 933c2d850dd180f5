/*
 * Holds five permission flags for an installation sheet, four for editing and one for creating.
 * All are false by default, so a bare instance grants nothing, and each can method returns its
 * flag unchanged.
 */
package com.solbevan.mobile.domain.model

data class InstallationSheetTabs(
    val editSummary: Boolean = false,
    val editTechnical: Boolean = false,
    val editMaintenance: Boolean = false,
    val editIntervention: Boolean = false,
    val createInstallation: Boolean = false
) {
    fun canEditSummary(): Boolean = editSummary
    fun canEditTechnical(): Boolean = editTechnical
    fun canEditMaintenance(): Boolean = editMaintenance
    fun canEditIntervention(): Boolean = editIntervention
    fun canCreateInstallation(): Boolean = createInstallation

    companion object {
        /**
         * Sets all five flags to true, the opposite of the no-argument default.
         */
        fun fullAccess(): InstallationSheetTabs = InstallationSheetTabs(
            editSummary = true,
            editTechnical = true,
            editMaintenance = true,
            editIntervention = true,
            createInstallation = true
        )
    }
}
