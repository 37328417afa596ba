package io.jalvibex.proximity.activity

import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import io.jalvibex.proximity.adapter.PostsListingAdapter
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.Campaign
import io.jalvibex.proximity.model.CampaignOnLocation
import io.jalvibex.proximity.model.CampaignOnline
import io.jalvibex.proximity.utils.DateUtils
import io.jalvibex.proximity.utils.StringUtils
import java.util.Date

// Fills the campaign screen's views from the current in-store or online campaign,
// including its dates, counts and dashboard texts.
// Members used here but declared in other parts of the class:
//   private fun presentPostInfluencers()
//   private fun refreshPosts()
//   fun updateStatus(status: String)
class CampaignActivity() : SuperActivity(), PostsListingAdapter.OnPostInteractionListener {

    private lateinit var layoutOptionsBar: RelativeLayout
    private lateinit var buttonEditCampaign: AppCompatButton
    private lateinit var layoutBrandMention: RelativeLayout
    private lateinit var layoutInfluencerLimit: RelativeLayout
    private lateinit var textNoticeDashboard: TextView
    private lateinit var textMoreInfos: TextView
    private lateinit var textTitle: TextView
    private lateinit var textOffer: TextView
    private lateinit var textPrice: TextView
    private lateinit var textOfferTypeContent: TextView
    private lateinit var textOfferGender: TextView
    private lateinit var textOfferMinFollowers: TextView
    private lateinit var textOfferHashtags: TextView
    private lateinit var textOfferBrandMention: TextView
    private lateinit var textStatus: TextView
    private lateinit var textOfferInfluencerLimit: TextView
    private lateinit var textOfferStartDate: TextView
    private lateinit var textCampaignID: TextView
    private lateinit var textOfferAgeRange: TextView
    private lateinit var textDashboardStartDate: TextView
    private lateinit var textDashboardNbViewsCampaign: TextView
    private lateinit var textDashboardNbRedeemedOffers: TextView
    private lateinit var textDashboardNbViewsContent: TextView
    private lateinit var textDashboardNbLikeComments: TextView
    private lateinit var textDashboardNbCompletedOffers: TextView
    private lateinit var textDashboardNbFollowersReached: TextView

    private lateinit var textCampaignBrief: TextView
    private lateinit var layoutStartDate: RelativeLayout
    private lateinit var textNavBarTitle: TextView
    private lateinit var textReservation: TextView
    private lateinit var textBrand: TextView
    private lateinit var textWebsite: TextView

    private val TAG: String = CampaignActivity::class.java.simpleName

    private var currentCampaign: Campaign? = null
    private var isInStore: Boolean = true
    private var isStoryCampaign: Boolean = false


    /**
     * Fills every campaign view from currentCampaign and does nothing when it is null. The
     * in-store branch runs only when isInStore is set and campainInStore exists; the online branch
     * runs only when isInStore is clear and campainOnline exists. If neither applies, the defaults
     * below are still written to the views.
     */
    private fun loadCampaignInfos() {

        if (currentCampaign != null) {

            this.refreshPosts()

            val currentDate: Date = Date()
            var date: Date = currentDate

            // translationAPI must be non-null: this line throws otherwise, before any view is
            // changed. The price reads "Worth", then the customer's currency if one is set, then
            // the formatted priceValue when it is above zero.
            var price: String = AppCore.translationAPI!!.translate("Worth")
            if (AppCore.currentCustomer != null) {
                if (AppCore.currentCustomer!!.country != null) {
                    if (!AppCore.currentCustomer!!.country!!.currency.isNullOrEmpty()) {
                        price += " " + AppCore.currentCustomer!!.country!!.currency!!
                    }
                }
            }

            // These defaults are what reaches the views when the campaign lacks a value; "--"
            // marks an unset gender, age range or follower minimum.
            var title: String? = ""
            var offer: String? = ""
            var store: String? = ""
            var typeOfContent: String = ""
            var interestedGender: String = "--"
            var brandMention: String = ""
            var ageRange: String = "--"
            var minimumFollowers: String = "--"
            var hashtags: String = ""
            var campaignID: String = "Campaing ID:"
            var status: String = "unknown"

            var nbInfluencersSeeCampaign: Int = 0
            var nbInfluencersRequestCampaign: Int = 0
            var nbCompletedOffers: Int = 0
            var nbFollowersReach: Int = 0
            var nbVuesContent: Int = 0
            var nbLikeComments: Int = 0
            var nbView: Int = 0

            if (currentCampaign!!.isInStore && currentCampaign!!.campainInStore != null) {

                isInStore = true

                val campaign: CampaignOnLocation = currentCampaign!!.campainInStore!!

                campaign.isStart


                campaignID = "Campaing ID: " + campaign.objectId

                // The date falls back from startedAt to createdAt to now. It drives both the
                // header date and the time-past dashboard text.
                date = if (campaign.startedAt != null) {
                    campaign.startedAt!!
                } else if (campaign.createdAt != null) {
                    campaign.createdAt
                } else {
                    currentDate
                }

                // A non-empty manual description takes precedence over the offerDescription title.
                offer = if (!campaign.offerDescriptionManual.isNullOrEmpty()) {
                    campaign.offerDescriptionManual!!
                } else if (campaign.offerDescription != null && campaign.offerDescription!!.title != null) {
                    campaign.offerDescription!!.title
                } else {
                    ""
                }


                // Only the first store's name is used in the in-store header.
                store = if (!campaign.stores.isNullOrEmpty() && !campaign.stores!![0].name.isNullOrEmpty()) {
                    campaign.stores!![0].name
                } else {
                    ""
                }


                if (!campaign.moreInfos.isNullOrEmpty()) {
                    textCampaignBrief.text =
                        AppCore.translationAPI?.translate("Conditions", "campaign.pro.details.text.conditions") + ":\n " + campaign.moreInfos
                    textCampaignBrief.visibility = View.VISIBLE
                }

                if (campaign.priceValue > 0) {
                    price += " " + StringUtils.getFormattedPrice(campaign.priceValue)
                }


                // nbView holds the comment count, not views; it is added to the like count for the
                // "likes & comments" line, e.g. 12 likes and 3 comments show as "15 likes &
                // comments".
                nbView = campaign.nbComments ?: 0

                // A non-null nbViews replaces nbVues, even when it is zero; nbVues is used only
                // when nbViews is null.
                nbVuesContent = campaign.nbVues ?: 0
                if (campaign.nbViews != null) {
                    nbVuesContent = campaign.nbViews!!
                }

                nbFollowersReach = campaign.nbFollowersReached ?: 0

                // A non-null influencersRequest replaces influencersRedeemed, and the result is
                // shown on the "redeemed" dashboard line.
                nbInfluencersRequestCampaign = campaign.influencersRedeemed ?: 0
                if (campaign.influencersRequest != null) {
                    nbInfluencersRequestCampaign = campaign.influencersRequest!!
                }

                nbCompletedOffers = campaign.influencersCompleted ?: 0

                nbLikeComments = campaign.nbLikes ?: 0

                nbInfluencersSeeCampaign = campaign.nbViewsCampaign ?: 0

                // isFeed, isStory, isMale and isFemale are forced non-null, so a campaign with any
                // of them null throws here. isStory is read only when isFeed is false. If neither
                // is true, the content type stays empty and textMoreInfos is left as it was.
                if (campaign.isFeed!!) {
                    isStoryCampaign = false

                    typeOfContent = AppCore.translationAPI!!.translate("Instagram Post")

                    textNoticeDashboard.visibility = View.GONE

                    textMoreInfos.text =
                        AppCore.translationAPI?.translate(
                            "Post on instagram with focus on the item or location mandatory must be online within 3 days and remain visible for at least 30 days. Archive it after expiration.",
                            "campaign.details.text.insta.post"
                    ) ?: ""
                    textMoreInfos.visibility = View.VISIBLE
                } else if (campaign.isStory!!) {
                    typeOfContent = AppCore.translationAPI!!.translate("Instagram Story")

                    textNoticeDashboard.visibility = View.GONE
                    textMoreInfos.text =
                        AppCore.translationAPI?.translate(
                            "Story on instagram (min. 15 secs) with focus on the item or location mandatory must be online within 3 days and remain visible for 24h. Archive it after expiration.",
                            "campaign.details.text.insta.story"
                    ) ?: ""
                    textMoreInfos.visibility = View.VISIBLE
                }

                // present Post Influencers
                this.presentPostInfluencers()

                // Male and female together give "Male & Female", one alone gives that one, and
                // neither leaves the "--" placeholder.
                if (campaign.isMale!!) {
                    interestedGender = AppCore.translationAPI!!.translate("Male")
                    if (campaign.isFemale!!) {
                        interestedGender = AppCore.translationAPI!!.translate("Male") + " & " + AppCore.translationAPI!!.translate("Female")
                    }
                } else {
                    if (campaign.isFemale!!) {
                        interestedGender = AppCore.translationAPI!!.translate("Female")
                    }
                }

                // A positive minimum shows as e.g. "5000+"; zero or below shows "--".
                minimumFollowers = if (campaign.influencerMinFollowers > 0) campaign.influencerMinFollowers.toString() + "+" else "--"


                // Age codes "18", "25", "40" and "65" become display ranges, and any other value
                // passes through unchanged. The first entry replaces the "--" placeholder and
                // later ones are joined with "; ", e.g. ["18", "40"] gives "18-24; 40-64".
                if (!campaign.influencerAgeRank.isNullOrEmpty()) {

                    for (age in campaign.influencerAgeRank!!) {
                        var _age: String = age

                        if (ageRange.equals("--", ignoreCase = true)) {
                            ageRange = if (_age.equals("18", ignoreCase = true)) {
                                "18-24"
                            } else if (_age.equals("25", ignoreCase = true)) {
                                "25-39"
                            } else if (_age.equals("40", ignoreCase = true)) {
                                "40-64"
                            } else if (_age.equals("65", ignoreCase = true)) {
                                "65+"
                            } else {
                                _age
                            }
                        } else {
                            _age = if (_age.equals("18", ignoreCase = true)) {
                                "18-24"
                            } else if (_age.equals("25", ignoreCase = true)) {
                                "25-39"
                            } else if (_age.equals("40", ignoreCase = true)) {
                                "40-64"
                            } else if (_age.equals("65", ignoreCase = true)) {
                                "65+"
                            } else {
                                _age
                            }
                            ageRange += "; $_age"
                        }
                    }
                }

                // Each tag is trimmed and prefixed with a space, so the result starts with a
                // space, e.g. [" #a", "#b "] gives " #a #b".
                if (!campaign.hashtags.isNullOrEmpty()) {
                    for (hashtag in campaign.hashtags!!) {
                        hashtags += " " + hashtag.trim()
                    }
                }

                // The brand-mention row is shown only when brands exist. The online branch builds
                // the text but leaves this row's visibility unchanged.
                if (!campaign.brands.isNullOrEmpty()) {
                    for (mention in campaign.brands!!) {
                        brandMention += " " + mention.trim()
                    }

                    layoutBrandMention.visibility = View.VISIBLE
                } else {
                    layoutBrandMention.visibility = View.GONE
                }

                if (!campaign.brandName.isNullOrEmpty()) {
                    textBrand.text =
                        AppCore.translationAPI?.translate("Brand", "campaign.text.brand") + ":  " + campaign.brandName!!
                    textBrand.visibility = View.VISIBLE
                }

                // The start-date row is hidden until startedAt is set, even though the header date
                // falls back to createdAt.
                if (campaign.startedAt != null) {
                    textOfferStartDate.text = DateUtils.getDateTimeToFormat(campaign.startedAt!!, "EE dd MMMM yyyy")
                    layoutStartDate.visibility = View.VISIBLE
                } else {
                    layoutStartDate.visibility = View.GONE
                }

                // The limit is shown only for values from 1 to 999999; zero, negatives and 1000000
                // or more hide the row.
                if (campaign.influencerMax > 0 && campaign.influencerMax < 1000000) {
                    textOfferInfluencerLimit.text = campaign.influencerMax.toString()
                    layoutInfluencerLimit.visibility = View.VISIBLE
                } else {
                    layoutInfluencerLimit.visibility = View.GONE
                }

                if (campaign.isRequiredReservation) { textReservation.visibility = View.VISIBLE }
                else { textReservation.visibility = View.GONE }

                if (!campaign.state.isNullOrEmpty()) {
                    status = campaign.state!!
                }

                title = if (!campaign.title.isNullOrEmpty()) {
                    campaign.title
                } else {
                    ""
                }

                // A non-empty multiCampainsInStore marks an overall campaign: the title gets the
                // suffix checked below and editing is hidden.
                if (!currentCampaign!!.multiCampainsInStore.isNullOrEmpty()) {
                    title += " - Overall Campaign"
                    buttonEditCampaign.visibility = View.GONE
                }

            } else if (!currentCampaign!!.isInStore && currentCampaign!!.campainOnline != null) {

                isInStore = false

                val campaign: CampaignOnline = currentCampaign!!.campainOnline!!
                campaign.isStart

                // Online campaigns always hide the reservation notice.
                textReservation.visibility = View.GONE

                campaignID = "Campaing ID: " + campaign.objectId


                date = if (campaign.startedAt != null) {
                    campaign.startedAt!!
                } else if (campaign.createdAt != null) {
                    campaign.createdAt
                } else {
                    currentDate
                }

                offer = if (!campaign.offerDescriptionManual.isNullOrEmpty()) {
                    campaign.offerDescriptionManual!!
                } else if (campaign.offerDescription != null && campaign.offerDescription!!.title != null) {
                    campaign.offerDescription!!.title
                } else {
                    ""
                }

                if (campaign.priceValue > 0) {
                    price += " " + StringUtils.getFormattedPrice(campaign.priceValue)
                }

                if (!campaign.moreInfos.isNullOrEmpty()) {
                    textCampaignBrief.text =
                        AppCore.translationAPI?.translate("Conditions", "campaign.pro.details.text.conditions") + ":\n " + campaign.moreInfos
                    textCampaignBrief.visibility = View.VISIBLE
                }

                minimumFollowers = if (campaign.influencerMinFollowers > 0) campaign.influencerMinFollowers.toString() + "+" else "--"

                if (!campaign.influencerAgeRank.isNullOrEmpty()) {

                    for (age in campaign.influencerAgeRank!!) {
                        var _age: String = age

                        if (ageRange.equals("--", ignoreCase = true)) {
                            ageRange = if (_age.equals("18", ignoreCase = true)) {
                                "18-24"
                            } else if (_age.equals("25", ignoreCase = true)) {
                                "25-39"
                            } else if (_age.equals("40", ignoreCase = true)) {
                                "40-64"
                            } else if (_age.equals("65", ignoreCase = true)) {
                                "65+"
                            } else {
                                _age
                            }
                        } else {
                            _age = if (_age.equals("18", ignoreCase = true)) {
                                "18-24"
                            } else if (_age.equals("25", ignoreCase = true)) {
                                "25-39"
                            } else if (_age.equals("40", ignoreCase = true)) {
                                "40-64"
                            } else if (_age.equals("65", ignoreCase = true)) {
                                "65+"
                            } else {
                                _age
                            }
                            ageRange += "; $_age"
                        }
                    }
                }

                if (!campaign.hashtags.isNullOrEmpty()) {
                    for (hashtag in campaign.hashtags!!) {
                        hashtags += " " + hashtag.trim()
                    }
                }

                if (!campaign.brands.isNullOrEmpty()) {
                    for (mention in campaign.brands!!) {
                        brandMention += " " + mention.trim()
                    }
                }

                if (!campaign.brandName.isNullOrEmpty()) {
                    textBrand.text =
                        AppCore.translationAPI?.translate("Brand", "campaign.text.brand") + ":  " + campaign.brandName!!
                    textBrand.visibility = View.VISIBLE
                }

                if (campaign.startedAt != null) {
                    textOfferStartDate.text = DateUtils.getDateTimeToFormat(campaign.startedAt!!, "EE dd MMMM yyyy")
                    layoutStartDate.visibility = View.VISIBLE
                } else {
                    layoutStartDate.visibility = View.GONE
                }

                if (campaign.influencerMax > 0 && campaign.influencerMax < 1000000) {
                    textOfferInfluencerLimit.text = campaign.influencerMax.toString()
                    layoutInfluencerLimit.visibility = View.VISIBLE
                } else {
                    layoutInfluencerLimit.visibility = View.GONE
                }


                nbView = if (campaign.nbComments != null) campaign.nbComments!! else 0

                nbVuesContent = if (campaign.nbVues != null) campaign.nbVues!! else 0

                if (campaign.nbViews != null) {
                    nbVuesContent = campaign.nbViews!!
                }

                nbFollowersReach = campaign.nbFollowersReached ?: 0

                nbInfluencersRequestCampaign = campaign.influencersRedeemed ?: 0
                if (campaign.influencersRequest != null) {
                    nbInfluencersRequestCampaign = campaign.influencersRequest!!
                }

                nbLikeComments = campaign.nbLikes ?: 0

                nbInfluencersSeeCampaign = campaign.nbViewsCampaign ?: 0

                nbCompletedOffers = campaign.influencersCompleted ?: 0


                if (campaign.isFeed!!) {
                    isStoryCampaign = false

                    typeOfContent = AppCore.translationAPI!!.translate("Instagram Post", "instagram.text.post.cap")

                    textNoticeDashboard.visibility = View.GONE

                    textMoreInfos.text =
                        AppCore.translationAPI?.translate(
                            "Post on instagram with focus on the item or location mandatory must be online within 3 days and remain visible for at least 30 days. Archive it after expiration.",
                            "campaign.details.text.insta.post"
                    ) ?: ""
                    textMoreInfos.visibility = View.VISIBLE
                } else if (campaign.isStory!!) {
                    typeOfContent = AppCore.translationAPI!!.translate("Instagram Story", "instagram.text.story.cap")

                    textNoticeDashboard.visibility = View.GONE
                    textMoreInfos.text =
                        AppCore.translationAPI?.translate(
                            "Story on instagram (min. 15 secs) with focus on the item or location mandatory must be online within 3 days and remain visible for 24h. Archive it after expiration.",
                            "campaign.details.text.insta.story"
                    ) ?: ""
                    textMoreInfos.visibility = View.VISIBLE
                }

                // present Post Influencers
                this.presentPostInfluencers()

                if (campaign.isMale!!) {
                    interestedGender = AppCore.translationAPI!!.translate("Male")
                    if (campaign.isFemale!!) {
                        interestedGender = AppCore.translationAPI!!.translate("Male") + " & " + AppCore.translationAPI!!.translate("Female")
                    }
                } else {
                    if (campaign.isFemale!!) {
                        interestedGender = AppCore.translationAPI!!.translate("Female")
                    }
                }

                if (!campaign.state.isNullOrEmpty()) {
                    status = campaign.state!!
                }

                if (!campaign.website.isNullOrEmpty()) {
                    textWebsite.text = "Website: " + campaign.website
                    textWebsite.visibility = View.VISIBLE
                }


                title = if (!campaign.title.isNullOrEmpty()) {
                    campaign.title
                } else {
                    ""
                }

                // Every store is listed with its non-empty name, one per line with a comma
                // separator.
                if (!campaign.stores.isNullOrEmpty()) {
                    var _stores: String = AppCore.translationAPI!!.translate("Available at these store(s)") + ":\n"
                    var cpt: Int = 0
                    for (_store in campaign.stores!!) {

                        if (!_store.name.isNullOrEmpty()) {
                            if (cpt == 0) {
                                _stores += _store.name
                            } else {
                                _stores += ",\n" + _store.name
                            }
                        }

                        cpt++
                    }

                    // The radius line is added only when distanceLimit is set and the radius is
                    // positive, e.g. 10 gives "...radius of 10km."
                    if (campaign.distanceLimit) {
                        if (campaign.distanceRadius > 0) {
                            _stores += "\n\n" + AppCore.translationAPI!!.translate("Available for influencers located within a radius of") + " " + campaign.distanceRadius + "km."
                        }
                    }

                    // The store list is appended to whatever the feed or story block just put in
                    // textMoreInfos, so this step must stay after that block. trim() drops the
                    // leading blank lines when no such text was set.
                    textMoreInfos.text =
                        "${textMoreInfos.text}\n\n${_stores}".trim()
                    textMoreInfos.visibility = View.VISIBLE
                }
            }

            // The header defaults to "store - dd/MM/yyyy". With an empty store the trimmed string
            // starts with "-", which is stripped to leave only the date. The date pattern has no
            // dashes, so the replace touches only the separator.
            var infoTitle: String = "${store} - ${DateUtils.getDateTimeToFormat(date, "dd/MM/yyyy")}".trim()
            if (infoTitle.startsWith("-")) {
                infoTitle = infoTitle.replace("-", "").trim()
            } else if (infoTitle.startsWith(" -")) {
                infoTitle = infoTitle.replace(" -", "").trim()
            }

            // A non-empty title replaces the date header with "store - title"; the same
            // leading-dash strip applies when the store is empty.
            if (!title.isNullOrEmpty()) {

                // The " - Overall Campaign" suffix added for multi-campaign in-store titles is
                // matched here, so such a title is shown alone without the store prefix; both
                // strings must stay in sync.
                if (title.endsWith("- Overall Campaign")) {
                    infoTitle = title
                } else {
                    infoTitle = "${store} - ${title}".trim()
                    if (infoTitle.startsWith("-")) {
                        infoTitle = infoTitle.replace("-", "").trim()
                    } else if (infoTitle.startsWith(" -")) {
                        infoTitle = infoTitle.replace(" -", "").trim()
                    }
                }
            }

            textTitle.text = infoTitle
            textNavBarTitle.text = infoTitle
            textOffer.text = offer
            textPrice.text = price
            textOfferTypeContent.text = typeOfContent
            textOfferGender.text = interestedGender
            textOfferBrandMention.text = brandMention
            textOfferHashtags.text = hashtags
            textOfferMinFollowers.text = minimumFollowers
            textOfferAgeRange.text = ageRange
            textCampaignID.text = campaignID

            // The elapsed time is measured from the same fallback date used in the header.
            val timePastValue: String = DateUtils.getTimePastAsString(date)

            val nbInfluencersSeeCampaignValue: String = "$nbInfluencersSeeCampaign ${AppCore.translationAPI!!.translate("influencers saw your offer")}"
            val nbInfluencersRequestCampaignValue: String = "$nbInfluencersRequestCampaign ${AppCore.translationAPI!!.translate("influencers redeemed your offer")}"
            val nbCompletedOffersValue: String = "$nbCompletedOffers${AppCore.translationAPI!!.translate("influencers completed your offer")}"
            val nbVuesContentValue: String = "$nbVuesContent ${AppCore.translationAPI!!.translate("video content views")}"
            val nbLikesCommentsValue: String = "${(nbLikeComments + nbView)} ${AppCore.translationAPI!!.translate("likes & comments")}"
            val nbFollowersReachValue: String = "$nbFollowersReach ${AppCore.translationAPI!!.translate("audience reached")}"

            textDashboardStartDate.text = timePastValue
            textDashboardNbViewsCampaign.text = nbInfluencersSeeCampaignValue
            textDashboardNbRedeemedOffers.text = nbInfluencersRequestCampaignValue
            textDashboardNbViewsContent.text = nbVuesContentValue
            textDashboardNbLikeComments.text = nbLikesCommentsValue
            textDashboardNbCompletedOffers.text = nbCompletedOffersValue
            textDashboardNbFollowersReached.text = nbFollowersReachValue

            // Multi-store campaigns hide the options bar and status. Otherwise the status shows
            // the campaign state, or "unknown" when the state is empty.
            if (currentCampaign!!.isMultiStore) {
                Log.d(TAG,"campaign is MultiStore")

                layoutOptionsBar.visibility = View.GONE
                textStatus.visibility = View.GONE
            } else {
                Log.d(TAG,"campaign is not MultiStore")

                textStatus.visibility = View.VISIBLE
                updateStatus(status)

            }

        }

    }


}
