/*
 * Runs the technician reminders screen, which has a pending tab and a history tab. The screen
 * state lives in one StateFlow, and one-off session-expiry events go through a buffered channel.
 * initialize must run first: it resolves the user and menu permissions, picks the first tab and
 * forces its load. Tab switches, refreshes and validations all go through loadList, which fetches
 * a tab and records that it is loaded. Failures from any path end in handleApiError or an
 * IOException branch that sets listError.
 */
package com.solbevan.mobile.presentation.technician

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solbevan.mobile.data.repository.ApiHttpException
import com.solbevan.mobile.data.repository.AuthUserSource
import com.solbevan.mobile.data.repository.TechnicianReminderRepository
import com.solbevan.mobile.domain.model.TechnicianReminderTab
import java.io.IOException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TechnicianReminderViewModel(
    private val authSource: AuthUserSource,
    private val repository: TechnicianReminderRepository
) : ViewModel() {
    /**
     * Single source of truth for the screen; every change goes through update or a full
     * replacement.
     */
    private val _uiState = MutableStateFlow(TechnicianReminderUiState())
    val uiState: StateFlow<TechnicianReminderUiState> = _uiState.asStateFlow()

    /**
     * The buffered channel lets send return without waiting for a collector until the buffer
     * fills, and receiveAsFlow hands each event to only one collector.
     */
    private val _events = Channel<TechnicianReminderUiEvent>(Channel.BUFFERED)
    val events: Flow<TechnicianReminderUiEvent> = _events.receiveAsFlow()

    /**
     * Guard so that repeated initialize calls do not launch the startup load again.
     */
    private var initialized = false

    fun initialize() {
        if (initialized) return
        initialized = true

        viewModelScope.launch {
            // When getCurrentUser returns null, refreshCurrentUser is tried before treating the
            // session as gone.
            val user = authSource.getCurrentUser() ?: authSource.refreshCurrentUser()
            val menuOptions = user?.technicianMenuOptions()

            if (user == null) {
                _events.send(TechnicianReminderUiEvent.SessionExpired)
                return@launch
            }

            // The screen needs at least one of the two menus, so a user with neither is marked
            // forbidden and nothing is loaded.
            if (
                menuOptions == null ||
                !(menuOptions.canAccessRemindersMenu() || menuOptions.canAccessMaintenanceMenu())
            ) {
                _uiState.update { it.copy(isForbidden = true) }
                return@launch
            }

            // Builds a temporary state with only the menu options to reuse its canViewPending
            // rule; for example, options allowing only history make HISTORY the first tab.
            val initialTab = if (TechnicianReminderUiState(technicianMenuOptions = menuOptions).canViewPending) {
                TechnicianReminderTab.PENDING
            } else {
                TechnicianReminderTab.HISTORY
            }

            // Replaces the whole state rather than copying it, so no earlier flags carry over.
            _uiState.value = TechnicianReminderUiState(
                technicianMenuOptions = menuOptions,
                selectedTab = initialTab
            )
            loadCurrentList(force = true)
        }
    }

    fun selectTab(tab: TechnicianReminderTab) {
        val state = _uiState.value
        // A tab the user may not view is ignored, so selectedTab only ever holds a permitted tab.
        if (tab == TechnicianReminderTab.PENDING && !state.canViewPending) return
        if (tab == TechnicianReminderTab.HISTORY && !state.canViewHistory) return

        _uiState.update {
            it.copy(
                selectedTab = tab,
                listError = null,
                successMessage = null
            )
        }

        viewModelScope.launch {
            // force is false, so returning to a tab that was already loaded reuses its items
            // without a new request.
            loadCurrentList(force = false)
        }
    }

    fun refresh() {
        viewModelScope.launch {
            loadCurrentList(force = true, refreshing = true)
        }
    }

    fun dismissMessage() {
        _uiState.update {
            it.copy(
                listError = null,
                successMessage = null
            )
        }
    }

    fun validateReminder(reminderId: Long) {
        // Ids must be positive because handleApiError treats 0 as meaning that no validation is in
        // progress.
        if (reminderId <= 0L) return

        val state = _uiState.value
        // A reminder already being validated is skipped, which drops repeated taps while its
        // request is in flight.
        if (!state.canViewPending || state.validatingReminderIds.contains(reminderId)) return

        _uiState.update {
            it.copy(
                validatingReminderIds = it.validatingReminderIds + reminderId,
                listError = null,
                successMessage = null
            )
        }

        viewModelScope.launch {
            try {
                val result = repository.markDone(reminderId)
                _uiState.update {
                    // Removes the item locally instead of refetching pending. Clearing
                    // historyLoaded forces history to be fetched the next time it is selected.
                    it.copy(
                        pendingItems = it.pendingItems.filterNot { item -> item.id == reminderId },
                        pendingLoaded = true,
                        historyLoaded = false,
                        validatingReminderIds = it.validatingReminderIds - reminderId,
                        successMessage = result.message.ifBlank { "Rappel validé." }
                    )
                }
                // When history is on screen, it is refetched now instead of waiting for the next
                // tab switch.
                if (_uiState.value.selectedTab == TechnicianReminderTab.HISTORY) {
                    loadList(TechnicianReminderTab.HISTORY, force = true)
                }
            } catch (error: ApiHttpException) {
                handleApiError(error, validatingReminderId = reminderId)
            } catch (error: IOException) {
                _uiState.update {
                    // Clears the in-flight id so that the same reminder can be validated again.
                    it.copy(
                        validatingReminderIds = it.validatingReminderIds - reminderId,
                        listError = error.message.orEmpty().ifBlank { "Validation du rappel impossible." }
                    )
                }
            }
        }
    }

    private suspend fun loadCurrentList(
        force: Boolean,
        refreshing: Boolean = false
    ) {
        val state = _uiState.value
        val canLoadSelectedTab = when (state.selectedTab) {
            TechnicianReminderTab.PENDING -> state.canViewPending
            TechnicianReminderTab.HISTORY -> state.canViewHistory
        }
        if (!canLoadSelectedTab) {
            // With no permission for the selected tab, only the loading flags are cleared and no
            // request is made.
            _uiState.update { it.copy(isLoading = false, isRefreshing = false) }
            return
        }

        loadList(
            tab = state.selectedTab,
            force = force,
            refreshing = refreshing
        )
    }

    private suspend fun loadList(
        tab: TechnicianReminderTab,
        force: Boolean,
        refreshing: Boolean = false
    ) {
        val state = _uiState.value
        val alreadyLoaded = when (tab) {
            TechnicianReminderTab.PENDING -> state.pendingLoaded
            TechnicianReminderTab.HISTORY -> state.historyLoaded
        }
        // A non-forced load of a tab that is already loaded returns early; initialize and refresh
        // always force.
        if (!force && alreadyLoaded) return

        // When refreshing is true, only isRefreshing is set and isLoading stays false.
        _uiState.update {
            it.copy(
                isLoading = !refreshing,
                isRefreshing = refreshing,
                listError = null,
                successMessage = null
            )
        }

        try {
            // The tab becomes the repository scope string, and each request asks for up to 300
            // reminders.
            val scope = if (tab == TechnicianReminderTab.HISTORY) "history" else "pending"
            val list = repository.getReminders(scope, 300)
            _uiState.update {
                // The result is stored under the tab passed in, not selectedTab, so a response
                // that arrives after a tab switch still fills the right list.
                when (tab) {
                    TechnicianReminderTab.PENDING -> it.copy(
                        pendingItems = list,
                        pendingLoaded = true,
                        isLoading = false,
                        isRefreshing = false
                    )

                    TechnicianReminderTab.HISTORY -> it.copy(
                        historyItems = list,
                        historyLoaded = true,
                        isLoading = false,
                        isRefreshing = false
                    )
                }
            }
        } catch (error: ApiHttpException) {
            handleApiError(error)
        } catch (error: IOException) {
            _uiState.update {
                it.copy(
                    isLoading = false,
                    isRefreshing = false,
                    listError = error.message.orEmpty().ifBlank { "Rappels indisponibles." }
                )
            }
        }
    }

    private fun handleApiError(
        error: ApiHttpException,
        validatingReminderId: Long = 0L
    ) {
        // On 401 the user is logged out and SessionExpired is sent, and the method returns before
        // the state update below.
        if (error.statusCode == 401) {
            viewModelScope.launch {
                authSource.logout()
                _events.send(TechnicianReminderUiEvent.SessionExpired)
            }
            return
        }

        // isForbidden is combined with the previous value, so once set it stays true; any other
        // status shows the exception message.
        val isForbidden = error.statusCode == 403
        _uiState.update {
            it.copy(
                isLoading = false,
                isRefreshing = false,
                isForbidden = isForbidden || it.isForbidden,
                validatingReminderIds = if (validatingReminderId > 0L) {
                    it.validatingReminderIds - validatingReminderId
                } else {
                    it.validatingReminderIds
                },
                listError = if (isForbidden) {
                    "Rappels non autorisés pour ce compte."
                } else {
                    error.message
                }
            )
        }
    }
}
