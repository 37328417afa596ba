// Stand-in for StickySwitch (io.ghyeok.stickyswitch.widget): a small working replacement with only the members this
// app calls (the library is not served by any registry). No XML attributes: the texts default to "Male" and
// "Female" and can be set in code.
package io.ghyeok.stickyswitch.widget

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/** Two labels side by side, the selected side highlighted; a click moves the selection to the other side. */
class StickySwitch @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    enum class Direction { LEFT, RIGHT }

    private val leftView = TextView(context)
    private val rightView = TextView(context)
    private var direction = Direction.LEFT

    var leftText: String = "Male"
        set(value) {
            field = value
            leftView.text = value
        }

    var rightText: String = "Female"
        set(value) {
            field = value
            rightView.text = value
        }

    init {
        orientation = HORIZONTAL
        val padding = (8 * resources.displayMetrics.density).toInt()
        background = rounded(Color.parseColor("#EEEEEE"))
        for (view in listOf(leftView, rightView)) {
            view.gravity = Gravity.CENTER
            view.setPadding(padding, padding, padding, padding)
            addView(view, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        leftView.text = leftText
        rightView.text = rightText
        setOnClickListener { setDirection(if (direction == Direction.LEFT) Direction.RIGHT else Direction.LEFT) }
        showDirection()
    }

    fun setDirection(direction: Direction) {
        this.direction = direction
        showDirection()
    }

    fun getDirection(): Direction = direction

    /** The text of the given side (the selected one by default). */
    fun getText(direction: Direction = getDirection()): String =
        if (direction == Direction.LEFT) leftText else rightText

    private fun showDirection() {
        for ((view, side) in listOf(leftView to Direction.LEFT, rightView to Direction.RIGHT)) {
            val selected = side == direction
            view.background = if (selected) rounded(Color.parseColor("#3F51B5")) else null
            view.setTextColor(if (selected) Color.WHITE else Color.DKGRAY)
            view.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
        }
    }

    private fun rounded(color: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = 24 * resources.displayMetrics.density
    }
}
