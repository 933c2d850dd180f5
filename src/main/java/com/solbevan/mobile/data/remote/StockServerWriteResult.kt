/*
 * Outcome of a successful write: server message, queued flag and raw body.
 */
package com.solbevan.mobile.data.remote

data class StockServerWriteResult(
    val message: String,
    val queuedOnServer: Boolean,
    val payload: String
)
