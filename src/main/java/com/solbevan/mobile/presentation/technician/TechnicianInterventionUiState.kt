/*
 * Holds a single immutable snapshot of the technician intervention screen, covering the two tabbed
 * lists, the opened detail with its report draft, transfer, creation search, material entry and
 * photo progress, and one-shot messages. Computed properties derive permissions and tab-dependent
 * views from the stored fields, so they are always consistent with the current copy.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.InstallationListItem
import com.solbevan.mobile.domain.model.TechnicianInterventionDetail
import com.solbevan.mobile.domain.model.TechnicianInterventionListItem
import com.solbevan.mobile.domain.model.TechnicianInterventionReportDraft
import com.solbevan.mobile.domain.model.TechnicianInterventionTab
import com.solbevan.mobile.domain.model.TechnicianMenuOptions

/**
 * Defaults give a no-access menu, the pending tab, empty unloaded lists and a material quantity
 * held as text starting at "1".
 */
data class TechnicianInterventionUiState(
    val accessDenied: Boolean = false,
    val options: TechnicianMenuOptions = TechnicianMenuOptions.noAccess(),
    val selectedTab: TechnicianInterventionTab = TechnicianInterventionTab.PENDING,
    val pendingList: List<TechnicianInterventionListItem> = emptyList(),
    val historyList: List<TechnicianInterventionListItem> = emptyList(),
    val pendingLoaded: Boolean = false,
    val historyLoaded: Boolean = false,
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val listError: String? = null,
    val pendingCount: Int = 0,
    val selectedDetailId: Long = 0L,
    val selectedDetail: TechnicianInterventionDetail? = null,
    val isDetailLoading: Boolean = false,
    val detailError: String? = null,
    val reportDraft: TechnicianInterventionReportDraft = TechnicianInterventionReportDraft(),
    val reportSubmitting: Boolean = false,
    val transferTargetCode: String = "",
    val isTransferring: Boolean = false,
    val createOpen: Boolean = false,
    val createQuery: String = "",
    val createTitle: String = "",
    val createContactName: String = "",
    val createResults: List<InstallationListItem> = emptyList(),
    val createBusy: Boolean = false,
    val createSubmittingInstallationId: Long = 0L,
    val materialArticleQuery: String = "",
    val materialQuantity: String = "1",
    val photoBusy: Boolean = false,
    val photoStatusMessage: String = "",
    val errorMessage: String? = null,
    val successMessage: String? = null,
    val navigateHome: Boolean = false,
) {
    // Both the general access flag and the pending flag must be true.
    val canViewPending: Boolean get() = options.intervention.access && options.intervention.pending
    val canViewHistory: Boolean get() = options.intervention.access && options.intervention.history
    // Creation is also allowed through the pending flag, so access true, create false, pending
    // true yields true.
    val canCreate: Boolean get() = options.intervention.access && (options.intervention.create || options.intervention.pending)
    // Any tab other than HISTORY shows the pending list.
    val visibleItems: List<TechnicianInterventionListItem>
        get() = if (selectedTab == TechnicianInterventionTab.HISTORY) historyList else pendingList
    // Uses the same tab test as the visible list, so the loaded flag always matches the list
    // shown.
    val currentListLoaded: Boolean
        get() = if (selectedTab == TechnicianInterventionTab.HISTORY) historyLoaded else pendingLoaded
    // A null detail makes let return null, and comparing with true then gives false; a read-only
    // detail, an ongoing submission or a busy photo upload also block submitting.
    val canSubmitReport: Boolean
        get() = selectedDetail?.let { !it.readOnly && !reportSubmitting && !photoBusy && it.canValidateReport } == true
}
