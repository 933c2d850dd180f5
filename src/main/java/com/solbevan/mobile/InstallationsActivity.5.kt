package com.solbevan.mobile

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.solbevan.mobile.databinding.ActivityInstallationsBinding
import com.solbevan.mobile.databinding.DialogEditInstallationBinding
import com.solbevan.mobile.domain.model.InstallationListItem
import com.solbevan.mobile.presentation.shared.BinsaPlaceholderCleaner
import com.solbevan.mobile.presentation.shared.InstallationNavigationLauncher
import com.solbevan.mobile.presentation.shared.toInstallationLocationTarget

class InstallationsActivity : AppCompatActivity() {
    private enum class InstallationSheetTab {
        SUMMARY,
        LOCALIZATION,
        TECHNICAL,
        MAINTENANCE,
        INTERVENTION
    }

    private lateinit var binding: ActivityInstallationsBinding
    private var selectedReportInstallationId: Long? = null
    private var sheetBinding: DialogEditInstallationBinding? = null
    private var selectedTab: ModuleTab = ModuleTab.SHEET
    private var selectedInstallationSheetTab: InstallationSheetTab = InstallationSheetTab.SUMMARY
    private var reportFiltersVisible = true

    private fun bindSheet(item: InstallationListItem) {
        binding.sheetPlaceholderText.isVisible = false
        binding.sheetContent.isVisible = true
        // Only the non-blank parts are joined. Code "A12" with a blank name gives "A12"; if both
        // are blank, the submenu title is used.
        binding.sheetTitleText.text = listOf(item.code, item.name)
            .filter { it.isNotBlank() }
            .joinToString(" - ")
            .ifBlank { getString(R.string.installations_submenu_sheet) }

        // A fresh editor is inflated for each item, and the old one is removed before the new one
        // is attached, so the host only ever holds one sheet.
        val sheetEditorBinding = DialogEditInstallationBinding.inflate(layoutInflater, binding.sheetEditorHost, false)
        binding.sheetEditorHost.removeAllViews()
        binding.sheetEditorHost.addView(sheetEditorBinding.root)
        // Tab clicks go through this field, so it must point at the editor that was just attached.
        // Otherwise panels of a discarded view would be toggled.
        sheetBinding = sheetEditorBinding

        sheetEditorBinding.apply {
            codeInput.setText(item.code)
            nameInput.setText(item.name)
            sectorInput.setText(item.sector)
            addressInput.setText(item.address)
            postalCodeInput.setText(item.postalCode)
            cityInput.setText(item.city)
            // Only these four fields go through BinsaPlaceholderCleaner. The others are shown as
            // stored.
            accessInfoInput.setText(BinsaPlaceholderCleaner.sanitize(item.accessInfo))
            observationPdaInput.setText(BinsaPlaceholderCleaner.sanitize(item.observationPda))
            accesBatimentInput.setText(BinsaPlaceholderCleaner.sanitize(item.accesBatiment))
            digicodeInput.setText(BinsaPlaceholderCleaner.sanitize(item.digicode))
            personalNoteInput.setText(item.personalNote)
            dataSourceText.text = getString(R.string.installation_data_source_label)
            technicalDataButton.setOnClickListener { openTechnicalData(item.id) }
        }

        bindLocalizationFields(sheetEditorBinding, item)
        bindMaintenanceReadOnlyFields(sheetEditorBinding, item)
        bindMaintenanceProfileEditor(sheetEditorBinding, item)
        // This first shows the item's own plan in a loading state, before the fixed dates are
        // loaded.
        bindMaintenanceTheoreticalFixedFields(sheetEditorBinding, item, item.maintenanceTheoreticalPlan, loading = true)
        loadMaintenanceTheoreticalFixedDates(sheetEditorBinding, item)
        bindRelatedReadOnlyFields(sheetEditorBinding, item)
        loadSheetTechnicalContext(sheetEditorBinding, item)
        applyFieldPermissions(sheetEditorBinding, item)
        setupInstallationSheetTabs(sheetEditorBinding)
        // This applies the stored tab rather than resetting to SUMMARY, so the tab chosen for the
        // previous item stays open when another item is bound.
        applyInstallationSheetTab(sheetEditorBinding)
        updateSheetSaveButtonState()
        binding.saveStateText.text = buildSaveModeText()
    }

    private fun setupInstallationSheetTabs(editorBinding: DialogEditInstallationBinding) {
        editorBinding.apply {
            sheetTabSummaryButton.setOnClickListener { selectInstallationSheetTab(InstallationSheetTab.SUMMARY) }
            sheetTabLocalizationButton.setOnClickListener { selectInstallationSheetTab(InstallationSheetTab.LOCALIZATION) }
            sheetTabTechnicalButton.setOnClickListener { selectInstallationSheetTab(InstallationSheetTab.TECHNICAL) }
            sheetTabMaintenanceButton.setOnClickListener { selectInstallationSheetTab(InstallationSheetTab.MAINTENANCE) }
            sheetTabInterventionButton.setOnClickListener { selectInstallationSheetTab(InstallationSheetTab.INTERVENTION) }
        }
    }

    private fun selectInstallationSheetTab(tab: InstallationSheetTab) {
        selectedInstallationSheetTab = tab
        // Before the first bind there is no editor yet. The choice is only stored and takes effect
        // in the next bindSheet.
        sheetBinding?.let { applyInstallationSheetTab(it) }
    }

    private fun applyInstallationSheetTab(editorBinding: DialogEditInstallationBinding) {
        listOf(
            Triple(InstallationSheetTab.SUMMARY, editorBinding.sheetTabSummaryButton, editorBinding.sheetSummaryPanel),
            Triple(InstallationSheetTab.LOCALIZATION, editorBinding.sheetTabLocalizationButton, editorBinding.sheetLocalizationPanel),
            Triple(InstallationSheetTab.TECHNICAL, editorBinding.sheetTabTechnicalButton, editorBinding.sheetTechnicalPanel),
            Triple(InstallationSheetTab.MAINTENANCE, editorBinding.sheetTabMaintenanceButton, editorBinding.sheetMaintenancePanel),
            Triple(InstallationSheetTab.INTERVENTION, editorBinding.sheetTabInterventionButton, editorBinding.sheetInterventionPanel)
        ).forEach { (tab, button, panel) ->
            val selected = tab == selectedInstallationSheetTab
            button.isChecked = selected
            // The active tab's button is disabled, so clicking it again does nothing.
            button.isEnabled = !selected
            panel.isVisible = selected
        }
        // Save state and save button are only shown on the summary tab.
        val showSaveControls = selectedInstallationSheetTab == InstallationSheetTab.SUMMARY
        binding.saveStateText.isVisible = showSaveControls
        binding.sheetSaveButton.isVisible = showSaveControls
        // The save button's visibility has just changed, so its enabled state is recomputed here.
        updateSheetSaveButtonState()
    }

    private fun openTechnicalData(installationId: Long) {
        // Ids of zero or below never open the technical data screen.
        if (installationId <= 0L) return
        startActivity(TechnicalDataActivity.intent(this, installationId))
    }

    private fun bindLocalizationFields(editorBinding: DialogEditInstallationBinding, item: InstallationListItem) {
        val target = item.toInstallationLocationTarget()
        editorBinding.localizationCoordinatesText.text = target.coordinatesDisplayText()
        // The branch order sets priority: valid coordinates first, then the server Maps link, then
        // the address query.
        editorBinding.localizationFallbackText.text = when {
            target.hasValidCoordinates -> getString(R.string.installation_data_source_label)
            target.usableMapsUrl.isNotBlank() -> "Lien Maps serveur Acme disponible"
            target.addressQuery.isNotBlank() -> "Fallback adresse: " + target.addressQuery
            else -> getString(R.string.installation_location_unavailable)
        }
        bindSheetRows(
            editorBinding.localizationMetadataContainer,
            listOf(
                SheetRow(getString(R.string.installation_coordinates_label), target.coordinatesDisplayText()),
                SheetRow(getString(R.string.installation_maps_source_label), item.mapsSource),
                SheetRow(getString(R.string.installation_geolocation_source_label), item.geolocationSource),
                SheetRow(getString(R.string.installation_geolocation_synced_at_label), displayDateOrRaw(item.geolocationSyncedAt))
            )
        )
        editorBinding.localizationButton.text = getString(
            if (target.isUsable) R.string.installation_location_button else R.string.installation_location_unavailable
        )
        // While the target is unusable the button is disabled, so the click listener below cannot
        // fire.
        editorBinding.localizationButton.isEnabled = target.isUsable
        editorBinding.localizationButton.setOnClickListener {
            InstallationNavigationLauncher.open(this, target)
        }
    }

    private fun updateReportTechnicalDataButton() {
        binding.reportTechnicalDataButton.isVisible =
            selectedTab.isReport() && (selectedReportInstallationId ?: 0L) > 0L
    }

    private fun applyReportFiltersVisibility() {
        binding.reportFiltersContainer.isVisible = reportFiltersVisible
        binding.reportFiltersToggleButton.text = getString(
            if (reportFiltersVisible) R.string.reports_filters_hide else R.string.reports_filters_show
        )
    }
}
