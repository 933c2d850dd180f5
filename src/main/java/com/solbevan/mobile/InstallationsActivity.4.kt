package com.solbevan.mobile

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.solbevan.mobile.data.repository.InstallationRepository
import com.solbevan.mobile.databinding.ActivityInstallationsBinding
import com.solbevan.mobile.databinding.DialogEditInstallationBinding
import com.solbevan.mobile.domain.model.InstallationListItem
import com.solbevan.mobile.domain.model.InstallationSortOption
import com.solbevan.mobile.presentation.home.InstallationAdapter
import kotlinx.coroutines.launch

class InstallationsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityInstallationsBinding
    private lateinit var installationRepository: InstallationRepository
    private lateinit var installationAdapter: InstallationAdapter
    private var selectedInstallation: InstallationListItem? = null
    private var compactSheetDetailVisible: Boolean = false
    private var sheetBinding: DialogEditInstallationBinding? = null
    private var selectedTab: ModuleTab = ModuleTab.SHEET
    private var latestItems: List<InstallationListItem> = emptyList()

    private enum class InstallationSheetTab {
        SUMMARY,
        LOCALIZATION,
        TECHNICAL,
        MAINTENANCE,
        INTERVENTION
    }

    private var selectedInstallationSheetTab: InstallationSheetTab = InstallationSheetTab.SUMMARY


    private fun updateTabButtons() {
        val tabs = listOf(
            ModuleTab.SHEET to binding.tabSheetButton,
            ModuleTab.INTERVENTION to binding.tabInterventionButton,
            ModuleTab.MAINTENANCE to binding.tabMaintenanceButton,
            ModuleTab.ISOLATED to binding.tabIsolatedButton,
            ModuleTab.SAFETY_STUDY to binding.tabSafetyStudyButton,
            ModuleTab.WORK_ORDER to binding.tabWorkOrderButton,
            ModuleTab.MATERIALS to binding.tabMaterialsButton,
            ModuleTab.ALL_REPORTS to binding.tabAllReportsButton
        )
        // The current tab's button is disabled; every other button stays enabled.
        tabs.forEach { (tab, button) ->
            button.isEnabled = tab != selectedTab
        }
    }

    private fun refreshList() {
        lifecycleScope.launch { refreshListInternal() }
    }

    private suspend fun refreshListInternal() {
        setLoading(true)
        showError(null)
        try {
            val search = binding.searchInput.text?.toString().orEmpty()
            // A spinner position outside the enum range, such as -1 when nothing is selected,
            // falls back to sorting by CODE.
            val sort = InstallationSortOption.entries.getOrElse(binding.sortSpinner.selectedItemPosition) {
                InstallationSortOption.CODE
            }
            // Show cached data first, then replace it with the fresh result.
            val cached = installationRepository.getCachedInstallations(search, sort)
            if (cached != null) {
                latestItems = cached.data
                // Filter choices are rebuilt from latestItems before the filter is applied.
                refreshFilterValueSpinner()
                applyCurrentFilter()
            }
            val result = installationRepository.getInstallations(search, sort)
            latestItems = result.data
            refreshFilterValueSpinner()
            applyCurrentFilter()
            // The offline notice reuses the error banner, so a fresh result must clear it.
            if (result.fromCache) {
                showError(getString(R.string.offline_cache_installations_active))
            } else {
                showError(null)
            }
        } catch (e: Exception) {
            // Only messages that handleCommonApiError does not handle reach the banner; a blank
            // message is shown as "-".
            if (!handleCommonApiError(e.message.orEmpty())) {
                showError(getString(R.string.server_unreachable, e.message.orEmpty().ifBlank { "-" }))
            }
        } finally {
            // Loading is cleared on success and on failure alike.
            setLoading(false)
        }
    }

    private fun openInstallationSheet(item: InstallationListItem) {
        // Reopening the same installation keeps the sheet tab the user was on; only switching to a
        // different installation resets it to SUMMARY.
        if (selectedInstallation?.id != item.id) {
            selectedInstallationSheetTab = InstallationSheetTab.SUMMARY
        }
        showTab(ModuleTab.SHEET)
        installationAdapter.setSelectedInstallation(item.id)
        selectedInstallation = item
        if (!twoPaneMode) {
            compactSheetDetailVisible = true
        }
        // Bind the list item right away so the sheet has content while the full record loads.
        bindSheet(item)
        updatePanePresentation()
        lifecycleScope.launch {
            setLoading(true)
            showError(null)
            try {
                val result = installationRepository.getInstallationById(item.id)
                // A null detail result keeps the list item rather than clearing the sheet.
                val details = result.data ?: item
                selectedInstallation = details
                bindSheet(details)
                if (result.fromCache) {
                    sheetBinding?.dataSourceText?.setText(getString(R.string.installation_local_data_indicator))
                }
                updatePanePresentation()
            } catch (e: Exception) {
                if (!handleCommonApiError(e.message.orEmpty())) {
                    // Fall back to the list item and mark the sheet as local data.
                    selectedInstallation = item
                    bindSheet(item)
                    sheetBinding?.dataSourceText?.setText(getString(R.string.installation_local_data_indicator))
                    updatePanePresentation()
                    showError(getString(R.string.server_unreachable, e.message.orEmpty().ifBlank { "-" }))
                }
            } finally {
                setLoading(false)
            }
        }
    }

}
