/*
 * Holds one day's event count; both fields default to empty and zero.
 */
package com.solbevan.mobile.domain.model

data class AuditDailyItem(
    val day: String = "",
    val events: Int = 0
)
