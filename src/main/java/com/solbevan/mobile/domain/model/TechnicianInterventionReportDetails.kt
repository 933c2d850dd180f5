/*
 * Groups the displayable content of a technician intervention report, with every field defaulting
 * to empty so a bare constructor call yields an empty report.
 */
package com.solbevan.mobile.domain.model

data class TechnicianInterventionReportDetails(
    val sections: List<TechnicianInterventionStructuredSection> = emptyList(),
    val classification: List<TechnicianInterventionClassificationDisplay> = emptyList(),
    val materials: List<TechnicianInterventionExistingMaterial> = emptyList(),
    val photos: List<MaintenancePhotoItem> = emptyList(),
    val linkedReportId: String = "",
    val linkedReportDate: String = ""
)
