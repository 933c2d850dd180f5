/*
 * Renders the destination store picker, feeding StoreDropdown the overview's stores as id-to-name
 * pairs and passing the chosen id straight to the caller.
 */
package com.solbevan.mobile.presentation.stock

import androidx.compose.runtime.Composable

import com.solbevan.mobile.domain.model.StockMovementDraft

@Composable
internal fun MovementDestinationStoreItem(
    draft: StockMovementDraft,
    uiState: StockUiState,
    onMovementDestinationStoreChange: (String) -> Unit,
) {
    StoreDropdown(
        label = "Magasin destination",
        selectedStoreId = draft.destinationStoreId,
        stores = uiState.overview.stores.map { it.id to it.name },
        onSelected = onMovementDestinationStoreChange,
    )
}
