/*
 * Lets an administrator view and edit the default permissions of each role and create new roles,
 * but onCreate first calls closeBecauseManagedOnWeb and stops when it returns true. When setup
 * continues, the signed-in user is confirmed as an admin. loadRoles then fetches the technician
 * names and the roles, fills the spinner and passes the chosen role to bindRole, which copies its
 * normalized permissions into the switches and into two technician checkbox lists. Parent switches
 * enable or disable their child switches through the sync methods, and the technician selections
 * live in two mutable sets that outlast each re-render of the checkboxes. saveRolePermissions
 * rebuilds a UserPermissions value from the switches and sets, sends it to the repository and
 * rebinds the role it gets back.
 */
package com.solbevan.mobile

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.checkbox.MaterialCheckBox
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.repository.AdminRoleRepository
import com.solbevan.mobile.data.repository.AuthRepository
import com.solbevan.mobile.data.repository.MaintenanceRepository
import com.solbevan.mobile.databinding.ActivityAdminRolesBinding
import com.solbevan.mobile.domain.model.AdminAccessPermissions
import com.solbevan.mobile.domain.model.AdminRoleItem
import com.solbevan.mobile.domain.model.AppUser
import com.solbevan.mobile.domain.model.IdeaBoxAccessOptions
import com.solbevan.mobile.domain.model.InstallationSheetTabs
import com.solbevan.mobile.domain.model.LeaveRequestAccessOptions
import com.solbevan.mobile.domain.model.MaintenanceAccessOptions
import com.solbevan.mobile.domain.model.MaintenanceManualOverrides
import com.solbevan.mobile.domain.model.StatisticsAccess
import com.solbevan.mobile.domain.model.UserEditableFields
import com.solbevan.mobile.domain.model.UserPermissions
import com.solbevan.mobile.presentation.maintenance.MaintenanceManualPolicy
import com.solbevan.mobile.presentation.shared.SessionManager
import java.util.Locale
import kotlinx.coroutines.launch

class AdminRolesActivity : AppCompatActivity() {
    companion object {
        /**
         * Bundle key for the selected role name, written in onSaveInstanceState and read back in
         * onCreate.
         */
        private const val STATE_SELECTED_ROLE = "state_selected_role"
        private const val TAG = "AdminRolesActivity"
        /**
         * An uppercase letter followed by 1 to 39 uppercase letters, digits or underscores, so 2
         * to 40 characters in all: "TECH_2" matches, while "A" (too short) and "2TECH" (leading
         * digit) do not.
         */
        private val ROLE_PATTERN = Regex("^[A-Z][A-Z0-9_]{1,39}$")
    }

    /**
     * Stays null until the admin check in onCreate passes, so saving and creating are refused
     * before that check completes.
     */
    private var currentUser: AppUser? = null

    private lateinit var binding: ActivityAdminRolesBinding
    private lateinit var authRepository: AuthRepository
    private lateinit var roleRepository: AdminRoleRepository
    private lateinit var maintenanceRepository: MaintenanceRepository
    private var roles: List<AdminRoleItem> = emptyList()
    private var selectedRole: AdminRoleItem? = null
    /**
     * Holds the role restored from saved state only until the first loadRoles call; it is then
     * cleared so later reloads follow selectedRole.
     */
    private var restoredSelectedRole: String? = null
    /**
     * Trimmed, de-duplicated technician names from the maintenance repository, or empty if that
     * call failed; both checkbox lists merge it with each role's saved names.
     */
    private var availableTechnicians: List<String> = emptyList()
    /**
     * Updates remove every entry with the same normalized key before adding, so this set keeps at
     * most one spelling per technician even though it is a plain string set.
     */
    private val selectedManualAllowedTechnicians = mutableSetOf<String>()
    /**
     * The names currently shown as manual-override checkboxes; each re-render rebuilds the views
     * from this list.
     */
    private var currentManualTechnicianOptions: List<String> = emptyList()
    private val selectedStatisticsTechnicians = mutableSetOf<String>()
    private var currentStatisticsTechnicianOptions: List<String> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAdminRolesBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // When this returns true the activity is already finishing, so setup stops here and no
        // repositories, listeners or loads are created.
        if (closeBecauseManagedOnWeb()) {
            return
        }

        // Null on a fresh start, or when no non-blank role was selected at save time.
        restoredSelectedRole = savedInstanceState?.getString(STATE_SELECTED_ROLE)

        val sessionManager = SessionManager(this)
        val api = RemoteApiService()
        authRepository = AuthRepository(api, sessionManager)
        roleRepository = AdminRoleRepository(api, sessionManager)
        maintenanceRepository = MaintenanceRepository(api, sessionManager)

        binding.backButton.setOnClickListener { finish() }
        binding.reloadRolesButton.setOnClickListener { loadRoles() }
        binding.saveRolePermissionsButton.setOnClickListener { saveRolePermissions() }
        binding.createRoleButton.setOnClickListener { createRole() }
        setupPermissionDependencyListeners()

        // Also fires after setSelection in loadRoles; getOrNull ignores a position that falls
        // outside the current roles list.
        binding.roleSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val role = roles.getOrNull(position) ?: return
                selectedRole = role
                bindRole(role)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        })

        lifecycleScope.launch {
            val user = try {
                // A null refresh falls back to the cached user, and so does an exception, so an
                // offline admin can still reach the screen.
                authRepository.refreshCurrentUser() ?: authRepository.getCurrentUser()
            } catch (e: Exception) {
                authRepository.getCurrentUser()
            }
            // A missing user is treated like a non-admin: the screen sends them to MainActivity
            // and closes.
            if (user == null || !user.isAdmin()) {
                Log.w(TAG, "Permission denied: non-admin tried to open admin roles")
                Toast.makeText(this@AdminRolesActivity, getString(R.string.admin_only), Toast.LENGTH_SHORT).show()
                startActivity(Intent(this@AdminRolesActivity, MainActivity::class.java))
                finish()
                return@launch
            }
            currentUser = user
            loadRoles(restoredSelectedRole)
            restoredSelectedRole = null
        }
    }

    // Role permissions are managed on the web, so this screen always closes itself.
    private fun closeBecauseManagedOnWeb(): Boolean {
        Toast.makeText(this, getString(R.string.settings_permissions_managed_on_web), Toast.LENGTH_LONG).show()
        finish()
        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores only a non-blank trimmed name, so a rotation with no role selected stores nothing
        // and loadRoles falls back to the first role.
        val roleName = selectedRole?.role.orEmpty().trim()
        if (roleName.isNotBlank()) {
            outState.putString(STATE_SELECTED_ROLE, roleName)
        }
    }

    /**
     * These parent switches gate their child switches, so every toggle re-runs the matching sync
     * method to update the enabled states.
     */
    private fun setupPermissionDependencyListeners() {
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

    /**
     * The default is evaluated at each call, so the reload button keeps whichever role is selected
     * at that moment.
     */
    private fun loadRoles(preferredRole: String? = selectedRole?.role) {
        lifecycleScope.launch {
            try {
                // Technicians are loaded first so the option lists already exist when bindRole
                // runs below; a failure here only empties them and does not stop the role load.
                loadAvailableTechnicians()
                val fetched = roleRepository.getAll().sortedBy { it.role }
                roles = fetched
                // With no roles, the spinner keeps its previous adapter and save is disabled, so
                // saveRolePermissions cannot run on a stale selection.
                if (fetched.isEmpty()) {
                    selectedRole = null
                    binding.headerText.text = getString(R.string.admin_roles_empty)
                    binding.selectedRoleText.text = getString(R.string.admin_roles_none_selected)
                    binding.saveRolePermissionsButton.isEnabled = false
                    return@launch
                }

                binding.headerText.text = getString(R.string.admin_roles_loaded, fetched.size)
                binding.saveRolePermissionsButton.isEnabled = true

                // Each label is the role name plus its user count, e.g. "TECH (3)"; positions
                // match the fetched list, which the spinner listener relies on.
                val labels = fetched.map { "${it.role} (${it.userCount})" }
                binding.roleSpinner.setAdapter(
                    ArrayAdapter(this@AdminRolesActivity, android.R.layout.simple_spinner_dropdown_item, labels)
                )

                // The match ignores case and unknown names fall back to index 0. For example,
                // preferring "tech" among [ADMIN, TECH] picks index 1, while "GHOST" picks ADMIN.
                val preferred = preferredRole.orEmpty().trim()
                val index = fetched.indexOfFirst { it.role.equals(preferred, ignoreCase = true) }
                val safeIndex = if (index >= 0) index else 0
                binding.roleSpinner.setSelection(safeIndex)
                selectedRole = fetched[safeIndex]
                bindRole(fetched[safeIndex])
            } catch (e: Exception) {
                // A null exception message is shown as "-".
                Toast.makeText(this@AdminRolesActivity, getString(R.string.operation_failed, e.message ?: "-"), Toast.LENGTH_LONG).show()
            }
        }
    }

    private suspend fun loadAvailableTechnicians() {
        // Names are trimmed, blanks dropped and duplicates removed by normalized key (keeping the
        // first spelling), then sorted by that key; any failure is logged and yields an empty
        // list.
        availableTechnicians = try {
            maintenanceRepository.getTechnicians()
                .map { it.name.trim() }
                .filter { it.isNotBlank() }
                .distinctBy(::normalizeTechnicianName)
                .sortedBy(::normalizeTechnicianName)
        } catch (error: Exception) {
            Log.w(TAG, "Failed to load technicians for role permission checkboxes: ${error.message}")
            emptyList()
        }
    }

    private fun bindRole(item: AdminRoleItem) {
        // The role's stored defaults go through UserPermissions.normalizeForRole before display,
        // so the switches show the normalized values rather than the raw stored ones.
        val permissions = UserPermissions.normalizeForRole(item.role, item.defaultPermissions)
        val manualOverrides = permissions.adminAccess.maintenanceOptions.manualOverrides
        val editableFields = permissions.editableFields
        val tabs = permissions.installationSheetTabs
        val adminAccess = permissions.adminAccess
        val gestionOptions = adminAccess.maintenanceOptions
        val autoApprove = if (permissions.autoApproveGlobalChanges) {
            getString(R.string.yes)
        } else {
            getString(R.string.no)
        }
        binding.selectedRoleText.text = getString(
            R.string.admin_roles_selected,
            item.role,
            item.userCount,
            autoApprove
        )
        binding.aiAccessSwitch.isChecked = permissions.aiAccess
        binding.autoApproveSwitch.isChecked = permissions.autoApproveGlobalChanges
        binding.editCodeSwitch.isChecked = editableFields.code
        binding.editNameSwitch.isChecked = editableFields.name
        binding.editSectorSwitch.isChecked = editableFields.sector
        binding.editAddressSwitch.isChecked = editableFields.address
        binding.editPostalCodeSwitch.isChecked = editableFields.postalCode
        binding.editCitySwitch.isChecked = editableFields.city
        binding.editAccessInfoSwitch.isChecked = editableFields.accessInfo
        binding.editObservationPdaSwitch.isChecked = editableFields.observationPda
        binding.editAccesBatimentSwitch.isChecked = editableFields.accesBatiment
        binding.editDigicodeSwitch.isChecked = editableFields.digicode
        binding.editPersonalNoteSwitch.isChecked = editableFields.personalNote
        binding.editInstallationTechnicalSwitch.isChecked = tabs.editTechnical
        binding.editInstallationMaintenanceSwitch.isChecked = tabs.editMaintenance
        binding.editInstallationInterventionSwitch.isChecked = tabs.editIntervention
        binding.createInstallationSwitch.isChecked = tabs.createInstallation
        binding.adminPendingRequestsSwitch.isChecked = adminAccess.pendingRequests
        binding.adminPlanningSwitch.isChecked = adminAccess.planning
        binding.adminGlobalStatsSwitch.isChecked = adminAccess.globalStats
        // Setting these parent switches fires their listeners only when the value actually
        // changes, which may re-run the sync methods mid-bind with the previous role's technician
        // list; the explicit sync calls at the end settle the final state.
        binding.adminMaintenanceSwitch.isChecked = adminAccess.maintenance
        binding.adminLeaveRequestSwitch.isChecked = adminAccess.leaveRequest
        binding.adminIdeaBoxSwitch.isChecked = adminAccess.ideaBox
        binding.adminUpcomingUpdatesSwitch.isChecked = adminAccess.upcomingUpdates
        binding.leaveRequestManageConfigSwitch.isChecked = adminAccess.leaveRequestOptions.manageConfig
        binding.leaveRequestReviewVehicleSwitch.isChecked = adminAccess.leaveRequestOptions.reviewVehicleRequests
        binding.ideaBoxReviewIdeasSwitch.isChecked = adminAccess.ideaBoxOptions.reviewIdeas
        binding.ideaBoxManageConfigSwitch.isChecked = adminAccess.ideaBoxOptions.manageConfig
        binding.maintenanceManageTechniciansSwitch.isChecked = gestionOptions.manageTechnicians
        binding.maintenanceManageConfigSwitch.isChecked = gestionOptions.manageConfig
        binding.maintenanceSyncBinsaSwitch.isChecked = gestionOptions.syncBinsa
        binding.maintenanceViewRunsSwitch.isChecked = gestionOptions.viewRuns
        binding.maintenanceRunNowSwitch.isChecked = gestionOptions.runNow
        binding.manualAddRemoveRowsSwitch.isChecked = manualOverrides.addRemoveRows
        binding.manualEditTechnicianSwitch.isChecked = manualOverrides.editTechnician
        binding.manualEditActiveSwitch.isChecked = manualOverrides.editActive
        binding.manualEditExcelSwitch.isChecked = manualOverrides.editExcel
        binding.manualEditPdfSwitch.isChecked = manualOverrides.editPdf
        binding.manualEditEmailSwitch.isChecked = manualOverrides.editEmail
        binding.manualEditEmailAddressSwitch.isChecked = manualOverrides.editEmailAddress
        binding.manualEditSortSwitch.isChecked = manualOverrides.editSort
        // The statistics list is bound before the manual list; the syncMaintenancePermissionState
        // call after it re-renders the manual checkboxes with the final enabled state.
        bindStatisticsTechnicians(permissions.statisticsAccess)
        bindManualAllowedTechnicians(manualOverrides.allowedTechnicians)
        syncMaintenancePermissionState()
        syncLeaveRequestPermissionState()
        syncIdeaBoxPermissionState()
    }

    private fun bindStatisticsTechnicians(access: StatisticsAccess) {
        // Options are the available technicians plus any names saved on the role, so a saved name
        // no longer returned by the repository still gets a checkbox.
        currentStatisticsTechnicianOptions = mergeTechnicianOptions(access.allowedTechnicians)
        selectedStatisticsTechnicians.clear()
        // In ALL mode every option starts checked; in any other mode only the role's saved names
        // are checked.
        if (access.normalizedMode == "ALL") {
            selectedStatisticsTechnicians += currentStatisticsTechnicianOptions
        } else {
            access.allowedTechnicians
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinctBy(::normalizeTechnicianName)
                .forEach { selectedStatisticsTechnicians += it }
        }
        renderStatisticsTechniciansSelection()
    }

    private fun renderStatisticsTechniciansSelection() {
        // Old checkboxes are removed before rebuilding so repeated renders never duplicate them;
        // the empty text shows only when there is no option at all.
        binding.statisticsAllowedTechniciansContainer.removeAllViews()
        binding.statisticsAllowedTechniciansEmptyText.visibility = if (currentStatisticsTechnicianOptions.isEmpty()) {
            View.VISIBLE
        } else {
            View.GONE
        }

        currentStatisticsTechnicianOptions.forEach { technicianName ->
            val checkBox = MaterialCheckBox(this).apply {
                text = technicianName
                isChecked = containsStatisticsTechnician(technicianName)
                // Each box writes straight into selectedStatisticsTechnicians, which is what
                // collectStatisticsAccessForSave reads later.
                setOnCheckedChangeListener { _, isChecked ->
                    updateStatisticsSelection(technicianName, isChecked)
                }
            }
            binding.statisticsAllowedTechniciansContainer.addView(checkBox)
        }
    }

    /**
     * Unlike statistics, there is no ALL mode here: only the role's saved allowed names start
     * checked.
     */
    private fun bindManualAllowedTechnicians(existingSelection: List<String>) {
        currentManualTechnicianOptions = mergeTechnicianOptions(existingSelection)
        selectedManualAllowedTechnicians.clear()
        existingSelection
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinctBy(::normalizeTechnicianName)
            .forEach { selectedManualAllowedTechnicians += it }
        renderManualAllowedTechniciansSelection()
    }

    private fun renderManualAllowedTechniciansSelection() {
        // The checkboxes are usable only when both maintenance access and run-now are on, matching
        // the manual-override switches in syncMaintenancePermissionState.
        val runNowEnabled = binding.adminMaintenanceSwitch.isChecked && binding.maintenanceRunNowSwitch.isChecked
        binding.manualAllowedTechniciansContainer.removeAllViews()
        binding.manualAllowedTechniciansEmptyText.visibility = if (currentManualTechnicianOptions.isEmpty()) {
            View.VISIBLE
        } else {
            View.GONE
        }

        currentManualTechnicianOptions.forEach { technicianName ->
            val checkBox = MaterialCheckBox(this).apply {
                text = technicianName
                isChecked = containsManualAllowedTechnician(technicianName)
                // Disabled boxes keep their checked state and selection, so switching run-now back
                // on restores the earlier picks.
                isEnabled = runNowEnabled
                setOnCheckedChangeListener { _, isChecked ->
                    updateManualAllowedSelection(technicianName, isChecked)
                }
            }
            binding.manualAllowedTechniciansContainer.addView(checkBox)
        }
    }

    /**
     * Run-now and the other maintenance sub-switches follow the maintenance switch; the
     * manual-override controls also need run-now checked.
     */
    private fun syncMaintenancePermissionState() {
        val maintenanceAccess = binding.adminMaintenanceSwitch.isChecked
        binding.maintenanceManageTechniciansSwitch.isEnabled = maintenanceAccess
        binding.maintenanceManageConfigSwitch.isEnabled = maintenanceAccess
        binding.maintenanceSyncBinsaSwitch.isEnabled = maintenanceAccess
        binding.maintenanceViewRunsSwitch.isEnabled = maintenanceAccess
        binding.maintenanceRunNowSwitch.isEnabled = maintenanceAccess

        val runNowAccess = maintenanceAccess && binding.maintenanceRunNowSwitch.isChecked
        binding.manualAddRemoveRowsSwitch.isEnabled = runNowAccess
        binding.manualEditTechnicianSwitch.isEnabled = runNowAccess
        binding.manualEditActiveSwitch.isEnabled = runNowAccess
        binding.manualEditExcelSwitch.isEnabled = runNowAccess
        binding.manualEditPdfSwitch.isEnabled = runNowAccess
        binding.manualEditEmailSwitch.isEnabled = runNowAccess
        binding.manualEditEmailAddressSwitch.isEnabled = runNowAccess
        binding.manualEditSortSwitch.isEnabled = runNowAccess
        binding.manualAllowedTechniciansLabel.isEnabled = runNowAccess
        binding.manualAllowedTechniciansHint.isEnabled = runNowAccess
        // The checkbox list is rebuilt because its enabled state is fixed when each box is
        // created.
        renderManualAllowedTechniciansSelection()
    }

    /**
     * Only enables or disables the sub-switches; their checked values are masked by the parent
     * flag when saving.
     */
    private fun syncLeaveRequestPermissionState() {
        val leaveRequestAccess = binding.adminLeaveRequestSwitch.isChecked
        binding.leaveRequestManageConfigSwitch.isEnabled = leaveRequestAccess
        binding.leaveRequestReviewVehicleSwitch.isEnabled = leaveRequestAccess
    }

    private fun syncIdeaBoxPermissionState() {
        val ideaBoxAccess = binding.adminIdeaBoxSwitch.isChecked
        binding.ideaBoxReviewIdeasSwitch.isEnabled = ideaBoxAccess
        binding.ideaBoxManageConfigSwitch.isEnabled = ideaBoxAccess
    }

    private fun saveRolePermissions() {
        // Nothing happens when no role is selected, for example after an empty load.
        val item = selectedRole ?: return

        val currentUser = currentUser
        if (currentUser?.isAdmin() != true) {
            Log.w(TAG, "Permission denied: save role permissions for non-admin")
            Toast.makeText(this, getString(R.string.section_forbidden), Toast.LENGTH_SHORT).show()
            return
        }

        // Child flags are ANDed with their parent, so a disabled but still-checked switch is saved
        // as false. For example, run-now checked with maintenance off saves runNow as false.
        val maintenanceAccess = binding.adminMaintenanceSwitch.isChecked
        val maintenanceRunNowAccess = maintenanceAccess && binding.maintenanceRunNowSwitch.isChecked
        val leaveRequestAccess = binding.adminLeaveRequestSwitch.isChecked
        val ideaBoxAccess = binding.adminIdeaBoxSwitch.isChecked
        // Read now, but the list is only used when run-now access is on; otherwise the manual
        // overrides become noAccess.
        val manualAllowedTechnicians = collectManualAllowedTechniciansForSave()
        val statisticsAccess = collectStatisticsAccessForSave()

        // editSummary is not a switch of its own: it is true when any of the eleven editable-field
        // switches is on, so checking only city sets it to true. The whole value then passes
        // through normalizeForRole before it is sent.
        val normalized = UserPermissions.normalizeForRole(
            item.role,
            UserPermissions(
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
                    maintenance = maintenanceAccess,
                    planning = binding.adminPlanningSwitch.isChecked,
                    globalStats = binding.adminGlobalStatsSwitch.isChecked,
                    leaveRequest = leaveRequestAccess,
                    ideaBox = ideaBoxAccess,
                    upcomingUpdates = binding.adminUpcomingUpdatesSwitch.isChecked,
                    maintenanceOptions = if (maintenanceAccess) {
                        // Sub-options are read from the switches only when maintenance access is
                        // on.
                        MaintenanceAccessOptions(
                            manageTechnicians = binding.maintenanceManageTechniciansSwitch.isChecked,
                            manageConfig = binding.maintenanceManageConfigSwitch.isChecked,
                            syncBinsa = binding.maintenanceSyncBinsaSwitch.isChecked,
                            runNow = maintenanceRunNowAccess,
                            viewRuns = binding.maintenanceViewRunsSwitch.isChecked,
                            manualOverrides = if (maintenanceRunNowAccess) {
                                // allowedTechnicians comes from the selection set, not from the
                                // rendered checkboxes, so it also holds saved names whatever their
                                // enabled state.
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
                            } else {
                                // With run-now off, every manual override is replaced by the
                                // noAccess preset, whatever the switches show.
                                MaintenanceManualOverrides.noAccess()
                            }
                        )
                    } else {
                        // With maintenance off, the whole maintenance options block is replaced by
                        // the noAccess preset.
                        MaintenanceAccessOptions.noAccess()
                    },
                    leaveRequestOptions = LeaveRequestAccessOptions(
                        manageConfig = leaveRequestAccess && binding.leaveRequestManageConfigSwitch.isChecked,
                        reviewVehicleRequests = leaveRequestAccess && binding.leaveRequestReviewVehicleSwitch.isChecked
                    ),
                    ideaBoxOptions = IdeaBoxAccessOptions(
                        reviewIdeas = ideaBoxAccess && binding.ideaBoxReviewIdeasSwitch.isChecked,
                        manageConfig = ideaBoxAccess && binding.ideaBoxManageConfigSwitch.isChecked
                    )
                )
            )
        )

        lifecycleScope.launch {
            try {
                // The server's returned role replaces the local entry, matched by name ignoring
                // case, and is rebound so the switches show what was actually stored.
                val updated = roleRepository.updateDefaultPermissions(item.role, normalized)
                roles = roles.map { if (it.role.equals(updated.role, ignoreCase = true)) updated else it }
                selectedRole = updated
                bindRole(updated)
                Toast.makeText(this@AdminRolesActivity, getString(R.string.admin_roles_saved), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(this@AdminRolesActivity, getString(R.string.operation_failed, e.message ?: "-"), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The same admin guard as saving, since currentUser is null until onCreate's check passes.
     */
    private fun createRole() {
        val currentUser = currentUser
        if (currentUser?.isAdmin() != true) {
            Log.w(TAG, "Permission denied: create role for non-admin")
            Toast.makeText(this, getString(R.string.section_forbidden), Toast.LENGTH_SHORT).show()
            return
        }

        // The input is trimmed and uppercased with Locale.ROOT before validation, so " tech_2 " is
        // sent as "TECH_2".
        val raw = binding.createRoleInput.text?.toString().orEmpty().trim().uppercase(Locale.ROOT)
        if (!ROLE_PATTERN.matches(raw)) {
            Toast.makeText(this, getString(R.string.admin_roles_invalid_name), Toast.LENGTH_SHORT).show()
            return
        }

        lifecycleScope.launch {
            try {
                val created = roleRepository.create(raw)
                // The input is cleared only on success; the roles are then reloaded with the new
                // role preselected, which also refreshes the spinner labels.
                binding.createRoleInput.setText("")
                Toast.makeText(this@AdminRolesActivity, getString(R.string.admin_roles_created, created.role), Toast.LENGTH_SHORT).show()
                loadRoles(created.role)
            } catch (e: Exception) {
                Toast.makeText(this@AdminRolesActivity, getString(R.string.operation_failed, e.message ?: "-"), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The selection is trimmed and de-duplicated by normalized key. An empty result saves mode
     * NONE; otherwise mode is CUSTOM with those names, so a role loaded as ALL is saved as CUSTOM
     * listing every checked name.
     */
    private fun collectStatisticsAccessForSave(): StatisticsAccess {
        val selectedTechnicians = selectedStatisticsTechnicians
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinctBy(::normalizeTechnicianName)
        return if (selectedTechnicians.isEmpty()) {
            StatisticsAccess(mode = "NONE", allowedTechnicians = emptyList())
        } else {
            StatisticsAccess(
                mode = "CUSTOM",
                allowedTechnicians = selectedTechnicians
            )
        }
    }

    /**
     * The same clean-up as for statistics: trim, drop blanks, keep one entry per normalized key.
     */
    private fun collectManualAllowedTechniciansForSave(): List<String> {
        return selectedManualAllowedTechnicians
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinctBy(::normalizeTechnicianName)
    }

    /**
     * Available names come first, so when both lists hold the same technician under different
     * spellings, the repository spelling is the one kept; the result is sorted by normalized key.
     */
    private fun mergeTechnicianOptions(existingSelection: List<String>): List<String> {
        return (availableTechnicians + existingSelection)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinctBy(::normalizeTechnicianName)
            .sortedBy(::normalizeTechnicianName)
    }

    /**
     * Compares normalized keys, so a saved spelling still checks the box for an option whose
     * spelling differs but normalizes to the same key.
     */
    private fun containsManualAllowedTechnician(value: String): Boolean {
        val normalized = normalizeTechnicianName(value)
        return selectedManualAllowedTechnicians.any { normalizeTechnicianName(it) == normalized }
    }

    private fun updateManualAllowedSelection(value: String, selected: Boolean) {
        val normalized = normalizeTechnicianName(value)
        // Removing every match first stops two spellings of one technician from both staying in
        // the set; unchecking removes them all.
        selectedManualAllowedTechnicians.removeAll { normalizeTechnicianName(it) == normalized }
        if (selected) {
            selectedManualAllowedTechnicians += value
        }
    }

    /**
     * The statistics counterpart of containsManualAllowedTechnician, checked against its own
     * selection set.
     */
    private fun containsStatisticsTechnician(value: String): Boolean {
        val normalized = normalizeTechnicianName(value)
        return selectedStatisticsTechnicians.any { normalizeTechnicianName(it) == normalized }
    }

    /**
     * The same remove-then-add rule as the manual selection, applied to the statistics set.
     */
    private fun updateStatisticsSelection(value: String, selected: Boolean) {
        val normalized = normalizeTechnicianName(value)
        selectedStatisticsTechnicians.removeAll { normalizeTechnicianName(it) == normalized }
        if (selected) {
            selectedStatisticsTechnicians += value
        }
    }

    /**
     * Every de-duplication, sort and membership test in this class uses this key from
     * MaintenanceManualPolicy, so both sides of any comparison must go through it.
     */
    internal fun normalizeTechnicianName(value: String): String {
        return MaintenanceManualPolicy.normalizeTechnicianName(value)
    }

    /**
     * True when any one of the eleven editable-field flags is set; it feeds the derived
     * editSummary tab flag.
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
