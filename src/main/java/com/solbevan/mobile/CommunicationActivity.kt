/*
 * Runs the messaging screen, which has section tabs, a thread list, an open thread with its
 * messages and group members, a document list and an AI question form. onCreate builds the
 * repositories and wires the views, then a coroutine loads the current user's access rights, picks
 * the first allowed section and fetches that section's data into fields. Every render method
 * redraws from those shared fields: selectedThread, threadMessages, threadMembers,
 * selectedMessageIds and the section lists. Opening a thread loads its messages and members.
 * Rendering the detail starts a once-a-second poll that reloads the messages until the thread is
 * closed, hidden or the activity pauses.
 */
package com.solbevan.mobile

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.PopupMenu
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.repository.AuthRepository
import com.solbevan.mobile.data.repository.CommunicationRepository
import com.solbevan.mobile.databinding.ActivityCommunicationBinding
import com.solbevan.mobile.domain.model.CommunicationAccess
import com.solbevan.mobile.domain.model.CommunicationDocument
import com.solbevan.mobile.domain.model.CommunicationMessage
import com.solbevan.mobile.domain.model.CommunicationThread
import com.solbevan.mobile.domain.model.CommunicationThreadMember
import com.solbevan.mobile.domain.model.CommunicationThreadType
import com.solbevan.mobile.domain.model.CommunicationUser
import com.solbevan.mobile.presentation.communication.CommunicationDocumentAdapter
import com.solbevan.mobile.presentation.communication.CommunicationMemberAdapter
import com.solbevan.mobile.presentation.communication.CommunicationMessageAdapter
import com.solbevan.mobile.presentation.communication.CommunicationThreadAdapter
import com.solbevan.mobile.presentation.communication.CommunicationUserAdapter
import com.solbevan.mobile.presentation.shared.CommunicationMessageNotifier
import com.solbevan.mobile.presentation.shared.SessionManager
import java.text.Normalizer
import java.time.Year
import java.util.LinkedHashSet
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * All state lives in plain fields mutated from lifecycleScope coroutines, which run on the main
 * thread, so render calls can read the fields without locking.
 */
class CommunicationActivity : AppCompatActivity() {

    /**
     * Thread-menu item ids start at 101 so they cannot collide with the message-menu ids 1 to 4.
     */
    companion object {
        /**
         * Intent extra holding the id of a thread to open; only values above zero are taken.
         */
        const val EXTRA_OPEN_THREAD_ID = "extra_open_thread_id"
        private const val THREAD_POLL_INTERVAL_MS = 1_000L
        private const val MENU_EDIT_MESSAGE = 1
        private const val MENU_DELETE_MESSAGE = 2
        private const val MENU_FORWARD_MESSAGE = 3
        private const val MENU_SELECT_MESSAGE = 4
        private const val MENU_THREAD_BACK = 101
        private const val MENU_THREAD_ARCHIVE = 102
        private const val MENU_THREAD_DELETE = 103
        private const val MENU_THREAD_TOGGLE_GROUP_SETTINGS = 104
        private const val MENU_THREAD_TOGGLE_MUTE = 105
    }

    private lateinit var binding: ActivityCommunicationBinding
    private lateinit var sessionManager: SessionManager
    private lateinit var authRepository: AuthRepository
    internal lateinit var communicationRepository: CommunicationRepository
    private lateinit var communicationMessageNotifier: CommunicationMessageNotifier
    /**
     * The polling job and the thread id it polls are kept together, so startThreadPolling can tell
     * whether the running loop already serves the requested thread.
     */
    private var threadPollingJob: Job? = null
    private var activeThreadPollingId: Long? = null

    /**
     * Stays -1 until initializeAndLoad finishes; onNewIntent and onResume test for a value above
     * zero to know whether the first load has completed.
     */
    private var currentUserId: Long = -1L
    /**
     * Starts as a default access object and is replaced with the signed-in user's rights during
     * initializeAndLoad; every canXxx helper reads it.
     */
    private var access = CommunicationAccess()
    private var canUseAi: Boolean = false
    private var currentSection = CommunicationSection.CHAT
    private var searchQuery: String = ""
    private var aiSelectedSource = AiSource.REPORTS
    private var aiFolders: List<String> = emptyList()
    /**
     * The year that aiFolders were loaded for; null forces the next load to fetch again, which is
     * why editing the year field sets it to null.
     */
    private var aiFoldersYear: Int? = null
    private var users: List<CommunicationUser> = emptyList()
    /**
     * Holds the users behind the add-member spinner in the same order as its labels, so a spinner
     * position indexes straight into this list.
     */
    private var addMemberCandidates: List<CommunicationUser> = emptyList()
    private var threads: List<CommunicationThread> = emptyList()
    private var documents: List<CommunicationDocument> = emptyList()
    internal var threadMessages: List<CommunicationMessage> = emptyList()
    /**
     * Set from the launch or new intent and cleared only after openPendingThreadIfNeeded has
     * actually opened the thread.
     */
    private var pendingOpenThreadId: Long? = null

    internal var selectedThread: CommunicationThread? = null

    /**
     * The mute lambda reads communicationMessageNotifier only when the adapter binds a row, which
     * happens after onCreate has assigned the lateinit field.
     */
    private val threadAdapter = CommunicationThreadAdapter(
        onOpenThread = { openThread(it) },
        isThreadMuted = { threadId -> communicationMessageNotifier.isThreadMuted(threadId) }
    )
    /**
     * Each argument is a lambda rather than a value, so the adapter reads the current user, thread
     * type and selection at bind time and a later submit shows the latest state.
     */
    private val messageAdapter = CommunicationMessageAdapter(
        currentUserId = { currentUserId },
        isGroupThread = { selectedThread?.threadType == CommunicationThreadType.GROUP },
        isSelectionMode = { selectedMessageIds.isNotEmpty() },
        selectedIds = { selectedMessageIds },
        onMessageMenu = { anchor, message -> openMessageMenu(anchor, message) },
        onToggleSelection = { toggleMessageSelection(it) }
    )
    private val userAdapter = CommunicationUserAdapter { user -> createDirectConversation(user) }
    private val documentAdapter = CommunicationDocumentAdapter { document -> downloadDocument(document) }
    private val memberAdapter = CommunicationMemberAdapter(
        onCanWriteChanged = { member, canWrite -> changeMemberWritePermission(member, canWrite) },
        onRemoveMember = { member -> removeMember(member) },
        onTransferAdmin = { member -> transferAdmin(member) }
    )

    /**
     * Members of the open group thread; this stays empty for direct threads because openThread
     * only fetches members for GROUP threads.
     */
    internal var threadMembers: List<CommunicationThreadMember> = emptyList()
    /**
     * Set when new messages should bring the list to its end, and consumed by the next
     * renderThreadDetail that has messages to show.
     */
    private var pendingAutoScrollToBottom: Boolean = false
    /**
     * A non-empty set means selection mode is on; the linked set keeps ids in the order they were
     * tapped, and forward and bulk delete send them in that order.
     */
    internal val selectedMessageIds = linkedSetOf<Long>()
    /**
     * Reset to collapsed each time a thread is opened or closed, so group settings never carry
     * over between threads.
     */
    private var isGroupSettingsExpanded: Boolean = false

    /**
     * Each section has one tab; CHAT, GROUPS and ARCHIVES all use the thread list and the thread
     * detail view, each with a different filter.
     */
    private enum class CommunicationSection { DIRECTORY, CHAT, GROUPS, DOCUMENTS, AI, ARCHIVES }

    /**
     * apiValue is the source string sent with an AI query; entry order sets both the spinner label
     * order and the position lookup in onItemSelected.
     */
    private enum class AiSource(val apiValue: String, @StringRes val labelResId: Int) {
        REPORTS("reports", R.string.communication_ai_source_reports),
        MAINTENANCE("maintenance", R.string.communication_ai_source_maintenance),
        INSTALLATIONS("installations", R.string.communication_ai_source_installations),
        PLANNING("planning", R.string.communication_ai_source_planning)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCommunicationBinding.inflate(layoutInflater)
        setContentView(binding.root)

        sessionManager = SessionManager(this)
        // Both repositories share one API service instance
        val service = RemoteApiService()
        authRepository = AuthRepository(api = service, sessionManager = sessionManager)
        communicationRepository = CommunicationRepository(service, sessionManager)
        communicationMessageNotifier = CommunicationMessageNotifier(this, sessionManager)
        // getLongExtra returns -1 when the extra is missing, and takeIf turns that, or any
        // non-positive id, into null.
        pendingOpenThreadId = intent?.getLongExtra(EXTRA_OPEN_THREAD_ID, -1L)?.takeIf { it > 0L }

        setupUi()

        // Back closes an open thread first and leaves the screen only from the list view, the same
        // rule the toolbar back button follows.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (selectedThread != null && binding.threadDetailCard.visibility == View.VISIBLE) {
                        closeThreadDetail()
                    } else {
                        finish()
                    }
                }
            }
        )

        // Opening the pending thread has to wait for initializeAndLoad, because it looks the id up
        // in the threads list that the load fills.
        lifecycleScope.launch {
            initializeAndLoad()
            openPendingThreadIfNeeded()
        }
    }

    /**
     * Before the first load finishes, currentUserId is still -1, so the new id is only stored; the
     * onCreate coroutine reads pendingOpenThreadId after loading and opens it then.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        pendingOpenThreadId = intent.getLongExtra(EXTRA_OPEN_THREAD_ID, -1L).takeIf { it > 0L }
        if (currentUserId > 0L) {
            openPendingThreadIfNeeded()
        }
    }

    /**
     * On the very first resume the user is not loaded yet, so the refresh is skipped and
     * initializeAndLoad does the first fetch.
     */
    override fun onResume() {
        super.onResume()
        lifecycleScope.launch {
            if (currentUserId > 0L) {
                refreshCurrentSection()
            }
        }
    }

    /**
     * Polling is stopped on pause; the refresh in onResume ends in renderThreadDetail, which
     * starts it again if a thread is still shown.
     */
    override fun onPause() {
        stopThreadPolling()
        super.onPause()
    }
    /**
     * Wires every listener and adapter once; the handlers only change fields and call the render,
     * switch or action methods below.
     */
    private fun setupUi() {
        binding.backButton.setOnClickListener {
            if (selectedThread != null && binding.threadDetailCard.visibility == View.VISIBLE) {
                closeThreadDetail()
            } else {
                finish()
            }
        }
        binding.refreshLayout.setOnRefreshListener {
            lifecycleScope.launch { SetupUiRefreshSection(this@CommunicationActivity)() }
        }

        binding.searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Each edit only filters the loaded lists through renderAll; no network request is
            // made while typing.
            override fun afterTextChanged(s: Editable?) {
                searchQuery = s?.toString().orEmpty()
                renderAll()
            }
        })

        // Toggles between the archive list and the chat list, and does nothing for users without
        // archive access, since that tab button is always hidden.
        binding.quickArchiveButton.setOnClickListener {
            if (!canAccessSection(CommunicationSection.ARCHIVES)) {
                return@setOnClickListener
            }
            val target = if (currentSection == CommunicationSection.ARCHIVES) {
                CommunicationSection.CHAT
            } else {
                CommunicationSection.ARCHIVES
            }
            switchSection(target)
        }

        binding.tabDirectoryButton.setOnClickListener { switchSection(CommunicationSection.DIRECTORY) }
        binding.tabChatButton.setOnClickListener { switchSection(CommunicationSection.CHAT) }
        binding.tabGroupsButton.setOnClickListener { switchSection(CommunicationSection.GROUPS) }
        binding.tabDocumentsButton.setOnClickListener { switchSection(CommunicationSection.DOCUMENTS) }
        binding.tabAiButton.setOnClickListener { switchSection(CommunicationSection.AI) }
        binding.tabArchivesButton.setOnClickListener { switchSection(CommunicationSection.ARCHIVES) }

        binding.createDirectButton.setOnClickListener { openCreateDirectDialog() }
        binding.createGroupToggleButton.setOnClickListener { toggleCreateGroupForm() }
        binding.createGroupConfirmButton.setOnClickListener { createGroupConversation() }

        binding.threadActionsMenuButton.setOnClickListener { view -> openThreadActionsMenu(view) }

        binding.sendMessageButton.setOnClickListener { sendMessage() }

        binding.selectionCancelButton.setOnClickListener { clearSelectionMode() }
        binding.selectionDeleteButton.setOnClickListener { deleteSelectedMessages() }
        binding.selectionForwardButton.setOnClickListener { forwardSelectedMessages() }

        binding.addMemberButton.setOnClickListener { addMemberToGroup() }

        binding.aiAskButton.setOnClickListener { submitAiQuestion() }

        binding.directoryRecycler.layoutManager = LinearLayoutManager(this)
        binding.directoryRecycler.adapter = userAdapter
        binding.threadsRecycler.layoutManager = LinearLayoutManager(this)
        binding.threadsRecycler.adapter = threadAdapter
        binding.messagesRecycler.layoutManager = LinearLayoutManager(this)
        binding.messagesRecycler.adapter = messageAdapter
        binding.groupMembersRecycler.layoutManager = LinearLayoutManager(this)
        binding.groupMembersRecycler.adapter = memberAdapter
        binding.documentsRecycler.layoutManager = LinearLayoutManager(this)
        binding.documentsRecycler.adapter = documentAdapter

        // Labels are built from AiSource.entries in declaration order, so a spinner position maps
        // back to the same entry.
        binding.aiSourceSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            AiSource.entries.map { getString(it.labelResId) }
        )
        binding.aiSourceSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // getOrElse falls back to REPORTS if the position is outside the entries list.
                aiSelectedSource = AiSource.entries.getOrElse(position) { AiSource.REPORTS }
                renderAiSection()
                // Folders belong only to the REPORTS source, and they are fetched only while the
                // AI section is on screen.
                if (currentSection == CommunicationSection.AI && aiSelectedSource == AiSource.REPORTS) {
                    lifecycleScope.launch { OnItemSelectedLoadAiFolders(this@CommunicationActivity)() }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        // The year is filled in before the TextWatcher is attached, so this first setText does not
        // clear the cache or start a folder load.
        binding.aiYearInput.setText(Year.now().value.toString())
        binding.aiYearInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // Any change to the year voids the cached folders, so the next load fetches for
                // the new year even if the folder list is non-empty.
                aiFoldersYear = null
                if (currentSection == CommunicationSection.AI && aiSelectedSource == AiSource.REPORTS) {
                    lifecycleScope.launch { SetupUiLoadAiFolders(this@CommunicationActivity)() }
                }
            }
        })
    }
    /**
     * Resolves the user, stores their id, section rights and AI permission, then shows tabs and
     * fetches the first section; it ends early on a missing user or forbidden access.
     */
    private suspend fun initializeAndLoad() {
        setLoading(true)
        // Yangilab bo'lmasa, saqlangan foydalanuvchi ishlatiladi
        val freshOrLocalUser = try {
            authRepository.refreshCurrentUser() ?: authRepository.getCurrentUser()
        } catch (e: Exception) {
            authRepository.getCurrentUser()
        }
        // Neither a refreshed nor a stored user is available, so the session is treated as expired
        // and the screen goes to login.
        if (freshOrLocalUser == null) {
            handleSessionExpired()
            return
        }
        currentUserId = freshOrLocalUser.id
        access = freshOrLocalUser.communicationAccess.normalizedForUserRole(false)
        canUseAi = freshOrLocalUser.permissions.aiAccess
        if (!freshOrLocalUser.canAccessCommunication()) {
            Toast.makeText(
                this,
                getString(R.string.section_forbidden),
                Toast.LENGTH_LONG
            ).show()
            finish()
            return
        }

        // Tab visibility must be set before a section is picked, and firstAccessibleSection then
        // lands on a tab the user can actually see.
        applySectionPermissionVisibility()
        currentSection = firstAccessibleSection()

        refreshCurrentSection()
    }

    /**
     * Checks sections in a fixed preference order; if the user may open none of them it still
     * returns CHAT, whose data fetch can then fail with an error card.
     */
    private fun firstAccessibleSection(): CommunicationSection {
        if (canAccessSection(CommunicationSection.CHAT)) return CommunicationSection.CHAT
        if (canAccessSection(CommunicationSection.DIRECTORY)) return CommunicationSection.DIRECTORY
        if (canAccessSection(CommunicationSection.GROUPS)) return CommunicationSection.GROUPS
        if (canAccessSection(CommunicationSection.DOCUMENTS)) return CommunicationSection.DOCUMENTS
        if (canAccessSection(CommunicationSection.AI)) return CommunicationSection.AI
        if (canAccessSection(CommunicationSection.ARCHIVES)) return CommunicationSection.ARCHIVES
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

    /**
     * Only the AI section is gated by the user's aiAccess permission; every other section comes
     * from the communication access flags.
     */
    private fun canAccessSection(section: CommunicationSection): Boolean {
        return when (section) {
            CommunicationSection.DIRECTORY -> access.directory
            CommunicationSection.CHAT -> access.chat
            CommunicationSection.GROUPS -> access.groups
            CommunicationSection.DOCUMENTS -> access.documents
            CommunicationSection.AI -> canUseAi
            CommunicationSection.ARCHIVES -> access.archives
        }
    }

    /**
     * A forbidden section shows a toast and changes nothing; any other choice clears message
     * selection, redraws tabs and containers, and starts a fetch for the new section.
     */
    private fun switchSection(section: CommunicationSection) {
        if (!canAccessSection(section)) {
            Toast.makeText(this, getString(R.string.section_forbidden), Toast.LENGTH_SHORT).show()
            return
        }
        // Leaving a section closes any open thread; tapping the tab of the current section keeps
        // the thread open.
        if (currentSection != section) {
            closeThreadDetail()
        }
        currentSection = section
        clearSelectionMode()
        // Documents and AI have no thread detail view, so the selection is dropped here even when
        // the section did not change.
        if (section == CommunicationSection.DOCUMENTS || section == CommunicationSection.AI) {
            selectedThread = null
            threadMessages = emptyList()
            threadMembers = emptyList()
            renderThreadDetail()
        }
        renderSectionSelection()
        renderSectionVisibility()
        lifecycleScope.launch { refreshCurrentSection() }
    }

    /**
     * Fetches only the data the current section needs, then redraws everything; errors go through
     * handleCommonApiError first and otherwise appear in the error card.
     */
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
                        loadAiFoldersForYear(force = false)
                    }
                }
            }
            renderAll()
        } catch (error: Exception) {
            val rawMessage = error.message
            // 401 and 403 are handled there; the early return still passes through finally, so the
            // loading spinner is hidden either way.
            if (handleCommonApiError(rawMessage ?: "")) {
                return
            }
            setError(getString(R.string.operation_failed, rawMessage ?: "-"))
        } finally {
            setLoading(false)
        }
    }

    /**
     * Reloads the thread list newest first by updatedAt and swaps selectedThread for the fresh
     * copy, so flags such as isGroupAdmin or canWrite update.
     */
    suspend fun refreshThreadsAndKeepSelection() {
        threads = communicationRepository.getThreads().sortedByDescending { it.updatedAt }
        // Read after the fetch: a thread opened while it ran is the current selection.
        val selectedThreadId = selectedThread?.id
        selectedThread = selectedThreadId?.let { id -> threads.firstOrNull { it.id == id } }
        // The selected thread is missing from the new list, for example after it was deleted, so
        // its messages, members and selection are dropped as well.
        if (selectedThread == null) {
            threadMessages = emptyList()
            threadMembers = emptyList()
            clearSelectionMode()
        }
    }

    /**
     * Redraws the whole screen from fields; the hidden sections are still rendered, which keeps
     * their lists current for the next tab switch.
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

    /**
     * The active tab is drawn fully opaque and the others at 0.65 alpha.
     */
    private fun renderSectionSelection() {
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

        // The quick archive button appears only on the thread-list sections, only for users who
        // may open archives, and never while a thread is open.
        val canOpenArchives = canAccessSection(CommunicationSection.ARCHIVES)
        val showQuickArchive = canOpenArchives && (
            currentSection == CommunicationSection.CHAT ||
                currentSection == CommunicationSection.GROUPS ||
                currentSection == CommunicationSection.ARCHIVES
            )
        binding.quickArchiveButton.visibility = if (showQuickArchive && !isThreadDetailOpen()) {
            android.view.View.VISIBLE
        } else {
            android.view.View.GONE
        }
        binding.quickArchiveButton.text = if (currentSection == CommunicationSection.ARCHIVES) {
            getString(R.string.communication_back_to_discussions)
        } else {
            getString(R.string.communication_tab_archives)
        }
    }

    /**
     * An open thread takes over the screen: search, description, bottom navigation and
     * pull-to-refresh are hidden and the title shows the thread name.
     */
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
        binding.searchRow.visibility = if (detailOpen) android.view.View.GONE else android.view.View.VISIBLE
        binding.sectionDescriptionText.visibility = if (detailOpen) android.view.View.GONE else android.view.View.VISIBLE
        binding.bottomNavBar.visibility = if (detailOpen) android.view.View.GONE else android.view.View.VISIBLE
        binding.refreshLayout.isEnabled = !detailOpen
        binding.titleText.text = if (detailOpen) {
            // A thread with a blank name falls back to the generic screen title.
            selectedThread?.name?.ifBlank { getString(R.string.communication_title) }
        } else {
            getString(R.string.communication_title)
        }
        // The create buttons appear only on their own section's list, with nothing selected, and
        // only for users holding the matching create right.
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
        // The group form closes when leaving GROUPS or opening a thread, so it never shows over
        // another section.
        if (currentSection != CommunicationSection.GROUPS) {
            binding.createGroupFormCard.visibility = android.view.View.GONE
        }
        if (detailOpen) {
            binding.createGroupFormCard.visibility = android.view.View.GONE
        }
    }

    /**
     * The signed-in user is left out of the directory, so it never offers a conversation with
     * oneself.
     */
    private fun renderDirectory() {
        val directoryUsers = users
            .filterNot { it.id == currentUserId }
            .filter { matchesSearch(it.fullName, it.username, it.role) }
        userAdapter.submit(directoryUsers, canCreateDirect())
        binding.directoryEmptyText.visibility = if (directoryUsers.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE
    }

    /**
     * CHAT lists every non-archived thread including groups, GROUPS lists only non-archived group
     * threads, and ARCHIVES lists only archived ones; the search filter runs after that.
     */
    private fun renderThreads() {
        val filtered = when (currentSection) {
            CommunicationSection.CHAT -> threads.filterNot { it.isArchived }
            CommunicationSection.GROUPS -> threads.filter { !it.isArchived && it.threadType == CommunicationThreadType.GROUP }
            CommunicationSection.ARCHIVES -> threads.filter { it.isArchived }
            else -> emptyList()
        }.filter { threadMatchesSearch(it) }

        // -1 is passed as the selected id when no thread is open, since thread ids in this screen
        // are positive.
        threadAdapter.submit(filtered, selectedThread?.id ?: -1L)
        binding.threadsEmptyText.visibility = if (filtered.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE
        binding.threadsEmptyText.text = if (currentSection == CommunicationSection.ARCHIVES) {
            getString(R.string.communication_empty_archives)
        } else {
            getString(R.string.communication_empty_threads)
        }
    }

    /**
     * Besides drawing the open thread, this is the point that starts and stops polling, so any
     * render that hides the detail also ends the poll.
     */
    internal fun renderThreadDetail() {
        val thread = selectedThread
        val showThreadDetail = thread != null && when (currentSection) {
            CommunicationSection.CHAT,
            CommunicationSection.GROUPS,
            CommunicationSection.ARCHIVES -> true
            else -> false
        }

        binding.threadDetailCard.visibility = if (showThreadDetail) View.VISIBLE else View.GONE
        binding.threadsRecycler.visibility = if (showThreadDetail) View.GONE else View.VISIBLE
        if (showThreadDetail) {
            binding.threadsEmptyText.visibility = View.GONE
        }

        // No thread is shown in this section, so a pending scroll is dropped and polling stops.
        if (!showThreadDetail || thread == null) {
            pendingAutoScrollToBottom = false
            stopThreadPolling()
            return
        }

        binding.threadDetailTitleText.text = thread.name
        // The thread name is already shown in the toolbar title by renderSectionVisibility, so the
        // card's own title view stays hidden.
        binding.threadDetailTitleText.visibility = View.GONE
        binding.threadActionsMenuButton.visibility = View.VISIBLE

        val sortedMessages = threadMessages.sortedWith(ThreadDetailComparator())
        messageAdapter.submit(sortedMessages)
        // threadMessages and sortedMessages hold the same elements, so checking either for
        // emptiness gives the same result.
        binding.messagesEmptyText.visibility =
            if (threadMessages.isEmpty()) View.VISIBLE else View.GONE
        // The scroll request is used once: it is cleared after this render whether or not a scroll
        // happened.
        if (pendingAutoScrollToBottom && sortedMessages.isNotEmpty()) {
            scrollMessagesToBottom()
        }
        pendingAutoScrollToBottom = false

        // Safe to call on every render; startThreadPolling returns at once when a loop for this
        // thread is already running.
        startThreadPolling(thread.id)

        val canWrite = canWriteInThread(thread)
        binding.messageComposerRow.visibility = if (canWrite) View.VISIBLE else View.GONE
        binding.sendMessageButton.isEnabled = canWrite
        binding.messageInput.isEnabled = canWrite

        // Group settings belong to the GROUPS section only, so a group thread opened from CHAT or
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
        memberAdapter.submit(threadMembers, canManageGroup, canManageWrite)
        // The candidate spinner is rebuilt only while the settings card is visible, so
        // addMemberCandidates reflects the latest members before an add.
        if (isGroupConversation && isGroupSettingsExpanded) {
            renderAddMemberSpinner()
        }

        binding.selectionActionsRow.visibility =
            if (selectedMessageIds.isEmpty()) View.GONE else View.VISIBLE
        binding.selectionCountText.text =
            getString(R.string.communication_selection_count, selectedMessageIds.size)
    }

    /**
     * Newest documents come first, and the search matches file name, target label or the sent date
     * text.
     */
    private fun renderDocuments() {
        val docs = documents
            .sortedByDescending { it.sentAt }
            .filter { matchesSearch(it.fileName, it.targetLabel, it.sentAt) }
        documentAdapter.submit(docs)
        binding.documentsEmptyText.visibility = if (docs.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * The folder fields appear only for REPORTS; without AI permission the hint is shown and the
     * ask button is disabled.
     */
    private fun renderAiSection() {
        val showFolders = aiSelectedSource == AiSource.REPORTS
        binding.aiReportsFieldsContainer.visibility = if (showFolders) View.VISIBLE else View.GONE
        binding.aiPermissionHintText.visibility = if (!canUseAi) View.VISIBLE else View.GONE
        binding.aiAskButton.isEnabled = canUseAi
        binding.aiFolderSpinner.isEnabled = showFolders && aiFolders.isNotEmpty()
        binding.aiFolderEmptyText.visibility =
            if (showFolders && aiFolders.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Loads report folders for the typed year; it does nothing without AI permission or for a
     * source other than REPORTS.
     */
    internal suspend fun loadAiFoldersForYear(force: Boolean) {
        if (!canUseAi || aiSelectedSource != AiSource.REPORTS) {
            return
        }
        // A non-numeric year field falls back to the current year; parseAiYear clamps numeric
        // input to the range 2000 to 2100.
        val year = parseAiYear() ?: Year.now().value
        // Reuse the cached folders when they already belong to the requested year
        if (!force && aiFoldersYear == year && aiFolders.isNotEmpty()) {
            renderAiFolders()
            return
        }

        // On any failure other than 401 the folders are emptied and the year recorded; the cache
        // check above needs a non-empty list, so the next call fetches again.
        try {
            aiFolders = communicationRepository.getAiReportFolders(year)
            aiFoldersYear = year
            renderAiFolders()
        } catch (exc: Exception) {
            val message = exc.message ?: ""
            if (message.contains("401")) {
                handleSessionExpired()
                return
            }
            showAiError(resolveAiErrorMessage(message))
            aiFolders = emptyList()
            aiFoldersYear = year
            renderAiFolders()
        }
    }

    /**
     * The adapter is rebuilt each time, so the spinner returns to position 0.
     */
    private fun renderAiFolders() {
        // A placeholder entry keeps the spinner from being blank when there are no folders
        val options = if (aiFolders.isEmpty()) listOf("-") else aiFolders
        binding.aiFolderSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            options
        )
        binding.aiFolderSpinner.isEnabled = aiFolders.isNotEmpty()
        binding.aiFolderEmptyText.visibility =
            if (aiSelectedSource != AiSource.REPORTS || aiFolders.isNotEmpty()) {
                View.GONE
            } else {
                View.VISIBLE
            }
    }
    /**
     * A blank normalized query matches everything; otherwise a match needs at least one value
     * whose normalized form contains the query, and null values count as empty.
     */
    private fun matchesSearch(vararg values: String?): Boolean {
        val query = normalizeForSearch(searchQuery)
        if (query.isBlank()) return true
        return values.any { value -> normalizeForSearch(value.orEmpty()).contains(query) }
    }

    /**
     * A thread matches on its name, its type enum name such as GROUP, its member labels joined by
     * spaces, or the body of its last message.
     */
    private fun threadMatchesSearch(thread: CommunicationThread): Boolean {
        val membersLabel = thread.members.joinToString(" ", transform = ThreadMemberLabel)
        val messagePreview = thread.lastMessage?.body.orEmpty()
        return matchesSearch(
            thread.name,
            thread.threadType.name,
            membersLabel,
            messagePreview
        )
    }

    // Strips diacritics so that accented and plain spellings match.
    private fun normalizeForSearch(value: String): String {
        // NFD splits an accented letter into a base letter and a combining mark, the \p{Mn} regex
        // removes the marks, and lowercase with Locale.ROOT keeps the result locale-independent;
        // "Café " becomes "cafe".
        val normalized = Normalizer.normalize(value, Normalizer.Form.NFD)
        return normalized
            .replace("\\p{Mn}+".toRegex(), "")
            .trim()
            .lowercase(Locale.ROOT)
    }

    /**
     * This must agree with showThreadDetail in renderThreadDetail; the polling loop and the layout
     * both rely on it.
     */
    private fun isThreadDetailOpen(): Boolean {
        return selectedThread != null && (currentSection == CommunicationSection.CHAT ||
            currentSection == CommunicationSection.GROUPS ||
            currentSection == CommunicationSection.ARCHIVES)
    }

    /**
     * Clears every piece of open-thread state, including selection and the settings toggle, and
     * then redraws; stopping polling first keeps the loop from reloading a thread that is being
     * closed.
     */
    private fun closeThreadDetail() {
        stopThreadPolling()
        selectedThread = null
        threadMessages = emptyList()
        threadMembers = emptyList()
        pendingAutoScrollToBottom = false
        isGroupSettingsExpanded = false
        selectedMessageIds.clear()
        renderAll()
    }

    private fun openPendingThreadIfNeeded() {
        val threadId = pendingOpenThreadId ?: return
        // If the thread is missing from the loaded list, the method returns now and tries again
        // only from the coroutine below.
        val target = threads.firstOrNull { it.id == threadId } ?: run {
            // The thread may be newer than the loaded list, so the list is reloaded once and the
            // open is retried only if the thread is then present.
            lifecycleScope.launch {
                runCatching { refreshThreadsAndKeepSelection() }
                // The retry also needs the pending id to be unchanged, so a newer intent arriving
                // during the reload is not overridden.
                if (pendingOpenThreadId == threadId && threads.any { it.id == threadId }) {
                    openPendingThreadIfNeeded()
                }
            }
            return
        }
        // The section is chosen so the thread is visible there: archived threads go to ARCHIVES,
        // group threads to GROUPS and all others to CHAT.
        currentSection = when {
            target.isArchived -> CommunicationSection.ARCHIVES
            target.threadType == CommunicationThreadType.GROUP -> CommunicationSection.GROUPS
            else -> CommunicationSection.CHAT
        }
        renderAll()
        openThread(target)
        pendingOpenThreadId = null
    }

    /**
     * Checks permission, a non-blank question and, for REPORTS, a year and a folder, then sends
     * the query in a coroutine and shows the answer or an error.
     */
    private fun submitAiQuestion() {
        if (!canUseAi) {
            showAiError(getString(R.string.communication_ai_error_forbidden))
            return
        }

        val query = binding.aiQuestionInput.text?.toString().orEmpty().trim()
        if (query.isBlank()) {
            showAiError(getString(R.string.communication_ai_question_required))
            return
        }

        val source = aiSelectedSource.apiValue
        // Year and folder are sent only for REPORTS; other sources pass null for both.
        val year = if (aiSelectedSource == AiSource.REPORTS) parseAiYear() else null
        val folder = if (aiSelectedSource == AiSource.REPORTS) {
            // The folder is read by spinner position from aiFolders, so the "-" placeholder gives
            // null here and is treated as blank.
            aiFolders.getOrNull(binding.aiFolderSpinner.selectedItemPosition)?.trim().orEmpty()
        } else {
            null
        }

        if (aiSelectedSource == AiSource.REPORTS && (year == null || folder.isNullOrBlank())) {
            showAiError(getString(R.string.communication_ai_reports_requirements))
            return
        }

        // The ask button stays disabled while a query runs, which stops a second query from being
        // sent before the first one returns.
        binding.aiQueryProgress.visibility = View.VISIBLE
        binding.aiAskButton.isEnabled = false
        binding.aiErrorText.visibility = View.GONE

        lifecycleScope.launch {
            try {
                val response = communicationRepository.queryAi(
                    source,
                    query,
                    year,
                    folder
                )
                binding.aiResponseText.text = getString(
                    R.string.communication_ai_answer_prefix,
                    response.ifBlank { "-" }
                )
                binding.aiErrorText.visibility = View.GONE
            } catch (error: Exception) {
                val message = error.message.orEmpty()
                // An unauthorized response means the session is no longer valid.
                if (message.contains("401")) {
                    handleSessionExpired()
                } else {
                    showAiError(resolveAiErrorMessage(message))
                }
            } finally {
                binding.aiQueryProgress.visibility = View.GONE
                // The button is re-enabled only if the user still has AI permission.
                binding.aiAskButton.isEnabled = canUseAi
            }
        }
    }

    /**
     * Returns null for empty or non-numeric text and clamps numbers to 2000 to 2100: "1990" gives
     * 2000, "2500" gives 2100 and "abc" gives null.
     */
    private fun parseAiYear(): Int? {
        val raw = binding.aiYearInput.text?.toString().orEmpty()
        val parsed = raw.trim().toIntOrNull() ?: return null
        return parsed.coerceIn(2000, 2100)
    }

    /**
     * Picks a message by searching the exception text for status codes; "HTTP 404" maps to the
     * not-found string, and text with no known code is shown inside the generic message.
     */
    private fun resolveAiErrorMessage(message: String): String {
        return when {
            message.contains("403") -> getString(R.string.communication_ai_error_forbidden)
            message.contains("404") -> getString(R.string.communication_ai_error_not_found)
            message.contains("500") -> getString(R.string.communication_ai_error_server)
            else -> getString(R.string.communication_ai_error_generic, message.ifBlank { "-" })
        }
    }

    /**
     * Passing a blank message hides the error text.
     */
    private fun showAiError(message: String) {
        binding.aiErrorText.text = message
        binding.aiErrorText.visibility = if (message.isBlank()) View.GONE else View.VISIBLE
    }

    /**
     * Selects the thread at once, then loads its messages, and its members if it is a group, in a
     * coroutine; callers also use it to reload the open thread after member changes.
     */
    fun openThread(thread: CommunicationThread) {
        selectedThread = thread
        isGroupSettingsExpanded = false
        clearSelectionMode()
        lifecycleScope.launch {
            setLoading(true)
            try {
                // Messages are kept in ascending id order here and in every other path that stores
                // threadMessages.
                val loadedMessages = communicationRepository.getMessages(thread.id).sortedBy { it.id }
                val loadedMembers = if (thread.threadType == CommunicationThreadType.GROUP) {
                    communicationRepository.getThreadMembers(thread.id)
                } else {
                    emptyList()
                }
                // Another thread was selected while this one loaded, so this result is dropped.
                if (selectedThread?.id != thread.id) return@launch
                val previousMessages = threadMessages.sortedBy { it.id }
                threadMessages = loadedMessages
                // With force set, any non-empty message list scrolls to the bottom when the thread
                // is opened.
                pendingAutoScrollToBottom = shouldAutoScrollToBottom(
                    previousMessages = previousMessages,
                    nextMessages = threadMessages,
                    force = true
                )
                threadMembers = loadedMembers
                // Reloading the thread list also refreshes the selected thread's flags before the
                // detail is drawn.
                refreshThreadsAndKeepSelection()
                renderAll()
            } catch (e: Exception) {
                if (!handleCommonApiError(e.message.orEmpty())) {
                    setError(getString(R.string.operation_failed, e.message ?: "-"))
                }
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * Quietly does nothing without an open thread, without write permission or for a blank body;
     * on success the returned message is shown at once.
     */
    private fun sendMessage() {
        val thread = selectedThread ?: return
        if (!canWriteInThread(thread)) return
        val body = binding.messageInput.text?.toString().orEmpty().trim()
        if (body.isBlank()) return

        lifecycleScope.launch {
            try {
                val previousMessages = threadMessages.sortedBy { it.id }
                val sent = communicationRepository.sendMessage(thread.id, body)
                binding.messageInput.setText("")
                // distinctBy drops the sent message if a poll already added it, so it never shows
                // twice.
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
        // Item ids must match the branches of the click listener; the order argument
        // puts Back first and Delete last.
        popup.menu.add(0, MENU_THREAD_BACK, 1, getString(R.string.back))
        val muteLabel = if (communicationMessageNotifier.isThreadMuted(thread.id)) {
            getString(R.string.communication_thread_unmute)
        } else {
            getString(R.string.communication_thread_mute)
        }
        popup.menu.add(0, MENU_THREAD_TOGGLE_MUTE, 2, muteLabel)
        if (currentSection == CommunicationSection.GROUPS &&
            thread.threadType == CommunicationThreadType.GROUP &&
            (canManageGroupMembers(thread) || canManageGroupWrite(thread))
        ) {
            val settingsLabel = if (isGroupSettingsExpanded) {
                getString(R.string.communication_group_settings_hide)
            } else {
                getString(R.string.communication_group_settings_show)
            }
            popup.menu.add(0, MENU_THREAD_TOGGLE_GROUP_SETTINGS, 3, settingsLabel)
        }
        if (canArchiveThread(thread)) {
            val archiveLabel = if (thread.isArchived) {
                getString(R.string.communication_restore_thread)
            } else {
                getString(R.string.communication_archive_thread)
            }
            popup.menu.add(0, MENU_THREAD_ARCHIVE, 4, archiveLabel)
        }
        if (canDeleteThread(thread)) {
            popup.menu.add(0, MENU_THREAD_DELETE, 5, getString(R.string.communication_delete_thread))
        }
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                MENU_THREAD_BACK -> {
                    closeThreadDetail()
                    true
                }

                MENU_THREAD_ARCHIVE -> {
                    archiveCurrentThread()
                    true
                }

                MENU_THREAD_DELETE -> {
                    deleteCurrentThread()
                    true
                }

                MENU_THREAD_TOGGLE_GROUP_SETTINGS -> {
                    isGroupSettingsExpanded = !isGroupSettingsExpanded
                    renderThreadDetail()
                    true
                }

                MENU_THREAD_TOGGLE_MUTE -> {
                    toggleThreadMute(thread)
                    true
                }

                else -> false
            }
        }
        popup.show()
    }

    private fun toggleThreadMute(thread: CommunicationThread) {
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
    /**
     * Adds only the actions the user may perform, using an order counter so they appear in the
     * order added; when no action is allowed, no menu is shown.
     */
    private fun openMessageMenu(anchor: View, message: CommunicationMessage) {
        val popup = PopupMenu(this, anchor)
        var didAdd = false
        var order = 1
        val canEdit = canEditMessage(message)
        val canDelete = canDeleteMessage(message)
        val canForward = canForwardMessage()
        val canSelect = canUseMultiSelection()
        if (canEdit) {
            // Item ids 1 to 4 are the values that onMessageMenuItemSelected switches on; they
            // equal the MENU_*_MESSAGE constants.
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
        if (!didAdd) return
        popup.setOnMenuItemClickListener { item -> onMessageMenuItemSelected(item, message) }
        popup.show()
    }

    /**
     * Returns true for the four known ids so the popup treats the click as consumed, and false for
     * any other id.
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

    /**
     * Opens a dialog prefilled with the message text; saving blank text only closes the dialog.
     */
    private fun editMessage(message: CommunicationMessage) {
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
                if (updated.isBlank()) return@setPositiveButton
                lifecycleScope.launch {
                    try {
                        communicationRepository.patchMessage(message.id, updated)
                        // This path reloads the thread list but not threadMessages; the edited
                        // text appears when refreshOpenedThreadMessages next fetches a list that
                        // differs.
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
     * Asks for confirmation before deleting; as with editing, the message list itself changes on
     * the next message fetch.
     */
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
     * Adds or removes one message id, and does nothing without the multi-select right; the
     * selection bar is redrawn through renderThreadDetail.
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
     * No-op when nothing is selected, so the many callers that reset selection do not cause extra
     * renders.
     */
    private fun clearSelectionMode() {
        if (selectedMessageIds.isEmpty()) return
        selectedMessageIds.clear()
        renderThreadDetail()
    }

    /**
     * Deletes are sent one by one; the first failure stops the loop and keeps the selection,
     * because the set is cleared only after every delete has succeeded.
     */
    private fun deleteSelectedMessages() {
        if (selectedMessageIds.isEmpty()) return
        if (!canDeleteSelectedMessages()) return
        // The ids are copied before launching, so taps during the deletes cannot change the list
        // being processed.
        val ids = selectedMessageIds.toList()
        lifecycleScope.launch {
            try {
                ids.forEach { communicationRepository.deleteMessage(it) }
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
        forwardMessages(selectedMessageIds.toList())
    }

    /**
     * Offers every non-archived thread except the open one, sorted by name; the dialog's index
     * selects from the same targets list.
     */
    private fun forwardMessages(messageIds: List<Long>) {
        if (messageIds.isEmpty() || !canForwardMessage()) return
        val targets = threads
            .filterNot { selectedThread?.id == it.id }
            .filterNot { it.isArchived }
            .sortedBy { it.name }
        if (targets.isEmpty()) {
            Toast.makeText(this, getString(R.string.communication_no_forward_target), Toast.LENGTH_SHORT).show()
            return
        }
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

    /**
     * Archives without confirmation; clearing selectedThread before the redraw closes the detail,
     * which also stops polling.
     */
    private fun archiveCurrentThread() {
        val thread = selectedThread ?: return
        if (!canArchiveThread(thread)) return
        lifecycleScope.launch {
            try {
                communicationRepository.archiveThread(thread.id)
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

    /**
     * Asks for confirmation, then clears the open thread the same way archiving does.
     */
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

    /**
     * Lists every other user sorted by full name; the tapped index selects from the same
     * candidates list.
     */
    private fun openCreateDirectDialog() {
        if (!canCreateDirect()) return
        val candidates = users.filter { it.id != currentUserId }.sortedBy { it.fullName }
        if (candidates.isEmpty()) {
            Toast.makeText(this, getString(R.string.communication_empty_directory), Toast.LENGTH_SHORT).show()
            return
        }
        val labels = candidates.map { "${it.fullName} (${it.username})" }.toTypedArray()
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.communication_create_direct)
            .setItems(labels) { _, which ->
                createDirectConversation(candidates[which])
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Creates or fetches the direct thread, switches to CHAT and opens it; the copy from the
     * reloaded list is preferred, and the returned thread is used if the list does not contain it.
     */
    private fun createDirectConversation(user: CommunicationUser) {
        if (!canCreateDirect()) return
        lifecycleScope.launch {
            try {
                val created = communicationRepository.createDirectThread(user.id)
                refreshThreadsAndKeepSelection()
                currentSection = CommunicationSection.CHAT
                selectedThread = threads.firstOrNull { it.id == created.id } ?: created
                renderAll()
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
    /**
     * The member checkboxes are rebuilt only when the form opens, so each opening starts with
     * nothing checked.
     */
    private fun toggleCreateGroupForm() {
        if (!canCreateGroup()) return
        val isVisible = binding.createGroupFormCard.visibility == View.VISIBLE
        binding.createGroupFormCard.visibility = if (isVisible) View.GONE else View.VISIBLE
        if (!isVisible) {
            renderCreateGroupMembers()
        }
    }

    /**
     * Each checkbox's tag holds the user id as a Long, which createGroupConversation reads back.
     */
    private fun renderCreateGroupMembers() {
        binding.createGroupMembersContainer.removeAllViews()
        users.filter { it.id != currentUserId }
            .sortedBy { it.fullName }
            .forEach { user ->
                this.binding.createGroupMembersContainer.addView(
                    MaterialCheckBox(this).apply {
                        text = "${user.fullName} (${user.username})"
                        tag = user.id
                    }
                )
            }
    }

    /**
     * Needs a non-blank name and at least one checked member, and shows a toast for whichever is
     * missing first.
     */
    private fun createGroupConversation() {
        if (!canCreateGroup()) return
        val groupName = binding.createGroupNameInput.text?.toString().orEmpty().trim()
        if (groupName.isBlank()) {
            Toast.makeText(this, getString(R.string.communication_group_name_required), Toast.LENGTH_SHORT).show()
            return
        }
        val memberIds = mutableListOf<Long>()
        for (index in 0 until binding.createGroupMembersContainer.childCount) {
            val child = binding.createGroupMembersContainer.getChildAt(index)
            if (child is MaterialCheckBox && child.isChecked) {
                (child.tag as? Long)?.let(memberIds::add)
            }
        }
        if (memberIds.isEmpty()) {
            Toast.makeText(this, getString(R.string.communication_group_members_required), Toast.LENGTH_SHORT).show()
            return
        }
        lifecycleScope.launch {
            try {
                val thread = communicationRepository.createGroupThread(groupName, memberIds)
                binding.createGroupNameInput.setText("")
                binding.createGroupFormCard.visibility = View.GONE
                refreshThreadsAndKeepSelection()
                currentSection = CommunicationSection.GROUPS
                // As with direct threads, the reloaded copy is preferred over the returned one
                // before the thread is opened in GROUPS.
                selectedThread = threads.find { it.id == thread.id } ?: thread
                renderAll()
                openThread(selectedThread ?: thread)
            } catch (ex: Exception) {
                Toast.makeText(
                    this@CommunicationActivity,
                    getString(R.string.operation_failed, ex.message ?: "-"),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Offers users who are neither members nor the current user; labels and addMemberCandidates
     * are built from the same sorted list, so positions line up.
     */
    private fun renderAddMemberSpinner() {
        val thread = selectedThread ?: return
        if (thread.threadType != CommunicationThreadType.GROUP) return
        val existingIds = threadMembers.map { it.userId }.toSet()
        val candidates = users
            .filter { it.id !in existingIds && it.id != currentUserId }
            .sortedBy { it.fullName }
        binding.addMemberSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            candidates.map { "${it.fullName} (${it.username})" }
        )
        addMemberCandidates = candidates
    }

    private fun addMemberToGroup() {
        val thread = selectedThread ?: return
        if (!canManageGroupMembers(thread)) return
        // An empty spinner has no valid position, so getOrNull returns null and nothing is sent.
        val candidate = addMemberCandidates.getOrNull(binding.addMemberSpinner.selectedItemPosition) ?: return
        lifecycleScope.launch {
            try {
                communicationRepository.addThreadMember(thread.id, candidate.id, true)
                // openThread reloads the member list, which drops the new member from the
                // candidates on the next render.
                openThread(thread)
            } catch (ex: Exception) {
                Toast.makeText(
                    this@CommunicationActivity,
                    getString(R.string.operation_failed, ex.message ?: "-"),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Sends the new write flag for one member and then reloads the thread so the member list shows
     * the server's state.
     */
    private fun changeMemberWritePermission(member: CommunicationThreadMember, allowed: Boolean) {
        val thread = selectedThread ?: return
        if (!canManageGroupWrite(thread)) return
        lifecycleScope.launch {
            try {
                communicationRepository.patchThreadMember(thread.id, member.userId, allowed)
                openThread(thread)
            } catch (ex: Exception) {
                Toast.makeText(
                    this@CommunicationActivity,
                    getString(R.string.operation_failed, ex.message ?: "-"),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
    /**
     * Removes one member and then reloads the thread through openThread.
     */
    private fun removeMember(member: CommunicationThreadMember) {
        val currentThread = selectedThread ?: return
        if (!canManageGroupMembers(currentThread)) return
        lifecycleScope.launch {
            try {
                communicationRepository.removeThreadMember(currentThread.id, member.userId)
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

    /**
     * Needs member-management rights and refuses the current user as target; the change is made
     * only after confirmation.
     */
    private fun transferAdmin(member: CommunicationThreadMember) {
        val currentThread = selectedThread ?: return
        if (!canManageGroupMembers(currentThread) || member.userId == currentUserId) return
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.communication_transfer_admin)
            .setMessage(getString(R.string.communication_transfer_admin_confirm, member.fullName))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.communication_transfer_admin) { _, _ ->
                lifecycleScope.launch {
                    try {
                        communicationRepository.transferGroupAdmin(currentThread.id, member.userId)
                        // The reloaded thread is no longer administered by this user, so the
                        // member management hides.
                        refreshThreadsAndKeepSelection()
                        renderAll()
                    } catch (exception: Exception) {
                        Toast.makeText(
                            this@CommunicationActivity,
                            getString(R.string.operation_failed, exception.message ?: "-"),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
            .show()
    }

    /**
     * Hands the download to the system DownloadManager with a bearer token header; documents
     * without an attachment id are ignored.
     */
    private fun downloadDocument(document: CommunicationDocument) {
        val attachmentId = document.attachmentId ?: return
        val token = sessionManager.getAuthToken()
        // A blank token only shows the session-expired toast here; it does not log out or leave
        // the screen.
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

    /**
     * Writing needs the thread's own canWrite flag plus chat or groups access; either section
     * right is enough for any thread type.
     */
    private fun canWriteInThread(thread: CommunicationThread): Boolean {
        if (!thread.canWrite) return false
        return access.chat || access.groups
    }

    /**
     * A group admin may archive or delete their thread even without the global archive or delete
     * right.
     */
    private fun canArchiveThread(thread: CommunicationThread): Boolean {
        return access.archiveThreads || thread.isGroupAdmin
    }

    private fun canDeleteThread(thread: CommunicationThread): Boolean {
        return access.deleteThreads || thread.isGroupAdmin
    }

    /**
     * Managing members needs all three: a group thread, admin status in it, and the
     * manageGroupMembers right.
     */
    private fun canManageGroupMembers(thread: CommunicationThread): Boolean {
        return thread.threadType == CommunicationThreadType.GROUP && thread.isGroupAdmin && access.manageGroupMembers
    }

    private fun canManageGroupWrite(thread: CommunicationThread): Boolean {
        return thread.threadType == CommunicationThreadType.GROUP && thread.isGroupAdmin && access.manageGroupWrite
    }

    /**
     * Only the sender may edit, and deleted messages are never editable.
     */
    private fun canEditMessage(message: CommunicationMessage): Boolean {
        if (message.isDeleted) return false
        return access.editOwnMessages && message.sender.id == currentUserId
    }

    /**
     * deleteAnyMessage allows every message; otherwise only the sender's own messages can be
     * deleted.
     */
    private fun canDeleteMessage(message: CommunicationMessage): Boolean {
        if (access.deleteAnyMessage) return true
        return access.deleteOwnMessages && message.sender.id == currentUserId
    }

    private fun canForwardMessage(): Boolean = access.forwardMessages

    private fun canUseMultiSelection(): Boolean = access.multiSelectMessages

    /**
     * Bulk delete only checks that the user has some delete right; it does not look at who sent
     * the selected messages.
     */
    private fun canDeleteSelectedMessages(): Boolean {
        return access.deleteAnyMessage || access.deleteOwnMessages
    }


    /**
     * Starts a loop that waits a second, then reloads the open thread's messages, for as long as
     * this job is active and this thread is still selected and visible.
     */
    private fun startThreadPolling(threadId: Long) {
        // Returns early when a live loop already polls this thread, so frequent renders do not
        // restart the one-second wait.
        if (threadPollingJob?.isActive == true && activeThreadPollingId == threadId) return
        stopThreadPolling()
        activeThreadPollingId = threadId
        threadPollingJob = lifecycleScope.launch {
            while (isActive && activeThreadPollingId == threadId && selectedThread?.id == threadId && isThreadDetailOpen()) {
                // The wait comes before the first fetch because openThread has just loaded the
                // messages.
                delay(1000)
                try {
                    refreshOpenedThreadMessages(threadId)
                } catch (exception: Exception) {
                    val message = exception.message.orEmpty()
                    // 401 and 403 end the loop after being handled; any other error is ignored and
                    // tried again on the next tick.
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

    /**
     * Reloads the messages only if threadId is still the selected thread, and redraws only when
     * the sorted list differs from the current one by list equality.
     */
    private suspend fun refreshOpenedThreadMessages(threadId: Long) {
        val current = selectedThread ?: return
        if (current.id != threadId) return
        val previous = threadMessages.sortedBy { it.id }
        val latest = communicationRepository.getMessages(threadId).sortedBy { it.id }
        if (latest == previous) return
        threadMessages = latest
        // OR-ing with the existing flag keeps a scroll request made by openThread or sendMessage
        // that has not been drawn yet.
        pendingAutoScrollToBottom = pendingAutoScrollToBottom || shouldAutoScrollToBottom(
            previousMessages = previous,
            nextMessages = latest
        )
        renderThreadDetail()
    }

    /**
     * Without force, scrolls when the list grows or keeps its size and its last id changes: [1,2]
     * to [1,2,3] scrolls, [1,2,3] to [1,2] does not, and empty to [5] does.
     */
    private fun shouldAutoScrollToBottom(
        previousMessages: List<CommunicationMessage>,
        nextMessages: List<CommunicationMessage>,
        force: Boolean = false
    ): Boolean {
        // Forced calls still skip the scroll when there are no messages.
        if (force) return nextMessages.isNotEmpty()
        val previousLast = previousMessages.lastOrNull()
        val nextLast = nextMessages.lastOrNull()
        if (previousLast == null) return nextLast != null
        if (nextLast == null) return false
        return nextMessages.size >= previousMessages.size && previousLast.id != nextLast.id
    }

    /**
     * The index is taken from the adapter now, and post runs the scroll after the pending layout
     * so the newly submitted rows exist.
     */
    private fun scrollMessagesToBottom() {
        val bottom = messageAdapter.itemCount - 1
        if (bottom < 0) return
        binding.messagesRecycler.post {
            binding.messagesRecycler.scrollToPosition(bottom)
        }
    }


    /**
     * Matches status codes as substrings of the exception message; returns true when it handled
     * the error, so callers skip their own message.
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
     * Logs out, opens the login screen and finishes this activity, so no further requests are made
     * from here.
     */
    private fun handleSessionExpired() {
        Toast.makeText(this, getString(R.string.session_expired), Toast.LENGTH_LONG).show()
        authRepository.logout()
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    /**
     * Drives both the progress bar and the pull-to-refresh spinner, so a pull refresh ends when
     * the load ends.
     */
    private fun setLoading(isLoading: Boolean) {
        binding.loadingProgress.isVisible = isLoading
        binding.refreshLayout.isRefreshing = isLoading
    }

    /**
     * A null or blank message hides the error card.
     */
    private fun setError(message: String?) {
        binding.errorCard.isVisible = !message.isNullOrBlank()
        binding.errorText.text = message.orEmpty()
    }

}
