package io.jalvibex.proximity.model

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ktx.delegates.BooleanParseDelegate
import com.parse.ktx.delegates.IntParseDelegate
import com.parse.ktx.delegates.ParseDelegate
import com.parse.ktx.delegates.StringParseDelegate

/**
 * Stored as "StripePacks". Each null passed to a delegate makes the property name the column key,
 * so renaming a property reads a different column.
 */
@ParseClassName("StripePacks")
class SubscriptionPack : ParseObject() {

    var name by ParseDelegate<String?>(null)              // Not translatable
    var content by ParseDelegate<String?>(null)         // Translatable
    var contentAndroid by ParseDelegate<String?>(null)

    //Adding a link with country for proxy pack price calculation
    var proxyCountry by ParseDelegate<io.jalvibex.proximity.model.Country?>(null)
    /**
     * The identity filter returns the stored string unchanged.
     */
    var currency by StringParseDelegate(null) { it }

    var price by ParseDelegate<Number?>(null)        // It is the stripe amount in cents 2.25 => 225
    var validityPeriod by ParseDelegate<Number?>(null)      // It is the period of validity in month
    /**
     * Read through getInt, so a missing value comes back as 0, unlike the nullable Number fields
     * here.
     */
    var influencerInclude by IntParseDelegate(null)      // Number of influencer include in the pack

    //This is a flag to identify the product from prod and test env
    var isProduction by BooleanParseDelegate(null)

    //Flag for one shot payment / No more subscription attached
    var isOneShot by BooleanParseDelegate(null)

    //This is the credit value
    var creditGiven by ParseDelegate<Number?>(null)

    var givenCoupon by ParseDelegate<StripeCoupon?>(null)

    //Color informations
    var colorBanner by ParseDelegate<String?>(null)
    var colorPriceBox by ParseDelegate<String?>(null)
    var colorPromotion by ParseDelegate<String?>(null)

    var nbForcedAutoTopUp by ParseDelegate<Number?>(null)   // It define how many time the account will be topped up with that pack
}
