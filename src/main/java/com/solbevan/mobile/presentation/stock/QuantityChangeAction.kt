/*
 * Adapts a two-argument quantity callback into a one-argument one by always passing this draft
 * item's article number first.
 */
package com.solbevan.mobile.presentation.stock

import com.solbevan.mobile.domain.model.StockMovementDraftItem

internal data class QuantityChangeAction(
    private val onQuantityChange: (String, String) -> Unit,
    private val item: StockMovementDraftItem
) : (String) -> Unit {
    override fun invoke(nextQuantity: String) {
        onQuantityChange(item.articleNumber, nextQuantity)
    }
}
