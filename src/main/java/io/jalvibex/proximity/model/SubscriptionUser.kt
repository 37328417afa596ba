package io.jalvibex.proximity.model

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ktx.delegates.ParseDelegate
import java.util.Date

/**
 * Stored as "ProxySubscription", the class that SubscriptionConsumption.proxySubscription points
 * to. Renaming a property here changes the column it reads.
 */
@ParseClassName("ProxySubscription")
class SubscriptionUser : ParseObject() {

    //When the user started his subscription (it can change with webhooks - plan update)
    var startedAt by ParseDelegate<Date?>(null)

    //Period start & end
    var periodStartAt by ParseDelegate<Date?>(null)
    var periodEndAt by ParseDelegate<Date?>(null)

    //Link customer (for webhook)
    var proxyCustomer by ParseDelegate<Customer?>(null)

    //Link with stripe subscription
    //Stripe link PLAN
    var stripePlan by ParseDelegate<Subscription?>(null)

    //Stripe link for subscription
    var stripeId by ParseDelegate<String?>(null)

    //In trial management
    var effectiveStartAt by ParseDelegate<Date?>(null)

    //The cancel date
    var canceledAt by ParseDelegate<Date?>(null)
}
