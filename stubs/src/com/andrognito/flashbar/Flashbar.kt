// Stand-in for Flashbar (com.andrognito.flashbar): a small working replacement with only the members this app calls
// (the library is not served by any registry).
package com.andrognito.flashbar

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

/**
 * A bar at the top or bottom of the activity's content view: one TextView (tag TAG) with the title (bold) and
 * the message. It goes away after the duration, or when tapped.
 */
class Flashbar private constructor(private val builder: Builder) {

    enum class Gravity { TOP, BOTTOM }

    enum class Vibration { SHOW, DISMISS }

    private var barView: TextView? = null

    fun show() {
        if (barView != null) {
            return
        }
        val activity = builder.activity
        val text = SpannableStringBuilder()
        builder.title?.let { append(text, it, builder.titleColor, bold = true) }
        builder.message?.let {
            if (text.isNotEmpty()) text.append('\n')
            append(text, it, builder.messageColor, bold = false)
        }
        val padding = (16 * activity.resources.displayMetrics.density).toInt()
        val bar = TextView(activity).apply {
            tag = TAG
            setText(text)
            setBackgroundColor(builder.backgroundColor)
            setPadding(padding, padding, padding, padding)
            setOnClickListener { dismiss() }
        }
        val gravity = if (builder.gravity == Gravity.TOP) android.view.Gravity.TOP else android.view.Gravity.BOTTOM
        activity.findViewById<ViewGroup>(android.R.id.content)
            .addView(bar, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, gravity))
        barView = bar
        if (Vibration.SHOW in builder.vibrations) vibrate()
        if (builder.duration >= 0) {
            Handler(Looper.getMainLooper()).postDelayed({ dismiss() }, builder.duration)
        }
    }

    /**
     * Private in this stub, so code outside it cannot dismiss the bar; the public Flashbar class
     * has a public dismiss().
     */
    private fun dismiss() {
        val bar = barView ?: return
        (bar.parent as? ViewGroup)?.removeView(bar)
        barView = null
        if (Vibration.DISMISS in builder.vibrations) vibrate()
    }

    private fun append(text: SpannableStringBuilder, part: String, color: Int, bold: Boolean) {
        val start = text.length
        text.append(part)
        text.setSpan(ForegroundColorSpan(color), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (bold) text.setSpan(StyleSpan(Typeface.BOLD), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /** Skipped silently without the VIBRATE permission or a vibrator. */
    private fun vibrate() {
        val activity = builder.activity
        if (activity.checkSelfPermission(Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED) return
        val vibrator = activity.getSystemService(Vibrator::class.java) ?: return
        if (!vibrator.hasVibrator()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(VIBRATION_MS, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(VIBRATION_MS)
        }
    }

    class Builder(internal val activity: Activity) {
        internal var gravity = Gravity.BOTTOM
        internal var duration = DURATION_INDEFINITE
        internal var vibrations: Set<Vibration> = emptySet()
        internal var backgroundColor = Color.parseColor("#323232")
        internal var titleColor = Color.WHITE
        internal var messageColor = Color.WHITE
        internal var title: String? = null
        internal var message: String? = null

        fun gravity(gravity: Gravity) = apply { this.gravity = gravity }

        /** In milliseconds; DURATION_INDEFINITE keeps the bar until it is tapped. */
        fun duration(milliseconds: Long) = apply { this.duration = milliseconds }

        fun vibrateOn(vararg vibrations: Vibration) = apply { this.vibrations = vibrations.toSet() }

        fun backgroundColor(color: Int) = apply { this.backgroundColor = color }

        fun titleColor(color: Int) = apply { this.titleColor = color }

        fun messageColor(color: Int) = apply { this.messageColor = color }

        fun title(title: String) = apply { this.title = title }

        fun message(message: String) = apply { this.message = message }

        fun build() = Flashbar(this)
    }

    companion object {
        const val DURATION_INDEFINITE = -1L

        /** The tag of the bar's TextView in the view tree. */
        const val TAG = "flashbar"

        private const val VIBRATION_MS = 200L
    }
}
