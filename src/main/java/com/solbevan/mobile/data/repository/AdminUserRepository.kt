/*
 * Admin user accounts are managed through RemoteApiService here. Each call runs on Dispatchers.IO,
 * reads the session token first and then forwards its arguments. Username, full name, email and
 * role are trimmed. Passwords go through unchanged, so leading or trailing spaces stay part of
 * them. A blank token raises IOException before any request is made.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.domain.model.AdminUserAccount
import com.solbevan.mobile.presentation.shared.SessionManager
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AdminUserRepository(
    private val api: RemoteApiService,
    private val sessionManager: SessionManager
) {
    suspend fun getAll(): List<AdminUserAccount> = withContext(Dispatchers.IO) {
        api.getAdminUsers(requireToken())
    }

    suspend fun create(
        username: String,
        password: String,
        fullName: String,
        email: String,
        role: String
    ): AdminUserAccount = withContext(Dispatchers.IO) {
        api.createAdminUser(
            token = requireToken(),
            username = username.trim(),
            password = password,
            fullName = fullName.trim(),
            email = email.trim(),
            role = role.trim()
        )
    }

    /**
     * Update sends no password; resetPassword is the separate path for that.
     */
    suspend fun update(
        userId: Long,
        fullName: String,
        email: String,
        role: String
    ): AdminUserAccount = withContext(Dispatchers.IO) {
        api.updateAdminUser(
            token = requireToken(),
            userId = userId,
            fullName = fullName.trim(),
            email = email.trim(),
            role = role.trim()
        )
    }

    /**
     * The declared Unit return makes withContext discard whatever the API call yields.
     */
    suspend fun resetPassword(userId: Long, newPassword: String): Unit = withContext(Dispatchers.IO) {
        api.resetAdminUserPassword(requireToken(), userId, newPassword)
    }

    suspend fun delete(userId: Long): Unit = withContext(Dispatchers.IO) {
        api.deleteAdminUser(requireToken(), userId)
    }

    /**
     * The token is read from sessionManager on every call rather than cached here.
     */
    private fun requireToken(): String {
        val token = sessionManager.getAuthToken()
        if (token.isBlank()) throw IOException("Session invalide. Reconnecte-toi.")
        return token
    }
}
