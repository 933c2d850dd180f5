/*
 * Phone-check option pairing an id with a name, both defaulting to empty.
 */
package com.solbevan.mobile.domain.model

data class MaintenancePhoneCheckOption(
    val id: String = "",
    val name: String = ""
)
