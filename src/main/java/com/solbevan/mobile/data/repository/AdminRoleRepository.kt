/*
 * Admin role calls go to RemoteApiService through this repository. Each method switches to
 * Dispatchers.IO, gets the session token through requireToken, trims the role name and forwards
 * everything to the API. If the token is blank, an IOException is thrown before any request is
 * sent.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.domain.model.AdminRoleItem
import com.solbevan.mobile.domain.model.UserPermissions
import com.solbevan.mobile.presentation.shared.SessionManager
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AdminRoleRepository(
    private val api: RemoteApiService,
    private val sessionManager: SessionManager
) {
    suspend fun getAll(): List<AdminRoleItem> = withContext(Dispatchers.IO) {
        api.getAdminRoles(requireToken())
    }

    suspend fun create(role: String, defaultPermissions: UserPermissions? = null): AdminRoleItem = withContext(Dispatchers.IO) {
        api.createAdminRole(requireToken(), role.trim(), defaultPermissions)
    }

    suspend fun updateDefaultPermissions(role: String, permissions: UserPermissions): AdminRoleItem = withContext(Dispatchers.IO) {
        api.updateAdminRoleDefaultPermissions(requireToken(), role.trim(), permissions)
    }

    private fun requireToken(): String {
        val token = sessionManager.getAuthToken()
        // Because this is an IOException, callers that already catch network failures also catch a
        // missing session.
        if (token.isBlank()) throw IOException("Session invalide. Reconnecte-toi.")
        return token
    }
}
