/*
 * Presentation state for a stock screen: a ViewModel that keeps one StockUiState flow and a
 * buffered channel of one-shot events (toasts, session expiry) for the UI. Loads go through
 * loadModule, which cancels any earlier load, applies snapshots from the repository as they
 * arrive, and then starts image and offline-cache warm-up jobs. User actions update state
 * synchronously through _uiState.update, and preference fields are saved after each change. A
 * multi-article movement draft is built locally, then sent through the repository one by one or as
 * a single entry, and the result is reflected in the sync status.
 */
package com.solbevan.mobile.presentation.stock

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solbevan.mobile.data.remote.StockItemListRequest
import com.solbevan.mobile.data.repository.ApiHttpException
import com.solbevan.mobile.data.repository.AuthUserSource
import com.solbevan.mobile.data.repository.StockPayloadParser
import com.solbevan.mobile.data.repository.StockRepository
import com.solbevan.mobile.data.repository.StockUiPreferences
import com.solbevan.mobile.data.repository.loadArticleDetail
import com.solbevan.mobile.data.repository.loadCachedMovementArticleOptions
import com.solbevan.mobile.data.repository.loadMovementArticleOptions
import com.solbevan.mobile.data.repository.preloadItemImages
import com.solbevan.mobile.data.repository.warmOfflineCaches
import com.solbevan.mobile.domain.model.AppUser
import com.solbevan.mobile.domain.model.PaginationInfo
import com.solbevan.mobile.domain.model.StockActionResult
import com.solbevan.mobile.domain.model.StockArticleDetail
import com.solbevan.mobile.domain.model.StockArticleDraft
import com.solbevan.mobile.domain.model.StockItem
import com.solbevan.mobile.domain.model.StockItemSortOption
import com.solbevan.mobile.domain.model.StockModuleSnapshot
import com.solbevan.mobile.domain.model.StockMovement
import com.solbevan.mobile.domain.model.StockMovementDraft
import com.solbevan.mobile.domain.model.StockMovementDraftItem
import com.solbevan.mobile.domain.model.StockMovementFilters
import com.solbevan.mobile.domain.model.StockMovementType
import com.solbevan.mobile.domain.model.StockSortDirection
import com.solbevan.mobile.domain.model.StockSyncState
import com.solbevan.mobile.domain.model.StockSyncStatus
import com.solbevan.mobile.domain.model.StockTab
import com.solbevan.mobile.domain.model.UserPermissions
import com.solbevan.mobile.util.AppDebugLogger
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Takes the auth source for the current user and permissions, and the repository for data,
 * preferences and the pending-action stream.
 */
class StockViewModel(
    private val authSource: AuthUserSource,
    private val repository: StockRepository
) : ViewModel() {

    /**
     * Internal rather than private, so code in the same module can read or write the state
     * directly. The UI should collect the read-only uiState instead.
     */
    internal val _uiState = MutableStateFlow(StockUiState())
    val uiState: StateFlow<StockUiState> = _uiState.asStateFlow()

    /**
     * BUFFERED capacity means send rarely suspends. receiveAsFlow gives each event to a single
     * collector, so two collectors would split events between them rather than both getting each
     * one.
     */
    private val _events = Channel<StockUiEvent>(Channel.BUFFERED)
    val events: Flow<StockUiEvent> = _events.receiveAsFlow()

    /**
     * Guards initialize so that only its first call starts a load, even if the screen calls it
     * again after recreation.
     */
    private var initialized = false
    /**
     * Becomes true once a signed-in user's name has been placed in the technician filter. Until
     * then, every loadModule tries again through applySessionMovementFiltersIfNeeded.
     */
    private var movementFiltersResolvedForSession = false
    /**
     * Handle of the running loadModule coroutine. A new load cancels it, so only the latest
     * request can write snapshots or errors.
     */
    private var loadJob: Job? = null
    /**
     * The image prefetch and offline warm-up are restarted after each applied snapshot, so older
     * warm-ups cannot overwrite newer data.
     */
    private var imagePrefetchJob: Job? = null
    private var offlineWarmupJob: Job? = null

    init {
        // Saved preferences and the cached user are read synchronously here, so the first emitted
        // state already has the right tab, scope, query, sort and filters before any network call.
        val savedPreferences = repository.getUiPreferences()
        val initialUser = authSource.getCurrentUser()
        // With no signed-in user, default permissions are used, so the ERRORS tab may be replaced
        // by OVERVIEW below.
        val initialPermissions = initialUser?.permissions ?: UserPermissions()
        val initialSelectedTab = normalizeSelectedTab(savedPreferences.selectedTab, initialPermissions)
        val initialMovementFilters = resolveMovementFiltersForSession(
            preferredFilters = savedPreferences.movementFilters,
            user = initialUser
        )
        // The flag is set only if there is a user and the technician is non-blank. Otherwise the
        // first loadModule resolves the filters again after refreshing the user.
        movementFiltersResolvedForSession = isMovementFiltersResolvedForSession(initialUser, initialMovementFilters)
        _uiState.update { state ->
            state.copy(
                permissions = initialPermissions,
                selectedScopeKey = savedPreferences.selectedScopeKey,
                selectedTab = initialSelectedTab,
                searchQuery = savedPreferences.searchQuery,
                sortOption = savedPreferences.sortOption,
                sortDirection = savedPreferences.sortDirection,
                movementFilters = initialMovementFilters
            )
        }
        // If normalizing changed the tab or filled the technician, the corrected values are
        // written back so the next launch starts from them.
        if (initialSelectedTab != savedPreferences.selectedTab || initialMovementFilters != savedPreferences.movementFilters) {
            persistPreferences()
        }

        // Keeps the pending offline actions reflected in the UI state.
        viewModelScope.launch {
            repository.observePendingActions().collect { pendingActions ->
                _uiState.update { state ->
                    state.copy(
                        pendingActions = pendingActions,
                        syncStatus = if (pendingActions.isNotEmpty()) {
                            // Each non-empty emission replaces the status with an OFFLINE_LOCAL
                            // message that gives the count, for example "sync locale 3 action(s)
                            // en attente".
                            StockSyncStatus(
                                StockSyncState.OFFLINE_LOCAL,
                                "sync locale ${pendingActions.size} action(s) en attente"
                            )
                        } else {
                            // An empty list leaves the current status unchanged. The offline
                            // status is replaced only by a later snapshot or action result.
                            state.syncStatus
                        }
                    )
                }
            }
        }
    }

    /**
     * Entry point for the screen. It loads from cache first (forceServerSync false) and still asks
     * for a refresh afterwards, with a full offline resync.
     */
    fun initialize() {
        if (initialized) return
        initialized = true
        AppDebugLogger.i(TAG, "initialize")
        loadModule(forceServerSync = false, alwaysRefreshAfterCache = true, fullOfflineResync = true)
    }

    /**
     * Forces a server sync with full offline resync. alwaysRefreshAfterCache stays false, since
     * the forced branch at the end of loadModule already applies a final snapshot.
     */
    fun refresh() {
        AppDebugLogger.i(TAG, "refresh")
        loadModule(forceServerSync = true, fullOfflineResync = true)
    }

    /**
     * Only changes and saves the tab. No reload happens, because the loaded snapshot covers all
     * tabs.
     */
    fun selectTab(tab: StockTab) {
        _uiState.update { it.copy(selectedTab = normalizeSelectedTab(tab, it.permissions)) }
        persistPreferences()
    }

    /**
     * A scope change needs new data. It is saved first, so the load and a later app start both see
     * the new key.
     */
    fun selectScope(scopeKey: String) {
        AppDebugLogger.i(TAG, "selectScope | scope=$scopeKey")
        _uiState.update {
            it.copy(selectedScopeKey = scopeKey)
        }
        persistPreferences()
        loadModule(forceServerSync = false, alwaysRefreshAfterCache = true)
    }

    /**
     * The list is filtered at once from allItems for quick feedback, then loadModule asks the
     * repository with the new query. Pagination resets to its default because page numbers from
     * the old query no longer apply.
     */
    fun updateSearchQuery(query: String) {
        _uiState.update { state ->
            val filteredItems = applyItemFilterAndSort(
                items = state.allItems,
                query = query,
                sortOption = state.sortOption,
                sortDirection = state.sortDirection
            )
            // Both counts are set to the local filtered size until the reload returns real totals.
            state.copy(
                searchQuery = query,
                items = filteredItems,
                itemPagination = PaginationInfo(),
                isLoadingMoreItems = false,
                loadedItemCount = filteredItems.size,
                totalItemCount = filteredItems.size
            )
        }
        persistPreferences()
        loadModule(forceServerSync = false, alwaysRefreshAfterCache = true)
    }

    /**
     * Same pattern as the search query: local re-sort at once, then a reload with the new sort
     * field.
     */
    fun updateSortOption(option: StockItemSortOption) {
        _uiState.update { state ->
            val filteredItems = applyItemFilterAndSort(
                items = state.allItems,
                query = state.searchQuery,
                sortOption = option,
                sortDirection = state.sortDirection
            )
            state.copy(
                sortOption = option,
                items = filteredItems,
                itemPagination = PaginationInfo(),
                isLoadingMoreItems = false,
                loadedItemCount = filteredItems.size,
                totalItemCount = filteredItems.size
            )
        }
        persistPreferences()
        loadModule(forceServerSync = false, alwaysRefreshAfterCache = true)
    }

    /**
     * Same pattern for the direction. The reload sends "asc" or "desc".
     */
    fun updateSortDirection(direction: StockSortDirection) {
        _uiState.update { state ->
            val filteredItems = applyItemFilterAndSort(
                items = state.allItems,
                query = state.searchQuery,
                sortOption = state.sortOption,
                sortDirection = direction
            )
            state.copy(
                sortDirection = direction,
                items = filteredItems,
                itemPagination = PaginationInfo(),
                isLoadingMoreItems = false,
                loadedItemCount = filteredItems.size,
                totalItemCount = filteredItems.size
            )
        }
        persistPreferences()
        loadModule(forceServerSync = false, alwaysRefreshAfterCache = true)
    }

    /**
     * Appends the next server page of items. It does nothing while a full load or refresh is
     * running, or when the state says there are no more pages.
     */
    fun loadMoreItems() {
        val state = _uiState.value
        // The state is captured once, so the page number, scope and request all come from this
        // moment even if the state changes while the request runs.
        if (!state.canLoadMoreItems || state.isLoading || state.isRefreshing) return
        viewModelScope.launch {
            // Example: if the current pagination is on page 2, this asks for page 3.
            // buildItemListRequest raises any value below 1 to 1.
            val nextPage = state.itemPagination.page + 1
            val debugToken = AppDebugLogger.start(
                TAG,
                "loadMoreItems",
                "page=$nextPage | scope=${state.selectedScopeKey}"
            )
            _uiState.update { it.copy(isLoadingMoreItems = true) }
            runCatching {
                repository.loadItemsPage(
                    selectedScopeKey = state.selectedScopeKey,
                    overview = state.overview,
                    request = buildItemListRequest(state, page = nextPage)
                )
            }.onSuccess { pageResult ->
                _uiState.update { current ->
                    val mergedItems = current.allItems + pageResult.items
                    current.copy(
                        allItems = mergedItems,
                        items = mergedItems,
                        isLoadingMoreItems = false,
                        itemPagination = pageResult.pagination,
                        loadedItemCount = mergedItems.size,
                        totalItemCount = pageResult.totalItems
                    )
                }
                AppDebugLogger.success(
                    TAG,
                    "loadMoreItems",
                    debugToken,
                    "page=$nextPage | added=${pageResult.items.size}"
                )
            }.onFailure { error ->
                AppDebugLogger.failure(TAG, "loadMoreItems", debugToken, error)
                _uiState.update { it.copy(isLoadingMoreItems = false) }
                // Falls back to a fixed French message when the exception has no message.
                _events.send(StockUiEvent.ToastMessage(error.message ?: "Chargement des articles impossible."))
            }
        }
    }

    /**
     * The filter setters reset the offset to 0 and save the filters, but they do not reload. The
     * list changes only when applyMovementFilters is called.
     */
    fun updateMovementFilterQuery(query: String) {
        _uiState.update { it.copy(movementFilters = it.movementFilters.copy(offset = 0, query = query)) }
        persistPreferences()
    }

    fun updateMovementFilterType(type: String) {
        _uiState.update { it.copy(movementFilters = it.movementFilters.copy(offset = 0, type = type)) }
        persistPreferences()
    }

    fun updateMovementFilterStore(store: String) {
        _uiState.update { it.copy(movementFilters = it.movementFilters.copy(offset = 0, store = store)) }
        persistPreferences()
    }

    fun updateMovementFilterDate(date: String) {
        _uiState.update { it.copy(movementFilters = it.movementFilters.copy(offset = 0, date = date)) }
        persistPreferences()
    }

    fun updateMovementFilterTechnician(technician: String) {
        _uiState.update { it.copy(movementFilters = it.movementFilters.copy(offset = 0, technician = technician)) }
        persistPreferences()
    }

    /**
     * Applies the edited filters with a forced server sync, since cached movements may not match
     * the new filters.
     */
    fun applyMovementFilters() {
        loadModule(forceServerSync = true, alwaysRefreshAfterCache = false)
    }

    fun loadMoreMovements() {
        val state = _uiState.value
        // Same guard as loadMoreItems, using the movement-specific flag.
        if (!state.canLoadMoreMovements || state.isLoading || state.isRefreshing) return
        viewModelScope.launch {
            // Locally pending movements are not counted in the remote offset.
            val offset = state.movements.count { !it.pendingLocal }
            val debugToken = AppDebugLogger.start(
                TAG,
                "loadMoreMovements",
                "offset=$offset | scope=${state.selectedScopeKey}"
            )
            _uiState.update { it.copy(isLoadingMoreMovements = true) }
            runCatching {
                // The repository returns a pair: the page of movements and whether more remain.
                // The pair is destructured in onSuccess.
                repository.loadMovementPage(state.movementFilters.copy(offset = offset))
            }.onSuccess { (pageMovements, hasMore) ->
                _uiState.update { current ->
                    val mergedMovements = (current.movements + pageMovements).withKnownItemImages(current.allItems)
                    current.copy(
                        movements = mergedMovements,
                        isLoadingMoreMovements = false,
                        canLoadMoreMovements = hasMore
                    )
                }
                AppDebugLogger.success(
                    TAG,
                    "loadMoreMovements",
                    debugToken,
                    "offset=$offset | added=${pageMovements.size}"
                )
            }.onFailure { error ->
                AppDebugLogger.failure(TAG, "loadMoreMovements", debugToken, error)
                _uiState.update { it.copy(isLoadingMoreMovements = false) }
                _events.send(StockUiEvent.ToastMessage(error.message ?: "Chargement des mouvements impossible."))
            }
        }
    }

    /**
     * Opens the detail sheet at once with a placeholder detail built from the tapped item, then
     * replaces it with the full detail when it loads.
     */
    fun openArticle(item: StockItem) {
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isArticleLoading = true,
                    articleDetail = StockArticleDetail(item = item, canEdit = it.canEditArticles),
                    articleEditDraft = StockArticleDraft()
                )
            }
            // The literal "__global__" is the scope key that this ViewModel also uses for entry
            // movements in resolveInMemoryMovementArticleOptions.
            val isGlobalScope = _uiState.value.selectedScopeKey == "__global__"
            runCatching { repository.loadArticleDetail(item.articleNumber, isGlobalScope, item) }
                .onSuccess { detail ->
                    _uiState.update {
                        // canEdit always comes from the UI state's permission, not from the loaded
                        // detail. The edit draft is rebuilt from the loaded values.
                        it.copy(
                            isArticleLoading = false,
                            articleDetail = detail.copy(canEdit = it.canEditArticles),
                            articleEditDraft = detail.toDraft()
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update { it.copy(isArticleLoading = false) }
                    _events.send(StockUiEvent.ToastMessage(error.message ?: "Chargement article impossible."))
                }
        }
    }

    /**
     * Also resets the edit draft, so reopening another article cannot show unsaved changes from
     * this one.
     */
    fun closeArticle() {
        _uiState.update {
            it.copy(
                articleDetail = null,
                articleEditDraft = StockArticleDraft()
            )
        }
    }

    /**
     * Shows the preview right away with the item as given, then tries to load images for that one
     * item (limit 1).
     */
    fun openItemImagePreview(item: StockItem) {
        val title = "${item.articleNumber} | ${item.name}"
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    imagePreviewItem = item,
                    imagePreviewTitle = title,
                    isImagePreviewLoading = true
                )
            }
            // Any failure or an empty result falls back to the original item, so the preview
            // always ends with a non-null item and loading off.
            val previewItem = runCatching { repository.preloadItemImages(listOf(item), 1) }
                .getOrNull()
                ?.firstOrNull()
                ?: item
            _uiState.update {
                it.copy(
                    imagePreviewItem = previewItem,
                    isImagePreviewLoading = false
                )
            }
        }
    }

    fun openMovementImagePreview(movement: StockMovement) {
        // The movement is turned into a StockItem, using a known item from allItems when that item
        // has more images.
        openItemImagePreview(movement.toPreviewStockItem(_uiState.value.allItems))
    }

    fun closeImagePreview() {
        _uiState.update {
            it.copy(
                imagePreviewItem = null,
                imagePreviewTitle = "",
                isImagePreviewLoading = false
            )
        }
    }

    /**
     * Callers pass a transform, so each field edit is applied to the latest draft inside the
     * atomic update.
     */
    fun updateArticleDraft(transform: (StockArticleDraft) -> StockArticleDraft) {
        _uiState.update { it.copy(articleEditDraft = transform(it.articleEditDraft)) }
    }

    /**
     * Needs an open article and edit permission. Otherwise it returns without any feedback.
     */
    fun saveArticle() {
        val state = _uiState.value
        val detail = state.articleDetail ?: return
        if (!state.canEditArticles) return
        viewModelScope.launch {
            _uiState.update { it.copy(isArticleSaving = true) }
            try {
                // The draft is read from the state captured before launch, so edits made after
                // tapping save are not included.
                val payload = state.articleEditDraft.toUpdateJson()
                val result = repository.updateArticle(detail.item.articleNumber, payload)
                // The action result updates the sync status. refresh then reloads so lists show
                // the saved values.
                applyActionResult(result)
                _uiState.update { it.copy(isArticleSaving = false) }
                refresh()
            } catch (error: ApiHttpException) {
                _uiState.update { it.copy(isArticleSaving = false) }
                _events.send(StockUiEvent.ToastMessage(error.message))
            } catch (error: IOException) {
                _uiState.update { it.copy(isArticleSaving = false) }
                _events.send(StockUiEvent.ToastMessage(error.message.orEmpty()))
            }
        }
    }

    /**
     * Starts a fresh draft with type ENTRY. Article options are cleared, and they load only after
     * a type or store is chosen.
     */
    fun openMovementEditor() {
        _uiState.update {
            it.copy(
                isMovementEditorVisible = true,
                isMovementArticleOptionsLoading = false,
                movementArticleOptions = emptyList(),
                movementDraft = StockMovementDraft(type = StockMovementType.ENTRY)
            )
        }
    }

    /**
     * Resets the draft to its defaults and drops the options, so the next opening starts clean.
     */
    fun closeMovementEditor() {
        _uiState.update {
            it.copy(
                isMovementEditorVisible = false,
                isMovementArticleOptionsLoading = false,
                movementArticleOptions = emptyList(),
                movementDraft = StockMovementDraft()
            )
        }
    }

    /**
     * Changing the type clears stores, the current article, the batch and create-new mode, because
     * options and validity depend on the type. The options load below then returns an empty list,
     * since no source store is set yet.
     */
    fun updateMovementType(type: StockMovementType) {
        _uiState.update {
            it.copy(
                movementDraft = it.movementDraft.copy(
                    type = type,
                    typeSelected = true,
                    sourceStoreId = "",
                    destinationStoreId = "",
                    articleNumber = "",
                    articleName = "",
                    quantity = "1",
                    selectedArticles = emptyList(),
                    isPickingArticle = false,
                    createNewArticle = false,
                    articleDraft = StockArticleDraft()
                )
            )
        }
        loadMovementArticleOptions()
    }

    /**
     * A new source store changes which articles are available, so the batch and current pick are
     * cleared before options reload.
     */
    fun updateMovementSourceStore(storeId: String) {
        _uiState.update {
            it.copy(
                movementDraft = it.movementDraft.copy(
                    sourceStoreId = storeId,
                    selectedArticles = emptyList(),
                    articleNumber = "",
                    articleName = "",
                    quantity = "1",
                    isPickingArticle = false
                )
            )
        }
        loadMovementArticleOptions()
    }

    /**
     * The destination is also part of the condition for TRANSFER options, so choosing it clears
     * the pick and reloads.
     */
    fun updateMovementDestinationStore(storeId: String) {
        _uiState.update {
            it.copy(
                movementDraft = it.movementDraft.copy(
                    destinationStoreId = storeId,
                    selectedArticles = emptyList(),
                    articleNumber = "",
                    articleName = "",
                    quantity = "1",
                    isPickingArticle = false
                )
            )
        }
        loadMovementArticleOptions()
    }

    /**
     * Enters picking mode and leaves create-new mode. Options are reloaded in case the stores
     * changed since the last load.
     */
    fun startMovementArticleSelection() {
        _uiState.update {
            it.copy(
                movementDraft = it.movementDraft.copy(
                    isPickingArticle = true,
                    createNewArticle = false,
                    articleNumber = "",
                    articleName = "",
                    quantity = "1"
                )
            )
        }
        loadMovementArticleOptions()
    }

    /**
     * Leaves picking mode and clears the current article. Articles already in the batch are kept.
     */
    fun cancelMovementArticleSelection() {
        _uiState.update {
            it.copy(
                movementDraft = it.movementDraft.copy(
                    isPickingArticle = false,
                    articleNumber = "",
                    articleName = "",
                    quantity = "1"
                )
            )
        }
    }

    /**
     * Typing a number clears the name outside create-new mode. A stale name then cannot stay
     * paired with a different number, and addMovementArticleToDraft will look the name up from the
     * options.
     */
    fun updateMovementArticleQuery(query: String) {
        _uiState.update {
            it.copy(
                movementDraft = it.movementDraft.copy(
                    articleNumber = query,
                    articleName = if (it.movementDraft.createNewArticle) {
                        it.movementDraft.articleName
                    } else {
                        ""
                    }
                )
            )
        }
    }

    /**
     * Keeps a quantity the user already typed, and falls back to "1" only when it is blank.
     */
    fun selectMovementArticle(item: StockItem) {
        _uiState.update {
            it.copy(
                movementDraft = it.movementDraft.copy(
                    articleNumber = item.articleNumber,
                    articleName = item.name,
                    quantity = it.movementDraft.quantity.ifBlank { "1" }
                )
            )
        }
    }

    fun updateMovementQuantity(quantity: String) {
        _uiState.update {
            it.copy(movementDraft = it.movementDraft.copy(quantity = quantity))
        }
    }

    /**
     * Does nothing without create permission. Create-new mode always forces an ENTRY movement and
     * clears the batch.
     */
    fun toggleCreateNewArticle(enabled: Boolean) {
        if (!_uiState.value.canCreateArticles) return
        _uiState.update { state ->
            state.copy(
                movementDraft = state.movementDraft.copy(
                    type = StockMovementType.ENTRY,
                    typeSelected = true,
                    createNewArticle = enabled,
                    isPickingArticle = false,
                    articleNumber = "",
                    articleName = "",
                    quantity = "1",
                    selectedArticles = emptyList(),
                    articleDraft = if (enabled) {
                        // Turning the mode on keeps an earlier article draft. Turning it off
                        // discards the draft.
                        state.movementDraft.articleDraft
                    } else {
                        StockArticleDraft()
                    }
                )
            )
        }
        // Enabling reserves the next manual article number from the repository. Disabling goes
        // back to the option list.
        if (enabled) {
            ensureNextManualArticleNumber()
        } else {
            loadMovementArticleOptions()
        }
    }

    fun updateMovementArticleDraft(transform: (StockArticleDraft) -> StockArticleDraft) {
        _uiState.update {
            it.copy(movementDraft = it.movementDraft.copy(articleDraft = transform(it.movementDraft.articleDraft)))
        }
    }

    /**
     * Blank scans are ignored. A scan sets the number and opens picking mode even if no option
     * matches.
     */
    fun applyScannedArticleNumber(articleNumber: String) {
        if (articleNumber.isBlank()) return
        _uiState.update { state ->
            val match = state.movementArticleOptions.firstOrNull {
                // The match ignores case. With no match the name is empty, but
                // addMovementArticleToDraft looks again at the options when the article is added.
                it.articleNumber.equals(articleNumber, ignoreCase = true)
            }
            state.copy(
                movementDraft = state.movementDraft.copy(
                    articleNumber = articleNumber,
                    articleName = match?.name ?: "",
                    quantity = state.movementDraft.quantity.ifBlank { "1" },
                    isPickingArticle = true
                )
            )
        }
    }

    /**
     * Validates the current pick and adds it to the batch. Create-new mode is rejected because
     * that mode is submitted directly.
     */
    fun addMovementArticleToDraft() {
        val state = _uiState.value
        val draft = state.movementDraft
        if (draft.createNewArticle) {
            viewModelScope.launch {
                _events.send(StockUiEvent.ToastMessage("Le mode nouvel article utilise une validation directe."))
            }
            return
        }
        // Option values win over typed text. For example, typing "a12" matches option "A12", and
        // the batch stores "A12" with that option's name and images.
        val selectedArticle = state.movementArticleOptions.firstOrNull {
            it.articleNumber.equals(draft.articleNumber, ignoreCase = true)
        }
        val articleNumber = selectedArticle?.articleNumber ?: draft.articleNumber.trim()
        val articleName = selectedArticle?.name ?: draft.articleName.trim()
        // For example, "2,0" becomes "2" before validation and storage.
        val quantity = normalizeMovementQuantity(draft.quantity)

        val validationMessage = when {
            articleNumber.isBlank() -> "Article requis."
            articleName.isBlank() -> "Selectionne un article dans la liste ou avec le scan."
            // A quantity that cannot be parsed counts as 0.0, so text such as "abc" is rejected
            // here.
            parseMovementQuantity(quantity) <= 0.0 -> "Quantite invalide."
            else -> null
        }
        if (validationMessage != null) {
            viewModelScope.launch { _events.send(StockUiEvent.ToastMessage(validationMessage)) }
            return
        }

        val nextItem = StockMovementDraftItem(
            articleNumber = articleNumber,
            articleName = articleName,
            quantity = quantity,
            imageUrl = selectedArticle?.imageUrl.orEmpty(),
            cachedImagePath = selectedArticle?.cachedImagePath.orEmpty(),
            imageUrls = selectedArticle?.imageUrls.orEmpty(),
            cachedImagePaths = selectedArticle?.cachedImagePaths.orEmpty()
        )

        _uiState.update { current ->
            // An article already in the batch gets its quantities added up.
            val updatedArticles = current.movementDraft.selectedArticles.toMutableList()
            val existingIndex = updatedArticles.indexOfFirst { it.articleNumber.equals(articleNumber, ignoreCase = true) }
            if (existingIndex >= 0) {
                val existing = updatedArticles[existingIndex]
                // Example: an existing "2" plus a new "1,5" gives 2.0 + 1.5 = 3.5. The Double's
                // string "3.5" is kept, while a sum of 4.0 would become "4".
                val mergedQuantity = normalizeMovementQuantity(
                    (parseMovementQuantity(existing.quantity) + parseMovementQuantity(nextItem.quantity)).toString()
                )
                updatedArticles[existingIndex] = existing.copy(
                    articleName = nextItem.articleName,
                    quantity = mergedQuantity,
                    imageUrl = nextItem.imageUrl.ifBlank { existing.imageUrl },
                    cachedImagePath = nextItem.cachedImagePath.ifBlank { existing.cachedImagePath },
                    imageUrls = nextItem.imageUrls.ifEmpty { existing.imageUrls },
                    cachedImagePaths = nextItem.cachedImagePaths.ifEmpty { existing.cachedImagePaths }
                )
            } else {
                updatedArticles += nextItem
            }
            // The input fields are reset for the next pick. The batch itself is stored in
            // selectedArticles.
            current.copy(
                movementDraft = current.movementDraft.copy(
                    articleNumber = "",
                    articleName = "",
                    quantity = "1",
                    isPickingArticle = false,
                    selectedArticles = updatedArticles
                )
            )
        }
    }

    /**
     * Removes by article number, ignoring case.
     */
    fun removeMovementDraftArticle(articleNumber: String) {
        _uiState.update {
            it.copy(
                movementDraft = it.movementDraft.copy(
                    selectedArticles = it.movementDraft.selectedArticles.filterNot {
                        article -> article.articleNumber.equals(articleNumber, ignoreCase = true)
                    }
                )
            )
        }
    }

    /**
     * The quantity is stored as typed, without normalizing. submitMovementBatch passes it on as
     * given.
     */
    fun updateMovementDraftArticleQuantity(articleNumber: String, quantity: String) {
        _uiState.update {
            it.copy(
                movementDraft = it.movementDraft.copy(
                    selectedArticles = it.movementDraft.selectedArticles.map { article ->
                        if (article.articleNumber.equals(articleNumber, ignoreCase = true)) {
                            article.copy(quantity = quantity)
                        } else {
                            article
                        }
                    }
                )
            )
        }
    }

    /**
     * Picks one of three paths from the captured draft: a batch when articles are selected, a new
     * article with its entry in create-new mode, or a single movement.
     */
    fun submitMovement() {
        val state = _uiState.value
        viewModelScope.launch {
            val debugToken = AppDebugLogger.start(
                TAG,
                "submitMovement",
                "type=${state.movementDraft.type.name} | source=${state.movementDraft.sourceStoreId} | destination=${state.movementDraft.destinationStoreId}"
            )
            _uiState.update { it.copy(isSubmittingMovement = true) }
            runCatching {
                // A non-empty batch takes priority, even if the single-article fields also hold a
                // value.
                if (state.movementDraft.selectedArticles.isNotEmpty()) {
                    submitMovementBatch(state)
                } else if (state.movementDraft.createNewArticle) {
                    repository.submitManualArticleWithEntry(state.movementDraft, state.overview)
                } else {
                    repository.submitMovement(state.movementDraft, state.overview)
                }
            }.onSuccess { result ->
                _uiState.update { it.copy(isSubmittingMovement = false) }
                applyActionResult(result)
                // Results queued only on the device skip the refresh, since the server has nothing
                // new. The pending-actions stream already shows them.
                if (!result.queuedLocally) {
                    refresh()
                }
                AppDebugLogger.success(TAG, "submitMovement", debugToken, result.message)
            }.onFailure { error ->
                _uiState.update { it.copy(isSubmittingMovement = false) }
                AppDebugLogger.failure(TAG, "submitMovement", debugToken, error)
                // Exceptions not caught inside submitMovementBatch land here too, which ends the
                // batch at that article.
                _events.send(StockUiEvent.ToastMessage(error.message ?: "Mouvement impossible."))
            }
        }
    }

    /**
     * Sends the chosen side for a discrepancy, then reloads so the errors list updates. Only
     * IOException is turned into a toast here.
     */
    fun reconcileDiscrepancy(discrepancyId: String, keepSource: String) {
        viewModelScope.launch {
            try {
                repository.reconcileDiscrepancy(discrepancyId, keepSource)
                _events.send(StockUiEvent.ToastMessage("ecart traite"))
                refresh()
            } catch (error: IOException) {
                _events.send(StockUiEvent.ToastMessage(error.message.orEmpty()))
            }
        }
    }

    /**
     * Central loader. The repository may call the callback several times: cache-only snapshots are
     * only remembered, other snapshots are applied as they come, and a final callback marks the
     * load as having had a live update.
     */
    private fun loadModule(
        forceServerSync: Boolean,
        alwaysRefreshAfterCache: Boolean = false,
        fullOfflineResync: Boolean = false
    ) {
        // Cancelling first makes the newest request win. A cancelled older job rethrows
        // CancellationException below and so posts no error.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // The request parameters come from this captured state. Changes to scope, query or
            // sort made during the load start their own loadModule.
            val currentState = _uiState.value
            val debugToken = AppDebugLogger.start(
                TAG,
                "loadModule",
                "forceServerSync=$forceServerSync | alwaysRefreshAfterCache=$alwaysRefreshAfterCache | fullOfflineResync=$fullOfflineResync | scope=${currentState.selectedScopeKey} | tab=${currentState.selectedTab.name} | search=${currentState.searchQuery}"
            )
            // isRefreshing is true only for forced server syncs, so the UI can tell a
            // pull-to-refresh from a background load.
            _uiState.update { it.copy(isLoading = true, isRefreshing = forceServerSync, errorMessage = null) }
            // The user is refreshed before the request, so permissions and the technician filter
            // use the latest profile when possible.
            val currentUser = refreshUserWithFallback(authSource.getCurrentUser())
            applySessionMovementFiltersIfNeeded(currentUser)
            var bootstrapSnapshot: StockModuleSnapshot? = null
            var cacheOnlySnapshot: StockModuleSnapshot? = null
            var hasLiveUpdate = false

            runCatching {
                repository.loadModule(
                    requestedScopeKey = currentState.selectedScopeKey,
                    user = currentUser,
                    forceServerSync = forceServerSync,
                    itemSearchQuery = currentState.searchQuery,
                    itemSortField = when (currentState.sortOption) {
                        // Maps the sort option to the server's field names. This must match the
                        // mapping in buildItemListRequest.
                        StockItemSortOption.ARTICLE_NUMBER -> "articleNumber"
                        StockItemSortOption.NAME -> "articleName"
                        StockItemSortOption.QUANTITY -> "quantityInStock"
                        StockItemSortOption.STORE -> "storageLocation"
                    },
                    itemSortDirection = if (currentState.sortDirection == StockSortDirection.DESC) "desc" else "asc",
                    movementFilters = currentState.movementFilters
                ) { snapshot, isFinal ->
                    if (snapshot.cacheOnly) {
                        // Cache-only snapshots are kept as a fallback for the forced-sync branch
                        // below, but never shown from here.
                        cacheOnlySnapshot = snapshot
                        if (!isFinal) {
                            AppDebugLogger.i(TAG, "loadModule live callback ignored | reason=cacheOnly")
                        }
                        // Returns from the callback lambda only. The repository call continues.
                        return@loadModule
                    }
                    if (isFinal) {
                        hasLiveUpdate = true
                    }
                    // Non-final snapshots keep the loading and refreshing flags on, and the final
                    // one turns them off.
                    applySnapshot(
                        snapshot = snapshot,
                        isLoading = !isFinal,
                        isRefreshing = !isFinal,
                        syncStatusOverride = null
                    )
                    // The full offline warm-up runs only once, on the final snapshot of a load
                    // that asked for a full resync.
                    startPostLoadWarmup(
                        snapshot = snapshot,
                        fullOfflineWarmup = fullOfflineResync && isFinal,
                        forceRefresh = fullOfflineResync && isFinal
                    )
                    AppDebugLogger.i(
                        TAG,
                        "loadModule live callback applied | final=$isFinal | items=${snapshot.selectedItems.size} | movements=${snapshot.movements.size}"
                    )
                }
            }.onSuccess { snapshot ->
                bootstrapSnapshot = snapshot
                // When the repository gave no final live snapshot, its return value is shown, but
                // with the loading flags still on and its own status.
                if (alwaysRefreshAfterCache && !hasLiveUpdate) {
                    AppDebugLogger.i(
                        TAG,
                        "loadModule refresh-after-cache | items=${snapshot.selectedItems.size} | movements=${snapshot.movements.size} | status=${snapshot.status.state} | reason=noLiveCallback"
                    )
                    applySnapshot(
                        snapshot = snapshot,
                        isLoading = true,
                        isRefreshing = true,
                        syncStatusOverride = snapshot.status
                    )
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                AppDebugLogger.failure(TAG, "loadModule", debugToken, error)
                // A refused token ends the session; the activity sends the user to login.
                if (error is ApiHttpException && error.statusCode == 401) _events.send(StockUiEvent.SessionExpired)
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        errorMessage = error.message ?: "Les donnees du module stock sont indisponibles.",
                        syncStatus = StockSyncStatus(StockSyncState.ERROR, error.message.orEmpty())
                    )
                }
                // Skips the forced-sync branch, so a failed load leaves the error state in place.
                return@launch
            }

            // A forced sync with no final callback still has to end loading. It uses the returned
            // snapshot, or else the last cache-only one, as the final state.
            if (forceServerSync && !hasLiveUpdate) {
                val finalSnapshot = bootstrapSnapshot ?: cacheOnlySnapshot
                // If there is neither snapshot, the loading flags stay as the earlier updates left
                // them.
                if (finalSnapshot != null) {
                    AppDebugLogger.i(
                        TAG,
                        "loadModule explicit-final | items=${finalSnapshot.selectedItems.size} | movements=${finalSnapshot.movements.size} | status=${finalSnapshot.status.state}"
                    )
                    applySnapshot(
                        snapshot = finalSnapshot,
                        isLoading = false,
                        isRefreshing = false,
                        syncStatusOverride = finalSnapshot.status
                    )
                    startPostLoadWarmup(
                        finalSnapshot,
                        fullOfflineWarmup = fullOfflineResync,
                        forceRefresh = fullOfflineResync
                    )
                }
            }
        }
    }

    /**
     * Writes one repository snapshot into the state. syncStatusOverride is null for live
     * callbacks, so the snapshot's own status is used.
     */
    private fun applySnapshot(
        snapshot: StockModuleSnapshot,
        isLoading: Boolean,
        isRefreshing: Boolean,
        syncStatusOverride: StockSyncStatus? = null
    ) {
        // Items are re-filtered with the current query and sort, not the ones the load started
        // with. isSubmittingMovement and errorMessage are cleared by every snapshot, and the tab is
        // rechecked against the snapshot's permissions.
        _uiState.update { current ->
            val displayMovements = snapshot.movements.withKnownItemImages(snapshot.selectedItems)
            val displayItems = applyItemFilterAndSort(
                snapshot.selectedItems,
                current.searchQuery,
                current.sortOption,
                current.sortDirection
            )
            // withSnapshot copies the snapshot's fields first. The explicit fields after it then
            // override the loading flags, tab, status and both display lists.
            current.withSnapshot(snapshot).copy(
                isLoading = isLoading,
                isRefreshing = isRefreshing,
                isSubmittingMovement = false,
                errorMessage = null,
                selectedTab = normalizeSelectedTab(current.selectedTab, snapshot.permissions),
                syncStatus = syncStatusOverride ?: snapshot.status,
                items = displayItems,
                movements = displayMovements
            )
        }
    }

    /**
     * Builds one item-page request with a fixed page size of 100. Page numbers below 1 are raised
     * to 1, and the query is trimmed.
     */
    private fun buildItemListRequest(state: StockUiState, page: Int): StockItemListRequest {
        return StockItemListRequest(
            page = page.coerceAtLeast(1),
            pageSize = ITEM_PAGE_SIZE,
            query = state.searchQuery.trim(),
            sortBy = when (state.sortOption) {
                StockItemSortOption.ARTICLE_NUMBER -> "articleNumber"
                StockItemSortOption.NAME -> "articleName"
                StockItemSortOption.QUANTITY -> "quantityInStock"
                StockItemSortOption.STORE -> "storageLocation"
            },
            sortOrder = if (state.sortDirection == StockSortDirection.DESC) "desc" else "asc"
        )
    }

    /**
     * Example: asking for ERRORS without the errors stock option returns OVERVIEW. Any other tab
     * is kept as asked.
     */
    private fun normalizeSelectedTab(requestedTab: StockTab, permissions: UserPermissions): StockTab {
        return when {
            requestedTab == StockTab.ERRORS && !permissions.adminAccess.stockOptions.errors -> StockTab.OVERVIEW
            else -> requestedTab
        }
    }

    /**
     * Tries a fresh user from the server. A null result or an exception falls back to the passed
     * user, then to the cached one, so a failed refresh does not stop the load.
     */
    private suspend fun refreshUserWithFallback(currentUser: AppUser?): AppUser? {
        return try {
            authSource.refreshCurrentUser() ?: currentUser ?: authSource.getCurrentUser()
        } catch (error: Exception) {
            currentUser ?: authSource.getCurrentUser()
        }
    }

    /**
     * Runs at most until it succeeds once. With no user, the flag stays false and the next load
     * tries again.
     */
    private fun applySessionMovementFiltersIfNeeded(user: AppUser?) {
        if (movementFiltersResolvedForSession) return
        val currentFilters = _uiState.value.movementFilters
        val resolvedFilters = resolveMovementFiltersForSession(
            preferredFilters = currentFilters,
            user = user
        )
        movementFiltersResolvedForSession = isMovementFiltersResolvedForSession(user, resolvedFilters)
        // Saves only when the filters actually changed, to avoid needless preference writes on
        // each load.
        if (resolvedFilters == currentFilters) return

        _uiState.update { it.copy(movementFilters = resolvedFilters) }
        persistPreferences()
    }

    // Pre-fills the technician filter with the signed-in user's name.
    private fun resolveMovementFiltersForSession(
        preferredFilters: StockMovementFilters,
        user: AppUser?
    ): StockMovementFilters {
        // The trimmed username comes first, and the trimmed full name is used only when the
        // username is blank. Example: username " tech1 " gives "tech1".
        val normalizedTechnician = user?.username?.trim().orEmpty().ifBlank {
            user?.fullName?.trim().orEmpty()
        }
        // With no usable name the preferred filters are returned as they are. Otherwise the offset
        // resets to 0, since the result set changes.
        return if (normalizedTechnician.isBlank()) {
            preferredFilters
        } else {
            preferredFilters.copy(offset = 0, technician = normalizedTechnician)
        }
    }

    /**
     * Resolved means a known user whose name filled the technician. A user with no names therefore
     * keeps the check running on every load.
     */
    private fun isMovementFiltersResolvedForSession(user: AppUser?, filters: StockMovementFilters): Boolean {
        return user != null && filters.technician.isNotBlank()
    }

    /**
     * Starts two independent background jobs after a snapshot: image prefetch for the shown items
     * and offline cache warm-up. Cache-only snapshots start neither.
     */
    private fun startPostLoadWarmup(
        snapshot: StockModuleSnapshot,
        fullOfflineWarmup: Boolean = false,
        forceRefresh: Boolean = false
    ) {
        if (snapshot.cacheOnly) return

        imagePrefetchJob?.cancel()
        imagePrefetchJob = viewModelScope.launch {
            // Normal loads warm the first 40 items. A full offline warm-up asks for every selected
            // item.
            val warmedItems = repository.preloadItemImages(
                snapshot.selectedItems,
                if (fullOfflineWarmup) snapshot.selectedItems.size else 40
            )
            if (warmedItems.isEmpty()) return@launch
            // Warmed items are merged by article and store into every list that shows them,
            // without replacing the lists.
            _uiState.update { current ->
                current.mergeDecoratedItems(warmedItems)
            }
        }

        offlineWarmupJob?.cancel()
        // The scope is read from the state when the job starts, not taken from the snapshot.
        offlineWarmupJob = viewModelScope.launch {
            runCatching {
                repository.warmOfflineCaches(
                    overview = snapshot.overview,
                    selectedScopeKey = _uiState.value.selectedScopeKey,
                    fetchAllImages = fullOfflineWarmup,
                    forceRefresh = forceRefresh
                )
            }.onSuccess {
                if (fullOfflineWarmup) {
                    _uiState.update { current ->
                        if (current.syncStatus.state != StockSyncState.SYNCING || current.isLoading) {
                            current
                        } else {
                            current.copy(
                                syncStatus = StockSyncStatus(StockSyncState.UP_TO_DATE, "donnees a jour")
                            )
                        }
                    }
                }
            }.onFailure { error ->
                if (fullOfflineWarmup) {
                    // A failed full warm-up is logged, and the status is still moved to UP_TO_DATE
                    // under the same condition. Failures of partial warm-ups are dropped without a
                    // log.
                    AppDebugLogger.w(
                        TAG,
                        "startPostLoadWarmup fullOfflineWarmup failed | ${AppDebugLogger.describe(error)}",
                        error
                    )
                    _uiState.update { current ->
                        if (current.syncStatus.state != StockSyncState.SYNCING || current.isLoading) {
                            current
                        } else {
                            current.copy(
                                syncStatus = StockSyncStatus(StockSyncState.UP_TO_DATE, "donnees a jour")
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the articles available for the current draft. The state is read inside the coroutine,
     * after the caller's synchronous update has already been applied.
     */
    private fun loadMovementArticleOptions() {
        viewModelScope.launch {
            val state = _uiState.value
            val draft = state.movementDraft
            // Needs a chosen type and a source store, and for TRANSFER also a destination.
            // Example: a TRANSFER with a source but no destination clears the options.
            val canLoadOptions = draft.typeSelected && draft.sourceStoreId.isNotBlank() &&
                (draft.type != StockMovementType.TRANSFER || draft.destinationStoreId.isNotBlank())
            if (draft.createNewArticle || !canLoadOptions) {
                _uiState.update { it.copy(movementArticleOptions = emptyList(), isMovementArticleOptionsLoading = false) }
                return@launch
            }

            val debugToken = AppDebugLogger.start(
                TAG,
                "loadMovementArticleOptions",
                "type=${draft.type.name} | store=${draft.sourceStoreId}"
            )
            try {
                val store = draft.sourceStoreId
                // Memory first, then the local cache, then the server.
                val sourceOptions = resolveInMemoryMovementArticleOptions(state, draft)
                if (sourceOptions.isNotEmpty()) {
                    _uiState.update { it.copy(movementArticleOptions = sourceOptions, isMovementArticleOptionsLoading = false) }
                    AppDebugLogger.success(
                        TAG,
                        "loadMovementArticleOptions",
                        debugToken,
                        "count=${sourceOptions.size} | source=memory"
                    )
                    return@launch
                }
                // The loading flag is set only after the memory step, so a memory hit never
                // flashes a spinner.
                _uiState.update { it.copy(isMovementArticleOptionsLoading = true) }
                val cachedOptions = repository.loadCachedMovementArticleOptions(
                    movementType = draft.type,
                    sourceStoreId = store
                )
                // An empty cache result counts as a miss and goes on to the server request.
                if (cachedOptions.isNotEmpty()) {
                    _uiState.update { it.copy(movementArticleOptions = cachedOptions, isMovementArticleOptionsLoading = false) }
                    AppDebugLogger.success(
                        TAG,
                        "loadMovementArticleOptions",
                        debugToken,
                        "count=${cachedOptions.size} | source=cache"
                    )
                    return@launch
                }
                val options = repository.loadMovementArticleOptions(
                    movementType = draft.type,
                    sourceStoreId = store,
                    overview = state.overview
                )
                _uiState.update { it.copy(movementArticleOptions = options, isMovementArticleOptionsLoading = false) }
                AppDebugLogger.success(
                    TAG,
                    "loadMovementArticleOptions",
                    debugToken,
                    "count=${options.size}"
                )
            } catch (error: Exception) {
                _uiState.update { it.copy(movementArticleOptions = emptyList(), isMovementArticleOptionsLoading = false) }
                AppDebugLogger.failure(TAG, "loadMovementArticleOptions", debugToken, error)
                _events.send(
                    StockUiEvent.ToastMessage(error.message?.takeIf { it.isNotBlank() } ?: "Chargement des articles impossible.")
                )
            }
        }
    }

    // Entries draw from the global list, exits and transfers from the source store.
    private fun resolveInMemoryMovementArticleOptions(
        state: StockUiState,
        draft: StockMovementDraft
    ): List<StockItem> {
        // ENTRY uses the "__global__" scope. EXIT and TRANSFER use the source store ID as the
        // scope key.
        val scopeKey = when (draft.type) {
            StockMovementType.ENTRY -> "__global__"
            StockMovementType.EXIT,
            StockMovementType.TRANSFER -> draft.sourceStoreId
        }
        // Example: an EXIT from store "S1" while the screen shows "S1" returns allItems. The same
        // EXIT while the screen shows "__global__" returns empty.
        if (scopeKey.isBlank() || state.selectedScopeKey != scopeKey) return emptyList()
        return state.allItems
    }

    /**
     * Submits each batch article as its own movement, one after another, reusing the draft's type
     * and stores. A failure on one article does not stop the rest.
     */
    private suspend fun submitMovementBatch(state: StockUiState): StockActionResult {
        val results = mutableListOf<StockActionResult>()
        val failures = mutableListOf<StockMovementDraftItem>()
        val errorMessages = mutableListOf<String>()

        state.movementDraft.selectedArticles.forEach { article ->
            val itemDraft = state.movementDraft.copy(
                articleNumber = article.articleNumber,
                articleName = article.articleName,
                quantity = article.quantity
            )
            // Only these three exception types are collected per article. Any other exception
            // leaves this function and is handled by submitMovement's onFailure.
            try {
                results += repository.submitMovement(itemDraft, state.overview)
            } catch (error: IllegalArgumentException) {
                failures += article
                errorMessages += "${article.articleNumber}: ${error.message.orEmpty().ifBlank { "validation impossible" }}"
            } catch (error: ApiHttpException) {
                failures += article
                errorMessages += "${article.articleNumber}: ${error.message}"
            } catch (error: IOException) {
                failures += article
                errorMessages += "${article.articleNumber}: ${error.message.orEmpty().ifBlank { "envoi impossible" }}"
            }
        }

        val successCount = results.size
        val queuedLocallyCount = results.count { it.queuedLocally }
        // A single result can count in both totals, and the message below gives local queueing
        // priority.
        val queuedOnServerCount = results.count { it.queuedOnServer }

        // Failed articles stay in the draft so they can be sent again.
        if (failures.isNotEmpty()) {
            // The draft keeps only the failed articles with their quantities, ready to be sent
            // again.
            _uiState.update { current ->
                current.copy(
                    movementDraft = current.movementDraft.copy(
                        selectedArticles = failures,
                        articleNumber = "",
                        articleName = "",
                        quantity = "1",
                        isPickingArticle = false
                    )
                )
            }
            // Reloads only if some movements reached the server and none stayed on the device.
            if (successCount > 0 && queuedLocallyCount == 0) {
                refresh()
            }
            // Returning normally with a mixed message means the caller shows it through the action
            // result, not as an error toast.
            return StockActionResult(
                message = buildMovementBatchMessage(
                    successCount = successCount,
                    errorMessages = errorMessages,
                    queuedLocallyCount = queuedLocallyCount,
                    queuedOnServerCount = queuedOnServerCount
                ),
                queuedLocally = queuedLocallyCount > 0,
                queuedOnServer = queuedOnServerCount > 0
            )
        }

        // When every article succeeds, the batch is emptied and the input fields reset.
        _uiState.update { current ->
            current.copy(
                movementDraft = current.movementDraft.copy(
                    articleNumber = "",
                    articleName = "",
                    quantity = "1",
                    isPickingArticle = false,
                    selectedArticles = emptyList()
                )
            )
        }
        return StockActionResult(
            message = buildMovementBatchMessage(
                successCount = successCount,
                errorMessages = emptyList(),
                queuedLocallyCount = queuedLocallyCount,
                queuedOnServerCount = queuedOnServerCount
            ),
            queuedLocally = queuedLocallyCount > 0,
            queuedOnServer = queuedOnServerCount > 0
        )
    }

    /**
     * Builds the summary for the batch. Example: 3 successes with 1 queued locally gives "3
     * mouvement(s) traites, dont 1 en local."; failures are then added with their count and joined
     * per-article messages.
     */
    private fun buildMovementBatchMessage(
        successCount: Int,
        errorMessages: List<String>,
        queuedLocallyCount: Int,
        queuedOnServerCount: Int
    ): String {
        val mainMessage = when {
            // The cases are checked in order. When every success is local, the "enregistres
            // localement" message is used before the mixed one.
            successCount == 0 -> "Aucun mouvement enregistre."
            queuedLocallyCount == successCount -> "$successCount mouvement(s) enregistres localement."
            queuedLocallyCount > 0 -> "$successCount mouvement(s) traites, dont $queuedLocallyCount en local."
            queuedOnServerCount > 0 -> "$successCount mouvement(s) enregistres, synchro BINSA en attente pour $queuedOnServerCount."
            else -> "$successCount mouvement(s) enregistres."
        }
        // With no errors only the main sentence is returned, which is always the case on the
        // all-success path.
        if (errorMessages.isEmpty()) return mainMessage
        return buildString {
            append(mainMessage)
            append(" Echec sur ${errorMessages.size} article(s): ")
            append(errorMessages.joinToString(" | "))
        }
    }

    /**
     * Accepts a comma as the decimal separator, so "1,5" gives 1.5. Blank or non-numeric text
     * gives 0.0, which validation treats as invalid.
     */
    private fun parseMovementQuantity(value: String): Double {
        return value.trim()
            .replace(",", ".")
            .toDoubleOrNull()
            ?: 0.0
    }

    // Whole numbers are written without a decimal part.
    private fun normalizeMovementQuantity(value: String): String {
        // Example: "3,0" gives "3", while "1,50" stays "1.50" because only whole numbers are
        // rewritten. Text that cannot be parsed is returned trimmed, with commas replaced.
        val normalized = value.trim().replace(",", ".")
        return normalized.toDoubleOrNull()?.let { number ->
            if (number == number.toLong().toDouble()) number.toLong().toString() else normalized
        } ?: normalized
    }

    /**
     * Reserves the next manual article number from the repository and writes it into the article
     * draft. It keeps the other fields the user typed.
     */
    private fun ensureNextManualArticleNumber() {
        viewModelScope.launch {
            try {
                val nextReference = repository.getNextManualArticleNumber()
                // A blank reference is treated as unavailable, and the user is told a server
                // connection is needed.
                if (nextReference.isNotBlank()) {
                    _uiState.update {
                        it.copy(
                            movementDraft = it.movementDraft.copy(
                                articleDraft = it.movementDraft.articleDraft.copy(articleNumber = nextReference)
                            )
                        )
                    }
                } else {
                    _events.send(StockUiEvent.ToastMessage("Impossible de reserver un numero d'article sans connexion serveur."))
                }
            } catch (error: Exception) {
                // Any exception becomes a toast, using its message when it has one and the same
                // offline text otherwise.
                _events.send(StockUiEvent.ToastMessage(error.message?.takeIf { it.isNotBlank() } ?: "Impossible de reserver un numero d'article sans connexion serveur."))
            }
        }
    }

    /**
     * Saves the last result and updates the sync status. Local queueing takes priority over
     * server-side pending, and other results keep the current status.
     */
    private fun applyActionResult(result: StockActionResult) {
        _uiState.update {
            it.copy(
                lastActionResult = result,
                syncStatus = when {
                    result.queuedLocally -> StockSyncStatus(
                        StockSyncState.OFFLINE_LOCAL,
                        result.message
                    )
                    result.queuedOnServer -> StockSyncStatus(
                        StockSyncState.SERVER_ACCEPTED_BINSA_PENDING,
                        "serveur OK, BINSA en attente cote serveur"
                    )
                    else -> it.syncStatus
                }
            )
        }
    }

    /**
     * Delegates to the shared parser so local filtering and sorting match the rules used for
     * repository payloads.
     */
    private fun applyItemFilterAndSort(
        items: List<StockItem>,
        query: String,
        sortOption: StockItemSortOption,
        sortDirection: StockSortDirection
    ): List<StockItem> {
        return StockPayloadParser.filterAndSortItems(
            items = items,
            query = query,
            sortBy = sortOption,
            direction = sortDirection
        )
    }

    /**
     * Saves the current values of the six preference fields. Callers run it after their state
     * update, so the new values are included.
     */
    private fun persistPreferences() {
        val state = _uiState.value
        repository.saveUiPreferences(
            StockUiPreferences(
                selectedScopeKey = state.selectedScopeKey,
                selectedTab = state.selectedTab,
                searchQuery = state.searchQuery,
                sortOption = state.sortOption,
                sortDirection = state.sortDirection,
                movementFilters = state.movementFilters
            )
        )
    }

    private companion object {
        /**
         * Page size sent with every item-page request.
         */
        const val ITEM_PAGE_SIZE = 100
        const val TAG = "StockViewModel"
    }
}

/**
 * Swaps in image-decorated items, matched by article number and store ID, across all item lists
 * and the open detail. Items without a match are kept unchanged.
 */
private fun StockUiState.mergeDecoratedItems(decoratedItems: List<StockItem>): StockUiState {
    if (decoratedItems.isEmpty()) return this
    // The key ignores no case: "A1|S1" and "a1|S1" are different. A null store ID gives a key such
    // as "A1|".
    val byKey = decoratedItems.associateBy { "${it.articleNumber}|${it.storeId.orEmpty()}" }
    fun List<StockItem>.withDecoratedImages(): List<StockItem> = map { item ->
        byKey["${item.articleNumber}|${item.storeId.orEmpty()}"] ?: item
    }
    return copy(
        allItems = allItems.withDecoratedImages(),
        items = items.withDecoratedImages(),
        movementArticleOptions = movementArticleOptions.withDecoratedImages(),
        movements = movements.withKnownItemImages(decoratedItems),
        articleDetail = articleDetail?.let {
            it.copy(item = byKey["${it.item.articleNumber}|${it.item.storeId.orEmpty()}"] ?: it.item)
        },
    )
}

/**
 * Fills movement images from items with the same article number, trimmed and lowercased. It
 * returns the same list when there is nothing to match.
 */
private fun List<StockMovement>.withKnownItemImages(items: List<StockItem>): List<StockMovement> {
    if (isEmpty() || items.isEmpty()) return this
    val itemsByArticle = items
        .filter { it.hasAnyImage() }
        .distinctBy { it.articleNumber.trim().lowercase() }
        .associateBy { it.articleNumber.trim().lowercase() }
    if (itemsByArticle.isEmpty()) return this
    return map { movement ->
        itemsByArticle[movement.articleNumber.trim().lowercase()]?.let { item ->
            val itemHasMoreImages = item.imageUrlList().size > movement.imageUrlList().size ||
                item.cachedImagePathList().size > movement.cachedImagePathList().size
            movement.copy(
                imageUrl = movement.imageUrl.ifBlank { item.imageUrl },
                cachedImagePath = movement.cachedImagePath.ifBlank { item.cachedImagePath },
                imageUrls = if (itemHasMoreImages) item.imageUrls else movement.imageUrls.ifEmpty { item.imageUrls },
                cachedImagePaths = if (itemHasMoreImages) item.cachedImagePaths else movement.cachedImagePaths.ifEmpty { item.cachedImagePaths },
            )
        } ?: movement
    }
}

/**
 * True when any of the four image fields holds a non-blank value.
 */
private fun StockItem.hasAnyImage(): Boolean =
    imageUrl.isNotBlank() || cachedImagePath.isNotBlank() || imageUrls.any { it.isNotBlank() } || cachedImagePaths.any { it.isNotBlank() }

/**
 * Builds a preview item from a movement, with the stock quantity set to 0.0 as the third
 * positional argument.
 */
private fun StockMovement.toPreviewStockItem(knownItems: List<StockItem>): StockItem {
    val movementItem = StockItem(
        articleNumber = articleNumber,
        name = articleName,
        0.0,
        imageUrl = imageUrl,
        cachedImagePath = cachedImagePath,
        imageUrls = imageUrls,
        cachedImagePaths = cachedImagePaths,
    )
    // Matches a known item ignoring case. Without a match, the movement's own images are used.
    val knownItem = knownItems.firstOrNull { it.articleNumber.equals(articleNumber, ignoreCase = true) }
        ?: return movementItem
    val knownHasMoreImages = knownItem.imageUrlList().size > movementItem.imageUrlList().size ||
        knownItem.cachedImagePathList().size > movementItem.cachedImagePathList().size
    // The known item is used only when it has more URLs or cached paths. It keeps the movement's
    // number and name so the preview title and text agree.
    return if (knownHasMoreImages) {
        knownItem.copy(
            articleNumber = articleNumber,
            name = articleName,
        )
    } else {
        movementItem
    }
}

/**
 * Uses the list when it is non-empty, otherwise the single field, with blanks dropped. Example: an
 * empty list and a blank URL give an empty list.
 */
private fun StockItem.imageUrlList(): List<String> =
    (imageUrls.ifEmpty { listOf(imageUrl) }).filter { it.isNotBlank() }

private fun StockItem.cachedImagePathList(): List<String> =
    (cachedImagePaths.ifEmpty { listOf(cachedImagePath) }).filter { it.isNotBlank() }

private fun StockMovement.imageUrlList(): List<String> =
    (imageUrls.ifEmpty { listOf(imageUrl) }).filter { it.isNotBlank() }

private fun StockMovement.cachedImagePathList(): List<String> =
    (cachedImagePaths.ifEmpty { listOf(cachedImagePath) }).filter { it.isNotBlank() }

/**
 * Turns the detail into editable strings. Null numbers become empty strings, and references are
 * joined with ", ".
 */
private fun StockArticleDetail.toDraft(): StockArticleDraft = StockArticleDraft(
    articleNumber = item.articleNumber,
    name = item.name,
    purchasePrice = item.purchasePrice?.toString().orEmpty(),
    salePrice = item.salePrice?.toString().orEmpty(),
    lastPrice = item.lastPrice?.toString().orEmpty(),
    references = item.references.joinToString(", "),
    minimumQuantity = item.minimumQuantity?.toString().orEmpty(),
    zone = item.zone,
    shelf = item.shelf,
    family = item.family,
    subFamily = item.subFamily,
    description = item.description,
)

/**
 * Parses the numeric fields with a comma accepted as the decimal point. A value that cannot be
 * parsed gives null, and org.json's put with a null value leaves that key out.
 */
private fun StockArticleDraft.toUpdateJson(): JSONObject {
    val minimumQuantity = minimumQuantity.trim().replace(",", ".").toDoubleOrNull()
    return JSONObject()
        .put("articleNumber", articleNumber)
        .put("name", name)
        .put("purchasePrice", purchasePrice.trim().replace(",", ".").toDoubleOrNull())
        .put("salePrice", salePrice.trim().replace(",", ".").toDoubleOrNull())
        .put("lastPrice", lastPrice.trim().replace(",", ".").toDoubleOrNull())
        .put("references", references)
        .put("minimumQuantity", minimumQuantity)
        .put("stockMini", minimumQuantity)
        .put("zone", zone)
        .put("shelf", shelf)
        .put("family", family)
        .put("subFamily", subFamily)
        .put("description", description)
}
