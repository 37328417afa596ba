package io.jalvibex.proximity.utils

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue

/**
 * This is the main class which is use across all the application domain.
 * It's useful to set the content depending of the size screen.
 */
class ScreenUtils(context: Context) {

    val ctx: Context = context

    /**
     * Return a size dimension (dp) into pixel.
     *
     * @param dp : dp dimension to converted
     *
     * @return the dp dimension into pixel.
     */
    fun getDPDimensionInPixel(dp: Float): Float {
        // Uses the platform dp conversion from this context's display metrics, which gives dp
        // multiplied by density.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp, ctx.resources.displayMetrics
        )
    }

    /**
     * Converts dp dimension into px value.
     *
     * @param dp : dp dimension
     *
     * @return the dimension
     */
    fun convertDpToPixel(dp: Float): Float {
        val densityDpi = ctx?.resources?.displayMetrics?.densityDpi
                ?: Resources.getSystem().displayMetrics.densityDpi

        // The divisor 160f keeps the fraction from the Int densityDpi. Example: 420 dpi gives a
        // scale of 2.625, so 10 dp becomes 26.25 px. At the 160 dpi baseline, 1 dp equals 1 px.
        return dp * (densityDpi / 160f)
    }

    fun convertPixelsToDp(px: Float): Float {
        val densityDpi = ctx?.resources?.displayMetrics?.densityDpi ?: Resources.getSystem().displayMetrics.densityDpi

        // This is the inverse of convertDpToPixel. Example: 30 px at 480 dpi gives 10 dp.
        return px / (densityDpi / 160f)
    }

    val screenWidth: Int
        get() = ctx?.resources?.displayMetrics?.widthPixels ?: Resources.getSystem().displayMetrics.widthPixels

    val screenHeight: Int
        get() = ctx?.resources?.displayMetrics?.heightPixels
                ?: Resources.getSystem().displayMetrics.heightPixels
}
