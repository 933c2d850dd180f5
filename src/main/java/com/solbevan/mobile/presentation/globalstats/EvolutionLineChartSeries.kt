/*
 * Holds one chart line's values, stroke color and visibility flag.
 */
package com.solbevan.mobile.presentation.globalstats

import androidx.compose.ui.graphics.Color

internal data class EvolutionLineChartSeries(
    val values: List<Double>,
    val color: Color,
    val visible: Boolean,
)
