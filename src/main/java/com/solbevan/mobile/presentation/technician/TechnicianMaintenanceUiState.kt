/*
 * Immutable state for the technician maintenance screen: loading, refresh and error flags, the
 * menu permissions, the search mode, tab, date filter and query, the installation and
 * completed-maintenance lists, and the multi-selection. Every copy carries all of these fields
 * together. The getters below re-derive access and batch eligibility from the permissions and the
 * selection on each read.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.MaintenanceDateFilter
import com.solbevan.mobile.domain.model.MaintenanceDoneItem
import com.solbevan.mobile.domain.model.MaintenanceInstallation
import com.solbevan.mobile.domain.model.MaintenanceListTab
import com.solbevan.mobile.domain.model.MaintenanceSearchMode
import com.solbevan.mobile.domain.model.TechnicianMenuOptions

/**
 * Source lists (local, external, completed) sit beside their visible lists. Completed-maintenance
 * loading has its own loaded, loading and error fields, separate from the screen-wide ones.
 */
data class TechnicianMaintenanceUiState(
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isForbidden: Boolean = false,
    val errorMessage: String? = null,
    val successMessage: String? = null,
    val technicianMenuOptions: TechnicianMenuOptions = TechnicianMenuOptions.noAccess(),
    val searchMode: MaintenanceSearchMode = MaintenanceSearchMode.LOCAL,
    val selectedTab: MaintenanceListTab = MaintenanceListTab.TODO,
    val selectedDateFilter: MaintenanceDateFilter = MaintenanceDateFilter.ALL,
    val searchQuery: String = "",
    val localInstallations: List<MaintenanceInstallation> = emptyList(),
    val externalInstallations: List<MaintenanceInstallation> = emptyList(),
    val visibleInstallations: List<MaintenanceInstallation> = emptyList(),
    val todoCount: Int = 0,
    val doneMaintenances: List<MaintenanceDoneItem> = emptyList(),
    val visibleDoneMaintenances: List<MaintenanceDoneItem> = emptyList(),
    val doneMaintenancesLoaded: Boolean = false,
    val doneMaintenancesLoading: Boolean = false,
    val doneMaintenancesError: String? = null,
    val selectedInstallationIds: Set<Long> = emptySet(),
    val isMultiSelectionMode: Boolean = false,
    val lastExternalQuery: String = "",
    val technicianIdentifiers: List<String> = emptyList()
) {
    val canAccess: Boolean
        get() = technicianMenuOptions.canAccessMaintenanceMenu()

    val canViewTodo: Boolean
        get() = technicianMenuOptions.maintenance.access && technicianMenuOptions.maintenance.todo

    /**
     * Same rule as canViewTodo, applied to the history flag.
     */
    val canViewHistory: Boolean
        get() = technicianMenuOptions.maintenance.access && technicianMenuOptions.maintenance.history

    /**
     * Combines search mode, tab and the multiMaintenance permission through
     * TechnicianMaintenanceListLogic.
     */
    val canUseMultiMaintenance: Boolean
        get() = TechnicianMaintenanceListLogic.canUseMultiMaintenance(
            searchMode,
            selectedTab,
            technicianMenuOptions.maintenance.multiMaintenance
        )

    /**
     * Needs more than one selected id: one selection gives false, two give true if
     * multi-maintenance is allowed.
     */
    val canOpenBatch: Boolean
        get() = canUseMultiMaintenance && selectedInstallationIds.size > 1
}
