/*
 * Pairs a vehicle code with its label; defaultCatalog supplies a fixed two-entry list.
 */
package com.solbevan.mobile.domain.model

data class VehicleCatalogItem(
    val code: String,
    val label: String
) {
    companion object {
        /**
         * A fresh list is built on each call.
         */
        fun defaultCatalog(): List<VehicleCatalogItem> = listOf(
            VehicleCatalogItem("REMORQUE", "Remorque"),
            VehicleCatalogItem("RENAULT_KANGOO", "Renault Kangoo")
        )
    }
}
