/*
 * Immutable report record holding string timestamps, a summary and a free-form string map of
 * fields.
 */
package com.solbevan.mobile.domain.model

data class TechnicianWorkOrderLocalReport(
    val id: String = "",
    val createdAt: String = "",
    val updatedAt: String = "",
    val summary: String = "",
    val fields: Map<String, String> = emptyMap()
)
