/*
 * Edits one user's feature permissions at a time as a set of switches and technician checkboxes,
 * then writes the resulting permission tree back through UserPermissionRepository. onCreate first
 * calls closeBecauseManagedOnWeb, which shows a notice, finishes the activity and returns true, so
 * onCreate returns before the setup that follows it. In that setup flow, an admin check gates
 * loadItems, which fills the spinner and calls bindItem for one user. bindItem copies permissions
 * into the switches and rebuilds the checkbox lists, while the sync methods keep child switches
 * enabled only under their parent. saveCurrentSelection reads the same switches back and applies
 * the parent gates to the values it builds.
 */
package com.solbevan.mobile

import android.os.Bundle
import android.util.Log
import android.widget.Toast
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.google.android.material.checkbox.MaterialCheckBox
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.repository.AuthRepository
import com.solbevan.mobile.data.repository.MaintenanceRepository
import com.solbevan.mobile.data.repository.UserPermissionRepository
import com.solbevan.mobile.databinding.ActivityAdminUserPermissionsBinding
import com.solbevan.mobile.domain.model.AdminAccessPermissions
import com.solbevan.mobile.domain.model.AppUser
import com.solbevan.mobile.domain.model.IdeaBoxAccessOptions
import com.solbevan.mobile.domain.model.InstallationSheetTabs
import com.solbevan.mobile.domain.model.LeaveRequestAccessOptions
import com.solbevan.mobile.domain.model.MaintenanceAccessOptions
import com.solbevan.mobile.domain.model.MaintenanceManualOverrides
import com.solbevan.mobile.domain.model.StatisticsAccess
import com.solbevan.mobile.domain.model.UserEditableFields
import com.solbevan.mobile.domain.model.UserPermissionItem
import com.solbevan.mobile.domain.model.UserPermissions
import com.solbevan.mobile.presentation.maintenance.MaintenanceManualPolicy
import com.solbevan.mobile.presentation.shared.SessionManager
import kotlinx.coroutines.launch

/**
 * Admin-only activity to manage per-user feature permissions:
 * AI access, auto-approve of global changes, which summary fields each user
 * can edit on the installation sheet, admin module access and the maintenance,
 * leave request, idea box and statistics options.
 *
 * The activity:
 *  - Shows a notice that permissions are managed on the web and closes right away.
 *  - Loads all users with their current permissions and the known maintenance technicians.
 *  - Lets the admin pick a user from a spinner and bind every switch from that user's permissions.
 *  - Disables option switches whose parent module switch is off (UI-level guard).
 *  - Saves the currently selected user's permissions.
 *  - Rejects any non-admin caller with a localized toast and sends them back to the main screen.
 */
class AdminUserPermissionsActivity : AppCompatActivity() {

    /**
     * View binding for the layout; it is created in onCreate before any other member touches the
     * views.
     */
    private lateinit var binding: ActivityAdminUserPermissionsBinding
    /**
     * Used only for the admin check in onCreate; it is built from the same RemoteApiService and
     * SessionManager as the other repositories.
     */
    private lateinit var authRepository: AuthRepository
    /**
     * Source of every user's permissions (getAll) and target of the save (update).
     */
    private lateinit var repository: UserPermissionRepository
    /**
     * Used only to fetch the technician names offered as checkboxes.
     */
    private lateinit var maintenanceRepository: MaintenanceRepository

    /**
     * Set only after the admin check passes.
     */
    private var currentUser: AppUser? = null
    /**
     * Loaded users sorted by lowercased full name; position i matches spinner row i, which is how
     * onItemSelected maps a row back to a user.
     */
    private var items: List<UserPermissionItem> = emptyList()
    /**
     * Technician names from the maintenance repository, already trimmed, non-blank, de-duplicated
     * and sorted by normalized name; it is an empty list if that load failed.
     */
    private var availableTechnicians: List<String> = emptyList()
    /**
     * Names currently rendered as manual-override checkboxes: availableTechnicians merged with the
     * selected user's stored names.
     */
    private var currentManualTechnicianOptions: List<String> = emptyList()
    /**
     * Names currently rendered as statistics checkboxes, built the same way from the user's
     * statistics access.
     */
    private var currentStatisticsTechnicianOptions: List<String> = emptyList()
    /**
     * Checked manual-override technicians; entries are matched by normalized name, and insertion
     * order is the order in which they are saved.
     */
    private val selectedManualAllowedTechnicians = linkedSetOf<String>()
    /**
     * Checked statistics technicians, kept with the same matching and order rules as the manual
     * set.
     */
    private val selectedStatisticsTechnicians = linkedSetOf<String>()
    /**
     * The user being edited; saveCurrentSelection does nothing while this is null.
     */
    private var selectedItem: UserPermissionItem? = null

    /**
     * Builds the screen, then checks in a coroutine that the caller is an admin before loading any
     * data.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAdminUserPermissionsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // closeBecauseManagedOnWeb returns true, so onCreate returns here with the activity
        // finishing.
        if (closeBecauseManagedOnWeb()) return

        // All three repositories share one SessionManager and one RemoteApiService instance.
        val sessionManager = SessionManager(this)
        val remoteApiService = RemoteApiService()
        authRepository = AuthRepository(remoteApiService, sessionManager)
        repository = UserPermissionRepository(remoteApiService, sessionManager)
        maintenanceRepository = MaintenanceRepository(remoteApiService, sessionManager)

        // Reload refetches technicians and users and tries to keep the current user selected.
        binding.backButton.setOnClickListener { finish() }
        binding.savePermissionsButton.setOnClickListener { saveCurrentSelection() }
        binding.reloadPermissionsButton.setOnClickListener { loadItems() }

        // Re-evaluate the enabled state of the option switches whenever a parent module switch toggles.
        setupPermissionDependencyListeners()

        // A spinner pick rebinds every switch from that user's stored permissions, dropping
        // unsaved edits to the previous user.
        binding.userSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                // Positions outside items are ignored, such as a stale callback after items was
                // replaced.
                val selected = items.getOrNull(position) ?: return
                selectedItem = selected
                bindItem(selected)
            }

            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
        }

        // The admin check runs before loadItems, so no permission data is fetched for a rejected
        // caller.
        lifecycleScope.launch {
            val user = try {
                // A refreshed user is preferred; a null refresh falls back to the cached session
                // user.
                authRepository.refreshCurrentUser() ?: authRepository.getCurrentUser()
            } catch (e: Exception) {
                // If the refresh throws, the cached user still decides access, so an offline admin
                // can get through.
                authRepository.getCurrentUser()
            }
            // A null user is treated the same as a non-admin.
            if (user == null || !user.isAdmin()) {
                Log.w(TAG, "Permission denied: non-admin tried to open user permissions")
                Toast.makeText(
                    this@AdminUserPermissionsActivity,
                    getString(R.string.admin_only),
                    Toast.LENGTH_SHORT
                ).show()
                // A rejected caller is sent to MainActivity and this activity is finished so Back
                // does not return here.
                startActivity(Intent(this@AdminUserPermissionsActivity, MainActivity::class.java))
                finish()
                return@launch
            }
            currentUser = user
            // Loading starts only after currentUser is set.
            loadItems()
        }
    }

    /**
     * Wires the parent-child enabling behaviour between the module switches (maintenance,
     * leave request, idea box) and their option switches. Toggling the maintenance
     * "run now" switch also re-evaluates the manual override switches.
     */
    private fun setupPermissionDependencyListeners() {
        // Both maintenance switches call the same sync because the manual-override controls need
        // the module switch and the run-now switch both on.
        binding.adminMaintenanceSwitch.setOnCheckedChangeListener { _, _ ->
            syncMaintenancePermissionState()
        }
        binding.maintenanceRunNowSwitch.setOnCheckedChangeListener { _, _ ->
            syncMaintenancePermissionState()
        }
        binding.adminLeaveRequestSwitch.setOnCheckedChangeListener { _, _ ->
            syncLeaveRequestPermissionState()
        }
        binding.adminIdeaBoxSwitch.setOnCheckedChangeListener { _, _ ->
            syncIdeaBoxPermissionState()
        }
    }

    /** Loads the technicians and every user with their permissions, then populates the spinner + selected user. */
    private fun loadItems() {
        // Technicians load first so that bindItem's checkbox lists can merge them with each user's
        // stored names.
        lifecycleScope.launch {
            try {
                loadAvailableTechnicians()
                // Sorting is case-insensitive on full name, so for example "alice" comes before
                // "Bob".
                val loadedItems = repository.getAll()
                    .sortedBy { it.fullName.lowercase() }

                items = loadedItems
                // With no users, the old spinner adapter and selectedItem are left in place, but
                // saving is turned off.
                if (loadedItems.isEmpty()) {
                    binding.headerText.text = getString(R.string.admin_user_permissions_empty)
                    binding.savePermissionsButton.isEnabled = false
                    binding.reloadPermissionsButton.isEnabled = true
                    return@launch
                }

                // The header shows the number of loaded users.
                binding.headerText.text = getString(R.string.admin_user_permissions_loaded, loadedItems.size)
                binding.savePermissionsButton.isEnabled = true
                binding.reloadPermissionsButton.isEnabled = true

                // Spinner labels follow the order of items, so a row position indexes items
                // directly.
                val labels = loadedItems.map { item ->
                    "${item.fullName} (${item.username}) - ${item.role}"
                }
                binding.userSpinner.adapter = android.widget.ArrayAdapter(
                    this@AdminUserPermissionsActivity,
                    android.R.layout.simple_spinner_dropdown_item,
                    labels
                )
                // Re-select the previously selected user when reloading the list, fall back to index 0 on first load.
                val previouslySelectedIndex = loadedItems.indexOfFirst { it.userId == selectedItem?.userId }
                // When no loaded user matches the previous selection, the first user is shown.
                val targetIndex = if (previouslySelectedIndex >= 0) previouslySelectedIndex else 0
                binding.userSpinner.setSelection(targetIndex)
                // selectedItem is set and bindItem is called directly, so the switches are filled
                // at once rather than waiting for the spinner callback.
                selectedItem = loadedItems[targetIndex]
                bindItem(loadedItems[targetIndex])
            } catch (exception: Exception) {
                // Any failure, including from getAll, ends up here; the message falls back to "-"
                // when the exception has none.
                Toast.makeText(
                    this@AdminUserPermissionsActivity,
                    getString(R.string.operation_failed, exception.message ?: "-"),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Shows a long toast saying permissions are managed on the web, finishes the activity and
     * returns true for the caller to stop.
     */
    private fun closeBecauseManagedOnWeb(): Boolean {
        Toast.makeText(
            this,
            getString(R.string.settings_permissions_managed_on_web),
            Toast.LENGTH_LONG
        ).show()
        finish()
        return true
    }

    /**
     * Log tag shared by the admin-denied warning and the technician-load warning.
     */
    private companion object {
        const val TAG = "AdminUserPermissions"
    }

    /**
     * Fills availableTechnicians; called at the start of every loadItems.
     */
    private suspend fun loadAvailableTechnicians() {
        // Names are trimmed before the blank check, so "  " is dropped; among names that normalize
        // alike, the first one returned is kept.
        availableTechnicians = try {
            maintenanceRepository.getTechnicians()
                .map { it.name.trim() }
                .filter { it.isNotBlank() }
                .distinctBy { normalizeTechnicianName(it) }
                .sortedBy { value -> normalizeTechnicianName(value) }
        } catch (error: Exception) {
            // A failure here does not stop the user list from loading; the checkboxes then offer
            // only each user's stored names.
            Log.w(TAG, "Failed to load technicians for permission checkboxes: ${error.message}")
            emptyList()
        }
    }

    /**
     * Copies one user's permissions into every switch and checkbox, then re-applies the
     * parent/child enabled rules.
     */
    private fun bindItem(item: UserPermissionItem) {
        // The switches show the role-normalized permissions, not the raw stored ones.
        val normalizedPermissions = UserPermissions.normalizeForRole(item.role, item.permissions)
        // Manual overrides are read once here for the eight override switches and the
        // allowed-technician list.
        val manualOverrides = normalizedPermissions.adminAccess.maintenanceOptions.manualOverrides
        binding.selectedUserText.text = getString(
            R.string.admin_user_permissions_selected,
            item.fullName,
            item.username,
            item.role
        )
        // Setting isChecked fires a listener only when the value changes, so the module switches
        // below may run a sync before the rest of the user is bound; the syncs at the end settle
        // the final state.
        binding.aiAccessSwitch.isChecked = normalizedPermissions.aiAccess
        binding.autoApproveSwitch.isChecked = normalizedPermissions.autoApproveGlobalChanges
        binding.editCodeSwitch.isChecked = normalizedPermissions.editableFields.code
        binding.editNameSwitch.isChecked = normalizedPermissions.editableFields.name
        binding.editSectorSwitch.isChecked = normalizedPermissions.editableFields.sector
        binding.editAddressSwitch.isChecked = normalizedPermissions.editableFields.address
        binding.editPostalCodeSwitch.isChecked = normalizedPermissions.editableFields.postalCode
        binding.editCitySwitch.isChecked = normalizedPermissions.editableFields.city
        binding.editAccessInfoSwitch.isChecked = normalizedPermissions.editableFields.accessInfo
        binding.editObservationPdaSwitch.isChecked = normalizedPermissions.editableFields.observationPda
        binding.editAccesBatimentSwitch.isChecked = normalizedPermissions.editableFields.accesBatiment
        binding.editDigicodeSwitch.isChecked = normalizedPermissions.editableFields.digicode
        binding.editPersonalNoteSwitch.isChecked = normalizedPermissions.editableFields.personalNote
        binding.editInstallationTechnicalSwitch.isChecked = normalizedPermissions.installationSheetTabs.editTechnical
        binding.editInstallationMaintenanceSwitch.isChecked = normalizedPermissions.installationSheetTabs.editMaintenance
        binding.editInstallationInterventionSwitch.isChecked = normalizedPermissions.installationSheetTabs.editIntervention
        binding.createInstallationSwitch.isChecked = normalizedPermissions.installationSheetTabs.createInstallation
        binding.adminPendingRequestsSwitch.isChecked = normalizedPermissions.adminAccess.pendingRequests
        binding.adminPlanningSwitch.isChecked = normalizedPermissions.adminAccess.planning
        binding.adminGlobalStatsSwitch.isChecked = normalizedPermissions.adminAccess.globalStats
        // Changing this switch can trigger syncMaintenancePermissionState, which re-renders manual
        // checkboxes from the previous user's lists; bindManualAllowedTechnicians replaces them
        // later in this method.
        binding.adminMaintenanceSwitch.isChecked = normalizedPermissions.adminAccess.maintenance
        binding.adminLeaveRequestSwitch.isChecked = normalizedPermissions.adminAccess.leaveRequest
        binding.adminIdeaBoxSwitch.isChecked = normalizedPermissions.adminAccess.ideaBox
        binding.adminUpcomingUpdatesSwitch.isChecked = normalizedPermissions.adminAccess.upcomingUpdates
        binding.leaveRequestManageConfigSwitch.isChecked =
            normalizedPermissions.adminAccess.leaveRequestOptions.manageConfig
        binding.leaveRequestReviewVehicleSwitch.isChecked =
            normalizedPermissions.adminAccess.leaveRequestOptions.reviewVehicleRequests
        binding.ideaBoxReviewIdeasSwitch.isChecked =
            normalizedPermissions.adminAccess.ideaBoxOptions.reviewIdeas
        binding.ideaBoxManageConfigSwitch.isChecked =
            normalizedPermissions.adminAccess.ideaBoxOptions.manageConfig
        binding.maintenanceManageTechniciansSwitch.isChecked =
            normalizedPermissions.adminAccess.maintenanceOptions.manageTechnicians
        binding.maintenanceManageConfigSwitch.isChecked =
            normalizedPermissions.adminAccess.maintenanceOptions.manageConfig
        binding.maintenanceSyncBinsaSwitch.isChecked =
            normalizedPermissions.adminAccess.maintenanceOptions.syncBinsa
        binding.maintenanceViewRunsSwitch.isChecked =
            normalizedPermissions.adminAccess.maintenanceOptions.viewRuns
        binding.maintenanceRunNowSwitch.isChecked =
            normalizedPermissions.adminAccess.maintenanceOptions.runNow
        // Manual-override switches are filled even when run-now is off;
        // syncMaintenancePermissionState then disables them.
        binding.manualAddRemoveRowsSwitch.isChecked = manualOverrides.addRemoveRows
        binding.manualEditTechnicianSwitch.isChecked = manualOverrides.editTechnician
        binding.manualEditActiveSwitch.isChecked = manualOverrides.editActive
        binding.manualEditExcelSwitch.isChecked = manualOverrides.editExcel
        binding.manualEditPdfSwitch.isChecked = manualOverrides.editPdf
        binding.manualEditEmailSwitch.isChecked = manualOverrides.editEmail
        binding.manualEditEmailAddressSwitch.isChecked = manualOverrides.editEmailAddress
        binding.manualEditSortSwitch.isChecked = manualOverrides.editSort
        // The technician lists are rebuilt before the syncs, so the final render uses this user's
        // options and selection.
        bindStatisticsTechnicians(normalizedPermissions.statisticsAccess)
        bindManualAllowedTechnicians(manualOverrides.allowedTechnicians)
        // The three syncs run last so the enabled states match the switch values just bound.
        syncMaintenancePermissionState()
        syncLeaveRequestPermissionState()
        syncIdeaBoxPermissionState()
    }

    /**
     * Builds the statistics checkbox options from all known technicians plus the user's stored
     * names, then decides which ones are checked.
     */
    private fun bindStatisticsTechnicians(statisticsAccess: StatisticsAccess) {
        currentStatisticsTechnicianOptions = mergeTechnicianOptions(statisticsAccess.allowedTechnicians)
        selectedStatisticsTechnicians.clear()
        // In "ALL" mode every offered name is checked; with options [A, B, C], all three start
        // checked, and saving later stores CUSTOM [A, B, C].
        if (statisticsAccess.normalizedMode == "ALL") {
            selectedStatisticsTechnicians += currentStatisticsTechnicianOptions
        } else {
            // In any other mode only the stored names are checked, trimmed and de-duplicated by
            // normalized name; for a NONE user with an empty list, nothing is checked.
            statisticsAccess.allowedTechnicians
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinctBy { normalizeTechnicianName(it) }
                .forEach { selectedStatisticsTechnicians += it }
        }
        renderStatisticsTechniciansSelection()
    }

    /**
     * Rebuilds the statistics checkboxes from scratch on each call.
     */
    private fun renderStatisticsTechniciansSelection() {
        // Old checkboxes and their listeners are removed, so each name appears once.
        binding.statisticsAllowedTechniciansContainer.removeAllViews()
        binding.statisticsAllowedTechniciansEmptyText.isVisible = currentStatisticsTechnicianOptions.isEmpty()
        currentStatisticsTechnicianOptions.forEach { technicianName ->
            val checkbox = MaterialCheckBox(this).apply {
                text = technicianName
                // Matching is by normalized name, so a stored spelling that differs only in
                // normalization still checks the offered name.
                isChecked = containsStatisticsTechnician(technicianName)
                setOnCheckedChangeListener { _, checked ->
                    updateStatisticsSelection(technicianName, checked)
                }
            }
            binding.statisticsAllowedTechniciansContainer.addView(checkbox)
        }
    }

    /**
     * Rebuilds the manual-override technician options and the checked set from the user's stored
     * allowed list.
     */
    private fun bindManualAllowedTechnicians(currentAllowed: List<String>) {
        currentManualTechnicianOptions = mergeTechnicianOptions(currentAllowed)
        selectedManualAllowedTechnicians.clear()
        // Only stored names are checked; names that come only from availableTechnicians start
        // unchecked.
        currentAllowed
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinctBy { normalizeTechnicianName(it) }
            .forEach { selectedManualAllowedTechnicians += it }
        renderManualAllowedTechniciansSelection()
    }

    /**
     * Recreates the manual-override checkboxes; syncMaintenancePermissionState calls it on every
     * toggle of either maintenance switch.
     */
    private fun renderManualAllowedTechniciansSelection() {
        // Recomputed from the switches, so the checkboxes follow the same rule as the
        // manual-override switches.
        val runNowEnabled = binding.adminMaintenanceSwitch.isChecked && binding.maintenanceRunNowSwitch.isChecked
        binding.manualAllowedTechniciansContainer.removeAllViews()
        binding.manualAllowedTechniciansEmptyText.isVisible = currentManualTechnicianOptions.isEmpty()
        currentManualTechnicianOptions.forEach { technicianName ->
            val checkbox = MaterialCheckBox(this).apply {
                text = technicianName
                // Checked state comes from the selection set, so toggles survive a re-render
                // triggered by the maintenance switches.
                isChecked = containsManualAllowedTechnician(technicianName)
                isEnabled = runNowEnabled
                setOnCheckedChangeListener { _, checked ->
                    updateManualAllowedSelection(technicianName, checked)
                }
            }
            binding.manualAllowedTechniciansContainer.addView(checkbox)
        }
    }

    /**
     * Disables the maintenance option switches when the parent module switch is OFF, and the manual
     * override controls unless "run now" is also ON.
     * Called both on bind and on the switches' toggle so the enabled state always mirrors the business rule.
     */
    private fun syncMaintenancePermissionState() {
        // Every maintenance option switch, run-now included, is enabled only while the module
        // switch is on.
        val maintenanceModuleEnabled = binding.adminMaintenanceSwitch.isChecked
        binding.maintenanceManageTechniciansSwitch.isEnabled = maintenanceModuleEnabled
        binding.maintenanceManageConfigSwitch.isEnabled = maintenanceModuleEnabled
        binding.maintenanceSyncBinsaSwitch.isEnabled = maintenanceModuleEnabled
        binding.maintenanceViewRunsSwitch.isEnabled = maintenanceModuleEnabled
        // Disabling run-now leaves its checked value in place; saveCurrentSelection ignores it
        // while the module is off.
        binding.maintenanceRunNowSwitch.isEnabled = maintenanceModuleEnabled

        // Example: module on with run-now off gives false, so the eight override switches and the
        // technician list are greyed out.
        val runNowEnabled = maintenanceModuleEnabled && binding.maintenanceRunNowSwitch.isChecked
        binding.manualAddRemoveRowsSwitch.isEnabled = runNowEnabled
        binding.manualEditTechnicianSwitch.isEnabled = runNowEnabled
        binding.manualEditActiveSwitch.isEnabled = runNowEnabled
        binding.manualEditExcelSwitch.isEnabled = runNowEnabled
        binding.manualEditPdfSwitch.isEnabled = runNowEnabled
        binding.manualEditEmailSwitch.isEnabled = runNowEnabled
        binding.manualEditEmailAddressSwitch.isEnabled = runNowEnabled
        binding.manualEditSortSwitch.isEnabled = runNowEnabled
        // The label and hint are dimmed along with the controls they describe.
        binding.manualAllowedTechniciansLabel.isEnabled = runNowEnabled
        binding.manualAllowedTechniciansHint.isEnabled = runNowEnabled
        // The checkboxes are recreated so that their enabled flag picks up the new runNowEnabled.
        renderManualAllowedTechniciansSelection()
    }

    /**
     * Leave-request options are enabled only while the leave-request module switch is on.
     */
    private fun syncLeaveRequestPermissionState() {
        val leaveRequestEnabled = binding.adminLeaveRequestSwitch.isChecked
        binding.leaveRequestManageConfigSwitch.isEnabled = leaveRequestEnabled
        binding.leaveRequestReviewVehicleSwitch.isEnabled = leaveRequestEnabled
    }

    /**
     * Idea-box options are enabled only while the idea-box module switch is on.
     */
    private fun syncIdeaBoxPermissionState() {
        val ideaBoxEnabled = binding.adminIdeaBoxSwitch.isChecked
        binding.ideaBoxReviewIdeasSwitch.isEnabled = ideaBoxEnabled
        binding.ideaBoxManageConfigSwitch.isEnabled = ideaBoxEnabled
    }

    /**
     * Collects the UI switches for the currently selected user, then saves them through the repository.
     * On success, the in-memory `items` list and the bound switches are refreshed from the returned item
     * so the UI reflects any server-side normalization.
     */
    private fun saveCurrentSelection() {
        // With no user selected there is nothing to save.
        val target = selectedItem ?: return
        // This value gates every maintenance field written below.
        val mainModuleEnabled = binding.adminMaintenanceSwitch.isChecked
        // Run-now only counts when the module is on: module off with run-now checked gives false.
        val runNowEnabled = mainModuleEnabled && binding.maintenanceRunNowSwitch.isChecked
        val leaveRequestMainModuleEnabled = binding.adminLeaveRequestSwitch.isChecked
        val ideaBoxMainModuleEnabled = binding.adminIdeaBoxSwitch.isChecked
        // Both technician lists are collected before the permission tree is built.
        val manualAllowedTechnicians = collectManualAllowedTechniciansForSave()
        val statisticsAccess = collectStatisticsAccessForSave()
        // Child values are re-gated by their parent here, so a disabled but checked child switch
        // is saved as false.
        val updated = UserPermissions(
            aiAccess = binding.aiAccessSwitch.isChecked,
            autoApproveGlobalChanges = binding.autoApproveSwitch.isChecked,
            editableFields = UserEditableFields(
                code = binding.editCodeSwitch.isChecked,
                name = binding.editNameSwitch.isChecked,
                sector = binding.editSectorSwitch.isChecked,
                address = binding.editAddressSwitch.isChecked,
                postalCode = binding.editPostalCodeSwitch.isChecked,
                city = binding.editCitySwitch.isChecked,
                accessInfo = binding.editAccessInfoSwitch.isChecked,
                observationPda = binding.editObservationPdaSwitch.isChecked,
                accesBatiment = binding.editAccesBatimentSwitch.isChecked,
                digicode = binding.editDigicodeSwitch.isChecked,
                personalNote = binding.editPersonalNoteSwitch.isChecked
            ),
            installationSheetTabs = InstallationSheetTabs(
                editSummary = hasAnySummaryField(
                    UserEditableFields(
                        code = binding.editCodeSwitch.isChecked,
                        name = binding.editNameSwitch.isChecked,
                        sector = binding.editSectorSwitch.isChecked,
                        address = binding.editAddressSwitch.isChecked,
                        postalCode = binding.editPostalCodeSwitch.isChecked,
                        city = binding.editCitySwitch.isChecked,
                        accessInfo = binding.editAccessInfoSwitch.isChecked,
                        observationPda = binding.editObservationPdaSwitch.isChecked,
                        accesBatiment = binding.editAccesBatimentSwitch.isChecked,
                        digicode = binding.editDigicodeSwitch.isChecked,
                        personalNote = binding.editPersonalNoteSwitch.isChecked
                    )
                ),
                editTechnical = binding.editInstallationTechnicalSwitch.isChecked,
                editMaintenance = binding.editInstallationMaintenanceSwitch.isChecked,
                editIntervention = binding.editInstallationInterventionSwitch.isChecked,
                createInstallation = binding.createInstallationSwitch.isChecked
            ),
            statisticsAccess = statisticsAccess,
            adminAccess = AdminAccessPermissions(
                pendingRequests = binding.adminPendingRequestsSwitch.isChecked,
                maintenance = mainModuleEnabled,
                planning = binding.adminPlanningSwitch.isChecked,
                globalStats = binding.adminGlobalStatsSwitch.isChecked,
                leaveRequest = leaveRequestMainModuleEnabled,
                leaveRequestOptions = LeaveRequestAccessOptions(
                    manageConfig = leaveRequestMainModuleEnabled &&
                        binding.leaveRequestManageConfigSwitch.isChecked,
                    reviewVehicleRequests = leaveRequestMainModuleEnabled &&
                        binding.leaveRequestReviewVehicleSwitch.isChecked
                ),
                ideaBox = ideaBoxMainModuleEnabled,
                ideaBoxOptions = IdeaBoxAccessOptions(
                    reviewIdeas = ideaBoxMainModuleEnabled && binding.ideaBoxReviewIdeasSwitch.isChecked,
                    manageConfig = ideaBoxMainModuleEnabled && binding.ideaBoxManageConfigSwitch.isChecked
                ),
                upcomingUpdates = binding.adminUpcomingUpdatesSwitch.isChecked,
                maintenanceOptions = if (mainModuleEnabled) {
                    // With the module on, the option switches are saved as shown, but runNow uses
                    // the gated value.
                    MaintenanceAccessOptions(
                        manageTechnicians = binding.maintenanceManageTechniciansSwitch.isChecked,
                        manageConfig = binding.maintenanceManageConfigSwitch.isChecked,
                        syncBinsa = binding.maintenanceSyncBinsaSwitch.isChecked,
                        runNow = runNowEnabled,
                        viewRuns = binding.maintenanceViewRunsSwitch.isChecked,
                        manualOverrides = if (!runNowEnabled) {
                            // With run-now off, all manual overrides, including the allowed
                            // technicians, are replaced by the noAccess value.
                            MaintenanceManualOverrides.noAccess()
                        } else {
                            MaintenanceManualOverrides(
                                editTechnician = binding.manualEditTechnicianSwitch.isChecked,
                                editActive = binding.manualEditActiveSwitch.isChecked,
                                editExcel = binding.manualEditExcelSwitch.isChecked,
                                editPdf = binding.manualEditPdfSwitch.isChecked,
                                editEmail = binding.manualEditEmailSwitch.isChecked,
                                editEmailAddress = binding.manualEditEmailAddressSwitch.isChecked,
                                editSort = binding.manualEditSortSwitch.isChecked,
                                addRemoveRows = binding.manualAddRemoveRowsSwitch.isChecked,
                                allowedTechnicians = manualAllowedTechnicians
                            )
                        }
                    )
                } else {
                    // With the module off, every maintenance option is replaced by the noAccess
                    // value whatever the child switches show.
                    MaintenanceAccessOptions.noAccess()
                }
            )
        )
        // The tree is normalized for the target's role before sending, as bindItem does when
        // displaying it.
        val updatedItem = target.copy(
            permissions = UserPermissions.normalizeForRole(target.role, updated)
        )

        // The network update runs in the lifecycle scope; the switches stay editable while it is
        // in flight.
        lifecycleScope.launch {
            try {
                val updatedPermissions = repository.update(updatedItem)
                // The returned item replaces the entry with the same userId, so a later spinner
                // pick shows the saved state.
                items = items.map { item ->
                    if (item.userId == updatedPermissions.userId) updatedPermissions else item
                }
                selectedItem = updatedPermissions
                // Rebinding from the server's copy shows what was actually stored.
                bindItem(updatedPermissions)
                Toast.makeText(
                    this@AdminUserPermissionsActivity,
                    getString(R.string.admin_user_permissions_saved),
                    Toast.LENGTH_SHORT
                ).show()
            } catch (exception: Exception) {
                // On failure, items and the switches keep the unsaved edits.
                Toast.makeText(
                    this@AdminUserPermissionsActivity,
                    getString(R.string.operation_failed, exception.message ?: "-"),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Turns the checked statistics technicians into an access value; "ALL" is never produced here.
     */
    private fun collectStatisticsAccessForSave(): StatisticsAccess {
        val normalizedSelection = selectedStatisticsTechnicians
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinctBy { normalizeTechnicianName(it) }

        // No checked names saves NONE with an empty list.
        return if (normalizedSelection.isEmpty()) {
            StatisticsAccess(mode = "NONE", allowedTechnicians = emptyList())
        } else {
            // One or more names saves CUSTOM; checking "Bob" then "Alice" saves [Bob, Alice] in
            // that click order.
            StatisticsAccess(mode = "CUSTOM", allowedTechnicians = normalizedSelection)
        }
    }

    /**
     * Returns the checked manual-override technicians in insertion order, trimmed, non-blank and
     * unique by normalized name.
     */
    private fun collectManualAllowedTechniciansForSave(): List<String> {
        return selectedManualAllowedTechnicians
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinctBy { normalizeTechnicianName(it) }
    }

    /**
     * Merges known technicians with a user's stored names into one sorted option list.
     */
    private fun mergeTechnicianOptions(currentAllowed: List<String>): List<String> {
        // availableTechnicians come first, so when a stored name normalizes to the same key as a
        // known one, the known spelling is kept.
        val combined = (availableTechnicians + currentAllowed)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinctBy { normalizeTechnicianName(it) }
            .sortedWith(compareBy { normalizeTechnicianName(it) })
        return combined
    }

    /**
     * Case of matching by normalized key, used to set the initial checked state of a
     * manual-override checkbox.
     */
    private fun containsManualAllowedTechnician(technicianName: String): Boolean {
        val target = normalizeTechnicianName(technicianName)
        return selectedManualAllowedTechnicians.any { normalizeTechnicianName(it) == target }
    }

    /**
     * Records one checkbox toggle in the manual-override selection.
     */
    private fun updateManualAllowedSelection(technicianName: String, selected: Boolean) {
        val target = normalizeTechnicianName(technicianName)
        // Every entry with the same normalized key is removed first, so the set never holds two
        // spellings of one technician.
        selectedManualAllowedTechnicians.removeAll { normalizeTechnicianName(it) == target }
        if (selected) {
            // The name is re-added at the end of the insertion order, so re-checking a name moves
            // it last in the saved list.
            selectedManualAllowedTechnicians.add(technicianName)
        }
    }

    /**
     * Statistics counterpart of containsManualAllowedTechnician, matching by normalized name.
     */
    private fun containsStatisticsTechnician(technicianName: String): Boolean {
        val target = normalizeTechnicianName(technicianName)
        return selectedStatisticsTechnicians.any { normalizeTechnicianName(it) == target }
    }

    /**
     * Statistics counterpart of updateManualAllowedSelection, with the same remove-then-add order.
     */
    private fun updateStatisticsSelection(technicianName: String, selected: Boolean) {
        val target = normalizeTechnicianName(technicianName)
        selectedStatisticsTechnicians.removeAll { normalizeTechnicianName(it) == target }
        if (selected) {
            selectedStatisticsTechnicians.add(technicianName)
        }
    }

    /**
     * Every comparison, de-duplication and sort of technician names in this class goes through
     * this key.
     */
    internal fun normalizeTechnicianName(value: String): String =
        MaintenanceManualPolicy.normalizeTechnicianName(value)

    /**
     * True when at least one of the eleven editable summary fields is on; for example, only city
     * on still gives true, and that result is saved as editSummary.
     */
    private fun hasAnySummaryField(fields: UserEditableFields): Boolean {
        return fields.code ||
            fields.name ||
            fields.sector ||
            fields.address ||
            fields.postalCode ||
            fields.city ||
            fields.accessInfo ||
            fields.observationPda ||
            fields.accesBatiment ||
            fields.digicode ||
            fields.personalNote
    }
}
