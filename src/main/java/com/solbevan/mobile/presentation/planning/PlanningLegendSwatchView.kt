/*
 * Draws a small rounded legend swatch with a fill in the chosen color, a thin outline and optional
 * diagonal hatching. setStyle stores both values and invalidates, so the next onDraw repaints with
 * them.
 */
package com.solbevan.mobile.presentation.planning

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class PlanningLegendSwatchView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#4F6B8A")
        // Density scaling works here because the View constructor has already run before these
        // initializers.
        strokeWidth = dp(1f)
    }
    private val hatchPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#805A6677")
        strokeWidth = dp(1f)
    }
    private val rect = RectF()
    private var fillColor: Int = Color.parseColor("#A5D6A7")
    private var hatched: Boolean = false

    fun setStyle(fillColor: Int, hatched: Boolean) {
        this.fillColor = fillColor
        this.hatched = hatched
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        fillPaint.color = fillColor
        canvas.drawRoundRect(rect, dp(4f), dp(4f), fillPaint)
        // The outline is drawn after the fill so it stays visible on top.
        canvas.drawRoundRect(rect, dp(4f), dp(4f), strokePaint)

        // Diagonal hatch lines across the whole swatch
        if (hatched) {
            val step = dp(6f)
            // Each line rises one height over one height of width, so starting one height to the
            // left lets the first lines still cross the lower-left area; with height 20, width 40
            // and step 12, lines start at -20, -8, 4, 16 and 28.
            var x = rect.left - rect.height()
            while (x < rect.right) {
                canvas.drawLine(x, rect.bottom, x + rect.height(), rect.top, hatchPaint)
                x += step
            }
        }
    }

    private fun dp(value: Float): Float = value * resources.displayMetrics.density
}
