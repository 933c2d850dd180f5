/*
 * Bundles the installation id and free-text fields for creating an intervention; defaults are 0
 * and blank strings.
 */
package com.solbevan.mobile.domain.model

data class TechnicianInterventionCreatePayload(
    val installationId: Long = 0,
    val contactName: String = "",
    val clientContact: String = "",
    val interventionReason: String = "",
    val deviceState: String = "",
    val stopType: String = "",
    val stopReason: String = "",
    val blockedFloor: String = ""
)
