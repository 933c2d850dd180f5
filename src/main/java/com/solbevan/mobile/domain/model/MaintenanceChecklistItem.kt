/*
 * Immutable checklist entry that adds a checked flag and a note to definition-like fields; source
 * defaults to "local", and other fields default to empty, false or zero.
 */
package com.solbevan.mobile.domain.model

data class MaintenanceChecklistItem(
    val id: String = "",
    val description: String = "",
    val checked: Boolean = false,
    val note: String = "",
    val source: String = "local",
    val lineNumber: Int = 0,
    val accessReviewCode: String = "",
    val binsaChecklistNumber: String = "",
    val binsaChecklistNumberLabel: String = "",
)
