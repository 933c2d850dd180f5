package com.solbevan.mobile

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.solbevan.mobile.databinding.ActivityCommunicationBinding
import com.solbevan.mobile.domain.model.CommunicationThread
import com.solbevan.mobile.presentation.communication.CommunicationDocumentAdapter
import com.solbevan.mobile.presentation.communication.CommunicationMemberAdapter
import com.solbevan.mobile.presentation.communication.CommunicationMessageAdapter
import com.solbevan.mobile.presentation.communication.CommunicationThreadAdapter
import com.solbevan.mobile.presentation.communication.CommunicationUserAdapter
import java.time.Year
import kotlinx.coroutines.launch

class CommunicationActivity : AppCompatActivity() {

    /**
     * Null means no folder year is held for the current year input. Any edit to that input resets
     * it.
     */
    private var aiFoldersYear: Int? = null
    private lateinit var binding: ActivityCommunicationBinding
    private var currentSection: CommunicationSection = CommunicationSection.CHAT
    private var searchQuery: String = ""
    /**
     * REPORTS is the first enum entry, so it matches the spinner's default first position.
     */
    private var aiSelectedSource: AiSource = AiSource.REPORTS
    private var selectedThread: CommunicationThread? = null

    private val threadAdapter = CommunicationThreadAdapter { thread -> openThread(thread) }
    private val messageAdapter = CommunicationMessageAdapter(
        onMessageLongClick = { message, _ -> openSelectionMode(message) },
        onSelectionChanged = { count ->
            updateSelectionToolbar(count)
        }
    )
    private val userAdapter = CommunicationUserAdapter { target -> openDirectConversation(target) }
    private val documentAdapter = CommunicationDocumentAdapter({ document ->
        openCommunicationFileDocument(document.remoteId, null)
    }, { document ->
        openCommunicationFile(document)
    })

    private val memberAdapter = CommunicationMemberAdapter()

    private enum class CommunicationSection {
        DIRECTORY,
        CHAT,
        GROUPS,
        DOCUMENTS,
        AI,
        ARCHIVES
    }

    private enum class AiSource(val apiValue: String, val labelResId: Int) {
        REPORTS("reports", R.string.communication_ai_source_reports),
        MAINTENANCE("maintenance", R.string.communication_ai_source_maintenance),
        INSTALLATIONS("installations", R.string.communication_ai_source_installations),
        PLANNING("planning", R.string.communication_ai_source_planning)
    }

    private fun setupUi() {
        binding.backButton.setOnClickListener {
            // Back closes an open thread detail first and only leaves the activity when no detail
            // is showing.
            if (selectedThread != null && binding.threadDetailCard.visibility == View.VISIBLE) {
                closeThreadDetail()
            } else {
                finish()
            }
        }
        binding.refreshLayout.setOnRefreshListener {
            // Launched in lifecycleScope, so the load is cancelled when the activity is destroyed.
            lifecycleScope.launch { loadCommunicationData() }
        }

        binding.searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // A null Editable becomes an empty query. Every edit re-renders all sections.
                searchQuery = s?.toString().orEmpty()
                renderAll()
            }
        })

        binding.quickArchiveButton.setOnClickListener {
            // The button does nothing when archives are not accessible.
            if (!canAccessSection(CommunicationSection.ARCHIVES)) {
                return@setOnClickListener
            }
            // Pressing it again from archives returns to chat, so it acts as a toggle.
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

        // Spinner positions follow AiSource.entries order. Reordering the enum changes which label
        // maps to which source.
        binding.aiSourceSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            AiSource.entries.map { getString(it.labelResId) }
        )
        binding.aiSourceSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // An out-of-range position falls back to REPORTS rather than throwing.
                aiSelectedSource = AiSource.entries.getOrElse(position) { AiSource.REPORTS }
                renderAiSection()
                // A spinner can also report its initial selection. This check keeps reports from
                // loading unless the AI section is already showing.
                if (currentSection == CommunicationSection.AI && aiSelectedSource == AiSource.REPORTS) {
                    lifecycleScope.launch { loadAiReports() }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        // The year is filled in before the watcher below is attached, so this initial text does
        // not trigger a folder reload.
        binding.aiYearInput.setText(Year.now().value.toString())
        binding.aiYearInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // Any edit to the year clears the stored folder year. Folders are reloaded only
                // while the AI section shows the reports source. Otherwise they stay unloaded
                // until something else reloads them.
                aiFoldersYear = null
                if (currentSection == CommunicationSection.AI && aiSelectedSource == AiSource.REPORTS) {
                    lifecycleScope.launch { reloadAiFolders() }
                }
            }
        })
    }

}
