/*
 * Wraps the remote API's messaging, membership, document and AI-report calls in suspend functions
 * that run on the IO dispatcher and pass the session token as the first argument. Every suspend
 * method calls requireToken before reaching the api, so a blank token stops the call with an
 * IOException and no request is sent. The class keeps no state of its own and reads the token from
 * the session manager again on each call. Results are returned as the api gives them, except the
 * folder list, which is cleaned and sorted here.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.domain.model.CommunicationDocument
import com.solbevan.mobile.domain.model.CommunicationMessage
import com.solbevan.mobile.domain.model.CommunicationThread
import com.solbevan.mobile.domain.model.CommunicationThreadMember
import com.solbevan.mobile.domain.model.CommunicationUser
import com.solbevan.mobile.presentation.shared.SessionManager
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Callers must be ready for IOException from any suspend method, because a missing session is
 * reported that way rather than through a null or empty result.
 */
class CommunicationRepository(
    private val api: RemoteApiService,
    private val sessionManager: SessionManager,
) {
    suspend fun getUsers(): List<CommunicationUser> = withContext(Dispatchers.IO) {
        api.getCommunicationUsers(requireToken())
    }

    suspend fun getThreads(): List<CommunicationThread> = withContext(Dispatchers.IO) {
        api.getCommunicationThreads(requireToken())
    }

    /**
     * The Unit return type makes the block discard whatever the api call returns, so callers learn
     * of success only by the absence of an exception.
     */
    suspend fun archiveThread(threadId: Long): Unit = withContext(Dispatchers.IO) {
        api.archiveCommunicationThread(requireToken(), threadId)
    }

    suspend fun deleteThread(threadId: Long): Unit = withContext(Dispatchers.IO) {
        api.deleteCommunicationThread(requireToken(), threadId)
    }

    suspend fun createDirectThread(targetUserId: Long): CommunicationThread = withContext(Dispatchers.IO) {
        api.createDirectCommunicationThread(requireToken(), targetUserId)
    }

    suspend fun createGroupThread(name: String, memberUserIds: List<Long>): CommunicationThread = withContext(Dispatchers.IO) {
        api.createGroupCommunicationThread(requireToken(), name, memberUserIds)
    }

    suspend fun getThreadMembers(threadId: Long): List<CommunicationThreadMember> = withContext(Dispatchers.IO) {
        api.getCommunicationThreadMembers(requireToken(), threadId)
    }

    suspend fun addThreadMember(threadId: Long, memberUserId: Long, canWrite: Boolean): Unit = withContext(Dispatchers.IO) {
        api.addCommunicationThreadMember(requireToken(), threadId, memberUserId, canWrite)
    }

    suspend fun patchThreadMember(threadId: Long, memberUserId: Long, canWrite: Boolean): Unit = withContext(Dispatchers.IO) {
        api.patchCommunicationThreadMember(requireToken(), threadId, memberUserId, canWrite)
    }

    suspend fun removeThreadMember(threadId: Long, memberUserId: Long): Unit = withContext(Dispatchers.IO) {
        api.removeCommunicationThreadMember(requireToken(), threadId, memberUserId)
    }

    suspend fun transferGroupAdmin(threadId: Long, memberUserId: Long): Unit = withContext(Dispatchers.IO) {
        api.transferCommunicationGroupAdmin(requireToken(), threadId, memberUserId)
    }

    suspend fun getMessages(threadId: Long): List<CommunicationMessage> = withContext(Dispatchers.IO) {
        api.getCommunicationMessages(requireToken(), threadId)
    }

    suspend fun sendMessage(threadId: Long, body: String): CommunicationMessage = withContext(Dispatchers.IO) {
        api.sendCommunicationMessage(requireToken(), threadId, body)
    }

    suspend fun forwardMessages(targetThreadId: Long, messageIds: List<Long>): Unit = withContext(Dispatchers.IO) {
        api.forwardCommunicationMessages(requireToken(), targetThreadId, messageIds)
    }

    suspend fun patchMessage(messageId: Long, body: String): Unit = withContext(Dispatchers.IO) {
        api.patchCommunicationMessage(requireToken(), messageId, body)
    }

    suspend fun deleteMessage(messageId: Long): Unit = withContext(Dispatchers.IO) {
        api.deleteCommunicationMessage(requireToken(), messageId)
    }

    suspend fun getMyDocuments(): List<CommunicationDocument> = withContext(Dispatchers.IO) {
        api.getCommunicationDocumentsMine(requireToken())
    }

    /**
     * Folder names are trimmed, blanks are dropped, exact duplicates are removed, then the rest is
     * sorted without regard to case; " Sales", "sales ", "" and "Budget" become "Budget", "Sales",
     * "sales", since distinct is case-sensitive and the stable sort keeps equal keys in order.
     */
    suspend fun getAiReportFolders(year: Int): List<String> = withContext(Dispatchers.IO) {
        api.getStatisticsDatabases(requireToken(), year)
            .map { it.folder.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .sortedBy { it.lowercase() }
    }

    /**
     * Year and folder default to null and are forwarded unchanged, and the answer comes back as a
     * single string.
     */
    suspend fun queryAi(
        source: String,
        question: String,
        year: Int? = null,
        folder: String? = null,
    ): String = withContext(Dispatchers.IO) {
        api.queryCommunicationAi(requireToken(), source, question, year, folder)
    }

    /**
     * This is neither suspend nor token-checked, so it runs on the caller's thread and builds the
     * URL even when no one is signed in.
     */
    fun attachmentDownloadUrl(attachmentId: Long): String =
        api.communicationAttachmentDownloadUrl(attachmentId)

    private fun requireToken(): String {
        val token = sessionManager.getAuthToken()
        // isBlank treats both an empty token and one of only whitespace as missing.
        if (token.isBlank()) throw IOException("Session invalide. Reconnecte-toi.")
        return token
    }
}
