/*
 * Renders the movement at the given list index as a card and forwards image clicks with that
 * movement.
 */
package com.solbevan.mobile.presentation.stock

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.solbevan.mobile.domain.model.StockMovement

@Composable
internal fun LazyItemScope.MovementItemContent(
    index: Int,
    items: List<StockMovement>,
    onMovementImageClick: (StockMovement) -> Unit
) {
    val movement = items[index]
    // The lambda captures this movement, so the callback receives exactly the movement this card
    // shows.
    MovementCard(movement = movement, onImageClick = { onMovementImageClick(movement) })
}
