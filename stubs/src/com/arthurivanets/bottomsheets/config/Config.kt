// Stand-in for arthurivanets Bottom Sheets (com.arthurivanets.bottomsheets): a small working replacement with only
// the members this app calls (the library is not served by any registry).
package com.arthurivanets.bottomsheets.config

import android.content.Context

class Config private constructor(
    override val dimAmount: Float,
    override val isDismissableOnTouchOutside: Boolean
) : BaseConfig {

    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        fun build(): Config = Config(dimAmount = 0.5f, isDismissableOnTouchOutside = true)
    }
}
