/*
 * Binds the Parse class registered as ProxyPublicePrice, holding a target string plus feed and
 * story prices stored as floats under same-named columns.
 */
package io.jalvibex.proximity.model

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ktx.delegates.FloatParseDelegate
import com.parse.ktx.delegates.StringParseDelegate

@ParseClassName("ProxyPublicePrice")
class PublicPrice : ParseObject() {

    var target: String by StringParseDelegate(null) { it }
    var feedPrice by FloatParseDelegate(null)
    var storyPrice by FloatParseDelegate(null)

}
