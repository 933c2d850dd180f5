/*
 * Requires a signed-in user; without one, `onCreate` goes straight to login before wiring any
 * control. `render` sets each tile's visibility from the user's rights. The tiles with several
 * destinations open dialogs whose item index picks the target from the same list that supplied the
 * labels. Sync progress comes from WorkManager's unique sync work. Its outcome is recorded in the
 * "home_sync" preferences, so each finished run is announced once and the last success time
 * survives restarts. The communication and intervention badges refresh on every resume.
 */
package com.solbevan.mobile

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.remote.UpcomingUpdatesApiService
import com.solbevan.mobile.data.repository.AppSyncScheduler
import com.solbevan.mobile.data.repository.AuthRepository
import com.solbevan.mobile.data.repository.CommunicationRepository
import com.solbevan.mobile.data.repository.TechnicianInterventionBackgroundState
import com.solbevan.mobile.data.repository.UpcomingUpdatesRepository
import com.solbevan.mobile.databinding.ActivityMainBinding
import com.solbevan.mobile.databinding.BottomSheetUpcomingUpdatesBinding
import com.solbevan.mobile.domain.model.AppUser
import com.solbevan.mobile.presentation.shared.CommunicationMessageNotifier
import com.solbevan.mobile.presentation.shared.SessionManager
import com.solbevan.mobile.presentation.shared.UpdateAvailabilityNotifier
import com.solbevan.mobile.presentation.upcoming.UpcomingUpdatesUiEvent
import com.solbevan.mobile.presentation.upcoming.UpcomingUpdatesUiState
import com.solbevan.mobile.presentation.upcoming.UpcomingUpdatesViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.DateFormat
import java.util.Date

/**
 * Home screen: who is signed in, logout, the update banner, the upcoming-updates sheet, and one
 * tile per module the user may open. Tiles stay hidden (as the layout declares them) until their
 * module is joined here.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var sessionManager: SessionManager
    private lateinit var authRepository: AuthRepository

    /**
     * Created on first access, which only `showUpcomingUpdates` and its listeners make. By then
     * `onCreate` has assigned the `sessionManager` this factory reads.
     */
    private val upcomingUpdatesViewModel: UpcomingUpdatesViewModel by viewModels {
        viewModelFactory {
            initializer {
                UpcomingUpdatesViewModel(UpcomingUpdatesRepository(this@MainActivity, UpcomingUpdatesApiService(), sessionManager))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        sessionManager = SessionManager(this)
        authRepository = AuthRepository(RemoteApiService(), sessionManager)
        // With no stored user, the screen opens login and returns before any listener or observer
        // is set up.
        val user = authRepository.getCurrentUser()
        if (user == null) {
            openLogin()
            return
        }
        render(user)
        binding.logoutButton.setOnClickListener {
            authRepository.logout()
            openLogin()
        }
        binding.openSettingsButton.setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        binding.openUpdateSettingsButton.setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        binding.openInstallationChangesButton.setOnClickListener { openInstallationChanges() }
        binding.openTechnicianButton.setOnClickListener { openTechnicianMenu() }
        // Uses the user read at creation; `openLeaveRequests` picks the starting tab from that
        // user's rights.
        binding.openLeaveRequestsButton.setOnClickListener { openLeaveRequests(user) }
        binding.openCommunicationButton.setOnClickListener { startActivity(Intent(this, CommunicationActivity::class.java)) }
        binding.openStatisticsButton.setOnClickListener { openStatistics(user) }
        binding.openGlobalStatisticsButton.setOnClickListener { startActivity(Intent(this, GlobalStatsActivity::class.java)) }
        binding.openIdeaBoxButton.setOnClickListener { startActivity(Intent(this, IdeaBoxActivity::class.java)) }
        binding.openAuditButton.setOnClickListener { startActivity(Intent(this, AuditActivity::class.java)) }
        binding.openMaintenanceButton.setOnClickListener { startActivity(Intent(this, MaintenanceActivity::class.java)) }
        binding.openPlanningButton.setOnClickListener { startActivity(Intent(this, PlanningActivity::class.java)) }
        binding.openStockButton.setOnClickListener { startActivity(Intent(this, StockActivity::class.java)) }
        binding.openInstallationsButton.setOnClickListener { openInstallations() }
        binding.openMaintenanceSummaryButton.setOnClickListener { openReports() }
        // Both buttons are shown for every signed-in user, whatever their rights.
        binding.upcomingUpdatesButton.isVisible = true
        binding.upcomingUpdatesButton.setOnClickListener { showUpcomingUpdates() }
        binding.syncAllButton.isVisible = true
        binding.syncAllButton.setOnClickListener {
            // Only enqueues the work. Progress and the final result reach the screen through the
            // observer below.
            AppSyncScheduler.enqueue(this)
            Toast.makeText(this, R.string.home_sync_all_background_started, Toast.LENGTH_SHORT).show()
        }
        // Shows the stored last-success time before the observer delivers anything.
        renderLastSync()
        // The last WorkInfo in the list is rendered; an empty list renders nothing.
        WorkManager.getInstance(this).getWorkInfosForUniqueWorkLiveData(AppSyncScheduler.UNIQUE_WORK_NAME)
            .observe(this) { infos -> infos.lastOrNull()?.let(::renderSync) }

        lifecycleScope.launch {
            // The check runs on IO. The banner shows only when an update is available, and its
            // text is set either way.
            val availability = withContext(Dispatchers.IO) {
                UpdateAvailabilityNotifier(this@MainActivity).checkAvailability()
            }
            binding.updateBannerCard.isVisible = availability.isUpdateAvailable
            binding.updateBannerText.text = availability.message
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshed on each resume so counts that changed while another screen was open show on
        // return.
        refreshCommunicationBadge()
        refreshInterventionBadge()
    }

    /** The pending interventions the background check or a push last counted for this user. */
    private fun refreshInterventionBadge() {
        // Returns without touching the badge when no one is signed in or the user lacks
        // intervention access, so the badge keeps its layout visibility.
        val user = authRepository.getCurrentUser()?.takeIf { it.technicianMenuOptions().intervention.access } ?: return
        val pending = TechnicianInterventionBackgroundState.getPendingCount(this, user.id)
        binding.technicianInterventionBadge.isVisible = pending > 0
        binding.technicianInterventionBadge.text = pending.toString()
    }

    /**
     * The unread count over the user's active threads, as the message notifier counts it; the
     * notifier records the messages silently, as its background loop is what notifies.
     */
    private fun refreshCommunicationBadge() {
        val user = authRepository.getCurrentUser()?.takeIf { it.canAccessCommunication() } ?: return
        lifecycleScope.launch {
            // Any failure while fetching threads or counting yields 0, which hides the badge.
            val unread = runCatching {
                val threads = CommunicationRepository(RemoteApiService(), sessionManager).getThreads()
                CommunicationMessageNotifier(this@MainActivity, sessionManager)
                    .processThreadSnapshot(threads, user.id, emitNotifications = false)
            }.getOrDefault(0)
            binding.communicationUnreadBadge.isVisible = unread > 0
            binding.communicationUnreadBadge.text = unread.toString()
        }
    }

    /**
     * The sync's progress while its work is pending or running; once it ends, its result, and the
     * time of the last one that succeeded.
     */
    private fun renderSync(info: WorkInfo) {
        // Any unfinished state counts as running, and while it lasts the sync button is disabled.
        val running = !info.state.isFinished
        binding.syncAllProgressContainer.isVisible = running
        binding.syncAllButton.isEnabled = !running
        if (running) {
            val progress = AppSyncScheduler.progressFrom(info.progress)
            // Progress is null until the worker reports any, which shows the preparing text at 0%.
            val percent = progress?.percent ?: 0
            // Module and detail are joined with " - ", dropping null or blank parts. A module with
            // a blank detail shows the module name alone.
            val label = listOfNotNull(progress?.currentModule, progress?.currentDetail).filter { it.isNotBlank() }.joinToString(" - ")
            binding.syncAllProgressIndicator.progress = percent
            binding.syncAllProgressText.text = if (progress == null) getString(R.string.home_sync_all_progress_preparing)
            else getString(R.string.home_sync_all_progress_running, percent, label)
            binding.syncAllButton.text = getString(R.string.home_sync_all_running_button_progress, percent)
            return
        }
        binding.syncAllButton.setText(R.string.home_sync_all_button)
        val prefs = getSharedPreferences(SYNC_PREFS, MODE_PRIVATE)
        // Each finished sync is reported once, when the home screen first sees it end.
        if (prefs.getString(KEY_LAST_SYNC_WORK, null) == info.id.toString()) return
        // The id is stored before the toast, so an activity recreated later receives the same
        // finished info and stops at the check above.
        prefs.edit().putString(KEY_LAST_SYNC_WORK, info.id.toString()).apply()
        val message = when {
            // Failed or cancelled work shows the worker's error, or a generic one when it is
            // blank. A success flagged as partial gets the partial message; any other success gets
            // the done message, both carrying the summary.
            info.state != WorkInfo.State.SUCCEEDED -> AppSyncScheduler.errorMessage(info.outputData).ifBlank { getString(R.string.home_sync_all_worker_error) }
            AppSyncScheduler.isPartial(info.outputData) -> getString(R.string.home_sync_all_partial_value, AppSyncScheduler.summaryMessage(info.outputData))
            else -> getString(R.string.home_sync_all_done_value, AppSyncScheduler.summaryMessage(info.outputData))
        }
        // Only a SUCCEEDED state updates the last-sync time, and that includes a partial success.
        if (info.state == WorkInfo.State.SUCCEEDED) {
            prefs.edit().putLong(KEY_LAST_SYNC_AT, System.currentTimeMillis()).apply()
            renderLastSync()
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        // When the worker reports that authentication is needed, login opens after the toast.
        if (AppSyncScheduler.isAuthRequired(info.outputData)) openLogin()
    }

    private fun renderLastSync() {
        val lastSyncAt = getSharedPreferences(SYNC_PREFS, MODE_PRIVATE).getLong(KEY_LAST_SYNC_AT, 0L)
        // 0 means no successful sync has been recorded, so the text stays hidden even though it is
        // still formatted.
        binding.homeSyncText.isVisible = lastSyncAt > 0L
        binding.homeSyncText.text = getString(
            R.string.home_last_sync_value,
            DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(lastSyncAt))
        )
    }

    private fun render(user: AppUser) {
        binding.userInfoText.text = "${user.fullName} · ${user.role}"
        binding.openSettingsButton.isVisible = true
        binding.openInstallationChangesButton.isVisible = true
        // The technician tile shows for any of three rights, the same ones that gate entries in
        // `openTechnicianMenu`.
        binding.openTechnicianButton.isVisible =
            user.canAccessTechnicianMenu() || user.canAccessOneDrive() || user.canAccessSigma4Lifts()
        binding.openCommunicationButton.isVisible = user.canAccessCommunication()
        binding.openIdeaBoxButton.isVisible = user.canAccessIdeaBox()
        binding.openAuditButton.isVisible = user.isAdmin()
        binding.openMaintenanceButton.isVisible = user.canAccessMaintenance()
        binding.openPlanningButton.isVisible = user.canAccessPlanning()
        binding.openInstallationsButton.isVisible = true
        // The same statistics view right decides in `openInstallations` whether a submenu appears.
        binding.openMaintenanceSummaryButton.isVisible = user.permissions.statisticsAccess.canView()
        val leave = user.canAccessLeaveRequest()
        val vehicle = user.canAccessVehicleRequest()
        binding.openLeaveRequestsButton.isVisible = leave || vehicle
        binding.openStatisticsButton.isVisible = user.canAccessStatistics()
        binding.openGlobalStatisticsButton.isVisible = user.canAccessGlobalStats()
        binding.openStockButton.isVisible = user.canAccessStock()
        // Both rights give the combined label, leave alone gives its own label, and otherwise the
        // vehicle label shows. With neither right the tile is hidden, so the last branch matters
        // only for vehicle-only users.
        binding.openLeaveRequestsLabel.setText(
            when {
                leave && vehicle -> R.string.home_tab_leave_requests
                leave -> R.string.home_tab_leave_requests_only
                else -> R.string.home_tab_vehicle_requests
            }
        )
    }

    /**
     * Opens on the leave tab, or on the vehicle tab for a user who may only book vehicles.
     */
    private fun openLeaveRequests(user: AppUser) {
        val tab = if (user.canAccessLeaveRequest()) LeaveRequestsActivity.TAB_LEAVE else LeaveRequestsActivity.TAB_VEHICLE
        startActivity(Intent(this, LeaveRequestsActivity::class.java).putExtra(LeaveRequestsActivity.EXTRA_INITIAL_TAB, tab))
    }

    /**
     * Personal statistics; a user who may also see the global ones chooses between the two.
     */
    private fun openStatistics(user: AppUser) {
        if (!user.canAccessGlobalStats()) {
            startActivity(Intent(this, StatisticsActivity::class.java))
            return
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.stats_submenu_title)
            .setItems(arrayOf(getString(R.string.home_tab_stats_personal), getString(R.string.home_tab_stats_global))) { _, which ->
                val target = if (which == 0) StatisticsActivity::class.java else GlobalStatsActivity::class.java
                startActivity(Intent(this, target))
            }
            .show()
    }

    /**
     * One entry per technician section the user's options allow, among the sections joined here,
     * then OneDrive and the Sigma4 lifts, each under its own right.
     */
    private fun openTechnicianMenu() {
        // The user is read again at click time, so a session that ended since creation goes to
        // login.
        val user = authRepository.getCurrentUser() ?: return openLogin()
        val options = user.technicianMenuOptions()
        // Entry order is dialog order, and the click handler indexes this same list, so each label
        // stays paired with its target. With no right, the dialog has a title and no items.
        val entries = buildList {
            if (options.canAccessMaintenanceMenu()) add(getString(R.string.technician_submenu_maintenance) to TechnicianMaintenanceActivity::class.java)
            if (options.intervention.access && options.intervention.hasAnyVisibleSubSection()) add("Interventions" to TechnicianInterventionActivity::class.java)
            if (options.canAccessRemindersMenu()) add("Rappels" to TechnicianReminderActivity::class.java)
            if (options.workOrder.access) add("Ordres de travail" to TechnicianWorkOrderActivity::class.java)
            if (options.isolatedReport.access) add("Rapports isoles" to TechnicianIsolatedReportActivity::class.java)
            if (options.safetyStudy.access && options.safetyStudy.hasAnyVisibleSubSection()) add("Etudes de securite" to TechnicianSafetyStudyActivity::class.java)
            if (user.canAccessOneDrive()) add(getString(R.string.home_tab_onedrive) to OneDriveActivity::class.java)
            if (user.canAccessSigma4Lifts()) add(getString(R.string.sigma4lifts_title) to Sigma4LiftsActivity::class.java)
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.technician_submenu_title)
            .setItems(entries.map { it.first }.toTypedArray()) { _, which ->
                startActivity(Intent(this, entries[which].second))
            }
            .show()
    }

    /**
     * The sheet for everyone; a user who may view reports (the gate InstallationsActivity applies)
     * picks the sheet or a report tab.
     */
    private fun openInstallations() {
        val user = authRepository.getCurrentUser() ?: return openLogin()
        // Without view rights the sheet tab opens directly, with no dialog.
        if (!user.permissions.statisticsAccess.canView()) {
            startActivity(InstallationsActivity.intent(this, "sheet"))
            return
        }
        // Each key goes to `InstallationsActivity.intent`; the chosen index picks the pair, so
        // this order is the order shown.
        val tabs = listOf(
            "sheet" to R.string.installations_submenu_sheet,
            "intervention" to R.string.installations_submenu_intervention,
            "maintenance" to R.string.installations_submenu_maintenance,
            "isolated" to R.string.installations_submenu_isolated,
            "safetyStudy" to R.string.installations_submenu_safety,
            "workOrder" to R.string.installations_submenu_work_order,
            "materials" to R.string.installations_submenu_materials,
            "allReports" to R.string.installations_submenu_all_reports
        )
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.installations_submenu_title)
            .setItems(tabs.map { getString(it.second) }.toTypedArray()) { _, which ->
                startActivity(InstallationsActivity.intent(this, tabs[which].first))
            }
            .show()
    }

    /**
     * The report categories: each opens its installations with their reports, the last one every
     * report of the year.
     */
    private fun openReports() {
        // Each category key is paired with its resolved label, which is later passed on as the
        // screen title.
        val categories = listOf(
            "intervention" to R.string.installations_submenu_intervention,
            "maintenance" to R.string.installations_submenu_maintenance,
            "isolated" to R.string.installations_submenu_isolated,
            "safetyStudy" to R.string.installations_submenu_safety,
            "workOrder" to R.string.installations_submenu_work_order,
            "materials" to R.string.installations_submenu_materials
        ).map { (category, label) -> category to getString(label) }
        val allReports = getString(R.string.installations_submenu_all_reports)
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.home_tab_maintenance_summary)
            .setItems((categories.map { it.second } + allReports).toTypedArray()) { _, which ->
                val (category, title) = categories.getOrNull(which)
                    ?: return@setItems startActivity(InstallationAllReportsActivity.intent(this, allReports))
                startActivity(InstallationReportInstallationsActivity.intent(this, category, title))
            }
            .show()
    }

    /**
     * My requests for everyone; a user allowed to review also gets the pending requests.
     */
    private fun openInstallationChanges() {
        val user = authRepository.getCurrentUser() ?: return openLogin()
        if (!user.canAccessPendingRequests()) {
            startActivity(Intent(this, MyRequestsActivity::class.java))
            return
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.home_category_installation_changes)
            .setItems(arrayOf(getString(R.string.home_tab_my_requests), getString(R.string.home_tab_admin_requests))) { _, which ->
                val target = if (which == 0) MyRequestsActivity::class.java else AdminRequestsActivity::class.java
                startActivity(Intent(this, target))
            }
            .show()
    }

    private fun showUpcomingUpdates() {
        // Each opening builds a new sheet binding and dialog, while the listeners feed the one
        // view model, which outlives every dialog.
        val sheet = BottomSheetUpcomingUpdatesBinding.inflate(layoutInflater)
        val dialog = BottomSheetDialog(this)
        dialog.setContentView(sheet.root)
        sheet.upcomingCloseButton.setOnClickListener { dialog.dismiss() }
        sheet.upcomingRetryButton.setOnClickListener { upcomingUpdatesViewModel.retry() }
        sheet.upcomingSaveButton.setOnClickListener {
            // The typed text is handed over as the draft just before saving, so the save works on
            // what is in the field.
            upcomingUpdatesViewModel.onDraftChanged(sheet.upcomingEditInput.text?.toString().orEmpty())
            upcomingUpdatesViewModel.saveChanges()
        }
        // One job per dialog collects both state and events. The state collector is its child, so
        // cancelling the job on dismiss stops both and leaves the closed sheet untouched.
        val job = lifecycleScope.launch {
            launch { upcomingUpdatesViewModel.uiState.collect { renderUpcomingUpdates(sheet, it) } }
            upcomingUpdatesViewModel.events.collect { event ->
                when (event) {
                    is UpcomingUpdatesUiEvent.ToastMessage ->
                        Toast.makeText(this@MainActivity, event.message, Toast.LENGTH_SHORT).show()
                }
            }
        }
        dialog.setOnDismissListener { job.cancel() }
        dialog.show()
        // The view model hears of the opening only after its collectors are launched and the
        // dialog is shown.
        upcomingUpdatesViewModel.onSheetOpened()
    }

    private fun renderUpcomingUpdates(sheet: BottomSheetUpcomingUpdatesBinding, state: UpcomingUpdatesUiState) {
        sheet.upcomingLoadingProgress.isVisible = state.isLoading
        sheet.upcomingRefreshingText.isVisible = state.isRefreshing
        sheet.upcomingOfflineText.isVisible = state.isOffline
        sheet.upcomingErrorCard.isVisible = state.errorMessage != null
        sheet.upcomingErrorText.text = state.errorMessage.orEmpty()
        sheet.upcomingUpdatedAtText.text = getString(R.string.upcoming_updates_updated_at, state.updatedAtLabel)
        // Managers always get the editor and never the read-only text or empty message. Others see
        // the content or the empty text depending on `isEmpty`.
        sheet.upcomingEmptyText.isVisible = state.isEmpty && !state.canManage
        sheet.upcomingContentScroll.isVisible = !state.canManage && !state.isEmpty
        sheet.upcomingContentText.text = state.content
        sheet.upcomingEditorLayout.isVisible = state.canManage
        sheet.upcomingSaveButton.isVisible = state.canManage
        // Disabled while a save is running, which blocks a second save from this button.
        sheet.upcomingSaveButton.isEnabled = !state.isSaving
        sheet.upcomingSaveButton.setText(if (state.isSaving) R.string.upcoming_updates_saving else R.string.upcoming_updates_save)
        // The draft is written back only when it differs, so typing keeps its cursor.
        if (state.canManage && sheet.upcomingEditInput.text?.toString() != state.editableContent && !sheet.upcomingEditInput.hasFocus()) {
            sheet.upcomingEditInput.setText(state.editableContent)
        }
    }

    private fun openLogin() {
        startActivity(
            Intent(this, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        finish()
    }

    private companion object {
        /**
         * Holds the last successful sync time and the id of the last finished sync work already
         * announced.
         */
        const val SYNC_PREFS = "home_sync"
        const val KEY_LAST_SYNC_AT = "last_sync_at"
        const val KEY_LAST_SYNC_WORK = "last_sync_work"
    }
}
