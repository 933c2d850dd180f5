/*
 * Fills a lazy row with one thumbnail per preview image, sharing one selected-index state so a tap
 * on any thumbnail moves the highlight.
 */
package com.solbevan.mobile.presentation.stock

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

internal class StockImagePreviewRow(
    private val preview: StockImagePreview,
    private val selectedIndex: MutableState<Int>,
) : (LazyListScope) -> Unit {
    override fun invoke(LazyRow: LazyListScope) {
        val images = preview.images
        val currentSelectedIndex = selectedIndex
        // Without keys, items are identified by position; the lambda adapts ImageItemContent by
        // passing the item scope in.
        LazyRow.items(
            count = images.size,
            key = null,
            contentType = ImageContentType(images),
            itemContent = ImageItemContent(
                items = images,
                selectedIndex = currentSelectedIndex,
            ).let { content -> { index -> content(this, index) } },
        )
    }
}
