package com.solbevan.mobile.domain.model

/**
 * Payload de soumission du formulaire isolé.
 */
data class TechnicianIsolatedReportSubmitPayload(
    val installationId: Long = 0,
    val externalAccess: Boolean = true,
    val source: String = "external_search",
    val reportDate: String = "",
    val workStart: String = "",
    val workEnd: String = "",
    val travelStart: String = "",
    val summaryText: String = "",
    val signerName: String = "",
    val signatureText: String = "",
    val signatureStatus: String = "1",
    val signIncident: String = "1",
    val phoneCheck: String = "NR",
    val materials: List<MaintenanceMaterialLine> = emptyList(),
    val photos: List<MaintenancePhotoItem> = emptyList()
)
