/*
 * Draws one planning row on a custom View. bind() must come first: onDraw returns early while the
 * config or the row is unset. onMeasure takes the width from the parent and the height from the
 * row's lane count. onDraw maps timestamps linearly onto the width and paints the segment grid,
 * then the event bars with hatching and labels, then the now-line on top. The paints and the
 * single RectF are created once and reused on every draw.
 */
package com.solbevan.mobile.presentation.planning

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextUtils
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View

/**
 * One resource's timeline: the config's window spans the view's width, each header segment gets
 * a grid line, and each event of the row is a bar in its lane, coloured as the legend shows
 * (unavailability hatched). A line marks the current time when it falls inside the window.
 */
class PlanningTimelineView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var config: PlanningTimelineConfig? = null
    private var row: PlanningRowUi? = null

    private val gridPaint = Paint().apply { color = Color.parseColor("#DDE3EA"); strokeWidth = dp(1f) }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val hatchPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#805A6677")
        strokeWidth = dp(1f)
    }
    private val nowPaint = Paint().apply { color = Color.parseColor("#C62828"); strokeWidth = dp(2f) }
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = dp(11f) }
    private val rect = RectF()

    fun bind(config: PlanningTimelineConfig, row: PlanningRowUi) {
        this.config = config
        this.row = row
        // What is drawn, for screen readers.
        contentDescription = row.events.joinToString(", ") { it.label }
        // The lane count sets the height, so a new row may need a new size.
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // At least one lane is measured, even for an empty or unbound row. Two lanes give 2 × (18
        // + 3) + 3 = 45 dp, which is 90 px at density 2.
        val lanes = row?.laneCount?.coerceAtLeast(1) ?: 1
        val height = (lanes * (LANE_HEIGHT_DP + LANE_GAP_DP) + LANE_GAP_DP) * resources.displayMetrics.density
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(height.toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val config = config ?: return
        val row = row ?: return
        val span = config.windowEndTs - config.windowStartTs
        // A zero or negative window would divide by zero in xOf, and a zero width leaves nothing
        // to draw.
        if (span <= 0L || width == 0) return

        // The mapping is linear. With a window of 0..1000, a width of 400 px and ts 250, x is 100.
        // Times outside the window land outside 0..width.
        fun xOf(ts: Long): Float = ((ts - config.windowStartTs).toFloat() / span) * width

        config.segments.forEach { segment ->
            val x = xOf(segment.startTs)
            canvas.drawLine(x, 0f, x, height.toFloat(), gridPaint)
        }

        val laneHeight = dp(LANE_HEIGHT_DP)
        val gap = dp(LANE_GAP_DP)
        row.events.forEach { event ->
            val top = gap + event.lane * (laneHeight + gap)
            // Every bar is at least 2 dp wide, so a zero-length event still shows.
            rect.set(xOf(event.startTs), top, xOf(event.endTs).coerceAtLeast(xOf(event.startTs) + dp(2f)), top + laneHeight)
            fillPaint.color = colorOrDefault(event.backgroundColor, defaultColor(event))
            canvas.drawRoundRect(rect, dp(3f), dp(3f), fillPaint)
            // The hatch is drawn after the fill and before the label, so the text stays on top of
            // it.
            if (event.isUnavailability) {
                drawHatch(canvas)
            }
            textPaint.color = colorOrDefault(event.textColor, Color.parseColor("#0A2540"))
            val available = rect.width() - dp(4f)
            // A label is drawn only when more than 8 dp remain after the 4 dp margin; narrower
            // bars show no text.
            if (available > dp(8f)) {
                val text = TextUtils.ellipsize(event.label, textPaint, available, TextUtils.TruncateAt.END)
                canvas.drawText(text, 0, text.length, rect.left + dp(2f), rect.centerY() + textPaint.textSize / 3f, textPaint)
            }
        }

        val now = System.currentTimeMillis()
        // until leaves out windowEndTs itself, so a time exactly at the window's end draws no
        // line.
        if (now in config.windowStartTs until config.windowEndTs) {
            val x = xOf(now)
            canvas.drawLine(x, 0f, x, height.toFloat(), nowPaint)
        }
    }

    /**
     * Uses the shared rect, so it must be called right after rect.set for the current event. Lines
     * rise at 45 degrees, 6 dp apart. They start one bar height left of the bar so its left corner
     * is covered too. The clip keeps them inside the bar, and restore() removes that clip.
     */
    private fun drawHatch(canvas: Canvas) {
        canvas.save()
        canvas.clipRect(rect)
        var x = rect.left - rect.height()
        while (x < rect.right) {
            canvas.drawLine(x, rect.bottom, x + rect.height(), rect.top, hatchPaint)
            x += dp(6f)
        }
        canvas.restore()
    }

    /** The legend's colours: green interventions, grey unavailabilities, blue assignments. */
    private fun defaultColor(event: PlanningEventUi): Int = Color.parseColor(
        when {
            event.isUnavailability -> "#CFD8DC"
            event.isAssignment -> "#90CAF9"
            else -> "#A5D6A7"
        }
    )

    /**
     * A blank colour, or one that Color.parseColor rejects, falls back to the given default
     * instead of throwing during drawing.
     */
    private fun colorOrDefault(raw: String, fallback: Int): Int =
        raw.trim().takeIf { it.isNotEmpty() }?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: fallback

    private fun dp(value: Float): Float = value * resources.displayMetrics.density

    private companion object {
        const val LANE_HEIGHT_DP = 18f
        const val LANE_GAP_DP = 3f
    }
}
