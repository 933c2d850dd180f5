/*
 * Loads the full detail of a selected stock item and stores it in the UI state. An edit draft is
 * built from that same detail, so both start from the same fetched data.
 */
package com.solbevan.mobile.presentation.stock

import com.solbevan.mobile.domain.model.StockItem
import com.solbevan.mobile.util.AppDebugLogger
import kotlinx.coroutines.flow.update

suspend fun StockViewModel.openArticle(item: StockItem) {
    val perfId = AppDebugLogger.start("StockViewModel", "openArticle", "article=${item.articleNumber}")
    try {
        // The global flag is true only when the selected scope key is exactly "__global__". The
        // scope is read once, at call time.
        val detail = repository.loadArticleDetail(item.articleNumber, item, _uiState.value.selectedScopeKey == "__global__")
        _uiState.update {
            it.copy(articleDetail = detail, articleEditDraft = detail.toDraft())
        }
        AppDebugLogger.success("StockViewModel", "openArticle", perfId, "stores=${detail.stores.size}")
    } catch (e: Exception) {
        AppDebugLogger.failure("StockViewModel", "openArticle", perfId, e)
        _events.send(StockUiEvent.ToastMessage(e.message.orEmpty().ifBlank { "Ouverture de l'article impossible." }))
    }
}
