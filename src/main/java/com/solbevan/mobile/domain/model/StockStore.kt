package com.solbevan.mobile.domain.model

/**
 * A stock location (store) as listed in the stock overview: its id, used in the API paths and
 * movement bodies, and its display name.
 */
data class StockStore(
    val id: String,
    val name: String
)
