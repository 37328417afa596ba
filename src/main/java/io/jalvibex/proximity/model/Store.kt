/*
 * Models a store record held in Parse, where each property reads and writes a field of the
 * underlying ParseObject through Parse KTX delegates, so assignments change the object in memory
 * until it is saved.
 */
package io.jalvibex.proximity.model

import com.parse.ParseClassName
import com.parse.ParseGeoPoint
import com.parse.ParseObject
import com.parse.ktx.delegates.ListParseDelegate
import com.parse.ktx.delegates.ParseDelegate
import com.parse.ktx.delegates.stringAttribute
import io.jalvibex.proximity.models.Media

/**
 * The annotation ties this subclass to the server class named Store.
 */
@ParseClassName("Store")
class Store: ParseObject() {
    var name: String by stringAttribute()
    var email: String by stringAttribute()
    var country: Country? by ParseDelegate(null)
    var phone: String by stringAttribute()
    /**
     * The address pointer sits alongside the flat address strings below, and nothing here keeps
     * the two in step.
     */
    var address: Address? by ParseDelegate(null)
    var picture: Media by ParseDelegate(null)
    var medias: List<Media>? by ListParseDelegate(null)
    var categorie: Category? by ParseDelegate(null)
    var addressFull: String by stringAttribute()
    var street: String by stringAttribute()
    var city: String by stringAttribute()
    var postalCode: String by stringAttribute()
    var streetNumber: String by stringAttribute()
    var blockUnitNumber: String by stringAttribute()
    /**
     * A ParseGeoPoint holds latitude and longitude.
     */
    var location: ParseGeoPoint? by ParseDelegate(null)
    var isProduction: Boolean? by ParseDelegate(null)

    //social
    var instagramID: String by stringAttribute()
    var instagramUserName: String by stringAttribute()
    var tiktokID: String by stringAttribute()
    var youtubeID: String by stringAttribute()
    var facebookID: String by stringAttribute()
    var website: String by stringAttribute()
}
