/*
 * Binds the Parse class StripeProduct; name and stripeId are stored unchanged because each setter
 * filter returns its input.
 */
package io.jalvibex.proximity.model

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ktx.delegates.StringParseDelegate

@ParseClassName("StripeProduct")
class Product : ParseObject() {

    var name: String by StringParseDelegate(null) { it }
    var stripeId: String by StringParseDelegate(null) { it }

}
