/*
 * Maps a Parse record of class "OnlineCampaign" to typed Kotlin properties for campaign details,
 * targeting, budget and stats. Every property passes null as the key name, so the Parse KTX
 * delegates read and write the ParseObject field whose key is the property's own name. Renaming a
 * property therefore changes which stored field it uses. Assignments only change the local object
 * until it is saved through the ParseObject API.
 */
package io.jalvibex.proximity.model

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ktx.delegates.BooleanParseDelegate
import com.parse.ktx.delegates.IntParseDelegate
import com.parse.ktx.delegates.ListParseDelegate
import com.parse.ktx.delegates.ParseDelegate
import com.parse.ktx.delegates.StringParseDelegate

import io.jalvibex.proximity.models.Media

import java.util.Date

/**
 * The class name in the annotation must match the server-side class; Parse uses it to build this
 * subclass once the subclass is registered.
 */
@ParseClassName("OnlineCampaign")
class CampaignOnline : ParseObject(){

    /**
     * The `{ it }` filter runs on assignment and stores the string unchanged; a filter such as `{
     * it.trim() }` would alter every value written.
     */
    var title:String by StringParseDelegate(null) { it }
    /**
     * The plain ParseDelegate casts whatever is stored to the declared type, so a field holding
     * another type fails on read.
     */
    var brandName:String? by ParseDelegate(null)
    var marchandName:String by StringParseDelegate(null) { it }
    var country:Country? by ParseDelegate(null)
    var phone:String by StringParseDelegate(null) { it }
    var email:String by StringParseDelegate(null) { it }
    var customer:Customer? by ParseDelegate(null)
    /**
     * Store entries come back from the list as Parse objects and may need fetching before their
     * own fields are read.
     */
    var stores:List<Store>? by ListParseDelegate(null)
    var offerDescription: Offer? by ParseDelegate(null)
    var offerDescriptionManual:String? by ParseDelegate(null)
    var publicPrice:PublicPrice? by ParseDelegate(null)
    var hashtags:List<String>? by ListParseDelegate(null)
    var brands:List<String>? by ListParseDelegate(null)
    /**
     * BooleanParseDelegate reads through getBoolean, which gives false for a missing key, so
     * "unset" and "false" look the same here.
     */
    var isStory:Boolean by BooleanParseDelegate(null)
    var isFeed:Boolean by BooleanParseDelegate(null)
    var medias:MutableList<Media>? by ListParseDelegate(null)
    var isFemale:Boolean by BooleanParseDelegate(null)
    var isMale:Boolean by BooleanParseDelegate(null)
    var isProduction:Boolean by BooleanParseDelegate(null)
    /**
     * IntParseDelegate reads through getInt, which gives 0 for a missing key.
     */
    var influencerMinFollowers:Int by IntParseDelegate(null)
    var influencerAgeRank:List<String>? by ListParseDelegate(null)
    var influencerMax:Int by IntParseDelegate(null)
    /**
     * These counters are nullable through the plain delegate, so an absent field reads as null
     * rather than 0.
     */
    var nbViewsCampaign:Int? by ParseDelegate(null)
    var influencersRedeemed:Int? by ParseDelegate(null)
    var influencersRequest:Int? by ParseDelegate(null)
    var influencersCompleted:Int? by ParseDelegate(null)
    var nbLikes:Int? by ParseDelegate(null)
    var nbComments:Int? by ParseDelegate(null)
    var nbVues:Int? by ParseDelegate(null)
    var nbViews:Int? by ParseDelegate(null)
    var nbFollowersReached:Int? by ParseDelegate(null)
    var offerPeriodicite:String by StringParseDelegate(null) { it }
    var budget:Int by IntParseDelegate(null)
    var spend:Int by IntParseDelegate(null)
    var recurrence:String by StringParseDelegate(null) { it }
    var startedAt: Date? by ParseDelegate(null)
    var endAt: Date? by ParseDelegate(null)
    var state:String by StringParseDelegate(null) { it }
    var moreInfos:String by StringParseDelegate(null) { it }
    var coverMedia: Media? by ParseDelegate(null)
    /**
     * These nullable Booleans keep unset distinct from false, unlike the flags read through
     * BooleanParseDelegate.
     */
    var isSendingVoucher:Boolean? by ParseDelegate(null)
    var isSendingProduct:Boolean? by ParseDelegate(null)
    var isActive:Boolean by BooleanParseDelegate(null)
    var isStart:Boolean by BooleanParseDelegate(null)
    var isFinish:Boolean by BooleanParseDelegate(null)
    var website:String by StringParseDelegate(null) { it }
    var priceValue:Int by IntParseDelegate(null)
    var recoNumFollowers:Int by IntParseDelegate(null)
    var vouchers:String by StringParseDelegate(null) { it }
    var category:Category? by ParseDelegate(null)
    var distanceLimit:Boolean by BooleanParseDelegate(null)
    var distanceRadius:Int by IntParseDelegate(null)


}
