/*
 * Loads one page of stock items for a scope that has already been resolved, delegating to the
 * repository with the overview, the force flag and the request.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.data.remote.StockItemListRequest
import com.solbevan.mobile.domain.model.StockItemsPage
import com.solbevan.mobile.domain.model.StockOverviewData

internal class SyncItemsDeferred(
    private val repository: StockRepository,
    private val resolvedScopeKey: String,
    private val overview: StockOverviewData,
    private val forceRefresh: Boolean,
    private val itemRequest: StockItemListRequest,
) {
    /**
     * The two boolean arguments are always passed as true and false here.
     */
    suspend operator fun invoke(): StockItemsPage = repository.loadItemsPageForScope(resolvedScopeKey, overview, forceRefresh, true, false, itemRequest)
}
