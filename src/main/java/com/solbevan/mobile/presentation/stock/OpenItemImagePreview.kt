/*
 * Opens the image preview at once with the item's current data and a loading flag. It then
 * replaces the item with the refreshed gallery item from the repository and merges that item back
 * into the item lists. On failure the preview stays open with the original item.
 */
package com.solbevan.mobile.presentation.stock

import com.solbevan.mobile.domain.model.StockItem
import com.solbevan.mobile.util.AppDebugLogger
import kotlinx.coroutines.flow.update

suspend fun StockViewModel.openItemImagePreview(item: StockItem, title: String) {
    val perfId = AppDebugLogger.start("StockViewModel", "openItemImagePreview", "article=${item.articleNumber}")
    // State is set before the fetch, so the preview appears right away in its loading state.
    _uiState.update {
        it.copy(
            imagePreviewTitle = title,
            imagePreviewItem = item,
            isImagePreviewLoading = true,
        )
    }
    try {
        val refreshedItem = repository.loadArticleImageGalleryItem(item)
        _uiState.update {
            it.mergeDecoratedItems(listOf(refreshedItem)).copy(
                imagePreviewItem = refreshedItem,
                imagePreviewTitle = title,
                isImagePreviewLoading = false,
            )
        }
        AppDebugLogger.success("StockViewModel", "openItemImagePreview", perfId, "images=${refreshedItem.imageUrls.size}")
    } catch (e: Exception) {
        AppDebugLogger.failure("StockViewModel", "openItemImagePreview", perfId, e)
        // Only the loading flag is cleared here. The title and item from the first update stay in
        // place.
        _uiState.update { current ->
            current.copy(
                isImagePreviewLoading = false,
            )
        }
        _events.send(StockUiEvent.ToastMessage(e.message.orEmpty().ifBlank { "Ouverture des photos impossible." }))
    }
}
