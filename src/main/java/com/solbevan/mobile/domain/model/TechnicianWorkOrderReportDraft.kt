/*
 * Groups report text fields with checklist, material and photo lists, each defaulted so a draft
 * needs no arguments.
 */
package com.solbevan.mobile.domain.model

data class TechnicianWorkOrderReportDraft(
    val localReportId: String = "",
    val reportOpenedAt: String = "",
    val startedAt: String = "",
    val workDone: String = "",
    val signerName: String = "",
    val signatureIncident: String = "client absent",
    val checklist: List<TechnicianWorkOrderChecklistDraftItem> = emptyList(),
    val materials: List<MaintenanceMaterialLine> = emptyList(),
    val photos: List<MaintenancePhotoItem> = emptyList()
)
