/*
 * Holds the editable, immutable state of a technician intervention report that is still being
 * filled in.
 */
package com.solbevan.mobile.domain.model

/**
 * Every field has a default, so a no-argument call gives a blank draft; changes are made with the
 * data class copy().
 */
data class TechnicianInterventionReportDraft(
    val localReportId: String = "",
    val reportOpenedAt: String = "",
    val startedAt: String = "",
    val finishedAt: String = "",
    val contactName: String = "",
    val contactPhone: String = "",
    val contactFloor: String = "",
    val interventionReason: String = "",
    val observationsText: String = "",
    val resolutionText: String = "",
    val apparatusObservationText: String = "",
    val deviceState: String = "",
    val stopType: String = "",
    val stopReason: String = "",
    val blockedFloor: String = "",
    val signerName: String = "",
    val signerFloor: String = "",
    val signatureIncident: String = "client absent",
    val classification: TechnicianInterventionClassificationDraft = TechnicianInterventionClassificationDraft(),
    val materials: List<MaintenanceMaterialLine> = emptyList(),
    val photos: List<MaintenancePhotoItem> = emptyList()
)
