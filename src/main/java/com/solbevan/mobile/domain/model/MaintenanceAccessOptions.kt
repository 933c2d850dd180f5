/*
 * Maintenance permission flags, with nested manual-override permissions; the factories below set
 * every flag at once, denying or granting all.
 */
package com.solbevan.mobile.domain.model

data class MaintenanceAccessOptions(
    val manageTechnicians: Boolean = false,
    val manageConfig: Boolean = false,
    val syncBinsa: Boolean = false,
    val runNow: Boolean = false,
    val viewRuns: Boolean = false,
    val manualOverrides: MaintenanceManualOverrides = MaintenanceManualOverrides()
) {
    companion object {
        /**
         * Arguments are positional, so reordering the constructor's Boolean parameters would
         * silently change which permission each value sets.
         */
        fun noAccess() = MaintenanceAccessOptions(false, false, false, false, false, MaintenanceManualOverrides.noAccess())
        fun fullAccess() = MaintenanceAccessOptions(true, true, true, true, true, MaintenanceManualOverrides.fullAccess())
    }
}
