/*
 * Shows the public-price offer layout; it has no behaviour beyond inflating that layout.
 */
package io.jalvibex.proximity.activity

import android.os.Bundle
import io.jalvibex.proximity.R

class OfferPublicPriceActivity : SuperActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offer_public_price)
    }
}
