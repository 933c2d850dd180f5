package com.solbevan.mobile

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.solbevan.mobile.data.repository.AuthRepository
import com.solbevan.mobile.data.repository.CommunicationRepository
import com.solbevan.mobile.databinding.ActivityCommunicationBinding
import com.solbevan.mobile.domain.model.CommunicationAccess
import com.solbevan.mobile.domain.model.CommunicationDocument
import com.solbevan.mobile.domain.model.CommunicationMessage
import com.solbevan.mobile.domain.model.CommunicationThread
import com.solbevan.mobile.domain.model.CommunicationThreadMember
import com.solbevan.mobile.domain.model.CommunicationThreadType
import com.solbevan.mobile.presentation.communication.CommunicationMessageAdapter
import com.solbevan.mobile.presentation.shared.SessionManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CommunicationActivity : AppCompatActivity() {
    private enum class CommunicationSection {
        DIRECTORY,
        CHAT,
        GROUPS,
        DOCUMENTS,
        AI,
        ARCHIVES
    }

    private lateinit var binding: ActivityCommunicationBinding
    lateinit var communicationRepository: CommunicationRepository
    private lateinit var authRepository: AuthRepository
    private lateinit var sessionManager: SessionManager

    private var currentUserId: Long = -1
    private var access: CommunicationAccess = CommunicationAccess()

    private var selectedThread: CommunicationThread? = null
    private var threadMessages: List<CommunicationMessage> = emptyList()

    private val messageAdapter = CommunicationMessageAdapter { /* no tap */ }

    private fun removeMember(member: CommunicationThreadMember) {
        val currentThread = selectedThread ?: return
        if (!canManageGroupMembers(currentThread)) return
        lifecycleScope.launch {
            try {
                communicationRepository.removeThreadMember(currentThread.id, member.userId)
                // Reopening reloads the thread so the removed member disappears.
                openThread(currentThread)
            } catch (exception: Exception) {
                Toast.makeText(
                    this@CommunicationActivity,
                    getString(R.string.operation_failed, exception.message ?: "-"),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun downloadDocument(document: CommunicationDocument) {
        val attachmentId = document.attachmentId ?: return
        val token = sessionManager.getAuthToken()
        if (token.isBlank()) {
            Toast.makeText(this, getString(R.string.session_expired), Toast.LENGTH_LONG).show()
            return
        }
        val request = DownloadManager.Request(
            Uri.parse(communicationRepository.attachmentDownloadUrl(attachmentId))
        )
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setTitle(document.fileName)
            .addRequestHeader("Authorization", "Bearer $token")

        val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadManager.enqueue(request)
        Toast.makeText(this, getString(R.string.communication_download_started), Toast.LENGTH_SHORT).show()
    }

    private fun canCreateDirect(): Boolean = access.createDirect

    private fun canCreateGroup(): Boolean = access.createGroup

    private fun canWriteInThread(thread: CommunicationThread): Boolean {
        if (!thread.canWrite) return false
        // Needs the thread's own write flag plus either chat or group access, whatever the thread
        // type.
        return access.chat || access.groups
    }

    private fun canArchiveThread(thread: CommunicationThread): Boolean {
        // A group admin may archive even without the global permission.
        return access.archiveThreads || thread.isGroupAdmin
    }

    private fun canDeleteThread(thread: CommunicationThread): Boolean {
        return access.deleteThreads || thread.isGroupAdmin
    }

    private fun canManageGroupMembers(thread: CommunicationThread): Boolean {
        // All three must hold: group thread, admin in it, and the member-management permission.
        return thread.threadType == CommunicationThreadType.GROUP && thread.isGroupAdmin && access.manageGroupMembers
    }

    private fun canManageGroupWrite(thread: CommunicationThread): Boolean {
        return thread.threadType == CommunicationThreadType.GROUP && thread.isGroupAdmin && access.manageGroupWrite
    }

    private fun canEditMessage(message: CommunicationMessage): Boolean {
        if (message.isDeleted) return false
        return access.editOwnMessages && message.sender.id == currentUserId
    }

    private fun canDeleteMessage(message: CommunicationMessage): Boolean {
        // Delete-any overrides the ownership check.
        if (access.deleteAnyMessage) return true
        return access.deleteOwnMessages && message.sender.id == currentUserId
    }

    private fun canForwardMessage(): Boolean = access.forwardMessages

    private fun canUseMultiSelection(): Boolean = access.multiSelectMessages

    /**
     * Only tells whether some delete right exists; it does not look at which messages are
     * selected.
     */
    private fun canDeleteSelectedMessages(): Boolean {
        return access.deleteAnyMessage || access.deleteOwnMessages
    }

    private var threadPollingJob: Job? = null
    private var activeThreadPollingId: Long? = null
    private var pendingAutoScrollToBottom = false

    private fun startThreadPolling(threadId: Long) {
        // Calling this again for the thread already being polled keeps the running job; any other
        // thread id cancels it and starts over.
        if (threadPollingJob?.isActive == true && activeThreadPollingId == threadId) return
        stopThreadPolling()
        activeThreadPollingId = threadId
        threadPollingJob = lifecycleScope.launch {
            // The loop ends on its own once another thread is selected or the detail view closes,
            // so a stale job never refreshes the wrong thread.
            while (isActive && activeThreadPollingId == threadId && selectedThread?.id == threadId && isThreadDetailOpen()) {
                // The wait comes before each fetch, so the first refresh happens one second after
                // polling starts, then about once a second.
                delay(1000)
                try {
                    refreshOpenedThreadMessages(threadId)
                } catch (exception: Exception) {
                    val message = exception.message.orEmpty()
                    // A 401 or 403 ends polling for good; any other failure is ignored and retried
                    // on the next tick.
                    if (handleCommonApiError(message)) {
                        return@launch
                    }
                }
            }
        }
    }

    private fun stopThreadPolling() {
        threadPollingJob?.cancel()
        threadPollingJob = null
        activeThreadPollingId = null
    }

    private suspend fun refreshOpenedThreadMessages(threadId: Long) {
        val current = selectedThread ?: return
        if (current.id != threadId) return
        // Both lists are sorted by id so the check below ignores the order the server returns them
        // in. An identical result skips re-rendering.
        val previous = threadMessages.sortedBy { it.id }
        val latest = communicationRepository.getMessages(threadId).sortedBy { it.id }
        if (latest == previous) return
        threadMessages = latest
        // OR keeps an earlier pending scroll request until rendering uses it.
        pendingAutoScrollToBottom = pendingAutoScrollToBottom || shouldAutoScrollToBottom(
            previousMessages = previous,
            nextMessages = latest
        )
        renderThreadDetail()
    }

    private fun shouldAutoScrollToBottom(
        previousMessages: List<CommunicationMessage>,
        nextMessages: List<CommunicationMessage>,
        force: Boolean = false
    ): Boolean {
        if (force) return nextMessages.isNotEmpty()
        val previousLast = previousMessages.lastOrNull()
        val nextLast = nextMessages.lastOrNull()
        // An empty list that gains any message scrolls.
        if (previousLast == null) return nextLast != null
        if (nextLast == null) return false
        // Example: 3 messages ending at id 7 becoming 4 ending at id 9 scrolls. An edit keeps the
        // last id, and a shrinking list fails the size test, so neither scrolls.
        return nextMessages.size >= previousMessages.size && previousLast.id != nextLast.id
    }

    private fun scrollMessagesToBottom() {
        // The position is taken now; the scroll is posted so it runs after the adapter's pending
        // layout.
        val bottom = messageAdapter.itemCount - 1
        if (bottom < 0) return
        binding.messagesRecycler.post {
            binding.messagesRecycler.scrollToPosition(bottom)
        }
    }

    private enum class AiSource(val apiValue: String, val labelResId: Int) {
        REPORTS("reports", R.string.communication_ai_source_reports),
        MAINTENANCE("maintenance", R.string.communication_ai_source_maintenance),
        INSTALLATIONS("installations", R.string.communication_ai_source_installations),
        PLANNING("planning", R.string.communication_ai_source_planning)
    }

    /**
     * Matches on the exception text, so any message containing "401" or "403" anywhere counts.
     */
    private fun handleCommonApiError(message: String): Boolean {
        return when {
            message.contains("401") -> {
                handleSessionExpired()
                true
            }
            message.contains("403") -> {
                setError(getString(R.string.communication_permissions_insufficient))
                true
            }
            else -> false
        }
    }

    /**
     * finish() drops this screen so Back from login does not return to it.
     */
    private fun handleSessionExpired() {
        Toast.makeText(this, getString(R.string.session_expired), Toast.LENGTH_LONG).show()
        authRepository.logout()
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    private fun setLoading(isLoading: Boolean) {
        binding.loadingProgress.isVisible = isLoading
        binding.refreshLayout.isRefreshing = isLoading
    }

    private fun setError(message: String?) {
        binding.errorCard.isVisible = !message.isNullOrBlank()
        binding.errorText.text = message.orEmpty()
    }

    companion object
}
