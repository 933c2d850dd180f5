/*
 * Sync outcome with status and message text, where success defaults to true.
 */
package com.solbevan.mobile.domain.model

data class TechnicalDataSyncResult(
    val success: Boolean = true,
    val status: String = "",
    val message: String = ""
)
