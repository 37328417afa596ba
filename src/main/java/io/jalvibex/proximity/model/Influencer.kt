/*
 * Maps a Parse object of class "influencers" to typed Kotlin properties through Parse KTX
 * delegates. Each delegate reads and writes the object's field named after its property, so
 * changes live on the underlying ParseObject until it is saved.
 */
package io.jalvibex.proximity.model

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ktx.delegates.IntParseDelegate
import com.parse.ktx.delegates.ListParseDelegate
import com.parse.ktx.delegates.ParseDelegate
import com.parse.ktx.delegates.StringParseDelegate
import io.jalvibex.proximity.models.Media
import java.util.Date

/**
 * The annotation ties this subclass to the server class name that Parse uses for queries and
 * saves.
 */
@ParseClassName("influencers")
class Influencer : ParseObject() {

    /**
     * A null name makes the delegate key the field by the property name, and the { it } filter
     * passes the string through unchanged.
     */
    var firstName: String by StringParseDelegate(null) { it }
    var lastName: String by StringParseDelegate(null) { it }
    var dateBirth: Date? by ParseDelegate<Date?>(null)
    var email: String by StringParseDelegate(null) { it }
    var country: String? by ParseDelegate<String?>(null)
    var nationality: String by StringParseDelegate(null) { it }
    var gender: String by StringParseDelegate(null) { it }
    var picture: Media? by ParseDelegate<Media?>(null)
    var phone: String? by ParseDelegate<String?>(null)
    var instagramID: String by StringParseDelegate(null) { it }
    var instagramUserName: String by StringParseDelegate(null) { it }
    var instagramFullName: String by StringParseDelegate(null) { it }
    var instagramToken: String by StringParseDelegate(null) { it }
    /**
     * These lists hold other Parse subclasses, stored under the field of the same name.
     */
    var stores: MutableList<Store>? by ListParseDelegate<Store>(null)
    var campaignInstores: MutableList<CampaignOnLocation>? by ListParseDelegate<CampaignOnLocation>(null)
    var campaignOnlines: MutableList<CampaignOnline>? by ListParseDelegate<CampaignOnline>(null)
    var influencersFree: Int by IntParseDelegate(null)

}
