/*
 * Represents a user with a role and nested permission objects, and exposes boolean checks that
 * read those flags. Most checks read one flag under permissions.adminAccess. The config and review
 * checks also require the parent module flag, so a sub-option alone grants nothing.
 */
package com.solbevan.mobile.domain.model

data class AppUser(
    val id: Long,
    val fullName: String,
    val username: String = "",
    val role: String,
    val permissions: UserPermissions = UserPermissions(),
    val communicationAccess: CommunicationAccess = CommunicationAccess(),
    val statisticsAccess: StatisticsAccess = StatisticsAccess()
) {
    /**
     * Trims and ignores case, so " admin " and "Admin" both count; no check in this class calls
     * it.
     */
    fun isAdmin() = role.trim().equals("ADMIN", ignoreCase = true)
    fun canAccessPendingRequests() = permissions.adminAccess.pendingRequests
    fun canAccessMaintenance() = permissions.adminAccess.maintenance
    fun canAccessPlanning() = permissions.adminAccess.planning
    /**
     * Needs the menu flag plus at least one visible section; the flag with no visible sections
     * gives false.
     */
    fun canAccessTechnicianMenu() =
        permissions.adminAccess.technicianMenu && permissions.adminAccess.technicianMenuOptions.hasAnyVisibleSection()
    /**
     * Returns the stored options only when canAccessTechnicianMenu() holds, else the no-access
     * options, so callers never get sections of a menu they cannot open.
     */
    fun technicianMenuOptions() =
        if (canAccessTechnicianMenu()) permissions.adminAccess.technicianMenuOptions else TechnicianMenuOptions.noAccess()
    fun canAccessGlobalStats() = permissions.adminAccess.globalStats
    fun canAccessStock() = permissions.adminAccess.stock
    fun canAccessSigma4Lifts() = permissions.adminAccess.sigma4lifts
    fun canAccessOneDrive() = permissions.adminAccess.oneDrive
    fun canAccessLeaveRequest() = permissions.adminAccess.leaveRequest
    fun canAccessVehicleRequest() = permissions.adminAccess.vehicleRequest
    fun canManageLeaveRequestConfig() =
        permissions.adminAccess.leaveRequest && permissions.adminAccess.leaveRequestOptions.manageConfig
    fun canManageVehicleRequestConfig() =
        permissions.adminAccess.vehicleRequest && permissions.adminAccess.vehicleRequestOptions.manageConfig
    fun canReviewVehicleRequests() =
        permissions.adminAccess.vehicleRequest && permissions.adminAccess.vehicleRequestOptions.reviewRequests
    fun canAccessIdeaBox() = permissions.adminAccess.ideaBox
    fun canReviewIdeas() =
        permissions.adminAccess.ideaBox && permissions.adminAccess.ideaBoxOptions.reviewIdeas
    fun canManageIdeaBoxConfig() =
        permissions.adminAccess.ideaBox && permissions.adminAccess.ideaBoxOptions.manageConfig
    fun canAccessCommunication(): Boolean {
        // Le rôle ADMIN n'ouvre pas Communauté : l'accès est normalisé sans privilège admin.
        val access = communicationAccess.normalizedForUserRole(isAdmin = false)
        // True if the whole-module flag is set or any single section is granted after
        // normalization.
        return access.module || access.hasAnySectionAccess()
    }
    /**
     * Either statistics source is enough: the copy under permissions and the top-level
     * statisticsAccess are ORed.
     */
    fun canAccessStatistics() = permissions.statisticsAccess.canView() || statisticsAccess.canView()
}
