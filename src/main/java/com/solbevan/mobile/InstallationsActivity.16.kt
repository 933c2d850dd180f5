package com.solbevan.mobile

import android.content.Intent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.solbevan.mobile.data.repository.AuthRepository
import com.solbevan.mobile.databinding.ActivityInstallationsBinding
import com.solbevan.mobile.domain.model.AppUser
import com.solbevan.mobile.domain.model.InstallationFilterMode
import java.util.Calendar

class InstallationsActivity : AppCompatActivity() {
    private enum class InstallationSheetTab {
        SUMMARY,
        LOCALIZATION,
        TECHNICAL,
        MAINTENANCE,
        INTERVENTION
    }

    /**
     * Key and category differ only for SHEET, which has no category, and ALL_REPORTS, whose
     * category is "all".
     */
    private enum class ModuleTab(val key: String, val category: String?, @StringRes val labelRes: Int) {
        SHEET("sheet", null, R.string.installations_submenu_sheet),
        INTERVENTION("intervention", "intervention", R.string.installations_submenu_intervention),
        MAINTENANCE("maintenance", "maintenance", R.string.installations_submenu_maintenance),
        ISOLATED("isolated", "isolated", R.string.installations_submenu_isolated),
        SAFETY_STUDY("safetyStudy", "safetyStudy", R.string.installations_submenu_safety),
        WORK_ORDER("workOrder", "workOrder", R.string.installations_submenu_work_order),
        MATERIALS("materials", "materials", R.string.installations_submenu_materials),
        ALL_REPORTS("allReports", "all", R.string.installations_submenu_all_reports);

        /**
         * Every tab except SHEET shows reports.
         */
        val isReport: Boolean get() = this != SHEET
    }

    private enum class ReportSortOption(@StringRes val labelRes: Int) {
        DATE_DESC(R.string.reports_sort_date_desc_local),
        DATE_ASC(R.string.reports_sort_date_asc_local),
        INSTALLATION_ASC(R.string.reports_sort_installation_asc),
        TECHNICIAN_ASC(R.string.reports_sort_technician_asc_local),
        SECTOR_ASC(R.string.reports_sort_sector_asc),
        CITY_ASC(R.string.reports_sort_city_asc)
    }

    private lateinit var binding: ActivityInstallationsBinding
    private lateinit var authRepository: AuthRepository
    private lateinit var currentUser: AppUser
    /**
     * The year never starts before 2019, the same floor that disables the previous-year button.
     */
    private var selectedYear = Calendar.getInstance().get(Calendar.YEAR).coerceAtLeast(2019)

    private fun canEditAnyGlobalSummaryField(): Boolean {
        val fields = currentUser.permissions.editableFields
        // Editing needs the summary-tab permission and at least one editable summary field; either
        // alone gives false.
        return currentUser.permissions.installationSheetTabs.canEditSummary() && (
            fields.code || fields.name || fields.sector || fields.address ||
                fields.postalCode || fields.city || fields.accessInfo || fields.observationPda ||
                fields.accesBatiment || fields.digicode
            )
    }

    private fun buildSaveModeText(): String {
        if (!canEditAnySummaryField()) return getString(R.string.installations_no_editable_fields)
        return if (currentUser.permissions.autoApproveGlobalChanges) {
            getString(R.string.installations_save_auto_mode)
        } else {
            getString(R.string.installations_save_admin_mode)
        }
    }

    private fun modeLabel(mode: InstallationFilterMode): String = when (mode) {
        InstallationFilterMode.NONE -> getString(R.string.filter_none)
        InstallationFilterMode.SECTOR -> getString(R.string.filter_sector)
        InstallationFilterMode.CITY -> getString(R.string.filter_city)
        InstallationFilterMode.HAS_NOTE -> getString(R.string.filter_has_note)
        InstallationFilterMode.NO_NOTE -> getString(R.string.filter_no_note)
        InstallationFilterMode.TECHNICIAN -> getString(R.string.filter_technician)
    }

    private fun updateReportYearLabel() {
        binding.reportYearText.text = selectedYear.toString()
        // At 2019 the user cannot step back further.
        binding.reportPrevYearButton.isEnabled = selectedYear > 2019
    }

    internal fun setLoading(loading: Boolean) {
        // INVISIBLE keeps the indicator's layout space, so showing it does not shift the screen.
        binding.loadingIndicator.visibility = if (loading) View.VISIBLE else View.INVISIBLE
    }

    private fun showError(message: String?) {
        // A null, empty or blank message hides the row; the text is cleared either way.
        binding.errorRow.isVisible = !message.isNullOrBlank()
        binding.errorText.text = message.orEmpty()
    }

    internal fun handleCommonApiError(message: String): Boolean {
        return when {
            // This is a substring test, so any message containing "401" counts, and it wins over
            // "403" when both appear. Returns true when handled so the caller can skip its own
            // error display.
            message.contains("401") -> {
                Toast.makeText(this, getString(R.string.session_expired), Toast.LENGTH_LONG).show()
                authRepository.logout()
                // The login screen starts before finish() so the user is not left without an
                // activity.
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

    private fun simpleAdapter(labels: List<String>): ArrayAdapter<String> {
        return ArrayAdapter(this, android.R.layout.simple_spinner_item, labels).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
    }

    private fun sameText(first: String?, second: String?): Boolean {
        // Comparison trims and ignores case; null, empty and whitespace-only values all count as
        // equal.
        return first.orEmpty().trim().equals(second.orEmpty().trim(), ignoreCase = true) ||
            (first.orEmpty().trim().isBlank() && second.orEmpty().trim().isBlank())
    }

    private data class SheetRow(val label: String, val value: String)

    private data class TheoreticalFixedInputTag(
        val visitIndex: Int,
        val kind: String,
        val originalValue: String
    )

    companion object {
        fun intent(activity: AppCompatActivity, tab: String): Intent {
            val intent = Intent(activity, InstallationsActivity::class.java)
            intent.putExtra("initial_tab", tab)
            return intent
        }

        // Matches a tab by its key or its report category, ignoring case; falls back to the sheet tab.
        private fun tabFromKey(raw: String?): ModuleTab {
            val value = raw.orEmpty().trim()
            // The first match in declaration order wins, so "all" gives ALL_REPORTS and "sheet"
            // gives SHEET.
            return ModuleTab.values().firstOrNull {
                it.key.equals(value, ignoreCase = true) || (it.category ?: "").equals(value, ignoreCase = true)
            } ?: ModuleTab.SHEET
        }
    }
}
