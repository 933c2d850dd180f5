/*
 * Binds one stock item to an image-click callback, giving a no-argument action that passes that
 * item on.
 */
package com.solbevan.mobile.presentation.stock

import com.solbevan.mobile.domain.model.StockItem

internal data class ImageClickAction(
    private val onImageClick: (StockItem) -> Unit,
    private val imageItem: StockItem
) : () -> Unit {
    override fun invoke() {
        onImageClick(imageItem)
    }
}
