/*
 * Maps Parse records of class ProxyFAQ onto Kotlin properties, each delegate reading and writing
 * the record field named after its property, since every delegate is given a null name.
 */
package io.jalvibex.proximity.model

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ktx.delegates.BooleanParseDelegate
import com.parse.ktx.delegates.ListParseDelegate
import com.parse.ktx.delegates.ParseDelegate

@ParseClassName("ProxyFAQ")
class FAQ : ParseObject() {

    var title by ParseDelegate<String?>(null)
    var content by ParseDelegate<String?>(null)
    var country by ParseDelegate<Country?>(null)
    var isAppMerchant by BooleanParseDelegate(null)
    var isOnline by BooleanParseDelegate(null)
    var translateHTML by ListParseDelegate<TranslationsHTML>(null)
}
