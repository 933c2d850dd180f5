/*
 * Describes a titled image gallery that opens at initialIndex, where each image has a remote URL
 * and a cached file path, either of which may be empty.
 */
package com.solbevan.mobile.presentation.stock

internal data class StockImagePreview(
    val title: String,
    val images: List<StockImageSource>,
    val initialIndex: Int = 0,
)

internal data class StockImageSource(
    val imageUrl: String = "",
    val cachedImagePath: String = "",
)
