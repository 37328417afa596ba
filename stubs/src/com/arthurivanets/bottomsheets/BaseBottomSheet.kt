// Stand-in for arthurivanets Bottom Sheets (com.arthurivanets.bottomsheets): a small working replacement with only
// the members this app calls (the library is not served by any registry).
package com.arthurivanets.bottomsheets

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.arthurivanets.bottomsheets.config.BaseConfig

/**
 * A sheet over the host activity: show() adds this view (a dimmed full-screen layer holding the content view
 * of onCreateSheetContentView at the bottom, full width) to the activity's android.R.id.content, dismiss()
 * removes it (without animation) and calls the dismiss listener.
 */
abstract class BaseBottomSheet(
    private val hostActivity: Activity,
    private val config: BaseConfig
) : FrameLayout(hostActivity), BottomSheet {

    private var sheetView: View? = null
    private var onDismissListener: BottomSheet.OnDismissListener? = null

    init {
        setBackgroundColor(Color.argb((config.dimAmount * 255).toInt(), 0, 0, 0))
        setOnClickListener { if (config.isDismissableOnTouchOutside) dismiss(true) }
    }

    /** Called once, on the first show(). */
    protected abstract fun onCreateSheetContentView(context: Context): View

    override fun show() {
        if (parent != null) {
            return
        }
        if (sheetView == null) {
            val view = onCreateSheetContentView(context)
            view.isClickable = true // taps on the sheet do not reach the dimmed layer
            val height = view.layoutParams?.height ?: LayoutParams.WRAP_CONTENT
            addView(view, LayoutParams(LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM))
            sheetView = view
        }
        hostActivity.findViewById<ViewGroup>(android.R.id.content)
            .addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun dismiss(animate: Boolean) {
        val host = parent as? ViewGroup ?: return
        host.removeView(this)
        onDismissListener?.onDismiss(this)
    }

    fun setOnDismissListener(listener: BottomSheet.OnDismissListener?) {
        onDismissListener = listener
    }
}
