/*
 * Maps the Parse class StripeCouponCustomer, linking a Customer to a StripeCoupon with a use flag,
 * use time and validity date.
 */
package io.jalvibex.proximity.model

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ktx.delegates.BooleanParseDelegate
import com.parse.ktx.delegates.ParseDelegate
import java.util.Date

@ParseClassName("StripeCouponCustomer")
class StripeCouponCustomer : ParseObject() {
    var customer: Customer? by ParseDelegate(null)
    var coupon: StripeCoupon? by ParseDelegate(null)
    var isUsed: Boolean by BooleanParseDelegate(null)
    /**
     * This field is kept apart from the coupon's own validUntil, so each link carries its own
     * date.
     */
    var validUntil: Date? by ParseDelegate(null)
    var usedAt: Date? by ParseDelegate(null)
}
