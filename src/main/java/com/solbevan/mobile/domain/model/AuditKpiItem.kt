/*
 * A label and value pair, both stored as strings, defaulting to empty.
 */
package com.solbevan.mobile.domain.model

data class AuditKpiItem(
    val label: String = "",
    val value: String = "",
)
