/*
 * Holds the whole stock screen state as one immutable value. It covers loading and permission
 * flags, the selected tab and scope, the paged item list with search and sort, article detail
 * editing, the movement list with its filters and draft editor, discrepancies and the image
 * preview. Computed properties turn the user's stock admin permissions into tab and editing
 * rights. withSnapshot merges a freshly loaded module snapshot into an existing state through
 * copy. It replaces the data that comes from the snapshot and keeps the fields that only the
 * screen sets.
 */
package com.solbevan.mobile.presentation.stock

import com.solbevan.mobile.domain.model.PaginationInfo
import com.solbevan.mobile.domain.model.PendingStockAction
import com.solbevan.mobile.domain.model.StockActionResult
import com.solbevan.mobile.domain.model.StockArticleDetail
import com.solbevan.mobile.domain.model.StockArticleDraft
import com.solbevan.mobile.domain.model.StockDiscrepancy
import com.solbevan.mobile.domain.model.StockItem
import com.solbevan.mobile.domain.model.StockItemSortOption
import com.solbevan.mobile.domain.model.StockModuleSnapshot
import com.solbevan.mobile.domain.model.StockMovement
import com.solbevan.mobile.domain.model.StockMovementDraft
import com.solbevan.mobile.domain.model.StockMovementFilterOptions
import com.solbevan.mobile.domain.model.StockMovementFilters
import com.solbevan.mobile.domain.model.StockOverviewData
import com.solbevan.mobile.domain.model.StockSortDirection
import com.solbevan.mobile.domain.model.StockSyncStatus
import com.solbevan.mobile.domain.model.StockTab
import com.solbevan.mobile.domain.model.UserPermissions

/**
 * items and allItems are separate lists, but withSnapshot sets both to the snapshot's selected
 * items. selectedScopeKey starts as "__global__", and the state starts loading on the OVERVIEW
 * tab.
 */
data class StockUiState(
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val isForbidden: Boolean = false,
    val isMovementEditorVisible: Boolean = false,
    val errorMessage: String? = null,
    val permissions: UserPermissions = UserPermissions(),
    val overview: StockOverviewData = StockOverviewData(),
    val selectedScopeKey: String = "__global__",
    val selectedTab: StockTab = StockTab.OVERVIEW,
    val syncStatus: StockSyncStatus = StockSyncStatus(),
    val allItems: List<StockItem> = emptyList(),
    val items: List<StockItem> = emptyList(),
    val itemPagination: PaginationInfo = PaginationInfo(),
    val canLoadMoreItems: Boolean = false,
    val isLoadingMoreItems: Boolean = false,
    val totalItemCount: Int = 0,
    val loadedItemCount: Int = 0,
    val searchQuery: String = "",
    val sortOption: StockItemSortOption = StockItemSortOption.ARTICLE_NUMBER,
    val sortDirection: StockSortDirection = StockSortDirection.ASC,
    val articleDetail: StockArticleDetail? = null,
    val isArticleLoading: Boolean = false,
    val articleEditDraft: StockArticleDraft = StockArticleDraft(),
    val isArticleSaving: Boolean = false,
    val movementFilters: StockMovementFilters = StockMovementFilters(),
    val movementFilterOptions: StockMovementFilterOptions = StockMovementFilterOptions(),
    val movements: List<StockMovement> = emptyList(),
    val canLoadMoreMovements: Boolean = false,
    val isLoadingMoreMovements: Boolean = false,
    val pendingActions: List<PendingStockAction> = emptyList(),
    val movementDraft: StockMovementDraft = StockMovementDraft(),
    val movementArticleOptions: List<StockItem> = emptyList(),
    val isMovementArticleOptionsLoading: Boolean = false,
    val isSubmittingMovement: Boolean = false,
    val discrepancies: List<StockDiscrepancy> = emptyList(),
    val imagePreviewItem: StockItem? = null,
    val imagePreviewTitle: String = "",
    val isImagePreviewLoading: Boolean = false,
    val lastActionResult: StockActionResult? = null
) {
    // Both the stock admin flag and the errors option must be true. For example, errors = true
    // with stock = false gives false.
    val canShowErrorsTab: Boolean
        get() = permissions.adminAccess.stock && permissions.adminAccess.stockOptions.errors

    // As with the errors tab, editing needs both stock admin access and the editArticles option.
    val canEditArticles: Boolean
        get() = permissions.adminAccess.stock && permissions.adminAccess.stockOptions.editArticles

    // Creating articles needs both stock admin access and the createArticles option.
    val canCreateArticles: Boolean
        get() = permissions.adminAccess.stock && permissions.adminAccess.stockOptions.createArticles
}

/**
 * Fields not set here keep their current values, such as searchQuery, sort settings, selectedTab,
 * selectedScopeKey, drafts, articleDetail, pendingActions and every loading or refreshing flag.
 */
internal fun StockUiState.withSnapshot(snapshot: StockModuleSnapshot): StockUiState {
    // loadedItemCount comes from the snapshot's filteredItemsCount, not from the size of
    // selectedItems, and totalItemCount comes from totalItems.
    return copy(
        permissions = snapshot.permissions,
        overview = snapshot.overview,
        syncStatus = snapshot.status,
        items = snapshot.selectedItems,
        allItems = snapshot.selectedItems,
        itemPagination = snapshot.itemPagination,
        canLoadMoreItems = snapshot.canLoadMoreItems,
        totalItemCount = snapshot.totalItems,
        loadedItemCount = snapshot.filteredItemsCount,
        movementFilterOptions = snapshot.movementFilterOptions,
        movements = snapshot.movements,
        canLoadMoreMovements = snapshot.canLoadMoreMovements,
        discrepancies = snapshot.discrepancies,
    )
}
