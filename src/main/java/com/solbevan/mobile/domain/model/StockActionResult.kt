/*
 * Outcome of a stock action: a message, plus flags for local or server queuing, both false by
 * default.
 */
package com.solbevan.mobile.domain.model

data class StockActionResult(
    val message: String,
    val queuedLocally: Boolean = false,
    val queuedOnServer: Boolean = false
)
