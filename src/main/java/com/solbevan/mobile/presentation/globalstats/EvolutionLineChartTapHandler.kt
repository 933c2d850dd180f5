/*
 * Turns a tap on the chart into the nearest period index and stores it in selectedIndex, inverting
 * the canvas's x mapping.
 */
package com.solbevan.mobile.presentation.globalstats

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.solbevan.mobile.domain.model.GlobalStatsPeriod
import kotlin.math.roundToInt

internal suspend fun PointerInputScope.detectEvolutionTaps(
    periods: List<GlobalStatsPeriod>,
    leftPaddingPx: Float,
    rightPaddingPx: Float,
    selectedIndex: MutableIntState,
) {
    detectTapGestures { offset ->
        if (periods.isEmpty()) return@detectTapGestures
        // Map the tap's x position to the nearest period index.
        val plotWidth = (size.width - leftPaddingPx - rightPaddingPx).coerceAtLeast(1f)
        // Tap x is clamped to the plot, so taps in the paddings pick the first or last period;
        // e.g. width 480, pads 40, tap at 250 gives ratio 0.525, and with 5 periods 2.1 rounds to
        // index 2.
        val ratio = ((offset.x - leftPaddingPx).coerceIn(0f, plotWidth)) / plotWidth
        selectedIndex.intValue = if (periods.size == 1) {
            0
        } else {
            (ratio * (periods.size - 1)).roundToInt().coerceIn(0, periods.lastIndex)
        }
    }
}
