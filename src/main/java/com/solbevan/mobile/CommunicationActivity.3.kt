package com.solbevan.mobile

import android.widget.Toast
import androidx.annotation.StringRes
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
import com.solbevan.mobile.domain.model.CommunicationUser
import kotlinx.coroutines.launch

class CommunicationActivity : AppCompatActivity() {
    private lateinit var binding: ActivityCommunicationBinding
    private lateinit var authRepository: AuthRepository
    internal lateinit var communicationRepository: CommunicationRepository

    /**
     * -1 marks that no user has been loaded yet.
     */
    private var currentUserId: Long = -1L
    private var access = CommunicationAccess()
    private var canUseAi: Boolean = false
    private var currentSection = CommunicationSection.CHAT
    private var aiSelectedSource = AiSource.REPORTS

    private var users: List<CommunicationUser> = emptyList()
    private var documents: List<CommunicationDocument> = emptyList()
    internal var selectedThread: CommunicationThread? = null
    internal var threadMessages: List<CommunicationMessage> = emptyList()
    internal var threadMembers: List<CommunicationThreadMember> = emptyList()

    private enum class CommunicationSection {
        DIRECTORY,
        CHAT,
        GROUPS,
        DOCUMENTS,
        AI,
        ARCHIVES
    }

    private enum class AiSource(val apiValue: String, @StringRes val labelResId: Int) {
        REPORTS("reports", R.string.communication_ai_source_reports),
        MAINTENANCE("maintenance", R.string.communication_ai_source_maintenance),
        INSTALLATIONS("installations", R.string.communication_ai_source_installations),
        PLANNING("planning", R.string.communication_ai_source_planning)
    }

    private suspend fun initializeAndLoad() {
        setLoading(true)
        // Yangilab bo'lmasa, saqlangan foydalanuvchi ishlatiladi
        val freshOrLocalUser = try {
            // A null refresh result and a thrown refresh both fall back to the stored user, so the
            // screen still opens offline with the last saved profile.
            authRepository.refreshCurrentUser() ?: authRepository.getCurrentUser()
        } catch (e: Exception) {
            authRepository.getCurrentUser()
        }
        if (freshOrLocalUser == null) {
            handleSessionExpired()
            return
        }
        currentUserId = freshOrLocalUser.id
        access = freshOrLocalUser.communicationAccess.normalizedForUserRole(false)
        canUseAi = freshOrLocalUser.permissions.aiAccess
        // Access is checked after the fields are assigned, and a forbidden user closes the screen.
        if (!freshOrLocalUser.canAccessCommunication()) {
            Toast.makeText(
                this,
                getString(R.string.section_forbidden),
                Toast.LENGTH_LONG
            ).show()
            finish()
            return
        }

        applySectionPermissionVisibility()
        // The section must be chosen after access and canUseAi are set, because it is read from
        // them.
        currentSection = firstAccessibleSection()

        refreshCurrentSection()
    }

    private fun firstAccessibleSection(): CommunicationSection {
        if (canAccessSection(CommunicationSection.CHAT)) return CommunicationSection.CHAT
        if (canAccessSection(CommunicationSection.DIRECTORY)) return CommunicationSection.DIRECTORY
        if (canAccessSection(CommunicationSection.GROUPS)) return CommunicationSection.GROUPS
        if (canAccessSection(CommunicationSection.DOCUMENTS)) return CommunicationSection.DOCUMENTS
        if (canAccessSection(CommunicationSection.AI)) return CommunicationSection.AI
        if (canAccessSection(CommunicationSection.ARCHIVES)) return CommunicationSection.ARCHIVES
        // When no section is accessible this still returns CHAT, even though its tab is hidden.
        return CommunicationSection.CHAT
    }

    private fun applySectionPermissionVisibility() {
        binding.tabDirectoryButton.isVisible = canAccessSection(CommunicationSection.DIRECTORY)
        binding.tabChatButton.isVisible = canAccessSection(CommunicationSection.CHAT)
        binding.tabGroupsButton.isVisible = canAccessSection(CommunicationSection.GROUPS)
        binding.tabDocumentsButton.isVisible = canAccessSection(CommunicationSection.DOCUMENTS)
        binding.tabAiButton.isVisible = canAccessSection(CommunicationSection.AI)
        // tabArchivesButton ruxsatdan qat'i nazar har doim yashiriladi
        binding.tabArchivesButton.isVisible = false
    }

    private fun canAccessSection(section: CommunicationSection): Boolean {
        return when (section) {
            CommunicationSection.DIRECTORY -> access.directory
            CommunicationSection.CHAT -> access.chat
            CommunicationSection.GROUPS -> access.groups
            CommunicationSection.DOCUMENTS -> access.documents
            // The AI tab is governed by the user's aiAccess permission, not by the communication
            // access flags.
            CommunicationSection.AI -> canUseAi
            CommunicationSection.ARCHIVES -> access.archives
        }
    }

    private fun switchSection(section: CommunicationSection) {
        if (!canAccessSection(section)) {
            Toast.makeText(this, getString(R.string.section_forbidden), Toast.LENGTH_SHORT).show()
            return
        }
        // The open thread is closed only on a real section change. Tapping the current tab keeps
        // it.
        if (currentSection != section) {
            closeThreadDetail()
        }
        currentSection = section
        clearSelectionMode()
        // Documents and AI have no threads, so any thread state from a chat section is dropped.
        if (section == CommunicationSection.DOCUMENTS || section == CommunicationSection.AI) {
            selectedThread = null
            threadMessages = emptyList()
            threadMembers = emptyList()
            renderThreadDetail()
        }
        renderSectionSelection()
        renderSectionVisibility()
        // The refresh runs asynchronously, so the tab is highlighted before its data arrives.
        lifecycleScope.launch { refreshCurrentSection() }
    }

    internal suspend fun refreshCurrentSection() {
        setLoading(true)
        setError(null)
        try {
            when (currentSection) {
                CommunicationSection.DIRECTORY -> users = communicationRepository.getUsers()
                CommunicationSection.CHAT,
                CommunicationSection.GROUPS,
                CommunicationSection.ARCHIVES -> refreshThreadsAndKeepSelection()
                CommunicationSection.DOCUMENTS -> {
                    documents = communicationRepository.getMyDocuments()
                }
                CommunicationSection.AI -> {
                    if (aiSelectedSource == AiSource.REPORTS) {
                        // Only the REPORTS source preloads folders here. Other AI sources load
                        // nothing on refresh.
                        loadAiFoldersForYear(force = false)
                    }
                }
            }
            // The screen is re-rendered only after a successful load. On failure the old lists
            // stay.
            renderAll()
        } catch (error: Exception) {
            val rawMessage = error.message
            // Shared API errors are handled first and stop here. The finally block still runs, so
            // loading is cleared on this early return too.
            if (handleCommonApiError(rawMessage ?: "")) {
                return
            }
            setError(getString(R.string.operation_failed, rawMessage ?: "-"))
        } finally {
            setLoading(false)
        }
    }

}
