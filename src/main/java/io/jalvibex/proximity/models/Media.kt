/*
 * Maps a Parse media record to typed properties holding five file fields, size and dimension
 * integers, an Exif string and a geopoint.
 */
package io.jalvibex.proximity.models

import com.parse.ParseClassName
import com.parse.ParseFile
import com.parse.ParseGeoPoint
import com.parse.ParseObject
import com.parse.ktx.delegates.attribute
import com.parse.ktx.delegates.intAttribute
import com.parse.ktx.delegates.stringAttribute

@ParseClassName("Symbyoz_Media")
class Media : ParseObject() {
    var title : String by stringAttribute()

    var mediaFile : ParseFile by attribute()
    var mediaLarge : ParseFile by attribute()
    var mediaMedium : ParseFile by attribute()
    var mediaMini : ParseFile by attribute()
    var mediaThumb : ParseFile by attribute()

    /**
     * Read through getInt, so an unset field yields 0.
     */
    var size : Int by intAttribute()
    var width : Int by intAttribute()
    var height : Int by intAttribute()

    /**
     * Stored under the capitalised key Exif, matching this property name.
     */
    var Exif : String by stringAttribute()

    var location : ParseGeoPoint by attribute()
}
