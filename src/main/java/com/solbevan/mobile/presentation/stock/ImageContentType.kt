/*
 * Maps an image index to a content type, returning null for each index.
 */
package com.solbevan.mobile.presentation.stock

internal class ImageContentType(
    private val items: List<StockImageSource>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
