/*
 * Binds one movement to an image-click callback so the pair can be passed wherever a no-argument
 * click handler is expected.
 */
package com.solbevan.mobile.presentation.stock

import com.solbevan.mobile.domain.model.StockMovement

internal class MovementImageClickAction(
    private val onMovementImageClick: (StockMovement) -> Unit,
    private val movement: StockMovement
) : Function0<Unit> {
    override fun invoke() {
        onMovementImageClick(movement)
    }
}
