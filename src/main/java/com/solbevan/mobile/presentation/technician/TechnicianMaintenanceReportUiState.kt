/*
 * Holds one immutable snapshot of the technician maintenance report screen: load and submit flags,
 * report and batch installation ids, the draft payload and editable fields, material entry inputs,
 * photo status and opening alerts. The derived properties are recomputed from these fields on
 * every read, so a state copied with new values stays consistent.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.MaintenanceDraftFields
import com.solbevan.mobile.domain.model.MaintenanceDraftPayload
import com.solbevan.mobile.domain.model.MaintenanceMaterialArticleOption
import com.solbevan.mobile.domain.model.MaintenanceOpeningAlert
import com.solbevan.mobile.domain.model.MaintenanceReportTab

data class TechnicianMaintenanceReportUiState(
    val isLoading: Boolean = true,
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
    val readOnly: Boolean = false,
    val source: String = "local",
    val externalAccess: Boolean = false,
    val installationId: Long = 0L,
    val historyEventId: String = "",
    val historyReportId: String = "",
    val templateInstallationId: Long = 0L,
    val batchInstallationIds: List<Long> = emptyList(),
    val activeBatchInstallationId: Long = 0L,
    val batchDrafts: Map<Long, MaintenanceBatchInstallationDraftUiState> = emptyMap(),
    val selectedTab: MaintenanceReportTab = MaintenanceReportTab.INFO,
    val draftPayload: MaintenanceDraftPayload? = null,
    val fields: MaintenanceDraftFields = MaintenanceDraftFields(),
    val metrics: MaintenanceComputedMetrics = MaintenanceComputedMetrics(),
    val stockMaterialArticleOptions: List<MaintenanceMaterialArticleOption> = emptyList(),
    val materialArticle: String = "",
    val materialLabel: String = "",
    val materialQuantity: String = "1",
    val materialArticleOptionsLoading: Boolean = false,
    val pendingMaterialScanLineId: String? = null,
    val photoBusy: Boolean = false,
    val photoStatusText: String = "",
    val openingAlerts: List<MaintenanceOpeningAlert> = emptyList(),
    val openingAlertsLoading: Boolean = false,
    val openingAlertsAcknowledged: Boolean = true,
    val batchProgress: MaintenanceBatchProgressUiState = MaintenanceBatchProgressUiState(),
) {
    // With no draft payload, the warnings list is empty.
    val warnings: List<String> get() = draftPayload?.warnings.orEmpty()

    // Merges the payload context's article options with the stock options on each read; a missing
    // payload gives an empty first list.
    val materialArticleOptions: List<MaintenanceMaterialArticleOption>
        get() = TechnicianMaintenanceReportLogic.mergeMaterialArticleOptions(
            draftPayload?.context?.articleOptions.orEmpty(),
            stockMaterialArticleOptions,
        )

    // Zero or one installation id means single mode; two or more means batch mode.
    val isBatchMode: Boolean get() = batchInstallationIds.size > 1

    // Null when the active id has no draft, as with the default 0L and an empty map.
    val activeBatchDraft: MaintenanceBatchInstallationDraftUiState?
        get() = batchDrafts[activeBatchInstallationId]

    // Read-only mode, loading, submitting, a busy photo step or visible batch progress each block
    // submission.
    val canSubmit: Boolean get() = !readOnly && !isLoading && !isSubmitting && !photoBusy && !batchProgress.visible

    // Alerts default to acknowledged, so they show only once the flag is false and at least one
    // alert exists.
    val shouldShowOpeningAlerts: Boolean
        get() = openingAlerts.isNotEmpty() && !openingAlertsAcknowledged
}
