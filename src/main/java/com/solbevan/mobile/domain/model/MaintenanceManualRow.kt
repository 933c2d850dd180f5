/*
 * By default a row is active, with excel, pdf and email off and empty text.
 */
package com.solbevan.mobile.domain.model

data class MaintenanceManualRow(
    val technician: String = "",
    val active: Boolean = true,
    val excel: Boolean = false,
    val pdf: Boolean = false,
    val email: Boolean = false,
    val emailAddress: String = "",
    val sort: String = ""
)
