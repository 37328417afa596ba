/*
 * A ViewPager whose swiping can be switched off: after setPagingEnabled(false), both touch
 * handling and interception return false, so the pager neither scrolls nor takes gestures away
 * from its children. Paging starts enabled.
 */
package io.jalvibex.proximity.utils

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class CustomViewPager(context: Context?, attrs: AttributeSet?): ViewPager(context!!, attrs) {

    private var isTouchenabled: Boolean = true

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return if (isTouchenabled)
            super.onTouchEvent(event)
        else
            false;
    }

    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        return if (isTouchenabled)
            super.onInterceptTouchEvent(event)
        else
            false;
    }

    fun setPagingEnabled(enabled: Boolean) {
        isTouchenabled = enabled
    }
}
