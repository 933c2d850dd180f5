package com.solbevan.mobile

import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.solbevan.mobile.data.repository.InstallationRepository
import com.solbevan.mobile.databinding.ActivityInstallationsBinding
import com.solbevan.mobile.databinding.DialogEditInstallationBinding
import com.solbevan.mobile.domain.model.AppUser
import com.solbevan.mobile.domain.model.InstallationFilterMode
import com.solbevan.mobile.domain.model.InstallationListItem
import com.solbevan.mobile.domain.model.InstallationMaintenanceTheoreticalPlan
import com.solbevan.mobile.presentation.home.InstallationAdapter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Lists installations with an in-memory filter and an edit sheet whose maintenance section loads
 * its plan asynchronously.
 */
class InstallationsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityInstallationsBinding

    private lateinit var installationAdapter: InstallationAdapter

    private lateinit var currentUser: AppUser

    private lateinit var installationRepository: InstallationRepository

    private var selectedInstallation: InstallationListItem? = null
    private var sheetBinding: DialogEditInstallationBinding? = null

    private var latestItems: List<InstallationListItem> = emptyList()

    private var selectedFilterMode: InstallationFilterMode = InstallationFilterMode.NONE

    private var selectedFilterValue: String = ""

    private fun applyCurrentFilter() {
        val filtered = when (selectedFilterMode) {
            InstallationFilterMode.NONE -> latestItems
            InstallationFilterMode.TECHNICIAN -> latestItems
            // A note made only of whitespace counts as no note, and NO_NOTE below uses the same
            // rule, so the two modes split the list with no overlap.
            InstallationFilterMode.HAS_NOTE -> latestItems.filter { it.personalNote.trim().isNotEmpty() }
            InstallationFilterMode.NO_NOTE -> latestItems.filter { it.personalNote.trim().isEmpty() }
            InstallationFilterMode.CITY ->
                if (selectedFilterValue.isBlank()) {
                    latestItems
                } else {
                    // Only the item's city is trimmed. The filter value is compared as stored,
                    // ignoring case.
                    latestItems.filter { it.city.trim().equals(selectedFilterValue, ignoreCase = true) }
                }

            InstallationFilterMode.SECTOR ->
                if (selectedFilterValue.isBlank()) {
                    latestItems
                } else {
                    latestItems.filter { it.sector.trim().equals(selectedFilterValue, ignoreCase = true) }
                }
        }

        installationAdapter.submitList(filtered)
        // The selection is set again after every submit so the highlight stays on the open
        // installation when the filter changes.
        installationAdapter.setSelectedInstallation(selectedInstallation?.id)
        binding.emptyText.visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE
        updateFilterCounter(filteredCount = filtered.size, totalCount = latestItems.size)
    }

    private fun updateFilterCounter(filteredCount: Int, totalCount: Int) {
        // Any mode other than NONE shows "filtered of total", even CITY or SECTOR with a blank
        // value. For example, 10 items with no city chosen show 10 of 10.
        binding.filterCounterText.text = if (selectedFilterMode != InstallationFilterMode.NONE) {
            getString(R.string.filter_counter_active, filteredCount, totalCount)
        } else {
            getString(R.string.filter_counter_total, totalCount)
        }
    }

    private fun bindMaintenanceReadOnlyFields(
        dialogBinding: DialogEditInstallationBinding,
        item: InstallationListItem
    ) {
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

        bindSheetRows(dialogBinding.summaryReadonlyContainer, buildSummaryReadonlyRows(item))
        bindSheetRows(dialogBinding.maintenanceDetailsContainer, buildMaintenanceDetailRows(item))
    }

    private fun bindMaintenanceProfileEditor(
        dialogBinding: DialogEditInstallationBinding,
        item: InstallationListItem
    ) {
        val canEdit = currentUser.permissions.installationSheetTabs.canEditMaintenance()
        dialogBinding.maintenanceProfileEditorContainer.visibility =
            if (canEdit) View.VISIBLE else View.GONE
        // Without permission the editor stays hidden and no save listener is attached.
        if (!canEdit) return

        dialogBinding.maintenanceContractStatusInput.setText(item.maintenanceContractStatus)
        dialogBinding.maintenanceContractTypeInput.setText(item.maintenanceContractType)
        // When the raw date is blank, the display label is shown instead. The start mode below
        // uses the same fallback.
        dialogBinding.maintenanceContractStartDateInput.setText(item.maintenanceContractStartDate.ifBlank { item.maintenanceContractStartDateLabel })

        val startModeLabels = listOf(
            getString(R.string.installation_maintenance_profile_start_mode_new),
            getString(R.string.installation_maintenance_profile_start_mode_takeover)
        )
        dialogBinding.maintenanceStartModeSpinner.adapter = simpleAdapter(startModeLabels)
        val normalizedStartMode = normalizeMaintenanceStartMode(item.maintenanceStartMode.ifBlank { item.maintenanceStartModeLabel })
        // Position 1 must match the "takeover" label's place in startModeLabels, and saving reads
        // it back the same way. Passing false selects without animation.
        dialogBinding.maintenanceStartModeSpinner.setSelection(
            if (normalizedStartMode == "takeover") 1 else 0,
            false
        )

        // A null value counts as active, so only an explicit false unchecks the switch.
        dialogBinding.maintenanceContractActiveSwitch.isChecked = item.maintenanceContractActive != false
        dialogBinding.maintenanceProfileSaveButton.isEnabled = true
        dialogBinding.maintenanceProfileSaveButton.setOnClickListener {
            saveMaintenanceProfile(dialogBinding, item)
        }
    }

    private fun saveMaintenanceProfile(
        dialogBinding: DialogEditInstallationBinding,
        item: InstallationListItem
    ) {
        // Permission is checked again on save, not only when the editor is bound.
        if (!currentUser.permissions.installationSheetTabs.canEditMaintenance()) {
            Toast.makeText(this, getString(R.string.field_locked_by_policy), Toast.LENGTH_LONG).show()
            return
        }
        // A date rejected with IllegalArgumentException shows that message and stops before any
        // repository call.
        val normalizedDate = try {
            normalizeMaintenanceProfileDate(dialogBinding.maintenanceContractStartDateInput.text?.toString().orEmpty())
        } catch (exception: IllegalArgumentException) {
            Toast.makeText(this, exception.message.orEmpty(), Toast.LENGTH_LONG).show()
            return
        }
        val startMode = if (dialogBinding.maintenanceStartModeSpinner.selectedItemPosition == 1) "takeover" else "new"
        lifecycleScope.launch {
            // The button stays disabled while the request runs to block double submits. The
            // finally block turns it back on after success or failure.
            dialogBinding.maintenanceProfileSaveButton.isEnabled = false
            try {
                installationRepository.updateMaintenanceProfile(
                    item.id,
                    dialogBinding.maintenanceContractStatusInput.text?.toString().orEmpty().trim(),
                    dialogBinding.maintenanceContractTypeInput.text?.toString().orEmpty().trim(),
                    normalizedDate,
                    startMode,
                    dialogBinding.maintenanceContractActiveSwitch.isChecked
                )
            } catch (exception: Exception) {
                // Cancellation is rethrown so that leaving the screen cancels the coroutine
                // instead of showing a toast.
                if (exception is CancellationException) throw exception
                Toast.makeText(this@InstallationsActivity, exception.message.orEmpty(), Toast.LENGTH_LONG).show()
            } finally {
                dialogBinding.maintenanceProfileSaveButton.isEnabled = true
            }
        }
    }

    private fun loadMaintenanceTheoreticalFixedDates(
        dialogBinding: DialogEditInstallationBinding,
        item: InstallationListItem
    ) {
        lifecycleScope.launch {
            try {
                val plan = installationRepository.getMaintenanceTheoreticalPlan(
                    installationId = item.id,
                    referenceYear = currentTheoreticalReferenceYear()
                )
                // Drop the result if the sheet was closed or switched to another installation meanwhile.
                if (selectedInstallation?.id != item.id || sheetBinding != dialogBinding) return@launch
                // The fetched plan is stored on the current selection, so a later rebind of this
                // sheet can show it without another load.
                selectedInstallation = selectedInstallation?.copy(maintenanceTheoreticalPlan = plan) ?: item
                bindMaintenanceTheoreticalFixedFields(
                    dialogBinding = dialogBinding,
                    item = item,
                    plan = plan,
                    loading = false
                )
            } catch (exception: Exception) {
                if (exception is CancellationException) throw exception
                // The same staleness check applies on failure. The sheet then falls back to the
                // plan already on the item, which may be null.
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

    private fun bindMaintenanceTheoreticalFixedFields(
        dialogBinding: DialogEditInstallationBinding,
        item: InstallationListItem,
        plan: InstallationMaintenanceTheoreticalPlan?,
        loading: Boolean
    ) {
        val container = dialogBinding.theoreticalFixedDatesContainer
        // Views are cleared first because this runs more than once per sheet, with loading and
        // then with a result, and rows would otherwise pile up.
        container.removeAllViews()
        val rows = maintenanceTheoreticalFixedRows(item, plan)
        val canEdit = currentUser.permissions.installationSheetTabs.canEditMaintenance()
        dialogBinding.theoreticalFixedDatesTitleText.visibility = View.VISIBLE
        dialogBinding.theoreticalFixedDatesSaveButton.visibility =
            if (rows.isEmpty() || !canEdit) View.GONE else View.VISIBLE
        // Saving stays disabled during a load so edits cannot be sent while rows may still be
        // replaced.
        dialogBinding.theoreticalFixedDatesSaveButton.isEnabled = rows.isNotEmpty() && canEdit && !loading
        dialogBinding.theoreticalFixedDatesSaveButton.setOnClickListener {
            saveMaintenanceTheoreticalFixedDates(dialogBinding, item)
        }

        // The loading text only shows when there is no plan yet. With a plan, its rows are shown
        // while a refresh runs.
        if (loading && plan == null) {
            addSheetTextLine(container, getString(R.string.installation_theoretical_fixed_dates_loading), 0)
            return
        }

        if (rows.isEmpty()) {
            addSheetTextLine(container, getString(R.string.installation_theoretical_fixed_dates_empty), 0)
            return
        }

        rows.forEachIndexed { index, row ->
            addMaintenanceTheoreticalFixedInputRow(
                container = container,
                row = row,
                enabled = canEdit,
                topMarginDp = if (index == 0) 0 else 8
            )
        }
    }

}
