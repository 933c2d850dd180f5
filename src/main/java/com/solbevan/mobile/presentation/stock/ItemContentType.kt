/*
 * Resolves an index's content type by applying contentType to the stock item at that index.
 */
package com.solbevan.mobile.presentation.stock

import com.solbevan.mobile.domain.model.StockItem

internal class ItemContentType(
    private val contentType: (StockItem) -> Any?,
    private val items: List<StockItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
