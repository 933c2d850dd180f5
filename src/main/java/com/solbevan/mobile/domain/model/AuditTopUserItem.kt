/*
 * Same shape as AuditTopActionItem, but keyed by user instead of action.
 */
package com.solbevan.mobile.domain.model

data class AuditTopUserItem(
    val user: String = "",
    val count: Int = 0,
    val successCount: Int = 0,
    val failureCount: Int = 0,
    val lastAt: String = "",
)
