/*
 * Maps Parse records of class ProxyFollowers onto properties stored under their own property
 * names.
 */
package io.jalvibex.proximity.model

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ktx.delegates.IntParseDelegate
import com.parse.ktx.delegates.StringParseDelegate

@ParseClassName("ProxyFollowers")
class Followers : ParseObject() {
    var followers by IntParseDelegate(null)
    /**
     * The { it } lambda returns the stored string unchanged.
     */
    var country by StringParseDelegate<String>(null) { it }
    var format by StringParseDelegate<String>(null) { it }
    var offerValue by IntParseDelegate(null)
}
