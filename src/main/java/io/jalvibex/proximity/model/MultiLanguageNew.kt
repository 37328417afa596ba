/*
 * Maps the TranslateTags Parse class onto typed properties; each delegate reads and writes the
 * Parse field named after its property, so renaming a property changes the stored key.
 */
package io.jalvibex.proximity.model

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ktx.delegates.booleanAttribute
import com.parse.ktx.delegates.listAttribute
import com.parse.ktx.delegates.stringAttribute

@ParseClassName("TranslateTags")
class MultiLanguageNew : ParseObject() {
    var application by stringAttribute()

    var text by stringAttribute()

    var tag by stringAttribute()

    var english by stringAttribute()

    var isCountrySpecific by booleanAttribute()

    /**
     * Plain-text translations are kept as a list of Translations objects, while HTML variants are
     * kept separately in translateHTML.
     */
    var translate by listAttribute<Translations>()

    var translateHTML by listAttribute<TranslationsHTML>()

}
