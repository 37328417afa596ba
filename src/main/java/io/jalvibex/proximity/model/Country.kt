/*
 * Maps the Parse class "ProxyCountry" onto typed Kotlin properties, each read from and written to
 * a field of the underlying ParseObject through a delegate.
 */
package io.jalvibex.proximity.model

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ktx.delegates.BooleanParseDelegate
import com.parse.ktx.delegates.ParseDelegate
import com.parse.ktx.delegates.stringAttribute

@ParseClassName("ProxyCountry")
class Country : ParseObject() {
    var id: String by stringAttribute()
    var name: String by stringAttribute()
    var code: String by stringAttribute()
    var currency: String? by ParseDelegate(null)
    var isActive: Boolean by BooleanParseDelegate(null)
}
