/*
 * Wraps the admin user-permission endpoints, running each call on the IO dispatcher with the
 * current session token. getAll and update both throw IOException before reaching the API when the
 * token is blank. The update returns the item the API sends back.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.domain.model.UserPermissionItem
import com.solbevan.mobile.presentation.shared.SessionManager
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UserPermissionRepository(
    private val api: RemoteApiService,
    private val sessionManager: SessionManager
) {
    suspend fun getAll(): List<UserPermissionItem> = withContext(Dispatchers.IO) {
        api.getAdminUserPermissions(requireToken())
    }

    suspend fun update(item: UserPermissionItem): UserPermissionItem = withContext(Dispatchers.IO) {
        api.updateAdminUserPermissions(requireToken(), item)
    }

    private fun requireToken(): String {
        val token = sessionManager.getAuthToken()
        if (token.isBlank()) throw IOException("Session invalide. Reconnecte-toi.")
        return token
    }
}
