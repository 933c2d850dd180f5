/*
 * Draws the evolution line chart onto a Compose DrawScope: a five-line grid with value labels,
 * period labels along the bottom, a dashed marker at the selected period, and one stroked path
 * with dots per series. Every position comes from two local mappings, period index to x and value
 * to y, and selectedIndex is read on each draw, so a change to it shows on the next draw.
 */
package com.solbevan.mobile.presentation.globalstats

import android.graphics.Paint
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import com.solbevan.mobile.domain.model.GlobalStatsPeriod
import kotlin.math.roundToInt

internal class EvolutionLineChartCanvas(
    private val leftPaddingPx: Float,
    private val rightPaddingPx: Float,
    private val topPaddingPx: Float,
    private val bottomPaddingPx: Float,
    private val gridColor: Color,
    private val chartMax: Double,
    private val axisLabelPaint: Paint,
    private val periods: List<GlobalStatsPeriod>,
    private val markerColor: Color,
    private val visibleSeries: List<EvolutionLineChartSeries>,
    private val xAxisLabelPaint: Paint,
    private val selectedIndex: MutableIntState,
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        with(drawScope) {
            // Flooring at 1px keeps the plot size positive even when the paddings exceed the
            // canvas.
            val plotWidth = (size.width - leftPaddingPx - rightPaddingPx).coerceAtLeast(1f)
            val plotHeight = (size.height - topPaddingPx - bottomPaddingPx).coerceAtLeast(1f)
            // Periods are spread evenly from the left to the right plot edge, and a single period
            // is centered; e.g. 5 periods, leftPadding 40, plotWidth 400: index 2 maps to 40 +
            // 2*400/4 = 240.
            fun xAt(index: Int): Float = if (periods.size <= 1) {
                leftPaddingPx + plotWidth / 2f
            } else {
                leftPaddingPx + index.toFloat() * plotWidth / (periods.size - 1).toFloat()
            }

            // Values are scaled against chartMax and clamped, so anything above it pins to the
            // top; e.g. chartMax 100, value 50, top 20, height 200 gives 20 + 200 - 100 = 120.
            fun yAt(value: Double): Float {
                val ratio = (value / chartMax).coerceIn(0.0, 1.0)
                return topPaddingPx + plotHeight - (ratio * plotHeight).toFloat()
            }

            for (step in 0..4) {
                val ratio = step.toFloat() / 4f
                val y = topPaddingPx + plotHeight * ratio
                drawLine(gridColor, Offset(leftPaddingPx, y), Offset(size.width - rightPaddingPx, y), strokeWidth = 1f)
                // Labels run from chartMax at the top down to 0 at the bottom; chartMax 200 gives
                // 200, 150, 100, 50, 0.
                drawContext.canvas.nativeCanvas.drawText((chartMax * (1f - ratio)).roundToInt().toString(), 8f, y + 4f, axisLabelPaint)
            }

            // Thins x labels for long ranges; with 30 periods the step is 4, labelling indices 0,
            // 4, ... 28 plus the last index 29.
            val labelStep = when {
                periods.size > 36 -> 6
                periods.size > 20 -> 4
                periods.size > 12 -> 2
                else -> 1
            }
            periods.forEachIndexed { index, period ->
                if (index % labelStep == 0 || index == periods.lastIndex) {
                    drawContext.canvas.nativeCanvas.drawText(period.label.take(12), xAt(index), size.height - 8f, xAxisLabelPaint)
                }
            }

            // An index outside the periods, such as a negative value, draws no marker.
            if (selectedIndex.intValue in periods.indices) {
                val x = xAt(selectedIndex.intValue)
                drawLine(markerColor, Offset(x, topPaddingPx), Offset(x, topPaddingPx + plotHeight), strokeWidth = 1.5f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f), 0f))
            }

            // Series are drawn last so they sit above the grid and the marker; value i is placed
            // at period i's x.
            visibleSeries.forEach { item ->
                val path = Path()
                item.values.forEachIndexed { index, value ->
                    val x = xAt(index)
                    val y = yAt(value)
                    if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                drawPath(path, item.color, style = Stroke(width = 3f, cap = StrokeCap.Round, join = StrokeJoin.Round))
                // The dot at the selected index is enlarged to radius 6.
                item.values.forEachIndexed { index, value ->
                    drawCircle(item.color, radius = if (index == selectedIndex.intValue) 6f else 4f, center = Offset(xAt(index), yAt(value)))
                }
            }
        }
    }
}
