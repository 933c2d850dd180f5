/*
 * Shows a paged, filterable list of installation reports for one year and opens a detail screen
 * when a row is tapped. Once the current user is confirmed, each filter change, year change or
 * refresh button starts a fresh load of page 1; scrolling near the end of the list fetches the
 * next page and merges it into the rows already shown. Each response also carries the filter
 * options, which rebuild the three spinners and may clear selections the server no longer offers,
 * which in turn restarts the load. A request id counter makes late results from a superseded load
 * be ignored. Failures are sorted by keywords in the error message into session-expired,
 * forbidden, not-found or generic handling.
 */
package com.solbevan.mobile

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.repository.ApiHttpException
import com.solbevan.mobile.data.repository.AuthRepository
import com.solbevan.mobile.data.repository.InstallationRepository
import com.solbevan.mobile.databinding.ActivityInstallationAllReportsBinding
import com.solbevan.mobile.domain.model.InstallationAllReportItem
import com.solbevan.mobile.domain.model.InstallationAllReportsCategoryOption
import com.solbevan.mobile.domain.model.InstallationAllReportsFilters
import com.solbevan.mobile.domain.model.InstallationAllReportsInstallationOption
import com.solbevan.mobile.presentation.home.InstallationAllReportListItem
import com.solbevan.mobile.presentation.home.InstallationAllReportsAdapter
import com.solbevan.mobile.presentation.home.InstallationAllReportsFormatter
import com.solbevan.mobile.presentation.shared.SessionManager
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Filter state, paging state and the loaded rows live in the fields below; they are only read and
 * written from the main thread, through listeners and lifecycleScope coroutines.
 */
class InstallationAllReportsActivity : AppCompatActivity() {
    companion object {
        private const val EXTRA_TITLE = "title"
        /**
         * Rows asked for per request; with 100 rows per page, the scroll listener starts the next
         * page once the last visible position reaches 92.
         */
        private const val PAGE_SIZE = 100

        /**
         * Builds the launch intent; a blank or missing title falls back to a string resource in
         * onCreate.
         */
        fun intent(activity: AppCompatActivity, title: String): Intent {
            return Intent(activity, InstallationAllReportsActivity::class.java).apply {
                putExtra(EXTRA_TITLE, title)
            }
        }
    }

    private lateinit var binding: ActivityInstallationAllReportsBinding
    private lateinit var authRepository: AuthRepository
    private lateinit var installationRepository: InstallationRepository

    private val reportAdapter = InstallationAllReportsAdapter { item ->
        openReportDetail(item)
    }

    private var titleText: String = ""
    /**
     * Stays false until the user check in initializeAndLoad succeeds; refreshReports, paging and
     * all spinner listeners do nothing before that.
     */
    private var initialized = false
    /**
     * Generation counter: refreshReports increments it, and a coroutine whose captured id no
     * longer matches drops its result, its error and its loading-flag reset.
     */
    private var refreshRequestId = 0L
    private var refreshJob: Job? = null
    private var isLoadingMore = false
    private var canLoadMore = false
    private var currentPage = 1
    /**
     * Starts at the device's current year but never below 2019, the same floor the previous-year
     * button keeps.
     */
    private var selectedYear = Calendar.getInstance().get(Calendar.YEAR).coerceAtLeast(2019)
    private var selectedInstallationId: Long? = null
    private var selectedTechnician: String? = null
    private var selectedCategory: String? = null
    /**
     * Set while applyFilterOptions swaps spinner adapters so that selections made in code are not
     * taken as user filter changes.
     */
    private var suppressFilterSelection = false

    private var installationOptions: List<InstallationAllReportsInstallationOption> = emptyList()
    private var technicianOptions: List<String> = emptyList()
    private var categoryOptions: List<InstallationAllReportsCategoryOption> = emptyList()
    private var currentReports: List<InstallationAllReportListItem> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        titleText = intent.getStringExtra(EXTRA_TITLE)
            ?.takeIf { it.isNotBlank() }
            ?: getString(R.string.installations_submenu_all_reports)

        binding = ActivityInstallationAllReportsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val sessionManager = SessionManager(this)
        val apiService = RemoteApiService()
        authRepository = AuthRepository(apiService, sessionManager)
        installationRepository = InstallationRepository(this, apiService, sessionManager)

        setupUi()
        // Loading waits for the user check, so the spinners are filled with the empty default
        // filters first by setupUi.
        lifecycleScope.launch {
            initializeAndLoad()
        }
    }

    private fun setupUi() {
        binding.screenTitleText.text = titleText
        updateYearLabel()
        // Fills the spinners with only their "all" entries until the first response brings real
        // options.
        applyFilterOptions(InstallationAllReportsFilters())

        binding.reportRecycler.layoutManager = LinearLayoutManager(this)
        binding.reportRecycler.adapter = reportAdapter
        binding.reportRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can trigger paging; layout passes and upward scrolls
                // report dy <= 0.
                if (dy <= 0) return
                val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                if (!canLoadMore || isLoadingMore) return
                if (lastVisibleItem >= reportAdapter.itemCount - 8) {
                    loadNextReportsPage()
                }
            }
        })

        // Each year change resets paging and reloads page 1 through refreshReports; the floor
        // keeps the year at 2019 or later.
        binding.prevYearButton.setOnClickListener {
            selectedYear = (selectedYear - 1).coerceAtLeast(2019)
            updateYearLabel()
            refreshReports()
        }
        binding.nextYearButton.setOnClickListener {
            selectedYear += 1
            updateYearLabel()
            refreshReports()
        }
        // Both the refresh button and the retry button pass forceRefresh so the repository is
        // asked not to reuse earlier results.
        binding.refreshButton.setOnClickListener {
            refreshReports(forceRefresh = true)
        }
        binding.retryButton.setOnClickListener {
            refreshReports(forceRefresh = true)
        }
        binding.technicalDataButton.setOnClickListener {
            openSelectedTechnicalData()
        }

        binding.installationSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (suppressFilterSelection || !initialized) return
                // Spinner position 0 is the "all" entry, so position - 1 maps to the option index
                // and getOrNull(-1) yields null, clearing the filter.
                val newValue = installationOptions.getOrNull(position - 1)?.id
                // Comparing with the current value avoids a reload when the spinner reports the
                // selection that is already applied.
                if (newValue == selectedInstallationId) return
                selectedInstallationId = newValue
                updateTechnicalDataButton()
                refreshReports()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        binding.technicianSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (suppressFilterSelection || !initialized) return
                val newValue = technicianOptions.getOrNull(position - 1)?.trim()?.ifBlank { null }
                // sameText treats null and blank as equal and ignores case and surrounding spaces,
                // so re-reporting the same technician does not reload.
                if (newValue.sameText(selectedTechnician)) return
                selectedTechnician = newValue
                refreshReports()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        binding.categorySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (suppressFilterSelection || !initialized) return
                val newValue = categoryOptions.getOrNull(position - 1)?.value?.trim()?.ifBlank { null }
                if (newValue.sameText(selectedCategory)) return
                selectedCategory = newValue
                refreshReports()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }

    private suspend fun initializeAndLoad() {
        // A failed or null refresh falls back to the user held by getCurrentUser; only when both
        // give null is the session ended and the login screen opened.
        val user = try {
            authRepository.refreshCurrentUser()
        } catch (_: Exception) {
            null
        } ?: authRepository.getCurrentUser()

        if (user == null) {
            authRepository.logout()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        initialized = true
        refreshReports()
    }

    private fun refreshReports(forceRefresh: Boolean = false) {
        if (!initialized) return
        // The new id invalidates any running page load or refresh before the old job is cancelled,
        // so even a job that finishes in the meantime cannot write its rows.
        val requestId = ++refreshRequestId
        currentPage = 1
        canLoadMore = false
        isLoadingMore = false
        // Clearing the stored rows makes a later append start from page 1 data only; the adapter
        // keeps showing old rows until the new result arrives.
        currentReports = emptyList()
        refreshJob?.cancel()
        refreshJob = lifecycleScope.launch {
            refreshReportsInternal(requestId, page = 1, append = false, forceRefresh = forceRefresh)
        }
    }

    private fun loadNextReportsPage() {
        if (!initialized || !canLoadMore || isLoadingMore) return
        // Reuses the current id rather than incrementing it, so a filter change while the page
        // loads makes this result stale.
        val requestId = refreshRequestId
        refreshJob = lifecycleScope.launch {
            refreshReportsInternal(
                requestId = requestId,
                page = currentPage + 1,
                append = true,
                forceRefresh = false
            )
        }
    }

    private suspend fun refreshReportsInternal(
        requestId: Long,
        page: Int,
        append: Boolean,
        forceRefresh: Boolean
    ) {
        try {
            // A check before any UI change, because the id may have moved on between launch and
            // the coroutine starting.
            if (requestId != refreshRequestId) return
            if (append) {
                isLoadingMore = true
            } else {
                setLoading(true)
                showError(null)
            }

            val result = installationRepository.getAllInstallationReports(
                year = selectedYear,
                installationId = selectedInstallationId,
                technician = selectedTechnician,
                category = selectedCategory,
                page = page,
                pageSize = PAGE_SIZE,
                forceRefresh = forceRefresh
            )
            // Checked again after the suspending call, since the filters or year may have changed
            // while the request was in flight.
            if (requestId != refreshRequestId) return

            // Every response replaces the filter options. A selected value the server no longer
            // offers is cleared there, and the rows, read with it, are loaded again without it.
            val selectedFilters = listOf(selectedInstallationId, selectedTechnician, selectedCategory)
            // Replacing the options can clear a selected filter; if any of the three selections
            // changed, the rows just received were read with a filter no longer offered, so page 1
            // is loaded again and this result is dropped.
            applyFilterOptions(result.filters)
            if (selectedFilters != listOf(selectedInstallationId, selectedTechnician, selectedCategory)) {
                // refreshReports increments the request id, so this run's finally block leaves the
                // loading indicator to the new request.
                refreshReports(forceRefresh)
                return
            }
            val mappedReports = result.reports.map(::toListItem)
            val nextReports = if (append) {
                // Drop rows already present from earlier pages.
                (currentReports + mappedReports).distinctBy { item ->
                    listOf(
                        item.folder,
                        item.reportId,
                        item.reportNumero,
                        item.reportDate
                    ).joinToString(separator = "|")
                }
            } else {
                mappedReports
            }
            currentReports = nextReports
            // Keeps the page number from going backwards: requesting page 3 when the server
            // reports page 1 or 0 leaves currentPage at 3.
            currentPage = result.pagination.page.coerceAtLeast(page)
            // Paging stops as soon as the server says there is no next page; the scroll listener
            // checks this flag first.
            canLoadMore = result.pagination.hasNextPage

            reportAdapter.submitList(currentReports)
            val hasRows = currentReports.isNotEmpty()
            binding.reportRecycler.visibility = if (hasRows) View.VISIBLE else View.GONE
            binding.emptyText.visibility = if (hasRows) View.GONE else View.VISIBLE
            binding.emptyText.text = if (hasRows) "" else getString(R.string.reports_no_rows)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Errors from a superseded request are discarded, just like its results.
            if (requestId != refreshRequestId) return
            val message = error.message.orEmpty()
            // A message containing "401" or "unauthorized" ends the session: a toast, logout, then
            // the login screen, and this activity finishes.
            if (handleUnauthorized(message)) return
            // A failed next page keeps the rows already shown and stops further paging until a
            // full refresh resets canLoadMore.
            if (append) {
                canLoadMore = false
                showError(
                    getString(
                        R.string.operation_failed,
                        message.ifBlank { getString(R.string.reports_all_error_generic) }
                    )
                )
                return
            }
            // Forbidden hides both the list and the empty text, so only the error card is shown.
            if (message.isForbidden()) {
                reportAdapter.submitList(emptyList())
                binding.reportRecycler.visibility = View.GONE
                binding.emptyText.visibility = View.GONE
                showError(getString(R.string.reports_all_error_forbidden))
                return
            }
            // Not found is treated as an empty result: the empty text is shown and the error card
            // is hidden.
            if (message.isNotFound()) {
                reportAdapter.submitList(emptyList())
                binding.reportRecycler.visibility = View.GONE
                binding.emptyText.visibility = View.VISIBLE
                binding.emptyText.text = getString(R.string.reports_no_rows)
                showError(null)
                return
            }
            reportAdapter.submitList(emptyList())
            binding.reportRecycler.visibility = View.GONE
            binding.emptyText.visibility = View.GONE
            showError(
                getString(
                    R.string.operation_failed,
                    message.ifBlank { getString(R.string.reports_all_error_generic) }
                )
            )
        } finally {
            // Only the current request resets the flags, so a stale request finishing late does
            // not hide the indicator of a newer load.
            if (requestId == refreshRequestId) {
                if (append) {
                    isLoadingMore = false
                } else {
                    setLoading(false)
                }
            }
        }
    }

    private fun applyFilterOptions(filters: InstallationAllReportsFilters) {
        // Duplicate installation ids keep their first entry; sorting is by lowercased label, so
        // case does not affect order.
        installationOptions = filters.installations
            .distinctBy { it.id }
            .sortedBy { it.label.lowercase(Locale.ROOT) }
        // Technician names are trimmed, blanks dropped and case-insensitive duplicates merged,
        // keeping the first spelling seen.
        technicianOptions = filters.technicians
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase(Locale.ROOT) }
            .sortedBy { it.lowercase(Locale.ROOT) }
        // Categories are normalized before filtering, and any value equal to "all" is removed
        // because position 0 of the spinner already means all.
        categoryOptions = filters.categories
            .map { option -> option.copy(value = InstallationAllReportsFormatter.normalizeCategory(option.value)) }
            .filter { option -> option.value.isNotBlank() && !option.value.equals("all", ignoreCase = true) }
            .distinctBy { it.value.lowercase(Locale.ROOT) }
            .sortedBy { it.label.lowercase(Locale.ROOT) }

        // A selection is kept only if it is still among the new options; otherwise it becomes
        // null, which refreshReportsInternal detects and answers with a reload.
        selectedInstallationId = selectedInstallationId?.takeIf { id ->
            installationOptions.any { it.id == id }
        }
        selectedTechnician = selectedTechnician?.takeIf { value ->
            technicianOptions.any { it.equals(value, ignoreCase = true) }
        }
        // The stored category is normalized the same way as the options before comparing, so both
        // sides use one form.
        selectedCategory = selectedCategory
            ?.let(InstallationAllReportsFormatter::normalizeCategory)
            ?.takeIf { value ->
            categoryOptions.any { it.value.equals(value, ignoreCase = true) }
        }

        // The try/finally makes sure the flag is cleared even if building an adapter throws, or
        // every later user selection would be ignored.
        suppressFilterSelection = true
        try {
            val installationLabels = listOf(getString(R.string.reports_filter_installation_all)) +
                installationOptions.map { option -> option.label.ifBlank { option.id.toString() } }
            binding.installationSpinner.adapter = ArrayAdapter(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                installationLabels
            )
            val installationIndex = selectedInstallationId?.let { id ->
                installationOptions.indexOfFirst { it.id == id }
            } ?: -1
            // Index + 1 skips the "all" entry; an unmatched or null selection (-1) selects
            // position 0. Passing false for animate does not stop the listener from running, which
            // is why the suppression flag is set.
            binding.installationSpinner.setSelection(if (installationIndex >= 0) installationIndex + 1 else 0, false)
            updateTechnicalDataButton()

            val technicianLabels = listOf(getString(R.string.reports_filter_technician_all)) + technicianOptions
            binding.technicianSpinner.adapter = ArrayAdapter(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                technicianLabels
            )
            val technicianIndex = selectedTechnician?.let { value ->
                technicianOptions.indexOfFirst { it.equals(value, ignoreCase = true) }
            } ?: -1
            binding.technicianSpinner.setSelection(if (technicianIndex >= 0) technicianIndex + 1 else 0, false)

            val categoryLabels = listOf(getString(R.string.reports_filter_type_all)) +
                categoryOptions.map { option -> option.label.ifBlank { option.value } }
            binding.categorySpinner.adapter = ArrayAdapter(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                categoryLabels
            )
            val categoryIndex = selectedCategory?.let { value ->
                categoryOptions.indexOfFirst { it.value.equals(value, ignoreCase = true) }
            } ?: -1
            binding.categorySpinner.setSelection(if (categoryIndex >= 0) categoryIndex + 1 else 0, false)
        } finally {
            suppressFilterSelection = false
        }
    }

    private fun setLoading(isLoading: Boolean) {
        // isInvisible keeps the indicator's layout space, so the screen does not shift when
        // loading starts or ends.
        binding.loadingIndicator.isInvisible = !isLoading
    }

    private fun showError(message: String?) {
        // A null or blank message hides the card, which is how callers clear a previous error.
        binding.errorCard.isVisible = !message.isNullOrBlank()
        binding.errorText.text = message.orEmpty()
    }

    private fun updateYearLabel() {
        binding.yearText.text = selectedYear.toString()
        // Disabling the button at 2019 matches the floor in the previous-year listener.
        binding.prevYearButton.isEnabled = selectedYear > 2019
    }

    private fun openReportDetail(item: InstallationAllReportListItem) {
        // Rows without a folder are opened under their technician name, the same fallback
        // toListItem applies to the folder.
        val technician = item.folder.ifBlank { item.technicien }
        startActivity(
            InstallationReportSheetDetailActivity.intent(
                this,
                "all",
                technician,
                selectedYear,
                item.reportId,
                item.reportNumero,
                item.reportDate,
                item.reportType.ifBlank { item.reportCategoryLabel },
                item.technicien,
                item.referenceLabel
            )
        )
    }

    private fun updateTechnicalDataButton() {
        // Null counts as 0, so the button shows only for a positive installation id;
        // openSelectedTechnicalData repeats the same check.
        binding.technicalDataButton.isVisible = (selectedInstallationId ?: 0L) > 0L
    }

    private fun openSelectedTechnicalData() {
        val installationId = selectedInstallationId ?: return
        if (installationId <= 0L) return
        startActivity(TechnicalDataActivity.intent(this, installationId))
    }

    private fun toListItem(row: InstallationAllReportItem): InstallationAllReportListItem {
        val normalizedCategory = InstallationAllReportsFormatter.normalizeCategory(row.reportCategory)
        // Label falls back to the report type and then to "-": a row with a blank label and type
        // "Service" shows "Service", and with both blank shows "-".
        val categoryLabel = row.reportCategoryLabel.ifBlank { row.reportType.ifBlank { "-" } }
        val folder = row.folder.ifBlank { row.technicien }
        val technician = row.technicien.ifBlank { "-" }
        val deviceLabel = InstallationAllReportsFormatter.buildDeviceLabel(
            installationCode = row.installationCode,
            installationName = row.installationName,
            installationLabel = row.installationLabel
        )
        // Unlike deviceLabel, this uses only the installation label, with "-" when blank.
        val deviceReferenceLabel = row.installationLabel.ifBlank { "-" }
        val formattedDate = InstallationAllReportsFormatter.formatDateFrCh(row.reportDate)
        val reference = InstallationAllReportsFormatter.buildReference(
            row.reportNumero,
            row.reportType.ifBlank { categoryLabel },
            row.reportId
        )
        // The hours are formatted first, wrapped in the hours string, then in the time-spent
        // string.
        val timeSpentLabel = getString(
            R.string.reports_time_spent_value,
            getString(
                R.string.statistics_hours_value,
                InstallationAllReportsFormatter.formatHours(row.totalHours)
            )
        )
        // Arguments are positional and must follow the constructor's parameter order of
        // InstallationAllReportListItem.
        return InstallationAllReportListItem(
            folder,
            row.reportId,
            row.reportNumero,
            row.reportDate,
            normalizedCategory,
            categoryLabel,
            row.reportType,
            row.totalHours,
            technician,
            row.installationId,
            deviceLabel,
            deviceReferenceLabel,
            row.sector,
            row.city,
            row.preview,
            formattedDate,
            reference,
            timeSpentLabel,
            InstallationAllReportsFormatter.parseDateSortKey(row.reportDate)
        )
    }

    private fun handleUnauthorized(message: String): Boolean {
        // Matching is on the lowercased message, so any message containing "401" counts, including
        // one that only mentions it.
        if (!message.isUnauthorized()) return false
        Toast.makeText(this, getString(R.string.session_expired), Toast.LENGTH_LONG).show()
        authRepository.logout()
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
        return true
    }

    private fun handleUnauthorized(error: Throwable): Boolean {
        // A typed 401 is handled directly; other errors fall back to the keyword check on their
        // message.
        if (error is ApiHttpException && error.statusCode == 401) {
            Toast.makeText(this, getString(R.string.session_expired), Toast.LENGTH_LONG).show()
            authRepository.logout()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return true
        }
        return handleUnauthorized(error.message.orEmpty())
    }

    private fun String.isUnauthorized(): Boolean {
        val normalized = lowercase(Locale.ROOT)
        return normalized.contains("401") || normalized.contains("unauthorized")
    }

    private fun String.isForbidden(): Boolean {
        val normalized = lowercase(Locale.ROOT)
        // Matched as lowercase substrings, so casing in the server message does not matter.
        return normalized.contains("403") ||
            normalized.contains("forbidden") ||
            normalized.contains("acces refuse")
    }

    private fun String.isNotFound(): Boolean {
        val normalized = lowercase(Locale.ROOT)
        // Same substring approach as isForbidden, with "404", "not found" and "introuvable".
        return normalized.contains("404") ||
            normalized.contains("not found") ||
            normalized.contains("introuvable")
    }

    /**
     * Trims both sides and compares ignoring case: null vs "  " is true, and " Alpha" vs "alpha"
     * is true.
     */
    private fun String?.sameText(other: String?): Boolean {
        val left = orEmpty().trim()
        val right = other.orEmpty().trim()
        return when {
            left.isBlank() && right.isBlank() -> true
            else -> left.equals(right, ignoreCase = true)
        }
    }
}
