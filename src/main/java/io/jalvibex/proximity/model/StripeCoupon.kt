/*
 * Maps the Parse class StripeCoupon onto a ParseObject. Each property reads and writes the stored
 * field named after it, so an assignment changes the object's data.
 */
package io.jalvibex.proximity.model

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ktx.delegates.BooleanParseDelegate
import com.parse.ktx.delegates.IntParseDelegate
import com.parse.ktx.delegates.ParseDelegate
import com.parse.ktx.delegates.StringParseDelegate
import java.util.Date

@ParseClassName("StripeCoupon")
class StripeCoupon : ParseObject() {
    var name: String by StringParseDelegate(null) { it }
    /**
     * Number rather than Int because Parse can hand back either an integer or a floating-point
     * value for a numeric field.
     */
    var amount: Number? by ParseDelegate(null)
    var content: String? by ParseDelegate(null)
    var country: Country? by ParseDelegate(null)
    var currency: String by StringParseDelegate(null) { it }
    var nbInfluencers: Number? by ParseDelegate(null)
    var percentage: Number? by ParseDelegate(null)
    var maxNbUses: Number? by ParseDelegate(null)
    var influencerInclude: Int by IntParseDelegate(null)
    var validUntil: Date? by ParseDelegate(null)
    var nbMonthsValid: Number? by ParseDelegate(null)
    var isInternal: Boolean by BooleanParseDelegate(null)
    var isFromStart: Boolean by BooleanParseDelegate(null)
    var IsUniqueToPack: Boolean by BooleanParseDelegate(null)
}
