// Stand-in for arthurivanets Bottom Sheets (com.arthurivanets.bottomsheets): a small working replacement with only
// the members this app calls (the library is not served by any registry).
package com.arthurivanets.bottomsheets.config

interface BaseConfig {

    /** How much the activity behind the sheet is darkened, 0 to 1. */
    val dimAmount: Float

    /** Whether a tap outside the sheet dismisses it. */
    val isDismissableOnTouchOutside: Boolean
}
