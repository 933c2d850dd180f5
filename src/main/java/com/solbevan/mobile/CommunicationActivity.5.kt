package com.solbevan.mobile

import android.view.View
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import com.solbevan.mobile.data.repository.CommunicationRepository
import com.solbevan.mobile.databinding.ActivityCommunicationBinding
import com.solbevan.mobile.domain.model.CommunicationDocument
import com.solbevan.mobile.domain.model.CommunicationMessage
import com.solbevan.mobile.domain.model.CommunicationThread
import com.solbevan.mobile.domain.model.CommunicationThreadMember
import com.solbevan.mobile.domain.model.CommunicationThreadType
import com.solbevan.mobile.presentation.communication.CommunicationDocumentAdapter
import com.solbevan.mobile.presentation.communication.CommunicationMemberAdapter
import com.solbevan.mobile.presentation.communication.CommunicationMessageAdapter
import java.time.Year
import java.util.LinkedHashSet

class CommunicationActivity : AppCompatActivity() {

    private enum class CommunicationSection {
        DIRECTORY,
        CHAT,
        GROUPS,
        DOCUMENTS,
        AI,
        ARCHIVES
    }

    private enum class AiSource(
        val apiValue: String,
        val labelResId: Int
    ) {
        REPORTS("reports", R.string.communication_ai_source_reports),
        MAINTENANCE("maintenance", R.string.communication_ai_source_maintenance),
        INSTALLATIONS("installations", R.string.communication_ai_source_installations),
        PLANNING("planning", R.string.communication_ai_source_planning)
    }

    private lateinit var binding: ActivityCommunicationBinding

    private lateinit var communicationRepository: CommunicationRepository

    private var currentSection: CommunicationSection = CommunicationSection.CHAT
    private var aiSelectedSource: AiSource = AiSource.REPORTS
    private var aiFolders: List<String> = emptyList()
    private var aiFoldersYear: Int? = null
    private var canUseAi = false
    private var isGroupSettingsExpanded = false

    private var documents: List<CommunicationDocument> = emptyList()
    private var selectedThread: CommunicationThread? = null
    private var threadMessages: List<CommunicationMessage> = emptyList()
    private var threadMembers: List<CommunicationThreadMember> = emptyList()
    /**
     * Insertion order keeps selected messages in the order they were picked.
     */
    private val selectedMessageIds: LinkedHashSet<Long> = linkedSetOf()
    private var pendingAutoScrollToBottom = false

    private val messageAdapter = CommunicationMessageAdapter(
        onOpenAttachment = { attachment -> openOrDownloadAttachment(attachment) },
        onOpenContactMessage = { openConversationWithSender(it) },
        isSelected = { selectedMessageIds.contains(it) },
        onToggleSelect = { toggleMessageSelection(it) }
    )

    private val documentAdapter = CommunicationDocumentAdapter
        .forDocuments { document -> openOrDownloadAttachment(document.toAttachment()) }

    private val memberAdapter = CommunicationMemberAdapter(
        onRemove = { member -> removeMember(member) },
        onTransferAdmin = { member -> transferAdmin(member) }
    )

    private fun renderThreadDetail() {
        val thread = selectedThread
        // Only the chat-like sections show a thread detail. The other sections keep the threads
        // list even if a thread is still selected.
        val showThreadDetail = thread != null && when (currentSection) {
            CommunicationSection.CHAT,
            CommunicationSection.GROUPS,
            CommunicationSection.ARCHIVES -> true
            else -> false
        }

        binding.threadDetailCard.visibility = if (showThreadDetail) View.VISIBLE else View.GONE
        binding.threadsRecycler.visibility = if (showThreadDetail) View.GONE else View.VISIBLE
        if (showThreadDetail) {
            // The empty-threads text is only hidden here. It is not restored when the detail
            // closes.
            binding.threadsEmptyText.visibility = View.GONE
        }

        // The null check also lets the compiler treat thread as non-null below. When the detail is
        // hidden, polling stops and any pending scroll is dropped, so a later reopen does not jump
        // unexpectedly.
        if (!showThreadDetail || thread == null) {
            pendingAutoScrollToBottom = false
            stopThreadPolling()
            return
        }

        binding.threadDetailTitleText.text = thread.name
        binding.threadDetailTitleText.visibility = View.GONE
        binding.threadActionsMenuButton.visibility = View.VISIBLE

        val sortedMessages = threadMessages.sortedBy { it.sentAt }
        messageAdapter.submit(sortedMessages)
        binding.messagesEmptyText.visibility =
            if (threadMessages.isEmpty()) View.VISIBLE else View.GONE
        if (pendingAutoScrollToBottom && sortedMessages.isNotEmpty()) {
            scrollMessagesToBottom()
        }
        // The scroll request is one-shot. It is cleared even when there were no messages to scroll
        // to.
        pendingAutoScrollToBottom = false

        startThreadPolling(thread.id)

        val canWrite = canWriteInThread(thread)
        binding.messageComposerRow.visibility = if (canWrite) View.VISIBLE else View.GONE
        binding.sendMessageButton.isEnabled = canWrite
        binding.messageInput.isEnabled = canWrite

        // Group settings appear only in the GROUPS section. A GROUP thread opened from CHAT or
        // ARCHIVES shows no member management.
        val isGroupConversation = currentSection == CommunicationSection.GROUPS &&
            thread.threadType == CommunicationThreadType.GROUP
        val canManageGroup = isGroupConversation && canManageGroupMembers(thread)
        val canManageWrite = isGroupConversation && canManageGroupWrite(thread)
        binding.groupSettingsCard.visibility = if (isGroupConversation && isGroupSettingsExpanded) {
            View.VISIBLE
        } else {
            View.GONE
        }
        binding.groupAddMemberRow.visibility = if (canManageGroup) View.VISIBLE else View.GONE
        // This is always submitted. Outside a group conversation both permission flags are false,
        // so members show without management actions.
        memberAdapter.submit(threadMembers, canManageGroup, canManageWrite)
        if (isGroupConversation && isGroupSettingsExpanded) {
            renderAddMemberSpinner()
        }

        binding.selectionActionsRow.visibility =
            if (selectedMessageIds.isEmpty()) View.GONE else View.VISIBLE
        binding.selectionCountText.text =
            getString(R.string.communication_selection_count, selectedMessageIds.size)
    }

    private fun renderDocuments() {
        // Sorting before filtering is fine because filter keeps the newest-first order.
        val docs = documents
            .sortedByDescending { it.sentAt }
            .filter { matchesSearch(it.fileName, it.targetLabel, it.sentAt) }
        documentAdapter.submit(docs)
        binding.documentsEmptyText.visibility = if (docs.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun renderAiSection() {
        val showFolders = aiSelectedSource == AiSource.REPORTS
        binding.aiReportsFieldsContainer.visibility = if (showFolders) View.VISIBLE else View.GONE
        binding.aiPermissionHintText.visibility = if (!canUseAi) View.VISIBLE else View.GONE
        binding.aiAskButton.isEnabled = canUseAi
        binding.aiFolderSpinner.isEnabled = showFolders && aiFolders.isNotEmpty()
        binding.aiFolderEmptyText.visibility =
            if (showFolders && aiFolders.isEmpty()) View.VISIBLE else View.GONE
    }

    private suspend fun loadAiFoldersForYear(force: Boolean) {
        // Folders only apply to the REPORTS source and need AI permission. Otherwise the existing
        // list is left as it is.
        if (!canUseAi || aiSelectedSource != AiSource.REPORTS) {
            return
        }
        // With no parsable year entered, folders for the current calendar year are loaded.
        val year = parseAiYear() ?: Year.now().value
        // Reuse the cached folders when they already belong to the requested year
        if (!force && aiFoldersYear == year && aiFolders.isNotEmpty()) {
            renderAiFolders()
            return
        }

        try {
            aiFolders = communicationRepository.getAiReportFolders(year)
            aiFoldersYear = year
            renderAiFolders()
        } catch (exc: Exception) {
            val message = exc.message ?: ""
            // Any exception whose message contains "401" is treated as an expired session. It
            // returns before the cached folders and year are touched.
            if (message.contains("401")) {
                handleSessionExpired()
                return
            }
            showAiError(resolveAiErrorMessage(message))
            aiFolders = emptyList()
            // Recording the year with an empty list does not block a retry, because the cache
            // check above requires folders.
            aiFoldersYear = year
            renderAiFolders()
        }
    }

    private fun renderAiFolders() {
        // A placeholder entry keeps the spinner from being blank when there are no folders
        val options = if (aiFolders.isEmpty()) listOf("-") else aiFolders
        binding.aiFolderSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            options
        )
        // Disabling the spinner keeps the "-" placeholder from being chosen as a folder.
        binding.aiFolderSpinner.isEnabled = aiFolders.isNotEmpty()
        binding.aiFolderEmptyText.visibility =
            if (aiSelectedSource != AiSource.REPORTS || aiFolders.isNotEmpty()) {
                View.GONE
            } else {
                View.VISIBLE
            }
    }
}
