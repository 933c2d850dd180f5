package com.solbevan.mobile

import android.content.Intent
import android.view.View
import android.widget.AdapterView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.solbevan.mobile.data.repository.AuthRepository
import com.solbevan.mobile.databinding.ActivityInstallationsBinding
import com.solbevan.mobile.domain.model.AppUser
import com.solbevan.mobile.domain.model.InstallationAllReportsCategoryOption
import com.solbevan.mobile.domain.model.InstallationAllReportsInstallationOption
import com.solbevan.mobile.presentation.home.InstallationAllReportListItem
import com.solbevan.mobile.presentation.home.InstallationAllReportsFormatter

// Excerpt: this file shows part 3 of the InstallationsActivity class. It covers the
// report filter spinner listeners, user loading, report permissions and tab display.
// Members used here but declared in other parts:
//   private fun getTwoPaneMode(): Boolean
//   private fun updateTabButtons()
//   private suspend fun refreshListInternal()
//   private fun updateReportTechnicalDataButton()
//   fun updatePanePresentation()
//   private fun refreshReports(force: Boolean = false)
//   private fun showError(message: String?)
//   private fun sameText(a: String?, b: String?): Boolean
//   private enum class ModuleTab
class InstallationsActivity : AppCompatActivity() {

    /**
     * Entry order must match the sort spinner's items, because the listener maps the selected
     * position straight to an index in entries.
     */
    private enum class ReportSortOption(@param:StringRes val labelRes: Int) {
        DATE_DESC(R.string.reports_sort_date_desc_local),
        DATE_ASC(R.string.reports_sort_date_asc_local),
        INSTALLATION_ASC(R.string.reports_sort_installation_asc),
        TECHNICIAN_ASC(R.string.reports_sort_technician_asc_local),
        SECTOR_ASC(R.string.reports_sort_sector_asc),
        CITY_ASC(R.string.reports_sort_city_asc)
    }

    private lateinit var binding: ActivityInstallationsBinding

    private lateinit var authRepository: AuthRepository

    private lateinit var currentUser: AppUser

    private var initialized = false

    private var compactSheetDetailVisible = false

    private var suppressReportServerFilterSelection = false

    private var suppressReportLocalFilterSelection = false

    private var installationOptions: List<InstallationAllReportsInstallationOption> = emptyList()

    private var technicianOptions: List<String> = emptyList()

    private var reportSectorOptions: List<String> = emptyList()

    private var reportCityOptions: List<String> = emptyList()

    private var categoryOptions: List<InstallationAllReportsCategoryOption> = emptyList()

    private var selectedReportInstallationId: Long? = null

    private var selectedReportTechnician: String? = null

    private var selectedReportCategory: String? = null

    private var selectedReportSector: String? = null

    private var selectedReportCity: String? = null

    private var selectedTab: ModuleTab = ModuleTab.SHEET

    private var reportRows: List<InstallationAllReportListItem> = emptyList()
    private var selectedReportSortOption: ReportSortOption = ReportSortOption.DATE_DESC

    private fun setupReportSpinnerListeners() {
        binding.reportInstallationSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Callbacks are ignored while suppressReportServerFilterSelection is set, and
                // before the user has loaded.
                if (suppressReportServerFilterSelection || !initialized) return
                // Position 0 is the leading no-filter item. getOrNull(-1) gives null and clears
                // the filter, so position 3 maps to installationOptions[2].
                val nextId = installationOptions.getOrNull(position - 1)?.id
                // Re-selecting the current value must not trigger another report refresh.
                if (nextId == selectedReportInstallationId) return
                selectedReportInstallationId = nextId
                updateReportTechnicalDataButton()
                refreshReports()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        binding.reportTechnicianSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (suppressReportServerFilterSelection || !initialized) return
                // Trimmed, and a blank option counts as no filter, the same as the leading item.
                val nextTechnician = technicianOptions.getOrNull(position - 1)?.trim()?.takeIf { it.isNotBlank() }
                if (sameText(nextTechnician, selectedReportTechnician)) return
                selectedReportTechnician = nextTechnician
                refreshReports()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        binding.reportCategorySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Only the all-reports tab lets the user pick a category; other report tabs get a
                // fixed category in showTab.
                if (suppressReportServerFilterSelection || !initialized || selectedTab != ModuleTab.ALL_REPORTS) return
                val nextCategory = categoryOptions.getOrNull(position - 1)
                    ?.value
                    ?.let(InstallationAllReportsFormatter::normalizeCategory)
                    ?: "all"
                // An unset category compares as "all", so choosing the leading item while unset
                // does not refresh.
                if (sameText(nextCategory, selectedReportCategory ?: "all")) return
                selectedReportCategory = nextCategory
                refreshReports()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        binding.reportSectorSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Sector and city apply on any report tab and are silenced by the other suppress
                // flag.
                if (suppressReportLocalFilterSelection || !initialized || !selectedTab.isReport()) return
                val nextSector = reportSectorOptions.getOrNull(position - 1)?.trim()?.takeIf { it.isNotBlank() }
                if (sameText(nextSector, selectedReportSector)) return
                selectedReportSector = nextSector
                refreshReports()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        binding.reportCitySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (suppressReportLocalFilterSelection || !initialized || !selectedTab.isReport()) return
                val nextCity = reportCityOptions.getOrNull(position - 1)?.trim()?.takeIf { it.isNotBlank() }
                if (sameText(nextCity, selectedReportCity)) return
                selectedReportCity = nextCity
                refreshReports()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        binding.reportSortSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Unlike the other listeners, this one records the choice even before
                // initialization. It only refreshes once initialized and on a report tab.
                if (suppressReportLocalFilterSelection) return
                // This spinner has no leading no-filter item. An out-of-range position falls back
                // to DATE_DESC.
                val nextSort = ReportSortOption.entries.getOrElse(position) { ReportSortOption.DATE_DESC }
                if (nextSort == selectedReportSortOption) return
                selectedReportSortOption = nextSort
                if (initialized && selectedTab.isReport()) {
                    refreshReports()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }

    private suspend fun initializeUserAndLoad() {
        val user = try {
            // A null refresh result or a thrown refresh both fall back to the stored user.
            authRepository.refreshCurrentUser() ?: authRepository.getCurrentUser()
        } catch (_: Exception) {
            authRepository.getCurrentUser()
        }
        // With no user, the session is cleared and login is shown. Returning leaves currentUser
        // uninitialized.
        if (user == null) {
            authRepository.logout()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        currentUser = user
        initialized = true
        // Runs before showTab, so a stored report tab the user may not view is already reset to
        // SHEET.
        applyReportPermissions()
        showTab(selectedTab, force = true)
        refreshListInternal()
    }

    private fun applyReportPermissions() {
        val canViewReports = currentUser.permissions.statisticsAccess.canView()
        // These module tabs are always hidden; only the all-reports button depends on permission.
        listOf(
            binding.tabInterventionButton,
            binding.tabMaintenanceButton,
            binding.tabIsolatedButton,
            binding.tabSafetyStudyButton,
            binding.tabWorkOrderButton,
            binding.tabMaterialsButton
        ).forEach { it.visibility = View.GONE }
        binding.tabAllReportsButton.visibility = if (canViewReports) View.VISIBLE else View.GONE
        if (!canViewReports && selectedTab.isReport()) {
            selectedTab = ModuleTab.SHEET
            Toast.makeText(this, getString(R.string.installations_reports_forbidden), Toast.LENGTH_LONG).show()
        }
    }

    private fun showTab(tab: ModuleTab, force: Boolean = false) {
        // Before the user loads, only the requested tab is stored. initializeUserAndLoad shows it
        // later with force.
        if (!::currentUser.isInitialized) {
            selectedTab = tab
            return
        }
        val previousTab = selectedTab
        if (tab.isReport() && !currentUser.permissions.statisticsAccess.canView()) {
            Toast.makeText(this, getString(R.string.installations_reports_forbidden), Toast.LENGTH_LONG).show()
            selectedTab = ModuleTab.SHEET
        } else {
            selectedTab = tab
        }

        // In single-pane mode, opening a report tab, or returning to SHEET from another tab,
        // closes the sheet detail.
        if (!getTwoPaneMode()) {
            if (selectedTab.isReport()) {
                compactSheetDetailVisible = false
            } else if (previousTab != ModuleTab.SHEET && selectedTab == ModuleTab.SHEET) {
                compactSheetDetailVisible = false
            }
        }
        updateTabButtons()
        showError(null)
        updatePanePresentation()

        if (selectedTab.isReport()) {
            binding.reportTitleText.text = getString(selectedTab.labelRes)
            binding.reportCategorySpinner.visibility =
                if (selectedTab == ModuleTab.ALL_REPORTS) View.VISIBLE else View.GONE
            // The category is kept only when staying on all-reports. Entering it from another tab
            // resets it to "all", and other report tabs use their own category.
            selectedReportCategory = if (selectedTab == ModuleTab.ALL_REPORTS) {
                if (previousTab == ModuleTab.ALL_REPORTS) selectedReportCategory ?: "all" else "all"
            } else {
                selectedTab.category
            }
            // Avoids reloading when the same tab is shown again and rows are already present.
            if (force || previousTab != selectedTab || reportRows.isEmpty()) {
                refreshReports()
            }
        }
    }
}
