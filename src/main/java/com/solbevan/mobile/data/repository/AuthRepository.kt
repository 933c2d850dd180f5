/*
 * Handles login, user refresh and logout on top of the remote API and the session store. A
 * successful login or refresh writes the user and token into the session, and getCurrentUser later
 * reads them without any network call. Logout clears the session. Network calls run on the IO
 * dispatcher and are timed through the debug logger; failures are logged and then rethrown
 * unchanged.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.domain.model.AppUser
import com.solbevan.mobile.presentation.shared.SessionManager
import com.solbevan.mobile.util.AppDebugLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AuthRepository(
    private val api: RemoteApiService,
    private val sessionManager: SessionManager
) {
    private companion object {
        private const val TAG = "AuthRepository"
    }

    suspend fun checkHealth(): Boolean = withContext(Dispatchers.IO) {
        api.checkHealth()
    }

    suspend fun login(username: String, password: String): AppUser? = withContext(Dispatchers.IO) {
        // The trimmed username is used for both the request and the logs, while the password is
        // sent exactly as given.
        val cleanUsername = username.trim()
        val startedAt = AppDebugLogger.start(TAG, "login", "username=$cleanUsername")
        try {
            val result = api.login(cleanUsername, password)
            // A null result means the server rejected the login. It is returned as null rather
            // than thrown, and the session is left untouched.
            if (result != null) {
                sessionManager.saveSession(result.user, result.token)
                AppDebugLogger.success(TAG, "login", startedAt, "userId=${result.user.id}")
                result.user
            } else {
                AppDebugLogger.i(TAG, "login rejected | username=$cleanUsername")
                null
            }
        } catch (e: Exception) {
            AppDebugLogger.failure(TAG, "login", startedAt, e, "username=$cleanUsername")
            throw e
        }
    }

    fun getCurrentUser(): AppUser? = sessionManager.getCurrentUser()

    suspend fun refreshCurrentUser(): AppUser? = withContext(Dispatchers.IO) {
        val token = sessionManager.getAuthToken()
        // Without a token, no request is made and null is returned.
        if (token.isBlank()) {
            AppDebugLogger.d(TAG, "refreshCurrentUser skipped | no token")
            null
        } else {
            val startedAt = AppDebugLogger.start(TAG, "refreshCurrentUser")
            try {
                val user = api.getCurrentUser(token)
                if (user != null) {
                    // Saves the user with the same token, so only the stored user changes.
                    sessionManager.saveSession(user, token)
                    AppDebugLogger.success(TAG, "refreshCurrentUser", startedAt, "userId=${user.id}")
                } else {
                    AppDebugLogger.i(TAG, "refreshCurrentUser returned null")
                }
                user
            } catch (e: Exception) {
                AppDebugLogger.failure(TAG, "refreshCurrentUser", startedAt, e)
                throw e
            }
        }
    }

    fun logout() {
        sessionManager.clear()
        AppDebugLogger.i(TAG, "logout")
    }
}
