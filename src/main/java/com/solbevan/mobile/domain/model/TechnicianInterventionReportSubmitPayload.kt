/*
 * Immutable report payload holding text answers, timing strings, contact and stop details, a
 * classification draft and material and photo lists, with every property defaulted.
 */
package com.solbevan.mobile.domain.model

/**
 * Most strings default to empty, but both phone control fields start as "not_done" and
 * signatureIncident as "client absent", so an unfilled payload still carries those values.
 */
data class TechnicianInterventionReportSubmitPayload(
    val localReportId: String = "",
    val reportOpenedAt: String = "",
    val resolutionText: String = "",
    val apparatusObservationText: String = "",
    val phoneControlCode: String = "not_done",
    val phoneControlStatus: String = "not_done",
    val signerName: String = "",
    val signerFloor: String = "",
    val signatureIncident: String = "client absent",
    val classification: TechnicianInterventionClassificationDraft = TechnicianInterventionClassificationDraft(),
    val materials: List<MaintenanceMaterialLine> = emptyList(),
    val photos: List<MaintenancePhotoItem> = emptyList(),
    val startedAt: String = "",
    val finishedAt: String = "",
    val contactName: String = "",
    val contactPhone: String = "",
    val contactFloor: String = "",
    val interventionReason: String = "",
    val observationsText: String = "",
    val deviceState: String = "",
    val stopType: String = "",
    val stopReason: String = "",
    val blockedFloor: String = "",
)
