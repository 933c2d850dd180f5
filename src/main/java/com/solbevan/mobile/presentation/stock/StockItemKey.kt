/*
 * Joins article number and store id with a bar; a null store id becomes empty, so article A1
 * without a store gives "A1|".
 */
package com.solbevan.mobile.presentation.stock

import com.solbevan.mobile.domain.model.StockItem

internal object StockItemKey : Function1<StockItem, String> {
    override fun invoke(item: StockItem): String = "${item.articleNumber}|${item.storeId.orEmpty()}"
}
