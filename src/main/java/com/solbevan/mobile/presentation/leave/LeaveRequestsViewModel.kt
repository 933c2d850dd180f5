/*
 * Drives a screen for leave and vehicle requests by holding one UI state flow plus a buffered
 * event channel for one-off flash messages, session expiry and planning refresh signals. Each
 * action first checks a permission flag on the current state, then launches a coroutine on
 * viewModelScope that sets a busy flag or per-item id, calls the repository, reports the outcome
 * as a flash and clears the busy mark in a finally block. Successful writes send
 * PlanningRefreshRequested and start a reload. Failures are sorted by their message text: anything
 * that looks like a 401 becomes SessionExpired, and everything else is mapped through its HTTP
 * code to a French user message. Vehicle availability checks are tagged with a counter so only the
 * newest answer reaches the state.
 */
package com.solbevan.mobile.presentation.leave

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solbevan.mobile.data.repository.AuthUserSource
import com.solbevan.mobile.data.repository.LeaveRequestDataSource
import com.solbevan.mobile.domain.model.LeaveRequestConfig
import com.solbevan.mobile.domain.model.LeaveRequestItem
import com.solbevan.mobile.domain.model.VehicleRequestConfig
import com.solbevan.mobile.domain.model.VehicleRequestItem
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LeaveRequestsViewModel(
    internal val authSource: AuthUserSource,
    internal val repository: LeaveRequestDataSource
) : ViewModel() {
    /**
     * Single store for the screen; every change goes through update, which applies each copy
     * atomically, so parallel coroutines do not overwrite one another's fields.
     */
    internal val _uiState = MutableStateFlow(LeaveRequestsUiState())
    val uiState: StateFlow<LeaveRequestsUiState> = _uiState.asStateFlow()

    /**
     * Buffered so senders usually don't suspend when no collector is active; receiveAsFlow hands
     * each event to just one collector, so a flash is consumed once rather than replayed like
     * state.
     */
    internal val _events = Channel<LeaveRequestsUiEvent>(Channel.BUFFERED)
    val events: Flow<LeaveRequestsUiEvent> = _events.receiveAsFlow()

    /**
     * Makes initialize idempotent, so only its first call triggers the initial load.
     */
    private var initialized = false
    /**
     * Last offline-cache flag seen by handleOfflineCacheTransition, kept so a flash appears only
     * when the mode changes.
     */
    private var wasUsingOfflineCache = false
    /**
     * Generation counter for availability checks: selection changes, clears and new checks bump
     * it, and a check applies its result only while its captured id is still the current one.
     */
    private var availabilityRequestId = 0

    fun initialize() {
        if (initialized) return
        initialized = true
        // The first load passes isRefresh = false, while later reload calls default to true.
        reload(isRefresh = false)
    }

    fun reload(isRefresh: Boolean = true) {
        // Each call starts a new coroutine; overlapping reloads are neither cancelled nor merged
        // here.
        viewModelScope.launch {
            loadModules(isRefresh)
        }
    }

    fun setTab(tab: LeaveRequestsTab) {
        _uiState.update { state ->
            state.copy(
                activeTab = tab
            )
        }
    }

    fun setSelectedVehicleCode(vehicleCode: String) {
        if (!_uiState.value.canAccessVehicleModule) return
        // Stored trimmed and upper-cased, e.g. " ab12 " becomes "AB12".
        val normalized = vehicleCode.trim().uppercase()
        // Bumping the id orphans any check still in flight for the previous vehicle, and the old
        // availability is dropped so it cannot gate a submit for the new one.
        availabilityRequestId++
        _uiState.update { state ->
            state.copy(
                selectedVehicleCode = normalized,
                vehicleAvailabilityChecking = false,
                vehicleAvailability = null
            )
        }
    }

    fun clearVehicleAvailability() {
        // Also invalidates in-flight checks, so a late response cannot restore the result just
        // cleared.
        availabilityRequestId++
        _uiState.update { state ->
            state.copy(
                vehicleAvailabilityChecking = false,
                vehicleAvailability = null
            )
        }
    }

    fun checkVehicleAvailability(vehicleCode: String, startAtIso: String, endAtIso: String) {
        if (!_uiState.value.canAccessVehicleModule) return
        val normalizedVehicleCode = vehicleCode.trim()
        // A blank code or bound means there is nothing to check, so the result is cleared and no
        // request is made.
        if (normalizedVehicleCode.isBlank() || startAtIso.isBlank() || endAtIso.isBlank()) {
            clearVehicleAvailability()
            return
        }
        // Pre-increment captures the new generation, e.g. a counter of 3 gives requestId 4; if the
        // selection changes meanwhile, the counter becomes 5 and this check's answer is ignored.
        val requestId = ++availabilityRequestId
        viewModelScope.launch {
            _uiState.update { state ->
                state.copy(
                    vehicleAvailabilityChecking = true,
                    vehicleAvailability = null
                )
            }
            try {
                val availability = repository.checkVehicleAvailability(
                    vehicleCode = normalizedVehicleCode.uppercase(),
                    startAtIso = startAtIso,
                    endAtIso = endAtIso
                )
                // Stale answer: a newer check or selection now owns the state, so this one leaves
                // it untouched.
                if (requestId != availabilityRequestId) return@launch
                _uiState.update { state ->
                    state.copy(
                        vehicleAvailabilityChecking = false,
                        vehicleAvailability = availability
                    )
                }
            } catch (e: Exception) {
                // A stale check still reports session expiry, but it does not reset the checking
                // flag or show an error flash.
                val isCurrent = requestId == availabilityRequestId
                if (isUnauthorized(e.message.orEmpty())) {
                    if (isCurrent) _uiState.update { state ->
                        state.copy(
                            vehicleAvailabilityChecking = false
                        )
                    }
                    _events.send(LeaveRequestsUiEvent.SessionExpired)
                } else if (isCurrent) {
                    _uiState.update { state ->
                        state.copy(
                            vehicleAvailabilityChecking = false,
                            vehicleAvailability = null
                        )
                    }
                    emitFlash(mapVehicleApiError(e.message.orEmpty()), LeaveRequestsFlashType.ERROR)
                }
            }
        }
    }

    fun submitLeaveRequest(startAtIso: String, endAtIso: String) {
        if (!_uiState.value.canAccessLeaveModule) return
        viewModelScope.launch {
            // The busy flag is reset in finally, so it clears on success, on a handled failure and
            // on cancellation alike.
            _uiState.update { it.copy(leaveSubmitting = true) }
            try {
                val result = repository.submitRequest(
                    startAtIso = startAtIso,
                    endAtIso = endAtIso
                )
                // A sent mail that was only queued locally is shown as a warning; when no mail was
                // sent, the server's mailError is shown, or "-" if it is blank.
                if (result.mailSent) {
                    val message = if (result.queuedLocally) {
                        "Demande conge enregistree localement, en attente d'envoi."
                    } else {
                        "Demande creee, e-mail envoye."
                    }
                    val type = if (result.queuedLocally) LeaveRequestsFlashType.WARNING else LeaveRequestsFlashType.SUCCESS
                    emitFlash(message, type)
                } else {
                    emitFlash(
                        "Demande creee mais e-mail non envoye: ${result.mailError.ifBlank { "-" }}",
                        LeaveRequestsFlashType.WARNING
                    )
                }
                // reload launches its own coroutine and is not awaited, so the finally block
                // clears the busy flag before the refreshed data arrives.
                _events.send(LeaveRequestsUiEvent.PlanningRefreshRequested)
                reload(isRefresh = true)
            } catch (e: Exception) {
                // The 401 test runs before mapping, so an unauthorized response never reaches
                // mapLeaveApiError and instead asks the screen to end the session.
                if (isUnauthorized(e.message.orEmpty())) {
                    _events.send(LeaveRequestsUiEvent.SessionExpired)
                } else {
                    emitFlash(mapLeaveApiError(e.message.orEmpty()), LeaveRequestsFlashType.ERROR)
                }
            } finally {
                _uiState.update { it.copy(leaveSubmitting = false) }
            }
        }
    }

    fun cancelLeaveRequest(item: LeaveRequestItem) {
        if (!_uiState.value.canAccessLeaveModule) return
        // Only pending-like items can be cancelled; anything else is ignored without a flash.
        if (!item.isPendingLike) return
        viewModelScope.launch {
            // The per-item marker lets the list show progress on this row alone; the finally block
            // removes it whatever the outcome.
            _uiState.update { state ->
                state.copy(
                    leaveCancellingIds = state.leaveCancellingIds + item.requestId
                )
            }
            try {
                val result = repository.cancelRequest(
                    requestId = item.requestId
                )
                if (result.mailSent) {
                    val message = if (result.queuedLocally) {
                        "Annulation conge enregistree localement, en attente d'envoi."
                    } else {
                        "Demande annulee, e-mail d'annulation envoye."
                    }
                    val type = if (result.queuedLocally) LeaveRequestsFlashType.WARNING else LeaveRequestsFlashType.SUCCESS
                    emitFlash(message, type)
                } else {
                    emitFlash(
                        "Demande annulee mais e-mail d'annulation non envoye: ${result.mailError.ifBlank { "-" }}",
                        LeaveRequestsFlashType.WARNING
                    )
                }
                _events.send(LeaveRequestsUiEvent.PlanningRefreshRequested)
                reload(isRefresh = true)
            } catch (e: Exception) {
                if (isUnauthorized(e.message.orEmpty())) {
                    _events.send(LeaveRequestsUiEvent.SessionExpired)
                } else {
                    emitFlash(mapLeaveApiError(e.message.orEmpty()), LeaveRequestsFlashType.ERROR)
                }
            } finally {
                _uiState.update { state ->
                    state.copy(
                        leaveCancellingIds = state.leaveCancellingIds - item.requestId
                    )
                }
            }
        }
    }

    fun saveConfig(config: LeaveRequestConfig) {
        if (!_uiState.value.canManageLeaveConfig) return
        viewModelScope.launch {
            _uiState.update { it.copy(leaveSavingConfig = true) }
            try {
                val updated = repository.updateConfig(config)
                // State takes the config returned by the repository rather than the one passed in.
                _uiState.update { it.copy(leaveConfig = updated) }
                emitFlash("Configuration conge enregistree.", LeaveRequestsFlashType.SUCCESS)
            } catch (e: Exception) {
                if (isUnauthorized(e.message.orEmpty())) {
                    _events.send(LeaveRequestsUiEvent.SessionExpired)
                } else {
                    emitFlash(mapLeaveApiError(e.message.orEmpty()), LeaveRequestsFlashType.ERROR)
                }
            } finally {
                _uiState.update { it.copy(leaveSavingConfig = false) }
            }
        }
    }

    fun saveVehicleConfig(config: VehicleRequestConfig) {
        if (!_uiState.value.canManageVehicleConfig) return
        viewModelScope.launch {
            _uiState.update { it.copy(vehicleSavingConfig = true) }
            try {
                val updated = repository.updateVehicleConfig(config)
                // As with leave config, the repository's returned value replaces the stored
                // vehicle config.
                _uiState.update { it.copy(vehicleConfig = updated) }
                emitFlash("Configuration vehicule enregistree.", LeaveRequestsFlashType.SUCCESS)
            } catch (e: Exception) {
                if (isUnauthorized(e.message.orEmpty())) {
                    _events.send(LeaveRequestsUiEvent.SessionExpired)
                } else {
                    emitFlash(mapVehicleApiError(e.message.orEmpty()), LeaveRequestsFlashType.ERROR)
                }
            } finally {
                _uiState.update { it.copy(vehicleSavingConfig = false) }
            }
        }
    }

    fun submitVehicleRequest(vehicleCode: String, startAtIso: String, endAtIso: String) {
        if (!_uiState.value.canAccessVehicleModule) return
        val availability = _uiState.value.vehicleAvailability
        // Submitting is refused while a check runs; a known unavailable result blocks it, while a
        // null result, meaning no check has finished, lets the request go through.
        if (_uiState.value.vehicleAvailabilityChecking) return
        if (availability != null && !availability.available) {
            // emitFlash suspends on the channel, so even this early error needs a coroutine.
            viewModelScope.launch {
                emitFlash(availability.message.ifBlank { "Vehicule deja reserve sur cette plage." }, LeaveRequestsFlashType.ERROR)
            }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(vehicleSubmitting = true) }
            try {
                // Applies the same trim and upper-case rule as the availability check, so the
                // server always receives one form of the code.
                val result = repository.submitVehicleRequest(
                    vehicleCode = vehicleCode.trim().uppercase(),
                    startAtIso = startAtIso,
                    endAtIso = endAtIso
                )
                val message = if (result.queuedLocally) {
                    "Demande vehicule enregistree localement, en attente d'envoi."
                } else {
                    "Demande vehicule envoyee."
                }
                val type = if (result.queuedLocally) LeaveRequestsFlashType.WARNING else LeaveRequestsFlashType.SUCCESS
                emitFlash(message, type)
                _events.send(LeaveRequestsUiEvent.PlanningRefreshRequested)
                reload(isRefresh = true)
            } catch (e: Exception) {
                if (isUnauthorized(e.message.orEmpty())) {
                    _events.send(LeaveRequestsUiEvent.SessionExpired)
                } else {
                    emitFlash(mapVehicleApiError(e.message.orEmpty()), LeaveRequestsFlashType.ERROR)
                }
            } finally {
                _uiState.update { it.copy(vehicleSubmitting = false) }
            }
        }
    }

    fun cancelVehicleRequest(item: VehicleRequestItem) {
        if (!_uiState.value.canAccessVehicleModule) return
        // Items whose canCancel is false are ignored with no feedback.
        if (!item.canCancel) return
        viewModelScope.launch {
            _uiState.update { state ->
                state.copy(
                    vehicleCancellingIds = state.vehicleCancellingIds + item.requestId
                )
            }
            try {
                val result = repository.cancelVehicleRequest(item.requestId)
                val message = if (result.queuedLocally) {
                    "Annulation vehicule enregistree localement, en attente d'envoi."
                } else {
                    "Demande vehicule annulee."
                }
                val type = if (result.queuedLocally) LeaveRequestsFlashType.WARNING else LeaveRequestsFlashType.SUCCESS
                emitFlash(message, type)
                _events.send(LeaveRequestsUiEvent.PlanningRefreshRequested)
                reload(isRefresh = true)
            } catch (e: Exception) {
                if (isUnauthorized(e.message.orEmpty())) {
                    _events.send(LeaveRequestsUiEvent.SessionExpired)
                } else {
                    emitFlash(mapVehicleApiError(e.message.orEmpty()), LeaveRequestsFlashType.ERROR)
                }
            } finally {
                _uiState.update { state ->
                    state.copy(
                        vehicleCancellingIds = state.vehicleCancellingIds - item.requestId
                    )
                }
            }
        }
    }

    fun reviewVehicleRequest(
        item: VehicleRequestItem,
        approve: Boolean
    ) {
        if (!_uiState.value.canAccessVehicleModule) return
        if (!_uiState.value.canReviewVehicleRequests) return
        // A review needs module access, review permission and a pending item; any failed gate
        // returns silently.
        if (!item.isPending()) return
        viewModelScope.launch {
            _uiState.update { state ->
                state.copy(
                    vehicleReviewProcessingIds = state.vehicleReviewProcessingIds + item.requestId
                )
            }
            try {
                // This screen always sends an empty review comment.
                val result = repository.reviewVehicleRequest(
                    requestId = item.requestId,
                    approve = approve,
                    comment = ""
                )
                // Branches are tested top-down: queued approval, queued refusal, direct approval,
                // then direct refusal; e.g. queuedLocally = false and approve = false gives the
                // refusal text.
                val message = when {
                    result.queuedLocally && approve -> "Validation vehicule enregistree localement."
                    result.queuedLocally && !approve -> "Refus vehicule enregistre localement."
                    approve -> "Demande vehicule validee."
                    else -> "Demande vehicule refusee."
                }
                // Any locally queued review is flagged as a warning, since it has not reached the
                // server yet.
                val type = if (result.queuedLocally) LeaveRequestsFlashType.WARNING else LeaveRequestsFlashType.SUCCESS
                emitFlash(message, type)
                _events.send(LeaveRequestsUiEvent.PlanningRefreshRequested)
                reload(isRefresh = true)
            } catch (e: Exception) {
                if (isUnauthorized(e.message.orEmpty())) {
                    _events.send(LeaveRequestsUiEvent.SessionExpired)
                } else {
                    emitFlash(mapVehicleApiError(e.message.orEmpty()), LeaveRequestsFlashType.ERROR)
                }
            } finally {
                _uiState.update { state ->
                    state.copy(
                        vehicleReviewProcessingIds = state.vehicleReviewProcessingIds - item.requestId
                    )
                }
            }
        }
    }

    internal suspend fun emitFlash(
        message: String,
        type: LeaveRequestsFlashType
    ) {
        // send suspends when the buffer is full instead of dropping the message.
        _events.send(LeaveRequestsUiEvent.FlashMessage(message = message, type = type))
    }

    internal suspend fun handleOfflineCacheTransition(usingOfflineCache: Boolean) {
        // Flashes only on transitions: false to true warns about the local cache, true to false
        // reports the resync, and repeated values stay silent.
        when {
            usingOfflineCache && !wasUsingOfflineCache -> {
                emitFlash("Connexion impossible, affichage depuis le cache local.", LeaveRequestsFlashType.WARNING)
            }
            !usingOfflineCache && wasUsingOfflineCache -> {
                emitFlash("Connexion retablie, donnees resynchronisees.", LeaveRequestsFlashType.INFO)
            }
        }
        // Updated on every call, including those that flash nothing, so the next call compares
        // against the latest mode.
        wasUsingOfflineCache = usingOfflineCache
    }

    // Keeps the current tab when its module is accessible, otherwise falls back to an accessible one.
    internal fun resolveAccessibleTab(
        currentTab: LeaveRequestsTab,
        canAccessLeaveModule: Boolean,
        canAccessVehicleModule: Boolean
    ): LeaveRequestsTab {
        // E.g. a current VEHICLE tab without vehicle access but with leave access becomes LEAVE;
        // with neither access the result is VEHICLE.
        return when {
            currentTab == LeaveRequestsTab.LEAVE && canAccessLeaveModule -> LeaveRequestsTab.LEAVE
            currentTab == LeaveRequestsTab.VEHICLE && canAccessVehicleModule -> LeaveRequestsTab.VEHICLE
            canAccessLeaveModule -> LeaveRequestsTab.LEAVE
            else -> LeaveRequestsTab.VEHICLE
        }
    }

    internal fun isUnauthorized(message: String): Boolean {
        val normalized = message.lowercase()
        // Substring test on the lowercased text, so "HTTP 401" and "Unauthorized" both match, as
        // does any message holding those three digits elsewhere.
        return normalized.contains("401") || normalized.contains("unauthorized")
    }

    internal fun isForbidden(message: String): Boolean {
        val normalized = message.lowercase()
        // The same substring test for 403, "forbidden" or the French "acces refuse".
        return normalized.contains("403") || normalized.contains("forbidden") || normalized.contains("acces refuse")
    }

    private fun mapLeaveApiError(rawMessage: String): String {
        // Only 400, 403 and 500 get fixed texts; any other or missing code shows the raw message,
        // or "-" when it is empty.
        return when (extractHttpCode(rawMessage)) {
            400 -> "Requete invalide (400). Verifie les dates saisies."
            403 -> "Acces refuse (403)."
            500 -> "Erreur serveur (500). Reessaie plus tard."
            else -> "Operation impossible: ${rawMessage.ifBlank { "-" }}"
        }
    }

    private fun mapVehicleApiError(rawMessage: String): String {
        // Adds 409 as the booking-conflict case; other codes fall back to the raw message as in
        // the leave mapping.
        return when (extractHttpCode(rawMessage)) {
            400 -> "Requete vehicule invalide (400). Verifie les champs."
            403 -> "Acces refuse sur les demandes vehicule (403)."
            409 -> "Vehicule deja reserve sur cette plage (409)."
            500 -> "Erreur serveur vehicule (500). Reessaie plus tard."
            else -> "Operation vehicule impossible: ${rawMessage.ifBlank { "-" }}"
        }
    }

    private fun extractHttpCode(rawMessage: String): Int? {
        // Prefers a code right after "HTTP", e.g. "HTTP 409 Conflict" gives 409; otherwise it
        // takes the first standalone three-digit number, so "Erreur 500" gives 500, and text with
        // none yields null.
        return Regex("HTTP\\s*(\\d{3})")
            .find(rawMessage)
            ?.groupValues
            ?.getOrNull(1)
            ?.toIntOrNull()
            ?: Regex("\\b(\\d{3})\\b")
                .find(rawMessage)
                ?.groupValues
                ?.getOrNull(1)
                ?.toIntOrNull()
    }
}
