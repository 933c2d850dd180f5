/*
 * Paging defaults to 50 rows from offset 0; text filters default to empty.
 */
package com.solbevan.mobile.domain.model

data class StockMovementFilters(
    val limit: Int = 50,
    val offset: Int = 0,
    val date: String = "",
    val type: String = "",
    val store: String = "",
    val technician: String = "",
    val query: String = ""
)
