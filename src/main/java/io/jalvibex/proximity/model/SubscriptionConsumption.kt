package io.jalvibex.proximity.model

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ktx.delegates.BooleanParseDelegate
import com.parse.ktx.delegates.ParseDelegate
import java.util.Date

/**
 * Parse stores these rows under "ProxyConsumption", not the Kotlin class name, so changing this
 * string points queries at a different class. Each null delegate argument makes the property name
 * the column key.
 */
@ParseClassName("ProxyConsumption")
class SubscriptionConsumption : ParseObject() {
    //Link with the subscription
    var proxySubscription by ParseDelegate<SubscriptionUser?>(null)

    //Link customer
    var proxyCustomer by ParseDelegate<Customer?>(null)

    //Link with stripe subscription
    //link with stripePlan
    var stripePlan by ParseDelegate<Subscription?>(null)

    //Start time
    var startAt by ParseDelegate<Date?>(null)

    //End time
    var endAt by ParseDelegate<Date?>(null)

    //Consumption of proxy
    var nbInfluencersIncluded by ParseDelegate<Int?>(null)
    var nbInfluencersExcluded by ParseDelegate<Int?>(null)

    var isBilled by BooleanParseDelegate(null)
}
