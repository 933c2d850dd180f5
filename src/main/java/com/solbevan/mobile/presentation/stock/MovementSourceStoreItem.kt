/*
 * Renders the source store picker, which matches the destination picker except for its label and
 * its use of sourceStoreId.
 */
package com.solbevan.mobile.presentation.stock

import androidx.compose.runtime.Composable

import com.solbevan.mobile.domain.model.StockMovementDraft

@Composable
internal fun MovementSourceStoreItem(
    draft: StockMovementDraft,
    uiState: StockUiState,
    onMovementSourceStoreChange: (String) -> Unit,
) {
    StoreDropdown(
        label = "Magasin source",
        selectedStoreId = draft.sourceStoreId,
        stores = uiState.overview.stores.map { it.id to it.name },
        onSelected = onMovementSourceStoreChange,
    )
}
