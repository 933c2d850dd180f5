/*
 * Holds one installation's id, code and name with a draft, its context and warning strings; every
 * field has a default, so an empty payload can be built.
 */
package com.solbevan.mobile.domain.model

data class MaintenanceDraftPayload(
    val installationId: Long = 0L,
    val installationCode: String = "",
    val installationName: String = "",
    val draft: MaintenanceDraftFields = MaintenanceDraftFields(),
    val context: MaintenanceDraftContext = MaintenanceDraftContext(),
    val warnings: List<String> = emptyList()
)
