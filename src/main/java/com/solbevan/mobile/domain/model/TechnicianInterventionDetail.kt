/*
 * Holds the full detail of one technician intervention, with a default for every field. It derives
 * editability, read-only state and a display title from its flags and strings. toListItem narrows
 * it to the list summary by copying the shared identity, status, installation and operator fields.
 */
package com.solbevan.mobile.domain.model

data class TechnicianInterventionDetail(
    val id: Long = 0L,
    val number: String = "",
    val title: String = "",
    val typeLabel: String = "",
    val date: String = "",
    val status: String = "",
    val statusBucket: String = "",
    val statusLabel: String = "",
    val canValidateReport: Boolean = false,
    val canTransfer: Boolean = false,
    val syncedToBinsa: Boolean? = null,
    val installation: TechnicianInterventionInstallation = TechnicianInterventionInstallation(),
    val operator: TechnicianInterventionOperator = TechnicianInterventionOperator(),
    val line: TechnicianInterventionLine = TechnicianInterventionLine(),
    val lines: List<TechnicianInterventionLine> = emptyList(),
    val sourceMode: String = "",
    val sourceFields: Map<String, String> = emptyMap(),
    val createdFromServer: Boolean = false,
    val reportOptions: TechnicianInterventionReportOptions = TechnicianInterventionReportOptions(),
    val transferOperators: List<TechnicianInterventionOperator> = emptyList(),
    val reportDetails: TechnicianInterventionReportDetails? = null,
    val materials: List<TechnicianInterventionExistingMaterial> = emptyList(),
    val photos: List<MaintenancePhotoItem> = emptyList(),
) {
    /**
     * True when sourceMode is "server" in any letter case, or when createdFromServer is set;
     * either one alone is enough.
     */
    val fullEditable: Boolean
        get() = sourceMode.equals("server", ignoreCase = true) || createdFromServer

    /**
     * Read-only when the bucket is "history" in any case, or when report validation is not
     * allowed; for example, a pending bucket with canValidateReport false is still read-only.
     */
    val readOnly: Boolean
        get() = statusBucket.equals("history", ignoreCase = true) || !canValidateReport

    /**
     * A blank or whitespace-only title falls back to typeLabel, and then to the fixed
     * "Intervention".
     */
    val displayTitle: String
        get() = title.ifBlank { typeLabel.ifBlank { "Intervention" } }

    /**
     * Leaves out lines, report data, materials, photos and the other detail-only fields.
     */
    fun toListItem(): TechnicianInterventionListItem =
        TechnicianInterventionListItem(
            id = id,
            number = number,
            title = title,
            typeLabel = typeLabel,
            date = date,
            status = status,
            statusBucket = statusBucket,
            statusLabel = statusLabel,
            installation = installation,
            operator = operator,
        )
}
