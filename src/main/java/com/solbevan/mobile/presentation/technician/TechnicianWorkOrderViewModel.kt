/*
 * Drives the technician work order screen: it checks the session and menu rights, loads the
 * pending and history lists, opens one order into an editable report draft (checklist, materials,
 * photos), submits that report, and creates new orders from an installation picker. All screen
 * data lives in one immutable TechnicianWorkOrderUiState held in a MutableStateFlow, and every
 * change goes through update with copy, so edits from concurrent coroutines merge atomically.
 * initialize must run first, because it stores the menu and tab that gate every list load.
 * Repository failures are split the same way throughout: ApiHttpException goes to handleApiError,
 * while IOException sets a message for the section that failed.
 */
package com.solbevan.mobile.presentation.technician

import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solbevan.mobile.data.repository.ApiHttpException
import com.solbevan.mobile.data.repository.AuthUserSource
import com.solbevan.mobile.data.repository.TechnicianWorkOrderRepository
import com.solbevan.mobile.domain.model.InstallationListItem
import com.solbevan.mobile.domain.model.MaintenanceMaterialArticleOption
import com.solbevan.mobile.domain.model.MaintenanceMaterialLine
import com.solbevan.mobile.domain.model.MaintenancePhotoItem
import com.solbevan.mobile.domain.model.TechnicianWorkOrderCreatePayload
import com.solbevan.mobile.domain.model.TechnicianWorkOrderCreateResult
import com.solbevan.mobile.domain.model.TechnicianWorkOrderReportDraft
import com.solbevan.mobile.domain.model.TechnicianWorkOrderTab
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.io.IOException
import java.text.Normalizer
import java.util.Locale

/**
 * Session data comes from authSource, all network and cache calls go through repository, and
 * photoProcessor turns picked or captured images into draft photos.
 */
class TechnicianWorkOrderViewModel(
    private val authSource: AuthUserSource,
    private val repository: TechnicianWorkOrderRepository,
    private val photoProcessor: TechnicianMaintenancePhotoProcessor,
) : ViewModel() {
    /**
     * Single source of truth for the screen; only this class writes it, and callers observe the
     * read-only uiState.
     */
    private val _uiState = MutableStateFlow(TechnicianWorkOrderUiState())
    val uiState: StateFlow<TechnicianWorkOrderUiState> = _uiState.asStateFlow()

    /**
     * One-shot events; receiveAsFlow hands each event to a single collector and does not replay
     * it, unlike uiState.
     */
    private val _events = Channel<TechnicianWorkOrderUiEvent>(Channel.BUFFERED)
    val events: Flow<TechnicianWorkOrderUiEvent> = _events.receiveAsFlow()

    /**
     * The flag is set before the coroutine starts, so a second initialize call made while the user
     * lookup is suspended returns at once instead of loading twice.
     */
    private var initialized = false

    /**
     * Holds the pending debounced filter so that each newer query, or closing the panel, can
     * cancel it.
     */
    private var createFilterJob: Job? = null

    fun initialize() {
        if (initialized) return
        initialized = true
        viewModelScope.launch {
            // The cached user is tried first; only a null result triggers a refresh, and a null
            // from both ends the session.
            val user = authSource.getCurrentUser() ?: authSource.refreshCurrentUser()
            if (user == null) {
                _events.send(TechnicianWorkOrderUiEvent.SessionExpired)
                return@launch
            }
            val menu = user.technicianMenuOptions()
            // A missing menu or denied access sets forbidden and loads nothing, so menu and
            // selectedTab keep their defaults.
            if (menu == null || !menu.workOrder.access) {
                _uiState.update {
                    it.copy(forbidden = true)
                }
                return@launch
            }
            // Opens on PENDING when the menu allows it; otherwise it falls back to HISTORY.
            val initialTab = if (menu.workOrder.pending) {
                TechnicianWorkOrderTab.PENDING
            } else {
                TechnicianWorkOrderTab.HISTORY
            }
            _uiState.update {
                it.copy(
                    forbidden = false,
                    menu = menu,
                    selectedTab = initialTab
                )
            }
            // force = true bypasses the loaded flags so that the first screen always fetches from
            // the repository.
            loadCurrentList(force = true)
        }
    }

    /**
     * Tabs the user may not view are ignored without any state change; allowed tabs load with
     * force = false, so a list already fetched is reused.
     */
    fun selectTab(tab: TechnicianWorkOrderTab) {
        val state = _uiState.value
        if (tab == TechnicianWorkOrderTab.PENDING && !state.canViewPending) return
        if (tab == TechnicianWorkOrderTab.HISTORY && !state.canViewHistory) return
        _uiState.update { it.copy(selectedTab = tab, listErrorMessage = null) }
        viewModelScope.launch { loadCurrentList(force = false) }
    }

    fun refresh() {
        // refreshing = true makes loadList set the refreshing flag instead of loadingList, so the
        // UI can show a pull-to-refresh indicator rather than a full loader.
        viewModelScope.launch { loadCurrentList(force = true, refreshing = true) }
    }

    /**
     * Clears the list, detail and general errors together, whichever one was shown.
     */
    fun dismissErrorMessage() {
        _uiState.update { it.copy(listErrorMessage = null, detailErrorMessage = null, errorMessage = null) }
    }

    fun dismissSuccessMessage() {
        _uiState.update { it.copy(successMessage = null) }
    }

    /**
     * Ids of zero or below are ignored. The draft and material inputs are reset before the fetch,
     * so edits from a previously opened order never carry over.
     */
    fun openDetail(workOrderId: Long) {
        if (workOrderId <= 0L) return
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    selectedDetailId = workOrderId,
                    selectedDetail = null,
                    loadingDetail = true,
                    detailErrorMessage = null,
                    reportDraft = TechnicianWorkOrderReportDraft(),
                    materialArticle = "",
                    materialLabel = "",
                    materialQuantity = "1"
                )
            }
            try {
                val detail = repository.getDetail(workOrderId)
                _uiState.update {
                    // Drops stale responses: if another order was opened or the detail was closed
                    // meanwhile, selectedDetailId no longer matches. Example: open 5, then 7; the
                    // late reply for 5 is discarded.
                    if (it.selectedDetailId != workOrderId) return@update it
                    it.copy(
                        loadingDetail = false,
                        selectedDetail = detail,
                        selectedDetailId = detail.id,
                        reportDraft = TechnicianWorkOrderLogic.buildInitialDraft(detail)
                    )
                }
                // Material options load only after a detail arrives; the call launches its own
                // coroutine and does not block this one.
                loadMaterialArticleOptions()
            } catch (error: ApiHttpException) {
                // handleApiError clears loadingDetail whatever order is now selected, so unlike
                // the IOException branch it has no stale-id guard.
                handleApiError(error)
            } catch (error: IOException) {
                _uiState.update {
                    if (it.selectedDetailId != workOrderId) return@update it
                    it.copy(
                        loadingDetail = false,
                        detailErrorMessage = error.message.orEmpty().ifBlank { "Detail ordre de travail indisponible." }
                    )
                }
            }
        }
    }

    /**
     * Setting selectedDetailId to 0 also makes any detail request still in flight fail the id
     * check in openDetail and be ignored.
     */
    fun closeDetail() {
        _uiState.update {
            it.copy(
                selectedDetail = null,
                selectedDetailId = 0L,
                loadingDetail = false,
                detailErrorMessage = null,
                reportDraft = TechnicianWorkOrderReportDraft(),
                materialArticle = "",
                materialLabel = "",
                materialQuantity = "1"
            )
        }
    }

    /**
     * Every draft edit also clears errorMessage, so a validation message disappears as soon as the
     * user changes something.
     */
    fun updateReportDraft(transform: (TechnicianWorkOrderReportDraft) -> TechnicianWorkOrderReportDraft) {
        _uiState.update { state -> state.copy(reportDraft = transform(state.reportDraft), errorMessage = null) }
    }

    /**
     * Null arguments keep the item's current value; ids are compared after trimming on both sides,
     * so " a " targets item "a".
     */
    fun updateChecklistItem(itemId: String, checked: Boolean? = null, comment: String? = null) {
        updateReportDraft { draft ->
            val targetId = itemId.trim()
            val nextItems = draft.checklist.map { item ->
                if (item.id.trim() != targetId) return@map item
                item.copy(
                    checked = checked ?: item.checked,
                    comment = comment ?: item.comment
                )
            }
            // After the edit, items that share a slot are kept in sync: site is the slot of the
            // first item flagged site, and slot is the slot of the edited item.
            val slot = nextItems.firstOrNull { it.id.trim() == targetId }?.slot?.trim().orEmpty()
            val site = nextItems.firstOrNull { it.site == true }?.slot?.trim().orEmpty()
            // Syncing runs only when the edited item has a non-blank slot other than "pa_marche"
            // or "site"; editing those items changes nothing else.
            if (slot.isNotBlank() && slot != "pa_marche" && slot != "site") {
                val currentSite = nextItems.firstOrNull { site.isNotBlank() && it.slot.trim() == site }
                val currentSlot = nextItems.firstOrNull { it.slot.trim() == slot }
                // slotChecked is true if the first item in that slot is checked, or if this call
                // checks an item whose comment (new or kept) is blank. currentSlot can be a
                // different item from the one edited.
                val slotChecked = currentSlot?.checked == true || (checked == true && (comment ?: currentSlot?.comment).isNullOrBlank())
                // Every "pa_marche" item becomes checked if slotChecked is true or the site item
                // was already checked; every item in the site slot takes slotChecked. Example:
                // checking item x in slot "s1" checks both. The "pa_marche" branch comes first, so
                // it wins if site also equals "pa_marche".
                nextItems.map {
                    when (it.slot.trim()) {
                        "pa_marche" -> it.copy(checked = slotChecked || currentSite?.checked == true)
                        site -> if (site.isNotBlank()) it.copy(checked = slotChecked) else it
                        else -> it
                    }
                }
            } else {
                nextItems
            }.let { synced -> draft.copy(checklist = synced) }
        }
    }

    /**
     * Typed text that exactly matches an option (id or label, ignoring case) is replaced by that
     * option's canonical articleId and label. Otherwise the raw text is kept, and the label
     * survives only if the text still equals the previous article ignoring case. Example: option
     * "A12"/"Pump"; typing "a12" gives "A12"/"Pump", while typing "a123" gives "a123" with an
     * empty label.
     */
    fun updateMaterialArticle(value: String) {
        val raw = value
        _uiState.update { state ->
            val exactOption = findExactMaterialArticleOption(state.materialArticleOptions, raw)
            state.copy(
                materialArticle = exactOption?.articleId ?: raw,
                materialLabel = exactOption?.label ?: if (raw.equals(state.materialArticle, ignoreCase = true)) state.materialLabel else ""
            )
        }
    }

    fun updateMaterialLabel(value: String) {
        _uiState.update { it.copy(materialLabel = value) }
    }

    fun updateMaterialQuantity(value: String) {
        _uiState.update { it.copy(materialQuantity = value) }
    }

    /**
     * Handles scanner input: it is trimmed and ignored when blank. Unlike typed input, a scan that
     * matches no option keeps the current label, and a blank quantity is reset to "1".
     */
    fun applyScannedMaterialArticle(articleNumber: String) {
        val value = articleNumber.trim()
        if (value.isBlank()) return
        _uiState.update { state ->
            val selected = findExactMaterialArticleOption(state.materialArticleOptions, value)
            state.copy(
                materialArticle = selected?.articleId ?: value,
                materialLabel = selected?.label ?: state.materialLabel,
                materialQuantity = state.materialQuantity.ifBlank { "1" }
            )
        }
    }

    /**
     * An option with a blank label shows its articleId as the label.
     */
    fun selectMaterialArticle(option: MaintenanceMaterialArticleOption) {
        _uiState.update { state ->
            state.copy(
                materialArticle = option.articleId,
                materialLabel = option.label.ifBlank { option.articleId },
                materialQuantity = state.materialQuantity.ifBlank { "1" }
            )
        }
    }

    /**
     * The label falls back to the article, so the required check fails only when both are empty.
     */
    fun addMaterialLine() {
        val state = _uiState.value
        val article = state.materialArticle.trim()
        val label = state.materialLabel.trim().ifBlank { article }
        if (article.isBlank() && label.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Materiel obligatoire.") }
            return
        }
        // A decimal comma is accepted: "1,5" becomes 1.5. Non-numeric text, "0" and negative
        // values give null, which is rejected.
        val quantity = state.materialQuantity.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it > 0.0 }
        if (quantity == null) {
            _uiState.update { it.copy(errorMessage = "Quantite materiel invalide.") }
            return
        }
        // The line id comes from the current time in milliseconds; removeMaterialLine relies on
        // this id.
        val line = MaintenanceMaterialLine(
            id = "material-${System.currentTimeMillis()}",
            type = "article",
            kind = "article",
            articleId = article,
            label = label,
            quantity = quantity
        )
        // The line is appended through updateReportDraft, which also clears the previous error,
        // and only then are the input fields reset for the next entry.
        updateReportDraft { it.copy(materials = it.materials + line) }
        _uiState.update { it.copy(materialArticle = "", materialLabel = "", materialQuantity = "1") }
    }

    /**
     * Removes every material line whose id equals lineId; an unknown id leaves the list unchanged.
     */
    fun removeMaterialLine(lineId: String) {
        updateReportDraft { draft ->
            draft.copy(materials = draft.materials.filterNot { it.id == lineId })
        }
    }

    /**
     * At most the first four URIs are processed in order, and the loop also stops once the draft
     * holds four photos. Each photo is scaled to a 1280-pixel maximum side at JPEG quality 70,
     * under the byte cap passed to the processor.
     */
    fun processPhotoUris(uris: List<Uri>) {
        if (uris.isEmpty()) return
        viewModelScope.launch {
            _uiState.update { it.copy(photoBusy = true, photoBusyMessage = "Traitement des photos...") }
            try {
                // Progress counts against the trimmed list: picking 6 images shows "1/4" up to
                // "4/4".
                val selected = uris.take(4)
                for ((index, uri) in selected.withIndex()) {
                    // Stop once the report already holds the maximum number of photos.
                    if (_uiState.value.reportDraft.photos.size >= 4) break
                    _uiState.update { it.copy(photoBusyMessage = "Traitement photo ${index + 1}/${selected.size}...") }
                    addProcessedPhoto(
                        photoProcessor.process(
                            uri = uri,
                            maxSide = 1280,
                            jpegQuality = 70,
                            maxDataUrlBytes = 358400
                        )
                    )
                }
            } catch (error: IOException) {
                // An IOException stops the remaining URIs, but photos already added stay in the
                // draft.
                _uiState.update { it.copy(errorMessage = error.message.orEmpty().ifBlank { "Traitement photo impossible." }) }
            } finally {
                // finally clears the busy flag on success, failure and cancellation, so the submit
                // check on photoBusy cannot get stuck.
                _uiState.update { it.copy(photoBusy = false, photoBusyMessage = "") }
            }
        }
    }

    /**
     * A null bitmap, for example from a cancelled camera capture, is ignored. The same size and
     * quality limits as for picked images apply.
     */
    fun processCameraBitmap(bitmap: Bitmap?) {
        if (bitmap == null) return
        viewModelScope.launch {
            _uiState.update { it.copy(photoBusy = true, photoBusyMessage = "Traitement de la photo...") }
            try {
                val photo = photoProcessor.processBitmap(
                    bitmap = bitmap,
                    filename = "work_order_${System.currentTimeMillis()}.jpg",
                    maxSide = 1280,
                    jpegQuality = 70,
                    maxDataUrlBytes = 358400
                )
                // addProcessedPhoto still applies the count and content rules from canAddPhoto, so
                // a fifth camera photo is rejected with a message.
                addProcessedPhoto(photo)
            } catch (error: IOException) {
                _uiState.update { it.copy(errorMessage = error.message.orEmpty().ifBlank { "Traitement photo impossible." }) }
            } finally {
                _uiState.update { it.copy(photoBusy = false, photoBusyMessage = "") }
            }
        }
    }

    fun removePhoto(photoId: String) {
        updateReportDraft { draft -> draft.copy(photos = draft.photos.filterNot { it.id == photoId }) }
    }

    /**
     * A submission already running is ignored, and nothing happens without an opened detail.
     * Validation gets photoBusy so it can block submission while photos are still being processed.
     */
    fun submitReport() {
        val state = _uiState.value
        if (state.reportSubmitting) return
        val detail = state.selectedDetail ?: return
        val validationError = TechnicianWorkOrderLogic.validateBeforeSubmit(state.reportDraft, state.photoBusy)
        if (validationError != null) {
            _uiState.update { it.copy(errorMessage = validationError) }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(reportSubmitting = true, errorMessage = null) }
            try {
                // The payload is built from the state captured when submitReport was called, not
                // from edits made during the launch.
                val payload = TechnicianWorkOrderLogic.buildSubmitPayload(detail, state.reportDraft)
                val result = repository.submitReport(detail.id, payload)
                // The first matching case picks the message: a report queued locally wins over any
                // sync fields. A sync error always uses the built message and ignores
                // result.message, while the other cases prefer the server message when it is not
                // blank.
                val success = when {
                    result.queuedLocally -> result.message.ifBlank { "Rapport ordre de travail enregistre hors ligne. Synchronisation automatique a la reconnexion." }
                    result.binsaSyncError.isNotBlank() -> "Rapport enregistre sur le serveur, erreur synchronisation BINSA: ${result.binsaSyncError}"
                    result.binsaSyncStatus.isNotBlank() -> result.message.ifBlank { "Rapport finalise. Statut BINSA: ${result.binsaSyncStatus}." }
                    result.syncedToBinsa == true -> result.message.ifBlank { "Rapport finalise et synchronise BINSA." }
                    result.syncedToBinsa == false -> result.message.ifBlank { "Rapport enregistre sur le serveur, synchronisation BINSA a verifier." }
                    else -> result.message.ifBlank { "Rapport finalise." }
                }
                // Success closes the detail and discards the draft, which returns the UI to the
                // list.
                _uiState.update {
                    it.copy(
                        selectedDetailId = 0L,
                        selectedDetail = null,
                        reportSubmitting = false,
                        reportDraft = TechnicianWorkOrderReportDraft(),
                        successMessage = success
                    )
                }
                // The pending list is always reloaded because the submitted order leaves it;
                // history reloads only when the user may view it, one after the other.
                loadList(TechnicianWorkOrderTab.PENDING, force = true)
                if (_uiState.value.canViewHistory) {
                    loadList(TechnicianWorkOrderTab.HISTORY, force = true)
                }
            } catch (error: ApiHttpException) {
                // handleApiError resets reportSubmitting, except on 401, where the session-expired
                // event takes over.
                handleApiError(error)
            } catch (error: IOException) {
                _uiState.update {
                    it.copy(
                        reportSubmitting = false,
                        errorMessage = error.message.orEmpty().ifBlank { "Validation impossible." }
                    )
                }
            }
        }
    }

    /**
     * Only users with canCreate can open the panel. createAssignedOperatorId is reset to 0; if
     * data is already cached it stays 0, and resolveAssignedOperatorId then falls back to the
     * default operator.
     */
    fun openCreatePanel() {
        if (!_uiState.value.canCreate) return
        _uiState.update {
            it.copy(
                showCreatePanel = true,
                createQuery = "",
                filteredCreateInstallations = emptyList(),
                createReason = "",
                createContactName = "",
                createClientContact = "",
                createAssignedOperatorId = 0L,
                errorMessage = null
            )
        }
        // When the cached data is used, the filtered list cleared above is rebuilt immediately
        // with the empty query.
        loadCreateDataIfNeeded()
    }

    /**
     * The debounced filter is cancelled so it cannot write into a closed panel; the fetched
     * options and installations stay cached for the next opening.
     */
    fun closeCreatePanel() {
        createFilterJob?.cancel()
        _uiState.update {
            it.copy(
                showCreatePanel = false,
                createQuery = "",
                createReason = "",
                createContactName = "",
                createClientContact = "",
                createLoading = false,
                createSubmittingInstallationId = 0L
            )
        }
    }

    /**
     * Each keystroke restarts the 140 ms debounce, so filtering runs once typing pauses.
     */
    fun updateCreateQuery(value: String) {
        _uiState.update { it.copy(createQuery = value) }
        scheduleCreateFilter()
    }

    fun updateCreateReason(value: String) {
        _uiState.update { it.copy(createReason = value) }
    }

    fun updateCreateContactName(value: String) {
        _uiState.update { it.copy(createContactName = value) }
    }

    fun updateCreateClientContact(value: String) {
        _uiState.update { it.copy(createClientContact = value) }
    }

    fun updateCreateAssignedOperator(operatorId: Long) {
        _uiState.update { it.copy(createAssignedOperatorId = operatorId) }
    }

    /**
     * createSubmittingInstallationId above 0 means a creation is in flight, so further taps are
     * ignored. The reason must not be blank after trimming, and the installation id must be
     * positive.
     */
    fun createWorkOrder(installation: InstallationListItem) {
        val state = _uiState.value
        if (state.createSubmittingInstallationId > 0L) return
        val reason = state.createReason.trim()
        if (reason.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Motif ordre de travail obligatoire.") }
            return
        }
        if (installation.id <= 0L) {
            _uiState.update { it.copy(errorMessage = "Installation invalide.") }
            return
        }
        // Uses the explicitly chosen operator when set, otherwise the default one, otherwise null.
        val operatorId = resolveAssignedOperatorId(state)
        // The submitting id is set synchronously before the launch, so a second tap in the same
        // frame is rejected by the check above.
        _uiState.update { it.copy(createSubmittingInstallationId = installation.id, errorMessage = null) }
        viewModelScope.launch {
            try {
                val result = repository.createWorkOrder(
                    TechnicianWorkOrderCreatePayload(
                        installationId = installation.id,
                        assignedOperatorId = operatorId,
                        workOrderReason = reason,
                        contactName = state.createContactName.trim(),
                        clientContact = state.createClientContact.trim().ifBlank { state.createContactName.trim() }
                    )
                )
                // Success is handled by opening the new order; errors from that step, other than
                // network errors on the detail fetch, reach the catch blocks below.
                openCreatedWorkOrder(result)
            } catch (error: ApiHttpException) {
                handleApiError(error)
            } catch (error: IOException) {
                _uiState.update {
                    it.copy(
                        createSubmittingInstallationId = 0L,
                        errorMessage = error.message.orEmpty().ifBlank { "Creation ordre de travail impossible." }
                    )
                }
            }
        }
    }

    /**
     * A result without a positive order id reports the server message, or a generic one, and
     * leaves the create panel open.
     */
    private suspend fun openCreatedWorkOrder(result: TechnicianWorkOrderCreateResult) {
        val workOrderId = result.workOrder?.id ?: 0L
        if (workOrderId <= 0L) {
            _uiState.update {
                it.copy(
                    createSubmittingInstallationId = 0L,
                    errorMessage = result.message.ifBlank { "Ordre de travail cree, mais ouverture impossible." }
                )
            }
            return
        }
        // An API error here propagates to createWorkOrder's catch blocks, which reset
        // createSubmittingInstallationId. A network error still reports the order as created.
        val detail = try {
            repository.getDetail(workOrderId)
        } catch (error: IOException) {
            _uiState.update {
                it.copy(
                    createSubmittingInstallationId = 0L,
                    showCreatePanel = false,
                    errorMessage = "Ordre de travail cree, mais ouverture impossible."
                )
            }
            // The pending list is still reloaded so the new order appears even though its detail
            // could not be opened.
            loadList(TechnicianWorkOrderTab.PENDING, force = true)
            return
        }
        // The new order opens directly in detail with a draft built from the fetched data, and the
        // panel and form are cleared in the same update.
        _uiState.update {
            it.copy(
                createSubmittingInstallationId = 0L,
                showCreatePanel = false,
                selectedDetail = detail,
                selectedDetailId = detail.id,
                loadingDetail = false,
                detailErrorMessage = null,
                reportDraft = TechnicianWorkOrderLogic.buildInitialDraft(detail),
                createQuery = "",
                createReason = "",
                createContactName = "",
                createClientContact = "",
                successMessage = result.message.ifBlank { "Ordre de travail cree." }
            )
        }
        // Refreshes pending after the detail is shown so the new order is listed when the user
        // goes back.
        loadList(TechnicianWorkOrderTab.PENDING, force = true)
    }

    /**
     * Returns the first positive value among the chosen operator id and the default operator id,
     * or null. Example: chosen 0 and default 12 gives 12; chosen 0 and no default gives null.
     */
    private fun resolveAssignedOperatorId(state: TechnicianWorkOrderUiState): Long? {
        state.createAssignedOperatorId.takeIf { it > 0L }?.let { return it }
        return state.createOptions.defaultOperator?.id?.takeIf { it > 0L }
    }

    /**
     * A tab the user may not view only clears the spinners; no request is made.
     */
    private suspend fun loadCurrentList(force: Boolean, refreshing: Boolean = false) {
        val state = _uiState.value
        if (state.selectedTab == TechnicianWorkOrderTab.PENDING && !state.canViewPending) {
            _uiState.update { it.copy(loadingList = false, refreshing = false) }
            return
        }
        if (state.selectedTab == TechnicianWorkOrderTab.HISTORY && !state.canViewHistory) {
            _uiState.update { it.copy(loadingList = false, refreshing = false) }
            return
        }
        loadList(state.selectedTab, force = force, refreshing = refreshing)
    }

    /**
     * Without force, a tab that already has its loaded flag set returns at once with no request.
     * loadingList and refreshing are set as opposites, so only one indicator shows.
     */
    private suspend fun loadList(tab: TechnicianWorkOrderTab, force: Boolean, refreshing: Boolean = false) {
        val current = _uiState.value
        if (!force && ((tab == TechnicianWorkOrderTab.PENDING && current.pendingLoaded) || (tab == TechnicianWorkOrderTab.HISTORY && current.historyLoaded))) {
            return
        }
        _uiState.update {
            it.copy(
                loadingList = !refreshing,
                refreshing = refreshing,
                listErrorMessage = null
            )
        }
        try {
            // The repository filters by these status strings and returns at most 300 orders.
            val scope = if (tab == TechnicianWorkOrderTab.HISTORY) "history" else "pending"
            val workOrders = repository.getWorkOrders(status = scope, limit = 300)
            // Results go to the requested tab's own fields, whatever tab is selected, so reloading
            // history in the background does not replace the pending list.
            _uiState.update {
                if (tab == TechnicianWorkOrderTab.HISTORY) {
                    it.copy(
                        loadingList = false,
                        refreshing = false,
                        historyWorkOrders = workOrders,
                        historyLoaded = true
                    )
                } else {
                    it.copy(
                        loadingList = false,
                        refreshing = false,
                        pendingWorkOrders = workOrders,
                        pendingLoaded = true
                    )
                }
            }
        } catch (error: ApiHttpException) {
            handleApiError(error)
        } catch (error: IOException) {
            _uiState.update {
                it.copy(
                    loadingList = false,
                    refreshing = false,
                    listErrorMessage = error.message.orEmpty().ifBlank { "Ordres de travail indisponibles." }
                )
            }
        }
    }

    /**
     * Cached data is reused only when options are loaded and the installation list is not empty,
     * so an empty list is fetched again on every opening.
     */
    private fun loadCreateDataIfNeeded() {
        val state = _uiState.value
        if (state.createOptionsLoaded && state.createInstallations.isNotEmpty()) {
            scheduleCreateFilter(immediate = true)
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(createLoading = true) }
            try {
                // Options and installations are fetched one after the other, and both are stored
                // in one update, so a failure in either leaves neither stored.
                val options = repository.getCreateOptions()
                val installations = repository.getCreationInstallations()
                // Filtering uses latest.createQuery, so text typed while loading is applied to the
                // new list; the operator choice is set to the default, or 0 when there is none.
                _uiState.update { latest ->
                    latest.copy(
                        createLoading = false,
                        createOptions = options,
                        createOptionsLoaded = true,
                        createInstallations = installations,
                        filteredCreateInstallations = filterInstallations(installations, latest.createQuery),
                        createAssignedOperatorId = options.defaultOperator?.id ?: 0L
                    )
                }
            } catch (error: ApiHttpException) {
                handleApiError(error)
            } catch (error: IOException) {
                _uiState.update {
                    it.copy(
                        createLoading = false,
                        errorMessage = error.message.orEmpty().ifBlank { "Chargement creation OT impossible." }
                    )
                }
            }
        }
    }

    /**
     * Cancels the previous filter job, then runs after a 140 ms delay unless immediate is set. The
     * filter reads the state at run time, so it always uses the newest query and list.
     */
    private fun scheduleCreateFilter(immediate: Boolean = false) {
        createFilterJob?.cancel()
        createFilterJob = viewModelScope.launch {
            if (!immediate) delay(140)
            _uiState.update { state ->
                state.copy(filteredCreateInstallations = filterInstallations(state.createInstallations, state.createQuery))
            }
        }
    }

    /**
     * A blank or whitespace-only query returns the first 80 installations. Otherwise the six
     * fields are joined with spaces and normalized, and an installation matches when that text
     * contains the normalized query, capped at 80 results. Example: "etienne" matches a city
     * "Saint-Étienne", and because of the joining a query can span two adjacent fields.
     */
    internal fun filterInstallations(installations: List<InstallationListItem>, query: String): List<InstallationListItem> {
        val normalizedQuery = query.normalizeForSearch()
        if (normalizedQuery.isBlank()) return installations.take(80)
        return installations.filter { installation ->
            val haystack = listOf(
                installation.code,
                installation.name,
                installation.sector,
                installation.city,
                installation.address,
                installation.postalCode
            ).joinToString(" ").normalizeForSearch()
            haystack.contains(normalizedQuery)
        }.take(80)
    }

    // Lowercases and strips diacritics so that searches ignore case and accents.
    private fun String.normalizeForSearch(): String =
        trim()
            .lowercase(Locale.ROOT)
            .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
            .replace(Regex("\\p{M}+"), "")

    /**
     * The rule check and the append are separate steps: canAddPhoto sees the photos currently in
     * the draft, and a non-null reason is shown instead of adding the photo.
     */
    private fun addProcessedPhoto(photo: MaintenancePhotoItem) {
        val state = _uiState.value
        val rejectionReason = TechnicianWorkOrderLogic.canAddPhoto(state.reportDraft.photos, photo)
        if (rejectionReason != null) {
            _uiState.update { it.copy(errorMessage = rejectionReason) }
            return
        }
        updateReportDraft { draft -> draft.copy(photos = draft.photos + photo) }
    }

    /**
     * Runs once at a time. Cached options are shown first when there are any, then the fresh list
     * replaces them even if it is empty. Any failure only clears the loading flag, so cached
     * options shown earlier remain.
     */
    private fun loadMaterialArticleOptions() {
        if (_uiState.value.materialArticleOptionsLoading) return
        viewModelScope.launch {
            _uiState.update { it.copy(materialArticleOptionsLoading = true) }
            try {
                val cached = repository.loadCachedGlobalMaterialArticleOptions()
                if (cached.isNotEmpty()) {
                    _uiState.update { it.copy(materialArticleOptions = cached, materialArticleOptionsLoading = false) }
                }
                val fresh = repository.loadGlobalMaterialArticleOptions()
                _uiState.update {
                    it.copy(
                        materialArticleOptionsLoading = false,
                        materialArticleOptions = fresh
                    )
                }
            } catch (_: Exception) {
                _uiState.update {
                    it.copy(materialArticleOptionsLoading = false)
                }
            }
        }
    }

    /**
     * The input is trimmed, and blank input matches nothing. All article ids are checked before
     * any label, so an option whose id equals the text wins over an earlier option whose label
     * does.
     */
    private fun findExactMaterialArticleOption(
        options: List<MaintenanceMaterialArticleOption>,
        rawValue: String
    ): MaintenanceMaterialArticleOption? {
        val value = rawValue.trim()
        if (value.isBlank()) return null
        return options.firstOrNull { it.articleId.equals(value, ignoreCase = true) }
            ?: options.firstOrNull { it.label.equals(value, ignoreCase = true) }
    }

    /**
     * A 401 logs out and then sends SessionExpired in a new coroutine, leaving busy flags as they
     * are. Any other status clears every loading and submitting flag across list, detail, report
     * and creation, and sets the general errorMessage rather than a section-specific one.
     */
    private fun handleApiError(error: ApiHttpException) {
        if (error.statusCode == 401) {
            viewModelScope.launch {
                authSource.logout()
                _events.send(TechnicianWorkOrderUiEvent.SessionExpired)
            }
            return
        }
        _uiState.update {
            it.copy(
                loadingList = false,
                refreshing = false,
                loadingDetail = false,
                reportSubmitting = false,
                createLoading = false,
                createSubmittingInstallationId = 0L,
                errorMessage = error.message
            )
        }
    }
}
