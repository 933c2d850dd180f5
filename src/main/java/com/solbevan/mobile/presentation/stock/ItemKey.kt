/*
 * Resolves an index's key by applying key to the stock item at that index.
 */
package com.solbevan.mobile.presentation.stock

import com.solbevan.mobile.domain.model.StockItem

internal class ItemKey(
    private val key: (StockItem) -> Any,
    private val items: List<StockItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
