/*
 * One user account with its role and permissions; email defaults to empty.
 */
package com.solbevan.mobile.domain.model

data class AdminUserAccount(
    val id: Long,
    val username: String,
    val fullName: String,
    val email: String = "",
    val role: String,
    val permissions: UserPermissions,
)
