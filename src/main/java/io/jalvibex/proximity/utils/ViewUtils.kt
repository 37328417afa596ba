package io.jalvibex.proximity.utils

import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation

/**
 * Library of view utilities.
 */
object ViewUtils {

    fun animateScaleView(v: View, startScale: Float, endScale: Float,repeat:Boolean): Animation {
        // Both axes scale from startScale to endScale around the view's centre (pivot 0.5 of its
        // own size) over 1000 ms. With repeat, it pulses back and forth without end. The animation
        // is returned so the caller can cancel it.
        val animation: Animation = ScaleAnimation(
            startScale,
            endScale,
            startScale,
            endScale,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        ) // Pivot point of Y scaling
        animation.fillAfter = true // Needed to keep the result of the animation
        animation.duration = 1000
        if (repeat){
            animation.repeatCount = Animation.INFINITE
            animation.repeatMode = Animation.REVERSE
        }
        v.startAnimation(animation)
        return animation
    }
}
