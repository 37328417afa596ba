/*
 * Same shape as Translations but registered under a separate Parse class, so both kinds stay in
 * distinct tables.
 */
package io.jalvibex.proximity.model

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ktx.delegates.attribute
import com.parse.ktx.delegates.stringAttribute

@ParseClassName("TranslateCountryHTML")
class TranslationsHTML : ParseObject() {
    var language : String by stringAttribute()
    var country: Country? by attribute()
    var content : String by stringAttribute()
}
