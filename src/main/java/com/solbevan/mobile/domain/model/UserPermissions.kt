/*
 * Groups every permission a user may hold, with defaults that grant nothing, and fullAccess for
 * the opposite case. normalizeForRole is the only way in to the private normalization: it first
 * turns a missing set into the all-false default. It then normalizes the statistics selection and
 * resets the option sets of switched-off admin features. The admin on/off flags themselves are
 * left as they are.
 */
package com.solbevan.mobile.domain.model

data class UserPermissions(
    val aiAccess: Boolean = false,
    val autoApproveGlobalChanges: Boolean = false,
    val editableFields: UserEditableFields = UserEditableFields(),
    val installationSheetTabs: InstallationSheetTabs = InstallationSheetTabs(),
    val statisticsAccess: StatisticsAccess = StatisticsAccess(),
    val adminAccess: AdminAccessPermissions = AdminAccessPermissions()
) {
    // Resets the option sets of admin features that are not granted.
    private fun normalizedForAnyRole(): UserPermissions {
        // Maintenance is checked in two steps. With the feature off, every option resets. With it
        // on but runNow off, only manualOverrides reset. For example, maintenance=true and
        // runNow=false keeps the other maintenance options but drops the manual overrides.
        val normalizedMaintenanceOptions = when {
            !adminAccess.maintenance -> MaintenanceAccessOptions.noAccess()
            !adminAccess.maintenanceOptions.runNow -> {
                adminAccess.maintenanceOptions.copy(manualOverrides = MaintenanceManualOverrides.noAccess())
            }
            else -> adminAccess.maintenanceOptions
        }
        val normalizedLeaveOptions = if (adminAccess.leaveRequest) {
            adminAccess.leaveRequestOptions
        } else {
            LeaveRequestAccessOptions.noAccess()
        }
        val normalizedVehicleOptions = if (adminAccess.vehicleRequest) {
            adminAccess.vehicleRequestOptions
        } else {
            VehicleRequestAccessOptions.noAccess()
        }
        val normalizedIdeaBoxOptions = if (adminAccess.ideaBox) {
            adminAccess.ideaBoxOptions
        } else {
            IdeaBoxAccessOptions.noAccess()
        }
        // Unlike the other features, granted technician menu options are not kept as given but
        // still pass through TechnicianMenuOptions.normalize.
        val normalizedTechnicianMenuOptions = if (adminAccess.technicianMenu) {
            TechnicianMenuOptions.normalize(adminAccess.technicianMenuOptions)
        } else {
            TechnicianMenuOptions.noAccess()
        }
        // Statistics access is normalized by its own selection whatever the admin flags say. Here
        // only option sets are replaced, never the feature flags.
        return copy(
            statisticsAccess = statisticsAccess.normalizedBySelection(),
            adminAccess = adminAccess.copy(
                maintenanceOptions = normalizedMaintenanceOptions,
                technicianMenuOptions = normalizedTechnicianMenuOptions,
                leaveRequestOptions = normalizedLeaveOptions,
                vehicleRequestOptions = normalizedVehicleOptions,
                ideaBoxOptions = normalizedIdeaBoxOptions
            )
        )
    }

    companion object {
        /**
         * Grants every section, built directly without passing through normalizeForRole.
         */
        fun fullAccess() = UserPermissions(
            aiAccess = true,
            autoApproveGlobalChanges = true,
            editableFields = UserEditableFields.fullAccess(),
            installationSheetTabs = InstallationSheetTabs.fullAccess(),
            statisticsAccess = StatisticsAccess.fullAccess(),
            adminAccess = AdminAccessPermissions.fullAccess()
        )

        /**
         * A null raw set becomes the all-false default before being normalized, so callers always
         * get a non-null result.
         */
        fun normalizeForRole(role: String, raw: UserPermissions?): UserPermissions = (raw ?: UserPermissions()).normalizedForAnyRole()
    }
}
