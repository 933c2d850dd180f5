/*
 * Holds one immutable snapshot of the leave and vehicle request screen. It carries loading and
 * refresh flags, per-module access and management permissions, the active tab, fetched requests
 * and configurations, and progress flags for submits, saves and availability checks. Being a data
 * class, it is changed by copying it with new values rather than by mutating fields. Id sets let
 * several individual requests be marked as cancelling or under review at the same time.
 */
package com.solbevan.mobile.presentation.leave

import com.solbevan.mobile.domain.model.LeaveRequestConfig
import com.solbevan.mobile.domain.model.LeaveRequestItem
import com.solbevan.mobile.domain.model.VehicleAvailabilityResult
import com.solbevan.mobile.domain.model.VehicleCatalogItem
import com.solbevan.mobile.domain.model.VehicleRequestConfig
import com.solbevan.mobile.domain.model.VehicleRequestItem

/**
 * Defaults describe a first load: isLoading starts true, and module access starts allowed while
 * config management and vehicle review start denied. selectedVehicleCode takes the code of the
 * first entry from its own call to defaultCatalog(), separate from the vehicleCatalog default, and
 * first() throws if that list is empty. vehicleAvailability stays null until a result is set.
 */
data class LeaveRequestsUiState(
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val accessDenied: Boolean = false,
    val canAccessLeaveModule: Boolean = true,
    val canAccessVehicleModule: Boolean = true,
    val canManageLeaveConfig: Boolean = false,
    val canManageVehicleConfig: Boolean = false,
    val canReviewVehicleRequests: Boolean = false,
    val activeTab: LeaveRequestsTab = LeaveRequestsTab.LEAVE,
    val leaveRequests: List<LeaveRequestItem> = emptyList(),
    val leaveConfig: LeaveRequestConfig = LeaveRequestConfig(),
    val vehicleConfig: VehicleRequestConfig = VehicleRequestConfig(),
    val leaveSubmitting: Boolean = false,
    val leaveSavingConfig: Boolean = false,
    val vehicleSavingConfig: Boolean = false,
    val leaveCancellingIds: Set<Long> = emptySet(),
    val vehicleCatalog: List<VehicleCatalogItem> = VehicleCatalogItem.defaultCatalog(),
    val selectedVehicleCode: String = VehicleCatalogItem.defaultCatalog().first().code,
    val vehicleAvailability: VehicleAvailabilityResult? = null,
    val vehicleAvailabilityChecking: Boolean = false,
    val vehicleSubmitting: Boolean = false,
    val vehicleMyRequests: List<VehicleRequestItem> = emptyList(),
    val vehicleReviewRequests: List<VehicleRequestItem> = emptyList(),
    val vehicleCancellingIds: Set<Long> = emptySet(),
    val vehicleReviewProcessingIds: Set<Long> = emptySet(),
    val isUsingOfflineCache: Boolean = false
)
