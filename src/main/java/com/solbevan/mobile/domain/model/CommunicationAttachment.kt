/*
 * Describes one attachment by id, file name, MIME type and size in bytes.
 */
package com.solbevan.mobile.domain.model

data class CommunicationAttachment(
    val id: Long,
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Long,
)
