/*
 * Describes which admin features a user may open, as one Boolean flag per feature plus nested
 * option objects for stock, maintenance, technician menu, leave, vehicle and idea-box access.
 * Every flag defaults to false, so a bare AdminAccessPermissions() grants none of the top-level
 * features, and callers name only what they allow.
 */
package com.solbevan.mobile.domain.model

data class AdminAccessPermissions(
    val pendingRequests: Boolean = false,
    val maintenance: Boolean = false,
    val planning: Boolean = false,
    val technicianMenu: Boolean = false,
    val globalStats: Boolean = false,
    val stock: Boolean = false,
    val sigma4lifts: Boolean = false,
    val oneDrive: Boolean = false,
    val leaveRequest: Boolean = false,
    val vehicleRequest: Boolean = false,
    val ideaBox: Boolean = false,
    val upcomingUpdates: Boolean = false,
    val stockOptions: StockAccessOptions = StockAccessOptions(),
    val maintenanceOptions: MaintenanceAccessOptions = MaintenanceAccessOptions(),
    val technicianMenuOptions: TechnicianMenuOptions = TechnicianMenuOptions(),
    val leaveRequestOptions: LeaveRequestAccessOptions = LeaveRequestAccessOptions(),
    val vehicleRequestOptions: VehicleRequestAccessOptions = VehicleRequestAccessOptions(),
    val ideaBoxOptions: IdeaBoxAccessOptions = IdeaBoxAccessOptions(),
) {
    companion object {
        /**
         * Sets all twelve flags to true and takes each options object from its own fullAccess()
         * factory, except technicianMenuOptions, which uses the plain TechnicianMenuOptions()
         * constructor and so carries that type's defaults.
         */
        fun fullAccess() = AdminAccessPermissions(
            pendingRequests = true,
            maintenance = true,
            planning = true,
            technicianMenu = true,
            globalStats = true,
            stock = true,
            sigma4lifts = true,
            oneDrive = true,
            leaveRequest = true,
            vehicleRequest = true,
            ideaBox = true,
            upcomingUpdates = true,
            stockOptions = StockAccessOptions.fullAccess(),
            maintenanceOptions = MaintenanceAccessOptions.fullAccess(),
            technicianMenuOptions = TechnicianMenuOptions(),
            leaveRequestOptions = LeaveRequestAccessOptions.fullAccess(),
            vehicleRequestOptions = VehicleRequestAccessOptions.fullAccess(),
            ideaBoxOptions = IdeaBoxAccessOptions.fullAccess(),
        )
    }
}
