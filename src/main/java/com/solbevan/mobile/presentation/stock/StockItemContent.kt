/*
 * Renders the stock item card at a lazy-list index, wiring its card and image clicks to the given
 * callbacks for that item.
 */
package com.solbevan.mobile.presentation.stock

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.solbevan.mobile.domain.model.StockItem

internal class StockItemContent(
    private val items: List<StockItem>,
    private val uiState: StockUiState,
    private val onItemClick: (StockItem) -> Unit,
    private val onImageClick: (StockItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        StockItemCard(
            item = item,
            showScope = uiState.selectedScopeKey == "__global__",
            onClick = StockItemClick(
                onItemClick = onItemClick,
                item = item,
            ),
            onImageClick = StockItemImageClick(
                onImageClick = onImageClick,
                item = item,
            ),
        )
    }
}
