/*
 * Minimal user-session operations: refresh from the server, read the current user, and log out.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.AppUser

interface AuthUserSource {
    suspend fun refreshCurrentUser(): AppUser?
    fun getCurrentUser(): AppUser?
    fun logout()
}
