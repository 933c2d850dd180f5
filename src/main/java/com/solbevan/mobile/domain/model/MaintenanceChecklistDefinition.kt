/*
 * Immutable maintenance checklist definition; every field has a default, so the no-argument
 * constructor yields an empty definition.
 */
package com.solbevan.mobile.domain.model

data class MaintenanceChecklistDefinition(
    val id: String = "",
    val description: String = "",
    val lineNumber: Int = 0,
    val monthFlags: List<Boolean> = emptyList(),
    val accessReviewCode: String = "",
    val binsaChecklistNumber: String = "",
    val binsaChecklistNumberLabel: String = "",
)
