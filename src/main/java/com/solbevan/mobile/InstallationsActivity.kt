/*
 * Lists installations with search, sort and local filters, edits one installation's sheet, and
 * pages through reports for a chosen year. onCreate builds the repositories and listeners, then
 * initializeUserAndLoad resolves the user, applies report permissions, shows the requested tab and
 * loads the installation list. The selected ModuleTab decides the visible pane: SHEET drives the
 * installation list and an editor that is inflated again on every bindSheet, while the other tabs
 * drive the paged report list. Report loads carry reportRequestId and sheet technical loads carry
 * sheetTechnicalRequestId, so a result is applied only while its request is the latest. The
 * suppress flags keep spinner listeners from reacting while the code itself refills those
 * spinners.
 */
package com.solbevan.mobile

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.repository.AuthRepository
import com.solbevan.mobile.data.repository.InstallationRepository
import com.solbevan.mobile.data.repository.TechnicalDataRepository
import com.solbevan.mobile.data.repository.getInstallationById
import com.solbevan.mobile.data.repository.getInstallations
import com.solbevan.mobile.databinding.ActivityInstallationsBinding
import com.solbevan.mobile.databinding.DialogEditInstallationBinding
import com.solbevan.mobile.domain.model.AppUser
import com.solbevan.mobile.domain.model.ChangeRequestType
import com.solbevan.mobile.domain.model.InstallationAllReportItem
import com.solbevan.mobile.domain.model.InstallationAllReportsCategoryOption
import com.solbevan.mobile.domain.model.InstallationAllReportsFilters
import com.solbevan.mobile.domain.model.InstallationAllReportsInstallationOption
import com.solbevan.mobile.domain.model.InstallationDraft
import com.solbevan.mobile.domain.model.InstallationFilterMode
import com.solbevan.mobile.domain.model.InstallationListItem
import com.solbevan.mobile.domain.model.InstallationMaintenanceTheoreticalDate
import com.solbevan.mobile.domain.model.InstallationMaintenanceTheoreticalPlan
import com.solbevan.mobile.domain.model.InstallationSortOption
import com.solbevan.mobile.domain.model.TechnicalData
import com.solbevan.mobile.domain.model.TechnicalDataSummary
import com.solbevan.mobile.presentation.home.InstallationAdapter
import com.solbevan.mobile.presentation.home.InstallationAllReportListItem
import com.solbevan.mobile.presentation.home.InstallationAllReportsAdapter
import com.solbevan.mobile.presentation.home.InstallationAllReportsFormatter
import com.solbevan.mobile.presentation.shared.AppSettingsManager
import com.solbevan.mobile.presentation.shared.BinsaPlaceholderCleaner
import com.solbevan.mobile.presentation.shared.InstallationNavigationLauncher
import com.solbevan.mobile.presentation.shared.SessionManager
import com.solbevan.mobile.presentation.shared.toInstallationLocationTarget
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * All screen state lives in mutable fields. Listeners and lifecycleScope coroutines run on the
 * main thread, so they never run at the same time. A later load can still finish before an earlier
 * one, which is why the request ids and the editor identity checks exist.
 */
@Suppress("SpellCheckingInspection")
class InstallationsActivity : AppCompatActivity() {
    /**
     * Sub-tabs inside the installation editor. applyInstallationSheetTab shows exactly one
     * matching panel, and only SUMMARY shows the save controls. The chosen sub-tab survives a
     * rebind of the same installation and resets to SUMMARY when a different installation is
     * opened.
     */
    private enum class InstallationSheetTab {
        SUMMARY,
        LOCALIZATION,
        TECHNICAL,
        MAINTENANCE,
        INTERVENTION
    }

    /**
     * labelRes is a string resource id used for the label of each sort choice. Entry order must
     * match the sort spinner's items, because the listener maps the selected position straight to
     * an index in entries.
     */
    private enum class ReportSortOption(@param:StringRes val labelRes: Int) {
        /**
         * Only DATE_ASC and INSTALLATION_ASC reach the server as their own sort key. Every other
         * entry, DATE_DESC included, asks for date_desc and is then reordered by
         * applyReportLocalProjection.
         */
        DATE_DESC(R.string.reports_sort_date_desc_local),
        DATE_ASC(R.string.reports_sort_date_asc_local),
        INSTALLATION_ASC(R.string.reports_sort_installation_asc),
        TECHNICIAN_ASC(R.string.reports_sort_technician_asc_local),
        SECTOR_ASC(R.string.reports_sort_sector_asc),
        CITY_ASC(R.string.reports_sort_city_asc)
    }

    /**
     * Key read by onCreate. The companion's intent() writes the same literal "initial_tab", so
     * both places must change together.
     */
    private val EXTRA_INITIAL_TAB = "initial_tab"
    /**
     * Sent as limit for every report page, both for the first page and for each page appended
     * while scrolling.
     */
    private val REPORT_PAGE_SIZE = 100

    /**
     * Position i of the filter mode spinner is element i of this list. Modes that are not listed
     * here, such as TECHNICIAN, have no spinner entry.
     */
    private val availableFilterModes = listOf(
        InstallationFilterMode.NONE,
        InstallationFilterMode.CITY,
        InstallationFilterMode.SECTOR,
        InstallationFilterMode.HAS_NOTE,
        InstallationFilterMode.NO_NOTE
    )

    /**
     * Set in onCreate before setupUi and before the first coroutine starts, so every listener can
     * use them.
     */
    private lateinit var authRepository: AuthRepository
    internal lateinit var installationRepository: InstallationRepository
    private lateinit var technicalDataRepository: TechnicalDataRepository
    private lateinit var appSettingsManager: AppSettingsManager
    private lateinit var binding: ActivityInstallationsBinding

    /**
     * The editor currently attached to sheetEditorHost, replaced on every bindSheet. Async loads
     * compare their own binding with it by identity to learn whether their editor is still on
     * screen.
     */
    internal var sheetBinding: DialogEditInstallationBinding? = null
    /**
     * The installation shown in the sheet, or null before one is opened. updatePanePresentation
     * shows the placeholder instead of the sheet content while it is null.
     */
    internal var selectedInstallation: InstallationListItem? = null
    /**
     * Incremented by each loadSheetTechnicalContext call. A technical data response is bound only
     * while its id is still this value.
     */
    private var sheetTechnicalRequestId = 0L

    /**
     * Starts from the launch intent. showTab may update it before currentUser exists, and it falls
     * back to SHEET when report access is refused.
     */
    private var selectedTab = ModuleTab.SHEET
    private lateinit var currentUser: AppUser
    /**
     * Unfiltered result of the last list load, either cached or fresh. applyCurrentFilter and
     * refreshFilterValueSpinner derive the visible list and the value choices from it.
     */
    internal var latestItems: List<InstallationListItem> = emptyList()
    /**
     * An empty value means no value was chosen. CITY and SECTOR then show every item.
     */
    private var selectedFilterMode = InstallationFilterMode.NONE
    private var selectedFilterValue = ""
    /**
     * Kept across rebinds, so a refreshed sheet reopens on the same sub-tab.
     */
    private var selectedInstallationSheetTab = InstallationSheetTab.SUMMARY
    /**
     * The year is never earlier than 2019, even when the device clock reports an earlier one. This
     * year is passed to the detail screen when a report is opened.
     */
    private var selectedYear = Calendar.getInstance().get(Calendar.YEAR).coerceAtLeast(2019)
    /**
     * Stored even before initialization, so the first report load already uses it.
     */
    private var selectedReportSortOption = ReportSortOption.DATE_DESC
    /**
     * Report filters, where null means no filter. Installation, technician and category are
     * cleared by applyReportServerFilterOptions when a first page no longer offers them; sector
     * and city are cleared the same way by refreshReportLocalFilterOptions. All five are sent to
     * the server.
     */
    private var selectedReportInstallationId: Long? = null
    private var selectedReportTechnician: String? = null
    private var selectedReportCategory: String? = null
    private var selectedReportSector: String? = null
    private var selectedReportCity: String? = null
    /**
     * Set to true once initializeUserAndLoad has a user and never reset. refreshReports and most
     * report listeners do nothing while it is false.
     */
    private var initialized = false
    /**
     * Only toggles the visibility of the filters container. The filter values themselves are kept.
     */
    private var reportFiltersVisible = true
    /**
     * Each flag is raised while code replaces a spinner's adapter or selection, so the matching
     * listeners ignore the events this causes. Each flag is reset in a finally block.
     */
    private var suppressListFilterSelection = false
    private var suppressReportServerFilterSelection = false
    private var suppressReportLocalFilterSelection = false
    /**
     * Only meaningful outside twoPaneMode. True means the sheet replaces the list on screen.
     */
    private var compactSheetDetailVisible = false

    /**
     * Option lists shown in the report spinners without their leading "all" entry. Spinner
     * position p maps to index p - 1, and position 0 means no filter.
     */
    private var installationOptions: List<InstallationAllReportsInstallationOption> = emptyList()
    private var technicianOptions: List<String> = emptyList()
    private var categoryOptions: List<InstallationAllReportsCategoryOption> = emptyList()
    /**
     * Every report row loaded so far across pages, before the sector and city filters and the
     * local sort are applied.
     */
    private var reportRows: List<InstallationAllReportListItem> = emptyList()
    private var reportSectorOptions: List<String> = emptyList()
    private var reportCityOptions: List<String> = emptyList()

    /**
     * Incremented for each fresh report load. A first page or appended page that finishes under an
     * older id is dropped.
     */
    private var reportRequestId = 0L
    /**
     * Paging state: the page of the last applied result, whether the server reported another page,
     * and whether an append is running.
     */
    private var reportCurrentPage = 1
    private var reportCanLoadMore = false
    private var reportIsLoadingMore = false
    /**
     * The last report job launched. refreshReports cancels it before starting; loadNextReportPage
     * also stores its job here, so a refresh cancels a pending page load too.
     */
    private var reportRefreshJob: Job? = null

    // Tablets (smallest width of at least 600dp) show list and detail side by side.
    private val twoPaneMode: Boolean
        get() = resources.configuration.smallestScreenWidthDp >= 600

    /**
     * Both callbacks act on the tapped row: edit opens the sheet editor, and technical data opens
     * TechnicalDataActivity when the id is positive.
     */
    internal val installationAdapter = InstallationAdapter(
        onEditClick = { item -> openInstallationSheet(item) },
        onTechnicalDataClick = { item -> openTechnicalData(item.id) }
    )

    /**
     * A tap on a report row opens its detail using the year currently browsed.
     */
    private val reportAdapter = InstallationAllReportsAdapter(
        onDetailClick = { item -> openReportDetail(item) }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The tab is resolved before the layout exists. Whether reports are allowed is checked
        // later, once the user is known.
        selectedTab = tabFromKey(intent.getStringExtra(EXTRA_INITIAL_TAB))
        binding = ActivityInstallationsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // One RemoteApiService and one SessionManager are shared by the three repositories created
        // below.
        val sessionManager = SessionManager(this)
        appSettingsManager = AppSettingsManager(this)
        val remoteApiService = RemoteApiService()
        authRepository = AuthRepository(remoteApiService, sessionManager)
        installationRepository = InstallationRepository(this, remoteApiService, sessionManager)
        technicalDataRepository = TechnicalDataRepository(remoteApiService, sessionManager)

        // Listeners are attached before the user is loaded. Their initialized checks keep them
        // from starting report loads early.
        setupUi()

        // The user lookup suspends, so it runs in lifecycleScope and is cancelled if the activity
        // is destroyed.
        lifecycleScope.launch {
            initializeUserAndLoad()
        }
    }

    override fun onResume() {
        super.onResume()
        // Only the installation list reloads on resume, and only after initialization, on the
        // SHEET tab, with auto refresh enabled. Report tabs are never reloaded here.
        if (initialized && selectedTab == ModuleTab.SHEET && appSettingsManager.isAutoRefreshEnabled) {
            refreshList()
        }
    }

    private fun setupUi() {
        // Each RecyclerView gets its own LinearLayoutManager; the scroll listener below relies on
        // that type to find the last visible row.
        binding.installationRecycler.layoutManager = LinearLayoutManager(this)
        binding.installationRecycler.adapter = installationAdapter
        binding.reportRecycler.layoutManager = LinearLayoutManager(this)
        binding.reportRecycler.adapter = reportAdapter
        // Infinite scroll for reports. A page is requested only when the server reported more
        // pages and no append is already running.
        binding.reportRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Upward scrolls and scrolls without vertical movement never trigger paging.
                if (dy <= 0) return
                val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                // Example: with 100 rows loaded, reaching position 92 loads the next page.
                // lifecycleScope starts on the main thread immediately, so refreshReportsInternal
                // sets reportIsLoadingMore before later scroll events arrive.
                val lastVisible = layoutManager.findLastVisibleItemPosition()
                // Fetch the next page once the user scrolls within 8 items of the end.
                if (reportCanLoadMore && !reportIsLoadingMore && lastVisible >= reportAdapter.itemCount - 8) {
                    loadNextReportPage()
                }
            }
        })

        // Spinner labels follow enum entry order, so a selected position doubles as the index into
        // entries in the listeners.
        binding.sortSpinner.adapter = simpleAdapter(InstallationSortOption.entries.map { it.label })
        binding.filterModeSpinner.adapter = simpleAdapter(availableFilterModes.map(::modeLabel))
        binding.reportSortSpinner.adapter = simpleAdapter(ReportSortOption.entries.map { getString(it.labelRes) })
        // Sets CODE without animation before the listener is attached. Any selection event that
        // arrives before initialization is ignored by the initialized check below.
        binding.sortSpinner.setSelection(InstallationSortOption.CODE.ordinal, false)
        binding.sortSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            // A new sort reloads from the repository instead of re-sorting latestItems, because
            // sort is a parameter of getInstallations.
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                if (initialized) {
                    refreshList()
                }
            }

            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
        }

        binding.filterModeSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                if (suppressListFilterSelection) return
                // Changing the mode clears the value. refreshFilterValueSpinner then selects the
                // first CITY or SECTOR option, so choosing CITY immediately narrows the list to
                // the first city in the sorted list.
                selectedFilterMode = availableFilterModes.getOrElse(position) { InstallationFilterMode.NONE }
                selectedFilterValue = ""
                refreshFilterValueSpinner()
                applyCurrentFilter()
            }

            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
        }

        binding.filterValueSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                if (suppressListFilterSelection) return
                // Spinner labels are the values themselves, so the selected text is compared
                // directly with each item's trimmed city or sector.
                selectedFilterValue = binding.filterValueSpinner.selectedItem?.toString().orEmpty()
                applyCurrentFilter()
            }

            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
        }

        binding.searchInput.setOnEditorActionListener { _, actionId, event ->
            val enterKey = event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP
            // The search runs only on submit, through the search or done action or an Enter key
            // release, never on each keystroke. Returning true consumes the event.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || enterKey) {
                refreshList()
                true
            } else {
                false
            }
        }

        binding.refreshListButton.setOnClickListener { refreshList() }
        // Retry follows the visible tab. For reports it forces a refresh, bypassing whatever
        // caching the repository applies.
        binding.retryButton.setOnClickListener {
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
        // The year cannot go below 2019 here, and updateReportYearLabel also disables this button
        // at 2019.
        binding.reportPrevYearButton.setOnClickListener {
            selectedYear = (selectedYear - 1).coerceAtLeast(2019)
            updateReportYearLabel()
            refreshReports()
        }
        binding.reportNextYearButton.setOnClickListener {
            // There is no upper bound. Each step reloads the reports for the new year and resets
            // paging.
            selectedYear += 1
            updateReportYearLabel()
            refreshReports()
        }
        binding.reportRefreshButton.setOnClickListener { refreshReports(forceRefresh = true) }
        // Hiding the filters does not reset them, so hidden filters still apply to the next load.
        binding.reportFiltersToggleButton.setOnClickListener {
            reportFiltersVisible = !reportFiltersVisible
            applyReportFiltersVisibility()
        }
        // Opens technical data for the installation picked in the report filter. Null or
        // non-positive ids do nothing.
        binding.reportTechnicalDataButton.setOnClickListener {
            selectedReportInstallationId
                ?.takeIf { it > 0L }
                ?.let { openTechnicalData(it) }
        }
        binding.sheetSaveButton.setOnClickListener { saveSelectedInstallation() }
        binding.sheetBackButton.setOnClickListener { showSheetListInCompactMode() }

        // The report listeners and year label are set up once here. The spinner contents are
        // filled later by applyReportServerFilterOptions and refreshReportLocalFilterOptions.
        setupReportSpinnerListeners()
        updateReportYearLabel()
        applyReportFiltersVisibility()

        // The callback is tied to this activity's lifecycle and starts enabled.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // In compact mode with the sheet open on the SHEET tab, back returns to the list
                // instead of leaving the screen.
                if (!twoPaneMode && selectedTab == ModuleTab.SHEET && compactSheetDetailVisible) {
                    showSheetListInCompactMode()
                } else {
                    // Otherwise the callback disables itself and replays the press, so the next
                    // callback or the default action handles it.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })
    }

    private fun setupReportSpinnerListeners() {
        // Each report listener turns a position into a filter value, with position 0 meaning none.
        // It returns early when the value is unchanged, so repeated or programmatic selections do
        // not reload; otherwise it stores the value and calls refreshReports.
        binding.reportInstallationSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (suppressReportServerFilterSelection || !initialized) return
                // Example: position 0 gives getOrNull(-1), which is null and means every
                // installation; position 3 selects installationOptions[2].
                val nextId = installationOptions.getOrNull(position - 1)?.id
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
                // Names are trimmed, and a blank name counts as no filter.
                val nextTechnician = technicianOptions.getOrNull(position - 1)?.trim()?.takeIf { it.isNotBlank() }
                // sameText treats null and blank as equal, so moving between "all" and a blank
                // entry does not reload.
                if (sameText(nextTechnician, selectedReportTechnician)) return
                selectedReportTechnician = nextTechnician
                refreshReports()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        binding.reportCategorySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Category only applies on ALL_REPORTS; showTab hides this spinner on the other
                // report tabs.
                if (suppressReportServerFilterSelection || !initialized || selectedTab != ModuleTab.ALL_REPORTS) return
                val nextCategory = categoryOptions.getOrNull(position - 1)
                    ?.value
                    ?.let(InstallationAllReportsFormatter::normalizeCategory)
                    ?: "all"
                // "all" stands for no category, so a null stored category is compared as "all".
                // Example: from null to position 0 gives "all" against "all", so nothing reloads.
                if (sameText(nextCategory, selectedReportCategory ?: "all")) return
                selectedReportCategory = nextCategory
                refreshReports()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        binding.reportSectorSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Sector and city use the local suppress flag because
                // refreshReportLocalFilterOptions rebuilds these two spinners separately from the
                // others.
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
                // The sort listener only checks the local suppress flag, because
                // reportSortSpinner's adapter is set once in setupUi and only its selection may be
                // restored.
                if (suppressReportLocalFilterSelection) return
                val nextSort = ReportSortOption.entries.getOrElse(position) { ReportSortOption.DATE_DESC }
                // Any change triggers a full reload, even for sorts applied only locally, because
                // the reload also resets paging.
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
        // Prefers a freshly fetched user and falls back to the stored one when the refresh returns
        // null or throws.
        val user = try {
            authRepository.refreshCurrentUser() ?: authRepository.getCurrentUser()
        } catch (_: Exception) {
            authRepository.getCurrentUser()
        }
        // Without a user, the session is logged out and LoginActivity opens. initialized stays
        // false, so no list or report load starts.
        if (user == null) {
            authRepository.logout()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        currentUser = user
        // initialized must be true before showTab, because refreshReports returns early otherwise.
        // applyReportPermissions runs first so a forbidden report tab has already been replaced by
        // SHEET.
        initialized = true
        applyReportPermissions()
        showTab(selectedTab, force = true)
        // The installation list loads even when a report tab is shown, so the sheet tab already
        // has data when the user switches to it.
        refreshListInternal()
    }

    private fun applyReportPermissions() {
        // The six category tab buttons are always hidden. Only the all-reports button depends on
        // the statistics view right.
        val canViewReports = currentUser.permissions.statisticsAccess.canView()
        listOf(
            binding.tabInterventionButton,
            binding.tabMaintenanceButton,
            binding.tabIsolatedButton,
            binding.tabSafetyStudyButton,
            binding.tabWorkOrderButton,
            binding.tabMaterialsButton
        ).forEach { it.visibility = View.GONE }
        // Without the right the button is gone and any report tab from the intent falls back to
        // SHEET with a toast.
        binding.tabAllReportsButton.visibility = if (canViewReports) View.VISIBLE else View.GONE
        // This check runs before showTab, so the forced showTab that follows opens SHEET without a
        // second toast.
        if (!canViewReports && selectedTab.isReport()) {
            selectedTab = ModuleTab.SHEET
            Toast.makeText(this, getString(R.string.installations_reports_forbidden), Toast.LENGTH_LONG).show()
        }
    }

    private fun showTab(tab: ModuleTab, force: Boolean = false) {
        // Before the user is known the tab is only recorded. initializeUserAndLoad later calls
        // showTab again with force = true.
        if (!::currentUser.isInitialized) {
            selectedTab = tab
            return
        }
        val previousTab = selectedTab
        // Report tabs need the statistics view right. Without it the user gets a toast and the
        // SHEET tab.
        if (tab.isReport() && !currentUser.permissions.statisticsAccess.canView()) {
            Toast.makeText(this, getString(R.string.installations_reports_forbidden), Toast.LENGTH_LONG).show()
            selectedTab = ModuleTab.SHEET
        } else {
            selectedTab = tab
        }

        // In compact mode, entering a report tab, or returning to SHEET from a report tab, closes
        // the sheet detail so the list shows first.
        if (!twoPaneMode) {
            if (selectedTab.isReport()) {
                compactSheetDetailVisible = false
            } else if (previousTab != ModuleTab.SHEET && selectedTab == ModuleTab.SHEET) {
                compactSheetDetailVisible = false
            }
        }
        updateTabButtons()
        showError(null)
        updatePanePresentation()

        // Report tabs set the title and the server category. ALL_REPORTS keeps its category only
        // when it was already the current tab and otherwise resets to "all"; the other report tabs
        // use their fixed category, for example MAINTENANCE sends "maintenance".
        if (selectedTab.isReport()) {
            binding.reportTitleText.text = getString(selectedTab.labelRes)
            binding.reportCategorySpinner.visibility =
                if (selectedTab == ModuleTab.ALL_REPORTS) View.VISIBLE else View.GONE
            // selectedReportCategory is overwritten on every report tab switch, so a category
            // picked on ALL_REPORTS is lost after visiting another tab.
            selectedReportCategory = if (selectedTab == ModuleTab.ALL_REPORTS) {
                if (previousTab == ModuleTab.ALL_REPORTS) selectedReportCategory ?: "all" else "all"
            } else {
                selectedTab.category
            }
            // Reload when forced, when the tab changed, or when no rows are loaded. Otherwise the
            // current rows stay.
            if (force || previousTab != selectedTab || reportRows.isEmpty()) {
                refreshReports()
            }
        }
    }

    private fun updateTabButtons() {
        // Pairs each tab with its button. The current tab's button is disabled, which marks it and
        // blocks repeated clicks.
        val tabs = listOf(
            ModuleTab.SHEET to binding.tabSheetButton,
            ModuleTab.INTERVENTION to binding.tabInterventionButton,
            ModuleTab.MAINTENANCE to binding.tabMaintenanceButton,
            ModuleTab.ISOLATED to binding.tabIsolatedButton,
            ModuleTab.SAFETY_STUDY to binding.tabSafetyStudyButton,
            ModuleTab.WORK_ORDER to binding.tabWorkOrderButton,
            ModuleTab.MATERIALS to binding.tabMaterialsButton,
            ModuleTab.ALL_REPORTS to binding.tabAllReportsButton
        )
        tabs.forEach { (tab, button) ->
            button.isEnabled = tab != selectedTab
        }
    }

    private fun refreshList() {
        // Each call launches its own load and nothing cancels an earlier one, so whichever
        // finishes last sets latestItems.
        lifecycleScope.launch { refreshListInternal() }
    }

    private suspend fun refreshListInternal() {
        setLoading(true)
        showError(null)
        try {
            // Search text and sort are read from the widgets when the load starts, not when it
            // finishes.
            val search = binding.searchInput.text?.toString().orEmpty()
            // getOrElse covers an invalid position such as AdapterView.INVALID_POSITION (-1) by
            // falling back to CODE.
            val sort = InstallationSortOption.entries.getOrElse(binding.sortSpinner.selectedItemPosition) {
                InstallationSortOption.CODE
            }
            // Show cached data first, then replace it with the fresh result.
            val cached = installationRepository.getCachedInstallations(search, sort)
            if (cached != null) {
                latestItems = cached.data
                refreshFilterValueSpinner()
                applyCurrentFilter()
            }
            // The network call runs after the cached pass, so a network failure leaves the cached
            // rows on screen and only shows the error.
            val result = installationRepository.getInstallations(search, sort)
            latestItems = result.data
            refreshFilterValueSpinner()
            applyCurrentFilter()
            // fromCache means the repository answered from stored data. That is shown as an
            // offline notice in the error row rather than as a failure.
            if (result.fromCache) {
                showError(getString(R.string.offline_cache_installations_active))
            } else {
                showError(null)
            }
        } catch (e: Exception) {
            // handleCommonApiError covers 401 and 403. Anything else shows server_unreachable with
            // the message, or "-" when the message is blank.
            if (!handleCommonApiError(e.message.orEmpty())) {
                showError(getString(R.string.server_unreachable, e.message.orEmpty().ifBlank { "-" }))
            }
        } finally {
            // Runs even when a 401 has already finished the activity, so the indicator is always
            // hidden at the end.
            setLoading(false)
        }
    }

    private fun openInstallationSheet(item: InstallationListItem) {
        // Reopening the same installation keeps the current sub-tab, while a different
        // installation starts on SUMMARY.
        if (selectedInstallation?.id != item.id) {
            selectedInstallationSheetTab = InstallationSheetTab.SUMMARY
        }
        // Forces the SHEET tab first. When coming from a report tab, showTab resets
        // compactSheetDetailVisible, which the lines below set again.
        showTab(ModuleTab.SHEET)
        // The tapped item is bound immediately so the sheet shows something before the detail
        // request returns.
        installationAdapter.setSelectedInstallation(item.id)
        selectedInstallation = item
        if (!twoPaneMode) {
            compactSheetDetailVisible = true
        }
        bindSheet(item)
        updatePanePresentation()
        lifecycleScope.launch {
            setLoading(true)
            showError(null)
            try {
                // A null result.data keeps the tapped item. Rebinding inflates a new editor, so
                // loads started by the first bindSheet see a different sheetBinding and drop their
                // results.
                val result = installationRepository.getInstallationById(item.id)
                val details = result.data ?: item
                selectedInstallation = details
                bindSheet(details)
                // Replaces the default data source text set in bindSheet with the local data
                // indicator.
                if (result.fromCache) {
                    sheetBinding?.dataSourceText?.setText(getString(R.string.installation_local_data_indicator))
                }
                updatePanePresentation()
            } catch (e: Exception) {
                // On 401 or 403 nothing else happens, and the sheet keeps the binding made from
                // the tapped item.
                if (!handleCommonApiError(e.message.orEmpty())) {
                    // Fall back to the list item and mark the sheet as local data.
                    selectedInstallation = item
                    bindSheet(item)
                    sheetBinding?.dataSourceText?.setText(getString(R.string.installation_local_data_indicator))
                    updatePanePresentation()
                    showError(getString(R.string.server_unreachable, e.message.orEmpty().ifBlank { "-" }))
                }
            } finally {
                setLoading(false)
            }
        }
    }

    internal fun bindSheet(item: InstallationListItem) {
        // The content is shown here and updatePanePresentation later decides again from
        // selectedInstallation and the tab.
        binding.sheetPlaceholderText.isVisible = false
        binding.sheetContent.isVisible = true
        // Blank parts are skipped. Example: code "A12" with a blank name gives "A12"; both blank
        // gives the sheet submenu label.
        binding.sheetTitleText.text = listOf(item.code, item.name)
            .filter { it.isNotBlank() }
            .joinToString(" - ")
            .ifBlank { getString(R.string.installations_submenu_sheet) }

        // Inflated without attaching, then the old editor is removed and the new root added. Every
        // field, listener and async load below belongs to this fresh binding.
        val sheetEditorBinding = DialogEditInstallationBinding.inflate(layoutInflater, binding.sheetEditorHost, false)
        binding.sheetEditorHost.removeAllViews()
        binding.sheetEditorHost.addView(sheetEditorBinding.root)
        // Assigned before the async loads start, so their identity checks compare against this
        // binding.
        sheetBinding = sheetEditorBinding

        sheetEditorBinding.apply {
            codeInput.setText(item.code)
            nameInput.setText(item.name)
            sectorInput.setText(item.sector)
            addressInput.setText(item.address)
            postalCodeInput.setText(item.postalCode)
            cityInput.setText(item.city)
            // These four values pass through BinsaPlaceholderCleaner.sanitize before display; the
            // other fields are shown as stored.
            accessInfoInput.setText(BinsaPlaceholderCleaner.sanitize(item.accessInfo))
            observationPdaInput.setText(BinsaPlaceholderCleaner.sanitize(item.observationPda))
            accesBatimentInput.setText(BinsaPlaceholderCleaner.sanitize(item.accesBatiment))
            digicodeInput.setText(BinsaPlaceholderCleaner.sanitize(item.digicode))
            personalNoteInput.setText(item.personalNote)
            // The default source text. openInstallationSheet overwrites it with the local data
            // indicator when the data came from the cache.
            dataSourceText.text = getString(R.string.installation_data_source_label)
            technicalDataButton.setOnClickListener { openTechnicalData(item.id) }
        }

        bindLocalizationFields(sheetEditorBinding, item)
        bindMaintenanceReadOnlyFields(sheetEditorBinding, item)
        bindMaintenanceProfileEditor(sheetEditorBinding, item)
        // Shows the plan embedded in the item in the loading state first.
        // loadMaintenanceTheoreticalFixedDates replaces it when the server answers.
        bindMaintenanceTheoreticalFixedFields(sheetEditorBinding, item, item.maintenanceTheoreticalPlan, loading = true)
        loadMaintenanceTheoreticalFixedDates(sheetEditorBinding, item)
        bindRelatedReadOnlyFields(sheetEditorBinding, item)
        loadSheetTechnicalContext(sheetEditorBinding, item)
        // Enabling and visibility are decided after the values are set. saveSelectedInstallation
        // later reads both through editableInputValue to decide which inputs count.
        applyFieldPermissions(sheetEditorBinding, item)
        // Wires the sub-tab buttons of the new editor, then shows the remembered sub-tab;
        // applyInstallationSheetTab also refreshes the save button.
        setupInstallationSheetTabs(sheetEditorBinding)
        applyInstallationSheetTab(sheetEditorBinding)
        updateSheetSaveButtonState()
        binding.saveStateText.text = buildSaveModeText()
    }

    private fun setupInstallationSheetTabs(editorBinding: DialogEditInstallationBinding) {
        editorBinding.apply {
            sheetTabSummaryButton.setOnClickListener { selectInstallationSheetTab(InstallationSheetTab.SUMMARY) }
            sheetTabLocalizationButton.setOnClickListener { selectInstallationSheetTab(InstallationSheetTab.LOCALIZATION) }
            sheetTabTechnicalButton.setOnClickListener { selectInstallationSheetTab(InstallationSheetTab.TECHNICAL) }
            sheetTabMaintenanceButton.setOnClickListener { selectInstallationSheetTab(InstallationSheetTab.MAINTENANCE) }
            sheetTabInterventionButton.setOnClickListener { selectInstallationSheetTab(InstallationSheetTab.INTERVENTION) }
        }
    }

    private fun selectInstallationSheetTab(tab: InstallationSheetTab) {
        // Stored even when no editor exists, so the next bindSheet opens on it.
        selectedInstallationSheetTab = tab
        sheetBinding?.let { applyInstallationSheetTab(it) }
    }

    private fun applyInstallationSheetTab(editorBinding: DialogEditInstallationBinding) {
        // Each triple links a sub-tab to its button and panel. The selected button is checked and
        // disabled so it cannot be tapped again, and only its panel is visible.
        listOf(
            Triple(InstallationSheetTab.SUMMARY, editorBinding.sheetTabSummaryButton, editorBinding.sheetSummaryPanel),
            Triple(InstallationSheetTab.LOCALIZATION, editorBinding.sheetTabLocalizationButton, editorBinding.sheetLocalizationPanel),
            Triple(InstallationSheetTab.TECHNICAL, editorBinding.sheetTabTechnicalButton, editorBinding.sheetTechnicalPanel),
            Triple(InstallationSheetTab.MAINTENANCE, editorBinding.sheetTabMaintenanceButton, editorBinding.sheetMaintenancePanel),
            Triple(InstallationSheetTab.INTERVENTION, editorBinding.sheetTabInterventionButton, editorBinding.sheetInterventionPanel)
        ).forEach { (tab, button, panel) ->
            val selected = tab == selectedInstallationSheetTab
            button.isChecked = selected
            button.isEnabled = !selected
            panel.isVisible = selected
        }
        // Save state and save button are only shown on the summary tab.
        val showSaveControls = selectedInstallationSheetTab == InstallationSheetTab.SUMMARY
        binding.saveStateText.isVisible = showSaveControls
        binding.sheetSaveButton.isVisible = showSaveControls
        updateSheetSaveButtonState()
    }

    private fun openTechnicalData(installationId: Long) {
        // Ids of zero or below are ignored, so entries without a server id never open the
        // technical screen.
        if (installationId <= 0L) return
        startActivity(TechnicalDataActivity.intent(this, installationId))
    }

    private fun bindLocalizationFields(editorBinding: DialogEditInstallationBinding, item: InstallationListItem) {
        // The target is built once. The text, metadata rows and button below all read from it.
        val target = item.toInstallationLocationTarget()
        editorBinding.localizationCoordinatesText.text = target.coordinatesDisplayText()
        // The fallback text takes the first source available in this order: valid coordinates, a
        // usable maps URL, an address query, then the unavailable message.
        editorBinding.localizationFallbackText.text = when {
            target.hasValidCoordinates -> getString(R.string.installation_data_source_label)
            target.usableMapsUrl.isNotBlank() -> "Lien Maps serveur Acme disponible"
            target.addressQuery.isNotBlank() -> "Fallback adresse: " + target.addressQuery
            else -> getString(R.string.installation_location_unavailable)
        }
        // Rows with blank values are dropped by bindSheetRows, and the container hides when none
        // remain.
        bindSheetRows(
            editorBinding.localizationMetadataContainer,
            listOf(
                SheetRow(getString(R.string.installation_coordinates_label), target.coordinatesDisplayText()),
                SheetRow(getString(R.string.installation_maps_source_label), item.mapsSource),
                SheetRow(getString(R.string.installation_geolocation_source_label), item.geolocationSource),
                SheetRow(getString(R.string.installation_geolocation_synced_at_label), displayDateOrRaw(item.geolocationSyncedAt))
            )
        )
        editorBinding.localizationButton.text = getString(
            if (target.isUsable()) R.string.installation_location_button else R.string.installation_location_unavailable
        )
        // Label and enabled state both follow target.isUsable(), so an unusable target shows the
        // unavailable text on a disabled button.
        editorBinding.localizationButton.isEnabled = target.isUsable()
        editorBinding.localizationButton.setOnClickListener {
            InstallationNavigationLauncher.open(this, target)
        }
    }

    private fun updateReportTechnicalDataButton() {
        // Shown only on report tabs with a positive installation filter. The click handler repeats
        // the positive check.
        binding.reportTechnicalDataButton.isVisible =
            selectedTab.isReport() && (selectedReportInstallationId ?: 0L) > 0L
    }

    private fun applyReportFiltersVisibility() {
        binding.reportFiltersContainer.isVisible = reportFiltersVisible
        binding.reportFiltersToggleButton.text = getString(
            if (reportFiltersVisible) R.string.reports_filters_hide else R.string.reports_filters_show
        )
    }

    /**
     * Two-pane mode shows list and right pane together, while compact mode shows only one. In both
     * modes sheetPane and reportPane follow the tab, and the placeholder or sheet content follows
     * whether an installation is selected.
     */
    fun updatePanePresentation() {
        val isSheetTab = selectedTab == ModuleTab.SHEET

        binding.sheetPane.visibility = if (isSheetTab) View.VISIBLE else View.GONE
        binding.reportPane.visibility = if (selectedTab.isReport()) View.VISIBLE else View.GONE
        updateReportTechnicalDataButton()

        // Two-pane mode never needs the back button, since the list stays visible next to the
        // sheet.
        if (twoPaneMode) {
            binding.listPane.visibility = View.VISIBLE
            binding.rightPane.visibility = View.VISIBLE
            binding.paneDivider.visibility = View.VISIBLE
            binding.sheetBackButton.visibility = View.GONE
            binding.sheetPlaceholderText.visibility = if (isSheetTab && selectedInstallation == null) View.VISIBLE else View.GONE
            binding.sheetContent.visibility = if (isSheetTab && selectedInstallation != null) View.VISIBLE else View.GONE
            return
        }

        // Compact mode shows either the list or the right pane, never both
        binding.paneDivider.visibility = View.GONE
        // In compact mode report tabs always take the whole screen. On SHEET the detail replaces
        // the list only when it was opened and an installation is selected.
        if (selectedTab.isReport() || (compactSheetDetailVisible && selectedInstallation != null)) {
            binding.listPane.visibility = View.GONE
            binding.rightPane.visibility = View.VISIBLE
        } else {
            binding.listPane.visibility = View.VISIBLE
            binding.rightPane.visibility = View.GONE
        }
        // Example: compact mode, SHEET tab, an installation selected but compactSheetDetailVisible
        // false shows the list without the back button.
        binding.sheetBackButton.visibility = if (isSheetTab && compactSheetDetailVisible && selectedInstallation != null) View.VISIBLE else View.GONE
        binding.sheetPlaceholderText.visibility = if (isSheetTab && selectedInstallation == null) View.VISIBLE else View.GONE
        binding.sheetContent.visibility = if (isSheetTab && selectedInstallation != null) View.VISIBLE else View.GONE
    }

    private fun showSheetListInCompactMode() {
        // Only hides the detail. selectedInstallation stays set, so the list keeps its highlight.
        compactSheetDetailVisible = false
        updatePanePresentation()
    }

    private fun saveSelectedInstallation() {
        // Without a selected installation or a bound editor there is nothing to save.
        val installation = selectedInstallation ?: return
        val boundSheet = sheetBinding ?: return

        // Each field uses its input only when the layout is visible and the input enabled. Hidden
        // or locked fields send the value already loaded, trimmed.
        val draft = InstallationDraft(
            id = installation.id,
            code = editableInputValue(boundSheet.codeLayout, boundSheet.codeInput, installation.code),
            name = editableInputValue(boundSheet.nameLayout, boundSheet.nameInput, installation.name),
            sector = editableInputValue(boundSheet.sectorLayout, boundSheet.sectorInput, installation.sector),
            address = editableInputValue(boundSheet.addressLayout, boundSheet.addressInput, installation.address),
            postalCode = editableInputValue(boundSheet.postalCodeLayout, boundSheet.postalCodeInput, installation.postalCode),
            city = editableInputValue(boundSheet.cityLayout, boundSheet.cityInput, installation.city),
            accessInfo = editableInputValue(boundSheet.accessInfoLayout, boundSheet.accessInfoInput, installation.accessInfo),
            observationPda = editableInputValue(boundSheet.observationPdaLayout, boundSheet.observationPdaInput, installation.observationPda),
            accesBatiment = editableInputValue(boundSheet.accesBatimentLayout, boundSheet.accesBatimentInput, installation.accesBatiment),
            digicode = editableInputValue(boundSheet.digicodeLayout, boundSheet.digicodeInput, installation.digicode),
            personalNote = editableInputValue(boundSheet.personalNoteLayout, boundSheet.personalNoteInput, installation.personalNote)
        )

        // Code and name are required even when they are locked, since locked fields fall back to
        // the loaded value.
        if (draft.code.isBlank() || draft.name.isBlank()) {
            Toast.makeText(this, getString(R.string.installation_required_fields), Toast.LENGTH_SHORT).show()
            return
        }

        lifecycleScope.launch {
            // The button is disabled for the whole request; the finally block restores it through
            // updateSheetSaveButtonState.
            binding.sheetSaveButton.isEnabled = false
            setLoading(true)
            try {
                val success = handleDraftSave(installation, draft)
                // return@launch still runs the finally block, so the button and loading state are
                // restored.
                if (!success) return@launch
                // After a save the list reloads, then the installation is fetched again to rebind
                // the sheet. If the fetch has no data, the current sheet stays.
                refreshListInternal()
                val refreshed = installationRepository.getInstallationById(installation.id).data
                if (refreshed != null) {
                    selectedInstallation = refreshed
                    bindSheet(refreshed)
                    installationAdapter.setSelectedInstallation(refreshed.id)
                    updatePanePresentation()
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so a cancelled save ends without an error message.
                if (e is CancellationException) throw e
                if (!handleCommonApiError(e.message.orEmpty())) {
                    showError(getString(R.string.server_unreachable, e.message.orEmpty().ifBlank { "-" }))
                }
            } finally {
                updateSheetSaveButtonState()
                setLoading(false)
            }
        }
    }

    private suspend fun handleDraftSave(original: InstallationListItem, draft: InstallationDraft): Boolean {
        // Returns true only when a request went out. Summary fields and the personal note use
        // separate repository calls, each with its own permission check, and the summary request
        // is sent first.
        return try {
            val stages = currentUser.permissions.editableFields
            val sheetTabActions = currentUser.permissions.installationSheetTabs
            val globalChanged = installationRepository.hasGlobalChanges(original, draft)
            // Notes are compared trimmed. Example: "note" against "note " counts as unchanged.
            val noteChanged = original.personalNote.trim() != draft.personalNote.trim()
            if (!globalChanged && !noteChanged) {
                Toast.makeText(this@InstallationsActivity, getString(R.string.installations_save_no_changes), Toast.LENGTH_SHORT).show()
                return false
            }

            var successMessage: String? = null
            if (globalChanged) {
                // canEditAnyGlobalSummaryField leaves out the personal note, which is checked
                // separately below.
                val canUpdateGlobal = sheetTabActions.canEditSummary() && canEditAnyGlobalSummaryField()
                if (!canUpdateGlobal) {
                    Toast.makeText(this@InstallationsActivity, getString(R.string.field_locked_by_policy), Toast.LENGTH_LONG).show()
                    return false
                }
                val syncResult = installationRepository.submitGlobalChangeRequest(draft, ChangeRequestType.UPDATE, original)
                // The first matching case wins: queued locally, auto-approved with a sync result
                // of exactly false, auto-approved or an APPROVED status, then sent. Example:
                // autoApproved true with a null sync result skips the second case and shows the
                // auto-approved message.
                successMessage = when {
                    syncResult.queuedLocally -> getString(R.string.pending_update_local)
                    // binsaSyncSuccess is compared with false, so a null value does not select
                    // this message.
                    syncResult.autoApproved && syncResult.binsaSyncSuccess == false -> getString(R.string.pending_update_auto_approved_binsa_check)
                    syncResult.autoApproved || syncResult.status.equals("APPROVED", ignoreCase = true) -> getString(R.string.pending_update_auto_approved)
                    else -> if (syncResult.requestId > 0L) getString(R.string.pending_update_sent_with_id, syncResult.requestId)
                        else getString(R.string.pending_update_sent)
                }
            }
            // The note has its own right, stages.personalNote, on top of editing the summary tab.
            if (noteChanged) {
                val canSaveNote = sheetTabActions.canEditSummary() && stages.personalNote
                if (!canSaveNote) {
                    Toast.makeText(this@InstallationsActivity, getString(R.string.field_locked_by_policy), Toast.LENGTH_LONG).show()
                    return false
                }
                val syncResult = installationRepository.savePersonalNote(original.id, draft.personalNote)
                // A locally queued note replaces any global message. Otherwise the global message
                // is kept, and the note-saved text appears only when there is none.
                if (syncResult.queuedLocally) {
                    successMessage = getString(R.string.installation_note_saved_local_pending)
                } else if (successMessage == null) {
                    successMessage = getString(R.string.personal_note_saved)
                }
            }

            // The final message is shown both as a toast and in saveStateText.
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

    /**
     * Starts a fresh first-page load. It does nothing before initialization or on the SHEET tab.
     */
    private fun refreshReports(forceRefresh: Boolean = false) {
        if (!initialized || !selectedTab.isReport()) return
        // Taking a new id before anything else makes every running first-page or append result
        // stale.
        val requestId = ++reportRequestId
        // Paging resets and reportRows empties at once, while the adapter keeps the old list until
        // the new result is projected.
        reportCurrentPage = 1
        reportCanLoadMore = false
        reportIsLoadingMore = false
        reportRows = emptyList()
        // Cancelling after the id change means the cancelled job's finally block sees a different
        // id and leaves loading state to the new request.
        reportRefreshJob?.cancel()
        reportRefreshJob = lifecycleScope.launch { refreshReportsInternal(requestId, page = 1, append = false, forceRefresh = forceRefresh) }
    }

    private fun loadNextReportPage() {
        // The same guards as the scroll listener, repeated so a direct call cannot start a second
        // append.
        if (!initialized || !selectedTab.isReport() || !reportCanLoadMore || reportIsLoadingMore) return
        // Reuses the current id, so a refresh started meanwhile makes this page stale. Example:
        // with reportCurrentPage 2 it asks for page 3.
        val requestId = reportRequestId
        reportRefreshJob = lifecycleScope.launch {
            refreshReportsInternal(requestId, page = reportCurrentPage + 1, append = true, forceRefresh = false)
        }
    }

    private suspend fun refreshReportsInternal(
        requestId: Long,
        page: Int,
        append: Boolean,
        forceRefresh: Boolean
    ) {
        // Without the statistics view right it returns before touching any loading state.
        if (!currentUser.permissions.statisticsAccess.canView()) return

        // Appends use reportIsLoadingMore instead of the shared indicator and keep any error that
        // is already shown.
        if (append) {
            reportIsLoadingMore = true
        } else {
            setLoading(true)
            showError(null)
        }

        try {
            // Every filter is sent to the server along with page, size and sort. Sector and city
            // are applied again locally in applyReportLocalProjection.
            val result = installationRepository.getAllInstallationReports(
                year = selectedYear,
                installationId = selectedReportInstallationId,
                technicianId = selectedReportTechnician,
                type = currentServerReportCategory(),
                sector = selectedReportSector,
                city = selectedReportCity,
                page = page,
                limit = REPORT_PAGE_SIZE,
                sort = currentServerReportSort(),
                forceRefresh = forceRefresh
            )
            // A newer request has started; drop this stale result.
            if (requestId != reportRequestId) return

            // Only a first page rebuilds the server filter options and may clear selections no
            // longer offered. Appends leave the spinners as they are.
            if (!append) {
                applyReportServerFilterOptions(result.filters)
            }

            // Mapping comes after applyReportServerFilterOptions because toReportListItem looks up
            // installationOptions for label, sector and city fallbacks.
            val mappedRows = result.reports.map { toReportListItem(it) }
            val nextRows = if (append) {
                // Rows are keyed by folder, reportId, reportNumero and reportDate joined with "|".
                // HashSet.add returns false for repeats, so the first copy is kept and a row that
                // moved onto the next page is not shown twice.
                val seen = HashSet<String>()
                (reportRows + mappedRows).filter { item ->
                    seen.add(
                        listOf(item.folder, item.reportId, item.reportNumero, item.reportDate)
                            .joinToString("|")
                    )
                }
            } else {
                mappedRows
            }

            reportRows = nextRows
            // The page never moves backwards. Example: asking for page 3 and receiving 1 records
            // 3.
            reportCurrentPage = result.pagination.page.coerceAtLeast(page)
            reportCanLoadMore = result.pagination.hasNextPage

            // Runs after reportRows is set, so when the server sends no sectors or cities the
            // options come from the rows just loaded.
            if (!append) {
                refreshReportLocalFilterOptions(result.filters)
            }
            applyReportLocalProjection()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A failure of a stale request is ignored completely.
            if (requestId != reportRequestId) return
            val message = error.message.orEmpty()
            if (handleCommonApiError(message)) return
            // A failed append stops paging but keeps the rows. A failed first page clears the list
            // and hides the empty text, so only the error shows.
            if (append) {
                reportCanLoadMore = false
            } else {
                reportRows = emptyList()
                reportAdapter.submitList(emptyList())
                binding.reportsEmptyText.visibility = View.GONE
            }
            val fallback = message.ifBlank { getString(R.string.reports_all_error_generic) }
            showError(getString(R.string.operation_failed, fallback))
        } finally {
            // Only the current request clears its own loading flag. A stale one leaves it to the
            // newer load.
            if (requestId == reportRequestId) {
                if (append) {
                    reportIsLoadingMore = false
                } else {
                    setLoading(false)
                }
            }
        }
    }

    /**
     * ALL_REPORTS sends the chosen category or "all", and the category tabs send their fixed
     * category. SHEET never gets here because refreshReports returns early for it.
     */
    private fun currentServerReportCategory(): String {
        return when {
            selectedTab == ModuleTab.ALL_REPORTS -> selectedReportCategory ?: "all"
            else -> selectedTab.category ?: "all"
        }
    }

    /**
     * Unlisted options ask for date_desc, and the local projection applies their real order
     * afterwards.
     */
    private fun currentServerReportSort(): String {
        return when (selectedReportSortOption) {
            ReportSortOption.DATE_ASC -> "date_asc"
            ReportSortOption.INSTALLATION_ASC -> "installation_code_asc"
            else -> "date_desc"
        }
    }

    private fun applyReportServerFilterOptions(filters: InstallationAllReportsFilters) {
        // Installations are deduplicated by id and sorted by label, ignoring case.
        installationOptions = filters.installations
            .distinctBy { it.id }
            .sortedBy { it.label.lowercase(Locale.ROOT) }
        // Names are trimmed and blanks dropped, duplicates are removed ignoring case with the
        // first spelling kept, and the result is sorted ignoring case.
        technicianOptions = filters.technicians
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase(Locale.ROOT) }
            .sortedBy { it.lowercase(Locale.ROOT) }
        // Categories are normalized, and blank or "all" values are removed because the spinner
        // already starts with its own "all" entry.
        categoryOptions = filters.categories
            .map { option ->
                option.copy(value = InstallationAllReportsFormatter.normalizeCategory(option.value))
            }
            .filter {
                it.value.isNotBlank() && !it.value.equals("all", ignoreCase = true)
            }
            .distinctBy { it.value.lowercase(Locale.ROOT) }
            .sortedBy { it.label.lowercase(Locale.ROOT) }

        // A selection missing from the new list resets to none, so the spinner below can show it.
        // This does not start another load.
        if (selectedReportInstallationId != null &&
            installationOptions.none { it.id == selectedReportInstallationId }
        ) {
            selectedReportInstallationId = null
        }
        if (selectedReportTechnician != null && technicianOptions.none { it.equals(selectedReportTechnician, ignoreCase = true) }) {
            selectedReportTechnician = null
        }
        // Only ALL_REPORTS lets the user choose a category. A stored one missing from the options
        // falls back to "all".
        if (selectedTab == ModuleTab.ALL_REPORTS) {
            val normalizedSelectedCategory = InstallationAllReportsFormatter.normalizeCategory(selectedReportCategory ?: "all")
            selectedReportCategory = normalizedSelectedCategory
                .takeIf {
                    it.equals("all", ignoreCase = true) ||
                        categoryOptions.any { option -> option.value.equals(it, ignoreCase = true) }
                }
                ?: "all"
        }

        // The three adapters are rebuilt with the suppress flag raised, so their own selection
        // events do not reload the reports.
        suppressReportServerFilterSelection = true
        try {
            val installationLabels = mutableListOf(getString(R.string.reports_filter_installation_all))
            installationLabels.addAll(installationOptions.map { option ->
                option.label.takeIf { it.isNotBlank() } ?: option.id.toString()
            })
            binding.reportInstallationSpinner.adapter = simpleAdapter(installationLabels)
            // The spinner index is the option index plus one because of the "all" entry.
            // indexOfFirst gives -1 for a missing value, which becomes 0. Example: an id at index
            // 4 selects position 5.
            binding.reportInstallationSpinner.setSelection(
                selectedReportInstallationId?.let { id ->
                    installationOptions.indexOfFirst { it.id == id } + 1
                } ?: 0,
                false
            )

            val technicianLabels = mutableListOf(getString(R.string.reports_filter_technician_all))
            technicianLabels.addAll(technicianOptions)
            binding.reportTechnicianSpinner.adapter = simpleAdapter(technicianLabels)
            binding.reportTechnicianSpinner.setSelection(
                selectedReportTechnician?.let { technician ->
                    technicianOptions.indexOfFirst { it.equals(technician, ignoreCase = true) } + 1
                } ?: 0,
                false
            )

            val typeLabels = mutableListOf(getString(R.string.reports_filter_type_all))
            typeLabels.addAll(categoryOptions.map { option ->
                option.label.takeIf { it.isNotBlank() } ?: option.value
            })
            binding.reportCategorySpinner.adapter = simpleAdapter(typeLabels)
            // "all" or null selects position 0; any other category maps to its option index plus
            // one.
            binding.reportCategorySpinner.setSelection(
                selectedReportCategory
                    ?.takeUnless { it.equals("all", ignoreCase = true) }
                    ?.let { category ->
                        categoryOptions.indexOfFirst { option ->
                            option.value.equals(category, ignoreCase = true)
                        } + 1
                    } ?: 0,
                false
            )
        } finally {
            suppressReportServerFilterSelection = false
        }

        // The installation filter may have been cleared above, so the technical data button is
        // re-evaluated.
        updateReportTechnicalDataButton()
    }

    /**
     * Trims, drops blanks, deduplicates and sorts ignoring case, the same shape as the server
     * options. A selected sector or city that is no longer offered resets to none.
     */
    private fun refreshReportLocalFilterOptions(filters: InstallationAllReportsFilters) {
        // Without server-provided values, the options come from the loaded report rows.
        reportSectorOptions = filters.sectors
            .ifEmpty { reportRows.map { it.sector.trim() } }
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase(Locale.ROOT) }
            .sortedBy { it.lowercase(Locale.ROOT) }

        reportCityOptions = filters.cities
            .ifEmpty { reportRows.map { it.city.trim() } }
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase(Locale.ROOT) }
            .sortedBy { it.lowercase(Locale.ROOT) }

        // Comparisons ignore case, matching how the spinner selection below finds the stored
        // value.
        if (selectedReportSector != null && reportSectorOptions.none { it.equals(selectedReportSector, ignoreCase = true) }) {
            selectedReportSector = null
        }
        if (selectedReportCity != null && reportCityOptions.none { it.equals(selectedReportCity, ignoreCase = true) }) {
            selectedReportCity = null
        }

        // Raised while both adapters are replaced, so the sector and city listeners do not reload
        // in a loop.
        suppressReportLocalFilterSelection = true
        try {
            val sectorLabels = mutableListOf(getString(R.string.reports_filter_sector_all))
            sectorLabels.addAll(reportSectorOptions)
            binding.reportSectorSpinner.adapter = simpleAdapter(sectorLabels)
            binding.reportSectorSpinner.setSelection(
                selectedReportSector?.let { sector ->
                    reportSectorOptions.indexOfFirst { it.equals(sector, ignoreCase = true) } + 1
                } ?: 0,
                false
            )

            val cityLabels = mutableListOf(getString(R.string.reports_filter_city_all))
            cityLabels.addAll(reportCityOptions)
            binding.reportCitySpinner.adapter = simpleAdapter(cityLabels)
            binding.reportCitySpinner.setSelection(
                selectedReportCity?.let { city ->
                    reportCityOptions.indexOfFirst { it.equals(city, ignoreCase = true) } + 1
                } ?: 0,
                false
            )
        } finally {
            suppressReportLocalFilterSelection = false
        }
    }

    /**
     * Filters reportRows by sector and city, trimmed and ignoring case, where blank or null means
     * all. It then sorts by the chosen option and submits the result; nothing is fetched here.
     */
    private fun applyReportLocalProjection() {
        val filteredSector = reportRows.filter { item ->
            val selectedSector = selectedReportSector
            selectedSector.isNullOrBlank() ||
                item.sector.trim().equals(selectedSector, ignoreCase = true)
        }
        val filteredCity = filteredSector.filter { item ->
            val selectedCity = selectedReportCity
            selectedCity.isNullOrBlank() ||
                item.city.trim().equals(selectedCity, ignoreCase = true)
        }
        // Date sorts break ties by report number. Technician and installation sorts put newer
        // reports first within a name, while sector and city sorts put older ones first.
        val sorted = when (selectedReportSortOption) {
            ReportSortOption.DATE_DESC -> filteredCity.sortedWith(
                compareByDescending<InstallationAllReportListItem> { it.dateSortKey }
                    .thenBy { it.reportNumero }
            )
            ReportSortOption.DATE_ASC -> filteredCity.sortedWith(
                compareBy<InstallationAllReportListItem> { it.dateSortKey }
                    .thenBy { it.reportNumero }
            )
            ReportSortOption.TECHNICIAN_ASC -> filteredCity.sortedWith(
                compareBy<InstallationAllReportListItem> { it.technicien.lowercase(Locale.ROOT) }
                    .thenByDescending { it.dateSortKey }
            )
            ReportSortOption.INSTALLATION_ASC -> filteredCity.sortedWith(
                compareBy<InstallationAllReportListItem> { it.deviceLabel.lowercase(Locale.ROOT) }
                    .thenByDescending { it.dateSortKey }
            )
            ReportSortOption.SECTOR_ASC -> filteredCity.sortedWith(
                compareBy<InstallationAllReportListItem> { it.sector.lowercase(Locale.ROOT) }
                    .thenBy { it.dateSortKey }
            )
            ReportSortOption.CITY_ASC -> filteredCity.sortedWith(
                compareBy<InstallationAllReportListItem> { it.city.lowercase(Locale.ROOT) }
                    .thenBy { it.dateSortKey }
            )
        }

        // The adapter only ever receives the filtered and sorted projection, never reportRows
        // directly.
        reportAdapter.submitList(sorted)
        binding.reportsEmptyText.visibility = if (sorted.isEmpty()) View.VISIBLE else View.GONE
        // The counts cover the rows loaded so far, not a server total. Example: 120 rows with a
        // city filter leaving 30 gives the active counter 30 and 120; without sector or city it
        // shows 120.
        binding.reportCounterText.text = if (!selectedReportSector.isNullOrBlank() || !selectedReportCity.isNullOrBlank()) {
            getString(R.string.filter_counter_active, sorted.size, reportRows.size)
        } else {
            getString(R.string.filter_counter_total, reportRows.size)
        }
    }

    /**
     * Maps one server report to a display row. installationOptions must already hold the current
     * options, since blank label, sector and city values are filled from the matching option.
     */
    private fun toReportListItem(report: InstallationAllReportItem): InstallationAllReportListItem {
        val installationOption = findInstallationOption(report)
        val reportCategory = InstallationAllReportsFormatter.normalizeCategory(report.reportCategory)
        // The label falls back to the report type, then to "-".
        val categoryLabel = report.reportCategoryLabel.ifBlank { report.reportType.ifBlank { "-" } }
        // openReportDetail repeats the folder fallback to the technician, so both places must
        // agree.
        return InstallationAllReportListItem(
            folder = report.folder.ifBlank { report.technicien },
            reportId = report.reportId,
            reportNumero = report.reportNumero,
            reportDate = report.reportDate,
            reportCategory = reportCategory,
            reportCategoryLabel = categoryLabel,
            reportType = report.reportType,
            totalHours = report.totalHours,
            technicien = report.technicien.ifBlank { "-" },
            installationId = report.installationId,
            deviceLabel = InstallationAllReportsFormatter.buildDeviceLabel(
                installationCode = report.installationCode,
                installationName = report.installationName,
                installationLabel = report.installationLabel
            ),
            installationLabel = report.installationLabel.ifBlank {
                installationOption?.label ?: "-"
            },
            sector = report.sector.ifBlank { installationOption?.sector.orEmpty() },
            city = report.city.ifBlank { installationOption?.city.orEmpty() },
            preview = report.preview,
            dateLabel = InstallationAllReportsFormatter.formatDateFrCh(report.reportDate),
            referenceLabel = InstallationAllReportsFormatter.buildReference(
                reportNumero = report.reportNumero,
                reportType = report.reportType.ifBlank { categoryLabel },
                reportId = report.reportId
            ),
            hoursLabel = getString(
                R.string.reports_time_spent_value,
                getString(
                    R.string.statistics_hours_value,
                    InstallationAllReportsFormatter.formatHours(report.totalHours)
                )
            ),
            dateSortKey = InstallationAllReportsFormatter.parseDateSortKey(report.reportDate)
        )
    }

    // Matches by positive id first, then by code, then by label.
    private fun findInstallationOption(report: InstallationAllReportItem): InstallationAllReportsInstallationOption? {
        // A null or non-positive id skips straight to the code lookup.
        val deviceId = report.installationId
        if (deviceId != null && deviceId > 0L) {
            installationOptions.firstOrNull { it.id == deviceId }?.let { return it }
        }
        // Example: a report with installationId 0 and code " AB1 " matches an option whose code is
        // "ab1", because the code is trimmed and compared ignoring case.
        val code = report.installationCode.trim()
        if (code.isNotBlank()) {
            installationOptions.firstOrNull { it.code.equals(code, ignoreCase = true) }?.let { return it }
        }
        val label = report.installationLabel.trim()
        if (label.isNotBlank()) {
            installationOptions.firstOrNull { it.label.equals(label, ignoreCase = true) }?.let { return it }
        }
        return null
    }

    /**
     * Passes the browsed year rather than a year taken from the report date, and the launch type
     * is always "all" from this screen.
     */
    private fun openReportDetail(item: InstallationAllReportListItem) {
        val folder = item.folder.ifBlank { item.technicien }
        // The report type falls back to the category label when blank, and the reference label
        // becomes the detail header.
        startActivity(
            InstallationReportSheetDetailActivity.intent(
                context = this,
                launchType = "all",
                baseName = folder,
                year = selectedYear,
                reportId = item.reportId,
                reportNumero = item.reportNumero,
                reportDate = item.reportDate,
                reportType = item.reportType.ifBlank { item.reportCategoryLabel },
                technicienKey = item.technicien,
                headerLabel = item.referenceLabel
            )
        )
    }

    /**
     * Builds value choices from latestItems for CITY and SECTOR: trimmed, blanks dropped, exact
     * duplicates removed, sorted ignoring case. distinct is case-sensitive, so "Lyon" and "lyon"
     * both appear. Other modes have no values.
     */
    private fun refreshFilterValueSpinner() {
        val options = when (selectedFilterMode) {
            InstallationFilterMode.SECTOR -> latestItems
                .map { it.sector.trim() }
                .filter { it.isNotBlank() }
                .distinct()
                .sortedBy { it.lowercase(Locale.ROOT) }
            InstallationFilterMode.CITY -> latestItems
                .map { it.city.trim() }
                .filter { it.isNotBlank() }
                .distinct()
                .sortedBy { it.lowercase(Locale.ROOT) }
            InstallationFilterMode.TECHNICIAN -> emptyList()
            else -> emptyList()
        }

        // The value spinner shows only when the mode's requiresValue is true and at least one
        // option exists.
        val showValueFilter = selectedFilterMode.requiresValue && options.isNotEmpty()
        binding.filterValueSpinner.visibility = if (showValueFilter) View.VISIBLE else View.GONE
        suppressListFilterSelection = true
        try {
            // Hides the spinner and clears the value. The return inside try still resets the
            // suppress flag in finally.
            if (!showValueFilter) {
                selectedFilterValue = ""
                binding.filterValueSpinner.adapter = null
                return
            }
            binding.filterValueSpinner.adapter = simpleAdapter(options)
            // Keeps the previous value when it is still offered, otherwise takes the first option.
            // Example: options A and B with previous B selects index 1; previous C selects index 0
            // and the value becomes A.
            val index = options.indexOf(selectedFilterValue).let { if (it < 0) 0 else it }
            selectedFilterValue = options.getOrNull(index).orEmpty()
            binding.filterValueSpinner.setSelection(index, false)
        } finally {
            suppressListFilterSelection = false
        }
    }

    /**
     * Filters latestItems locally without any request, then updates the list, highlight, empty
     * text and counter.
     */
    internal fun applyCurrentFilter() {
        val filtered = when (selectedFilterMode) {
            // TECHNICIAN passes every item through, like NONE.
            InstallationFilterMode.NONE -> latestItems
            InstallationFilterMode.TECHNICIAN -> latestItems
            // Notes are trimmed, so a note holding only spaces counts as no note.
            InstallationFilterMode.HAS_NOTE -> latestItems.filter { it.personalNote.trim().isNotEmpty() }
            InstallationFilterMode.NO_NOTE -> latestItems.filter { it.personalNote.trim().isEmpty() }
            InstallationFilterMode.CITY ->
                if (selectedFilterValue.isBlank()) {
                    latestItems
                } else {
                    latestItems.filter { it.city.trim().equals(selectedFilterValue, ignoreCase = true) }
                }

            InstallationFilterMode.SECTOR ->
                if (selectedFilterValue.isBlank()) {
                    latestItems
                } else {
                    latestItems.filter { it.sector.trim().equals(selectedFilterValue, ignoreCase = true) }
                }
        }

        // The highlight is re-applied after each submit so the open installation stays marked.
        installationAdapter.submitList(filtered)
        installationAdapter.setSelectedInstallation(selectedInstallation?.id)
        binding.emptyText.visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE
        updateFilterCounter(filteredCount = filtered.size, totalCount = latestItems.size)
    }

    /**
     * Any mode other than NONE shows the active counter, even when nothing was removed.
     */
    private fun updateFilterCounter(filteredCount: Int, totalCount: Int) {
        binding.filterCounterText.text = if (selectedFilterMode != InstallationFilterMode.NONE) {
            getString(R.string.filter_counter_active, filteredCount, totalCount)
        } else {
            getString(R.string.filter_counter_total, totalCount)
        }
    }

    /**
     * Fills the four fixed maintenance lines and two row containers from the item alone.
     * bindTechnicalContext later rebuilds the maintenance details once technical data arrives.
     */
    private fun bindMaintenanceReadOnlyFields(
        dialogBinding: DialogEditInstallationBinding,
        item: InstallationListItem
    ) {
        // Each date prefers the server label, then the formatted raw value, then "-".
        val theoreticalDate = maintenanceDisplayDate(item.theoreticalDateLabel, item.theoreticalDate)
        val lastVisitDate = maintenanceDisplayDate(item.lastMaintenanceLabel, item.lastMaintenanceDate)
        val syncDate = maintenanceDisplayDate(item.maintenanceSyncDateLabel, item.maintenanceSyncDate)
        val visitsThisYear = maintenanceVisitsDisplay(item)

        dialogBinding.theoreticalDateValueText.text =
            "${getString(R.string.installation_theoretical_date_label)}: $theoreticalDate"
        dialogBinding.lastVisitValueText.text =
            "${getString(R.string.installation_last_visit_label)}: $lastVisitDate"
        dialogBinding.visitsThisYearValueText.text =
            "${getString(R.string.installation_visits_this_year_label)}: $visitsThisYear"
        dialogBinding.syncDateValueText.text =
            "${getString(R.string.installation_sync_date_label)}: $syncDate"

        // Both row lists drop blank values, so missing fields simply do not appear.
        bindSheetRows(dialogBinding.summaryReadonlyContainer, buildSummaryReadonlyRows(item))
        bindSheetRows(dialogBinding.maintenanceDetailsContainer, buildMaintenanceDetailRows(item))
    }

    /**
     * Fills the maintenance profile editor and wires its save button. Without the maintenance edit
     * right the editor is hidden and nothing else is bound.
     */
    private fun bindMaintenanceProfileEditor(
        dialogBinding: DialogEditInstallationBinding,
        item: InstallationListItem
    ) {
        // The same right is checked again when saving, since the sheet stays bound after rights
        // could change.
        val canEdit = currentUser.permissions.installationSheetTabs.canEditMaintenance()
        dialogBinding.maintenanceProfileEditorContainer.visibility =
            if (canEdit) View.VISIBLE else View.GONE
        if (!canEdit) return

        dialogBinding.maintenanceContractStatusInput.setText(item.maintenanceContractStatus)
        dialogBinding.maintenanceContractTypeInput.setText(item.maintenanceContractType)
        // The raw start date is preferred and the display label is used when it is blank; saving
        // normalizes whatever is in the field.
        dialogBinding.maintenanceContractStartDateInput.setText(item.maintenanceContractStartDate.ifBlank { item.maintenanceContractStartDateLabel })

        val startModeLabels = listOf(
            getString(R.string.installation_maintenance_profile_start_mode_new),
            getString(R.string.installation_maintenance_profile_start_mode_takeover)
        )
        dialogBinding.maintenanceStartModeSpinner.adapter = simpleAdapter(startModeLabels)
        // Index 1 is takeover and 0 is new, matching the order of startModeLabels and how
        // saveMaintenanceProfile reads position 1.
        val normalizedStartMode = normalizeMaintenanceStartMode(item.maintenanceStartMode.ifBlank { item.maintenanceStartModeLabel })
        dialogBinding.maintenanceStartModeSpinner.setSelection(
            if (normalizedStartMode == "takeover") 1 else 0,
            false
        )

        // null counts as active; only an explicit false leaves the switch off.
        dialogBinding.maintenanceContractActiveSwitch.isChecked = item.maintenanceContractActive != false
        dialogBinding.maintenanceProfileSaveButton.isEnabled = true
        dialogBinding.maintenanceProfileSaveButton.setOnClickListener {
            saveMaintenanceProfile(dialogBinding, item)
        }
    }

    /**
     * Validates the form, then hands the normalized date and start mode to the four-argument
     * saveMaintenanceProfile in a coroutine.
     */
    private fun saveMaintenanceProfile(
        dialogBinding: DialogEditInstallationBinding,
        item: InstallationListItem
    ) {
        if (!currentUser.permissions.installationSheetTabs.canEditMaintenance()) {
            Toast.makeText(this, getString(R.string.field_locked_by_policy), Toast.LENGTH_LONG).show()
            return
        }
        // A blank date becomes empty. An unparseable date shows the message from
        // normalizeMaintenanceProfileDate and stops.
        val normalizedDate = try {
            normalizeMaintenanceProfileDate(dialogBinding.maintenanceContractStartDateInput.text?.toString().orEmpty())
        } catch (exception: IllegalArgumentException) {
            Toast.makeText(this, exception.message.orEmpty(), Toast.LENGTH_LONG).show()
            return
        }
        // Any position other than 1 is sent as "new".
        val startMode = if (dialogBinding.maintenanceStartModeSpinner.selectedItemPosition == 1) "takeover" else "new"
        // The save itself, with its loading state, toast and sheet refresh, is
        // SaveMaintenanceProfile.kt's.
        lifecycleScope.launch {
            saveMaintenanceProfile(dialogBinding, item, normalizedDate, startMode)
        }
    }

    /**
     * Fetches the plan for the current reference year and rebinds the fixed-date rows on this
     * editor, with staleness checks before each bind.
     */
    private fun loadMaintenanceTheoreticalFixedDates(
        dialogBinding: DialogEditInstallationBinding,
        item: InstallationListItem
    ) {
        lifecycleScope.launch {
            try {
                // The reference year comes from the device clock, clamped to 2000..2100.
                val plan = installationRepository.getMaintenanceTheoreticalPlan(
                    installationId = item.id,
                    referenceYear = currentTheoreticalReferenceYear()
                )
                // Drop the result if the sheet was closed or switched to another installation meanwhile.
                if (selectedInstallation?.id != item.id || sheetBinding != dialogBinding) return@launch
                // The fetched plan is copied into selectedInstallation, while the rows below are
                // built from the item passed in.
                selectedInstallation = selectedInstallation?.copy(maintenanceTheoreticalPlan = plan) ?: item
                bindMaintenanceTheoreticalFixedFields(
                    dialogBinding = dialogBinding,
                    item = item,
                    plan = plan,
                    loading = false
                )
            } catch (exception: Exception) {
                // Cancellation is rethrown. Other failures fall back to the plan embedded in the
                // item, with loading false so the final state replaces the loading line.
                if (exception is CancellationException) throw exception
                if (selectedInstallation?.id != item.id || sheetBinding != dialogBinding) return@launch
                bindMaintenanceTheoreticalFixedFields(
                    dialogBinding = dialogBinding,
                    item = item,
                    plan = item.maintenanceTheoreticalPlan,
                    loading = false
                )
            }
        }
    }

    /**
     * Rebuilds the fixed-date area from scratch on every call. The save button shows only with
     * rows and the edit right, and stays disabled while loading.
     */
    internal fun bindMaintenanceTheoreticalFixedFields(
        dialogBinding: DialogEditInstallationBinding,
        item: InstallationListItem,
        plan: InstallationMaintenanceTheoreticalPlan?,
        loading: Boolean
    ) {
        val container = dialogBinding.theoreticalFixedDatesContainer
        container.removeAllViews()
        val rows = maintenanceTheoreticalFixedRows(item, plan)
        val canEdit = currentUser.permissions.installationSheetTabs.canEditMaintenance()
        dialogBinding.theoreticalFixedDatesTitleText.visibility = View.VISIBLE
        // Rows can exist before the plan arrives, because maintenanceTheoreticalFixedRows also
        // counts the item's own visit target.
        dialogBinding.theoreticalFixedDatesSaveButton.visibility =
            if (rows.isEmpty() || !canEdit) View.GONE else View.VISIBLE
        dialogBinding.theoreticalFixedDatesSaveButton.isEnabled = rows.isNotEmpty() && canEdit && !loading
        dialogBinding.theoreticalFixedDatesSaveButton.setOnClickListener {
            saveMaintenanceTheoreticalFixedDates(dialogBinding, item)
        }

        // While loading with no plan yet, only a loading line shows, even if rows could already be
        // built from the item.
        if (loading && plan == null) {
            addSheetTextLine(container, getString(R.string.installation_theoretical_fixed_dates_loading), 0)
            return
        }

        // An empty state line replaces the rows when no visit count is known.
        if (rows.isEmpty()) {
            addSheetTextLine(container, getString(R.string.installation_theoretical_fixed_dates_empty), 0)
            return
        }

        // The first row has no top margin and each later row gets 8dp.
        rows.forEachIndexed { index, row ->
            addMaintenanceTheoreticalFixedInputRow(
                container = container,
                row = row,
                isEditable = canEdit,
                topMarginDp = if (index == 0) 0 else 8
            )
        }
    }

    /**
     * The row count is the largest of the plan's visitsTarget, the item's target read as a number,
     * and the highest visit index in the plan. Missing indices get an empty date. Example: target
     * 2, item "3" and plan visits 1 and 4 give rows 1 to 4, with 2 and 3 blank.
     */
    private fun maintenanceTheoreticalFixedRows(
        item: InstallationListItem,
        plan: InstallationMaintenanceTheoreticalPlan?
    ): List<InstallationMaintenanceTheoreticalDate> {
        // If two dates share a visit index, associateBy keeps the last one.
        val byVisitIndex = (plan?.dates.orEmpty()).associateBy { it.visitIndex }
        val maxFromPlan = (plan?.dates?.maxOfOrNull { it.visitIndex } ?: 0)
        val fromTarget = plan?.visitsTarget ?: 0
        val fromItem = parseMaintenanceNumber(item.maintenanceVisitsTarget)?.toInt() ?: 0
        // A fractional item target is cut down by toInt. Example: "2,5" parses to 2.5 and counts
        // as 2.
        val total = maxOf(fromTarget, fromItem, maxFromPlan)
        if (total <= 0) return emptyList()
        return (1..total).map { visitIndex ->
            byVisitIndex[visitIndex] ?: InstallationMaintenanceTheoreticalDate(visitIndex = visitIndex)
        }
    }

    /**
     * Adds one visit block: a bold label above a day input, a separator and a month input.
     */
    private fun addMaintenanceTheoreticalFixedInputRow(
        container: LinearLayout,
        row: InstallationMaintenanceTheoreticalDate,
        isEditable: Boolean,
        topMarginDp: Int
    ) {
        // dp becomes pixels through the display density. Example: 8dp at density 2.0 gives 16px.
        val verticalGap = (topMarginDp * resources.displayMetrics.density).toInt()
        val itemLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = verticalGap }
        }
        val labelView = TextView(this).apply {
            text = getString(R.string.installation_theoretical_visit_label, row.visitIndex)
            textSize = 14f
            setTypeface(typeface, Typeface.BOLD)
        }
        val inputsRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        // Null, zero or negative manual values show as empty fields.
        val dayValue = row.manualDay?.takeIf { it > 0 }?.toString().orEmpty()
        val monthValue = row.manualMonth?.takeIf { it > 0 }?.toString().orEmpty()
        // The tag carries the visit index, the kind and the value first shown.
        // readMaintenanceTheoreticalFixedDates uses it to tell cleared fields from fields that
        // were never filled.
        val dayInput = theoreticalFixedEditText(
            hint = getString(R.string.day_short),
            value = dayValue,
            enabled = isEditable,
            tag = TheoreticalFixedInputTag(row.visitIndex, "day", dayValue)
        )
        val separator = TextView(this).apply {
            text = " / "
            textSize = 18f
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        val monthInput = theoreticalFixedEditText(
            hint = getString(R.string.month_short),
            value = monthValue,
            enabled = isEditable,
            tag = TheoreticalFixedInputTag(row.visitIndex, "month", monthValue)
        )
        inputsRow.addView(dayInput)
        inputsRow.addView(separator)
        inputsRow.addView(monthInput)
        itemLayout.addView(labelView)
        itemLayout.addView(inputsRow)
        container.addView(itemLayout)
    }

    /**
     * Creates one small numeric input for the day or month of a visit.
     */
    private fun theoreticalFixedEditText(
        hint: String,
        value: String,
        enabled: Boolean,
        tag: TheoreticalFixedInputTag
    ): EditText {
        return EditText(this).apply {
            this.hint = hint
            setText(value)
            isEnabled = enabled
            this.tag = tag
            // Number keypad with at most two characters. The width is fixed at 72dp with a 64dp
            // minimum, both converted with the screen density.
            inputType = InputType.TYPE_CLASS_NUMBER
            filters = arrayOf(InputFilter.LengthFilter(2))
            minWidth = (64 * resources.displayMetrics.density).toInt()
            layoutParams = LinearLayout.LayoutParams(
                (72 * resources.displayMetrics.density).toInt(),
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
    }

    /**
     * Checks the right, reads and validates every row, then saves in a coroutine. Validation
     * errors arrive as IllegalArgumentException and are shown as a toast.
     */
    private fun saveMaintenanceTheoreticalFixedDates(
        dialogBinding: DialogEditInstallationBinding,
        item: InstallationListItem
    ) {
        if (!currentUser.permissions.installationSheetTabs.canEditMaintenance()) {
            Toast.makeText(this, getString(R.string.field_locked_by_policy), Toast.LENGTH_LONG).show()
            return
        }
        // Reading happens on the main thread before launching, so the inputs are read as they are
        // at the time of the tap.
        val dates = try {
            readMaintenanceTheoreticalFixedDates(dialogBinding)
        } catch (error: IllegalArgumentException) {
            Toast.makeText(this, error.message.orEmpty(), Toast.LENGTH_LONG).show()
            return
        }
        // The coroutine belongs to lifecycleScope and is cancelled if the activity is destroyed.
        lifecycleScope.launch {
            saveTheoreticalFixedDatesAndNotify(dialogBinding, this@InstallationsActivity, item, dates)
        }
    }

    /**
     * Saves through SaveMaintenanceTheoreticalFixedDates.kt, which refreshes the sheet and tells
     * the user how it went.
     */
    private suspend fun saveTheoreticalFixedDatesAndNotify(
        dialogBinding: DialogEditInstallationBinding,
        activity: InstallationsActivity,
        item: InstallationListItem,
        dates: List<InstallationMaintenanceTheoreticalDate>
    ) = activity.saveMaintenanceTheoreticalFixedDates(dialogBinding, item, dates)

    /**
     * Rebuilds the list of fixed dates from the inputs under the container, validating day and
     * month pairs as it goes.
     */
    private fun readMaintenanceTheoreticalFixedDates(
        dialogBinding: DialogEditInstallationBinding
    ): List<InstallationMaintenanceTheoreticalDate> {
        val tagsByVisit = mutableMapOf<Int, MutableMap<String, TheoreticalFixedInputTag>>()
        val valuesByVisit = mutableMapOf<Int, MutableMap<String, String>>()
        // Walks every EditText under the container and groups them by the visit index and kind in
        // their tag. Inputs without such a tag are skipped.
        dialogBinding.theoreticalFixedDatesContainer.collectEditTexts().forEach { input ->
            val tag = input.tag as? TheoreticalFixedInputTag ?: return@forEach
            tagsByVisit.getOrPut(tag.visitIndex) { mutableMapOf() }[tag.kind] = tag
            valuesByVisit.getOrPut(tag.visitIndex) { mutableMapOf() }[tag.kind] =
                input.text?.toString().orEmpty().trim()
        }
        // Visits are returned in ascending index order.
        return tagsByVisit.keys.sorted().mapNotNull { visitIndex ->
            val raw = valuesByVisit[visitIndex].orEmpty()
            val tags = tagsByVisit[visitIndex].orEmpty()
            val day = raw["day"].orEmpty()
            val month = raw["month"].orEmpty()
            val originalDay = tags["day"]?.originalValue.orEmpty()
            val originalMonth = tags["month"]?.originalValue.orEmpty()
            // A visit that is empty now and was empty when shown is left out. One that had values
            // and was cleared is still returned with null day and month.
            if (day.isBlank() && month.isBlank() && originalDay.isBlank() && originalMonth.isBlank()) {
                return@mapNotNull null
            }
            // Exactly one of day and month filled is an error that names the visit.
            if (day.isBlank() xor month.isBlank()) {
                throw IllegalArgumentException(
                    getString(R.string.installation_theoretical_visit_label, visitIndex) +
                        ": jour et mois obligatoires ensemble."
                )
            }
            // Text that is not a number becomes null, and validity is checked only when both
            // values parse.
            val dayInt = day.toIntOrNull()
            val monthInt = month.toIntOrNull()
            // Example: day 31 in month 4 always fails, and day 29 in month 2 passes only when the
            // reference year is a leap year.
            if (dayInt != null && monthInt != null && !isValidDayMonth(dayInt, monthInt)) {
                throw IllegalArgumentException(
                    getString(R.string.installation_theoretical_visit_label, visitIndex) +
                        ": jour / mois invalide."
                )
            }
            InstallationMaintenanceTheoreticalDate(
                visitIndex = visitIndex,
                manualDay = dayInt,
                manualMonth = monthInt
            )
        }
    }

    /**
     * Depth-first in child order. An EditText returns itself without looking at any children.
     */
    private fun View.collectEditTexts(): List<EditText> {
        if (this is EditText) return listOf(this)
        val group = this as? ViewGroup ?: return emptyList()
        return buildList {
            repeat(group.childCount) { index -> addAll(group.getChildAt(index).collectEditTexts()) }
        }
    }

    /**
     * LocalDate.of throws for a day or month out of range, so success means that day exists in
     * that month of the reference year.
     */
    private fun isValidDayMonth(day: Int, month: Int): Boolean {
        return runCatching {
            LocalDate.of(
                currentTheoreticalReferenceYear(),
                month,
                day
            )
        }.isSuccess
    }

    /**
     * Clamped so a wrong device clock cannot produce a year outside 2000..2100.
     */
    internal fun currentTheoreticalReferenceYear(): Int =
        Calendar.getInstance().get(Calendar.YEAR).coerceIn(2000, 2100)

    /**
     * Shows a loading line, then fills the technical summary, maintenance details and intervention
     * rows once the technical data arrives, if the request is still current.
     */
    private fun loadSheetTechnicalContext(
        editorBinding: DialogEditInstallationBinding,
        item: InstallationListItem
    ) {
        // A new id for each load. The placeholder row has a blank label, so only the loading text
        // shows.
        sheetTechnicalRequestId += 1
        val requestId = sheetTechnicalRequestId
        // This row replaces whatever the container held for a previous installation.
        bindSheetRows(
            editorBinding.technicalSummaryContainer,
            listOf(
                SheetRow(
                    label = "",
                    value = getString(R.string.installation_loading_sheet_details)
                )
            )
        )

        lifecycleScope.launch {
            try {
                // Runs in lifecycleScope, so leaving the activity cancels the request.
                val technicalData = technicalDataRepository.loadTechnicalData(item.id)
                if (!isCurrentSheetRequest(requestId, item, editorBinding)) return@launch
                bindTechnicalContext(
                    dialogBinding = editorBinding,
                    item = item,
                    technicalData = technicalData
                )
            } catch (error: Exception) {
                // Cancellation is rethrown. A current failure empties the container, and
                // bindSheetRows then hides it.
                if (error is CancellationException) throw error
                if (!isCurrentSheetRequest(requestId, item, editorBinding)) return@launch
                bindSheetRows(editorBinding.technicalSummaryContainer, emptyList())
            }
        }
    }

    /**
     * All three must hold: the latest id, the same installation still open, and the same editor
     * instance compared by identity.
     */
    private fun isCurrentSheetRequest(
        requestId: Long,
        item: InstallationListItem,
        editorBinding: DialogEditInstallationBinding
    ): Boolean {
        return requestId == sheetTechnicalRequestId &&
            selectedInstallation?.id == item.id &&
            sheetBinding === editorBinding
    }

    /**
     * Binds the loaded technical data to three containers of the given editor.
     */
    private fun bindTechnicalContext(
        dialogBinding: DialogEditInstallationBinding,
        item: InstallationListItem,
        technicalData: TechnicalData
    ) {
        val summaryRows = buildTechnicalSummaryRows(technicalData)
        bindSheetRows(dialogBinding.technicalSummaryContainer, summaryRows)
        // The empty texts are only hidden here, never shown again, because
        // bindRelatedReadOnlyFields may already have found information from the item.
        if (summaryRows.isNotEmpty()) {
            dialogBinding.technicalEmptyText.visibility = View.GONE
        }
        // Rebuilds the maintenance details with technical data, replacing the item-only rows bound
        // earlier.
        bindSheetRows(
            dialogBinding.maintenanceDetailsContainer,
            buildMaintenanceDetailRows(item, technicalData)
        )
        val interventionRows = buildInterventionContextRows(technicalData)
        bindSheetRows(dialogBinding.interventionContextContainer, interventionRows)
        if (interventionRows.isNotEmpty()) {
            dialogBinding.interventionEmptyText.visibility = View.GONE
        }
    }

    /**
     * Label first, then the raw date formatted, then the raw text when it cannot be parsed, and
     * "-" when both are blank.
     */
    private fun maintenanceDisplayDate(label: String, rawDate: String): String {
        return label.trim().ifBlank {
            rawDate.trim().takeIf { it.isNotBlank() }?.let { formatDateFrCh(it) ?: it } ?: "-"
        }
    }

    /**
     * Builds the row only for takeover start mode with a plan, a positive firstDueVisitIndex and a
     * matching date. The value reads as the date followed by the visit label in parentheses; any
     * missing piece gives null.
     */
    private fun maintenanceTakeoverTheoreticalDateRow(item: InstallationListItem): SheetRow? {
        val startMode = normalizeMaintenanceStartMode(item.maintenanceStartMode.ifBlank { item.maintenanceStartModeLabel })
        if (startMode != "takeover") return null
        val plan = item.maintenanceTheoreticalPlan ?: return null
        // Zero or a negative index counts as no due visit.
        val firstDueVisitIndex = plan.firstDueVisitIndex?.takeIf { it > 0 } ?: return null
        val firstDueDate = plan.dates.firstOrNull { it.visitIndex == firstDueVisitIndex } ?: return null
        val value = maintenanceDisplayDate(firstDueDate.theoreticalDateLabel, firstDueDate.theoreticalDate)
            .takeIf { it != "-" }
            ?.let { "$it (${getString(R.string.installation_theoretical_visit_label, firstDueVisitIndex)})" }
            ?: return null
        return SheetRow(getString(R.string.installation_takeover_theoretical_date_label), value)
    }

    /**
     * Example: done "2" and target "4" give "2 / 4"; a blank or zero target gives "2". When the
     * target was adjusted and the next index is 3, the next-visit note for 3 is appended.
     */
    private fun maintenanceVisitsDisplay(item: InstallationListItem): String {
        val done = maintenanceCountDisplay(item.maintenanceDoneThisYear)
        // The due target is preferred over the plain target when it is not blank.
        val rawTarget = item.maintenanceVisitsDueTarget.ifBlank { item.maintenanceVisitsTarget }
        val target = parseMaintenanceNumber(rawTarget)
        val base = if (target != null && target > 0.0) {
            "$done / ${formatMaintenanceNumber(target)}"
        } else {
            done
        }
        // The next index must be a positive whole number after trimming, or no note is added.
        val nextVisitIndex = item.nextMaintenanceIndex.trim().toIntOrNull()?.takeIf { it > 0 }
        return if (item.maintenanceVisitsTargetAdjusted && nextVisitIndex != null) {
            "$base (${getString(R.string.installation_next_visit_parenthesis, nextVisitIndex.toString())})"
        } else {
            base
        }
    }

    /**
     * Unparseable text counts as 0. A comma decimal is accepted, so "1,5" shows as 1.5.
     */
    private fun maintenanceCountDisplay(raw: String): String {
        val value = raw.trim().replace(',', '.').toDoubleOrNull() ?: 0.0
        return formatMaintenanceNumber(value)
    }

    /**
     * Returns null for blank or unparseable text, which callers treat as no target.
     */
    private fun parseMaintenanceNumber(raw: String): Double? {
        val normalized = raw.trim().replace(',', '.')
        return normalized.takeIf { it.isNotBlank() }?.toDoubleOrNull()
    }

    /**
     * Whole numbers lose the decimal part: 3.0 gives "3" and 2.5 gives "2.5".
     */
    private fun formatMaintenanceNumber(value: Double): String {
        return if (value == value.toLong().toDouble()) value.toLong().toString() else value.toString()
    }

    /**
     * Tries, in order, an integer as epoch seconds or milliseconds, an ISO instant, an ISO date
     * and an ISO local date-time, returning null when none parse. Instants are converted in the
     * device time zone before formatting as dd.MM.yyyy.
     */
    private fun formatDateFrCh(raw: String): String? {
        val formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale("fr", "CH"))
        // Example: 1700000000 lies in the seconds range and becomes 1700000000000 ms, while
        // 1700000000000 is used as is.
        raw.toLongOrNull()?.let { number ->
            // Numbers below 10^10 are taken as epoch seconds, larger ones as epoch milliseconds.
            val epochMillis = if (number in 1L..9_999_999_999L) number * 1000 else number
            // Zero or negative numbers fall through to the text parsers, which fail on them and
            // give null.
            if (epochMillis > 0) {
                return Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()).toLocalDate().format(formatter)
            }
        }
        // Each parser is wrapped in runCatching, so the first one that succeeds wins and the
        // others never run.
        return runCatching {
            Instant.parse(raw).atZone(ZoneId.systemDefault()).toLocalDate().format(formatter)
        }.getOrNull() ?: runCatching {
            LocalDate.parse(raw).format(formatter)
        }.getOrNull() ?: runCatching {
            LocalDateTime.parse(raw).toLocalDate().format(formatter)
        }.getOrNull()
    }

    /**
     * Mutable so the takeover row and the active flag can be appended after the fixed rows.
     * bindSheetRows drops blank values later.
     */
    private fun buildSummaryReadonlyRows(item: InstallationListItem): MutableList<SheetRow> {
        return mutableListOf(
            SheetRow(
                getString(R.string.installation_last_visit_label),
                maintenanceDisplayDate(item.lastMaintenanceLabel, item.lastMaintenanceDate)
            ),
            SheetRow(
                getString(R.string.installation_sync_date_label),
                maintenanceDisplayDate(item.maintenanceSyncDateLabel, item.maintenanceSyncDate)
            ),
            SheetRow(
                getString(R.string.installation_theoretical_date_label),
                maintenanceDisplayDate(item.theoreticalDateLabel, item.theoreticalDate)
            ),
            SheetRow(
                getString(R.string.installation_visits_this_year_label),
                maintenanceVisitsDisplay(item)
            ),
            SheetRow(
                getString(R.string.installation_contract_status_label),
                item.maintenanceContractStatus
            ),
            SheetRow(
                getString(R.string.installation_contract_type_label),
                item.maintenanceContractType
            ),
            SheetRow(
                getString(R.string.installation_contract_start_date_label),
                maintenanceDisplayDate(item.maintenanceContractStartDateLabel, item.maintenanceContractStartDate)
            ),
            SheetRow(
                getString(R.string.installation_start_mode_label),
                item.maintenanceStartModeLabel.ifBlank {
                    maintenanceStartModeLabel(item.maintenanceStartMode)
                }
            )
        ).apply {
            // The takeover row, when present, goes just before the active flag.
            maintenanceTakeoverTheoreticalDateRow(item)?.let { add(it) }
            add(SheetRow(getString(R.string.installation_contract_active_label), displayBoolean(item.maintenanceContractActive)))
        }
    }

    /**
     * Each row takes either the item or the technical summary first, with the other as fallback
     * where one is given. Without technical data, the summary values are empty and those rows
     * disappear.
     */
    private fun buildMaintenanceDetailRows(
        item: InstallationListItem,
        technicalData: TechnicalData? = null,
    ): MutableList<SheetRow> {
        val summary = technicalData?.summary
        val transfer = item.activeMaintenanceTransfer
        // Empty when no transfer is active, which hides the row.
        val transferDisplay = transfer?.let { combineNameAndCode(it.operatorName, it.operatorCode) } ?: ""
        return mutableListOf(
            SheetRow(getString(R.string.installation_contract_status_label), item.maintenanceContractStatus),
            SheetRow(getString(R.string.installation_contract_type_label), item.maintenanceContractType.ifBlank { summary?.contractType.orEmpty() }),
            SheetRow(getString(R.string.installation_contract_start_date_label), maintenanceDisplayDate(item.maintenanceContractStartDateLabel, item.maintenanceContractStartDate)),
            SheetRow(getString(R.string.installation_start_mode_label), item.maintenanceStartModeLabel.ifBlank { maintenanceStartModeLabel(item.maintenanceStartMode) }),
            SheetRow(getString(R.string.installation_contract_active_label), displayBoolean(item.maintenanceContractActive)),
            SheetRow(getString(R.string.installation_next_maintenance_label), displayDateOrRaw(item.nextMaintenanceDate)),
            SheetRow(getString(R.string.installation_next_visit_index_label), item.nextMaintenanceIndex),
            SheetRow(getString(R.string.installation_theoretical_date_source_label), item.theoreticalDateSource),
            SheetRow(getString(R.string.installation_technical_type_label), formatCodeAndLabel(summary?.typeCode.orEmpty(), summary?.typeLabel.orEmpty()).ifBlank { item.technicalTypeCode }),
            SheetRow(getString(R.string.installation_technical_safety_type_label), summary?.safetyTypeCode?.ifBlank { item.technicalSafetyTypeCode } ?: item.technicalSafetyTypeCode),
            SheetRow(getString(R.string.installation_maintenance_zone_label), formatCodeAndLabel(summary?.maintenanceZoneCode.orEmpty(), summary?.maintenanceZoneLabel.orEmpty())),
            SheetRow(getString(R.string.installation_24h_label), summary?.takeIf { hasTechnicalSummary(it) }?.let { displayBoolean(it.is24Hours) } ?: ""),
            SheetRow(getString(R.string.installation_emergency_phone_label), summary?.emergencyPhone.orEmpty()),
            SheetRow(getString(R.string.installation_emergency_phone_short_label), summary?.emergencyPhoneShort.orEmpty()),
            SheetRow(getString(R.string.installation_maintenance_assignment_label), item.maintenanceAssignmentLabel),
            SheetRow(getString(R.string.installation_maintenance_assignment_until_label), displayDateOrRaw(item.maintenanceAssignmentUntil)),
            SheetRow(getString(R.string.installation_maintenance_transfer_label), transferDisplay),
            SheetRow(getString(R.string.installation_source_apparatus_label), transfer?.sourceApparatusId.orEmpty()),
            SheetRow(getString(R.string.installation_source_synced_at_label), displayDateOrRaw(summary?.sourceSyncedAt.orEmpty()))
        ).apply {
            // Index 4 sits right after the start mode row and before the active flag.
            maintenanceTakeoverTheoreticalDateRow(item)?.let { add(4, it) }
        }
    }

    /**
     * Rows are fixed in order. Blank values are dropped by bindSheetRows, so an empty summary
     * shows nothing.
     */
    private fun buildTechnicalSummaryRows(data: TechnicalData): List<SheetRow> {
        val summary = data.summary
        // The 24h flag is shown only when the summary holds identifying data, so a default value
        // from an empty summary is not displayed.
        val hasTechnicalSummary = hasTechnicalSummary(summary)

        return listOf(
            SheetRow(getString(R.string.installation_source_apparatus_label), summary.sourceApparatusId),
            SheetRow(getString(R.string.installation_apparatus_code_label), summary.apparatusCode),
            SheetRow(getString(R.string.installation_apparatus_name_label), summary.apparatusName),
            SheetRow(getString(R.string.installation_apparatus_type_label), summary.apparatusType),
            SheetRow(getString(R.string.installation_brand_label), summary.brand),
            SheetRow(getString(R.string.installation_model_label), summary.model),
            SheetRow(getString(R.string.installation_contract_code_label), summary.contractCode),
            SheetRow(getString(R.string.installation_contract_number_label), summary.contractNumber),
            SheetRow(getString(R.string.installation_contract_type_label), summary.contractType),
            SheetRow(
                getString(R.string.installation_intervention_zone_label),
                formatCodeAndLabel(summary.zoneCode, summary.zoneLabel)
            ),
            SheetRow(
                getString(R.string.installation_maintenance_zone_label),
                formatCodeAndLabel(summary.maintenanceZoneCode, summary.maintenanceZoneLabel)
            ),
            SheetRow(
                getString(R.string.installation_technical_type_label),
                formatCodeAndLabel(summary.typeCode, summary.typeLabel)
            ),
            SheetRow(getString(R.string.installation_technical_safety_type_label), summary.safetyTypeCode),
            SheetRow(getString(R.string.installation_technical_num_rae_label), summary.numRae),
            SheetRow(getString(R.string.installation_contract_status_label), summary.statusLabel),
            SheetRow(getString(R.string.installation_24h_label), if (hasTechnicalSummary) displayBoolean(summary.is24Hours) else ""),
            SheetRow(getString(R.string.installation_emergency_phone_label), summary.emergencyPhone),
            SheetRow(getString(R.string.installation_emergency_phone_short_label), summary.emergencyPhoneShort),
            SheetRow(getString(R.string.installation_security_code_label), summary.securityCode),
            SheetRow(getString(R.string.installation_access_location_label), summary.accessLocation),
            SheetRow(getString(R.string.installation_access_notes_label), summary.accessNotes),
            SheetRow(getString(R.string.observation_pda), summary.pdaObservation),
            SheetRow(getString(R.string.personal_note), summary.technicianObservation),
            SheetRow(getString(R.string.installation_source_system_label), summary.sourceSystem),
            SheetRow(getString(R.string.installation_source_synced_at_label), displayDateOrRaw(summary.sourceSyncedAt)),
            SheetRow(getString(R.string.installation_updated_at_label), displayDateOrRaw(summary.updatedAt))
        )
    }

    /**
     * A subset of the technical rows for the intervention sub-tab, with the same 24h rule.
     */
    private fun buildInterventionContextRows(data: TechnicalData): List<SheetRow> {
        val summary = data.summary
        val hasTechnicalSummary = hasTechnicalSummary(summary)

        return listOf(
            SheetRow(
                getString(R.string.installation_intervention_zone_label),
                formatCodeAndLabel(summary.zoneCode, summary.zoneLabel)
            ),
            SheetRow(
                getString(R.string.installation_maintenance_zone_label),
                formatCodeAndLabel(summary.maintenanceZoneCode, summary.maintenanceZoneLabel)
            ),
            SheetRow(getString(R.string.installation_24h_label), if (hasTechnicalSummary) displayBoolean(summary.is24Hours) else ""),
            SheetRow(getString(R.string.installation_emergency_phone_label), summary.emergencyPhone),
            SheetRow(getString(R.string.installation_emergency_phone_short_label), summary.emergencyPhoneShort),
            SheetRow(getString(R.string.installation_source_system_label), summary.sourceSystem),
            SheetRow(getString(R.string.installation_source_synced_at_label), displayDateOrRaw(summary.sourceSyncedAt))
        )
    }

    /**
     * Sanitizes and trims every value, drops blank ones, hides the container when none remain, and
     * writes "label: value", or only the value when the label is blank.
     */
    private fun bindSheetRows(container: LinearLayout, rows: List<SheetRow>) {
        container.removeAllViews()
        // The rows are copied with the cleaned value, so the text shown is the sanitized one.
        val visibleRows = rows
            .mapNotNull { row ->
                val value = BinsaPlaceholderCleaner.sanitize(row.value).trim()
                if (value.isBlank()) null else row.copy(value = value)
            }
        // GONE removes the container's space entirely when no row remains.
        container.visibility = if (visibleRows.isEmpty()) View.GONE else View.VISIBLE

        // Rows after the first get a 4dp top margin.
        visibleRows.forEachIndexed { index, row ->
            val line = if (row.label.isBlank()) row.value else "${row.label}: ${row.value}"
            addSheetTextLine(
                container = container,
                text = line,
                topMarginDp = if (index == 0) 0 else 4
            )
        }
    }

    /**
     * Adds one 14sp TextView spanning the container's width.
     */
    private fun addSheetTextLine(
        container: LinearLayout,
        text: String,
        topMarginDp: Int,
        bold: Boolean = false
    ) {
        // The margin is converted from dp to pixels and truncated by toInt.
        val topMargin = (topMarginDp * resources.displayMetrics.density).toInt()
        val textView = TextView(this).apply {
            this.text = text
            textSize = 14f
            if (bold) {
                setTypeface(typeface, Typeface.BOLD)
            }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                this.topMargin = topMargin
            }
        }
        container.addView(textView)
    }

    /**
     * Blank input gives an empty string, so the row disappears. Otherwise it returns a formatted
     * date or the cleaned text.
     */
    private fun displayDateOrRaw(raw: String): String {
        val clean = BinsaPlaceholderCleaner.sanitize(raw).trim()
        if (clean.isBlank()) return ""
        return formatDateFrCh(clean) ?: clean
    }

    /**
     * null gives an empty string, so bindSheetRows drops the row.
     */
    private fun displayBoolean(value: Boolean?): String {
        return when (value) {
            true -> getString(R.string.yes)
            false -> getString(R.string.no)
            null -> ""
        }
    }

    /**
     * Case and surrounding spaces are ignored. Any other value, blank included, is treated as
     * "new".
     */
    private fun normalizeMaintenanceStartMode(value: String): String {
        return when (value.trim().lowercase(Locale.ROOT)) {
            "takeover", "reprise", "installation reprise", "repris" -> "takeover"
            else -> "new"
        }
    }

    /**
     * Uses the same normalization, so a blank or unknown mode shows the "new" label.
     */
    private fun maintenanceStartModeLabel(value: String): String {
        return when (normalizeMaintenanceStartMode(value)) {
            "takeover" -> getString(R.string.installation_maintenance_profile_start_mode_takeover)
            "new" -> getString(R.string.installation_maintenance_profile_start_mode_new)
            else -> ""
        }
    }

    /**
     * Returns an ISO yyyy-MM-dd string or empty, and throws IllegalArgumentException with a
     * labeled message when nothing parses.
     */
    private fun normalizeMaintenanceProfileDate(raw: String): String {
        val value = raw.trim()
        if (value.isBlank()) return ""
        // Text that starts with a yyyy-MM-dd date keeps only that part. If it is not a real date,
        // the patterns below are tried on the whole text.
        Regex("^\\d{4}-\\d{2}-\\d{2}").find(value)?.value?.let { isoDate ->
            runCatching { LocalDate.parse(isoDate) }.getOrNull()?.let { return it.toString() }
        }
        // Tried in order and the first successful parse is returned; every match is rewritten as
        // ISO yyyy-MM-dd. Strict resolving refuses a day the month lacks (31.02) instead of moving it.
        val formatters = listOf(
            DateTimeFormatter.ofPattern("dd.MM.uuuu", Locale("fr", "CH")),
            DateTimeFormatter.ofPattern("d.M.uuuu", Locale("fr", "CH")),
            DateTimeFormatter.ofPattern("dd/MM/uuuu", Locale("fr", "CH")),
            DateTimeFormatter.ofPattern("d/M/uuuu", Locale("fr", "CH"))
        )
        // Example: "5.3.2024"-style input fails dd.MM.uuuu and matches d.M.uuuu.
        formatters.forEach { formatter ->
            runCatching { LocalDate.parse(value, formatter.withResolverStyle(ResolverStyle.STRICT)) }.getOrNull()?.let { return it.toString() }
        }
        // saveMaintenanceProfile shows this message as a toast and does not save.
        throw IllegalArgumentException("${getString(R.string.installation_contract_start_date_label)}: date invalide.")
    }

    /**
     * Example: label "Nord" and code "N1" give "Nord (N1)"; a blank label gives "N1"; both blank
     * give an empty string.
     */
    private fun formatCodeAndLabel(code: String, label: String): String {
        val cleanCode = BinsaPlaceholderCleaner.sanitize(code).trim()
        val cleanLabel = BinsaPlaceholderCleaner.sanitize(label).trim()
        return when {
            cleanCode.isNotBlank() && cleanLabel.isNotBlank() -> "$cleanLabel ($cleanCode)"
            cleanLabel.isNotBlank() -> cleanLabel
            else -> cleanCode
        }
    }

    /**
     * True when any of these ten identifying fields is non-blank after sanitizing and trimming.
     */
    private fun hasTechnicalSummary(summary: TechnicalDataSummary): Boolean {
        return listOf(
            summary.specId,
            summary.sourceApparatusId,
            summary.apparatusCode,
            summary.apparatusName,
            summary.apparatusType,
            summary.typeCode,
            summary.typeLabel,
            summary.numRae,
            summary.statusLabel,
            summary.sourceSystem
        ).any { BinsaPlaceholderCleaner.sanitize(it).trim().isNotBlank() }
    }

    /**
     * Fills the fixed intervention and technical lines from the item, hides blank ones, and shows
     * each empty-state text only when its sub-tab got no information at all.
     */
    private fun bindRelatedReadOnlyFields(
        dialogBinding: DialogEditInstallationBinding,
        item: InstallationListItem
    ) {
        val clientLabel = combineNameAndCode(item.clientName, item.clientCode)
        val delegationLabel = combineNameAndCode(item.delegationName, item.delegationCode)
        var hasInterventionInfo = false
        var hasTechnicalInfo = false

        // Both local helpers share one shape and differ only in which found flag they set.
        fun bindInterventionLine(textView: TextView, labelRes: Int, value: String) {
            val cleanValue = BinsaPlaceholderCleaner.sanitize(value)
            textView.visibility = if (cleanValue.isBlank()) View.GONE else View.VISIBLE
            textView.text = if (cleanValue.isBlank()) {
                ""
            } else {
                "${getString(labelRes)}: $cleanValue"
            }
            hasInterventionInfo = hasInterventionInfo || cleanValue.isNotBlank()
        }

        fun bindTechnicalLine(textView: TextView, labelRes: Int, value: String) {
            val cleanValue = BinsaPlaceholderCleaner.sanitize(value)
            textView.visibility = if (cleanValue.isBlank()) View.GONE else View.VISIBLE
            textView.text = if (cleanValue.isBlank()) {
                ""
            } else {
                "${getString(labelRes)}: $cleanValue"
            }
            hasTechnicalInfo = hasTechnicalInfo || cleanValue.isNotBlank()
        }

        bindInterventionLine(dialogBinding.clientValueText, R.string.installation_client_label, clientLabel)
        bindInterventionLine(dialogBinding.clientContactValueText, R.string.installation_client_contact_label, item.clientContactName)
        bindInterventionLine(dialogBinding.clientEmailValueText, R.string.installation_client_email_label, item.clientEmail)
        bindInterventionLine(dialogBinding.clientPhoneValueText, R.string.installation_client_phone_label, item.clientPhone)
        bindInterventionLine(dialogBinding.delegationValueText, R.string.installation_delegation_label, delegationLabel)
        bindTechnicalLine(dialogBinding.technicalNumRaeValueText, R.string.installation_technical_num_rae_label, item.technicalNumRae)
        bindTechnicalLine(dialogBinding.technicalTypeValueText, R.string.installation_technical_type_label, item.technicalTypeCode)
        bindTechnicalLine(dialogBinding.technicalSafetyTypeValueText, R.string.installation_technical_safety_type_label, item.technicalSafetyTypeCode)

        // The contacts call comes first in the ||, so it always runs even when earlier lines
        // already found information.
        hasInterventionInfo = bindInterventionContacts(dialogBinding, item) || hasInterventionInfo
        // bindTechnicalContext may hide these texts later when technical data adds rows.
        dialogBinding.technicalEmptyText.visibility = if (!hasTechnicalInfo) View.VISIBLE else View.GONE
        dialogBinding.interventionEmptyText.visibility = if (!hasInterventionInfo) View.VISIBLE else View.GONE
    }

    /**
     * Sorts contacts by rank, then technician name. Each contact with at least one non-blank line
     * gets a bold title and its lines; returns whether any contact was shown.
     */
    private fun bindInterventionContacts(
        dialogBinding: DialogEditInstallationBinding,
        item: InstallationListItem
    ): Boolean {
        val container = dialogBinding.interventionContactsContainer
        container.removeAllViews()
        var hasAnyContact = false
        // Contacts are drawn into a container that is emptied first, so rebinding never duplicates
        // cards.
        item.interventionCallContacts
            .sortedWith(
                compareBy(
                    { it.rank },
                    { it.technicianName }
                )
            )
            .forEachIndexed { index, contact ->
                val lines = listOf(
                    getString(R.string.installation_intervention_contact_role) to contact.role,
                    getString(R.string.installation_intervention_contact_technician) to combineNameAndCode(
                        contact.technicianName,
                        contact.technicianCode
                    ),
                    getString(R.string.installation_intervention_contact_phone) to contact.phone,
                    getString(R.string.installation_intervention_contact_email) to contact.email,
                    getString(R.string.installation_intervention_contact_guard_zone) to contact.guardZoneCode,
                    getString(R.string.installation_intervention_contact_source) to contact.sourceMode
                ).map { (label, value) ->
                    label to BinsaPlaceholderCleaner.sanitize(value)
                }.filter { it.second.isNotBlank() }
                // A contact whose values are all blank is skipped entirely, without a title.
                if (lines.isEmpty()) return@forEachIndexed
                hasAnyContact = true
                // A non-positive rank falls back to the position in the sorted list
                val cardPosition = contact.rank.takeIf { it > 0 } ?: (index + 1)
                // Example: two contacts ranked 0 and 2 sort as rank 0 first, titled 1 from its
                // position, then rank 2, titled 2.
                val title = getString(
                    R.string.installation_intervention_contact_title,
                    cardPosition
                )
                // The title gets a 10dp gap unless it is the first view, while each line below
                // gets 4dp.
                addInterventionTextLine(
                    container = container,
                    text = title,
                    topMarginDp = if (container.childCount == 0) 0 else 10,
                    bold = true
                )
                lines.forEach { (label, value) ->
                    addInterventionTextLine(container, "$label: $value", 4)
                }
            }
        return hasAnyContact
    }

    /**
     * Same shape as addSheetTextLine, used for the contact cards.
     */
    private fun addInterventionTextLine(
        container: LinearLayout,
        text: String,
        topMarginDp: Int,
        bold: Boolean = false
    ) {
        val topMargin = (topMarginDp * resources.displayMetrics.density).toInt()
        container.addView(
            TextView(this).apply {
                this.text = text
                textSize = 14f
                if (bold) {
                    setTypeface(typeface, Typeface.BOLD)
                }
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    this.topMargin = topMargin
                }
            }
        )
    }

    /**
     * Gives "name (code)" when both are present, otherwise the name, otherwise the code, which may
     * be empty. Values are not trimmed here.
     */
    private fun combineNameAndCode(name: String, code: String): String {
        val cleanName = BinsaPlaceholderCleaner.sanitize(name)
        val cleanCode = BinsaPlaceholderCleaner.sanitize(code)
        return when {
            cleanName.isNotBlank() && cleanCode.isNotBlank() -> "$cleanName ($cleanCode)"
            cleanName.isNotBlank() -> cleanName
            else -> cleanCode
        }
    }

    /**
     * Enables each input only when the summary tab is editable and the field itself is, then hides
     * disabled inputs that are empty or repeat another visible value.
     */
    private fun applyFieldPermissions(
        dialogBinding: DialogEditInstallationBinding,
        item: InstallationListItem
    ) {
        val canEditSummary = currentUser.permissions.installationSheetTabs.canEditSummary()
        val permissions = currentUser.permissions.editableFields
        // Every field needs both the tab right and its own field right.
        dialogBinding.codeInput.isEnabled = canEditSummary && permissions.code
        dialogBinding.nameInput.isEnabled = canEditSummary && permissions.name
        dialogBinding.sectorInput.isEnabled = canEditSummary && permissions.sector
        dialogBinding.addressInput.isEnabled = canEditSummary && permissions.address
        dialogBinding.postalCodeInput.isEnabled = canEditSummary && permissions.postalCode
        dialogBinding.cityInput.isEnabled = canEditSummary && permissions.city
        dialogBinding.accessInfoInput.isEnabled = canEditSummary && permissions.accessInfo
        dialogBinding.observationPdaInput.isEnabled = canEditSummary && permissions.observationPda
        dialogBinding.accesBatimentInput.isEnabled = canEditSummary && permissions.accesBatiment
        dialogBinding.digicodeInput.isEnabled = canEditSummary && permissions.digicode
        dialogBinding.personalNoteInput.isEnabled = canEditSummary && permissions.personalNote

        // The sanitized values are compared, matching what bindSheet put in these inputs.
        val accessInfoVisible = BinsaPlaceholderCleaner.sanitize(item.accessInfo)
        val observationPdaVisible = BinsaPlaceholderCleaner.sanitize(item.observationPda)
        val accesBatimentVisible = BinsaPlaceholderCleaner.sanitize(item.accesBatiment)
        // Observation is compared with access info, and building access with both. Example: access
        // info "Code A" and observation "code a" hide the observation when it is locked.
        val observationDuplicatesAccessInfo = sameVisibleValue(observationPdaVisible, accessInfoVisible)
        val accesBatimentDuplicatesVisibleValue =
            sameVisibleValue(accesBatimentVisible, accessInfoVisible) ||
                    sameVisibleValue(accesBatimentVisible, observationPdaVisible)

        // Must run after isEnabled is set above, since setInputVisibility reads it.
        setInputVisibility(dialogBinding.codeLayout, dialogBinding.codeInput, item.code)
        setInputVisibility(dialogBinding.nameLayout, dialogBinding.nameInput, item.name)
        setInputVisibility(dialogBinding.sectorLayout, dialogBinding.sectorInput, item.sector)
        setInputVisibility(dialogBinding.addressLayout, dialogBinding.addressInput, item.address)
        setInputVisibility(dialogBinding.postalCodeLayout, dialogBinding.postalCodeInput, item.postalCode)
        setInputVisibility(dialogBinding.cityLayout, dialogBinding.cityInput, item.city)
        setInputVisibility(dialogBinding.accessInfoLayout, dialogBinding.accessInfoInput, accessInfoVisible)
        setInputVisibility(
            dialogBinding.observationPdaLayout,
            dialogBinding.observationPdaInput,
            observationPdaVisible,
            duplicateOfVisibleField = observationDuplicatesAccessInfo
        )
        setInputVisibility(
            dialogBinding.accesBatimentLayout,
            dialogBinding.accesBatimentInput,
            accesBatimentVisible,
            duplicateOfVisibleField = accesBatimentDuplicatesVisibleValue
        )
        setInputVisibility(dialogBinding.digicodeLayout, dialogBinding.digicodeInput, item.digicode)
        // The personal note stays visible even when locked and empty.
        setInputVisibility(
            dialogBinding.personalNoteLayout,
            dialogBinding.personalNoteInput,
            item.personalNote,
            alwaysShow = true
        )
    }

    // Read-only fields are hidden when empty or when they repeat another visible value
    private fun setInputVisibility(
        container: View,
        input: TextView,
        value: String,
        alwaysShow: Boolean = false,
        duplicateOfVisibleField: Boolean = false
    ) {
        // Enabled inputs always stay visible, even when empty, so they can be filled in.
        val shouldHide = !alwaysShow &&
                !input.isEnabled &&
                (value.trim().isBlank() || duplicateOfVisibleField)
        container.visibility = if (shouldHide) View.GONE else View.VISIBLE
    }

    /**
     * Both sides must be non-blank and equal ignoring case and surrounding spaces; two blanks
     * never count as duplicates.
     */
    private fun sameVisibleValue(left: String, right: String): Boolean {
        val cleanLeft = left.trim()
        val cleanRight = right.trim()
        return cleanLeft.isNotBlank() && cleanRight.isNotBlank() &&
                cleanLeft.equals(cleanRight, ignoreCase = true)
    }

    /**
     * Example: a hidden or disabled code field returns the loaded code trimmed, even if its text
     * was changed.
     */
    private fun editableInputValue(
        container: View,
        input: TextView,
        fallback: String
    ): String {
        // Only visibility VISIBLE counts, so INVISIBLE and GONE both fall back.
        return if (container.visibility != View.VISIBLE || !input.isEnabled) {
            fallback.trim()
        } else {
            input.text?.toString().orEmpty().trim()
        }
    }

    /**
     * Disabled until the user is known, since the rights come from currentUser.
     */
    private fun updateSheetSaveButtonState() {
        if (!::currentUser.isInitialized) {
            binding.sheetSaveButton.isEnabled = false
            return
        }
        binding.sheetSaveButton.isEnabled = canEditAnySummaryField()
    }

    /**
     * Includes the personal note, unlike canEditAnyGlobalSummaryField, so a user who can only edit
     * the note can still press save.
     */
    private fun canEditAnySummaryField(): Boolean {
        val permissions = currentUser.permissions.editableFields
        return currentUser.permissions.installationSheetTabs.canEditSummary() && (
            permissions.code ||
                permissions.name ||
                permissions.sector ||
                permissions.address ||
                permissions.postalCode ||
                permissions.city ||
                permissions.accessInfo ||
                permissions.observationPda ||
                permissions.accesBatiment ||
                permissions.digicode ||
                permissions.personalNote
            )
    }
    /**
     * key matches the initial_tab extra, and category is the server report type, null for SHEET.
     */
    private enum class ModuleTab(val key: String, val category: String?, @StringRes val labelRes: Int) {
        SHEET("sheet", null, R.string.installations_submenu_sheet),
        INTERVENTION("intervention", "intervention", R.string.installations_submenu_intervention),
        MAINTENANCE("maintenance", "maintenance", R.string.installations_submenu_maintenance),
        ISOLATED("isolated", "isolated", R.string.installations_submenu_isolated),
        SAFETY_STUDY("safetyStudy", "safetyStudy", R.string.installations_submenu_safety),
        WORK_ORDER("workOrder", "workOrder", R.string.installations_submenu_work_order),
        MATERIALS("materials", "materials", R.string.installations_submenu_materials),
        /**
         * Its category is "all", so tabFromKey("all") also selects this tab.
         */
        ALL_REPORTS("allReports", "all", R.string.installations_submenu_all_reports);

        /**
         * Every tab except SHEET shows the report pane.
         */
        fun isReport(): Boolean = this != SHEET
    }

    /**
     * Gates the global change request. The personal note is left out because it is saved through
     * its own call.
     */
    private fun canEditAnyGlobalSummaryField(): Boolean {
        val fields = currentUser.permissions.editableFields
        return currentUser.permissions.installationSheetTabs.canEditSummary() && (
            fields.code || fields.name || fields.sector || fields.address ||
                fields.postalCode || fields.city || fields.accessInfo || fields.observationPda ||
                fields.accesBatiment || fields.digicode
            )
    }

    /**
     * Tells the user whether saves apply directly or go to approval, or that nothing is editable.
     */
    private fun buildSaveModeText(): String {
        if (!canEditAnySummaryField()) return getString(R.string.installations_no_editable_fields)
        // Depends only on autoApproveGlobalChanges; the actual outcome message comes from
        // handleDraftSave.
        return if (currentUser.permissions.autoApproveGlobalChanges) {
            getString(R.string.installations_save_auto_mode)
        } else {
            getString(R.string.installations_save_admin_mode)
        }
    }

    /**
     * Covers every filter mode, including TECHNICIAN, which is not in availableFilterModes.
     */
    private fun modeLabel(mode: InstallationFilterMode): String = when (mode) {
        InstallationFilterMode.NONE -> getString(R.string.filter_none)
        InstallationFilterMode.SECTOR -> getString(R.string.filter_sector)
        InstallationFilterMode.CITY -> getString(R.string.filter_city)
        InstallationFilterMode.HAS_NOTE -> getString(R.string.filter_has_note)
        InstallationFilterMode.NO_NOTE -> getString(R.string.filter_no_note)
        InstallationFilterMode.TECHNICIAN -> getString(R.string.filter_technician)
    }

    /**
     * Called whenever selectedYear changes.
     */
    private fun updateReportYearLabel() {
        binding.reportYearText.text = selectedYear.toString()
        // The previous-year button stops at 2019, matching the lower bound of the year.
        binding.reportPrevYearButton.isEnabled = selectedYear > 2019
    }

    /**
     * INVISIBLE keeps the indicator's space, so the layout does not jump. Overlapping loads share
     * this one indicator.
     */
    internal fun setLoading(loading: Boolean) {
        binding.loadingIndicator.visibility = if (loading) View.VISIBLE else View.INVISIBLE
    }

    /**
     * A null or blank message hides the whole row.
     */
    private fun showError(message: String?) {
        binding.errorRow.isVisible = !message.isNullOrBlank()
        binding.errorText.text = message.orEmpty()
    }

    /**
     * Returns true when the message was handled, so callers skip their own message.
     */
    internal fun handleCommonApiError(message: String): Boolean {
        return when {
            // Matches by substring. "401" is checked first, so it logs out and opens
            // LoginActivity; "403" only shows a toast and leaves the screen open.
            message.contains("401") -> {
                Toast.makeText(this, getString(R.string.session_expired), Toast.LENGTH_LONG).show()
                authRepository.logout()
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
                true
            }
            message.contains("403") -> {
                Toast.makeText(this, getString(R.string.section_forbidden), Toast.LENGTH_LONG).show()
                true
            }
            else -> false
        }
    }

    /**
     * Uses the platform spinner layouts for both the closed view and the dropdown.
     */
    private fun simpleAdapter(labels: List<String>): ArrayAdapter<String> {
        return ArrayAdapter(this, android.R.layout.simple_spinner_item, labels).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
    }

    /**
     * Trimmed and compared ignoring case, with null and blank equal. Example: null against " " is
     * true, and "Lyon" against " lyon" is true.
     */
    private fun sameText(first: String?, second: String?): Boolean {
        return first.orEmpty().trim().equals(second.orEmpty().trim(), ignoreCase = true) ||
            (first.orEmpty().trim().isBlank() && second.orEmpty().trim().isBlank())
    }

    /**
     * One label and value line for bindSheetRows. A blank label prints the value alone.
     */
    private data class SheetRow(val label: String, val value: String)

    /**
     * kind is "day" or "month", and originalValue is the text first put in the field.
     */
    private data class TheoreticalFixedInputTag(
        val visitIndex: Int,
        val kind: String,
        val originalValue: String
    )

    companion object {
        /**
         * Writes the tab under the same key that onCreate reads through EXTRA_INITIAL_TAB.
         */
        fun intent(activity: AppCompatActivity, tab: String): Intent {
            val intent = Intent(activity, InstallationsActivity::class.java)
            intent.putExtra("initial_tab", tab)
            return intent
        }

        // Matches a tab by its key or its report category, ignoring case; falls back to the sheet tab.
        private fun tabFromKey(raw: String?): ModuleTab {
            // Null becomes empty, which matches no key, so the screen opens on SHEET.
            val value = raw.orEmpty().trim()
            // Entries are tried in declaration order and the first match wins. Example:
            // "SafetyStudy" gives SAFETY_STUDY, and "all" gives ALL_REPORTS through its category.
            return ModuleTab.values().firstOrNull {
                it.key.equals(value, ignoreCase = true) || (it.category ?: "").equals(value, ignoreCase = true)
            } ?: ModuleTab.SHEET
        }
    }
}
