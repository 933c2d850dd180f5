package com.solbevan.mobile.presentation.technician

/**
 * Holds an image URL and a cached local path.
 */
internal data class ReportMaterialImageSource(
    val imageUrl: String = "",
    val cachedImagePath: String = "",
)
