/*
 * Maps the Parse class ProxyCustomers onto typed Kotlin properties. Each property is delegated to
 * a parse-ktx delegate that reads and writes a field of this ParseObject. Every delegate is given
 * a null name, so the field key is the Kotlin property name. Renaming a property therefore changes
 * which server field it uses.
 */
package io.jalvibex.proximity.model

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ktx.delegates.BooleanParseDelegate
import com.parse.ktx.delegates.IntParseDelegate
import com.parse.ktx.delegates.ListParseDelegate
import com.parse.ktx.delegates.ParseDelegate
import com.parse.ktx.delegates.StringParseDelegate

import io.jalvibex.proximity.models.Media

import java.util.Date

/**
 * This annotation value, not the Kotlin class name, decides which server class saves and queries
 * use.
 */
@ParseClassName("ProxyCustomers")
public class Customer : ParseObject() {


    /**
     * The trailing lambda returns its input unchanged, so stored strings are read back with no
     * conversion.
     */
    var name: String by StringParseDelegate<String>(null) { it }
    var familyName: String by StringParseDelegate<String>(null) { it }
    var businessName: String by StringParseDelegate<String>(null) { it }
    /**
     * The generic delegate with a nullable type lets an unset date or pointer read as null.
     */
    var dateBirth: Date? by ParseDelegate<Date?>(null)
    var email: String by StringParseDelegate<String>(null) { it }
    var registeredAddress: String by StringParseDelegate<String>(null) { it }
    var registeredCity: String by StringParseDelegate<String>(null) { it }
    var registeredPostalCode: String by StringParseDelegate<String>(null) { it }
    var country: Country? by ParseDelegate<Country?>(null)
    var phone: String by StringParseDelegate<String>(null) { it }
    /**
     * A Boolean delegate reads a missing field as false, whereas isTokotown below uses the generic
     * nullable delegate and keeps null distinct.
     */
    var isGirl: Boolean by BooleanParseDelegate(null)
    var picture: Media? by ParseDelegate<Media?>(null)
    var isTokotown: Boolean? by ParseDelegate<Boolean?>(null)
    var referralID: String? by ParseDelegate<String?>(null)

    var instagramID: String by StringParseDelegate<String>(null) { it }
    var instagramUserName: String by StringParseDelegate<String>(null) { it }
    /**
     * These lists hold other ParseObject subclasses, and the nullable type covers a customer
     * without such a field.
     */
    var stores: MutableList<Store>? by ListParseDelegate<Store>(null)
    var campaignInstores: MutableList<CampaignOnLocation>? by ListParseDelegate<CampaignOnLocation>(null)
    var campaignOnlines: MutableList<CampaignOnline>? by ListParseDelegate<CampaignOnline>(null)

    /**
     * Like other Parse integer reads, an unset count comes back as 0 instead of null.
     */
    var influencersFree: Int by IntParseDelegate(null)
    var autoRenew: Boolean by BooleanParseDelegate(null)
    var appVersionTokotown: String? by ParseDelegate<String?>(null)
    var appPlatformTokotown: String? by ParseDelegate<String?>(null)
    var isProduction: Boolean by BooleanParseDelegate(null)
}
