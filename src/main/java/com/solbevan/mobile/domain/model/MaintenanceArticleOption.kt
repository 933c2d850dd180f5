/*
 * Holds one article option; every field defaults to an empty string.
 */
package com.solbevan.mobile.domain.model

data class MaintenanceArticleOption(
    val id: String = "",
    val label: String = "",
    val name: String = "",
)
