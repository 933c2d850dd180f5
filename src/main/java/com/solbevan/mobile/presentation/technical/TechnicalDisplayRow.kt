package com.solbevan.mobile.presentation.technical

/**
 * One labelled line of technical data as the formatter lays it out.
 */
data class TechnicalDisplayRow(
    val label: String,
    val value: String,
)
