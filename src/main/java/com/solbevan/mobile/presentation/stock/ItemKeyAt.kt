/*
 * Adapts a key function over movements to an index-based one, resolving the movement at the index
 * first; an out-of-range index throws.
 */
package com.solbevan.mobile.presentation.stock

import com.solbevan.mobile.domain.model.StockMovement

internal class ItemKeyAt(
    private val key: (StockMovement) -> Any,
    private val items: List<StockMovement>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
