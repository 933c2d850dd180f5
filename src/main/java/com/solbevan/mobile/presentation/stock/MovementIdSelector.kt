/*
 * Key selector that gives each movement its id as its list key.
 */
package com.solbevan.mobile.presentation.stock

import com.solbevan.mobile.domain.model.StockMovement

internal object MovementIdSelector : Function1<StockMovement, Any> {
    override fun invoke(movement: StockMovement): Any = movement.id
}
