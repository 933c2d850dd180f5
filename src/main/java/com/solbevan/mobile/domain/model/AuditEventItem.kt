/*
 * One audit event, kept entirely as text fields; each field defaults to an empty string.
 */
package com.solbevan.mobile.domain.model

data class AuditEventItem(
    val timestamp: String = "",
    val user: String = "",
    val action: String = "",
    val status: String = "",
    val http: String = "",
    val ipAddress: String = "",
    val duration: String = "",
    val details: String = "",
)
