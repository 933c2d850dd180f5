/*
 * Adapts a content-type function over movements to an index-based one by looking up the movement
 * at that index; an index outside the list throws.
 */
package com.solbevan.mobile.presentation.stock

import com.solbevan.mobile.domain.model.StockMovement

internal class ItemContentTypeAt(
    private val contentType: (StockMovement) -> Any?,
    private val items: List<StockMovement>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
