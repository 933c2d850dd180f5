/*
 * Describes one vehicle request and maps its free-form status onto four canonical values; these
 * drive the pending check, cancellability and the French labels, and the localOnly flag overrides
 * all three.
 */
package com.solbevan.mobile.domain.model

data class VehicleRequestItem(
    val requestId: Long,
    val requesterId: Long? = null,
    val requesterName: String = "",
    val vehicleCode: String = "",
    val vehicleLabel: String = "",
    val startAt: Long = 0L,
    val endAt: Long = 0L,
    val status: String = "PENDING",
    val createdAt: Long = 0L,
    val reviewedAt: Long? = null,
    val cancelledAt: Long? = null,
    val localQueueId: Long? = null,
    val localOnly: Boolean = false
) {
    val normalizedStatus: String
        get() {
            // Trims and uppercases before matching, so " validated " becomes APPROVED; unknown
            // values pass through normalized, so "draft" gives DRAFT.
            return when (status.trim().uppercase()) {
                "PENDING", "REQUESTED" -> "PENDING"
                "APPROVED", "VALIDATED", "RESOLVED" -> "APPROVED"
                "REJECTED", "REFUSED" -> "REJECTED"
                "CANCELLED", "CANCELED" -> "CANCELLED"
                else -> status.trim().uppercase()
            }
        }

    fun isPending(): Boolean = normalizedStatus == "PENDING" && !localOnly

    val canCancel: Boolean
        get() = !localOnly && (normalizedStatus == "PENDING" || normalizedStatus == "APPROVED")

    fun statusLabelFr(): String {
        return when {
            // Checked first, so a local-only item shows this label whatever its status.
            localOnly -> "En attente d'envoi"
            normalizedStatus == "PENDING" -> "Demande"
            normalizedStatus == "APPROVED" -> "Validee"
            normalizedStatus == "REJECTED" -> "Refusee"
            normalizedStatus == "CANCELLED" -> "Annulee"
            // Reached only for unknown statuses: a blank status shows a dash, otherwise the raw
            // text.
            status.isBlank() -> "-"
            else -> status
        }
    }
}
