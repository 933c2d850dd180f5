/*
 * Pairs a category value with its display label; both default empty.
 */
package com.solbevan.mobile.domain.model

data class InstallationAllReportsCategoryOption(
    val value: String = "",
    val label: String = ""
)
