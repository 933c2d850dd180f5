/*
 * Counts and lastAt for one action; numbers default to zero, strings to empty.
 */
package com.solbevan.mobile.domain.model

data class AuditTopActionItem(
    val action: String = "",
    val count: Int = 0,
    val successCount: Int = 0,
    val failureCount: Int = 0,
    val lastAt: String = "",
)
