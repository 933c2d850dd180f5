package com.solbevan.mobile

import android.view.View
import android.widget.PopupMenu
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.solbevan.mobile.data.repository.CommunicationRepository
import com.solbevan.mobile.databinding.ActivityCommunicationBinding
import com.solbevan.mobile.domain.model.CommunicationMessage
import com.solbevan.mobile.domain.model.CommunicationThread
import com.solbevan.mobile.domain.model.CommunicationThreadMember
import com.solbevan.mobile.domain.model.CommunicationThreadType
import com.solbevan.mobile.presentation.shared.CommunicationMessageNotifier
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
    internal lateinit var communicationRepository: CommunicationRepository
    private lateinit var communicationMessageNotifier: CommunicationMessageNotifier
    private var currentSection: CommunicationSection = CommunicationSection.CHAT

    internal var selectedThread: CommunicationThread? = null
    internal var threadMessages: List<CommunicationMessage> = emptyList()
    internal var threadMembers: List<CommunicationThreadMember> = emptyList()
    private var isGroupSettingsExpanded: Boolean = false
    private var pendingAutoScrollToBottom: Boolean = false

    fun openThread(thread: CommunicationThread) {
        selectedThread = thread
        // Reset on every open so the settings panel state of one thread does not leak into the
        // next.
        isGroupSettingsExpanded = false
        clearSelectionMode()
        lifecycleScope.launch {
            setLoading(true)
            try {
                // Captured before threadMessages is replaced, so the scroll decision compares the
                // old list with the freshly loaded one.
                val previousMessages = threadMessages.sortedBy { it.id }
                threadMessages = communicationRepository.getMessages(thread.id).sortedBy { it.id }
                pendingAutoScrollToBottom = shouldAutoScrollToBottom(
                    previousMessages = previousMessages,
                    nextMessages = threadMessages,
                    force = true
                )
                // Non-group threads get an empty list, so members of a previously opened group
                // never carry over.
                threadMembers = if (thread.threadType == CommunicationThreadType.GROUP) {
                    communicationRepository.getThreadMembers(thread.id)
                } else {
                    emptyList()
                }
                refreshThreadsAndKeepSelection()
                renderAll()
            } catch (e: Exception) {
                // The generic error is shown only when handleCommonApiError returns false; a null
                // message shows as "-".
                if (!handleCommonApiError(e.message.orEmpty())) {
                    setError(getString(R.string.operation_failed, e.message ?: "-"))
                }
            } finally {
                // Runs on success and failure alike, so loading never stays on.
                setLoading(false)
            }
        }
    }

    private fun sendMessage() {
        val thread = selectedThread ?: return
        if (!canWriteInThread(thread)) return
        // The body is trimmed; nothing is sent with no selected thread, no write permission or
        // blank input.
        val body = binding.messageInput.text?.toString().orEmpty().trim()
        if (body.isBlank()) return

        lifecycleScope.launch {
            try {
                val previousMessages = threadMessages.sortedBy { it.id }
                val sent = communicationRepository.sendMessage(thread.id, body)
                // Cleared only after sendMessage returns, so a failed send leaves the typed text
                // in place.
                binding.messageInput.setText("")
                // distinctBy runs before sortedBy and keeps the first occurrence, so a sent
                // message whose id is already in the list appears once, as the earlier copy.
                threadMessages = (previousMessages + sent)
                    .distinctBy { it.id }
                    .sortedBy { it.id }
                pendingAutoScrollToBottom = shouldAutoScrollToBottom(
                    previousMessages = previousMessages,
                    nextMessages = threadMessages,
                    force = true
                )
                renderThreadDetail()
                // The message is already sent; a failed refresh is ignored.
                runCatching { refreshOpenedThreadMessages(thread.id) }
            } catch (e: Exception) {
                if (!handleCommonApiError(e.message.orEmpty())) {
                    Toast.makeText(
                        this@CommunicationActivity,
                        getString(R.string.operation_failed, e.message ?: "-"),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    private fun openThreadActionsMenu(anchor: View) {
        val thread = selectedThread ?: return
        val popup = PopupMenu(this, anchor)
        // Item ids 101 to 105 must match the branches of the click listener; the order argument
        // puts Back first and Delete last.
        popup.menu.add(0, 101, 1, getString(R.string.back))
        val muteLabel = if (communicationMessageNotifier.isThreadMuted(thread.id)) {
            getString(R.string.communication_thread_unmute)
        } else {
            getString(R.string.communication_thread_mute)
        }
        popup.menu.add(0, 105, 2, muteLabel)
        // The settings entry appears only in the GROUPS section, for group threads, when the user
        // can manage members or write access.
        if (currentSection == CommunicationSection.GROUPS &&
            thread.threadType == CommunicationThreadType.GROUP &&
            (canManageGroupMembers(thread) || canManageGroupWrite(thread))
        ) {
            val settingsLabel = if (isGroupSettingsExpanded) {
                getString(R.string.communication_group_settings_hide)
            } else {
                getString(R.string.communication_group_settings_show)
            }
            popup.menu.add(0, 104, 3, settingsLabel)
        }
        if (canArchiveThread(thread)) {
            val archiveLabel = if (thread.isArchived) {
                getString(R.string.communication_restore_thread)
            } else {
                getString(R.string.communication_archive_thread)
            }
            popup.menu.add(0, 102, 4, archiveLabel)
        }
        if (canDeleteThread(thread)) {
            popup.menu.add(0, 103, 5, getString(R.string.communication_delete_thread))
        }
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                101 -> {
                    closeThreadDetail()
                    true
                }

                102 -> {
                    archiveCurrentThread()
                    true
                }

                103 -> {
                    deleteCurrentThread()
                    true
                }

                104 -> {
                    isGroupSettingsExpanded = !isGroupSettingsExpanded
                    renderThreadDetail()
                    true
                }

                105 -> {
                    toggleThreadMute(thread)
                    true
                }

                else -> false
            }
        }
        popup.show()
    }

    private fun toggleThreadMute(thread: CommunicationThread) {
        // Holds the new state, the negation of the current one, and picks the toast text.
        val isMuted = !communicationMessageNotifier.isThreadMuted(thread.id)
        communicationMessageNotifier.setThreadMuted(thread.id, isMuted)
        Toast.makeText(
            this,
            getString(
                if (isMuted) R.string.communication_thread_muted_enabled
                else R.string.communication_thread_muted_disabled,
                thread.name
            ),
            Toast.LENGTH_SHORT
        ).show()
        renderAll()
    }

    companion object {
    }
}
