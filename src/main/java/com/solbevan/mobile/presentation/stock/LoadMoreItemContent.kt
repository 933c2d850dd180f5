/*
 * Lazy-list footer that shows a full-width "Load more" button only while the UI state allows
 * loading more items; the click goes straight to onLoadMoreItems.
 */
package com.solbevan.mobile.presentation.stock

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class LoadMoreItemContent(
    private val uiState: StockUiState,
    private val onLoadMoreItems: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // When canLoadMoreItems is false nothing is emitted, so the slot renders empty.
        if (uiState.canLoadMoreItems) {
            OutlinedButton(
                onClick = onLoadMoreItems,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Load more")
            }
        }
    }
}
