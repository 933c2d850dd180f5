/*
 * Runs each idea-box remote call on the IO dispatcher with the stored session token, and returns
 * the API result unchanged. Every public method reads the token through requireToken inside the IO
 * block before calling the API, so a missing or blank token stops the call with an IOException and
 * no request is sent. Accepting and implementing an idea use the same review endpoint and differ
 * only in the status string they send.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.domain.model.IdeaBoxMailConfig
import com.solbevan.mobile.domain.model.IdeaBoxModuleData
import com.solbevan.mobile.domain.model.IdeaBoxReviewResult
import com.solbevan.mobile.domain.model.IdeaBoxSubmissionResult
import com.solbevan.mobile.presentation.shared.SessionManager

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class IdeaBoxRepository(
    private val api: RemoteApiService,
    private val sessionManager: SessionManager
) {
    suspend fun getModuleData(): IdeaBoxModuleData = withContext(Dispatchers.IO) {
        api.getIdeaBoxModule(requireToken())
    }

    suspend fun submitIdea(title: String, message: String): IdeaBoxSubmissionResult = withContext(Dispatchers.IO) {
        api.submitIdeaBoxRequest(requireToken(), title, message)
    }

    suspend fun updateConfig(config: IdeaBoxMailConfig): IdeaBoxMailConfig = withContext(Dispatchers.IO) {
        api.updateIdeaBoxConfig(requireToken(), config)
    }

    suspend fun acceptIdea(ideaId: Long): IdeaBoxReviewResult = withContext(Dispatchers.IO) {
        // The status is passed as a literal string, so it must match exactly what the review
        // endpoint expects.
        api.reviewIdeaBoxIdea(requireToken(), ideaId, "ACCEPTED")
    }

    suspend fun implementIdea(ideaId: Long): IdeaBoxReviewResult = withContext(Dispatchers.IO) {
        api.reviewIdeaBoxIdea(requireToken(), ideaId, "IMPLEMENTED")
    }

    // Fails with an IOException when no usable session token is stored.
    private fun requireToken(): String {
        // takeIf maps a blank token, such as one of only spaces, to null, so the elvis branch
        // throws just as it would for an empty token.
        return sessionManager.getAuthToken().takeIf { it.isNotBlank() }
            ?: throw IOException("Session invalide. Reconnecte-toi.")
    }
}
