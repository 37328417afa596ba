/*
 * Maps a Parse record of class "StripePlan" onto typed Kotlin properties; each property reads and
 * writes a field of the same name through Parse KTX delegates, so state lives in the ParseObject
 * and is saved or fetched with it.
 */
package io.jalvibex.proximity.model

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ktx.delegates.booleanAttribute
import com.parse.ktx.delegates.intAttribute
import com.parse.ktx.delegates.parseAttribute
import com.parse.ktx.delegates.stringAttribute

@ParseClassName("StripePlan")
class Subscription : ParseObject() {

    var title by stringAttribute()
    var content by stringAttribute()
    var country by stringAttribute()
    /**
     * Nullable delegate type, so an unset related object reads as null instead of failing.
     */
    var proxyCountry by parseAttribute<Country?>()
    var stripeId by stringAttribute()
    var interval by stringAttribute()
    var currency by stringAttribute()
    var amount by intAttribute()
    var currencyShow by stringAttribute()
    var amountShow by intAttribute()
    var active by booleanAttribute()
    var product by parseAttribute<Product?>()
    /**
     * Holds an untyped nested map; callers must cast its values themselves.
     */
    var subscription by parseAttribute<HashMap<String, Any>?>()
    var isProduction by booleanAttribute()
    var maxInfluencers by intAttribute()
    var maxStores by intAttribute()
    var maxActivesCampaign by intAttribute()
    var maxFollowers by intAttribute()
    var influencerPrice by intAttribute()
    var influencerPriceShow by intAttribute()
    var tagMultilangue by parseAttribute<String?>()
}
