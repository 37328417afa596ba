/*
 * Shows the terms and conditions layout with a floating back button that has no tint.
 */
package io.jalvibex.proximity.activity

import android.os.Bundle

import io.jalvibex.proximity.R

class TermsConditionsActivity : SuperActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms_conditions)
        addBackNavigationButton(null)
    }
}
