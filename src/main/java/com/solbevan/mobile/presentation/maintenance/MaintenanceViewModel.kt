/*
 * Drives the maintenance screen. It loads the current user, turns that user's maintenance options
 * into access flags, and fetches technicians, config and runs only where each option allows.
 * Everything it fetches is published through one StateFlow. One-shot notices (toasts, session
 * expiry, forbidden) go through a buffered Channel read as a Flow, so each event reaches one
 * collector. Edits to the manual table must pass a column permission, the row's technician
 * allow-list and value checks before one row is replaced. Each edit also sets a dirty flag that
 * makes later reloads keep the edited rows. runNow and syncBinsa set a busy flag, call the
 * repository, toast the result and then reload.
 */
package com.solbevan.mobile.presentation.maintenance

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solbevan.mobile.data.repository.AuthRepository
import com.solbevan.mobile.data.repository.MaintenanceRepository
import com.solbevan.mobile.domain.model.MaintenanceAccessOptions
import com.solbevan.mobile.domain.model.MaintenanceConfig
import com.solbevan.mobile.domain.model.MaintenanceManualOverrides
import com.solbevan.mobile.domain.model.MaintenanceManualRow
import com.solbevan.mobile.domain.model.MaintenanceRunItem
import com.solbevan.mobile.domain.model.MaintenanceTechnician
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * AuthRepository supplies the user and its permissions; MaintenanceRepository supplies all
 * maintenance data and both actions.
 */
class MaintenanceViewModel(
    private val authRepository: AuthRepository,
    private val maintenanceRepository: MaintenanceRepository
) : ViewModel() {

    private val TAG = "MaintenanceViewModel"
    /**
     * These French texts are shown to the user as toast messages.
     */
    private val PERMISSIONS_ROW_FORBIDDEN =
        "Technicien non autorise."
    private val PERMISSIONS_INSUFFICIENT_MESSAGE = "Permissions insuffisantes"
    private val INVALID_SORT_MESSAGE =
        "Tri invalide. Valeur autorisee requise."

    /**
     * Only the description is set here, so every access flag keeps its MaintenanceUiState default
     * until the first loadModule publishes real values.
     */
    private val _uiState = MutableStateFlow(
        MaintenanceUiState(
            description = "Demande pour recevoir par mail la vue globale a jour de ton secteur."
        )
    )
    val uiState: StateFlow<MaintenanceUiState> = _uiState.asStateFlow()

    /**
     * receiveAsFlow makes this a fan-out queue: each event is consumed by one collector, and
     * events sent before anyone collects wait in the buffer.
     */
    private val _events = Channel<MaintenanceUiEvent>(capacity = Channel.BUFFERED)
    val events: Flow<MaintenanceUiEvent> = _events.receiveAsFlow()

    /**
     * This guards initialize, so repeated calls trigger one initial load; reload does not check
     * it.
     */
    private var initialized = false
    /**
     * Any successful row edit or removal sets this, and no shown code clears it. Once it is true,
     * every later load builds rows from the user's current rows instead of from the technicians
     * alone.
     */
    private var manualDirty = false
    /**
     * Both hold defaults until a load succeeds. Until then, canEditColumn and the allow-list
     * checks run against the default overrides.
     */
    private var maintenanceOptions = MaintenanceAccessOptions()
    private var manualOverrides = MaintenanceManualOverrides()

    /**
     * This mirrors uiState.selectedRunId, so a reload can reselect the same run if the new list
     * still contains it.
     */
    private var selectedRunId: String = ""

    fun initialize() {
        if (initialized) return
        initialized = true
        loadModule(isRefresh = false)
    }

    /**
     * isRefresh = true shows isRefreshing rather than isLoading while data is fetched.
     */
    fun reload() {
        loadModule(isRefresh = true)
    }

    /**
     * Checks run in this order: column permission (logged only), index range, then row allow-list
     * (logged and toasted).
     */
    fun onManualBooleanChanged(index: Int, column: ManualTableColumn, value: Boolean) {
        if (!canEditColumn(column)) {
            Log.w(TAG, "Permission denied: edit column=$column (boolean)")
            return
        }
        val state = _uiState.value
        // An out-of-range index, such as a stale one after a removal, is ignored without any
        // message.
        if (index !in state.manualRows.indices) return
        val current = state.manualRows[index]
        if (!isRowAuthorized(current)) {
            Log.w(TAG, "Permission denied: unauthorized technician row=${current.technician}")
            emitToastAsync(PERMISSIONS_ROW_FORBIDDEN)
            return
        }
        // Text columns fall into else and return current, so a boolean for TECHNICIAN makes no
        // change.
        val updated = when (column) {
            ManualTableColumn.ACTIVE -> current.copy(active = value)
            ManualTableColumn.EXCEL -> current.copy(excel = value)
            ManualTableColumn.PDF -> current.copy(pdf = value)
            ManualTableColumn.EMAIL -> current.copy(email = value)
            else -> current
        }
        // Data-class equality means that setting a flag to its present value neither marks the
        // table dirty nor emits state.
        if (updated == current) return
        manualDirty = true
        // The row computed from the earlier snapshot is written at the same index of the latest
        // list.
        _uiState.update { old ->
            val list = old.manualRows.toMutableList()
            list[index] = updated
            old.copy(manualRows = list)
        }
    }

    /**
     * Unlike the boolean variant, the index is checked before the column permission. A denied row
     * here gets a toast but no log line.
     */
    fun onManualTextChanged(index: Int, column: ManualTableColumn, rawValue: String) {
        val state = _uiState.value
        if (index !in state.manualRows.indices) return
        if (!canEditColumn(column)) {
            Log.w(TAG, "Permission denied: edit column=$column (text)")
            return
        }
        // The trimmed value is both validated and stored, so " Ana " is saved as "Ana".
        val value = rawValue.trim()
        val current = state.manualRows[index]
        if (!isRowAuthorized(current)) {
            emitToastAsync(PERMISSIONS_ROW_FORBIDDEN)
            return
        }
        val updated = when (column) {
            ManualTableColumn.TECHNICIAN -> {
                // A blank name is accepted and clears the cell; only a non-blank name must pass
                // the allow-list.
                if (value.isNotBlank() &&
                    !MaintenanceManualPolicy.isTechnicianAllowed(
                        name = value,
                        allowedTechnicians = manualOverrides.allowedTechnicians
                    )
                ) {
                    Log.w(TAG, "Permission denied: technician assignment not allowed value=$value")
                    emitToastAsync(PERMISSIONS_ROW_FORBIDDEN)
                    return
                }
                current.copy(technician = value)
            }
            ManualTableColumn.EMAIL_ADDRESS -> current.copy(emailAddress = value)
            ManualTableColumn.SORT -> {
                // Blank input resets to the first allowed sort value, e.g. "  " trims to "" and
                // becomes allowedSortValues().first().
                if (value.isBlank()) {
                    current.copy(sort = MaintenanceManualPolicy.allowedSortValues().first())
                } else if (!MaintenanceManualPolicy.isAllowedSort(value)) {
                    Log.w(TAG, "Validation failed: invalid sort value=$value")
                    emitToastAsync(INVALID_SORT_MESSAGE)
                    return
                } else {
                    // The row stores the output of sanitizeSort, not the raw text.
                    current.copy(sort = MaintenanceManualPolicy.sanitizeSort(value))
                }
            }
            else -> current
        }
        if (updated == current) return
        manualDirty = true
        _uiState.update { old ->
            val list = old.manualRows.toMutableList()
            list[index] = updated
            old.copy(manualRows = list)
        }
    }

    fun removeManualRow(index: Int) {
        // This is the same flag that canEditColumn maps to the ACTION column.
        if (!manualOverrides.addRemoveRows) {
            Log.w(TAG, "Permission denied: remove manual row")
            return
        }
        val state = _uiState.value
        if (index !in state.manualRows.indices) return
        val current = state.manualRows[index]
        if (!isRowAuthorized(current)) {
            Log.w(TAG, "Permission denied: remove unauthorized technician row=${current.technician}")
            emitToastAsync(PERMISSIONS_ROW_FORBIDDEN)
            return
        }

        // Marking dirty keeps the next reload from rebuilding the rows, which would bring the
        // removed row back.
        manualDirty = true
        _uiState.update { old ->
            val list = old.manualRows.toMutableList()
            list.removeAt(index)
            old.copy(manualRows = list)
        }
    }

    fun runNow() {
        // The state is captured once, so the rows sent are those present at the call, not edits
        // made while the request is running.
        val state = _uiState.value
        if (!state.canRunNow) {
            Log.w(TAG, "Permission denied: run maintenance now")
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isRunningNow = true) }
            try {
                // Rows are filtered through the policy against the allow-list before sending,
                // rather than sent as displayed.
                val rowsToSend = MaintenanceManualPolicy.rowsForRun(
                    rows = state.manualRows,
                    allowedTechnicians = manualOverrides.allowedTechnicians
                )
                val result = maintenanceRepository.runNow(manualRows = rowsToSend)
                emitToast(result.message.ifBlank { "Execution declenchee." })
                // The busy flag is cleared before reloading. loadModule launches its own coroutine
                // and this one does not wait for it.
                _uiState.update { it.copy(isRunningNow = false) }
                loadModule(isRefresh = true)
            } catch (error: Exception) {
                // Failures are sorted by their message text; a forbidden failure gets a generic
                // toast instead of the error detail.
                if (isForbidden(error.message.orEmpty())) {
                    emitToast(PERMISSIONS_INSUFFICIENT_MESSAGE)
                } else {
                    emitToast(
                        "Echec execution manuelle: ${
                            safeMessage(error.message.orEmpty())
                        }"
                    )
                }
                _uiState.update { it.copy(isRunningNow = false) }
            }
        }
    }

    /**
     * Follows the same busy-flag, toast and reload sequence as runNow, with no row payload.
     */
    fun syncBinsa() {
        val state = _uiState.value
        if (!state.canSyncBinsa) {
            Log.w(TAG, "Permission denied: sync BINSA")
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isSyncingBinsa = true) }
            try {
                val result = maintenanceRepository.syncBinsa()
                emitToast(result.message.ifBlank { "Synchronisation BINSA declenchee." })
                _uiState.update { it.copy(isSyncingBinsa = false) }
                loadModule(isRefresh = true)
            } catch (error: Exception) {
                if (isForbidden(error.message.orEmpty())) {
                    emitToast(PERMISSIONS_INSUFFICIENT_MESSAGE)
                } else {
                    emitToast("Echec synchronisation BINSA: ${safeMessage(error.message.orEmpty())}")
                }
                _uiState.update { it.copy(isSyncingBinsa = false) }
            }
        }
    }

    /**
     * The log falls back to the summary, then to "-" when both are blank.
     */
    fun selectRun(run: MaintenanceRunItem) {
        selectedRunId = run.runId
        _uiState.update {
            it.copy(
                selectedRunId = run.runId,
                selectedRunLabel = formatRunLabel(run),
                selectedRunLog = run.log.ifBlank { run.summary.ifBlank { "-" } }
            )
        }
    }

    /**
     * Each call starts an independent coroutine, so overlapping loads can interleave and the last
     * state update wins.
     */
    private fun loadModule(isRefresh: Boolean) {
        viewModelScope.launch {
            _uiState.update {
                if (isRefresh) {
                    it.copy(isRefreshing = true, errorMessage = null)
                } else {
                    it.copy(isLoading = true, errorMessage = null)
                }
            }

            // Each failure below uses ?:, so only the first failure is shown. If technicians and
            // config both fail, errorMessage holds the technicians text.
            var statusMessage: String? = null
            var technicians = emptyList<MaintenanceTechnician>()
            var config = MaintenanceConfig()
            var runs = emptyList<MaintenanceRunItem>()

            // Fall back to the cached user when the refresh fails or returns nothing.
            val user = try {
                authRepository.refreshCurrentUser() ?: authRepository.getCurrentUser()
            } catch (error: Exception) {
                authRepository.getCurrentUser()
            }
            // With no user, the loading flags are cleared and SessionExpired is sent; nothing else
            // is fetched.
            if (user == null) {
                _uiState.update { it.copy(isLoading = false, isRefreshing = false) }
                _events.send(MaintenanceUiEvent.SessionExpired)
                return@launch
            }
            // Users without access get moduleVisible = false and nothing else is fetched.
            if (!user.canAccessMaintenance()) {
                Log.w(TAG, "Permission denied: maintenance module hidden for current user")
                _uiState.update { it.copy(isLoading = false, isRefreshing = false, moduleVisible = false) }
                _events.send(MaintenanceUiEvent.Forbidden)
                return@launch
            }
            // The options are stored before applyAccessOptions runs, so the filtering of rows and
            // technician names below uses this user's overrides.
            maintenanceOptions = user.permissions.adminAccess.maintenanceOptions
            manualOverrides = maintenanceOptions.manualOverrides
            applyAccessOptions(maintenanceOptions)

            // Technicians are needed both for the manual table (runNow) and for managing
            // technicians, so one of the two flags is enough.
            if (!maintenanceOptions.runNow && !maintenanceOptions.manageTechnicians) {
                technicians = emptyList()
            } else {
                try {
                    technicians = maintenanceRepository.getTechnicians()
                } catch (error: Exception) {
                    // A forbidden technicians call produces both a toast and the status message;
                    // other failures only set the status message.
                    if (isForbidden(error.message.orEmpty())) {
                        Log.w(TAG, "Permission denied: technicians endpoint forbidden")
                        emitToast(PERMISSIONS_INSUFFICIENT_MESSAGE)
                        statusMessage = statusMessage ?: PERMISSIONS_INSUFFICIENT_MESSAGE
                    } else {
                        statusMessage =
                            statusMessage
                                ?: "Echec chargement techniciens: ${safeMessage(error.message.orEmpty())}"
                    }
                }
            }
            // Rows the user has edited since the last load are kept across refreshes; otherwise
            // rows are rebuilt from the fetched technicians alone. manualDirty is never reset
            // here, so edits survive every later reload.
            // Manual rows exist only for users allowed to run now; otherwise the table is emptied.
            fun prepareRows(currentRows: List<MaintenanceManualRow>): List<MaintenanceManualRow> = if (maintenanceOptions.runNow) {
                MaintenanceManualPolicy.buildManualRows(
                    existingRows = currentRows,
                    technicians = technicians,
                    allowedTechnicians = manualOverrides.allowedTechnicians,
                    keepExistingRowsWhenRunOnly = manualDirty
                )
            } else {
                emptyList()
            }

            // Without manageConfig, or when the fetch fails, the default MaintenanceConfig is
            // published.
            if (!maintenanceOptions.manageConfig) {
                config = MaintenanceConfig()
            } else {
                try {
                    config = maintenanceRepository.getConfig()
                } catch (error: Exception) {
                    statusMessage =
                        statusMessage ?: "Echec chargement config: ${safeMessage(error.message.orEmpty())}"
                }
            }

            if (!maintenanceOptions.viewRuns) {
                runs = emptyList()
            } else {
                try {
                    runs = maintenanceRepository.getRuns()
                } catch (error: Exception) {
                    statusMessage =
                        statusMessage ?: "Echec chargement executions: ${safeMessage(error.message.orEmpty())}"
                }
            }

            // The previous selection is kept if that run still exists, otherwise the first run is
            // picked. An empty list clears the selection to "".
            val targetRun = runs.firstOrNull { it.runId == selectedRunId } ?: runs.firstOrNull()
            selectedRunId = targetRun?.runId.orEmpty()

            // One update publishes all results together. The rows are derived inside the lambda
            // from the latest rows, and only when dirty.
            _uiState.update { old ->
                old.copy(
                    isLoading = false,
                    isRefreshing = false,
                    moduleVisible = true,
                    errorMessage = statusMessage,
                    manualRows = prepareRows(if (manualDirty) old.manualRows else emptyList()),
                    manualTechnicianOptions = manualTechnicianOptionsFor(technicians),
                    config = config,
                    runs = runs,
                    selectedRunId = targetRun?.runId.orEmpty(),
                    selectedRunLabel = targetRun?.let(::formatRunLabel).orEmpty(),
                    selectedRunLog = targetRun?.let {
                        it.log.ifBlank { it.summary.ifBlank { "-" } }
                    }.orEmpty()
                )
            }
        }
    }

    /**
     * autoSectionVisible is always false here. The run section appears when either runNow or
     * syncBinsa is granted. The allow-list counts as active only when it has entries.
     */
    private fun applyAccessOptions(options: MaintenanceAccessOptions) {
        manualOverrides = options.manualOverrides
        val visibleColumns = MaintenanceManualPolicy.visibleColumns(manualOverrides)
        _uiState.update { old ->
            old.copy(
                canManageTechnicians = options.manageTechnicians,
                canManageConfig = options.manageConfig,
                canSyncBinsa = options.syncBinsa,
                canRunNow = options.runNow,
                canViewRuns = options.viewRuns,
                autoSectionVisible = false,
                manualSectionVisible = options.runNow,
                configSectionVisible = options.manageConfig,
                runSectionVisible = options.runNow || options.syncBinsa,
                runsSectionVisible = options.viewRuns,
                manualColumns = visibleColumns,
                manualCanEditTechnician = manualOverrides.editTechnician,
                manualAllowedTechnicians = manualOverrides.allowedTechnicians,
                manualAllowListActive = manualOverrides.allowedTechnicians.isNotEmpty()
            )
        }
    }

    /**
     * Names are trimmed, blanks dropped and non-allowed names removed. Duplicates are collapsed by
     * normalized name, keeping the first spelling, and the result is sorted by that same key; "Ana
     * " and "Ana" both end up as one "Ana".
     */
    private fun manualTechnicianOptionsFor(technicians: List<MaintenanceTechnician>): List<String> {
        return technicians
            .map { it.name.trim() }
            .filter { it.isNotBlank() }
            .filter { name ->
                MaintenanceManualPolicy.isTechnicianAllowed(
                    name = name,
                    allowedTechnicians = manualOverrides.allowedTechnicians
                )
            }
            .distinctBy(MaintenanceManualPolicy::normalizeTechnicianName)
            .sortedBy(MaintenanceManualPolicy::normalizeTechnicianName)
    }

    /**
     * The when covers every column, so adding one to ManualTableColumn forces a mapping here.
     * ACTION shares addRemoveRows with removeManualRow.
     */
    private fun canEditColumn(column: ManualTableColumn): Boolean = when (column) {
        ManualTableColumn.ACTIVE -> manualOverrides.editActive
        ManualTableColumn.EXCEL -> manualOverrides.editExcel
        ManualTableColumn.PDF -> manualOverrides.editPdf
        ManualTableColumn.EMAIL -> manualOverrides.editEmail
        ManualTableColumn.TECHNICIAN -> manualOverrides.editTechnician
        ManualTableColumn.EMAIL_ADDRESS -> manualOverrides.editEmailAddress
        ManualTableColumn.SORT -> manualOverrides.editSort
        ManualTableColumn.ACTION -> manualOverrides.addRemoveRows
    }

    /**
     * Uses the same allow-list check as a technician assignment, applied to the row's stored
     * technician.
     */
    private fun isRowAuthorized(row: MaintenanceManualRow): Boolean {
        return MaintenanceManualPolicy.isTechnicianAllowed(
            name = row.technician,
            allowedTechnicians = manualOverrides.allowedTechnicians
        )
    }

    /**
     * Lets non-suspending edit handlers emit a toast; send can suspend when the buffer is full.
     */
    private fun emitToastAsync(message: String) {
        viewModelScope.launch {
            emitToast(message)
        }
    }

    private suspend fun emitToast(message: String) {
        _events.send(MaintenanceUiEvent.ToastMessage(message))
    }

    /**
     * This is a case-insensitive substring match: "HTTP 403" and "Forbidden" return true, and so
     * does any message merely containing "403".
     */
    private fun isForbidden(message: String): Boolean {
        val lower = message.lowercase(Locale.ROOT)
        return lower.contains("403") || lower.contains("forbidden") || lower.contains("non autorisee")
    }

    /**
     * A blank message becomes "-", so a toast never ends in an empty detail.
     */
    private fun safeMessage(message: String): String {
        return message.ifBlank { "-" }
    }

    /**
     * For example, runId "" with status "OK" gives "- | OK".
     */
    private fun formatRunLabel(run: MaintenanceRunItem): String {
        val runId = run.runId.ifBlank { "-" }
        val status = run.status.ifBlank { "-" }
        return "$runId | $status"
    }
}
