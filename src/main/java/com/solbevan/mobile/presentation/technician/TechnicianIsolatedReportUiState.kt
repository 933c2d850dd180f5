/*
 * Holds the whole screen state for a technician's isolated report flow: permissions, history
 * loading, installation search, material entry, the report draft, and busy and message flags.
 * Every field has a default, so a fresh state starts in MAIN mode with menu options from
 * TechnicianMenuOptions.noAccess() and an empty draft. Three derived flags combine the menu
 * permissions with the busy flags to gate creating, viewing history and submitting.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.InstallationListItem
import com.solbevan.mobile.domain.model.TechnicianInterventionArticleOption
import com.solbevan.mobile.domain.model.TechnicianIsolatedMaterialKind
import com.solbevan.mobile.domain.model.TechnicianIsolatedReportDraft
import com.solbevan.mobile.domain.model.TechnicianIsolatedReportHistoryItem
import com.solbevan.mobile.domain.model.TechnicianIsolatedReportMode
import com.solbevan.mobile.domain.model.TechnicianMenuOptions

/**
 * Being a data class, a changed state is made with copy, and equality compares every constructor
 * field.
 */
data class TechnicianIsolatedReportUiState(
    val accessDenied: Boolean = false,
    val menuOptions: TechnicianMenuOptions = TechnicianMenuOptions.noAccess(),
    val technicianName: String = "",
    val mode: TechnicianIsolatedReportMode = TechnicianIsolatedReportMode.MAIN,
    val history: List<TechnicianIsolatedReportHistoryItem> = emptyList(),
    val isLoadingHistory: Boolean = false,
    val historyLoaded: Boolean = false,
    val historyErrorMessage: String? = null,
    val searchQuery: String = "",
    val installationSearchResults: List<InstallationListItem> = emptyList(),
    val isSearchingInstallations: Boolean = false,
    val searchErrorMessage: String? = null,
    val articleOptions: List<TechnicianInterventionArticleOption> = emptyList(),
    val optionsLoading: Boolean = false,
    val draft: TechnicianIsolatedReportDraft = TechnicianIsolatedReportDraft(),
    val selectedMaterialKind: TechnicianIsolatedMaterialKind = TechnicianIsolatedMaterialKind.STOCK,
    val materialQuery: String = "",
    val materialQuantity: String = "1",
    val photoBusy: Boolean = false,
    val photoBusyMessage: String = "",
    val submitting: Boolean = false,
    val errorMessage: String? = null,
    val successMessage: String? = null,
) {
    /**
     * Both the access and create flags of isolatedReport must be true; access alone does not allow
     * creating.
     */
    val canCreate: Boolean
        get() = menuOptions.isolatedReport.access &&
            menuOptions.isolatedReport.create

    /**
     * History needs access plus its own flag and is independent of create, so history can be
     * viewable while creating is not.
     */
    val canViewHistory: Boolean
        get() = menuOptions.isolatedReport.access &&
            menuOptions.isolatedReport.history

    /**
     * For example, while photoBusy is true canSubmit is false, even with create rights and an
     * installation set in the draft.
     */
    val canSubmit: Boolean
        get() = canCreate && !submitting && !photoBusy && draft.installation != null
}
