/*
 * Binds one stock item to an image-click callback, producing a no-argument handler for its image.
 */
package com.solbevan.mobile.presentation.stock

import com.solbevan.mobile.domain.model.StockItem

internal class StockItemImageClick(
    private val onImageClick: (StockItem) -> Unit,
    private val item: StockItem
) : Function0<Unit> {
    override fun invoke() {
        onImageClick(item)
    }
}
