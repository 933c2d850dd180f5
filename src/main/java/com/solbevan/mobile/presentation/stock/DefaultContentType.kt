/*
 * Content-type function that gives every stock item a null content type.
 */
package com.solbevan.mobile.presentation.stock

import com.solbevan.mobile.domain.model.StockItem

internal object DefaultContentType : (StockItem) -> Any? {
    override fun invoke(item: StockItem): Any? = null
}
