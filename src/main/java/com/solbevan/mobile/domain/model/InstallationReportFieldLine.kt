/*
 * A key, label and value triple, each defaulting to empty.
 */
package com.solbevan.mobile.domain.model

data class InstallationReportFieldLine(
    val key: String = "",
    val label: String = "",
    val value: String = "",
)
