/*
 * Shows the activity_cgu layout with a back navigation button and no other logic.
 */
package io.jalvibex.proximity.activity

import android.os.Bundle
import io.jalvibex.proximity.R

class CGUActivity : SuperActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cgu)

        addBackNavigationButton(null)
    }
}
