/*
 * One active transfer of an apparatus to an operator, between start and end dates kept as plain
 * strings.
 */
package com.solbevan.mobile.domain.model

data class MaintenanceActiveTransfer(
    val id: Long = 0L,
    val sourceApparatusId: String = "",
    val startsOn: String = "",
    val endsOn: String = "",
    val operatorId: Long = 0L,
    val operatorCode: String = "",
    val operatorName: String = "",
    val isCurrentUserTarget: Boolean = false
)
