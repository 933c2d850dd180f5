/*
 * Groups two request lists, a catalog and a config; with no arguments it still holds the default
 * catalog.
 */
package com.solbevan.mobile.domain.model

data class VehicleRequestModuleData(
    val myRequests: List<VehicleRequestItem> = emptyList(),
    val reviewRequests: List<VehicleRequestItem> = emptyList(),
    val vehicles: List<VehicleCatalogItem> = VehicleCatalogItem.defaultCatalog(),
    val config: VehicleRequestConfig = VehicleRequestConfig()
)
