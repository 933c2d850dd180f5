/*
 * Value holding exercise, neg and number strings, each defaulting to empty.
 */
package com.solbevan.mobile.domain.model

data class MaintenanceOtInfo(
    val exercise: String = "",
    val neg: String = "",
    val number: String = ""
)
