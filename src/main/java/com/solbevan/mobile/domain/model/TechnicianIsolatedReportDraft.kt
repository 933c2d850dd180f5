/*
 * Holds the field values of one isolated technician report draft: the chosen installation, date
 * and time strings, summary, signature fields, materials and photos. Every field has a default, so
 * an empty draft needs no arguments.
 */
package com.solbevan.mobile.domain.model

data class TechnicianIsolatedReportDraft(
    val installation: InstallationListItem? = null,
    val technicianName: String = "",
    val reportDate: String = "",
    val travelStart: String = "",
    val workStart: String = "",
    val workEnd: String = "",
    val phoneCheck: String = "NR",
    val summaryText: String = "",
    val signerName: String = "",
    val signatureStatus: String = "1",
    val signatureText: String = "",
    val signIncident: String = "1",
    val materials: List<MaintenanceMaterialLine> = emptyList(),
    val photos: List<MaintenancePhotoItem> = emptyList()
)
