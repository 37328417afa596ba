/*
 * Maps a Parse object of class "address" onto Kotlin properties, so reading or assigning a
 * property reads or sets the field of the same name on that object; the changes reach the server
 * only when the object is saved through the ParseObject API.
 */
package io.jalvibex.proximity.model

import com.parse.ParseClassName
import com.parse.ParseGeoPoint
import com.parse.ParseObject
import com.parse.ktx.delegates.ParseDelegate
import com.parse.ktx.delegates.StringParseDelegate

@ParseClassName("address")
class Address() : ParseObject() {
    /**
     * Each string delegate passes null as the key, so the property name is used, and the identity
     * lambda stores the assigned string unchanged.
     */
    var fullAddress     by StringParseDelegate<String>(null) { it }
    var type            by StringParseDelegate<String>(null) { it }
    var name            by StringParseDelegate<String>(null) { it }
    var number          by StringParseDelegate<String>(null) { it }
    var floor           by StringParseDelegate<String>(null) { it }
    var street          by StringParseDelegate<String>(null) { it }
    var city            by StringParseDelegate<String>(null) { it }
    var postalCode      by StringParseDelegate<String>(null) { it }
    var state           by StringParseDelegate<String>(null) { it }
    var country         by StringParseDelegate<String>(null) { it }
    var codeCountry     by StringParseDelegate<String>(null) { it }
    /**
     * The only non-string field is a ParseGeoPoint holding latitude and longitude, which Parse geo
     * queries can match.
     */
    var location        by ParseDelegate<ParseGeoPoint>(null)
}
