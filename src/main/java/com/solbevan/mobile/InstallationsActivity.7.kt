package com.solbevan.mobile

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.solbevan.mobile.data.repository.InstallationRepository
import com.solbevan.mobile.databinding.ActivityInstallationsBinding
import com.solbevan.mobile.domain.model.AppUser
import com.solbevan.mobile.domain.model.ChangeRequestType
import com.solbevan.mobile.domain.model.InstallationDraft
import com.solbevan.mobile.domain.model.InstallationListItem
import com.solbevan.mobile.presentation.home.InstallationAllReportListItem
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class InstallationsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityInstallationsBinding
    lateinit var installationRepository: InstallationRepository
    private lateinit var currentUser: AppUser

    private var initialized = false
    private var selectedTab = ModuleTab.SHEET
    private var reportRows: List<InstallationAllReportListItem> = emptyList()
    private var reportCurrentPage = 1
    private var reportCanLoadMore = false
    private var reportIsLoadingMore = false
    private var reportRefreshJob: Job? = null
    private var reportRequestId = 0L

    private suspend fun handleDraftSave(original: InstallationListItem, draft: InstallationDraft): Boolean {
        return try {
            val stages = currentUser.permissions.editableFields
            val sheetTabActions = currentUser.permissions.installationSheetTabs
            val globalChanged = installationRepository.hasGlobalChanges(original, draft)
            // Whitespace-only edits to the note do not count as a change.
            val noteChanged = original.personalNote.trim() != draft.personalNote.trim()
            if (!globalChanged && !noteChanged) {
                Toast.makeText(this@InstallationsActivity, getString(R.string.installations_save_no_changes), Toast.LENGTH_SHORT).show()
                return false
            }

            var successMessage: String? = null
            if (globalChanged) {
                val canUpdateGlobal = sheetTabActions.canEditSummary() && canEditAnyGlobalSummaryField()
                if (!canUpdateGlobal) {
                    Toast.makeText(this@InstallationsActivity, getString(R.string.field_locked_by_policy), Toast.LENGTH_LONG).show()
                    return false
                }
                val syncResult = installationRepository.submitGlobalChangeRequest(draft, ChangeRequestType.UPDATE, original)
                successMessage = when {
                    syncResult.queuedLocally -> getString(R.string.pending_update_local)
                    // Checked before the general approval case; a null binsaSyncSuccess does not
                    // match here.
                    syncResult.autoApproved && syncResult.binsaSyncSuccess == false -> getString(R.string.pending_update_auto_approved_binsa_check)
                    syncResult.autoApproved || syncResult.status.equals("APPROVED", ignoreCase = true) -> getString(R.string.pending_update_auto_approved)
                    else -> if (syncResult.requestId > 0L) getString(R.string.pending_update_sent_with_id, syncResult.requestId)
                        else getString(R.string.pending_update_sent)
                }
            }
            // The global request is sent before this check, so a locked note still returns false
            // after the global change was submitted.
            if (noteChanged) {
                val canSaveNote = sheetTabActions.canEditSummary() && stages.personalNote
                if (!canSaveNote) {
                    Toast.makeText(this@InstallationsActivity, getString(R.string.field_locked_by_policy), Toast.LENGTH_LONG).show()
                    return false
                }
                val syncResult = installationRepository.savePersonalNote(original.id, draft.personalNote)
                // A locally queued note overrides the global message; a synced note only fills in
                // when no global message exists.
                if (syncResult.queuedLocally) {
                    successMessage = getString(R.string.installation_note_saved_local_pending)
                } else if (successMessage == null) {
                    successMessage = getString(R.string.personal_note_saved)
                }
            }

            successMessage?.let { message ->
                Toast.makeText(this@InstallationsActivity, message, Toast.LENGTH_LONG).show()
                binding.saveStateText.text = message
            }
            true
        } catch (error: Exception) {
            val message = error.message.orEmpty()
            if (handleCommonApiError(message)) {
                false
            } else {
                Toast.makeText(this@InstallationsActivity, getString(R.string.operation_failed, message.ifBlank { "-" }), Toast.LENGTH_LONG).show()
                false
            }
        }
    }

    private fun refreshReports(forceRefresh: Boolean = false) {
        if (!initialized || !selectedTab.isReport()) return
        // Bumping the id marks this refresh as the newest generation; any earlier request still
        // carries an older id and can be told apart.
        val requestId = ++reportRequestId
        reportCurrentPage = 1
        reportCanLoadMore = false
        reportIsLoadingMore = false
        reportRows = emptyList()
        // Paging state is reset before the old job is cancelled, so nothing from the previous list
        // is kept.
        reportRefreshJob?.cancel()
        reportRefreshJob = lifecycleScope.launch { refreshReportsInternal(requestId, page = 1, append = false, forceRefresh = forceRefresh) }
    }

    private fun loadNextReportPage() {
        // Skips when no more pages are expected or a page load is already flagged as running.
        if (!initialized || !selectedTab.isReport() || !reportCanLoadMore || reportIsLoadingMore) return
        // The id is reused, not bumped, so a next page counts as part of the current refresh.
        val requestId = reportRequestId
        // Stored as the refresh job so a later refreshReports() call also cancels a page load
        // still in flight.
        reportRefreshJob = lifecycleScope.launch {
            refreshReportsInternal(requestId, page = reportCurrentPage + 1, append = true, forceRefresh = false)
        }
    }

}
