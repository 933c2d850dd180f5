/*
 * Fetches the audit dashboard from the remote API on the IO dispatcher, attaching the auth token
 * stored in the session.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.domain.model.AuditDashboard
import com.solbevan.mobile.presentation.shared.SessionManager
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AuditRepository(
    private val api: RemoteApiService,
    private val sessionManager: SessionManager
) {
    suspend fun getDashboard(days: Int = 30, limit: Int = 50): AuditDashboard = withContext(Dispatchers.IO) {
        api.getAuditDashboard(requireToken(), days, limit)
    }

    /**
     * A blank token throws IOException before any network call, so callers handle it like other
     * I/O failures.
     */
    private fun requireToken(): String {
        return sessionManager.getAuthToken()
            .takeIf { it.isNotBlank() }
            ?: throw IOException("Session invalide. Reconnecte-toi.")
    }
}
