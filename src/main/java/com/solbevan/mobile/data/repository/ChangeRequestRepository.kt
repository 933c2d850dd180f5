/*
 * Lets coroutine callers list pending and their own change requests and approve or reject one.
 * Every public method switches to the IO dispatcher, reads the session token through requireToken,
 * then passes it first to the matching API call, so a blank token fails before any request is
 * sent.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.domain.model.MyChangeRequestItem
import com.solbevan.mobile.domain.model.PendingChangeItem
import com.solbevan.mobile.presentation.shared.SessionManager
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChangeRequestRepository(
    private val api: RemoteApiService,
    private val sessionManager: SessionManager
) {

    suspend fun getPendingItems(): List<PendingChangeItem> = withContext(Dispatchers.IO) {
        api.getPendingChangeRequests(requireToken())
    }

    /**
     * With no argument the limit is 200.
     */
    suspend fun getMine(limit: Int = 200): List<MyChangeRequestItem> = withContext(Dispatchers.IO) {
        api.getMyChangeRequests(requireToken(), limit = limit)
    }

    suspend fun approve(requestId: Long): Unit = withContext(Dispatchers.IO) {
        api.approveChangeRequest(requireToken(), requestId)
    }

    /**
     * The comment is forwarded as given, with no check for empty text.
     */
    suspend fun reject(requestId: Long, comment: String): Unit = withContext(Dispatchers.IO) {
        api.rejectChangeRequest(requireToken(), requestId, comment)
    }

    // Fails with an IOException when there is no usable session token.
    private fun requireToken(): String {
        val token = sessionManager.getAuthToken()
        if (token.isBlank()) throw IOException("Session invalide. Reconnecte-toi.")
        return token
    }
}
