/*
 * Shows the labor reports behind one statistics entry, chosen by folder, year and category, in a
 * bottom sheet. newInstance stores these values as arguments. onViewCreated builds the
 * repositories and a view model through Factory, sets up the sort button and the list, starts
 * collecting state and events, then asks the view model to load. render applies each state to the
 * views and keeps the unsorted reports, so the sort button can reorder them without a reload.
 * Tapping a report opens one report dialog per report, and a session-expired event logs the user
 * out and goes back to login.
 */
package com.solbevan.mobile

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.repository.AuthRepository
import com.solbevan.mobile.data.repository.StatisticsRepository
import com.solbevan.mobile.databinding.BottomSheetStatisticsLaborDetailsBinding
import com.solbevan.mobile.domain.model.StatisticsLaborReportItem
import com.solbevan.mobile.presentation.home.InstallationAllReportsFormatter
import com.solbevan.mobile.presentation.shared.SessionManager
import com.solbevan.mobile.presentation.stats.StatisticsLaborDetailsUiEvent
import com.solbevan.mobile.presentation.stats.StatisticsLaborDetailsUiState
import com.solbevan.mobile.presentation.stats.StatisticsLaborDetailsViewModel
import com.solbevan.mobile.presentation.stats.StatisticsLaborReportAdapter
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlinx.coroutines.launch

class StatisticsLaborDetailsSheet : BottomSheetDialogFragment() {
    private var _binding: BottomSheetStatisticsLaborDetailsBinding? = null
    /**
     * Throws if used before onCreateView or after onDestroyView, when _binding is null.
     */
    private val binding get() = _binding ?: error("Binding unavailable")

    private lateinit var authRepository: AuthRepository
    private lateinit var viewModel: StatisticsLaborDetailsViewModel
    private val adapter = StatisticsLaborReportAdapter { report ->
        openReportSheet(report)
    }
    /**
     * French symbols give a comma as the decimal separator, so 7.5 hours is formatted as "7,50".
     */
    private val hoursFormat = DecimalFormat("0.00", DecimalFormatSymbols(Locale.FRANCE))

    private var sortMode: SortMode = SortMode.DATE_DESC
    /**
     * Latest reports from the view model in their original order, kept so a sort-mode change can
     * re-sort them locally.
     */
    private var lastReports: List<StatisticsLaborReportItem> = emptyList()

    private enum class SortMode(@StringRes val labelRes: Int) {
        DATE_DESC(R.string.statistics_detail_sort_date_desc),
        DATE_ASC(R.string.statistics_detail_sort_date_asc),
        HOURS_DESC(R.string.statistics_detail_sort_hours_desc),
        HOURS_ASC(R.string.statistics_detail_sort_hours_asc);

        // Cycles through the four modes and wraps from HOURS_ASC back to DATE_DESC, so each tap on
        // the sort button moves to the next mode.
        fun next(): SortMode {
            return when (this) {
                DATE_DESC -> DATE_ASC
                DATE_ASC -> HOURS_DESC
                HOURS_DESC -> HOURS_ASC
                HOURS_ASC -> DATE_DESC
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = BottomSheetStatisticsLaborDetailsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val sessionManager = SessionManager(requireContext())
        val remoteApiService = RemoteApiService()
        authRepository = AuthRepository(remoteApiService, sessionManager)
        val repository = StatisticsRepository(requireContext(), remoteApiService, sessionManager)
        // ViewModelProvider scoped to this fragment hands back the existing view model if one is
        // already stored, so Factory only runs when none exists yet.
        viewModel = ViewModelProvider(this, Factory(repository))[StatisticsLaborDetailsViewModel::class.java]

        binding.closeButton.setOnClickListener { dismissAllowingStateLoss() }
        binding.sortButton.text = getString(sortMode.labelRes)
        binding.sortButton.setOnClickListener {
            sortMode = sortMode.next()
            binding.sortButton.text = getString(sortMode.labelRes)
            adapter.submitList(sortReports(lastReports, sortMode))
        }
        // Lets the adapter know whether hours may be adjusted; this is false when the argument is
        // absent.
        adapter.setCanAdjustHours(requireArguments().getBoolean(ARG_CAN_ADJUST_TOTALS, false))
        binding.reportsRecycler.layoutManager = LinearLayoutManager(requireContext())
        binding.reportsRecycler.adapter = adapter

        observeState()
        observeEvents()

        val folder = requireArguments().getString(ARG_FOLDER).orEmpty()
        val year = requireArguments().getInt(ARG_YEAR)
        val category = requireArguments().getString(ARG_CATEGORY).orEmpty()
        // Runs on every view creation; missing arguments become empty strings and year 0.
        viewModel.load(folder = folder, year = year, category = category)
    }

    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }

    private fun observeState() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops when the view drops below STARTED and restarts from the current
            // state when it returns, so render never touches a destroyed binding.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.uiState.collect(::render)
            }
        }
    }

    private fun observeEvents() {
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.events.collect { event ->
                    when (event) {
                        // Clears the session, opens the login screen, then closes both this sheet
                        // and its host activity so the user cannot go back to stale data.
                        StatisticsLaborDetailsUiEvent.SessionExpired -> {
                            authRepository.logout()
                            startActivity(Intent(requireContext(), LoginActivity::class.java))
                            dismissAllowingStateLoss()
                            activity?.finish()
                        }
                        else -> Unit
                    }
                }
            }
        }
    }

    /**
     * Rebuilds every view from the state alone; the only value kept between calls is lastReports.
     */
    private fun render(state: StatisticsLaborDetailsUiState) {
        binding.loadingProgress.visibility = if (state.isLoading) View.VISIBLE else View.GONE
        binding.errorCard.visibility = if (!state.errorMessage.isNullOrBlank()) View.VISIBLE else View.GONE
        binding.errorText.text = state.errorMessage.orEmpty()

        val details = state.details
        when {
            details != null -> {
                val technician = requireArguments().getString(ARG_TECHNICIAN).orEmpty()
                // A blank label falls back to the raw category value.
                val categoryTitle = details.categoryLabel.ifBlank { details.category }
                binding.subtitleText.text = getString(
                    R.string.statistics_detail_subtitle_value,
                    categoryTitle,
                    details.year,
                    technician.ifBlank { details.technicien },
                    details.folder
                )
                binding.summaryText.text = getString(
                    R.string.statistics_detail_summary_value,
                    details.reportsCount,
                    formatHours(details.totalHours)
                )
                lastReports = details.reports
                adapter.submitList(sortReports(details.reports, sortMode))
                // The empty message appears only when details arrived with no reports and loading
                // has finished.
                binding.emptyText.visibility =
                    if (details.reports.isEmpty() && !state.isLoading) View.VISIBLE else View.GONE
                binding.emptyText.text = state.emptyMessage.orEmpty()
            }
            else -> {
                binding.subtitleText.text = ""
                binding.summaryText.text = ""
                lastReports = emptyList()
                adapter.submitList(emptyList())
                // Without details, the empty text appears only when there is a non-blank message
                // to show and loading has finished.
                binding.emptyText.visibility =
                    if (!state.emptyMessage.isNullOrBlank() && !state.isLoading) View.VISIBLE else View.GONE
                binding.emptyText.text = state.emptyMessage.orEmpty()
            }
        }
        // The sort button and the list appear only once loading is over and at least one report
        // exists.
        binding.sortButton.visibility =
            if (!state.isLoading && state.details?.reports?.isNotEmpty() == true) View.VISIBLE else View.GONE
        binding.reportsRecycler.visibility =
            if (!state.isLoading && state.details?.reports?.isNotEmpty() == true) View.VISIBLE else View.GONE
    }

    private fun formatHours(value: Double): String {
        return "${hoursFormat.format(value)} h"
    }

    private fun sortReports(
        reports: List<StatisticsLaborReportItem>,
        sortMode: SortMode
    ): List<StatisticsLaborReportItem> {
        if (reports.isEmpty()) return reports
        // Pairs each report with its input position so the last tie-breaker keeps the original
        // order and the result is fully determined.
        val indexedReports = reports.withIndex().toList()

        // Base order is newest date first, then report number as a number from high to low, then
        // the trimmed upper-cased number text, then input position. For two reports on the same
        // date numbered "12" and "9", "12" comes first.
        val baseComparator = compareByDescending<kotlin.collections.IndexedValue<StatisticsLaborReportItem>> {
            reportDateSortKey(it.value)
        }.thenByDescending {
            reportNumberSortKey(it.value)
        }.thenByDescending {
            it.value.reportNumero.trim().uppercase()
        }.thenBy { it.index }

        val comparator = when (sortMode) {
            SortMode.DATE_DESC -> baseComparator
            // Oldest date first; reports with equal dates fall through to the base chain, so their
            // numbers still run high to low.
            SortMode.DATE_ASC -> {
                compareBy<kotlin.collections.IndexedValue<StatisticsLaborReportItem>> {
                    reportDateSortKey(it.value)
                }.then(baseComparator)
            }
            // The most hours come first, and equal hours fall back to newest date first. Reports
            // with 8.0, 3.5 and 8.0 hours give 8.0 (newer), 8.0 (older), 3.5.
            SortMode.HOURS_DESC -> {
                compareByDescending<kotlin.collections.IndexedValue<StatisticsLaborReportItem>> {
                    it.value.totalHours
                }.then(baseComparator)
            }
            SortMode.HOURS_ASC -> {
                compareBy<kotlin.collections.IndexedValue<StatisticsLaborReportItem>> {
                    it.value.totalHours
                }.then(baseComparator)
            }
        }

        // Drops the indices once the order is fixed.
        return indexedReports.sortedWith(comparator).map { it.value }
    }

    private fun reportDateSortKey(item: StatisticsLaborReportItem): Long {
        return InstallationAllReportsFormatter.parseDateSortKey(item.reportDate)
    }

    private fun reportNumberSortKey(item: StatisticsLaborReportItem): Long {
        // " 42 " gives 42, while a blank or non-numeric number gives Long.MIN_VALUE, which puts it
        // after every numeric one in descending order.
        return item.reportNumero.trim().toLongOrNull() ?: Long.MIN_VALUE
    }

    private fun openReportSheet(report: StatisticsLaborReportItem) {
        val folder = requireArguments().getString(ARG_FOLDER).orEmpty()
        val year = requireArguments().getInt(ARG_YEAR)
        // The tag combines folder, id, number and date, so each report maps to one tag and a
        // report whose dialog is already in the fragment manager is not opened again.
        val tag =
            "stats_report_sheet_${folder}_${report.reportId}_${report.reportNumero}_${report.reportDate}"
        if (parentFragmentManager.findFragmentByTag(tag) != null) return
        StatisticsReportSheetDialog.newInstance(
            folder = folder,
            year = year,
            reportId = report.reportId,
            reportNumero = report.reportNumero,
            reportDate = report.reportDate
        ).show(parentFragmentManager, tag)
    }

    private class Factory(
        private val repository: StatisticsRepository
    ) : ViewModelProvider.Factory {
        /**
         * The cast is reached only when the requested class is assignable from
         * StatisticsLaborDetailsViewModel.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(StatisticsLaborDetailsViewModel::class.java)) {
                return StatisticsLaborDetailsViewModel(repository) as T
            }
            // Any other view model class requested through this factory fails at creation.
            throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }

    companion object {
        private const val ARG_FOLDER = "folder"
        private const val ARG_TECHNICIAN = "technician"
        private const val ARG_YEAR = "year"
        private const val ARG_CATEGORY = "category"
        private const val ARG_CAN_ADJUST_TOTALS = "can_adjust_totals"

        /**
         * Stores every value in the arguments bundle, which the fragment gets back after it is
         * recreated, while values set only on fields would be lost.
         */
        fun newInstance(
            folder: String,
            technician: String,
            year: Int,
            category: String,
            canAdjustTotals: Boolean
        ): StatisticsLaborDetailsSheet {
            return StatisticsLaborDetailsSheet().apply {
                arguments = Bundle().apply {
                    putString(ARG_FOLDER, folder)
                    putString(ARG_TECHNICIAN, technician)
                    putInt(ARG_YEAR, year)
                    putString(ARG_CATEGORY, category)
                    putBoolean(ARG_CAN_ADJUST_TOTALS, canAdjustTotals)
                }
            }
        }
    }
}
