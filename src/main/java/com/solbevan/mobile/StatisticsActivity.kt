/*
 * Shows yearly statistics: an overview card with six report categories (count and hours each) and
 * a list of per-database rows, where tapping a row opens a details sheet. onCreate wires the
 * repositories into a StatisticsViewModel through the nested Factory, then starts collecting its
 * uiState and events flows while the activity is at least STARTED. Every state emission goes
 * through render, which recomputes the visibility of all views from that one state object. User
 * actions (year arrows, refresh, retry, export, row taps) are forwarded to the ViewModel, which
 * answers through new state or one-off events such as session expiry or opening a details sheet.
 */
package com.solbevan.mobile

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.repository.AuthRepository
import com.solbevan.mobile.data.repository.StatisticsRepository
import com.solbevan.mobile.databinding.ActivityStatisticsBinding
import com.solbevan.mobile.domain.model.StatisticsOverview
import com.solbevan.mobile.presentation.shared.SessionManager
import com.solbevan.mobile.presentation.stats.StatisticsDatabaseAdapter
import com.solbevan.mobile.presentation.stats.StatisticsUiEvent
import com.solbevan.mobile.presentation.stats.StatisticsUiState
import com.solbevan.mobile.presentation.stats.StatisticsViewModel
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlinx.coroutines.launch

class StatisticsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityStatisticsBinding
    private lateinit var authRepository: AuthRepository
    private lateinit var viewModel: StatisticsViewModel
    /**
     * French symbols give a comma decimal separator with exactly two decimals, so 12.5 is
     * formatted as "12,50" and 3.456 as "3,46".
     */
    private val hoursFormat = DecimalFormat("0.00", DecimalFormatSymbols(Locale.FRANCE))
    /**
     * This lambda reads viewModel only when a row is tapped, which is after onCreate has assigned
     * it; calling it earlier would hit an uninitialized lateinit.
     */
    private val adapter = StatisticsDatabaseAdapter { item, category ->
        viewModel.openDetails(
            folder = item.folder,
            technician = item.technicien,
            category = category
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityStatisticsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Both repositories share the same SessionManager and RemoteApiService instances.
        val sessionManager = SessionManager(this)
        val apiService = RemoteApiService()
        authRepository = AuthRepository(
            api = apiService,
            sessionManager = sessionManager
        )
        val statisticsRepository = StatisticsRepository(
            context = this,
            api = apiService,
            sessionManager = sessionManager
        )
        // On a configuration change ViewModelProvider returns the ViewModel it already holds, so
        // the Factory and the repositories built above are only used the first time.
        viewModel = ViewModelProvider(
            this,
            Factory(
                authRepository = authRepository,
                repository = statisticsRepository
            )
        )[StatisticsViewModel::class.java]

        setupUi()
        observeState()
        observeEvents()
        // Called after the collectors are launched, but those collectors only start running once
        // the activity reaches STARTED.
        viewModel.initialize()
    }

    private fun setupUi() {
        binding.backButton.setOnClickListener { finish() }
        binding.refreshButton.setOnClickListener { viewModel.reload() }
        binding.retryButton.setOnClickListener { viewModel.reload() }
        binding.exportBinsaButton.setOnClickListener { viewModel.triggerBinsaExport() }
        // Both arrows read the year from the current state, so each tap moves one year from what
        // is shown; the lower bound is enforced only by disabling this button in render.
        binding.prevYearButton.setOnClickListener {
            viewModel.changeYear(viewModel.uiState.value.selectedYear - 1)
        }
        binding.nextYearButton.setOnClickListener {
            viewModel.changeYear(viewModel.uiState.value.selectedYear + 1)
        }
        binding.databasesRecycler.layoutManager = LinearLayoutManager(this)
        binding.databasesRecycler.adapter = adapter
    }

    private fun observeState() {
        lifecycleScope.launch {
            // Collection is cancelled when the activity stops and restarts on start, so no views
            // are touched while it is in the background.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.uiState.collect { state -> render(state) }
            }
        }
    }

    private fun observeEvents() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.events.collect { event ->
                    when (event) {
                        StatisticsUiEvent.SessionExpired -> {
                            Toast.makeText(
                                this@StatisticsActivity,
                                getString(R.string.session_expired),
                                Toast.LENGTH_LONG
                            ).show()
                            // The local session is cleared before LoginActivity starts, and
                            // finish() removes this screen from the back stack.
                            authRepository.logout()
                            startActivity(
                                Intent(this@StatisticsActivity, LoginActivity::class.java)
                            )
                            finish()
                        }

                        is StatisticsUiEvent.OpenDetails -> {
                            // The category is passed on as its apiValue string, which is also the
                            // category part of the sheet's fragment tag.
                            openDetailsSheet(
                                event.folder,
                                event.technician,
                                event.year,
                                event.category.apiValue
                            )
                        }

                        is StatisticsUiEvent.ToastMessage -> {
                            Toast.makeText(this@StatisticsActivity, event.message, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }

    private fun render(state: StatisticsUiState) {
        binding.yearText.text = state.selectedYear.toString()
        // No lower limit is set in this screen's code for the next-year button; the previous-year
        // button is disabled at 2019 or below.
        binding.prevYearButton.isEnabled = state.selectedYear > 2019
        binding.loadingProgress.isVisible = state.isLoading
        binding.errorCard.isVisible = !state.errorMessage.isNullOrBlank()
        binding.errorText.text = state.errorMessage.orEmpty()
        binding.accessDeniedText.isVisible = state.accessDenied
        binding.exportBinsaButton.isVisible = state.canManageBinsaExport
        // Disabled while an export is running or being launched, so repeated taps cannot queue a
        // second export.
        binding.exportBinsaButton.isEnabled = !state.exportBinsaRunning && !state.isExportBinsaLaunching
        binding.exportBinsaStatusText.isVisible = state.canManageBinsaExport || state.isUsingOfflineCache
        // A running export takes precedence over any stored message; with neither, a dash is
        // shown.
        val exportStatusMessage = when {
            state.exportBinsaRunning -> getString(R.string.statistics_export_binsa_running)
            state.exportBinsaMessage.isNotBlank() -> state.exportBinsaMessage
            else -> "-"
        }
        // With the offline cache active and export rights, the offline notice is placed before the
        // normal export status; with offline cache only, just the notice is shown.
        binding.exportBinsaStatusText.text = when {
            state.isUsingOfflineCache && state.canManageBinsaExport ->
                "Mode hors reseau: cache local actif. ${getString(R.string.statistics_export_binsa_status, exportStatusMessage)}"
            state.isUsingOfflineCache ->
                "Mode hors reseau: statistiques chargees depuis le cache local."
            else ->
                getString(R.string.statistics_export_binsa_status, exportStatusMessage)
        }
        // An error or access denial hides all content; the error card and the access-denied text
        // are shown instead.
        binding.contentScroll.isVisible =
            !state.accessDenied && state.errorMessage.isNullOrBlank()
        // The empty message appears only when content is visible, loading has finished and the
        // message is not blank.
        binding.emptyText.isVisible =
            binding.contentScroll.isVisible && !state.isLoading && !state.emptyMessage.isNullOrBlank()
        binding.emptyText.text = state.emptyMessage.orEmpty()

        renderOverview(state)
        // The list is submitted even when the RecyclerView is about to be hidden, so its contents
        // match the state when it becomes visible again.
        adapter.submitList(state.databases)
        binding.databasesRecycler.isVisible =
            binding.contentScroll.isVisible && state.databases.isNotEmpty()
    }

    /**
     * When state.overview is null, the totals are rebuilt from the database rows; for example,
     * rows with 3 and 5 reports show 8.
     */
    private fun renderOverview(state: StatisticsUiState) {
        // Si l'API n'a pas envoyé l'overview, on calcule une estimation à partir des données bases
        val overview = state.overview ?: buildFallbackOverview(state)

        // Uses the same condition as contentScroll in render, so the card and the content area are
        // shown and hidden together.
        binding.overviewCard.isVisible =
            !state.accessDenied && state.errorMessage.isNullOrBlank()

        binding.overviewReportsText.text = buildOverviewCategoryLine(
            label = getString(R.string.statistics_label_reports),
            count = overview.totalReports,
            hours = overview.totalReportHours
        )
        binding.overviewMaintenanceText.text = buildOverviewCategoryLine(
            label = getString(R.string.statistics_label_maintenance_reports),
            count = overview.totalMaintenanceReports,
            hours = overview.totalMaintenanceHours
        )
        binding.overviewInterventionText.text = buildOverviewCategoryLine(
            label = getString(R.string.statistics_label_intervention_reports),
            count = overview.totalInterventionReports,
            hours = overview.totalInterventionHours
        )
        binding.overviewWorkOrderText.text = buildOverviewCategoryLine(
            label = getString(R.string.statistics_label_work_order_reports),
            count = overview.totalWorkOrderReports,
            hours = overview.totalWorkOrderHours
        )
        binding.overviewIsolatedText.text = buildOverviewCategoryLine(
            label = getString(R.string.statistics_label_isolated_reports),
            count = overview.totalIsolatedReports,
            hours = overview.totalIsolatedHours
        )
        binding.overviewSafetyStudyText.text = buildOverviewCategoryLine(
            label = getString(R.string.statistics_label_safety_study_reports),
            count = overview.totalSafetyStudyReports,
            hours = overview.totalSafetyStudyHours
        )
    }

    /**
     * Formats one line from the label, the raw count and the hours formatted in French style.
     */
    private fun buildOverviewCategoryLine(
        label: String,
        count: Int,
        hours: Double
    ): String {
        return getString(
            R.string.statistics_count_with_hours_inline,
            label,
            count,
            formatHours(hours)
        )
    }

    /**
     * Each total is a plain sum over state.databases, so an empty list gives zero counts and 0.0
     * hours for every category. Permissions are not set here, which leaves them at the
     * StatisticsOverview default.
     */
    private fun buildFallbackOverview(state: StatisticsUiState): StatisticsOverview {
        val totalReports = state.databases.sumOf { it.reports }
        val totalMaintenanceReports = state.databases.sumOf { it.maintenanceReports }
        val totalInterventionReports = state.databases.sumOf { it.interventionReports }
        val totalWorkOrderReports = state.databases.sumOf { it.workOrderReports }
        val totalIsolatedReports = state.databases.sumOf { it.isolatedReports }
        val totalSafetyStudyReports = state.databases.sumOf { it.safetyStudyReports }

        return StatisticsOverview(
            totalReports = totalReports,
            totalMaintenanceReports = totalMaintenanceReports,
            totalInterventionReports = totalInterventionReports,
            totalWorkOrderReports = totalWorkOrderReports,
            totalIsolatedReports = totalIsolatedReports,
            totalSafetyStudyReports = totalSafetyStudyReports,
            totalReportHours = state.databases.sumOf { it.reportHours },
            totalMaintenanceHours = state.databases.sumOf { it.maintenanceHours },
            totalInterventionHours = state.databases.sumOf { it.interventionHours },
            totalWorkOrderHours = state.databases.sumOf { it.workOrderHours },
            totalIsolatedHours = state.databases.sumOf { it.isolatedHours },
            totalSafetyStudyHours = state.databases.sumOf { it.safetyStudyHours }
        )
    }

    /**
     * Wraps the two-decimal number in the statistics_hours_value resource string, so any unit text
     * comes from resources.
     */
    private fun formatHours(value: Double): String {
        return getString(
            R.string.statistics_hours_value,
            hoursFormat.format(value)
        )
    }

    /**
     * Builds and shows the bottom sheet for one folder and category; tapping a row that already
     * has an open sheet does nothing.
     */
    private fun openDetailsSheet(folder: String, technician: String, year: Int, category: String) {
        // The tag identifies a sheet by folder and category only, so a second sheet for the same
        // pair is not stacked even if the technician or year differs.
        val tag = "stats_labor_details_${folder}_$category"
        if (supportFragmentManager.findFragmentByTag(tag) != null) return
        // Reads the overview sent by the server, not the fallback, so when that overview is
        // missing, totals adjustment is not allowed in the sheet.
        val permissions = viewModel.uiState.value.overview?.permissions
        val canManageTotalsAdjustments =
            permissions?.manageTotalsAdjustments == true
        StatisticsLaborDetailsSheet.newInstance(
            folder = folder,
            technician = technician,
            year = year,
            category = category,
            canAdjustTotals = canManageTotalsAdjustments
        ).show(supportFragmentManager, tag)
    }

    /**
     * Supplies the ViewModel with its repositories, since StatisticsViewModel takes constructor
     * arguments that the default provider cannot create.
     */
    private class Factory(
        private val authRepository: AuthRepository,
        private val repository: StatisticsRepository
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The unchecked cast is safe here only because this branch creates a
            // StatisticsViewModel for a requested class that it can be assigned to.
            if (modelClass.isAssignableFrom(StatisticsViewModel::class.java)) {
                return StatisticsViewModel(
                    authRepository = authRepository,
                    repository = repository
                ) as T
            }
            // Any other ViewModel class requested through this factory fails immediately instead
            // of being created in some other way.
            throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }
}
