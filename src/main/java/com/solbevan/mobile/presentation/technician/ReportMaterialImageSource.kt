package com.solbevan.mobile.presentation.technician

/**
 * Holds an image URL and a cached local path; visible only in this file.
 */
private data class ReportMaterialImageSource(
    val imageUrl: String = "",
    val cachedImagePath: String = "",
)
