/*
 * Holds one message in a thread, with its sender, attachments and delivery state.
 */
package com.solbevan.mobile.domain.model

data class CommunicationMessage(
    val id: Long,
    val threadId: Long,
    val body: String,
    val createdAt: String,
    val createdAtTs: Long,
    val editedAt: String,
    val editedAtTs: Long,
    val deletedAt: String,
    val deletedAtTs: Long,
    val sender: CommunicationUser,
    val attachments: List<CommunicationAttachment>,
    val delivery: CommunicationDelivery
) {
    /**
     * A timestamp of zero or less means never edited; isDeleted uses the same rule.
     */
    val isEdited: Boolean get() = editedAtTs > 0
    val isDeleted: Boolean get() = deletedAtTs > 0
}
