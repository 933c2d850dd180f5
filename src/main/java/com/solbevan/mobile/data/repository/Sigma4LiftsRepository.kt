/*
 * Wraps three read-only remote lift queries so that each runs on the IO dispatcher with the
 * current session token attached. Each public method calls requireToken inside its withContext
 * block and passes the token and its own arguments straight to RemoteApiService. It returns the
 * API result unchanged. A blank session token becomes an IOException before any request is sent,
 * so callers handle a missing login the same way as a network failure.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.domain.model.Sigma4LiftsLiftReadOnly
import com.solbevan.mobile.domain.model.Sigma4LiftsLiftStatus
import com.solbevan.mobile.domain.model.Sigma4LiftsOverview
import com.solbevan.mobile.presentation.shared.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException

class Sigma4LiftsRepository(
    private val api: RemoteApiService,
    private val sessionManager: SessionManager
) {
    suspend fun getOverview(refresh: Boolean): Sigma4LiftsOverview = withContext(Dispatchers.IO) {
        api.getSigma4LiftsOverview(token = requireToken(), refresh = refresh)
    }

    /**
     * messagesLimit defaults to 50 and is forwarded as given, with no range check here.
     */
    suspend fun getLiftReadOnly(liftId: String, messagesLimit: Int = 50): Sigma4LiftsLiftReadOnly =
        withContext(Dispatchers.IO) {
            api.getSigma4LiftReadOnly(token = requireToken(), liftId = liftId, messagesLimit = messagesLimit)
        }

    suspend fun getLiftStatus(liftId: String, refresh: Boolean): Sigma4LiftsLiftStatus = withContext(Dispatchers.IO) {
        api.getSigma4LiftStatus(token = requireToken(), liftId = liftId, refresh = refresh)
    }

    /**
     * The token is read again on every call, so a login or logout takes effect on the next
     * request.
     */
    private fun requireToken(): String {
        val token = sessionManager.getAuthToken()
        if (token.isBlank()) throw IOException("Session invalide. Reconnecte-toi.")
        return token
    }
}
