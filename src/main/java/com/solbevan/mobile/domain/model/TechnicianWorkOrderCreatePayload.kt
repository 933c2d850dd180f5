/*
 * Gathers the installation, an optional assigned operator, the reason and the contact details for
 * creating a work order.
 */
package com.solbevan.mobile.domain.model

data class TechnicianWorkOrderCreatePayload(
    val installationId: Long = 0,
    val assignedOperatorId: Long? = null,
    val workOrderReason: String = "",
    val contactName: String = "",
    val clientContact: String = "",
)
