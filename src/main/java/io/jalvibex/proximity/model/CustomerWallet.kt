/*
 * Models a customer's wallet stored as the Parse class "ProxyCustomerWallet", where each property
 * reads and writes a field of the ParseObject through a delegate. Assignments change only the
 * local object until it is saved.
 */
package io.jalvibex.proximity.model

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ktx.delegates.BooleanParseDelegate
import com.parse.ktx.delegates.IntParseDelegate
import com.parse.ktx.delegates.ListParseDelegate
import com.parse.ktx.delegates.ParseDelegate
import java.util.Date

@ParseClassName("ProxyCustomerWallet")
class CustomerWallet : ParseObject() {
    var customer: Customer? by ParseDelegate(null)
    /**
     * Balance is typed Number?, not Int like the counters below, so callers must convert whatever
     * numeric type comes back.
     */
    var balance: Number? by ParseDelegate(null)
    var totalUsed: Int by IntParseDelegate(null)
    var totalEarned: Int by IntParseDelegate(null)
    var validUntil: Date? by ParseDelegate(null)
    var isAutoRenew: Boolean by BooleanParseDelegate(null)
    var credit: Int by IntParseDelegate(null)
    var currency: String? by ParseDelegate(null)
    var errorMessage: String? by ParseDelegate(null)
    var autoRenewPack: SubscriptionPack? by ParseDelegate(null)
    var nbRenewTopup: Number? by ParseDelegate(null)
    var topUpAt: Date? by ParseDelegate(null)
    var paymentGateway: String? by ParseDelegate(null)
    var appleTransactionIDs: List<String>? by ListParseDelegate(null)
}
