/*
 * Pairs an id with a name; both default to empty strings, so a no-argument instance is possible.
 */
package com.solbevan.mobile.domain.model

data class MaintenanceReminderOperator(
    val id: String = "",
    val name: String = "",
)
