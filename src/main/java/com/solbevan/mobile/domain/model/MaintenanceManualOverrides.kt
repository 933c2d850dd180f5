/*
 * Holds one permission flag per editable field, one for adding or removing rows, and a list of
 * allowed technician names.
 */
package com.solbevan.mobile.domain.model

data class MaintenanceManualOverrides(
    val editTechnician: Boolean = false,
    val editActive: Boolean = false,
    val editExcel: Boolean = false,
    val editPdf: Boolean = false,
    val editEmail: Boolean = false,
    val editEmailAddress: Boolean = false,
    val editSort: Boolean = false,
    val addRemoveRows: Boolean = false,
    val allowedTechnicians: List<String> = emptyList()
) {
    companion object {
        /**
         * Uses all defaults: every flag false and an empty technician list.
         */
        fun noAccess(): MaintenanceManualOverrides = MaintenanceManualOverrides()
        /**
         * Sets all eight flags true but leaves allowedTechnicians empty.
         */
        fun fullAccess(): MaintenanceManualOverrides = MaintenanceManualOverrides(
            editTechnician = true,
            editActive = true,
            editExcel = true,
            editPdf = true,
            editEmail = true,
            editEmailAddress = true,
            editSort = true,
            addRemoveRows = true
        )
    }
}
