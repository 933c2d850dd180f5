/*
 * Operator identity made of code, name and source, each defaulting to empty.
 */
package com.solbevan.mobile.domain.model

data class MaintenanceOperatorInfo(
    val code: String = "",
    val name: String = "",
    val source: String = ""
)
