package com.solbevan.mobile

import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.solbevan.mobile.databinding.ActivityInstallationsBinding
import com.solbevan.mobile.domain.model.InstallationAllReportItem
import com.solbevan.mobile.domain.model.InstallationAllReportsInstallationOption
import com.solbevan.mobile.domain.model.InstallationFilterMode
import com.solbevan.mobile.domain.model.InstallationListItem
import com.solbevan.mobile.presentation.home.InstallationAllReportListItem
import com.solbevan.mobile.presentation.home.InstallationAllReportsAdapter
import com.solbevan.mobile.presentation.home.InstallationAllReportsFormatter
import java.util.Calendar
import java.util.Locale

class InstallationsActivity : AppCompatActivity() {
    private enum class ReportSortOption(@param:StringRes val labelRes: Int) {
        DATE_DESC(R.string.reports_sort_date_desc_local),
        DATE_ASC(R.string.reports_sort_date_asc_local),
        INSTALLATION_ASC(R.string.reports_sort_installation_asc),
        TECHNICIAN_ASC(R.string.reports_sort_technician_asc_local),
        SECTOR_ASC(R.string.reports_sort_sector_asc),
        CITY_ASC(R.string.reports_sort_city_asc)
    }

    private lateinit var binding: ActivityInstallationsBinding

    internal var latestItems: List<InstallationListItem> = emptyList()
    private var selectedFilterMode: InstallationFilterMode = InstallationFilterMode.NONE
    private var selectedFilterValue: String = ""
    /**
     * Starts at the current calendar year but never earlier than 2019. This year is passed to the
     * detail screen when a report is opened.
     */
    private var selectedYear: Int = Calendar.getInstance().get(Calendar.YEAR).coerceAtLeast(2019)
    private var selectedReportSector: String? = null
    private var selectedReportCity: String? = null
    private var selectedReportSortOption: ReportSortOption = ReportSortOption.DATE_DESC

    /**
     * True only while refreshFilterValueSpinner swaps the spinner adapter and selection. This lets
     * those programmatic changes be told apart from user picks.
     */
    private var suppressListFilterSelection: Boolean = false

    private var installationOptions: List<InstallationAllReportsInstallationOption> = emptyList()
    private var reportRows: List<InstallationAllReportListItem> = emptyList()

    private val reportAdapter = InstallationAllReportsAdapter { item ->
        openReportDetail(item)
    }

    /**
     * Applies the sector filter, then the city filter, then sorting, all on the rows already
     * loaded. A null or blank selection lets every row through. Row values are trimmed and
     * compared ignoring case.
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
        // Text keys are lowercased with Locale.ROOT so the order does not depend on the device
        // locale. Ties break differently per option: date sorts use the report number, technician
        // and installation sorts put the newest first, and sector and city sorts put the oldest
        // first.
        val sorted = when (selectedReportSortOption) {
            ReportSortOption.DATE_DESC -> filteredCity.sortedWith(
                compareByDescending<InstallationAllReportListItem> { it.sortDateKey }
                    .thenBy { it.reportNumero }
            )
            ReportSortOption.DATE_ASC -> filteredCity.sortedWith(
                compareBy<InstallationAllReportListItem> { it.sortDateKey }
                    .thenBy { it.reportNumero }
            )
            ReportSortOption.TECHNICIAN_ASC -> filteredCity.sortedWith(
                compareBy<InstallationAllReportListItem> { it.technicien.lowercase(Locale.ROOT) }
                    .thenByDescending { it.sortDateKey }
            )
            ReportSortOption.INSTALLATION_ASC -> filteredCity.sortedWith(
                compareBy<InstallationAllReportListItem> { it.deviceLabel.lowercase(Locale.ROOT) }
                    .thenByDescending { it.sortDateKey }
            )
            ReportSortOption.SECTOR_ASC -> filteredCity.sortedWith(
                compareBy<InstallationAllReportListItem> { it.sector.lowercase(Locale.ROOT) }
                    .thenBy { it.sortDateKey }
            )
            ReportSortOption.CITY_ASC -> filteredCity.sortedWith(
                compareBy<InstallationAllReportListItem> { it.city.lowercase(Locale.ROOT) }
                    .thenBy { it.sortDateKey }
            )
        }

        reportAdapter.submitList(sorted)
        binding.reportsEmptyText.visibility = if (sorted.isEmpty()) View.VISIBLE else View.GONE
        // With any local filter set, both the shown and total counts appear. Otherwise only the
        // total is shown.
        binding.reportCounterText.text = if (!selectedReportSector.isNullOrBlank() || !selectedReportCity.isNullOrBlank()) {
            getString(R.string.filter_counter_active, sorted.size, reportRows.size)
        } else {
            getString(R.string.filter_counter_total, reportRows.size)
        }
    }

    private fun toReportListItem(report: InstallationAllReportItem): InstallationAllReportListItem {
        val installationOption = findInstallationOption(report)
        val reportCategory = InstallationAllReportsFormatter.normalizeCategory(report.reportCategory)
        // The label falls back to the report type, then to "-". It is reused below as the
        // reference type when the type is blank.
        val categoryLabel = report.reportCategoryLabel.ifBlank { report.reportType.ifBlank { "-" } }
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
                deviceManual = report.installationLabel
            ),
            installationLabel = report.installationLabel.ifBlank {
                installationOption?.label ?: "-"
            },
            sector = report.sector.ifBlank { installationOption?.sector.orEmpty() },
            city = report.city.ifBlank { installationOption?.city.orEmpty() },
            preview = report.preview,
            formattedDate = InstallationAllReportsFormatter.formatDateFrCh(report.reportDate),
            referenceLabel = InstallationAllReportsFormatter.buildReference(
                reportNumero = report.reportNumero,
                reportType = report.reportType.ifBlank { categoryLabel },
                reportId = report.reportId
            ),
            totalHoursLabel = getString(
                R.string.reports_time_spent_value,
                getString(
                    R.string.statistics_hours_value,
                    InstallationAllReportsFormatter.formatHours(report.totalHours)
                )
            ),
            sortDateKey = InstallationAllReportsFormatter.parseDateSortKey(report.reportDate)
        )
    }

    // Matches by positive id first, then by code, then by label.
    private fun findInstallationOption(report: InstallationAllReportItem): InstallationAllReportsInstallationOption? {
        val deviceId = report.installationId
        if (deviceId != null && deviceId > 0L) {
            // Only a positive id is matched. A null or zero id goes straight to the code and label
            // lookups.
            installationOptions.firstOrNull { it.id == deviceId }?.let { return it }
        }
        // The report's code and label are trimmed, but the option values are compared as stored,
        // ignoring case. The first match wins.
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

    private fun openReportDetail(item: InstallationAllReportListItem) {
        // Repeats the technician fallback so the detail screen always receives a base name when
        // the folder is blank.
        val folder = item.folder.ifBlank { item.technicien }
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

        // TECHNICIAN yields no options, so its spinner stays hidden and its value is cleared even
        // when the mode requires a value.
        val showValueFilter = selectedFilterMode.requiresValue && options.isNotEmpty()
        binding.filterValueSpinner.visibility = if (showValueFilter) View.VISIBLE else View.GONE
        // The finally block resets the flag on every path, including the early return when the
        // value spinner is hidden.
        suppressListFilterSelection = true
        try {
            if (!showValueFilter) {
                selectedFilterValue = ""
                binding.filterValueSpinner.adapter = null
                return
            }
            binding.filterValueSpinner.adapter = simpleAdapter(options)
            // If the previous value is no longer offered, the first option is selected instead.
            // With options [Bern, Genève] and a stale "Sion", index 0 gives "Bern".
            val index = options.indexOf(selectedFilterValue).let { if (it < 0) 0 else it }
            selectedFilterValue = options.getOrNull(index).orEmpty()
            binding.filterValueSpinner.setSelection(index, false)
        } finally {
            suppressListFilterSelection = false
        }
    }

}
