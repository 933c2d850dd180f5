/*
 * Shows the installations of one report category, with search, sort and filters by note, city,
 * sector or technician, and opens the chosen installation's reports or technical data. onCreate
 * reads the extras, builds the repositories and wires the listeners, then initializeAndLoad checks
 * the user and starts two independent jobs: the list refresh and the technician data build. Each
 * time latestItems or the technician map changes, refreshFilterValueSpinner rebuilds the value
 * choices and applyCurrentFilter recomputes the visible list, the empty text and the counter. All
 * this state is read and written from lifecycleScope coroutines and UI callbacks on the main
 * thread.
 */
package com.solbevan.mobile

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.repository.AuthRepository
import com.solbevan.mobile.data.repository.InstallationRepository
import com.solbevan.mobile.data.repository.getInstallations
import com.solbevan.mobile.databinding.ActivityInstallationsBinding
import com.solbevan.mobile.domain.model.InstallationAllReportsData
import com.solbevan.mobile.domain.model.InstallationFilterMode
import com.solbevan.mobile.domain.model.InstallationListItem
import com.solbevan.mobile.domain.model.InstallationSortOption
import com.solbevan.mobile.presentation.home.InstallationReportInstallationAdapter
import com.solbevan.mobile.presentation.shared.SessionManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import java.util.Calendar
import java.util.Locale

class InstallationReportInstallationsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityInstallationsBinding
    private lateinit var authRepository: AuthRepository
    private lateinit var installationRepository: InstallationRepository

    private var category: String = ""
    private var titleText: String = ""
    private val firstReportYear = 2019
    /**
     * Current calendar year, never below firstReportYear, so the year range scanned for
     * technicians always has at least one year; a device clock set to 2017 still gives 2019.
     */
    private val reportFilterYear = Calendar.getInstance().get(Calendar.YEAR).coerceAtLeast(firstReportYear)
    /**
     * Unfiltered result of the last cache or network load; every filter and the total count are
     * computed from it.
     */
    private var latestItems: List<InstallationListItem> = emptyList()
    private var selectedFilterMode: InstallationFilterMode = InstallationFilterMode.NONE
    /**
     * Empty means no value filter; in TECHNICIAN mode it holds the display label, which is
     * normalized only when used as a key into installationIdsByTechnician.
     */
    private var selectedFilterValue: String = ""
    /**
     * Display labels sorted case-insensitively, while the map below is keyed by normalized name,
     * so two spellings of one name share the same installation ids.
     */
    private var technicianOptions: List<String> = emptyList()
    private var installationIdsByTechnician: Map<String, Set<Long>> = emptyMap()
    /**
     * Indexed like the value spinner's positions; in TECHNICIAN mode position 0 maps to "" while
     * the spinner shows the "all" label there.
     */
    private var filterValues: List<String> = emptyList()
    /**
     * Set true only while refreshFilterValueSpinner replaces the adapter and sets the selection,
     * so the value listener returns early during that block.
     */
    private var suppressFilterValueSelection: Boolean = false
    /**
     * Both jobs are kept so that a new launch can cancel the previous one before starting.
     */
    private var technicianRefreshJob: Job? = null
    private var listRefreshJob: Job? = null

    /**
     * The first callback opens the installation's reports and passes the technician only in
     * TECHNICIAN mode with a non-blank value, otherwise null; the second opens its technical data.
     */
    private val installationAdapter = InstallationReportInstallationAdapter(
        { item ->
            val filterValue = selectedFilterValue
            startActivity(
                InstallationReportActivitiesActivity.intent(
                    this,
                    category,
                    titleText,
                    item.id,
                    "${item.code} - ${item.name}",
                    if (selectedFilterMode == InstallationFilterMode.TECHNICIAN)
                        filterValue.takeIf { it.isNotBlank() } else null,
                )
            )
        },
        { item ->
            startActivity(TechnicalDataActivity.intent(this, item.id))
        },
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        category = intent.getStringExtra(EXTRA_CATEGORY).orEmpty()
        // A missing or blank title extra falls back to the default screen title.
        titleText = intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { getString(R.string.reports_screen_default_title) }

        binding = ActivityInstallationsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        supportActionBar?.title = "$titleText - ${getString(R.string.reports_pick_installation_title)}"

        // Both repositories share the same RemoteApiService and SessionManager instances.
        val sessionManager = SessionManager(this)
        val remoteApi = RemoteApiService()
        authRepository = AuthRepository(remoteApi, sessionManager)
        installationRepository = InstallationRepository(this, remoteApi, sessionManager)

        setupUi()

        lifecycleScope.launch {
            initializeAndLoad()
        }
    }

    private fun setupUi() {
        binding.installationRecycler.layoutManager = LinearLayoutManager(this)
        binding.installationRecycler.adapter = installationAdapter

        // Spinner entries follow enum order, so a selected position maps back with
        // entries.getOrElse in the listeners and in refreshListInternal.
        binding.sortSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            InstallationSortOption.entries.map { it.label },
        )
        binding.filterModeSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            InstallationFilterMode.entries.map { modeLabel(it) },
        )

        binding.sortSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                refreshList()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        binding.filterModeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // An out-of-range position falls back to NONE; the old value is cleared because it
                // belonged to the previous mode's list.
                selectedFilterMode = InstallationFilterMode.entries.getOrElse(position) { InstallationFilterMode.NONE }
                selectedFilterValue = ""
                refreshFilterValueSpinner()
                applyCurrentFilter()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        binding.filterValueSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (suppressFilterValueSelection) return
                // A position past filterValues yields "", which every filter treats as no filter.
                selectedFilterValue = filterValues.getOrElse(position) { "" }
                applyCurrentFilter()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        binding.searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Every text change starts a new refresh, and refreshList cancels the one still
            // running.
            override fun afterTextChanged(s: Editable?) {
                refreshList()
            }
        })
    }

    private suspend fun initializeAndLoad() {
        // If refreshing the user throws or returns null, the locally known user is used instead.
        val user = try {
            authRepository.refreshCurrentUser() ?: authRepository.getCurrentUser()
        } catch (e: Exception) {
            authRepository.getCurrentUser()
        }

        // With no user at all the session is cleared and the screen is replaced by login.
        if (user == null) {
            authRepository.logout()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        // The technician job is not awaited, so the list appears without waiting for every year of
        // reports.
        technicianRefreshJob?.cancel()
        technicianRefreshJob = lifecycleScope.launch {
            refreshGeneralTechnicianFilterData()
        }
        refreshList()
    }

    private fun refreshList() {
        // Cancelling first means only the latest search and sort can write latestItems.
        listRefreshJob?.cancel()
        listRefreshJob = lifecycleScope.launch {
            refreshListInternal()
        }
    }

    private suspend fun refreshListInternal() {
        try {
            val search = binding.searchInput.text?.toString().orEmpty()
            // An invalid position, such as -1 when nothing is selected, falls back to NAME.
            val sort = InstallationSortOption.entries.getOrElse(binding.sortSpinner.selectedItemPosition) { InstallationSortOption.NAME }

            // 1) Afficher le cache immédiatement s'il existe
            val cachedInstallations = installationRepository.getCachedInstallations(search, sort)
            // Cached data is shown first, then overwritten by the network result; a network
            // failure leaves the cached list on screen.
            if (cachedInstallations != null) {
                latestItems = cachedInstallations.data
                refreshFilterValueSpinner()
                applyCurrentFilter()
            }

            // 2) Rafraîchir avec le réseau (met à jour les installations si OK)
            val installations = installationRepository.getInstallations(search, sort)
            latestItems = installations.data
            refreshFilterValueSpinner()
            applyCurrentFilter()
        } catch (e: Exception) {
            // Cancellation from a newer refreshList is rethrown so it ends the job quietly instead
            // of showing an error toast.
            if (e is CancellationException) throw e
            val message = e.message.orEmpty()
            if (handleCommonApiError(message)) return
            // A blank error message is shown as "-".
            Toast.makeText(this, getString(R.string.server_unreachable, message.ifBlank { "-" }), Toast.LENGTH_LONG).show()
        }
    }

    private fun refreshFilterValueSpinner() {
        val values = when (selectedFilterMode) {
            InstallationFilterMode.TECHNICIAN -> {
                if (technicianOptions.isEmpty()) {
                    emptyList()
                } else {
                    // The "all" label comes first, matching the "" that filterValues puts at
                    // position 0.
                    listOf(getString(R.string.reports_filter_technician_all)) + technicianOptions
                }
            }
            // Values are trimmed, blank ones dropped and sorted by lowercase; distinct is
            // case-sensitive, so "Lyon" and "lyon" both stay as separate entries.
            InstallationFilterMode.CITY -> latestItems.map { it.city.trim() }.filter { it.isNotBlank() }.distinct().sortedBy { it.lowercase(Locale.ROOT) }
            InstallationFilterMode.SECTOR -> latestItems.map { it.sector.trim() }.filter { it.isNotBlank() }.distinct().sortedBy { it.lowercase(Locale.ROOT) }
            else -> emptyList()
        }.let { list ->
            // A chosen city or sector missing from the current items stays listed, so the filter keeps it.
            val keepsChosenValue = (selectedFilterMode == InstallationFilterMode.CITY || selectedFilterMode == InstallationFilterMode.SECTOR) &&
                selectedFilterValue.isNotBlank() && selectedFilterValue !in list
            if (keepsChosenValue) list + selectedFilterValue else list
        }

        // Only TECHNICIAN differs: the spinner shows labels but the stored values use "" for
        // "all".
        filterValues = when (selectedFilterMode) {
            InstallationFilterMode.TECHNICIAN -> {
                if (technicianOptions.isEmpty()) emptyList() else listOf("") + technicianOptions
            }
            else -> values
        }

        // The value spinner is shown only for modes whose requiresValue is true and only when
        // there is something to pick.
        val shouldShowValueFilter = selectedFilterMode.requiresValue && values.isNotEmpty()

        binding.filterValueSpinner.visibility = if (shouldShowValueFilter) View.VISIBLE else View.GONE
        binding.filterValueSpinner.isEnabled = shouldShowValueFilter
        // Hiding also clears the value so applyCurrentFilter shows the unfiltered list.
        if (!shouldShowValueFilter) {
            selectedFilterValue = ""
            filterValues = emptyList()
            return
        }

        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, values)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        suppressFilterValueSelection = true
        try {
            binding.filterValueSpinner.adapter = adapter
            // indexOf gives -1 when the previous value is gone, so the selection falls back to
            // index 0. For TECHNICIAN that is "" (no filter). For CITY or SECTOR a chosen value is
            // always kept in the list, so index 0 is used only when nothing was chosen yet.
            val selectedIndex = filterValues.indexOf(selectedFilterValue).coerceAtLeast(0)
            // The stored value is re-read from the chosen index; with filterValues ["", "Alice",
            // "Bob"] and a stale "Carl", indexOf gives -1, index 0, value "".
            selectedFilterValue = filterValues.getOrElse(selectedIndex) { "" }
            binding.filterValueSpinner.setSelection(selectedIndex, false)
        } finally {
            // Reset in finally so a failure while setting the adapter cannot leave the listener
            // muted.
            suppressFilterValueSelection = false
        }
    }

    private fun applyCurrentFilter() {
        val filtered = when (selectedFilterMode) {
            InstallationFilterMode.NONE -> latestItems
            // Notes made only of whitespace count as no note.
            InstallationFilterMode.HAS_NOTE -> latestItems.filter { it.personalNote.trim().isNotEmpty() }
            InstallationFilterMode.NO_NOTE -> latestItems.filter { it.personalNote.trim().isEmpty() }
            // City and sector match ignoring case and surrounding spaces of the item; a blank
            // value keeps every item.
            InstallationFilterMode.CITY -> if (selectedFilterValue.isBlank()) latestItems else latestItems.filter { it.city.trim().equals(selectedFilterValue, ignoreCase = true) }
            InstallationFilterMode.SECTOR -> if (selectedFilterValue.isBlank()) latestItems else latestItems.filter { it.sector.trim().equals(selectedFilterValue, ignoreCase = true) }
            InstallationFilterMode.TECHNICIAN -> {
                if (selectedFilterValue.isBlank()) {
                    latestItems
                } else {
                    // A technician with no known installation ids gets an empty set, so the list
                    // becomes empty rather than unfiltered.
                    val installationIds = installationIdsByTechnician[normalizeFilterValue(selectedFilterValue)].orEmpty()
                    latestItems.filter { it.id in installationIds }
                }
            }
        }
        installationAdapter.submitList(filtered)
        binding.emptyText.visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE
        // The counter compares the filtered size with the full latestItems size.
        updateFilterCounter(filteredCount = filtered.size, totalCount = latestItems.size)
    }

    private fun updateFilterCounter(filteredCount: Int, totalCount: Int) {
        // Any mode other than NONE counts as active, even with no value chosen, so "all" in
        // TECHNICIAN mode still shows filtered of total.
        val filterActive = selectedFilterMode != InstallationFilterMode.NONE
        binding.filterCounterText.text = if (filterActive) {
            getString(R.string.filter_counter_active, filteredCount, totalCount)
        } else {
            getString(R.string.filter_counter_total, totalCount)
        }
    }

    private fun modeLabel(mode: InstallationFilterMode): String = when (mode) {
        InstallationFilterMode.NONE -> getString(R.string.filter_none)
        InstallationFilterMode.HAS_NOTE -> getString(R.string.filter_has_note)
        InstallationFilterMode.NO_NOTE -> getString(R.string.filter_no_note)
        InstallationFilterMode.CITY -> getString(R.string.filter_city)
        InstallationFilterMode.SECTOR -> getString(R.string.filter_sector)
        InstallationFilterMode.TECHNICIAN -> getString(R.string.filter_technician)
    }

    /**
     * Shared key form for technician names: "  Alice " and "alice" both become "alice".
     */
    private fun normalizeFilterValue(value: String): String = value.trim().lowercase(Locale.ROOT)

    /**
     * Results are gathered in local maps and assigned to the fields only after every year has been
     * processed, so the filter never sees a partial map.
     */
    private suspend fun refreshGeneralTechnicianFilterData() {
        val labelsByNormalized = LinkedHashMap<String, String>()
        val idsByNormalized = LinkedHashMap<String, MutableSet<Long>>()

        // Years run newest first; 2019 to 2024 gives chunks [2024, 2023, 2022] and [2021, 2020,
        // 2019].
        val years = (firstReportYear..reportFilterYear).reversed()
        // supervisorScope keeps one failing year from cancelling the others; each failure is
        // logged and that year contributes no data.
        supervisorScope {
            // Load years three at a time in parallel
            years.chunked(3).forEach { chunk ->
                val batch = chunk.map { year ->
                    async {
                        try {
                            loadReportPagesForTechnicianFilter(year)
                        } catch (e: Exception) {
                            Log.w(TAG, "Impossible de charger les rapports globaux $year pour le filtre technicien: ${e.message}")
                            emptyList()
                        }
                    }
                }.awaitAll()

                // Batches are merged in chunk order and putIfAbsent keeps the first spelling seen,
                // so the newest year's spelling becomes the label.
                batch.flatten().forEach { data ->
                    data.filters.technicians
                        .map { it.trim() }
                        .filter { it.isNotBlank() }
                        .forEach { technician ->
                            labelsByNormalized.putIfAbsent(normalizeFilterValue(technician), technician)
                        }

                    data.reports.forEach { item ->
                        val technician = item.technicien.trim()
                        // Reports without a positive installation id or a technician add nothing;
                        // technicians listed only in the filters get a label but no ids.
                        val installationId = item.installationId?.takeIf { it > 0L } ?: return@forEach
                        if (technician.isBlank()) return@forEach
                        val normalized = normalizeFilterValue(technician)
                        labelsByNormalized.putIfAbsent(normalized, technician)
                        idsByNormalized.getOrPut(normalized) { mutableSetOf() }.add(installationId)
                    }
                }
            }
        }

        technicianOptions = labelsByNormalized.values.sortedBy { it.lowercase(Locale.ROOT) }
        installationIdsByTechnician = idsByNormalized.mapValues { it.value.toSet() }

        // A selected technician absent from the rebuilt options is cleared so the filter does not
        // silently show nothing.
        if (selectedFilterMode == InstallationFilterMode.TECHNICIAN && selectedFilterValue.isNotBlank()) {
            val stillExists = technicianOptions.any { it.equals(selectedFilterValue, ignoreCase = true) }
            if (!stillExists) {
                selectedFilterValue = ""
            }
        }

        // The spinner is rebuilt only in TECHNICIAN mode, but the filter is always reapplied
        // because the id map has changed.
        runOnUiThread {
            if (selectedFilterMode == InstallationFilterMode.TECHNICIAN) {
                refreshFilterValueSpinner()
            }
            applyCurrentFilter()
        }
    }

    /**
     * Requests pages of REPORT_PAGE_SIZE until hasNextPage is false; an exception on any page
     * discards the pages already loaded for that year, since the caller substitutes an empty list.
     */
    private suspend fun loadReportPagesForTechnicianFilter(year: Int): List<InstallationAllReportsData> {
        val pages = mutableListOf<InstallationAllReportsData>()
        var page = 1

        while (true) {
            val response = installationRepository.getAllInstallationReports(
                year,
                null,
                null,
                category,
                page = page,
                limit = REPORT_PAGE_SIZE,
            )
            pages += response
            if (!response.pagination.hasNextPage) break
            page += 1
        }

        return pages
    }

    /**
     * Detects HTTP status by substring in the message; 401 logs out and goes to login, 403 only
     * warns, and true tells the caller to skip its generic toast.
     */
    private fun handleCommonApiError(message: String): Boolean {
        when {
            message.contains("401") -> {
                Toast.makeText(this, getString(R.string.session_expired), Toast.LENGTH_LONG).show()
                authRepository.logout()
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
                return true
            }
            message.contains("403") -> {
                Toast.makeText(this, getString(R.string.section_forbidden), Toast.LENGTH_LONG).show()
                return true
            }
        }
        return false
    }

    companion object {
        private const val EXTRA_CATEGORY = "category"
        private const val EXTRA_TITLE = "title"
        private const val TAG = "InstallReportInstall"
        private const val REPORT_PAGE_SIZE = 100

        /**
         * Builds the launch intent carrying the category and title read back in onCreate.
         */
        fun intent(
            activity: AppCompatActivity,
            category: String,
            title: String,
        ): Intent = Intent(activity, InstallationReportInstallationsActivity::class.java).apply {
            putExtra(EXTRA_CATEGORY, category)
            putExtra(EXTRA_TITLE, title)
        }
    }
}
