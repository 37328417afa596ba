/*
 * Maps the Parse class ProxyOffer onto typed Kotlin properties. Each delegate is given a null
 * name, so it reads and writes the column whose key matches the property name, working directly on
 * the underlying ParseObject fields.
 */
package io.jalvibex.proximity.model

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ktx.delegates.BooleanParseDelegate
import com.parse.ktx.delegates.ListParseDelegate
import com.parse.ktx.delegates.ParseDelegate
import com.parse.ktx.delegates.StringParseDelegate

@ParseClassName("ProxyOffer")
class Offer : ParseObject() {

    var country by ParseDelegate<String?>(null)
    var title: String by StringParseDelegate(null, { it })
    var isInStore by BooleanParseDelegate(null)
    var isOnline by BooleanParseDelegate(null)
    var link by ParseDelegate<String?>(null)
    var highlight by ParseDelegate<String?>(null)
    var specialInfos by ParseDelegate<String?>(null)
    var category by ParseDelegate<Category?>(null)
    /**
     * The key here is the capitalised name Countries, a list column separate from the single
     * string country above.
     */
    var Countries by ListParseDelegate<Country>(null)
    var isCampaignInStore by BooleanParseDelegate(null)
    var isCampaignOnline by BooleanParseDelegate(null)
    var isHeadline by ParseDelegate<Boolean?>(null)
    var startAddDays by ParseDelegate<Int?>(null)
    var isVoucherLocked by BooleanParseDelegate(null)
    var isProductLocked by BooleanParseDelegate(null)
    var isLocationRequired by BooleanParseDelegate(null)

}
