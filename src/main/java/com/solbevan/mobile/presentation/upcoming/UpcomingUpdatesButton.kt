/*
 * Draws a small round "?" button as a styled text view. The init block sets the text, colours and
 * font, an oval filled background with a thin ring, a borderless ripple foreground and a minimum
 * size. onMeasure then forces the measured box to be square so that the oval shows as a circle. dp
 * converts density-independent sizes to pixels for the ring width and the minimum size.
 */
package com.solbevan.mobile.presentation.upcoming

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import com.solbevan.mobile.R

class UpcomingUpdatesButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    init {
        text = "?"
        gravity = Gravity.CENTER
        textSize = 14f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(Color.parseColor("#0A2540"))
        contentDescription = context.getString(R.string.upcoming_updates_button_content_description)

        val ringColor = Color.parseColor("#C62828")
        val fillColor = Color.parseColor("#E3F2FD")
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(fillColor)
            setStroke(dp(1f), ringColor)
        }

        // Resolves the theme's borderless selectable background. The typed array is read at index
        // 0 and must be recycled after use, which the code does right after.
        val typedValue = context.obtainStyledAttributes(
            intArrayOf(android.R.attr.selectableItemBackgroundBorderless)
        )
        foreground = typedValue.getDrawable(0)
        typedValue.recycle()

        isClickable = true
        isFocusable = true
        minWidth = dp(30f)
        minHeight = dp(30f)
        includeFontPadding = false
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Taking the larger side keeps the box square without shrinking the text area: a 30x42 px
        // measurement becomes 42x42.
        val size = maxOf(measuredWidth, measuredHeight)
        setMeasuredDimension(size, size)
    }

    /**
     * The conversion truncates toward zero: at density 2.75, 1f gives 2.75, which becomes 2 px.
     */
    private fun dp(value: Float): Int = (value * resources.displayMetrics.density).toInt()
}
