/*
 * Binds one stock item to an item-click callback, producing a no-argument click handler.
 */
package com.solbevan.mobile.presentation.stock

import com.solbevan.mobile.domain.model.StockItem

internal class StockItemClick(
    private val onItemClick: (StockItem) -> Unit,
    private val item: StockItem
) : Function0<Unit> {
    override fun invoke() {
        onItemClick(item)
    }
}
