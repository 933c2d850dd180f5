/*
 * Holds the immutable screen state for the technician safety-study list and detail views. It
 * combines permission flags, a separate item list and loaded flag for each tab, list and action
 * progress, error and success messages, and an editable draft for the open study. Derived getters
 * pick the active tab's list and loaded flag and gate each tab on the menu options.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.TechnicianMenuOptions
import com.solbevan.mobile.domain.model.TechnicianSafetyStudyDetail
import com.solbevan.mobile.domain.model.TechnicianSafetyStudyDraft
import com.solbevan.mobile.domain.model.TechnicianSafetyStudyListItem
import com.solbevan.mobile.domain.model.TechnicianSafetyStudyTab

data class TechnicianSafetyStudyUiState(
    val isForbidden: Boolean = false,
    val menuOptions: TechnicianMenuOptions = TechnicianMenuOptions.noAccess(),
    val selectedTab: TechnicianSafetyStudyTab = TechnicianSafetyStudyTab.TODO,
    val todoItems: List<TechnicianSafetyStudyListItem> = emptyList(),
    val historyItems: List<TechnicianSafetyStudyListItem> = emptyList(),
    val todoLoaded: Boolean = false,
    val historyLoaded: Boolean = false,
    val isLoadingList: Boolean = false,
    val isRefreshing: Boolean = false,
    val listError: String? = null,
    val selectedDetail: TechnicianSafetyStudyDetail? = null,
    val isOpeningStudy: Boolean = false,
    val actionError: String? = null,
    val detailDraft: TechnicianSafetyStudyDraft = TechnicianSafetyStudyDraft(),
    val openingStudyId: Long = 0,
    val isSaving: Boolean = false,
    val isSubmitting: Boolean = false,
    val actionSuccess: String? = null
) {
    /**
     * Both the overall access flag and the to-do flag must be true, so access alone does not grant
     * this tab.
     */
    val canViewTodo: Boolean
        get() = menuOptions.safetyStudy.access && menuOptions.safetyStudy.todo

    val canViewHistory: Boolean
        get() = menuOptions.safetyStudy.access && menuOptions.safetyStudy.history

    val visibleItems: List<TechnicianSafetyStudyListItem>
        get() = if (selectedTab == TechnicianSafetyStudyTab.HISTORY) historyItems else todoItems

    /**
     * Uses the same tab test as visibleItems, so the loaded flag always matches the list being
     * shown.
     */
    val currentListLoaded: Boolean
        get() = if (selectedTab == TechnicianSafetyStudyTab.HISTORY) historyLoaded else todoLoaded
}
