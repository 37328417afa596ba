package io.jalvibex.proximity.utils

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.webkit.WebView

/**
 * This class represents Fixed WebView (based on a WebView).
 * It is built on a context created with a default Configuration.
 */
class FixedWebView (context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) :
    WebView(context.createConfigurationContext(Configuration()),
        attrs,
        defStyleAttr,
        defStyleRes) {


    /**
     * These overloads give Java callers and layout inflation the one-, two- and three-argument
     * signatures. Every missing style value is 0.
     */
    constructor(context: Context): this(context, null, 0, 0)

    constructor(context: Context, attrs : AttributeSet?): this(context, attrs, 0, 0)

    constructor(context: Context, attrs : AttributeSet?, defStyleAttr : Int): this(context, attrs, defStyleAttr, 0)

}
