package io.jalvibex.proximity.model

import com.parse.ParseClassName
import com.parse.ParseGeoPoint
import com.parse.ParseObject
import com.parse.ktx.delegates.BooleanParseDelegate
import com.parse.ktx.delegates.IntParseDelegate
import com.parse.ktx.delegates.ListParseDelegate
import com.parse.ktx.delegates.ParseDelegate
import com.parse.ktx.delegates.StringParseDelegate

import io.jalvibex.proximity.models.Media

import java.util.Date

/**
 * In-store counterpart of CampaignOnline: one row per store of an in-store campaign. Rows created
 * together for several stores share the same campaignReferrer, which the campaigns list uses to
 * stack them. As in CampaignOnline, every delegate is given a null name, so each column key is the
 * property name itself (isFeed, isStory, isMale, ...).
 */
@ParseClassName("CampaignOnLocation")
class CampaignOnLocation : ParseObject() {

    var title: String by StringParseDelegate(null) { it }
    var brandName: String? by ParseDelegate(null)
    var customer: Customer? by ParseDelegate(null)
    var country: Country? by ParseDelegate(null)
    var stores: List<Store>? by ListParseDelegate(null)
    /**
     * Copied from the single store's location, so the row can be found by distance.
     */
    var storeLocation: ParseGeoPoint? by ParseDelegate(null)
    var offerDescription: Offer? by ParseDelegate(null)
    var offerDescriptionManual: String? by ParseDelegate(null)
    var hashtags: List<String>? by ListParseDelegate(null)
    var brands: List<String>? by ListParseDelegate(null)
    var isStory: Boolean by BooleanParseDelegate(null)
    var isFeed: Boolean by BooleanParseDelegate(null)
    /**
     * Mutable, as the edit screen keeps this list and removes medias from it.
     */
    var medias: MutableList<Media>? by ListParseDelegate(null)
    var coverMedia: Media? by ParseDelegate(null)
    var isFemale: Boolean by BooleanParseDelegate(null)
    var isMale: Boolean by BooleanParseDelegate(null)
    var isProduction: Boolean by BooleanParseDelegate(null)
    var isRequiredReservation: Boolean by BooleanParseDelegate(null)
    var isStart: Boolean by BooleanParseDelegate(null)
    var influencerMinFollowers: Int by IntParseDelegate(null)
    var influencerAgeRank: List<String>? by ListParseDelegate(null)
    var influencerMax: Int by IntParseDelegate(null)
    var priceValue: Int by IntParseDelegate(null)
    /**
     * These counters are nullable, so an unset count is null rather than 0.
     */
    var nbViewsCampaign: Int? by ParseDelegate(null)
    var influencersRedeemed: Int? by ParseDelegate(null)
    var influencersRequest: Int? by ParseDelegate(null)
    var influencersCompleted: Int? by ParseDelegate(null)
    var nbLikes: Int? by ParseDelegate(null)
    var nbComments: Int? by ParseDelegate(null)
    var nbVues: Int? by ParseDelegate(null)
    var nbViews: Int? by ParseDelegate(null)
    var nbFollowersReached: Int? by ParseDelegate(null)
    var recurrence: String by StringParseDelegate(null) { it }
    var startedAt: Date? by ParseDelegate(null)
    var state: String by StringParseDelegate(null) { it }
    var moreInfos: String by StringParseDelegate(null) { it }
    var emailReservation: String? by ParseDelegate(null)
    var phoneReservation: String? by ParseDelegate(null)
    var webLinkReservation: String? by ParseDelegate(null)
    var campaignReferrer: String? by ParseDelegate(null)

}
