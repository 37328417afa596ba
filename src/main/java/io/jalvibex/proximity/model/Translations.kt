/*
 * Binds a Parse record of per-country text to typed properties, each stored under its own property
 * name.
 */
package io.jalvibex.proximity.model

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ktx.delegates.attribute
import com.parse.ktx.delegates.stringAttribute

@ParseClassName("TranslateCountry")
class Translations : ParseObject() {
    var language : String by stringAttribute()
    /**
     * Nullable pointer field.
     */
    var country: Country? by attribute()
    var content : String by stringAttribute()
}
