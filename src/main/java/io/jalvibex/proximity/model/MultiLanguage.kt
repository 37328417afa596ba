/*
 * Maps rows of the Parse class "ProxyMultiLanguages" onto a Kotlin object whose string properties
 * read and write the stored fields through delegates.
 */
package io.jalvibex.proximity.model

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ktx.delegates.stringAttribute

/**
 * The annotation's string is the Parse class name, not the Kotlin class name.
 */
@ParseClassName("ProxyMultiLanguages")
class MultiLanguage : ParseObject() {
    /**
     * Each stringAttribute delegate uses its property name, such as screenName, as the field key.
     */
    var screenName: String by stringAttribute()
    var text: String by stringAttribute()
    var tag: String by stringAttribute()
    var cn: String by stringAttribute()
    var en: String by stringAttribute()
    var hk: String by stringAttribute()
    var ind: String by stringAttribute()
    var kr: String by stringAttribute()
    var tw: String by stringAttribute()
    var th: String by stringAttribute()
    var es: String by stringAttribute()
    var ph: String by stringAttribute()
    var my: String by stringAttribute()
    var jp: String by stringAttribute()
}
