/*
 * One thread member's identity and role; write access defaults to true.
 */
package com.solbevan.mobile.domain.model

data class CommunicationThreadMember(
    val userId: Long,
    val username: String,
    val fullName: String,
    val role: String,
    val canWrite: Boolean = true
)
