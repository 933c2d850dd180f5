package com.solbevan.mobile

import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.solbevan.mobile.data.repository.CommunicationRepository
import com.solbevan.mobile.databinding.ActivityCommunicationBinding
import com.solbevan.mobile.domain.model.CommunicationMessage
import com.solbevan.mobile.domain.model.CommunicationThread
import com.solbevan.mobile.domain.model.CommunicationThreadMember
import com.solbevan.mobile.domain.model.CommunicationThreadType
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.launch

class CommunicationActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCommunicationBinding
    private lateinit var communicationRepository: CommunicationRepository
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

    private var currentSection: CommunicationSection = CommunicationSection.CHAT
    private var searchQuery: String = ""
    private var canUseAi: Boolean = false
    private var aiSelectedSource: AiSource = AiSource.REPORTS
    private var aiFolders: List<String> = emptyList()
    private var threads: List<CommunicationThread> = emptyList()
    private var selectedThread: CommunicationThread? = null
    private var threadMessages: List<CommunicationMessage> = emptyList()
    private var threadMembers: List<CommunicationThreadMember> = emptyList()
    private var pendingAutoScrollToBottom: Boolean = false
    private var pendingOpenThreadId: Long? = null
    /**
     * Keeps the message ids in the order they were selected.
     */
    private val selectedMessageIds = LinkedHashSet<Long>()
    private var isGroupSettingsExpanded: Boolean = false

    private fun matchesSearch(vararg values: String?): Boolean {
        val query = normalizeForSearch(searchQuery)
        // A blank query matches every thread.
        if (query.isBlank()) return true
        return values.any { value -> normalizeForSearch(value.orEmpty()).contains(query) }
    }

    private fun threadMatchesSearch(thread: CommunicationThread): Boolean {
        val membersLabel = thread.members.joinToString(" ") { member ->
            listOf(member.firstName, member.lastName).joinToString(" ").trim()
        }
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
        // NFD splits accented letters into a base letter plus combining marks (\p{Mn}), which are
        // then removed. For example, "Élodie" becomes "elodie".
        val normalized = Normalizer.normalize(value, Normalizer.Form.NFD)
        return normalized
            .replace("\\p{Mn}+".toRegex(), "")
            .trim()
            .lowercase(Locale.ROOT)
    }

    /**
     * A selected thread only counts as open in CHAT, GROUPS or ARCHIVES. It stays hidden in the
     * other sections.
     */
    private fun isThreadDetailOpen(): Boolean {
        return selectedThread != null && (currentSection == CommunicationSection.CHAT ||
            currentSection == CommunicationSection.GROUPS ||
            currentSection == CommunicationSection.ARCHIVES)
    }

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
        val target = threads.firstOrNull { it.id == threadId } ?: return
        // Archived takes precedence over group, so an archived group opens under ARCHIVES.
        currentSection = when {
            target.isArchived -> CommunicationSection.ARCHIVES
            target.threadType == CommunicationThreadType.GROUP -> CommunicationSection.GROUPS
            else -> CommunicationSection.CHAT
        }
        renderAll()
        openThread(target)
        // The id is cleared only once its thread is found. If the thread is not in the list yet,
        // the id stays pending for a later call.
        pendingOpenThreadId = null
    }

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
        val year = if (aiSelectedSource == AiSource.REPORTS) parseAiYear() else null
        val folder = if (aiSelectedSource == AiSource.REPORTS) {
            // getOrNull covers an empty folder list or no spinner selection (position -1), which
            // gives "" and fails the check below.
            aiFolders.getOrNull(binding.aiFolderSpinner.selectedItemPosition)?.trim().orEmpty()
        } else {
            null
        }

        // Only REPORTS needs a year and a non-blank folder. Other sources send null for both.
        if (aiSelectedSource == AiSource.REPORTS && (year == null || folder.isNullOrBlank())) {
            showAiError(getString(R.string.communication_ai_reports_requirements))
            return
        }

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
                // Status codes are found only as substrings of the exception message. A message
                // containing "401" is handled here and never reaches resolveAiErrorMessage.
                val message = error.message.orEmpty()
                // An unauthorized response means the session is no longer valid.
                if (message.contains("401")) {
                    handleSessionExpired()
                } else {
                    showAiError(resolveAiErrorMessage(message))
                }
            } finally {
                binding.aiQueryProgress.visibility = View.GONE
                // Re-enables the button only if AI access is still allowed. It does not simply
                // restore it to enabled.
                binding.aiAskButton.isEnabled = canUseAi
            }
        }
    }

    private fun parseAiYear(): Int? {
        val raw = binding.aiYearInput.text?.toString().orEmpty()
        val parsed = raw.trim().toIntOrNull() ?: return null
        // Years outside 2000..2100 are clamped rather than rejected, so 1999 becomes 2000 and 2500
        // becomes 2100. Non-numeric input gives null.
        return parsed.coerceIn(2000, 2100)
    }

    private fun resolveAiErrorMessage(message: String): String {
        return when {
            message.contains("403") -> getString(R.string.communication_ai_error_forbidden)
            message.contains("404") -> getString(R.string.communication_ai_error_not_found)
            message.contains("500") -> getString(R.string.communication_ai_error_server)
            else -> getString(R.string.communication_ai_error_generic, message.ifBlank { "-" })
        }
    }

    private fun showAiError(message: String) {
        binding.aiErrorText.text = message
        // A blank message hides the error text.
        binding.aiErrorText.visibility = if (message.isBlank()) View.GONE else View.VISIBLE
    }

}
