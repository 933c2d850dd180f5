/*
 * Lazy-list footer that offers a full-width button to request more movement activity, but only
 * while the UI state says more can be loaded.
 */
package com.solbevan.mobile.presentation.stock

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.LoadMoreMovementsItem(
    uiState: StockUiState,
    onLoadMoreMovements: () -> Unit
) {
    // When canLoadMoreMovements is false this item emits nothing, and the callback cannot be
    // triggered from here.
    if (uiState.canLoadMoreMovements) {
        OutlinedButton(
            onClick = onLoadMoreMovements,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Load more activity")
        }
    }
}
