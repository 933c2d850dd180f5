package com.solbevan.mobile.domain.model

/**
 * One choice of a movement filter: the value sent to the server and the label shown for it.
 */
data class StockFilterOption(
    val value: String,
    val label: String
)
