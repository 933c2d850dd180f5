package com.solbevan.mobile

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solbevan.mobile.databinding.ActivityInstallationsBinding
import com.solbevan.mobile.domain.model.InstallationFilterMode
import com.solbevan.mobile.domain.model.InstallationSortOption
import com.solbevan.mobile.presentation.home.InstallationAdapter
import com.solbevan.mobile.presentation.home.InstallationAllReportsAdapter
import java.util.Calendar

class InstallationsActivity : AppCompatActivity() {
    private lateinit var binding: ActivityInstallationsBinding

    private var initialized = false

    private var selectedTab: ModuleTab = ModuleTab.SHEET
    private var selectedFilterMode: InstallationFilterMode = InstallationFilterMode.NONE
    private var selectedFilterValue: String = ""
    private var reportFiltersVisible: Boolean = true

    /**
     * The year never starts before 2019, e.g. a device clock reading 2015 yields 2019.
     */
    private var selectedYear: Int = Calendar.getInstance().get(Calendar.YEAR).coerceAtLeast(2019)
    private var selectedReportInstallationId: Long? = null
    private var reportCanLoadMore: Boolean = false
    private var reportIsLoadingMore: Boolean = false
    private var compactSheetDetailVisible: Boolean = false
    private var suppressListFilterSelection: Boolean = false
    /**
     * This order is the filter spinner's position order: setupUi builds the labels from it and
     * maps selected positions back through it.
     */
    private val availableFilterModes = listOf(
        InstallationFilterMode.NONE,
        InstallationFilterMode.CITY,
        InstallationFilterMode.SECTOR,
        InstallationFilterMode.HAS_NOTE,
        InstallationFilterMode.NO_NOTE,
    )
    private lateinit var installationAdapter: InstallationAdapter
    private lateinit var reportAdapter: InstallationAllReportsAdapter

    /**
     * Declaration order is the report sort spinner's position order.
     */
    private enum class ReportSortOption(val labelRes: Int) {
        DATE_DESC(R.string.reports_sort_date_desc_local),
        DATE_ASC(R.string.reports_sort_date_asc_local),
        INSTALLATION_ASC(R.string.reports_sort_installation_asc),
        TECHNICIAN_ASC(R.string.reports_sort_technician_asc_local),
        SECTOR_ASC(R.string.reports_sort_sector_asc),
        CITY_ASC(R.string.reports_sort_city_asc)
    }

    private fun setupUi() {
        binding.installationRecycler.layoutManager = LinearLayoutManager(this)
        binding.installationRecycler.adapter = installationAdapter
        binding.reportRecycler.layoutManager = LinearLayoutManager(this)
        binding.reportRecycler.adapter = reportAdapter
        binding.reportRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Upward scrolls can't bring the list end closer, so they never trigger paging.
                if (dy <= 0) return
                val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                val lastVisible = layoutManager.findLastVisibleItemPosition()
                // Fetch the next page once the user scrolls within 8 items of the end.
                if (reportCanLoadMore && !reportIsLoadingMore && lastVisible >= reportAdapter.itemCount - 8) {
                    loadNextReportPage()
                }
            }
        })

        binding.sortSpinner.adapter = simpleAdapter(InstallationSortOption.entries.map { it.label })
        binding.filterModeSpinner.adapter = simpleAdapter(availableFilterModes.map(::modeLabel))
        binding.reportSortSpinner.adapter = simpleAdapter(ReportSortOption.entries.map { getString(it.labelRes) })
        // Spinner positions follow the entries order, so the ordinal doubles as the position;
        // animate=false skips the selection animation.
        binding.sortSpinner.setSelection(InstallationSortOption.CODE.ordinal, false)
        binding.sortSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                // Spinners report their initial selection on first layout, so the list only
                // refreshes once setup has set initialized.
                if (initialized) {
                    refreshList()
                }
            }

            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
        }

        binding.filterModeSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                // Set while the filter spinners are changed from code, so those changes don't
                // count as user picks.
                if (suppressListFilterSelection) return
                // An out-of-range position falls back to NONE instead of throwing.
                selectedFilterMode = availableFilterModes.getOrElse(position) { InstallationFilterMode.NONE }
                // A value chosen for the old mode has no meaning under the new one, so it is
                // cleared before the value spinner is rebuilt.
                selectedFilterValue = ""
                refreshFilterValueSpinner()
                applyCurrentFilter()
            }

            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
        }

        binding.filterValueSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                if (suppressListFilterSelection) return
                selectedFilterValue = binding.filterValueSpinner.selectedItem?.toString().orEmpty()
                applyCurrentFilter()
            }

            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
        }

        // Hardware Enter counts only on ACTION_UP, so one key press refreshes once rather than on
        // both down and up.
        binding.searchInput.setOnEditorActionListener { _, actionId, event ->
            val enterKey = event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || enterKey) {
                refreshList()
                true
            } else {
                false
            }
        }

        binding.refreshListButton.setOnClickListener { refreshList() }
        binding.retryButton.setOnClickListener {
            // Retry reloads whichever content the active tab shows.
            if (selectedTab.isReport()) refreshReports(forceRefresh = true) else refreshList()
        }
        binding.tabSheetButton.setOnClickListener { showTab(ModuleTab.SHEET) }
        binding.tabInterventionButton.setOnClickListener { showTab(ModuleTab.INTERVENTION) }
        binding.tabMaintenanceButton.setOnClickListener { showTab(ModuleTab.MAINTENANCE) }
        binding.tabIsolatedButton.setOnClickListener { showTab(ModuleTab.ISOLATED) }
        binding.tabSafetyStudyButton.setOnClickListener { showTab(ModuleTab.SAFETY_STUDY) }
        binding.tabWorkOrderButton.setOnClickListener { showTab(ModuleTab.WORK_ORDER) }
        binding.tabMaterialsButton.setOnClickListener { showTab(ModuleTab.MATERIALS) }
        binding.tabAllReportsButton.setOnClickListener { showTab(ModuleTab.ALL_REPORTS) }
        binding.reportPrevYearButton.setOnClickListener {
            // Same 2019 floor as the initial year; moving forward has no upper limit.
            selectedYear = (selectedYear - 1).coerceAtLeast(2019)
            updateReportYearLabel()
            refreshReports()
        }
        binding.reportNextYearButton.setOnClickListener {
            selectedYear += 1
            updateReportYearLabel()
            refreshReports()
        }
        binding.reportRefreshButton.setOnClickListener { refreshReports(forceRefresh = true) }
        binding.reportFiltersToggleButton.setOnClickListener {
            reportFiltersVisible = !reportFiltersVisible
            applyReportFiltersVisibility()
        }
        binding.reportTechnicalDataButton.setOnClickListener {
            // Ids of zero or below are ignored, so no technical data screen opens for them.
            selectedReportInstallationId
                ?.takeIf { it > 0L }
                ?.let { openTechnicalData(it) }
        }
        binding.sheetSaveButton.setOnClickListener { saveSelectedInstallation() }
        binding.sheetBackButton.setOnClickListener { showSheetListInCompactMode() }

        setupReportSpinnerListeners()
        // Syncs the year label and filter panel with the initial state before any user action.
        updateReportYearLabel()
        applyReportFiltersVisibility()

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // In single-pane mode with the sheet detail open, back returns to the list instead
                // of leaving the screen.
                if (!getTwoPaneMode() && selectedTab == ModuleTab.SHEET && compactSheetDetailVisible) {
                    showSheetListInCompactMode()
                } else {
                    // Disabling this callback before re-dispatching lets the default back
                    // behaviour run; if it stayed enabled, the dispatcher would call this same
                    // handler again and never leave.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })
    }

}
