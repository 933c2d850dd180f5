/*
 * Identity and role of a user, such as a message sender.
 */
package com.solbevan.mobile.domain.model

data class CommunicationUser(
    val id: Long,
    val username: String,
    val fullName: String,
    val role: String
)
