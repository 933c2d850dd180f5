/*
 * One installation choice for report filters; every field defaults to zero or empty.
 */
package com.solbevan.mobile.domain.model

data class InstallationAllReportsInstallationOption(
    val id: Long = 0L,
    val code: String = "",
    val name: String = "",
    val sector: String = "",
    val city: String = "",
    val label: String = ""
)
