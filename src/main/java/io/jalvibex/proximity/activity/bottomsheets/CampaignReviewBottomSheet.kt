/*
 * Shows a bottom sheet that summarises the campaign held in AppCore.currentCampaign for review,
 * and on confirmation copies its settings into the campaign objects that will be published.
 * onCreateSheetContentView looks up every view, then calls setupInfos to fill them from the
 * current campaign and customer, then attaches the button listeners and applies translations. The
 * start button runs saveInfosCampaign. For an in-store campaign with stores, that method builds
 * one CampaignOnLocation per store through createMultiStoreCampaigns; otherwise it fills
 * currentCampaign.campainOnline. Both buttons set isConfirmed and dismiss the sheet, so the caller
 * reads isConfirmed after dismissal to learn which button closed it.
 */
package io.jalvibex.proximity.activity.bottomsheets

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.arthurivanets.bottomsheets.BaseBottomSheet
import com.arthurivanets.bottomsheets.config.BaseConfig
import com.arthurivanets.bottomsheets.config.Config
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import io.jalvibex.proximity.R
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.CampaignOnLocation
import io.jalvibex.proximity.model.Store
import io.jalvibex.proximity.utils.DateUtils
import io.jalvibex.proximity.utils.StringUtils
import io.jalvibex.proximity.utils.parse.MEDIAS
import io.jalvibex.proximity.utils.parse.ParseMediaUtils

/**
 * Review sheet for the campaign in AppCore.currentCampaign; reads and writes that shared state
 * directly rather than receiving a campaign as a parameter.
 */
class CampaignReviewBottomSheet : BaseBottomSheet  {

    val TAG : String = "CampaignReview"

    private lateinit var imgHeader : ImageView
    private lateinit var textTitle : TextView
    private lateinit var textContribution : TextView
    private lateinit var textBusinessName : TextView
    private lateinit var textWebsite : TextView
    private lateinit var textBrand : TextView
    private lateinit var textCampaignBrief : TextView
    private lateinit var textOffer : TextView
    private lateinit var textContentTypeTitle : TextView
    private lateinit var textBrandMentionsTitle : TextView
    private lateinit var textHashtagsTitle : TextView
    private lateinit var textMinFollowersTitle : TextView
    private lateinit var textAgeRankTitle : TextView
    private lateinit var textGenderTitle : TextView
    private lateinit var textContentType : TextView
    private lateinit var textBrandMentions : TextView
    private lateinit var textHashtags : TextView
    private lateinit var textGender : TextView
    private lateinit var textMinFollowers : TextView
    private lateinit var textAgeRank : TextView
    private lateinit var textPrice : TextView
    private lateinit var textInfluencerLimit : TextView
    private lateinit var textStartDate : TextView
    private lateinit var textRequirements : TextView
    private lateinit var textReservation : TextView
    private lateinit var textMoreInfos : TextView
    private lateinit var layoutBrandMentions : RelativeLayout
    private lateinit var layoutStartDate : RelativeLayout
    private lateinit var layoutInfluencerLimit : RelativeLayout
    private lateinit var buttonStartCampaign : Button
    private lateinit var buttonClose : ImageButton
    private lateinit var buttonBackground : Button

    /**
     * Result flag for the host: true after the start button has saved the campaign, false after
     * the close button; it stays false if the sheet is dismissed any other way.
     */
    var isConfirmed : Boolean = false

    /**
     * Used only as the source of string resources for translation; stays null until
     * setLinkedActivity is called.
     */
    var currentActivity : Activity? = null
    /**
     * Display form of the hashtags built by setupInfos, and read back by saveInfosCampaign, so
     * setupInfos must have run before saving for the formatted value to be used.
     */
    var hashtags : String = ""

    /**
     * Without an explicit config, the default Config built for the host activity is used.
     */
    constructor(hostActivity: Activity, config: BaseConfig = Config.Builder(hostActivity).build()) : super(hostActivity, config){}

    /**
     * Every lateinit view is assigned before setupInfos, setupListeners and setupMultiLanguage
     * run, because all three touch those views. The layout is inflated with attachToRoot false and
     * returned for the base class to place.
     */
    override fun onCreateSheetContentView(context: Context): View {
        val inflater = LayoutInflater.from(context)
        val layout = inflater.inflate(R.layout.bottom_sheet_campaign_review, this, false)

        textTitle = layout.findViewById<TextView>(R.id.special_nav_top_bar_text_title)
        textContribution = layout.findViewById<TextView>(R.id.campaign_text_title_offer)

        textContentTypeTitle = layout.findViewById<TextView>(R.id.bottom_sheet_campaign_text_content_type_title)
        textBrandMentionsTitle = layout.findViewById<TextView>(R.id.bottom_sheet_campaign_text_brand_mention_title)
        textHashtagsTitle = layout.findViewById<TextView>(R.id.bottom_sheet_campaign_text_hashtags_title)
        textMinFollowersTitle = layout.findViewById<TextView>(R.id.bottom_sheet_campaign_text_min_followers_title)
        textAgeRankTitle = layout.findViewById<TextView>(R.id.bottom_sheet_campaign_text_age_range_title)
        textGenderTitle = layout.findViewById<TextView>(R.id.bottom_sheet_campaign_text_gender_title)

        layoutBrandMentions = layout.findViewById<RelativeLayout>(R.id.bottom_sheet_campaign_layout_brand_mention)
        layoutInfluencerLimit = layout.findViewById<RelativeLayout>(R.id.bottom_sheet_campaign_layout_influencer_limit)
        layoutStartDate = layout.findViewById<RelativeLayout>(R.id.bottom_sheet_campaign_layout_start_date)

        textBusinessName = layout.findViewById<TextView>(R.id.bottom_sheet_campaign_text_business_name)
        textWebsite = layout.findViewById<TextView>(R.id.bottom_sheet_campaign_text_website)
        textCampaignBrief = layout.findViewById<TextView>(R.id.bottom_sheet_campaign_text_campaign_brief)
        textBrand = layout.findViewById<TextView>(R.id.bottom_sheet_campaign_text_brand)
        textMoreInfos = layout.findViewById<TextView>(R.id.bottom_sheet_campaign_text_more_infos)

        imgHeader = layout.findViewById<ImageView>(R.id.bottom_sheet_campaign_header_img_first)

        buttonBackground = layout.findViewById<Button>(R.id.bottom_sheet_campaign_button_background)

        textOffer = layout.findViewById<TextView>(R.id.bottom_sheet_campaign_text_offer)
        textContentType = layout.findViewById<TextView>(R.id.bottom_sheet_campaign_text_content_type)
        textPrice = layout.findViewById<TextView>(R.id.bottom_sheet_campaign_text_price)
        textReservation = layout.findViewById<TextView>(R.id.bottom_sheet_campaign_text_reservation)
        textBrandMentions = layout.findViewById<TextView>(R.id.bottom_sheet_campaign_text_brand_mention)
        textHashtags = layout.findViewById<TextView>(R.id.bottom_sheet_campaign_text_hashtags)
        textMinFollowers = layout.findViewById<TextView>(R.id.bottom_sheet_campaign_text_min_followers)
        textAgeRank = layout.findViewById<TextView>(R.id.bottom_sheet_campaign_text_age_range)
        textGender = layout.findViewById<TextView>(R.id.bottom_sheet_campaign_text_gender)
        textInfluencerLimit = layout.findViewById<TextView>(R.id.bottom_sheet_campaign_text_influencer_limit)
        textStartDate = layout.findViewById<TextView>(R.id.bottom_sheet_campaign_text_start_date)

        buttonStartCampaign = layout.findViewById<Button>(R.id.bottom_sheet_campaign_button_launch_offer)
        textRequirements = layout.findViewById<TextView>(R.id.bottom_sheet_campaign_text_infos)

        buttonClose = layout.findViewById<ImageButton>(R.id.special_nav_top_bar_button_special_left)

        // setupMultiLanguage does nothing here unless setLinkedActivity was called before the
        // content view was created.
        setupInfos()
        setupListeners()
        setupMultiLanguage()

        return layout
    }

    /**
     * Links the activity and immediately reapplies translations; the views must already exist at
     * this point, since setupMultiLanguage reads the lateinit views when a translation API is
     * present.
     */
    fun setLinkedActivity(activity: Activity){
        currentActivity = activity
        setupMultiLanguage()
    }

    fun setupListeners(){
        buttonStartCampaign.setOnClickListener(OnButtonStartCampaignClickListener())
        buttonClose.setOnClickListener(OnButtonCloseClickListener())
    }

    /**
     * Runs only when both a translation API and a linked activity are set, and otherwise leaves
     * the labels from the layout untouched; it is called at creation and again on linking, so it
     * works whichever happens first.
     */
    fun setupMultiLanguage(){
        if(AppCore.translationAPI != null && currentActivity != null){
            AppCore.translationAPI!!.translateTextView(textTitle, currentActivity!!.getString(R.string.review_campaign_text_title))
            AppCore.translationAPI!!.translateTextView(textContribution, currentActivity!!.getString(R.string.review_campaign_text_contribution))
            AppCore.translationAPI!!.translateTextView(textContentTypeTitle, currentActivity!!.getString(R.string.review_campaign_text_content))
            AppCore.translationAPI!!.translateTextView(textBrandMentionsTitle, currentActivity!!.getString(R.string.review_campaign_text_brand))
            AppCore.translationAPI!!.translateTextView(textHashtagsTitle, currentActivity!!.getString(R.string.review_campaign_text_hashtags))
            AppCore.translationAPI!!.translateTextView(textMinFollowersTitle, currentActivity!!.getString(R.string.review_campaign_text_min_followers))
            AppCore.translationAPI!!.translateTextView(textAgeRankTitle, currentActivity!!.getString(R.string.review_campaign_text_age_rank))
            AppCore.translationAPI!!.translateTextView(textGenderTitle, currentActivity!!.getString(R.string.review_campaign_text_gender))
            AppCore.translationAPI!!.translateButton(buttonStartCampaign, currentActivity!!.getString(R.string.review_campaign_button_start))
        }
    }

    /**
     * Builds each display string in a local variable, then writes them all to the views at the
     * end, so the no-campaign branch only has to overwrite the locals with "--".
     */
    fun setupInfos(){
        Log.d(TAG, "setupInfos()")

        var offer : String? = ""
        // Starts as the untranslated label; it is replaced by the translated label below, then
        // extended with the currency and the formatted public price.
        var price : String? = "Worth"
        var contentType : String? = "--"
        var brandMentions : String? = ""
        var gender : String? = ""
        var minFollowers : String? = ""
        var ageRange : String? = ""
        // INVISIBLE keeps the reservation notice's space in the layout; the other four views are
        // removed entirely and nothing in this method shows them again.
        textReservation.visibility = View.INVISIBLE
        textCampaignBrief.visibility = View.GONE
        textWebsite.visibility = View.GONE
        textBusinessName.visibility = View.GONE
        textBrand.visibility = View.GONE

        // Without a translation service, setupInfos and setupTypePost show the English texts.
        price = AppCore.translate("Worth")
        // Reset on each call so that repeated calls do not keep appending to the previous result.
        hashtags = ""

        // Adds the customer's country currency after the label when one is set; for example,
        // currency "EUR" gives "Worth EUR" before the price is appended.
        if(AppCore.currentCustomer != null){
            if(AppCore.currentCustomer!!.country != null) {
                val currency = AppCore.currentCustomer!!.country!!.currency
                if (currency.isNullOrEmpty() == false) {
                    price += " " + currency!!
                }
            }
        }

        if(AppCore.currentCampaign != null){
            // The cover media takes priority; the first entry of mediasPath is only used when
            // there is no cover media, and the header is left as is when neither exists.
            if(AppCore.currentCampaign!!.coverMedia != null) {
                Log.d(TAG, "setupInfos() :: cover media existing")
                ParseMediaUtils.loadImage(this, imgHeader, AppCore.currentCampaign!!.coverMedia, MEDIAS.QUALITY.MEDIUM)
            } else if(AppCore.currentCampaign!!.mediasPath.isNullOrEmpty() === false) {
                Log.d(TAG, "setupInfos() :: media existing")
                val mediaPath = AppCore.currentCampaign!!.mediasPath!!.get(0)

                // Glide is bound to this view, loading the first media path into the header
                // centre-cropped.
                val builder: RequestBuilder<Drawable> = Glide.with(this)
                    .load(mediaPath)
                    .centerCrop()

                builder.into(imgHeader)
            }

            // The reservation notice appears only for in-store campaigns whose
            // isRequiredReservation is true.
            if(AppCore.currentCampaign!!.isInStore){
                if(AppCore.currentCampaign!!.isRequiredReservation == true){
                    textReservation.visibility = View.VISIBLE
                }
            } else if(AppCore.currentCampaign!!.isInStore == false){
                AppCore.currentCampaign!!.campainOnline
            }

            // The start date row is shown only when a date is set, formatted with the pattern "EE
            // dd MMMM yyyy" through DateUtils.
            if(AppCore.currentCampaign!!.startDate != null){
                val dateStr: String = DateUtils.getDateTimeToFormat(AppCore.currentCampaign!!.startDate!!, "EE dd MMMM yyyy")
                textStartDate.text = dateStr
                layoutStartDate.visibility = View.VISIBLE
            } else {
                layoutStartDate.visibility = View.GONE
            }

            // The limit row appears only for values from 1 to 999999; zero, negatives and anything
            // of a million or more hide the row.
            if(AppCore.currentCampaign!!.maxInfluencers > 0 && AppCore.currentCampaign!!.maxInfluencers < 1000000){
                textInfluencerLimit.text = AppCore.currentCampaign!!.maxInfluencers.toString()
                layoutInfluencerLimit.visibility = View.VISIBLE
            } else {
                layoutInfluencerLimit.visibility = View.GONE
            }

            // With stores, the text is the store list, then the optional radius line, then the
            // campaign's own moreInfos; without stores, only moreInfos is shown, and the view is
            // hidden when that is empty too.
            var campaignStores : List<Store>? = AppCore.currentCampaign!!.stores
            if(campaignStores.isNullOrEmpty() == false){
                var moreInfos : String = ""
                moreInfos = AppCore.translate("Available at these store(s)") + ":\n"
                // Store names are joined with ",\n", and empty names are skipped before the
                // positions are counted, so the first name shown follows the heading directly.
                for (store in campaignStores!!.filter { !it.name.isNullOrEmpty() }.withIndex()) {
                    if(store.value.name.isNullOrEmpty() == false) {
                        if(store.index == 0){
                            moreInfos += store.value.name
                        } else {
                            moreInfos += ",\n" + store.value.name
                        }
                    }
                }

                // The radius line is added only when distanceLimit is true and the radius is
                // positive, e.g. radius 5 appends a blank line, the translated phrase and " 5km.".
                if(AppCore.currentCampaign!!.distanceLimit === true){
                    if(AppCore.currentCampaign!!.distanceRadius > 0){
                        moreInfos += "\n\n"
                        moreInfos += AppCore.translate("Available for influencers located within a radius of")
                        moreInfos += " " + AppCore.currentCampaign!!.distanceRadius + "km."
                    }
                }

                // Both branches set the same text; the campaign's own moreInfos is appended after
                // a blank line only when it is non-empty.
                if(AppCore.currentCampaign!!.moreInfos.isNullOrEmpty() == false){
                    moreInfos += "\n\n" + AppCore.currentCampaign!!.moreInfos
                    textMoreInfos.text = moreInfos
                } else {
                    textMoreInfos.text = moreInfos
                }

                textMoreInfos.visibility = View.VISIBLE
            } else if(AppCore.currentCampaign!!.moreInfos.isNullOrEmpty() == false){
                textMoreInfos.text = AppCore.currentCampaign!!.moreInfos
                textMoreInfos.visibility = View.VISIBLE
            } else {
                textMoreInfos.visibility = View.GONE
            }

            // Offer text precedence: the manual description, else the structured description's
            // title, else "--".
            offer = if(AppCore.currentCampaign!!.descriptionManual.isNullOrEmpty() === false)
                          AppCore.currentCampaign!!.descriptionManual!!
                     else
                          if(AppCore.currentCampaign!!.description != null)
                              if(AppCore.currentCampaign!!.description!!.title != null)
                                  AppCore.currentCampaign!!.description!!.title
                                    else
                                        "--"
                          else
                            "--"


            // Both flags true gives "Male & Female" (each part translated); only one gives that
            // one; neither gives "--".
            if(AppCore.currentCampaign!!.isMaleAuthorized == true){
                gender = AppCore.translate("Male")
                if(AppCore.currentCampaign!!.isFemaleAuthorized === true){
                    gender = AppCore.translate("Male") + " & " + AppCore.translate("Female")
                }
            } else if(AppCore.currentCampaign!!.isFemaleAuthorized == true){
                gender = AppCore.translate("Female")
            } else {
                gender = "--"
            }

            // Zero or a negative follower count is shown as "--".
            if(AppCore.currentCampaign!!.nbFollowers > 0){
                minFollowers = AppCore.currentCampaign!!.nbFollowers.toString()
            } else {
                minFollowers = "--"
            }

            val campaignAgeRank = AppCore.currentCampaign!!.ageRank

            // Each stored value is mapped to its bracket and the results are joined with "; ",
            // e.g. ["18", "40", "70"] gives "18-24; 40-64; 70"; values outside the four known ones
            // are shown unchanged.
            if(campaignAgeRank.isNullOrEmpty() == false){
                ageRange = "--"
                // Stored age values are the lower bounds of the brackets shown to the user
                for (ageRank in campaignAgeRank!!.withIndex()) {
                    var ageValue : String = ageRank.value

                    // The "--" placeholder marks that no value has been written yet, so the first
                    // value replaces it instead of being appended to it.
                    if(ageRange.equals("--", true)){
                        if(ageValue.equals("18", true)) {
                            ageRange = "18-24"
                        } else if(ageValue.equals("25", true)) {
                            ageRange = "25-39"
                        } else if(ageValue.equals("40", true)) {
                            ageRange = "40-64"
                        } else if(ageValue.equals("65", true)) {
                            ageRange = "65+"
                        } else
                            ageRange = ageValue
                    } else {
                        if(ageValue.equals("18", true)) {
                            ageValue = "18-24"
                        } else if(ageValue.equals("25", true)) {
                            ageValue = "25-39"
                        } else if(ageValue.equals("40", true)) {
                            ageValue = "40-64"
                        } else if(ageValue.equals("65", true)) {
                            ageValue = "65+"
                        }

                        ageRange += "; " + ageValue
                    }
                }
            } else {
                ageRange = "--"
            }

            // Appends the public price through StringUtils.getFormattedPrice, giving e.g. "Worth
            // EUR " followed by the formatted amount.
            if(AppCore.currentCampaign!!.publicPrice != null) {
                val strPrice = StringUtils.getFormattedPrice(AppCore.currentCampaign!!.publicPrice!!.toFloat())
                price += " " + strPrice
            }

            // The hashtags list takes priority: each entry is trimmed and prefixed with a space,
            // so the result keeps a leading space in this branch.
            if(AppCore.currentCampaign!!.hashtags.isNullOrEmpty() == false){

                for (hashtag in AppCore.currentCampaign!!.hashtags!!) {
                    hashtags += " " + hashtag.trim()
                }
            } else if(AppCore.currentCampaign!!.instagramHashtag.isNullOrEmpty() == false) {
                val strHashtag = AppCore.currentCampaign!!.instagramHashtag!!.trim()
                val tabHashtags = strHashtag.split(" ")
                if(tabHashtags.isNullOrEmpty() == false) {
                    for (hashtag in tabHashtags) {
                        var idHashtag = hashtag.trim()
                        if (idHashtag.startsWith("#") == false) {
                            hashtags += " #" + idHashtag
                        } else {
                            hashtags += " " + idHashtag
                        }
                    }
                }

                // Trimming and removing commas turns the example into "#summer #beach #sun"; this
                // cleanup applies only to the instagramHashtag branch.
                hashtags = hashtags.trim()
                hashtags = hashtags.replace(",", "")
            }

            // Brand mentions come from the brands list, each trimmed and space-prefixed; otherwise
            // from instagramMentions, with "@" added when missing (e.g. "shop" becomes "@shop");
            // the row is hidden when neither is set.
            if(AppCore.currentCampaign!!.brands.isNullOrEmpty() == false){

                for (brand in AppCore.currentCampaign!!.brands!!) {
                    brandMentions += " " + brand.trim()
                }
                layoutBrandMentions.visibility = View.VISIBLE
            } else if(AppCore.currentCampaign!!.instagramMentions.isNullOrEmpty() == false) {
                brandMentions = AppCore.currentCampaign!!.instagramMentions!!
                if(brandMentions!!.startsWith("@") == false){
                    brandMentions = "@" + brandMentions
                }

                layoutBrandMentions.visibility = View.VISIBLE
            } else {
                layoutBrandMentions.visibility = View.GONE
            }

            // Feed takes priority over story when both are set. The requirements text is set only
            // in these two cases, so with neither it keeps the layout's text and the content type
            // stays "--".
            if(AppCore.currentCampaign!!.isFeed === true){
                contentType = AppCore.translate("Instagram Post")
                setupTypePost(false)
            } else if(AppCore.currentCampaign!!.isStory === true){
                contentType = AppCore.translate("Instagram Story")
                setupTypePost(true)
            }
        } else {
            // Without a campaign the fields show "--", while price still holds the label and
            // currency, and brand mentions and hashtags stay empty.
            offer = "--"
            contentType = "--"
            gender = "--"
            minFollowers = "--"
            ageRange = "--"
        }

        textOffer.text = offer
        textGender.text = gender
        textAgeRank.text = ageRange
        textMinFollowers.text = minFollowers
        textPrice.text = price
        textContentType.text = contentType
        textBrandMentions.text = brandMentions
        textHashtags.text = hashtags
    }

    /**
     * Chooses the requirements text by format: a story must last at least 15 seconds and stay
     * visible for 24 hours, while a post must stay visible for at least 30 days.
     */
    fun setupTypePost(isStory : Boolean){

        var text : String? = ""
        if(isStory){
            text = AppCore.translate("Story on instagram (min. 15 secs) with focus on the item or location mandatory must be online within 3 days and remain visible for 24h. Archive it after expiration.")
        } else {
            text = AppCore.translate("Post on instagram with focus on the item or location mandatory must be online within 3 days and remain visible for at least 30 days. Archive it after expiration.")
        }

        textRequirements.text = text
    }

    /**
     * Requires the review data to have been built by setupInfos, because the formatted hashtags
     * field is reused here. Even when there is no current campaign, the sheet is still marked
     * confirmed and dismissed.
     */
    fun saveInfosCampaign(){
        if (AppCore.currentCampaign != null) {
            var campaignStores : List<Store>? = AppCore.currentCampaign!!.stores

            // The in-store path with stores replaces multiCampainsInStore with a fresh list, so a
            // second confirmation does not keep copies from the first; it skips the campainOnline
            // fields entirely and returns early.
            if(AppCore.currentCampaign!!.isInStore === true && campaignStores.isNullOrEmpty() === false){
                AppCore.currentCampaign!!.multiCampainsInStore = mutableListOf()

                // Shared referrer code linking the per-store campaigns together
                var campaignReferrer = StringUtils.generateReferralCode(6)
                // Every per-store campaign from this confirmation gets the same "CR_"-prefixed
                // referrer, which is what ties them to one another.
                campaignReferrer = "CR_" + campaignReferrer

                for (store in AppCore.currentCampaign!!.stores!!) {
                    createMultiStoreCampaigns(store, campaignReferrer)
                }

                this.isConfirmed = true
                this.dismiss(true)
                return
            }

            // From here on campainOnline must be non-null, since every assignment dereferences it
            // with "!!".
            if(AppCore.currentCampaign!!.stores.isNullOrEmpty() === false){
                AppCore.currentCampaign!!.campainOnline!!.stores = AppCore.currentCampaign!!.stores!!
            }
            if(AppCore.currentCampaign!!.nameCampaign.isNullOrEmpty() === false){
                AppCore.currentCampaign!!.campainOnline!!.title = AppCore.currentCampaign!!.nameCampaign!!
            }
            if(AppCore.currentCampaign!!.frequency.isNullOrEmpty() === false){
                AppCore.currentCampaign!!.campainOnline!!.recurrence = AppCore.currentCampaign!!.frequency
            }
            if(AppCore.currentCampaign!!.brandNameCampaign.isNullOrEmpty() === false){
                AppCore.currentCampaign!!.campainOnline!!.brandName = AppCore.currentCampaign!!.brandNameCampaign
            }
            if(AppCore.currentCustomer != null){
                AppCore.currentCampaign!!.campainOnline!!.customer = AppCore.currentCustomer!!
            }
            if(AppCore.currentCampaign!!.medias.isNullOrEmpty() === false){
                AppCore.currentCampaign!!.campainOnline!!.medias = AppCore.currentCampaign!!.medias
            }
            if(AppCore.currentCampaign!!.coverMedia != null){
                AppCore.currentCampaign!!.campainOnline!!.coverMedia = AppCore.currentCampaign!!.coverMedia
            }

            // The feed and story flags are copied through local variables, so each target flag is
            // set to exactly true or false.
            var isFeed = false
            var isStory = false
            if (AppCore.currentCampaign!!.isFeed) {
                isFeed = true
            }
            if (AppCore.currentCampaign!!.isStory) {
                isStory = true
            }
            AppCore.currentCampaign!!.campainOnline!!.isFeed = isFeed
            AppCore.currentCampaign!!.campainOnline!!.isStory = isStory
            AppCore.currentCampaign!!.campainOnline!!.distanceLimit = AppCore.currentCampaign!!.distanceLimit
            AppCore.currentCampaign!!.campainOnline!!.distanceRadius = AppCore.currentCampaign!!.distanceRadius

            // With instagramHashtag set, the stored list holds one element: the formatted display
            // string from setupInfos, or the raw instagramHashtag if that string is empty.
            if (AppCore.currentCampaign!!.instagramHashtag.isNullOrEmpty() === false) {
                var arrayHashtag: ArrayList<String> = ArrayList<String>()
                if(hashtags.isEmpty() === false){
                    arrayHashtag.add(hashtags)
                } else {
                    arrayHashtag.add(AppCore.currentCampaign!!.instagramHashtag!!)
                }

                AppCore.currentCampaign!!.campainOnline!!.hashtags = arrayHashtag
            }
            if (AppCore.currentCampaign!!.instagramMentions.isNullOrEmpty() === false) {
                var arrayBrand: ArrayList<String> = ArrayList<String>()
                arrayBrand.add(AppCore.currentCampaign!!.instagramMentions!!)
                AppCore.currentCampaign!!.campainOnline!!.brands = arrayBrand
            }

            // These run after the single-string assignments, so when a hashtags or brands list
            // exists it overwrites the value set from instagramHashtag or instagramMentions.
            if(AppCore.currentCampaign!!.hashtags.isNullOrEmpty() === false) {
                AppCore.currentCampaign!!.campainOnline!!.hashtags = AppCore.currentCampaign!!.hashtags
            }
            if(AppCore.currentCampaign!!.brands.isNullOrEmpty() === false) {
                AppCore.currentCampaign!!.campainOnline!!.brands = AppCore.currentCampaign!!.brands
            }

            if(AppCore.currentCampaign!!.isSendingProduct != null) {
                AppCore.currentCampaign!!.campainOnline!!.isSendingProduct =
                    AppCore.currentCampaign!!.isSendingProduct
            }
            if(AppCore.currentCampaign!!.isSendingVoucher != null) {
                AppCore.currentCampaign!!.campainOnline!!.isSendingVoucher =
                    AppCore.currentCampaign!!.isSendingVoucher
            }
            AppCore.currentCampaign!!.campainOnline!!.isMale = AppCore.currentCampaign!!.isMaleAuthorized
            AppCore.currentCampaign!!.campainOnline!!.isFemale = AppCore.currentCampaign!!.isFemaleAuthorized

            if(AppCore.currentCampaign!!.descriptionManual.isNullOrEmpty() === false){
                AppCore.currentCampaign!!.campainOnline!!.offerDescriptionManual = AppCore.currentCampaign!!.descriptionManual
            } else if(AppCore.currentCampaign!!.description != null){
                AppCore.currentCampaign!!.campainOnline!!.offerDescription = AppCore.currentCampaign!!.description
            }

            if(AppCore.currentCampaign!!.ageRank.isNullOrEmpty() === false) {
                AppCore.currentCampaign!!.campainOnline!!.influencerAgeRank = AppCore.currentCampaign!!.ageRank
            }

            // publicPrice must be set by the time of saving, because it is dereferenced with "!!"
            // before being converted to an Int.
            AppCore.currentCampaign!!.campainOnline!!.priceValue = AppCore.currentCampaign!!.publicPrice!!.toInt()
            AppCore.currentCampaign!!.campainOnline!!.influencerMinFollowers = AppCore.currentCampaign!!.nbFollowers
            AppCore.currentCampaign!!.campainOnline!!.influencerMax = AppCore.currentCampaign!!.maxInfluencers
            AppCore.currentCampaign!!.campainOnline!!.isProduction = true

            // A country whose id or code is "ALL" (case-insensitive) is not copied, leaving the
            // published country unset.
            if(AppCore.currentCampaign!!.countryToPublish != null){
                if(AppCore.currentCampaign!!.countryToPublish!!.id.equals("ALL", true) === false &&
                   AppCore.currentCampaign!!.countryToPublish!!.code.equals("ALL", true) === false) {
                    AppCore.currentCampaign!!.campainOnline!!.country = AppCore.currentCampaign!!.countryToPublish
                }
            }
            if(AppCore.currentCampaign!!.categoryToPublish != null){
                AppCore.currentCampaign!!.campainOnline!!.category = AppCore.currentCampaign!!.categoryToPublish
            }

            if(AppCore.currentCampaign!!.startDate != null){
                AppCore.currentCampaign!!.campainOnline!!.startedAt = AppCore.currentCampaign!!.startDate
            }
            if(AppCore.currentCampaign!!.moreInfos.isNullOrEmpty() === false){
                AppCore.currentCampaign!!.campainOnline!!.moreInfos = AppCore.currentCampaign!!.moreInfos
            }
            if(AppCore.currentCampaign!!.website.isNullOrEmpty() === false){
                AppCore.currentCampaign!!.campainOnline!!.website = AppCore.currentCampaign!!.website
            }

            // Every saved campaign starts in the "waiting" state; the per-store copies get the
            // same state.
            AppCore.currentCampaign!!.campainOnline!!.state = "waiting"
        }

        this.isConfirmed = true
        this.dismiss(true)
    }

    /**
     * Builds one campaign limited to a single store, with that store's location and the shared
     * referrer. It must run after saveInfosCampaign has created multiCampainsInStore and requires
     * a current campaign, since both are dereferenced with "!!". Unlike the campainOnline path, it
     * also copies the reservation flag, email, phone and web link.
     */
    fun createMultiStoreCampaigns(store : Store, campaignReferrer : String){
        var extraCampaign = CampaignOnLocation()
        extraCampaign.campaignReferrer = campaignReferrer

        if(AppCore.currentCampaign!!.brandNameCampaign.isNullOrEmpty() === false){
            extraCampaign.brandName = AppCore.currentCampaign!!.brandNameCampaign
        }
        if(AppCore.currentCampaign!!.frequency.isNullOrEmpty() === false){
            extraCampaign.recurrence = AppCore.currentCampaign!!.frequency
        }
        if(AppCore.currentCampaign!!.nameCampaign.isNullOrEmpty() === false){
            extraCampaign.title = AppCore.currentCampaign!!.nameCampaign!!
        }
        if(AppCore.currentCustomer != null){
            extraCampaign.customer = AppCore.currentCustomer!!
        }
        if(AppCore.currentCampaign!!.medias.isNullOrEmpty() === false){
            extraCampaign.medias = AppCore.currentCampaign!!.medias
        }
        if(AppCore.currentCampaign!!.coverMedia != null){
            extraCampaign.coverMedia = AppCore.currentCampaign!!.coverMedia
        }

        var isFeed = false
        var isStory = false
        extraCampaign.isRequiredReservation = AppCore.currentCampaign!!.isRequiredReservation

        if (AppCore.currentCampaign!!.isFeed) {
            isFeed = true
        }

        if (AppCore.currentCampaign!!.isStory) {
            isStory = true
        }
        extraCampaign.isFeed = isFeed
        extraCampaign.isStory = isStory

        // Each copy gets its own one-element list holding only the given store, so it never refers
        // to the other stores of the campaign.
        var stores = ArrayList<Store>()
        stores.add(store)

        extraCampaign.stores = stores

        if(store.location != null) {
            extraCampaign.storeLocation = store.location
        }

        // Hashtags here use the raw instagramHashtag string, not the formatted hashtags field, and
        // a hashtags list overrides it further down, as in the campainOnline path.
        if(AppCore.currentCampaign!!.instagramHashtag.isNullOrEmpty() === false){
            var arrayHashtag : ArrayList<String> = ArrayList<String>()
            arrayHashtag.add(AppCore.currentCampaign!!.instagramHashtag!!)
            extraCampaign.hashtags = arrayHashtag
        }

        if (AppCore.currentCampaign!!.instagramMentions.isNullOrEmpty() === false) {
            var arrayBrand : ArrayList<String> = ArrayList<String>()
            arrayBrand.add(AppCore.currentCampaign!!.instagramMentions!!)
            extraCampaign.brands = arrayBrand
        }

        if(AppCore.currentCampaign!!.hashtags.isNullOrEmpty() === false){
            extraCampaign.hashtags = AppCore.currentCampaign!!.hashtags
        }
        if(AppCore.currentCampaign!!.brands.isNullOrEmpty() === false){
            extraCampaign.brands = AppCore.currentCampaign!!.brands
        }

        if(AppCore.currentCampaign!!.ageRank.isNullOrEmpty() === false){
            extraCampaign.influencerAgeRank = AppCore.currentCampaign!!.ageRank
        }

        if(AppCore.currentCampaign!!.descriptionManual.isNullOrEmpty() === false){
            extraCampaign.offerDescriptionManual = AppCore.currentCampaign!!.descriptionManual
        } else {
            if(AppCore.currentCampaign!!.description != null) {
                extraCampaign.offerDescription = AppCore.currentCampaign!!.description
            }
        }

        if(AppCore.currentCampaign!!.emailReservation.isNullOrEmpty() === false){
            extraCampaign.emailReservation = AppCore.currentCampaign!!.emailReservation
        }
        if(AppCore.currentCampaign!!.phoneReservation.isNullOrEmpty() === false){
            extraCampaign.phoneReservation = AppCore.currentCampaign!!.phoneReservation
        }
        if(AppCore.currentCampaign!!.webLinkReservation.isNullOrEmpty() === false){
            extraCampaign.webLinkReservation = AppCore.currentCampaign!!.webLinkReservation
        }

        if(AppCore.currentCampaign!!.startDate != null){
            extraCampaign.startedAt = AppCore.currentCampaign!!.startDate
        }

        extraCampaign.isMale = AppCore.currentCampaign!!.isMaleAuthorized
        extraCampaign.isFemale = AppCore.currentCampaign!!.isFemaleAuthorized
        // publicPrice must be set by this point, because it is dereferenced with "!!" for every
        // store.
        extraCampaign.priceValue = AppCore.currentCampaign!!.publicPrice!!.toInt()
        extraCampaign.isProduction = true

        if(AppCore.currentCampaign!!.countryToPublish != null){
            if(AppCore.currentCampaign!!.countryToPublish!!.id.equals("ALL", true) === false &&
                AppCore.currentCampaign!!.countryToPublish!!.code.equals("ALL", true) === false) {
                extraCampaign.country = AppCore.currentCampaign!!.countryToPublish
            }
        }

        extraCampaign.influencerMinFollowers = AppCore.currentCampaign!!.nbFollowers
        extraCampaign.influencerMax = AppCore.currentCampaign!!.maxInfluencers

        if(AppCore.currentCampaign!!.moreInfos.isNullOrEmpty() === false){
            extraCampaign.moreInfos = AppCore.currentCampaign!!.moreInfos
        }

        extraCampaign.state = "waiting"

        // Appends to the list owned by the current campaign, so the per-store results accumulate
        // there in the same order as the stores.
        var campaignListInStore = AppCore.currentCampaign!!.multiCampainsInStore!!
        campaignListInStore.add(extraCampaign)
    }

    /**
     * Declared inner so that it can call saveInfosCampaign on the enclosing sheet.
     */
    inner class OnButtonStartCampaignClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            saveInfosCampaign()
        }
    }

    /**
     * Closing marks the review as not confirmed before dismissing, so the host can tell a cancel
     * apart from a confirmation.
     */
    inner class OnButtonCloseClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            this@CampaignReviewBottomSheet.isConfirmed = false
            dismiss(true)
        }
    }
}
