/*
 * Bundles the store list with a server message, both empty by default.
 */
package com.solbevan.mobile.domain.model

data class StockOverviewData(
    val stores: List<StockStore> = emptyList(),
    val serverMessage: String = ""
)
