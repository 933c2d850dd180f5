/*
 * Describes one lift by id and label, with optional status and description.
 */
package com.solbevan.mobile.domain.model

data class SigmaLiftSummary(
    val id: String,
    val label: String,
    val status: String = "",
    val description: String = ""
)
