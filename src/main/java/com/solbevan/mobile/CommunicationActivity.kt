package com.solbevan.mobile

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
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
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CommunicationActivity : AppCompatActivity() {

    companion object {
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
    private var threadPollingJob: Job? = null
    private var activeThreadPollingId: Long? = null

    /**
     * -1 marks the user as not yet loaded; onNewIntent and onResume test for a value above zero
     * before acting.
     */
    private var currentUserId: Long = -1L
    private var access = CommunicationAccess()
    private var canUseAi: Boolean = false
    private var currentSection = CommunicationSection.CHAT
    private var searchQuery: String = ""
    private var aiSelectedSource = AiSource.REPORTS
    private var aiFolders: List<String> = emptyList()
    private var aiFoldersYear: Int? = null
    private var users: List<CommunicationUser> = emptyList()
    private var addMemberCandidates: List<CommunicationUser> = emptyList()
    private var threads: List<CommunicationThread> = emptyList()
    private var documents: List<CommunicationDocument> = emptyList()
    internal var threadMessages: List<CommunicationMessage> = emptyList()
    private var pendingOpenThreadId: Long? = null

    internal var selectedThread: CommunicationThread? = null

    /**
     * These adapters are built when the activity is constructed, before onCreate, but their
     * lambdas read lateinit fields only when called, so they must not run before onCreate assigns
     * them.
     */
    private val threadAdapter = CommunicationThreadAdapter(
        onOpen = { openThread(it) },
        unreadProvider = { threadId -> communicationMessageNotifier.isThreadMuted(threadId) }
    )
    private val messageAdapter = CommunicationMessageAdapter(
        currentUserIdProvider = { currentUserId },
        showNamesProvider = { selectedThread?.threadType == CommunicationThreadType.GROUP },
        selectionModeProvider = { selectedMessageIds.isNotEmpty() },
        selectedMessageIdsProvider = { selectedMessageIds },
        onMoreClick = { anchor, message -> openMessageMenu(anchor, message) },
        onToggleSelect = { toggleMessageSelection(it) }
    )
    private val userAdapter = CommunicationUserAdapter { user -> createDirectConversation(user) }
    private val documentAdapter = CommunicationDocumentAdapter { document -> downloadDocument(document) }
    private val memberAdapter = CommunicationMemberAdapter(
        onPermissionChanged = { member, canWrite -> changeMemberWritePermission(member, canWrite) },
        onRemove = { member -> removeMember(member) }
    )

    internal var threadMembers: List<CommunicationThreadMember> = emptyList()
    private var pendingAutoScrollToBottom: Boolean = false
    /**
     * Insertion order is kept, and a non-empty set is what puts the message list into selection
     * mode.
     */
    internal val selectedMessageIds = linkedSetOf<Long>()
    private var isGroupSettingsExpanded: Boolean = false

    private enum class CommunicationSection { DIRECTORY, CHAT, GROUPS, DOCUMENTS, AI, ARCHIVES }

    private enum class AiSource(val apiValue: String, val labelResId: Int) {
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
        authRepository = AuthRepository(remoteApiService = service, sessionManager = sessionManager)
        communicationRepository = CommunicationRepository(service, sessionManager)
        communicationMessageNotifier = CommunicationMessageNotifier(this, sessionManager)
        // A missing extra falls back to -1, and takeIf turns it and any other non-positive id into
        // null, meaning no thread to open.
        pendingOpenThreadId = intent?.getLongExtra(EXTRA_OPEN_THREAD_ID, -1L)?.takeIf { it > 0L }

        setupUi()

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Back closes an open thread detail first, and leaves the activity only when
                    // no detail card is showing.
                    if (selectedThread != null && binding.threadDetailCard.visibility == View.VISIBLE) {
                        closeThreadDetail()
                    } else {
                        finish()
                    }
                }
            }
        )

        // Order matters: initializeAndLoad must finish before openPendingThreadIfNeeded, so the
        // user and thread data it relies on are loaded.
        lifecycleScope.launch {
            initializeAndLoad()
            openPendingThreadIfNeeded()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent lets later getIntent calls see the new extras instead of
        // those from launch.
        setIntent(intent)
        pendingOpenThreadId = intent.getLongExtra(EXTRA_OPEN_THREAD_ID, -1L).takeIf { it > 0L }
        // Opening waits until currentUserId is set; before that, the coroutine started in onCreate
        // opens the pending thread once loading finishes, so the id stored just above is not lost.
        if (currentUserId > 0L) {
            openPendingThreadIfNeeded()
        }
    }

    override fun onResume() {
        super.onResume()
        lifecycleScope.launch {
            // On the first resume, loading is still under way, so this skips refreshing until the
            // user id is known.
            if (currentUserId > 0L) {
                refreshCurrentSection()
            }
        }
    }

    override fun onPause() {
        // Thread polling stops while the activity is paused.
        stopThreadPolling()
        super.onPause()
    }
}
