/*
 * Runs the technician safety-study screen. It checks the signed-in user's menu permissions, loads
 * the to-do or history list, opens or starts a study, and edits, saves or completes that study's
 * draft through the repository. All screen data sits in one immutable state that each step
 * replaces with a copy. Session expiry goes out as a one-off event through a buffered channel.
 * initialize must run first, because it stores the options that tab selection and list loading
 * check; every action then runs in viewModelScope, HTTP errors go through one shared handler, and
 * I/O errors become message fields.
 */
package com.solbevan.mobile.presentation.technician

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solbevan.mobile.data.repository.ApiHttpException
import com.solbevan.mobile.data.repository.AuthUserSource
import com.solbevan.mobile.data.repository.TechnicianSafetyStudyRepository
import com.solbevan.mobile.domain.model.TechnicianSafetyChecklistItem
import com.solbevan.mobile.domain.model.TechnicianSafetyStudyDraft
import com.solbevan.mobile.domain.model.TechnicianSafetyStudyListItem
import com.solbevan.mobile.domain.model.TechnicianSafetyStudyTab
import java.io.IOException
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Uses the user source for permissions and logout, and the repository for every study read, write
 * and local draft save.
 */
class TechnicianSafetyStudyViewModel(
    private val authSource: AuthUserSource,
    private val repository: TechnicianSafetyStudyRepository
) : ViewModel() {
    /**
     * Holds the whole screen state; the screen only reads the read-only view below.
     */
    private val _uiState = MutableStateFlow(TechnicianSafetyStudyUiState())
    val uiState: StateFlow<TechnicianSafetyStudyUiState> = _uiState.asStateFlow()

    /**
     * BUFFERED means send suspends only once the buffer is full, and receiveAsFlow hands each
     * event to a single collector rather than to all of them.
     */
    private val _events = Channel<TechnicianSafetyStudyUiEvent>(Channel.BUFFERED)
    val events: Flow<TechnicianSafetyStudyUiEvent> = _events.receiveAsFlow()

    /**
     * Set before the coroutine launches, so a second call returns at once even while the first
     * load is still running.
     */
    private var initialized = false

    fun initialize() {
        if (initialized) return
        initialized = true

        viewModelScope.launch {
            // The cached user is tried first and a refresh only when none is cached; null from
            // both ends the session.
            val user = authSource.getCurrentUser() ?: authSource.refreshCurrentUser()
            val options = user?.technicianMenuOptions()
            if (user == null) {
                _events.send(TechnicianSafetyStudyUiEvent.SessionExpired)
                return@launch
            }
            // Missing options or a false access flag mark the screen forbidden and load nothing.
            if (options == null || !options.safetyStudy.access) {
                _uiState.update { it.copy(isForbidden = true) }
                return@launch
            }
            // canViewTodo is read from a state that already holds the options; without to-do
            // access the screen opens on HISTORY.
            val initialState = TechnicianSafetyStudyUiState(menuOptions = options)
            _uiState.value = initialState.copy(
                selectedTab = if (initialState.canViewTodo) {
                    TechnicianSafetyStudyTab.TODO
                } else {
                    TechnicianSafetyStudyTab.HISTORY
                }
            )
            // Forced, so the first list is always requested.
            loadCurrentList(force = true)
        }
    }

    fun selectTab(tab: TechnicianSafetyStudyTab) {
        val current = _uiState.value
        // A tab the user may not view is ignored and the state stays as it was.
        if (tab == TechnicianSafetyStudyTab.TODO && !current.canViewTodo) return
        if (tab == TechnicianSafetyStudyTab.HISTORY && !current.canViewHistory) return
        _uiState.update { it.copy(selectedTab = tab, listError = null, actionSuccess = null) }
        // Not forced, so a tab whose list is already loaded is shown again without a new request.
        viewModelScope.launch { loadCurrentList(force = false) }
    }

    fun refresh() {
        viewModelScope.launch {
            // refreshing makes loadList raise isRefreshing instead of isLoadingList.
            loadCurrentList(force = true, refreshing = true)
        }
    }

    fun dismissMessage() {
        _uiState.update { it.copy(listError = null, actionError = null, actionSuccess = null) }
    }

    /**
     * Drops the open study and resets the editable draft to an empty one.
     */
    fun closeDetail() {
        _uiState.update {
            it.copy(
                selectedDetail = null,
                isOpeningStudy = false,
                detailDraft = TechnicianSafetyStudyDraft(),
                actionError = null,
                actionSuccess = null
            )
        }
    }

    fun startOrOpenStudy(row: TechnicianSafetyStudyListItem) {
        val isHistory = _uiState.value.selectedTab == TechnicianSafetyStudyTab.HISTORY
        // Rows are keyed by schedule when one exists, otherwise by study id.
        val scheduleId = row.scheduleId.takeIf { it > 0 }
        // openingStudyId marks the row being opened. For example, scheduleId 7 gives key 7, and
        // scheduleId 0 with id 12 gives key 12.
        val actionKey = scheduleId ?: row.id
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isOpeningStudy = true,
                    openingStudyId = actionKey,
                    actionError = null,
                    actionSuccess = null
                )
            }
            try {
                // A history row with a study id is only read. Any other row, including a history
                // row with no id, is started at the current time, and the result may hold no
                // study.
                val detail = if (isHistory && row.id > 0) {
                    repository.getDetail(row.id)
                } else {
                    repository.startStudy(row, nowIso()).study
                }
                // Covers both a missing detail and a start result with no study.
                if (detail == null) {
                    _uiState.update {
                        it.copy(
                            isOpeningStudy = false,
                            openingStudyId = 0L,
                            actionError = "Ouverture de l'etude impossible."
                        )
                    }
                    return@launch
                }
                // The study's draft is copied into detailDraft; edits change only that copy, and
                // selectedDetail keeps the loaded version.
                _uiState.update {
                    it.copy(
                        isOpeningStudy = false,
                        openingStudyId = 0L,
                        selectedDetail = detail,
                        detailDraft = detail.draft
                    )
                }
            } catch (error: ApiHttpException) {
                // The shared handler also clears the opening flag and key.
                handleApiError(error)
            } catch (error: IOException) {
                _uiState.update {
                    it.copy(
                        isOpeningStudy = false,
                        openingStudyId = 0L,
                        actionError = error.message?.takeIf(String::isNotBlank) ?: "Etude securite indisponible."
                    )
                }
            }
        }
    }

    /**
     * Runs the transform on the current draft. When a study is open, the result is also saved
     * locally under its ids; with no study open, only memory changes. Any edit clears both action
     * messages.
     */
    fun updateDraft(transform: (TechnicianSafetyStudyDraft) -> TechnicianSafetyStudyDraft) {
        _uiState.update { state ->
            val nextDraft = transform(state.detailDraft)
            state.selectedDetail?.let { detail ->
                repository.saveLocalDraft(detail.id, detail.scheduleId, nextDraft)
            }
            state.copy(detailDraft = nextDraft, actionError = null, actionSuccess = null)
        }
    }

    fun updateChecklistItem(
        definitionCode: String,
        concerned: Boolean? = null,
        correct: Boolean? = null,
        comment: String? = null
    ) {
        // A null argument keeps that field's current value, so callers pass only what changed and
        // cannot set a field to null. Every item with the code is changed, and an unknown code
        // changes nothing.
        updateDraft { draft ->
            draft.copy(
                checklistItems = draft.checklistItems.map { item ->
                    if (item.definitionCode != definitionCode) {
                        item
                    } else {
                        item.copy(
                            concerned = concerned ?: item.concerned,
                            correct = correct ?: item.correct,
                            comment = comment ?: item.comment
                        )
                    }
                }
            )
        }
    }

    fun addChecklistItem() {
        updateDraft { draft ->
            // The first number from count + 1 whose code no item holds, so that after a removal
            // the new item still has its own code (edits, removal and the save's merge go by it).
            val codes = draft.checklistItems.map { it.definitionCode }
            // For example, items SEC-1 and SEC-3 give a count of 2, so the search starts at 3,
            // skips the taken SEC-3 and returns 4.
            val nextIndex = generateSequence(draft.checklistItems.size + 1) { it + 1 }.first { "SEC-$it" !in codes }
            // For example, ids 5 and -1 give minOf(0, -1) - 1 = -2; with no items the new id is
            // -1.
            draft.copy(
                checklistItems = draft.checklistItems + TechnicianSafetyChecklistItem(
                    // Below every id of the draft, so the screen's keys stay unique; non-positive,
                    // so the repository takes the server's id for it once saved.
                    id = minOf(0L, draft.checklistItems.minOfOrNull { it.id } ?: 0L) - 1,
                    definitionCode = "SEC-$nextIndex",
                    description = "Controle effectue",
                    sortIndex = nextIndex
                )
            )
        }
    }

    /**
     * Drops every item with this code; an unknown code leaves the list unchanged.
     */
    fun removeChecklistItem(definitionCode: String) {
        updateDraft { draft ->
            draft.copy(checklistItems = draft.checklistItems.filterNot { it.definitionCode == definitionCode })
        }
    }

    fun saveDraft() {
        // Does nothing when no study is open. The draft is captured now, so edits made while the
        // save runs are not in this request.
        val detail = _uiState.value.selectedDetail ?: return
        val draft = _uiState.value.detailDraft
        viewModelScope.launch {
            _uiState.update { it.copy(isSaving = true, actionError = null, actionSuccess = null) }
            try {
                val result = repository.saveDraft(
                    studyId = detail.id,
                    scheduleId = detail.scheduleId,
                    draft = draft,
                    startedAt = detail.startedAt.ifBlank { nowIso() }
                )
                _uiState.update {
                    it.copy(
                        isSaving = false,
                        selectedDetail = result.study ?: detail.copy(draft = draft),
                        detailDraft = result.study?.draft ?: draft,
                        actionSuccess = result.message.ifBlank {
                            if (result.queuedLocally) "Brouillon garde localement." else "Brouillon sauvegarde."
                        }
                    )
                }
            } catch (error: ApiHttpException) {
                handleApiError(error)
            } catch (error: IOException) {
                _uiState.update {
                    it.copy(
                        isSaving = false,
                        actionError = error.message?.takeIf(String::isNotBlank) ?: "Sauvegarde impossible."
                    )
                }
            }
        }
    }

    fun completeStudy() {
        // Same preconditions and capture as saveDraft.
        val detail = _uiState.value.selectedDetail ?: return
        val draft = _uiState.value.detailDraft
        viewModelScope.launch {
            _uiState.update { it.copy(isSubmitting = true, actionError = null, actionSuccess = null) }
            try {
                val result = repository.completeStudy(
                    studyId = detail.id,
                    scheduleId = detail.scheduleId,
                    draft = draft,
                    completedAt = nowIso()
                )
                _uiState.update {
                    it.copy(
                        isSubmitting = false,
                        selectedDetail = null,
                        detailDraft = TechnicianSafetyStudyDraft(),
                        todoItems = it.todoItems.filterNot { item ->
                            item.id == detail.id || (item.scheduleId > 0 && item.scheduleId == detail.scheduleId)
                        },
                        todoLoaded = true,
                        // History must be reloaded to show the completed study.
                        historyLoaded = false,
                        actionSuccess = result.message.ifBlank {
                            if (result.queuedLocally) {
                                "Finalisation gardee hors ligne. Solbevan sera mis a jour a la reconnexion."
                            } else {
                                "Etude finalisee sur Solbevan."
                            }
                        }
                    )
                }
            } catch (error: ApiHttpException) {
                handleApiError(error)
            } catch (error: IOException) {
                _uiState.update {
                    it.copy(
                        isSubmitting = false,
                        actionError = error.message?.takeIf(String::isNotBlank) ?: "Finalisation impossible."
                    )
                }
            }
        }
    }

    /**
     * Reads the tab selected at call time. If that tab is not permitted, it clears both loading
     * flags and fetches nothing.
     */
    private suspend fun loadCurrentList(force: Boolean, refreshing: Boolean = false) {
        val state = _uiState.value
        if (state.selectedTab == TechnicianSafetyStudyTab.TODO && !state.canViewTodo) {
            _uiState.update { it.copy(isLoadingList = false, isRefreshing = false) }
            return
        }
        if (state.selectedTab == TechnicianSafetyStudyTab.HISTORY && !state.canViewHistory) {
            _uiState.update { it.copy(isLoadingList = false, isRefreshing = false) }
            return
        }
        loadList(state.selectedTab, force, refreshing)
    }

    private suspend fun loadList(
        tab: TechnicianSafetyStudyTab,
        force: Boolean,
        refreshing: Boolean = false
    ) {
        val state = _uiState.value
        val alreadyLoaded = (tab == TechnicianSafetyStudyTab.TODO && state.todoLoaded) ||
            (tab == TechnicianSafetyStudyTab.HISTORY && state.historyLoaded)
        // A list that is already loaded and not forced returns without touching the state.
        if (alreadyLoaded && !force) return

        _uiState.update {
            it.copy(
                isLoadingList = !refreshing,
                isRefreshing = refreshing,
                listError = null,
                actionSuccess = null
            )
        }

        try {
            // The tab maps to the status string, and at most 300 rows are asked for.
            val rows = repository.getStudies(
                status = if (tab == TechnicianSafetyStudyTab.HISTORY) "history" else "todo",
                limit = 300
            )
            _uiState.update {
                // Rows go into the tab that was requested, even if the user has since switched
                // tabs.
                if (tab == TechnicianSafetyStudyTab.HISTORY) {
                    it.copy(
                        isLoadingList = false,
                        isRefreshing = false,
                        historyItems = rows,
                        historyLoaded = true
                    )
                } else {
                    it.copy(
                        isLoadingList = false,
                        isRefreshing = false,
                        todoItems = rows,
                        todoLoaded = true
                    )
                }
            }
        } catch (error: ApiHttpException) {
            // For codes other than 401 and 403, the existing listError is kept and the exception
            // message goes to actionError.
            handleApiError(error)
        } catch (error: IOException) {
            _uiState.update {
                it.copy(
                    isLoadingList = false,
                    isRefreshing = false,
                    listError = error.message?.takeIf(String::isNotBlank) ?: "Etudes securite indisponibles."
                )
            }
        }
    }

    /**
     * A 401 logs out and then sends SessionExpired in a new coroutine, and it returns before the
     * state reset below.
     */
    private fun handleApiError(error: ApiHttpException) {
        // An unauthorized response ends the session.
        if (error.statusCode == 401) {
            viewModelScope.launch {
                authSource.logout()
                _events.send(TechnicianSafetyStudyUiEvent.SessionExpired)
            }
            return
        }
        // A 403 sets isForbidden and puts the same message in both error fields. isForbidden is
        // never cleared here, because it is ORed with its current value.
        val forbidden = error.statusCode == 403
        _uiState.update {
            it.copy(
                isSubmitting = false,
                isSaving = false,
                isLoadingList = false,
                isRefreshing = false,
                isOpeningStudy = false,
                openingStudyId = 0L,
                isForbidden = forbidden || it.isForbidden,
                listError = if (forbidden) "Etudes de securite non autorisees pour ce compte." else it.listError,
                actionError = if (forbidden) "Etudes de securite non autorisees pour ce compte." else error.message
            )
        }
    }

    /**
     * Local time with no zone or offset, in ISO form such as yyyy-MM-ddTHH:mm:ss, with a fraction
     * added when it is non-zero.
     */
    private fun nowIso(): String = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
}
