/*
 * A sent document with file name, target label, send time as text and as a number, and a nullable
 * attachment id.
 */
package com.solbevan.mobile.domain.model

data class CommunicationDocument(
    val id: Long,
    val fileName: String,
    val targetLabel: String,
    val sentAt: String,
    val sentAtTs: Long,
    val attachmentId: Long?,
)
