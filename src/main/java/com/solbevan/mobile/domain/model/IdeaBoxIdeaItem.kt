/*
 * Holds one idea-box idea and folds its free-form status into five canonical values, which drive
 * the pending check and the French label.
 */
package com.solbevan.mobile.domain.model

data class IdeaBoxIdeaItem(
    val ideaId: Long,
    val title: String = "",
    val message: String = "",
    val status: String = "",
    val authorId: Long? = null,
    val authorName: String = "",
    val authorUsername: String = "",
    val createdAt: Long = 0L,
    val updatedAt: Long? = null,
    val reviewedAt: Long? = null,
    val implementedAt: Long? = null,
    val canAccept: Boolean = false,
    val canImplement: Boolean = false
) {
    /**
     * Trims and uppercases the status, then folds synonyms; e.g. " done " becomes IMPLEMENTED,
     * while unknown values pass through uppercased.
     */
    val normalizedStatus: String
        get() = when (status.trim().uppercase()) {
            "NEW", "OPEN", "PENDING", "SUBMITTED" -> "PENDING"
            "ACCEPTED", "APPROVED", "VALIDATED" -> "ACCEPTED"
            "REJECTED", "DECLINED", "REFUSED" -> "REJECTED"
            "IMPLEMENTED", "DONE", "COMPLETED" -> "IMPLEMENTED"
            "CANCELLED", "CANCELED" -> "CANCELLED"
            else -> status.trim().uppercase()
        }

    /**
     * True only for statuses folded into PENDING, such as NEW or SUBMITTED.
     */
    val isPendingLike: Boolean
        get() = normalizedStatus == "PENDING"

    /**
     * Unrecognized statuses show the raw text, and a blank status shows a dash.
     */
    fun statusLabelFr(): String = when (normalizedStatus) {
        "PENDING" -> "En attente"
        "ACCEPTED" -> "Acceptee"
        "REJECTED" -> "Refusee"
        "IMPLEMENTED" -> "Implementee"
        "CANCELLED" -> "Annulee"
        else -> if (status.isBlank()) "-" else status
    }
}
