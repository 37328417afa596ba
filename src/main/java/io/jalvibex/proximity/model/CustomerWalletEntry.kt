/*
 * Records one entry on a CustomerWallet as the Parse class "ProxyCustomerWalletEntry". It points
 * back to its wallet and, where relevant, to the pack, coupon, post or campaign involved. The
 * companion constants are string values for classifying an entry.
 */
package io.jalvibex.proximity.model

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ktx.delegates.IntParseDelegate
import com.parse.ktx.delegates.ParseDelegate
import java.util.Date

@ParseClassName("ProxyCustomerWalletEntry")
class CustomerWalletEntry : ParseObject() {
    var wallet: CustomerWallet? by ParseDelegate(null)
    var date: Date? by ParseDelegate(null)
    var comment: String? by ParseDelegate(null)
    var price: Number? by ParseDelegate(null)
    var currency: String? by ParseDelegate(null)
    var tag: String? by ParseDelegate(null)
    var postApproved: CampaignPost? by ParseDelegate(null)
    var stripePack: SubscriptionPack? by ParseDelegate(null)
    var stripeCoupon: StripeCoupon? by ParseDelegate(null)
    var nbInfluencers: Int by IntParseDelegate(null)
    var operation: String? by ParseDelegate(null)
    var onlineCampaign: CampaignOnline? by ParseDelegate(null)
    var inStoreCampaign: CampaignOnLocation? by ParseDelegate(null)

    /**
     * These are plain compile-time strings rather than an enum, so the String? fields can hold
     * values outside this set.
     */
    companion object {
        const val subscription = "subscription"
        const val gift = "gift"
        const val influencerPost = "influencer_post"
        const val topUp = "auto_top_up"
    }
}
