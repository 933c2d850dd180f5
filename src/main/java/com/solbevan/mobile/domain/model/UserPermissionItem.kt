/*
 * Pairs one user's identity and role with that user's permission set.
 */
package com.solbevan.mobile.domain.model

data class UserPermissionItem(
    val userId: Long,
    val username: String,
    val fullName: String,
    val role: String,
    val permissions: UserPermissions,
)
