/*
 * Pairs a role name with its default UserPermissions and user count.
 */
package com.solbevan.mobile.domain.model

data class AdminRoleItem(
    val role: String,
    val defaultPermissions: UserPermissions,
    val userCount: Int,
)
