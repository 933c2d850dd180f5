/*
 * Builds a key for an index from the index and the image at it.
 */
package com.solbevan.mobile.presentation.stock

internal class IndexedImageKey(
    private val key: (Int, StockImageSource) -> Any,
    private val items: List<StockImageSource>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
