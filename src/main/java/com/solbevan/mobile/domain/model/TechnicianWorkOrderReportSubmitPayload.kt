/*
 * Bundles a technician's work order report for submission, with times, work done, signer,
 * checklist, materials and photos.
 */
package com.solbevan.mobile.domain.model

/**
 * Every field defaults to empty except signatureIncident, which starts as client absent.
 */
data class TechnicianWorkOrderReportSubmitPayload(
    val localReportId: String = "",
    val reportOpenedAt: String = "",
    val startedAt: String = "",
    val finishedAt: String = "",
    val workDone: String = "",
    val signerName: String = "",
    val signatureIncident: String = "client absent",
    val checklist: List<TechnicianWorkOrderChecklistDraftItem> = emptyList(),
    val materials: List<MaintenanceMaterialLine> = emptyList(),
    val photos: List<MaintenancePhotoItem> = emptyList()
)
