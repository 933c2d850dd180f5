/*
 * Holds a single snapshot of the technician work-order screen: the pending and history lists, the
 * open detail with its report draft, the create panel's inputs and options, material entry fields,
 * photo progress and user messages. The computed getters at the end derive permissions from the
 * menu's work-order flags, pick the list that matches the selected tab, and decide whether a
 * report can be submitted.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.InstallationListItem
import com.solbevan.mobile.domain.model.MaintenanceMaterialArticleOption
import com.solbevan.mobile.domain.model.TechnicianMenuOptions
import com.solbevan.mobile.domain.model.TechnicianWorkOrderCreateOptions
import com.solbevan.mobile.domain.model.TechnicianWorkOrderDetail
import com.solbevan.mobile.domain.model.TechnicianWorkOrderListItem
import com.solbevan.mobile.domain.model.TechnicianWorkOrderReportDraft
import com.solbevan.mobile.domain.model.TechnicianWorkOrderTab

/**
 * Every field has a default, so a fresh instance holds empty lists, no detail and 0L ids; the
 * material quantity is kept as text and starts at "1".
 */
data class TechnicianWorkOrderUiState(
    val forbidden: Boolean = false,
    val menu: TechnicianMenuOptions = TechnicianMenuOptions.noAccess(),
    val selectedTab: TechnicianWorkOrderTab = TechnicianWorkOrderTab.PENDING,
    val pendingWorkOrders: List<TechnicianWorkOrderListItem> = emptyList(),
    val historyWorkOrders: List<TechnicianWorkOrderListItem> = emptyList(),
    val pendingLoaded: Boolean = false,
    val historyLoaded: Boolean = false,
    val loadingList: Boolean = false,
    val refreshing: Boolean = false,
    val listErrorMessage: String? = null,
    val selectedDetailId: Long = 0L,
    val selectedDetail: TechnicianWorkOrderDetail? = null,
    val loadingDetail: Boolean = false,
    val detailErrorMessage: String? = null,
    val reportDraft: TechnicianWorkOrderReportDraft = TechnicianWorkOrderReportDraft(),
    val reportSubmitting: Boolean = false,
    val showCreatePanel: Boolean = false,
    val createOptions: TechnicianWorkOrderCreateOptions = TechnicianWorkOrderCreateOptions(),
    val createOptionsLoaded: Boolean = false,
    val createQuery: String = "",
    val createReason: String = "",
    val createContactName: String = "",
    val createClientContact: String = "",
    val createAssignedOperatorId: Long = 0L,
    val createInstallations: List<InstallationListItem> = emptyList(),
    val filteredCreateInstallations: List<InstallationListItem> = emptyList(),
    val createLoading: Boolean = false,
    val createSubmittingInstallationId: Long = 0L,
    val materialArticleOptions: List<MaintenanceMaterialArticleOption> = emptyList(),
    val materialArticleOptionsLoading: Boolean = false,
    val materialArticle: String = "",
    val materialLabel: String = "",
    val materialQuantity: String = "1",
    val photoBusy: Boolean = false,
    val photoBusyMessage: String = "",
    val errorMessage: String? = null,
    val successMessage: String? = null,
) {
    // Both the general access flag and the pending flag must be true; access true with pending
    // false gives false.
    val canViewPending: Boolean get() = menu.workOrder.access && menu.workOrder.pending
    // Like canViewPending, this needs the access flag together with the history flag.
    val canViewHistory: Boolean get() = menu.workOrder.access && menu.workOrder.history
    // Creation likewise requires access plus the create flag.
    val canCreate: Boolean get() = menu.workOrder.access && menu.workOrder.create
    // Only HISTORY selects the history list; any other tab value falls back to the pending list.
    val visibleItems: List<TechnicianWorkOrderListItem> get() = if (selectedTab == TechnicianWorkOrderTab.HISTORY) historyWorkOrders else pendingWorkOrders
    // This follows the same tab rule as visibleItems, so the loaded flag always matches the list
    // being shown.
    val currentListLoaded: Boolean get() = if (selectedTab == TechnicianWorkOrderTab.HISTORY) historyLoaded else pendingLoaded
    // A null detail gives false, and so does a detail with canShowFinalizationForm set while a
    // report submission or photo operation is still running.
    val canSubmitReport: Boolean get() = selectedDetail != null && selectedDetail.canShowFinalizationForm && !reportSubmitting && !photoBusy
}
