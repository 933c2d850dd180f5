package com.solbevan.mobile

import com.solbevan.mobile.databinding.ActivityInstallationsBinding
import com.solbevan.mobile.domain.model.InstallationAllReportsCategoryOption
import com.solbevan.mobile.domain.model.InstallationAllReportsFilters
import com.solbevan.mobile.domain.model.InstallationAllReportsInstallationOption
import com.solbevan.mobile.presentation.home.InstallationAllReportListItem
import com.solbevan.mobile.presentation.home.InstallationAllReportsFormatter
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

@Suppress("SpellCheckingInspection")
class InstallationsActivity : AppCompatActivity() {
    private lateinit var binding: ActivityInstallationsBinding
    private var suppressReportServerFilterSelection = false
    private var suppressReportLocalFilterSelection = false

    private var selectedTab = ModuleTab.SHEET

    private var reportRows: List<InstallationAllReportListItem> = emptyList()
    private var selectedReportInstallationId: Long? = null
    private var selectedReportTechnician: String? = null
    private var selectedReportCategory: String? = null
    private var selectedReportSector: String? = null
    private var selectedReportCity: String? = null
    private var installationOptions: List<InstallationAllReportsInstallationOption> = emptyList()
    private var technicianOptions: List<String> = emptyList()
    private var categoryOptions: List<InstallationAllReportsCategoryOption> = emptyList()
    private var reportSectorOptions: List<String> = emptyList()
    private var reportCityOptions: List<String> = emptyList()

    private fun applyReportServerFilterOptions(filters: InstallationAllReportsFilters) {
        // distinctBy keeps the first entry for each key. Locale.ROOT keeps the sort order the same
        // on every device locale.
        installationOptions = filters.installations
            .distinctBy { it.id }
            .sortedBy { it.label.lowercase(Locale.ROOT) }
        // Names are trimmed before case-insensitive dedup, so " Ana" and "ana" merge into
        // whichever spelling comes first.
        technicianOptions = filters.technicians
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase(Locale.ROOT) }
            .sortedBy { it.lowercase(Locale.ROOT) }
        categoryOptions = filters.categories
            .map { option ->
                option.copy(value = InstallationAllReportsFormatter.normalizeCategory(option.value))
            }
            .filter {
                // "all" is reserved for the first spinner entry, so a server category with that
                // value would only duplicate it.
                it.value.isNotBlank() && !it.value.equals("all", ignoreCase = true)
            }
            .distinctBy { it.value.lowercase(Locale.ROOT) }
            .sortedBy { it.label.lowercase(Locale.ROOT) }

        // Selections that are no longer offered are cleared before the spinners are rebuilt, so
        // they show "all" instead of a stale position.
        if (selectedReportInstallationId != null &&
            installationOptions.none { it.id == selectedReportInstallationId }
        ) {
            selectedReportInstallationId = null
        }
        if (selectedReportTechnician != null && technicianOptions.none { it.equals(selectedReportTechnician, ignoreCase = true) }) {
            selectedReportTechnician = null
        }
        // The category is reconciled only on the ALL_REPORTS tab. There it is never null
        // afterwards: it falls back to "all" when the stored value is no longer offered.
        if (selectedTab == ModuleTab.ALL_REPORTS) {
            val normalizedSelectedCategory = InstallationAllReportsFormatter.normalizeCategory(selectedReportCategory ?: "all")
            selectedReportCategory = normalizedSelectedCategory
                .takeIf {
                    it.equals("all", ignoreCase = true) ||
                        categoryOptions.any { option -> option.value.equals(it, ignoreCase = true) }
                }
                ?: "all"
        }

        // The flag stays raised while adapters are replaced and selections are set from code, so
        // these changes are not mistaken for user picks. The finally block lowers it even if a
        // step throws.
        suppressReportServerFilterSelection = true
        try {
            val installationLabels = mutableListOf(getString(R.string.reports_filter_installation_all))
            // A blank label falls back to the id, so no entry shows as empty.
            installationLabels.addAll(installationOptions.map { option ->
                option.label.takeIf { it.isNotBlank() } ?: option.id.toString()
            })
            binding.reportInstallationSpinner.adapter = simpleAdapter(installationLabels)
            // Position 0 is always the "all" label, so option index i sits at i + 1. For example,
            // with options [A, B] and B selected, the position is 2. A miss gives -1 + 1 = 0,
            // which is "all".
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
            // The "all" check comes first because "all" is not in categoryOptions; without it the
            // lookup would miss.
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

        // This runs after the flag is lowered, outside the suppressed block.
        updateReportTechnicalDataButton()
    }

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

        // Sector and city options may come from rows instead of the server, so a reload can drop
        // the current choice.
        if (selectedReportSector != null && reportSectorOptions.none { it.equals(selectedReportSector, ignoreCase = true) }) {
            selectedReportSector = null
        }
        if (selectedReportCity != null && reportCityOptions.none { it.equals(selectedReportCity, ignoreCase = true) }) {
            selectedReportCity = null
        }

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

}
