package com.solbevan.mobile

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.repository.AuthRepository
import com.solbevan.mobile.data.repository.InstallationRepository
import com.solbevan.mobile.data.repository.TechnicalDataRepository
import com.solbevan.mobile.databinding.ActivityInstallationsBinding
import com.solbevan.mobile.databinding.DialogEditInstallationBinding
import com.solbevan.mobile.domain.model.AppUser
import com.solbevan.mobile.domain.model.InstallationAllReportsCategoryOption
import com.solbevan.mobile.domain.model.InstallationAllReportsInstallationOption
import com.solbevan.mobile.domain.model.InstallationFilterMode
import com.solbevan.mobile.domain.model.InstallationListItem
import com.solbevan.mobile.presentation.home.InstallationAdapter
import com.solbevan.mobile.presentation.home.InstallationAllReportListItem
import com.solbevan.mobile.presentation.home.InstallationAllReportsAdapter
import com.solbevan.mobile.presentation.shared.AppSettingsManager
import com.solbevan.mobile.presentation.shared.SessionManager
import java.util.Calendar
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class InstallationsActivity : AppCompatActivity() {

    private enum class InstallationSheetTab {
        SUMMARY,
        LOCALIZATION,
        TECHNICAL,
        MAINTENANCE,
        INTERVENTION
    }

    /**
     * labelRes is a string resource id used for the label of each sort choice.
     */
    private enum class ReportSortOption(val labelRes: Int) {
        DATE_DESC(R.string.reports_sort_date_desc_local),
        DATE_ASC(R.string.reports_sort_date_asc_local),
        INSTALLATION_ASC(R.string.reports_sort_installation_asc),
        TECHNICIAN_ASC(R.string.reports_sort_technician_asc_local),
        SECTOR_ASC(R.string.reports_sort_sector_asc),
        CITY_ASC(R.string.reports_sort_city_asc)
    }

    /**
     * Callers that start this activity must use this exact key for the initial tab extra.
     */
    private val EXTRA_INITIAL_TAB = "initial_tab"
    private val REPORT_PAGE_SIZE = 100

    private val availableFilterModes = listOf(
        InstallationFilterMode.NONE,
        InstallationFilterMode.CITY,
        InstallationFilterMode.SECTOR,
        InstallationFilterMode.HAS_NOTE,
        InstallationFilterMode.NO_NOTE
    )

    private lateinit var authRepository: AuthRepository
    internal lateinit var installationRepository: InstallationRepository
    private lateinit var technicalDataRepository: TechnicalDataRepository
    private lateinit var appSettingsManager: AppSettingsManager
    private lateinit var binding: ActivityInstallationsBinding

    private var sheetBinding: DialogEditInstallationBinding? = null
    private var selectedInstallation: InstallationListItem? = null
    private var sheetTechnicalRequestId = 0L

    private var selectedTab = ModuleTab.SHEET
    private var currentUser: AppUser? = null
    private var latestItems: List<InstallationListItem> = emptyList()
    private var selectedFilterMode = InstallationFilterMode.NONE
    private var selectedFilterValue = ""
    private var selectedInstallationSheetTab = InstallationSheetTab.SUMMARY
    /**
     * The year is never earlier than 2019, even when the device clock reports an earlier one.
     */
    private var selectedYear = Calendar.getInstance().get(Calendar.YEAR).coerceAtLeast(2019)
    private var selectedReportSortOption = ReportSortOption.DATE_DESC
    private var selectedReportInstallationId: Long? = null
    private var selectedReportTechnician: String? = null
    private var selectedReportCategory: String? = null
    private var selectedReportSector: String? = null
    private var selectedReportCity: String? = null
    private var initialized = false
    private var reportFiltersVisible = true
    private var suppressListFilterSelection = false
    private var suppressReportServerFilterSelection = false
    private var suppressReportLocalFilterSelection = false
    private var compactSheetDetailVisible = false

    private var installationOptions: List<InstallationAllReportsInstallationOption> = emptyList()
    private var technicianOptions: List<String> = emptyList()
    private var categoryOptions: List<InstallationAllReportsCategoryOption> = emptyList()
    private var reportRows: List<InstallationAllReportListItem> = emptyList()
    private var reportSectorOptions: List<String> = emptyList()
    private var reportCityOptions: List<String> = emptyList()

    private var reportRequestId = 0L
    private var reportCurrentPage = 1
    private var reportCanLoadMore = false
    private var reportIsLoadingMore = false
    private var reportRefreshJob: Job? = null

    // Tablets (smallest width of at least 600dp) show list and detail side by side.
    private val twoPaneMode: Boolean
        get() = resources.configuration.smallestScreenWidthDp >= 600

    /**
     * The adapters are built when the activity is constructed. Their callbacks reach activity
     * methods only on user taps, which come after onCreate has set up the repositories and
     * binding.
     */
    private val installationAdapter = InstallationAdapter(
        onTap = { item -> openInstallationSheet(item) },
        onOpenTechnicalData = { item -> openTechnicalData(item.id) }
    )

    private val reportAdapter = InstallationAllReportsAdapter(
        onOpen = { item -> openReportDetail(item) }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // selectedTab is set here, before setupUi runs, so the UI setup sees the tab requested by
        // the launching intent.
        selectedTab = tabFromKey(intent.getStringExtra(EXTRA_INITIAL_TAB))
        binding = ActivityInstallationsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val sessionManager = SessionManager(this)
        appSettingsManager = AppSettingsManager(this)
        // One RemoteApiService instance is shared by all three repositories, and they share the
        // same SessionManager.
        val remoteApiService = RemoteApiService()
        authRepository = AuthRepository(remoteApiService, sessionManager)
        installationRepository = InstallationRepository(this, remoteApiService, sessionManager)
        technicalDataRepository = TechnicalDataRepository(remoteApiService, sessionManager)

        setupUi()

        // The first user and data load runs in lifecycleScope after setupUi. It is cancelled if
        // the activity is destroyed.
        lifecycleScope.launch {
            initializeUserAndLoad()
        }
    }

    override fun onResume() {
        super.onResume()
        // initialized starts as false, so any onResume before it is set triggers no refresh. After
        // that, returning to the activity reloads the list only on the sheet tab and only when
        // auto refresh is enabled.
        if (initialized && selectedTab == ModuleTab.SHEET && appSettingsManager.isAutoRefreshEnabled) {
            refreshList()
        }
    }

}
