/*
 * Stores a Parse object of class "CustomerBanList" that links a customer and an influencer and
 * flags whether that pairing is banned.
 */
package io.jalvibex.proximity.model

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ktx.delegates.BooleanParseDelegate
import com.parse.ktx.delegates.ParseDelegate

@ParseClassName("CustomerBanList")
class BanEntry() : ParseObject() {
    var customer        by ParseDelegate<Customer?>(null)
    var influencer      by ParseDelegate<Influencer?>(null)
    var isBanned        by BooleanParseDelegate(null)
}
