/*
 * Holds one finished maintenance event for display, with every field defaulting to an empty string
 * or zero so a partial record still builds. The computed properties derive the label text on each
 * read by taking the first non-blank field in a fixed order.
 */
package com.solbevan.mobile.domain.model

data class MaintenanceDoneItem(
    val eventId: String = "",
    val reportId: String = "",
    val installationId: Long = 0L,
    val installationCode: String = "",
    val installationName: String = "",
    val sector: String = "",
    val postalCode: String = "",
    val city: String = "",
    val eventDate: String = "",
    val eventDateLabel: String = "",
    val reportNumber: String = "",
    val reportExternalKey: String = "",
    val sourceLabel: String = "",
    val sourceMode: String = "",
    val eventSource: String = "",
    val operatorCode: String = "",
    val operatorName: String = "",
    val status: String = ""
) {
    val displayDate: String
        get() = eventDateLabel.ifBlank { eventDate }

    val displayReport: String
        get() = when {
            // For example, reportNumber "12" gives "Rapport 12"; a blank number falls back to the
            // external key, then the source label, and "-" when all three are blank.
            reportNumber.isNotBlank() -> "Rapport $reportNumber"
            reportExternalKey.isNotBlank() -> reportExternalKey
            sourceLabel.isNotBlank() -> sourceLabel
            else -> "-"
        }

    val displaySource: String
        get() = sourceLabel.ifBlank { sourceMode.ifBlank { eventSource } }
}
