/*
 * Shows the report rows of one installation for one year and one category, and lets the user
 * search, filter and sort them on the device and open any row in a detail screen. onCreate reads
 * the Intent extras and builds the repositories. A coroutine then checks the current user before
 * the first load. Each load replaces allRows. Every search, spinner or sort change re-runs
 * applyCurrentProjection, which rebuilds the visible list from allRows without fetching again.
 * Only the year buttons and the refresh button fetch again. A technician handed in by the Intent
 * becomes the filter once, after the first successful load.
 */
package com.solbevan.mobile

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.repository.ApiHttpException
import com.solbevan.mobile.data.repository.AuthRepository
import com.solbevan.mobile.data.repository.InstallationRepository
import com.solbevan.mobile.databinding.ActivityInstallationReportActivitiesBinding
import com.solbevan.mobile.domain.model.InstallationReportActivityItem
import com.solbevan.mobile.presentation.home.InstallationAllReportsFormatter
import com.solbevan.mobile.presentation.home.InstallationReportAdapter
import com.solbevan.mobile.presentation.home.InstallationReportListItem
import com.solbevan.mobile.presentation.shared.SessionManager
import kotlinx.coroutines.launch
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Calendar
import java.util.Locale

class InstallationReportActivitiesActivity : AppCompatActivity() {

    private lateinit var binding: ActivityInstallationReportActivitiesBinding
    private lateinit var authRepository: AuthRepository
    private lateinit var installationRepository: InstallationRepository

    /**
     * The category arrives trimmed and is sent as the request type and passed on to the detail
     * screen. "materials", in any case, switches the value column to materials.
     */
    private var category: String = ""
    private var titleText: String = ""
    private var selectedInstallationId: Long = 0L
    private var selectedInstallationLabel: String = ""
    private var isMaterialCategory = false

    /**
     * Starts at the current year, raised to 2019 if lower. The previous-year button and
     * updateYearLabel use the same 2019 floor.
     */
    private var selectedYear: Int = Calendar.getInstance().get(Calendar.YEAR).coerceAtLeast(2019)
    /**
     * Holds the last loaded rows, already mapped to list items. Every projection filters this
     * list, and its size is the total shown in the counter.
     */
    private var allRows: List<InstallationReportListItem> = emptyList()
    private var selectedFilterMode: ReportFilterMode = ReportFilterMode.NONE
    private var selectedFilterValue: String = ""
    /**
     * Holds the choices currently in the value spinner and is rebuilt only by
     * refreshFilterValueSpinner.
     */
    private var filterValues: List<String> = emptyList()
    /**
     * Each suppress flag is true only while code itself calls setSelection. The matching listener
     * then skips the callback that call triggers, so the code's own selection is not handled as a
     * user choice.
     */
    private var suppressFilterModeSelection: Boolean = false
    private var suppressFilterValueSelection: Boolean = false
    /**
     * Trimmed and non-blank, or null. applyPendingTechnicianFilter consumes it once and then sets
     * it back to null.
     */
    private var pendingTechnicianFilter: String? = null
    /**
     * Each load takes a new id. A load whose id is no longer current drops its rows, its error and
     * its loading change. Example: two quick year clicks start loads 1 and 2; if load 1 ends last,
     * it returns without touching the screen.
     */
    private var refreshRequestId: Int = 0

    private val reportAdapter = InstallationReportAdapter { item ->
        openReportDetail(item)
    }

    /**
     * The extras are read before any view exists. This lets a missing installation finish the
     * screen before the binding is inflated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        category = intent.getStringExtra(EXTRA_CATEGORY).orEmpty().trim()
        titleText = intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank {
            getString(R.string.reports_screen_default_title)
        }
        selectedInstallationId = intent.getLongExtra(EXTRA_INSTALLATION_ID, 0L)
        selectedInstallationLabel = intent.getStringExtra(EXTRA_INSTALLATION_LABEL).orEmpty()
        pendingTechnicianFilter = intent.getStringExtra(EXTRA_TECHNICIAN_FILTER)
            ?.trim()
            ?.takeIf { it.isNotBlank() }
        isMaterialCategory = category.equals("materials", ignoreCase = true)

        // The check returns before inflating, so a finished screen never reaches the lateinit
        // binding or the repositories.
        if (selectedInstallationId <= 0L) {
            Toast.makeText(this, getString(R.string.reports_missing_installation), Toast.LENGTH_LONG).show()
            finish()
            return
        }

        binding = ActivityInstallationReportActivitiesBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Both repositories share the same SessionManager and RemoteApiService, so logging out
        // through authRepository affects the session that installationRepository uses.
        val sessionManager = SessionManager(this)
        val remoteApiService = RemoteApiService()
        authRepository = AuthRepository(api = remoteApiService, sessionManager = sessionManager)
        installationRepository = InstallationRepository(
            context = this,
            api = remoteApiService,
            sessionManager = sessionManager
        )

        setupUi()

        // The load runs in lifecycleScope, so it is cancelled with the activity.
        lifecycleScope.launch {
            initializeAndLoad()
        }
    }

    /**
     * The spinner labels are built from the enum entries in declaration order. Position i of each
     * spinner therefore always maps back to entries[i].
     */
    private fun setupUi() {
        binding.screenTitleText.text = titleText
        // Falls back to the numeric id when no label was passed.
        binding.selectedInstallationText.text = getString(
            R.string.reports_selected_installation_label,
            selectedInstallationLabel.ifBlank { selectedInstallationId.toString() }
        )
        binding.tableHeaderText.text = if (isMaterialCategory) {
            getString(R.string.reports_table_header_materials)
        } else {
            getString(R.string.reports_table_header_hours)
        }

        updateYearLabel()

        binding.reportRecycler.layoutManager = LinearLayoutManager(this)
        binding.reportRecycler.adapter = reportAdapter

        val sortLabels = ReportSortOption.entries.map { sortLabel(it) }
        binding.sortSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            sortLabels
        )
        // The sort listener stores nothing. applyCurrentProjection reads the sort straight from
        // the spinner position.
        binding.sortSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                applyCurrentProjection()
            }

            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
        }

        val filterModeLabels = ReportFilterMode.entries.map { filterModeLabel(it) }
        binding.filterModeSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            filterModeLabels
        )
        binding.filterModeSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (suppressFilterModeSelection) return
                // getOrElse maps any position outside the entries to NONE.
                val mode = ReportFilterMode.entries.getOrElse(position) { ReportFilterMode.NONE }
                // Changing mode discards the old value; refreshFilterValueSpinner then selects a
                // default for the new mode. The spinner reports applyPendingTechnicianFilter's
                // selection later, on layout: no change, so the handed-on technician stays.
                if (mode != selectedFilterMode) selectedFilterValue = ""
                selectedFilterMode = mode
                refreshFilterValueSpinner()
                applyCurrentProjection()
            }

            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
        }

        binding.filterValueSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (suppressFilterValueSelection) return
                // Reads the shown text of the selected choice. This is the same string
                // refreshFilterValueSpinner put into filterValues.
                selectedFilterValue = binding.filterValueSpinner.selectedItem?.toString().orEmpty()
                applyCurrentProjection()
            }

            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
        }

        // The search filters only the rows already loaded. Each keystroke re-projects and sends no
        // request.
        binding.searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                applyCurrentProjection()
            }
        })

        // Lowering the year stops at 2019. Both year buttons fetch again because rows are loaded
        // per year.
        binding.prevYearButton.setOnClickListener {
            selectedYear = (selectedYear - 1).coerceAtLeast(2019)
            updateYearLabel()
            refreshActivities()
        }

        binding.nextYearButton.setOnClickListener {
            selectedYear += 1
            updateYearLabel()
            refreshActivities()
        }

        binding.refreshButton.setOnClickListener {
            refreshActivities()
        }

        binding.technicalDataButton.visibility = if (selectedInstallationId > 0L) View.VISIBLE else View.GONE
        binding.technicalDataButton.setOnClickListener {
            openTechnicalData(selectedInstallationId)
        }
    }

    /**
     * Tries to refresh the user from the server. If that throws or returns null, it falls back to
     * the stored user. Only when both give null does it log out and open the login screen.
     * Otherwise it starts the first load.
     */
    private suspend fun initializeAndLoad() {
        val refreshed = try {
            authRepository.refreshCurrentUser() ?: authRepository.getCurrentUser()
        } catch (_: Exception) {
            authRepository.getCurrentUser()
        }

        if (refreshed == null) {
            authRepository.logout()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        refreshActivitiesInternal()
    }

    /**
     * Wrapper for the click handlers: each call starts its own coroutine, and refreshRequestId
     * settles which one wins.
     */
    private fun refreshActivities() {
        lifecycleScope.launch {
            refreshActivitiesInternal()
        }
    }

    private suspend fun refreshActivitiesInternal() {
        // Pre-increment, so the first load gets id 1 and every later call makes all earlier loads
        // stale.
        val requestId = ++refreshRequestId
        setLoading(true)
        try {
            val rows = installationRepository.getInstallationReportActivities(
                installationId = selectedInstallationId,
                year = selectedYear,
                type = category
            )
            if (requestId != refreshRequestId) return
            allRows = rows.map { toListItem(it, isMaterialCategory) }
            // The pending technician is applied before the value spinner is rebuilt. The spinner
            // is then built for TECHNICIAN mode and keeps that name even when no loaded row has
            // it.
            applyPendingTechnicianFilter()
            refreshFilterValueSpinner()
            applyCurrentProjection()
        } catch (e: Exception) {
            // A stale load's error is dropped without a message.
            if (requestId != refreshRequestId) return
            val message = e.message.orEmpty()
            // Passes the exception, so API errors are judged by status code; on those paths
            // allRows keeps the previously loaded rows.
            if (!handleCommonApiError(e)) {
                Toast.makeText(
                    this,
                    getString(R.string.operation_failed, message.ifBlank { "-" }),
                    Toast.LENGTH_LONG
                ).show()
                // Only errors not handled as 401 or 403 clear the list.
                allRows = emptyList()
                applyCurrentProjection()
            }
        } finally {
            // Only the newest load hides the indicator, so an older load that ends early cannot
            // hide it while a newer one is still running.
            if (requestId == refreshRequestId) setLoading(false)
        }
    }

    /**
     * Works in three stages, each on the previous result: search, then filter mode, then sort. The
     * query is trimmed and lowercased with Locale.ROOT, and a row matches if any of the five
     * fields contains it. Example: "mü" matches the technician "Müller".
     */
    private fun applyCurrentProjection() {
        val query = binding.searchInput.text?.toString().orEmpty().trim().lowercase(Locale.ROOT)
        val searched = if (query.isBlank()) {
            allRows
        } else {
            allRows.filter { item ->
                listOf(
                    item.dateLabel,
                    item.technicianLabel,
                    item.valueLabel,
                    item.title,
                    item.resolution
                ).any { value ->
                    value.lowercase(Locale.ROOT).contains(query)
                }
            }
        }
        // A blank value leaves TECHNICIAN and DATE unfiltered. TECHNICIAN compares trimmed,
        // lowercased names. DATE needs the whole date label to match, ignoring case.
        val filtered = when (selectedFilterMode) {
            ReportFilterMode.NONE -> searched
            ReportFilterMode.TECHNICIAN -> {
                if (selectedFilterValue.isBlank()) {
                    searched
                } else {
                    searched.filter { row ->
                        normalizeTechnicianValue(row.technicianLabel) == normalizeTechnicianValue(selectedFilterValue)
                    }
                }
            }
            ReportFilterMode.DATE -> {
                if (selectedFilterValue.isBlank()) {
                    searched
                } else {
                    searched.filter { row ->
                        row.dateLabel.equals(selectedFilterValue, ignoreCase = true)
                    }
                }
            }
            ReportFilterMode.WITH_DETAIL -> searched.filter { row -> row.hasDetail }
            ReportFilterMode.WITHOUT_DETAIL -> searched.filter { row -> !row.hasDetail }
        }
        // An unselected sort spinner reports a negative position, and getOrElse turns it into
        // DATE_DESC.
        val selectedSort = ReportSortOption.entries.getOrElse(binding.sortSpinner.selectedItemPosition) {
            ReportSortOption.DATE_DESC
        }
        // Equal dates are ordered by lowercased technician, and equal technicians are ordered
        // newest first.
        val projected = when (selectedSort) {
            ReportSortOption.DATE_DESC -> filtered.sortedWith(
                compareByDescending<InstallationReportListItem> { it.dateSortKey }
                    .thenBy { it.technicianLabel.lowercase(Locale.ROOT) }
            )
            ReportSortOption.DATE_ASC -> filtered.sortedWith(
                compareBy<InstallationReportListItem> { it.dateSortKey }
                    .thenBy { it.technicianLabel.lowercase(Locale.ROOT) }
            )
            ReportSortOption.TECHNICIAN_ASC -> filtered.sortedWith(
                compareBy<InstallationReportListItem> { it.technicianLabel.lowercase(Locale.ROOT) }
                    .thenByDescending { it.dateSortKey }
            )
            ReportSortOption.TECHNICIAN_DESC -> filtered.sortedWith(
                compareByDescending<InstallationReportListItem> { it.technicianLabel.lowercase(Locale.ROOT) }
                    .thenByDescending { it.dateSortKey }
            )
            // The value sorts have no tie-breaker. Because sortedBy is stable, equal values keep
            // their filtered order.
            ReportSortOption.VALUE_DESC -> filtered.sortedByDescending { it.valueSort }
            ReportSortOption.VALUE_ASC -> filtered.sortedBy { it.valueSort }
        }

        reportAdapter.submitList(projected)
        binding.emptyText.visibility = if (projected.isEmpty()) View.VISIBLE else View.GONE
        // The counter shows "shown of total" whenever a search or any filter mode other than NONE
        // is set, even TECHNICIAN with a blank value.
        updateFilterCounter(projected.size, allRows.size, query.isNotBlank() || selectedFilterMode != ReportFilterMode.NONE)
    }

    /**
     * The choices come from all loaded rows, not the searched ones. Technician names are trimmed.
     * Blank names and the "-" placeholder set by toListItem are dropped. Duplicates that differ
     * only in case or spacing are collapsed to the first spelling, and the names are sorted
     * case-insensitively. Dates are deduplicated and ordered newest first by parsed sort key.
     */
    private fun refreshFilterValueSpinner() {
        filterValues = when (selectedFilterMode) {
            ReportFilterMode.TECHNICIAN -> allRows
                .map { it.technicianLabel.trim() }
                .filter { it.isNotBlank() && it != "-" }
                .distinctBy { normalizeTechnicianValue(it) }
                .sortedBy { it.lowercase(Locale.ROOT) }
            ReportFilterMode.DATE -> allRows
                .map { it.dateLabel.trim() }
                .filter { it.isNotBlank() && it != "-" }
                .distinct()
                .sortedByDescending { InstallationAllReportsFormatter.parseDateSortKey(it) }
            else -> emptyList()
        }

        // Keep a requested technician selectable even when no row matches it
        if (selectedFilterMode == ReportFilterMode.TECHNICIAN && selectedFilterValue.isNotBlank()) {
            val normalizedSelected = normalizeTechnicianValue(selectedFilterValue)
            val hasSelected = filterValues.any { normalizeTechnicianValue(it) == normalizedSelected }
            if (!hasSelected) {
                // Example: a requested "Dupont" absent from ["Alice", "Marc"] gives ["Dupont",
                // "Alice", "Marc"], so index 0 selects it.
                filterValues = listOf(selectedFilterValue) + filterValues
            }
        }

        // The spinner is shown only for modes that need a value and only when there is at least
        // one choice. Otherwise the value is cleared so the projection does not filter by a
        // leftover one.
        val shouldShow = selectedFilterMode.requiresValue && filterValues.isNotEmpty()
        binding.filterValueSpinner.visibility = if (shouldShow) View.VISIBLE else View.GONE

        if (!shouldShow) {
            selectedFilterValue = ""
            return
        }

        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            filterValues
        )
        binding.filterValueSpinner.adapter = adapter
        // Keeps the previous choice only when its text matches a choice exactly. Otherwise it
        // falls back to the first choice, and selectedFilterValue is set to match what the spinner
        // will show.
        val previousIndex = filterValues.indexOf(selectedFilterValue).takeIf { it >= 0 } ?: 0
        selectedFilterValue = filterValues.getOrNull(previousIndex).orEmpty()
        suppressFilterValueSelection = true
        binding.filterValueSpinner.setSelection(previousIndex)
        suppressFilterValueSelection = false
    }

    /**
     * One-shot: it sets the mode and value directly, then moves the mode spinner without
     * animation. While it does, the listener is suppressed, so the handler does not clear the
     * value. The finally block resets the flag even if setSelection throws.
     */
    private fun applyPendingTechnicianFilter() {
        val technician = pendingTechnicianFilter ?: return
        pendingTechnicianFilter = null
        selectedFilterMode = ReportFilterMode.TECHNICIAN
        selectedFilterValue = technician
        suppressFilterModeSelection = true
        try {
            binding.filterModeSpinner.setSelection(ReportFilterMode.TECHNICIAN.ordinal, false)
        } finally {
            suppressFilterModeSelection = false
        }
    }

    private fun updateFilterCounter(filteredCount: Int, totalCount: Int, active: Boolean) {
        binding.filterCounterText.text = if (active) {
            getString(R.string.filter_counter_active, filteredCount, totalCount)
        } else {
            getString(R.string.filter_counter_total, totalCount)
        }
    }

    private fun setLoading(loading: Boolean) {
        binding.loadingIndicator.visibility = if (loading) View.VISIBLE else View.GONE
    }

    private fun updateYearLabel() {
        binding.yearText.text = selectedYear.toString()
        // Disabled exactly at the 2019 floor, which matches the clamp in the previous-year
        // handler.
        binding.prevYearButton.isEnabled = selectedYear > 2019
    }

    /**
     * The when is exhaustive, so each new sort option needs a label here before the code compiles.
     */
    private fun sortLabel(option: ReportSortOption): String {
        return when (option) {
            ReportSortOption.DATE_DESC -> getString(R.string.reports_sort_date_desc)
            ReportSortOption.DATE_ASC -> getString(R.string.reports_sort_date_asc)
            ReportSortOption.TECHNICIAN_ASC -> getString(R.string.reports_sort_technician_asc)
            ReportSortOption.TECHNICIAN_DESC -> getString(R.string.reports_sort_technician_desc)
            ReportSortOption.VALUE_DESC -> getString(R.string.reports_sort_value_desc)
            ReportSortOption.VALUE_ASC -> getString(R.string.reports_sort_value_asc)
        }
    }

    private fun filterModeLabel(mode: ReportFilterMode): String {
        return when (mode) {
            ReportFilterMode.NONE -> getString(R.string.reports_filter_none)
            ReportFilterMode.TECHNICIAN -> getString(R.string.reports_filter_technician)
            ReportFilterMode.DATE -> getString(R.string.reports_filter_date)
            ReportFilterMode.WITH_DETAIL -> getString(R.string.reports_filter_with_detail)
            ReportFilterMode.WITHOUT_DETAIL -> getString(R.string.reports_filter_without_detail)
        }
    }

    /**
     * Opens the detail screen in the "installation" scope, with the year currently shown and this
     * screen's category. toListItem already falls back from folder to technician; if both were
     * blank, "-" is passed here.
     */
    private fun openReportDetail(item: InstallationReportListItem) {
        startActivity(
            InstallationReportSheetDetailActivity.intent(
                this,
                "installation",
                item.folder.ifBlank { item.technicianLabel },
                selectedYear,
                item.reportId,
                item.reportNumero,
                item.reportDate,
                category,
                item.technicianLabel,
                item.title
            )
        )
    }

    /**
     * Extra guard for ids of zero or less, matching the check in onCreate.
     */
    private fun openTechnicalData(installationId: Long) {
        if (installationId <= 0L) return
        startActivity(TechnicalDataActivity.intent(this, installationId))
    }

    private fun toListItem(item: InstallationReportActivityItem, isMaterial: Boolean): InstallationReportListItem {
        val valueSort = if (isMaterial) {
            val sumPrice = item.materialLines.sumOf { it.totalPrice ?: 0.0 }
            if (sumPrice > 0.0) sumPrice else item.hours
        } else {
            item.hours
        }

        val valueLabel = if (isMaterial) {
            item.materialsLabel.ifBlank { if (item.hours > 0.0) formatHours(item.hours) else "-" }
        } else {
            formatHours(item.hours)
        }

        return InstallationReportListItem(
            id = listOf(item.reportId, item.reportNumero, item.reportDate).joinToString("|"),
            reportId = item.reportId,
            reportNumero = item.reportNumero,
            reportDate = item.reportDate,
            dateLabel = InstallationAllReportsFormatter.formatDateFrCh(item.reportDate),
            technicianLabel = item.technician.ifBlank { "-" },
            valueLabel = valueLabel,
            valueSort = valueSort,
            dateSortKey = InstallationAllReportsFormatter.parseDateSortKey(item.reportDate),
            folder = item.folder.ifBlank { item.technician },
            resolution = item.resolution,
            materialLines = item.materialLines
        )
    }

    /**
     * Uses French symbols, so the decimal separator is a comma: 2.5 becomes "2,50".
     */
    private fun formatHours(value: Double): String {
        val symbols = DecimalFormatSymbols(Locale.FRANCE)
        return DecimalFormat("0.00", symbols).format(value)
    }

    /**
     * An ApiHttpException is judged by its status code. 401 shows a message, logs out and returns
     * to login. 403 only shows a message and keeps the current rows. Other codes return false so
     * the caller shows its general error. Any other exception is checked by its message text.
     */
    private fun handleCommonApiError(error: Throwable): Boolean {
        return when (error) {
            is ApiHttpException -> when (error.statusCode) {
                401 -> {
                    Toast.makeText(this, getString(R.string.session_expired), Toast.LENGTH_LONG).show()
                    authRepository.logout()
                    startActivity(Intent(this, LoginActivity::class.java))
                    finish()
                    true
                }
                403 -> {
                    Toast.makeText(this, getString(R.string.section_forbidden), Toast.LENGTH_LONG).show()
                    true
                }
                else -> false
            }
            else -> handleCommonApiError(error.message.orEmpty())
        }
    }

    private fun normalizeTechnicianValue(value: String): String {
        return value.trim().lowercase(Locale.ROOT)
    }

    /**
     * Matches "401" or "403" anywhere in the message. For example, "HTTP 401 Unauthorized" leads
     * to the session-expired path.
     */
    private fun handleCommonApiError(message: String): Boolean {
        return when {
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
     * The extra keys are private, so the intent function below is the only way the shown code
     * builds a starting Intent.
     */
    companion object {
        private const val EXTRA_CATEGORY = "category"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_INSTALLATION_ID = "installation_id"
        private const val EXTRA_INSTALLATION_LABEL = "installation_label"
        private const val EXTRA_TECHNICIAN_FILTER = "technician_filter"

        /**
         * A null technicianFilter is stored as a null extra. onCreate reads it back as null, so no
         * filter is applied.
         */
        fun intent(
            activity: AppCompatActivity,
            category: String,
            title: String,
            installationId: Long,
            installationLabel: String,
            technicianFilter: String? = null
        ): Intent {
            return Intent(activity, InstallationReportActivitiesActivity::class.java).apply {
                putExtra(EXTRA_CATEGORY, category)
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_INSTALLATION_ID, installationId)
                putExtra(EXTRA_INSTALLATION_LABEL, installationLabel)
                putExtra(EXTRA_TECHNICIAN_FILTER, technicianFilter)
            }
        }
    }

    /**
     * The declaration order is the sort spinner order, and applyCurrentProjection looks options up
     * by that index.
     */
    private enum class ReportSortOption {
        DATE_DESC,
        DATE_ASC,
        TECHNICIAN_ASC,
        TECHNICIAN_DESC,
        VALUE_DESC,
        VALUE_ASC
    }

    /**
     * requiresValue decides whether the value spinner may be shown. The ordinal doubles as the
     * mode spinner position in applyPendingTechnicianFilter.
     */
    private enum class ReportFilterMode(val requiresValue: Boolean) {
        NONE(false),
        TECHNICIAN(true),
        DATE(true),
        WITH_DETAIL(false),
        WITHOUT_DETAIL(false)
    }
}
