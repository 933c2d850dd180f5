/*
 * Bundles the stock view's scope key, tab, search text, sort order and movement filters. A fresh
 * instance defaults to the global scope, the overview tab, an empty search and an ascending
 * article-number sort.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.StockItemSortOption
import com.solbevan.mobile.domain.model.StockMovementFilters
import com.solbevan.mobile.domain.model.StockSortDirection
import com.solbevan.mobile.domain.model.StockTab

data class StockUiPreferences(
    val selectedScopeKey: String = STOCK_SCOPE_GLOBAL,
    val selectedTab: StockTab = StockTab.OVERVIEW,
    val searchQuery: String = "",
    val sortOption: StockItemSortOption = StockItemSortOption.ARTICLE_NUMBER,
    val sortDirection: StockSortDirection = StockSortDirection.ASC,
    val movementFilters: StockMovementFilters = StockMovementFilters()
) {
    companion object {
        /**
         * Default value of selectedScopeKey, used for the global scope.
         */
        const val STOCK_SCOPE_GLOBAL = "__global__"
    }
}
