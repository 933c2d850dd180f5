/*
 * Holds one immutable snapshot of the maintenance view: progress flags, permission and
 * section-visibility flags, technician and manual-table data, configuration, and run history with
 * the selected run's log.
 */
package com.solbevan.mobile.presentation.maintenance

import com.solbevan.mobile.domain.model.MaintenanceConfig
import com.solbevan.mobile.domain.model.MaintenanceManualRow
import com.solbevan.mobile.domain.model.MaintenanceRunItem
import com.solbevan.mobile.domain.model.MaintenanceTechnician

/**
 * Every field has a default, so MaintenanceUiState() is a complete starting state. isLoading and
 * moduleVisible start true, every other flag starts false, lists start empty except manualColumns,
 * which holds only TECHNICIAN, and the three selectedRun strings start empty. All fields are val,
 * so a change means building a new instance, usually with copy.
 */
data class MaintenanceUiState(
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val isSavingAuto: Boolean = false,
    val isSavingConfig: Boolean = false,
    val isSyncingBinsa: Boolean = false,
    val isRunningNow: Boolean = false,
    val moduleVisible: Boolean = true,
    val errorMessage: String? = null,
    val description: String = "",
    val canManageTechnicians: Boolean = false,
    val canManageConfig: Boolean = false,
    val canSyncBinsa: Boolean = false,
    val canRunNow: Boolean = false,
    val canViewRuns: Boolean = false,
    val autoSectionVisible: Boolean = false,
    val manualSectionVisible: Boolean = false,
    val configSectionVisible: Boolean = false,
    val runSectionVisible: Boolean = false,
    val runsSectionVisible: Boolean = false,
    val autoTechnicians: List<MaintenanceTechnician> = emptyList(),
    val manualRows: List<MaintenanceManualRow> = emptyList(),
    val manualColumns: List<ManualTableColumn> = listOf(ManualTableColumn.TECHNICIAN),
    val manualCanEditTechnician: Boolean = false,
    val manualAllowedTechnicians: List<String> = emptyList(),
    val manualTechnicianOptions: List<String> = emptyList(),
    val manualAllowListActive: Boolean = false,
    val config: MaintenanceConfig = MaintenanceConfig(),
    val runs: List<MaintenanceRunItem> = emptyList(),
    val selectedRunId: String = "",
    val selectedRunLog: String = "",
    val selectedRunLabel: String = ""
)
