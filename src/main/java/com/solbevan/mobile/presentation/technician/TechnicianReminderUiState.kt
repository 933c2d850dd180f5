/*
 * Holds the immutable state of the technician reminder screen: permission options, separate
 * pending and history lists with their own loaded flags, loading, refresh and error status, and
 * the reminder ids being validated. Derived properties decide tab visibility from reminder
 * permissions, falling back to maintenance permissions, and pick the list and loaded flag for the
 * selected tab.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.TechnicianMenuOptions
import com.solbevan.mobile.domain.model.TechnicianReminderItem
import com.solbevan.mobile.domain.model.TechnicianReminderTab

data class TechnicianReminderUiState(
    val isForbidden: Boolean = false,
    val technicianMenuOptions: TechnicianMenuOptions = TechnicianMenuOptions.noAccess(),
    val selectedTab: TechnicianReminderTab = TechnicianReminderTab.PENDING,
    val pendingItems: List<TechnicianReminderItem> = emptyList(),
    val historyItems: List<TechnicianReminderItem> = emptyList(),
    val pendingLoaded: Boolean = false,
    val historyLoaded: Boolean = false,
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val listError: String? = null,
    val validatingReminderIds: Set<Long> = emptySet(),
    val successMessage: String? = null,
) {
    /**
     * Needs both reminders access and the given per-tab flag, so access true with pending false
     * yields false.
     */
    private fun canUseExplicitReminderOption(sectionEnabled: Boolean): Boolean =
        technicianMenuOptions.reminders.access && sectionEnabled

    // Maintenance options only apply when the reminders section itself is not accessible.
    private fun canUseMaintenanceFallback(sectionEnabled: Boolean): Boolean =
        !technicianMenuOptions.reminders.access && technicianMenuOptions.maintenance.access && sectionEnabled

    val canViewPending: Boolean
        get() = canUseExplicitReminderOption(technicianMenuOptions.reminders.pending) ||
            canUseMaintenanceFallback(technicianMenuOptions.maintenance.todo)

    val canViewHistory: Boolean
        get() = canUseExplicitReminderOption(technicianMenuOptions.reminders.history) ||
            canUseMaintenanceFallback(technicianMenuOptions.maintenance.history)

    /**
     * Any tab other than HISTORY shows the pending items.
     */
    val visibleItems: List<TechnicianReminderItem>
        get() = if (selectedTab == TechnicianReminderTab.HISTORY) historyItems else pendingItems

    val currentListLoaded: Boolean
        get() = if (selectedTab == TechnicianReminderTab.HISTORY) historyLoaded else pendingLoaded
}
