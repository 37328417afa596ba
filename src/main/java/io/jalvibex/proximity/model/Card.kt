/*
 * Maps saved card details onto a Parse object, where each Kotlin property reads and writes the
 * Parse field of the same name through the ktx delegates.
 */
package io.jalvibex.proximity.model

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseUser
import com.parse.ktx.delegates.attribute
import com.parse.ktx.delegates.intAttribute
import com.parse.ktx.delegates.stringAttribute

/**
 * Registers the subclass under the Parse class name CreditCard, so queries and stored rows use
 * that name rather than Card.
 */
@ParseClassName("CreditCard")
class Card : ParseObject() {
    var owner: ParseUser? by attribute()
    var last: String by stringAttribute()
    var country: String by stringAttribute()
    var validityDate: String by stringAttribute()
    var brand: String by stringAttribute()
    var name: String by stringAttribute()
    var funding: String by stringAttribute()
    var stripeID: String by stringAttribute()
    var stripeCustomerID: String by stringAttribute()
    var intentID: String by stringAttribute()
    var expMonth: Int by intAttribute()
    var expYear: Int by intAttribute()
}
