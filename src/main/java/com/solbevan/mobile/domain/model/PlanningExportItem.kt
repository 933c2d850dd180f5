/*
 * One export file's name, creation time and size label, all kept as strings.
 */
package com.solbevan.mobile.domain.model

data class PlanningExportItem(
    val fileName: String = "",
    val createdAt: String = "",
    val sizeLabel: String = "",
)
