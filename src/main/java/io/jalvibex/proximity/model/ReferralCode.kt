/*
 * Binds the Parse class ProxyReferralCode, tying a code string to a Customer pointer; every column
 * key is the property name except offerDays, which is read as an Int.
 */
package io.jalvibex.proximity.model

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ktx.delegates.IntParseDelegate
import com.parse.ktx.delegates.ParseDelegate

@ParseClassName("ProxyReferralCode")
class ReferralCode : ParseObject() {

    var code by ParseDelegate<String?>(null)
    var offerBy by ParseDelegate<String?>(null)
    var customer by ParseDelegate<Customer?>(null)
    /**
     * The stored column keeps its capital O: OfferDays.
     */
    var offerDays by IntParseDelegate("OfferDays")
    var specialText by ParseDelegate<String?>(null)
}
