package com.solbevan.mobile

import androidx.appcompat.app.AppCompatActivity
import com.solbevan.mobile.data.repository.CommunicationRepository
import com.solbevan.mobile.databinding.ActivityCommunicationBinding
import com.solbevan.mobile.domain.model.CommunicationMessage
import com.solbevan.mobile.domain.model.CommunicationThread
import com.solbevan.mobile.domain.model.CommunicationThreadMember
import com.solbevan.mobile.domain.model.CommunicationThreadType
import com.solbevan.mobile.domain.model.CommunicationUser
import com.solbevan.mobile.presentation.communication.CommunicationThreadAdapter
import com.solbevan.mobile.presentation.communication.CommunicationUserAdapter

// This file shows one part of the CommunicationActivity class. This part holds the
// refresh of the thread list that keeps the selected thread, and the rendering of the
// section tabs, the section visibility, the directory list and the thread list.
// Members used here but declared in other parts of the class:
//   private fun canAccessSection(section: CommunicationSection): Boolean
//   fun renderThreadDetail()
//   private fun renderDocuments()
//   private fun renderAiSection()
//   private fun matchesSearch(vararg values: String): Boolean
//   private fun threadMatchesSearch(thread: CommunicationThread): Boolean
//   private fun isThreadDetailOpen(): Boolean
//   private fun clearSelectionMode()
//   private fun canCreateDirect(): Boolean
//   private fun canCreateGroup(): Boolean
class CommunicationActivity : AppCompatActivity() {

    lateinit var communicationRepository: CommunicationRepository

    private enum class CommunicationSection {
        DIRECTORY,
        CHAT,
        GROUPS,
        DOCUMENTS,
        AI,
        ARCHIVES
    }

    private lateinit var binding: ActivityCommunicationBinding

    private var currentUserId: Long = -1L
    private var currentSection: CommunicationSection = CommunicationSection.CHAT
    private var users: List<CommunicationUser> = emptyList()
    private var threads: List<CommunicationThread> = emptyList()
    var selectedThread: CommunicationThread? = null
    var threadMessages: List<CommunicationMessage> = emptyList()
    var threadMembers: List<CommunicationThreadMember> = emptyList()

    private val threadAdapter = CommunicationThreadAdapter { thread ->
        openThread(thread)
    }
    private val userAdapter = CommunicationUserAdapter(
        onCreateDirect = { user -> createOrOpenDirect(user) },
        onDelete = { user -> deleteCommunicationUser(user) }
    )

    /**
     * Reloads threads and keeps the current selection by looking it up by id in the new list. If
     * the selected thread is no longer returned, its messages and members are cleared and
     * selection mode ends, so nothing stays bound to a missing thread.
     */
    suspend fun refreshThreadsAndKeepSelection() {
        val selectedThreadId = selectedThread?.id
        // Newest first, by updatedAt.
        threads = communicationRepository.getThreads().sortedByDescending { it.updatedAt }
        // Matching is by id, not by reference, because the whole list has just been replaced.
        selectedThread = selectedThreadId?.let { id -> threads.firstOrNull { it.id == id } }
        if (selectedThread == null) {
            threadMessages = emptyList()
            threadMembers = emptyList()
            clearSelectionMode()
        }
    }

    /**
     * Redraws every part of the screen from the current state. Hidden sections are rendered too.
     */
    fun renderAll() {
        renderSectionSelection()
        renderSectionVisibility()
        renderDirectory()
        renderThreads()
        renderThreadDetail()
        renderDocuments()
        renderAiSection()
    }

    private fun renderSectionSelection() {
        // The active tab is fully opaque and the others are dimmed to 0.65.
        binding.tabDirectoryButton.alpha = if (currentSection == CommunicationSection.DIRECTORY) 1f else 0.65f
        binding.tabChatButton.alpha = if (currentSection == CommunicationSection.CHAT) 1f else 0.65f
        binding.tabGroupsButton.alpha = if (currentSection == CommunicationSection.GROUPS) 1f else 0.65f
        binding.tabDocumentsButton.alpha = if (currentSection == CommunicationSection.DOCUMENTS) 1f else 0.65f
        binding.tabAiButton.alpha = if (currentSection == CommunicationSection.AI) 1f else 0.65f
        binding.tabArchivesButton.alpha = if (currentSection == CommunicationSection.ARCHIVES) 1f else 0.65f

        binding.sectionDescriptionText.text = when (currentSection) {
            CommunicationSection.DIRECTORY -> getString(R.string.communication_desc_directory)
            CommunicationSection.CHAT -> getString(R.string.communication_desc_chat)
            CommunicationSection.GROUPS -> getString(R.string.communication_desc_groups)
            CommunicationSection.DOCUMENTS -> getString(R.string.communication_desc_documents)
            CommunicationSection.AI -> getString(R.string.communication_desc_ai)
            CommunicationSection.ARCHIVES -> getString(R.string.communication_desc_archives)
        }

        val canOpenArchives = canAccessSection(CommunicationSection.ARCHIVES)
        val showQuickArchive = canOpenArchives && (
            currentSection == CommunicationSection.CHAT ||
                currentSection == CommunicationSection.GROUPS ||
                currentSection == CommunicationSection.ARCHIVES
            )
        // Shown only in CHAT, GROUPS or ARCHIVES, only when archives are accessible, and never
        // while a thread detail is open.
        binding.quickArchiveButton.visibility = if (showQuickArchive && !isThreadDetailOpen()) {
            android.view.View.VISIBLE
        } else {
            android.view.View.GONE
        }
        // In ARCHIVES the same button reads as a way back to discussions.
        binding.quickArchiveButton.text = if (currentSection == CommunicationSection.ARCHIVES) {
            getString(R.string.communication_back_to_discussions)
        } else {
            getString(R.string.communication_tab_archives)
        }
    }

    private fun renderSectionVisibility() {
        val detailOpen = isThreadDetailOpen()
        binding.directorySectionContainer.visibility = if (currentSection == CommunicationSection.DIRECTORY) {
            android.view.View.VISIBLE
        } else {
            android.view.View.GONE
        }
        binding.threadsSectionContainer.visibility = if (currentSection == CommunicationSection.CHAT ||
            currentSection == CommunicationSection.GROUPS ||
            currentSection == CommunicationSection.ARCHIVES
        ) {
            android.view.View.VISIBLE
        } else {
            android.view.View.GONE
        }
        binding.documentsSectionContainer.visibility = if (currentSection == CommunicationSection.DOCUMENTS) {
            android.view.View.VISIBLE
        } else {
            android.view.View.GONE
        }
        binding.aiSectionContainer.visibility = if (currentSection == CommunicationSection.AI) {
            android.view.View.VISIBLE
        } else {
            android.view.View.GONE
        }
        // An open thread detail hides search, description and bottom navigation, and disables
        // pull-to-refresh.
        binding.searchRow.visibility = if (detailOpen) android.view.View.GONE else android.view.View.VISIBLE
        binding.sectionDescriptionText.visibility = if (detailOpen) android.view.View.GONE else android.view.View.VISIBLE
        binding.bottomNavBar.visibility = if (detailOpen) android.view.View.GONE else android.view.View.VISIBLE
        binding.refreshLayout.isEnabled = !detailOpen
        binding.titleText.text = if (detailOpen) {
            // Uses the selected thread's name, or the default title when that name is blank.
            selectedThread?.name?.ifBlank { getString(R.string.communication_title) }
        } else {
            getString(R.string.communication_title)
        }
        // Direct creation is offered only in CHAT, with no thread selected and no detail open.
        binding.createDirectButton.visibility = if (currentSection == CommunicationSection.CHAT && canCreateDirect() && selectedThread == null && !detailOpen) {
            android.view.View.VISIBLE
        } else {
            android.view.View.GONE
        }
        binding.createGroupToggleButton.visibility = if (currentSection == CommunicationSection.GROUPS && canCreateGroup() && selectedThread == null && !detailOpen) {
            android.view.View.VISIBLE
        } else {
            android.view.View.GONE
        }
        // These checks only ever hide the group form. In GROUPS with no detail open, its
        // visibility is left as it was.
        if (currentSection != CommunicationSection.GROUPS) {
            binding.createGroupFormCard.visibility = android.view.View.GONE
        }
        if (detailOpen) {
            binding.createGroupFormCard.visibility = android.view.View.GONE
        }
    }

    private fun renderDirectory() {
        // Leaves out the current user. Before currentUserId is set it is -1L, so only a user with
        // that id would be left out.
        val directoryUsers = users
            .filterNot { it.id == currentUserId }
            .filter { matchesSearch(it.fullName, it.username, it.role) }
        userAdapter.submit(directoryUsers, canCreateDirect())
        // The empty text is shown when the filter or search leaves no users.
        binding.directoryEmptyText.visibility = if (directoryUsers.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE
    }

    private fun renderThreads() {
        val filtered = when (currentSection) {
            // CHAT lists every unarchived thread, groups included, while GROUPS narrows to group
            // threads. DIRECTORY, DOCUMENTS and AI yield no threads.
            CommunicationSection.CHAT -> threads.filterNot { it.isArchived }
            CommunicationSection.GROUPS -> threads.filter { !it.isArchived && it.threadType == CommunicationThreadType.GROUP }
            CommunicationSection.ARCHIVES -> threads.filter { it.isArchived }
            else -> emptyList()
        }.filter { threadMatchesSearch(it) }

        // -1L is passed when no thread is selected.
        threadAdapter.submit(filtered, selectedThread?.id ?: -1L)
        // The empty text is shown when the section filter and the search leave no threads.
        binding.threadsEmptyText.visibility = if (filtered.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE
        binding.threadsEmptyText.text = if (currentSection == CommunicationSection.ARCHIVES) {
            getString(R.string.communication_empty_archives)
        } else {
            getString(R.string.communication_empty_threads)
        }
    }

}
