/*
 * Describes one leave request and maps its raw status text onto canonical states for labels and
 * filtering.
 */
package com.solbevan.mobile.domain.model

import java.util.Locale

data class LeaveRequestItem(
    val requestId: Long,
    val requesterId: Long? = null,
    val requesterName: String = "",
    val startAt: Long,
    val endAt: Long,
    val status: String,
    val createdAt: Long,
    val resolvedAt: Long? = null,
    val cancelledAt: Long? = null,
    val localQueueId: Long? = null,
    val localOnly: Boolean = false
) {
    /**
     * Trims and uppercases with Locale.ROOT, then folds aliases, so " pending_pme" becomes PENDING
     * and VALIDATED_IN_PME becomes RESOLVED; any other value comes back trimmed and uppercased.
     */
    val normalizedStatus: String
        get() = when (status.trim().uppercase(Locale.ROOT)) {
            "PENDING", "PENDING_PME" -> "PENDING"
            "RESOLVED", "VALIDATED_IN_PME" -> "RESOLVED"
            "CANCELLED" -> "CANCELLED"
            else -> status.trim().uppercase(Locale.ROOT)
        }

    /**
     * A local-only request is never pending-like, whatever its status.
     */
    val isPendingLike: Boolean
        get() = normalizedStatus == "PENDING" && !localOnly

    fun statusLabelFr(): String {
        if (localOnly) return "En attente d'envoi"
        return when (normalizedStatus) {
            "PENDING" -> "En attente"
            "RESOLVED" -> "Resolue"
            "CANCELLED" -> "Annulee"
            else -> status.ifBlank { "-" }
        }
    }
}
