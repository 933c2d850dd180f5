package com.solbevan.mobile

import android.text.InputType
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.solbevan.mobile.data.repository.CommunicationRepository
import com.solbevan.mobile.domain.model.CommunicationMessage
import com.solbevan.mobile.domain.model.CommunicationThread
import com.solbevan.mobile.domain.model.CommunicationThreadMember
import com.solbevan.mobile.domain.model.CommunicationUser
import kotlinx.coroutines.launch

// This file shows part 8 of 10 of the CommunicationActivity class: the message menus,
// message editing, deletion, selection and forwarding, thread archiving and deletion,
// and creating direct threads.
// Members used here but declared in other parts:
//   suspend fun refreshThreadsAndKeepSelection()
//   fun renderAll()
//   fun renderThreadDetail()
//   fun openThread(thread: CommunicationThread)
//   private fun canCreateDirect(): Boolean
//   private fun canArchiveThread(thread: CommunicationThread): Boolean
//   private fun canDeleteThread(thread: CommunicationThread): Boolean
//   private fun canEditMessage(message: CommunicationMessage): Boolean
//   private fun canDeleteMessage(message: CommunicationMessage): Boolean
//   private fun canForwardMessage(): Boolean
//   private fun canUseMultiSelection(): Boolean
//   private fun canDeleteSelectedMessages(): Boolean
class CommunicationActivity : AppCompatActivity() {
    private enum class CommunicationSection {
        DIRECTORY,
        CHAT,
        GROUPS,
        DOCUMENTS,
        AI,
        ARCHIVES
    }

    private var currentUserId: Long = -1L
    private var currentSection: CommunicationSection = CommunicationSection.CHAT
    private var users: List<CommunicationUser> = emptyList()
    private var threads: List<CommunicationThread> = emptyList()

    private lateinit var communicationRepository: CommunicationRepository
    private var selectedThread: CommunicationThread? = null
    private var threadMessages: List<CommunicationMessage> = emptyList()
    private var threadMembers: List<CommunicationThreadMember> = emptyList()
    /**
     * A linked set keeps IDs unique and in the order they were selected, so toList passes them to
     * the repository in that order.
     */
    private val selectedMessageIds = linkedSetOf<Long>()

    /**
     * The menu is built only from actions the current user may take on this message. Item IDs 1 to
     * 4 must match the cases in onMessageMenuItemSelected.
     */
    private fun openMessageMenu(anchor: View, message: CommunicationMessage) {
        val popup = PopupMenu(this, anchor)
        var didAdd = false
        // The order value rises with each added item, so items stay in a fixed relative order when
        // some are left out. The last item has no increment because nothing follows it.
        var order = 1
        val canEdit = canEditMessage(message)
        val canDelete = canDeleteMessage(message)
        val canForward = canForwardMessage()
        val canSelect = canUseMultiSelection()
        if (canEdit) {
            popup.menu.add(0, 1, order++, getString(R.string.edit))
            didAdd = true
        }
        if (canDelete) {
            popup.menu.add(0, 2, order++, getString(R.string.delete))
            didAdd = true
        }
        if (canForward) {
            popup.menu.add(0, 3, order++, getString(R.string.communication_forward))
            didAdd = true
        }
        if (canSelect) {
            popup.menu.add(0, 4, order, getString(R.string.communication_select))
            didAdd = true
        }
        // With no permitted action, no popup is shown rather than an empty menu.
        if (!didAdd) return
        popup.setOnMenuItemClickListener { item -> onMessageMenuItemSelected(item, message) }
        popup.show()
    }

    /**
     * Returns false for unknown IDs so the click is not treated as handled.
     */
    private fun onMessageMenuItemSelected(item: MenuItem, message: CommunicationMessage): Boolean {
        return when (item.itemId) {
            1 -> {
                editMessage(message)
                true
            }

            2 -> {
                deleteMessage(message)
                true
            }

            3 -> {
                forwardMessages(listOf(message.id))
                true
            }

            4 -> {
                toggleMessageSelection(message)
                true
            }

            else -> false
        }
    }

    private fun editMessage(message: CommunicationMessage) {
        // Permission is checked again here because this can be reached independently of the menu
        // that checked it.
        if (!canEditMessage(message)) return
        val input = TextInputEditText(this).apply {
            setText(message.body)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        }
        val wrapper = TextInputLayout(this).apply {
            hint = getString(R.string.communication_message_hint)
            addView(input)
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.edit)
            .setView(wrapper)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.save) { _, _ ->
                val updated = input.text?.toString()?.trim().orEmpty()
                // Text that is empty or only whitespace after trimming is ignored. The dialog
                // still closes, and the stored message stays unchanged.
                if (updated.isBlank()) return@setPositiveButton
                lifecycleScope.launch {
                    try {
                        communicationRepository.updateMessage(message.id, updated)
                        refreshThreadsAndKeepSelection()
                        renderAll()
                    } catch (e: Exception) {
                        // A null exception message is shown as "-" so the format argument is
                        // always filled.
                        Toast.makeText(
                            this@CommunicationActivity,
                            getString(R.string.operation_failed, e.message ?: "-"),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
            .show()
    }

    private fun deleteMessage(message: CommunicationMessage) {
        if (!canDeleteMessage(message)) return
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.delete)
            .setMessage(R.string.communication_delete_message_confirm)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.delete) { _, _ ->
                lifecycleScope.launch {
                    try {
                        communicationRepository.deleteMessage(message.id)
                        refreshThreadsAndKeepSelection()
                        renderAll()
                    } catch (e: Exception) {
                        Toast.makeText(
                            this@CommunicationActivity,
                            getString(R.string.operation_failed, e.message ?: "-"),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
            .show()
    }

    /**
     * Adds the message ID if absent and removes it if present.
     */
    private fun toggleMessageSelection(message: CommunicationMessage) {
        if (!canUseMultiSelection()) return
        if (selectedMessageIds.contains(message.id)) {
            selectedMessageIds.remove(message.id)
        } else {
            selectedMessageIds.add(message.id)
        }
        if (selectedMessageIds.isEmpty()) {
            clearSelectionMode()
        } else {
            renderThreadDetail()
        }
    }

    /**
     * Empties the selection and re-renders the detail view. It returns without rendering when
     * nothing is selected.
     */
    private fun clearSelectionMode() {
        if (selectedMessageIds.isEmpty()) return
        selectedMessageIds.clear()
        renderThreadDetail()
    }

    private fun deleteSelectedMessages() {
        if (selectedMessageIds.isEmpty()) return
        if (!canDeleteSelectedMessages()) return
        // The IDs are copied before launching, so the repository gets a fixed list even if the
        // selection changes while the call runs.
        val ids = selectedMessageIds.toList()
        lifecycleScope.launch {
            try {
                communicationRepository.deleteMessages(ids)
                // The selection is cleared only after a successful delete. After a failure it
                // stays intact, so the action can be retried.
                selectedMessageIds.clear()
                refreshThreadsAndKeepSelection()
                renderAll()
            } catch (e: Exception) {
                Toast.makeText(
                    this@CommunicationActivity,
                    getString(R.string.operation_failed, e.message ?: "-"),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun forwardSelectedMessages() {
        if (selectedMessageIds.isEmpty()) return
        // Forwarding leaves the selection as it is. Only deletion clears it here.
        forwardMessages(selectedMessageIds.toList())
    }

    private fun forwardMessages(messageIds: List<Long>) {
        // canForwardMessage is checked here rather than in the callers, so both single and
        // multi-message forwarding go through it.
        if (messageIds.isEmpty() || !canForwardMessage()) return
        // Valid targets are every non-archived thread except the open one, sorted by name. With no
        // thread open, the open-thread filter excludes nothing.
        val targets = threads
            .filterNot { selectedThread?.id == it.id }
            .filterNot { it.isArchived }
            .sortedBy { it.name }
        if (targets.isEmpty()) {
            Toast.makeText(this, getString(R.string.communication_no_forward_target), Toast.LENGTH_SHORT).show()
            return
        }
        // Labels come from the same sorted list, so the dialog index "which" maps directly into
        // targets.
        val labels = targets.map { it.name }.toTypedArray()
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.communication_forward_target_title)
            .setItems(labels) { _, which ->
                val target = targets[which]
                lifecycleScope.launch {
                    try {
                        communicationRepository.forwardMessages(target.id, messageIds)
                        refreshThreadsAndKeepSelection()
                        renderAll()
                    } catch (e: Exception) {
                        Toast.makeText(
                            this@CommunicationActivity,
                            getString(R.string.operation_failed, e.message ?: "-"),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun archiveCurrentThread() {
        // Nothing happens when no thread is open.
        val thread = selectedThread ?: return
        if (!canArchiveThread(thread)) return
        lifecycleScope.launch {
            try {
                communicationRepository.archiveThread(thread.id)
                // The selection and detail lists are reset before the refresh, so the refresh
                // starts with no selected thread.
                selectedThread = null
                threadMessages = emptyList()
                threadMembers = emptyList()
                refreshThreadsAndKeepSelection()
                renderAll()
            } catch (e: Exception) {
                Toast.makeText(
                    this@CommunicationActivity,
                    getString(R.string.operation_failed, e.message ?: "-"),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun deleteCurrentThread() {
        val thread = selectedThread ?: return
        if (!canDeleteThread(thread)) return
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.delete)
            .setMessage(R.string.communication_delete_thread_confirm)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.delete) { _, _ ->
                lifecycleScope.launch {
                    try {
                        communicationRepository.deleteThread(thread.id)
                        // As with archiving, the detail state is reset before refreshing the
                        // thread list.
                        selectedThread = null
                        threadMessages = emptyList()
                        threadMembers = emptyList()
                        refreshThreadsAndKeepSelection()
                        renderAll()
                    } catch (e: Exception) {
                        Toast.makeText(
                            this@CommunicationActivity,
                            getString(R.string.operation_failed, e.message ?: "-"),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
            .show()
    }

    private fun openCreateDirectDialog() {
        if (!canCreateDirect()) return
        // The current user is excluded, and candidates are sorted by full name. The labels below
        // follow the same order, so "which" indexes candidates directly.
        val candidates = users.filter { it.id != currentUserId }.sortedBy { it.fullName }
        if (candidates.isEmpty()) {
            Toast.makeText(this, getString(R.string.communication_empty_directory), Toast.LENGTH_SHORT).show()
            return
        }
        // Each label is "fullName (username)", which tells apart users who share a full name.
        val labels = candidates.map { "${it.fullName} (${it.username})" }.toTypedArray()
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.communication_create_direct)
            .setItems(labels) { _, which ->
                createDirectConversation(candidates[which])
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun createDirectConversation(user: CommunicationUser) {
        if (!canCreateDirect()) return
        lifecycleScope.launch {
            try {
                // The thread list is refreshed after creation so the new thread can be found in
                // it.
                val created = communicationRepository.createDirectThread(user.id)
                refreshThreadsAndKeepSelection()
                // Switches to the chat section before rendering so the new direct thread is shown
                // there.
                currentSection = CommunicationSection.CHAT
                // The refreshed copy of the thread is preferred. The object returned by
                // createDirectThread is used only if the refreshed list lacks it.
                selectedThread = threads.firstOrNull { it.id == created.id } ?: created
                renderAll()
                // selectedThread is a mutable property, so it cannot be smart-cast to non-null.
                // The elvis falls back to created.
                openThread(selectedThread ?: created)
            } catch (e: Exception) {
                Toast.makeText(
                    this@CommunicationActivity,
                    getString(R.string.operation_failed, e.message ?: "-"),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}
