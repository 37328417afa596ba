/*
 * Collects the basic details of a campaign (brand, name, public price, description, hashtags,
 * mentions, category, feed or story format, a cover picture and gallery photos) and writes them
 * into AppCore.currentCampaign before opening the audience target screen. State is shared through
 * AppCore. onCreate can prefill the form from AppCore.draftCampaign, and each onPostResume picks
 * up the country and category returned by the selection screens, redraws the form and refilters
 * the followers ranges. Typing a price runs changeFollowerTextDynamically, which matches the price
 * against the filtered ranges to show a recommended follower count. Picked photos go from
 * onActivityResult to savePictures and savePicture, which upload each bitmap through ParseAPI and
 * redraw the thumbnails once every callback has returned, while the cover passes through a crop
 * step first. The Next button calls checkInfos, which validates the fields in a fixed order and
 * copies them into the campaign only when every check passes.
 */
package io.jalvibex.proximity.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton

import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.opensooq.supernova.gligar.GligarPicker
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import io.jalvibex.proximity.R
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.Campaign
import io.jalvibex.proximity.model.Category
import io.jalvibex.proximity.model.Country
import io.jalvibex.proximity.model.Followers
import io.jalvibex.proximity.models.Media
import io.jalvibex.proximity.utils.NavigationManager
import io.jalvibex.proximity.utils.SnackBarManager
import io.jalvibex.proximity.utils.StringUtils
import io.jalvibex.proximity.utils.parse.ParseMediaUtils
import io.jalvibex.proximity.webservices.ParseAPI

import java.io.File

/**
 * Relies on SuperActivity for addBackNavigationButton, showLoadingScreen, hideLoadingScreen,
 * updateNumberInfluencersLeft and the OnSuperClickListener base used by most listeners below.
 */
class CampaignBasicInfosActivity : SuperActivity() {

    private val TAG: String = "CampaignBasicInfos"

    // ATTRIBUTES
    var nbPicsToLoad: Int = 0
    /**
     * savePictures sets nbPicsToLoad to the number of picked paths and resets nbPicsLoaded to
     * zero. Each upload callback and each failed decode adds one to nbPicsLoaded, and the one that
     * brings it up to nbPicsToLoad hides the loading screen and draws the thumbnails.
     */
    var nbPicsLoaded: Int = 0
    /**
     * Set by the two add-photo listeners just before openImagePicker. True asks for one image
     * under request code 8812, which goes on to cropping. False asks for up to five images under
     * 8912, which go on to upload.
     */
    var isCoverPhoto: Boolean = false
    /**
     * True means feed and false means story, with feed as the default. It drives the highlight in
     * refreshTypeOffer, the format filter in prepareListFollowersRange and the isFeed/isStory pair
     * that checkInfos writes.
     */
    var isFeedSelected: Boolean = true

    /**
     * Filled from the draft or from AppCore.categoryPublishSelected in onPostResume. checkInfos
     * requires it for online campaigns and copies it to categoryToPublish.
     */
    var categorySelected: Category? = null
    /**
     * Filled from AppCore.countryPublishSelected in onPostResume. prepareListFollowersRange then
     * overwrites it with the customer's country whenever the ranges list is non-empty and the
     * customer has a country, so the customer's country is what checkInfos copies in that case.
     */
    var countrySelected: Country? = null
    /**
     * Last result of checkFollowers, or -1 when the price is not a valid Int or no range matches.
     * checkInfos stores it unchanged as nbFollowers, so -1 can reach the campaign.
     */
    var recommendedFollowers: Int = 0
    /**
     * The subset of AppCore.listFollowersRange for the current format and the customer's country
     * code. It keeps its previous value when the global list is null or empty, because it is
     * assigned only inside the filtering branch.
     */
    private var followersRange: List<Followers>? = null

    /**
     * Media objects returned by successful uploads, appended in the order the upload callbacks
     * arrive. Each gallery pick replaces the list with a new empty one, so a second pick discards
     * the first batch. The list stays null until a first pick, and checkInfos copies it to
     * currentCampaign.medias as it is.
     */
    private var newMedias: ArrayList<Media>? = null
    /**
     * Set from the draft or by saveCover after a successful upload. checkInfos refuses to continue
     * while this is null, whatever the cover preview shows.
     */
    private var coverMedia: Media? = null

    // TEXT VIEWS
    var originalTextEstimationInfluencer: String = ""
    private lateinit var textTitleStory: TextView
    private lateinit var textTitleFeed: TextView
    private lateinit var textDescStory: TextView
    private lateinit var textDescFeed: TextView
    private lateinit var textTitleNavBar: TextView
    private lateinit var textOffer: TextView
    private lateinit var textExplainFormat: TextView
    /**
     * setupMultiLanguage copies this view's text into originalTextEstimationInfluencer as a
     * template. updateFollowersRecommended later replaces the XXXX placeholder in that copy and
     * puts the result back here.
     */
    private lateinit var textEstimationInfluencers: TextView
    private lateinit var textButtonAddPhotos: TextView
    private lateinit var textAddPhotosExplanation: TextView
    private lateinit var textAddCoverPicture: TextView

    // IMAGES & CO
    private lateinit var imgBackgroundFeed: ImageView
    private lateinit var imgBackgroundStory: ImageView
    private lateinit var imgCheckFeed: ImageView
    private lateinit var imgCheckStory: ImageView
    private lateinit var imgCoverPicture: ImageView
    private lateinit var buttonCoverPicture: ImageButton
    private lateinit var buttonAddPhoto: ImageButton
    /**
     * Close buttons for the ten thumbnail slots. loadMedias gives each visible one a fresh
     * listener bound to its slot index every time it redraws.
     */
    private lateinit var buttonDeleteMediaOne: AppCompatImageButton
    private lateinit var buttonDeleteMediaTwo: AppCompatImageButton
    private lateinit var buttonDeleteMediaThree: AppCompatImageButton
    private lateinit var buttonDeleteMediaFour: AppCompatImageButton
    private lateinit var buttonDeleteMediaFive: AppCompatImageButton
    private lateinit var buttonDeleteMediaSix: AppCompatImageButton
    private lateinit var buttonDeleteMediaSeven: AppCompatImageButton
    private lateinit var buttonDeleteMediaEight: AppCompatImageButton
    private lateinit var buttonDeleteMediaNine: AppCompatImageButton
    private lateinit var buttonDeleteMediaTen: AppCompatImageButton
    /**
     * Slot n shows item n-1 of the list last passed to loadMedias, or of the path list passed to
     * loadMediasPath for the first five slots.
     */
    private lateinit var imgCampaignOne: ImageView
    private lateinit var imgCampaignTwo: ImageView
    private lateinit var imgCampaignThree: ImageView
    private lateinit var imgCampaignFour: ImageView
    private lateinit var imgCampaignFive: ImageView
    private lateinit var imgCampaignSix: ImageView
    private lateinit var imgCampaignSeven: ImageView
    private lateinit var imgCampaignEight: ImageView
    private lateinit var imgCampaignNine: ImageView
    private lateinit var imgCampaignTen: ImageView

    // EDIT TEXT
    private lateinit var editTextName: EditText
    private lateinit var editTextBrandName: EditText
    private lateinit var editTextPublicPrice: EditText
    private lateinit var editTextDescription: EditText
    private lateinit var editTextStore: EditText
    private lateinit var editTextCountry: EditText
    private lateinit var editTextInstagramHashtag: EditText
    private lateinit var editTextInstagramMentions: EditText
    private lateinit var editTextCategory: EditText

    // BUTTONS
    private lateinit var buttonNext: Button
    private lateinit var buttonFeed: Button
    private lateinit var buttonStory: Button
    private lateinit var buttonDescription: Button
    private lateinit var buttonStore: Button
    private lateinit var buttonCountry: Button
    private lateinit var buttonCategory: Button

    // LAYOUTS
    private lateinit var layoutStore: RelativeLayout
    private lateinit var layoutDescription: RelativeLayout
    private lateinit var layoutCountry: RelativeLayout
    private lateinit var layoutCategory: RelativeLayout
    private lateinit var layoutPublicPrice: RelativeLayout
    /**
     * Containers of the ten slots. refreshMedias hides all of them, and the loaders show only the
     * filled ones, so a container's visibility follows whether its slot has an item.
     */
    private lateinit var layoutImgCampaignOne: RelativeLayout
    private lateinit var layoutImgCampaignTwo: RelativeLayout
    private lateinit var layoutImgCampaignThree: RelativeLayout
    private lateinit var layoutImgCampaignFour: RelativeLayout
    private lateinit var layoutImgCampaignFive: RelativeLayout
    private lateinit var layoutImgCampaignSix: RelativeLayout
    private lateinit var layoutImgCampaignSeven: RelativeLayout
    private lateinit var layoutImgCampaignEight: RelativeLayout
    private lateinit var layoutImgCampaignNine: RelativeLayout
    private lateinit var layoutImgCampaignTen: RelativeLayout

    /**
     * refreshUI resets this to false whenever a campaign exists and sets it to true when the
     * chosen offer description requires a location.
     */
    var isLocationRequired = false


    // METHODS
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // All findViewById lookups below must run after setContentView and before the listener
        // wiring and refresh calls, because those calls touch lateinit views and would throw if
        // one were still unset.
        setContentView(R.layout.activity_campaign_basic_infos)

        // BACK BUTTON
        this.addBackNavigationButton(null)

        // AppCore
        AppCore.currentOfferDescription = null
        // Both shared offer description fields start empty each time this screen is created. The
        // description shown comes from the campaign itself, through refreshUI.
        AppCore.currentOfferDescriptionManual = null

        if (AppCore.currentCustomer != null) {
            updateNumberInfluencersLeft(AppCore.currentCustomer!!.influencersFree)
        }

        // TEXTS
        textTitleNavBar = findViewById(R.id.nav_top_bar_text_title)
        textOffer = findViewById(R.id.campaign_basic_infos_text_your_offer)
        textEstimationInfluencers = findViewById(R.id.campaign_basic_infos_text_followers_range)

        // LAYOUTS
        layoutStore = findViewById(R.id.campaign_basic_infos_layout_store)
        layoutCategory = findViewById(R.id.campaign_basic_infos_layout_category)
        layoutCountry = findViewById(R.id.campaign_basic_infos_layout_country)
        layoutDescription = findViewById(R.id.campaign_basic_infos_layout_description)
        layoutPublicPrice = findViewById(R.id.campaign_basic_infos_layout_public_price)


        // TEXT VIEWS
        textTitleStory = findViewById(R.id.campaign_basic_infos_text_story)
        textTitleFeed = findViewById(R.id.campaign_basic_infos_text_feed)
        textDescStory = findViewById(R.id.campaign_basic_infos_text_story_desc)
        textDescFeed = findViewById(R.id.campaign_basic_infos_text_feed_desc)
        textExplainFormat = findViewById(R.id.campaign_basic_infos_text_choice_explain)

        // EDIT TEXTS
        editTextBrandName = findViewById(R.id.campaign_basic_infos_edit_text_brand_name_campaign)
        editTextName= findViewById(R.id.campaign_basic_infos_edit_text_name_campaign)
        editTextStore = findViewById(R.id.campaign_basic_infos_edit_text_store)
        editTextCountry = findViewById(R.id.campaign_basic_infos_edit_text_country)
        editTextCategory = findViewById(R.id.campaign_basic_infos_edit_text_category)
        editTextPublicPrice= findViewById(R.id.campaign_basic_infos_edit_text_public_price)
        editTextDescription= findViewById(R.id.campaign_basic_infos_edit_text_description)
        editTextInstagramHashtag = findViewById(R.id.campaign_basic_infos_edit_text_insta_hash)
        editTextInstagramMentions = findViewById(R.id.campaign_basic_infos_edit_text_insta_mentions)

        // IMAGES
        textAddCoverPicture = findViewById(R.id.campaign_basic_infos_text_add_cover)
        imgCoverPicture = findViewById(R.id.campaign_basic_infos_img_cover_picture)

        // BUTTONS
        buttonStore= findViewById(R.id.campaign_basic_infos_button_stores)
        buttonDescription= findViewById(R.id.campaign_basic_infos_button_description)
        buttonNext= findViewById(R.id.campaign_basic_infos_button_next)
        buttonFeed = findViewById(R.id.campaign_basic_infos_button_feed)
        buttonStory = findViewById(R.id.campaign_basic_infos_button_story)
        buttonCountry = findViewById(R.id.campaign_basic_infos_button_country)
        buttonCategory = findViewById(R.id.campaign_basic_infos_button_category)
        buttonCoverPicture = findViewById(R.id.campaign_basic_infos_button_add_cover)
        buttonAddPhoto = findViewById(R.id.photo_multiple_button_add_photo)
        textAddPhotosExplanation = findViewById(R.id.campaign_basic_infos_text_nb_photos)
        textButtonAddPhotos = findViewById(R.id.photo_multiple_text_add_photo)

        imgCampaignOne = findViewById(R.id.photo_multiple_image_1)
        imgCampaignTwo = findViewById(R.id.photo_multiple_image_2)
        imgCampaignThree = findViewById(R.id.photo_multiple_image_3)
        imgCampaignFour = findViewById(R.id.photo_multiple_image_4)
        imgCampaignFive = findViewById(R.id.photo_multiple_image_5)
        imgCampaignSix = findViewById(R.id.photo_multiple_image_6)
        imgCampaignSeven = findViewById(R.id.photo_multiple_image_7)
        imgCampaignEight = findViewById(R.id.photo_multiple_image_8)
        imgCampaignNine = findViewById(R.id.photo_multiple_image_9)
        imgCampaignTen = findViewById(R.id.photo_multiple_image_10)

        // LAYOUTS IMAGES
        layoutImgCampaignOne = findViewById(R.id.photo_multiple_layout_image_1)
        layoutImgCampaignTwo = findViewById(R.id.photo_multiple_layout_image_2)
        layoutImgCampaignThree = findViewById(R.id.photo_multiple_layout_image_3)
        layoutImgCampaignFour = findViewById(R.id.photo_multiple_layout_image_4)
        layoutImgCampaignFive = findViewById(R.id.photo_multiple_layout_image_5)
        layoutImgCampaignSix = findViewById(R.id.photo_multiple_layout_image_6)
        layoutImgCampaignSeven = findViewById(R.id.photo_multiple_layout_image_7)
        layoutImgCampaignEight = findViewById(R.id.photo_multiple_layout_image_8)
        layoutImgCampaignNine = findViewById(R.id.photo_multiple_layout_image_9)
        layoutImgCampaignTen = findViewById(R.id.photo_multiple_layout_image_10)

        // BUTTONS CLOSE IMAGES
        buttonDeleteMediaOne = findViewById(R.id.photo_multiple_button_close_1)
        buttonDeleteMediaTwo = findViewById(R.id.photo_multiple_button_close_2)
        buttonDeleteMediaThree = findViewById(R.id.photo_multiple_button_close_3)
        buttonDeleteMediaFour = findViewById(R.id.photo_multiple_button_close_4)
        buttonDeleteMediaFive = findViewById(R.id.photo_multiple_button_close_5)
        buttonDeleteMediaSix = findViewById(R.id.photo_multiple_button_close_6)
        buttonDeleteMediaSeven = findViewById(R.id.photo_multiple_button_close_7)
        buttonDeleteMediaEight = findViewById(R.id.photo_multiple_button_close_8)
        buttonDeleteMediaNine = findViewById(R.id.photo_multiple_button_close_9)
        buttonDeleteMediaTen = findViewById(R.id.photo_multiple_button_close_10)

        // OTHERS
        imgBackgroundFeed = findViewById(R.id.campaign_basic_infos_img_background_feed)
        imgBackgroundStory = findViewById(R.id.campaign_basic_infos_img_background_story)
        imgCheckFeed = findViewById(R.id.campaign_basic_infos_img_icon_check_feed)
        imgCheckStory = findViewById(R.id.campaign_basic_infos_img_icon_check_story)

        // CLICKS
        buttonDescription.setOnClickListener(OnButtonDescriptionClickListener())
        buttonStore.setOnClickListener(OnButtonStoresClickListener())
        buttonStory.setOnClickListener(OnButtonStoryInstaClickListener())
        buttonFeed.setOnClickListener(OnButtonFeedInstaClickListener())
        buttonAddPhoto.setOnClickListener(OnButtonImagesCampaignClickListener())
        buttonCoverPicture.setOnClickListener(OnButtonAddCoverPictureCampaignClickListener())
        buttonCategory.setOnClickListener(OnButtonCategoryClickListener())
        buttonCountry.setOnClickListener(OnButtonCountriesClickListener())
        // The whole public price row, not a button, opens the price listing screen.
        layoutPublicPrice.setOnClickListener(OnButtonPublicPriceClickListener())
        buttonNext.setOnClickListener(OnButtonNextClickListener())

        textEstimationInfluencers.setVisibility(View.GONE) // keep hide until verif price

        // LISTENERS TEXT
        editTextPublicPrice.addTextChangedListener(OnPublicPriceTextChanged())

        // UPDATE UI
        if (AppCore.openDraftCampaign) {
            // setupDraftInfos clears AppCore.openDraftCampaign, so a draft is loaded into the form
            // once per opening. It must follow the view lookups because it writes into the edit
            // texts, and the price listener is already attached, so a draft price fires a first
            // estimate.
            this.setupDraftInfos()
        }

        // Hides all ten slots so the screen starts with no thumbnails until photos are picked.
        this.refreshMedias()

        // Runs last so the estimate template is taken from the view after the other setup. On the
        // translated path it also appends the currency to the price hint.
        this.setupMultiLanguage()
    }
    
    /**
     * Runs after onCreate and again on every return from a launched screen, including the
     * selection lists, the image picker and the cropper.
     */
    override fun onPostResume() {
        super.onPostResume()

        // When the shared flag is set, the screen leaves at once through onBackPressed and skips
        // all refreshing. This screen does not clear the flag.
        if (AppCore.isForceBack) {
            this.onBackPressed()
        }
        else {
            // The selection screens' choices are taken from AppCore and then nulled, so each
            // choice is applied once. A later resume without a new choice keeps the local value.
            if (AppCore.countryPublishSelected != null)
            {
                countrySelected = AppCore.countryPublishSelected!!
                AppCore.countryPublishSelected = null
            }

            if (AppCore.categoryPublishSelected != null) {
                categorySelected = AppCore.categoryPublishSelected!!
                AppCore.categoryPublishSelected = null
            }

            // refreshUI shows the current names and texts first. prepareListFollowersRange follows
            // so the estimate uses the current format and the current price text.
            this.refreshTypeOffer()
            this.refreshUI()
            this.prepareListFollowersRange()
        }
    }

    /**
     * Copies AppCore.draftCampaign into the form and into AppCore.currentCampaign, creating the
     * campaign if none exists. Text fields are written only when the draft value is non-null and
     * non-empty, so blank draft fields leave the layout's empty fields alone.
     */
    private fun setupDraftInfos() {
        Log.d(TAG, "setupDraftInfos()")

        // Cleared before the null check, so a later onCreate never retries the draft even when
        // draftCampaign was null this time.
        AppCore.openDraftCampaign = false

        if (AppCore.draftCampaign != null) {

            if (AppCore.currentCampaign == null) {
                AppCore.currentCampaign = Campaign()
            }

            // Feed wins when the draft has both flags set. When neither flag is set,
            // isFeedSelected keeps its default of true and the campaign's flags are left
            // unchanged.
            if (AppCore.draftCampaign!!.isFeed) {
                AppCore.currentCampaign!!.isStory = false
                AppCore.currentCampaign!!.isFeed = true
                isFeedSelected = true
            }
            else if (AppCore.draftCampaign!!.isStory) {
                AppCore.currentCampaign!!.isStory = true
                AppCore.currentCampaign!!.isFeed = false
                isFeedSelected = false
            }
            if (AppCore.draftCampaign!!.brandNameCampaign != null && AppCore.draftCampaign!!.brandNameCampaign!!.isNotEmpty()) {
                Log.d(TAG, "setupDraftInfos() :: brand name = " + AppCore.draftCampaign!!.brandNameCampaign!!)
                editTextBrandName.setText(AppCore.draftCampaign!!.brandNameCampaign!!)
            }
            if (AppCore.draftCampaign!!.nameCampaign != null && AppCore.draftCampaign!!.nameCampaign!!.isNotEmpty()) {
                Log.d(TAG, "setupDraftInfos() :: name = " + AppCore.draftCampaign!!.nameCampaign!!)
                editTextName.setText(AppCore.draftCampaign!!.nameCampaign!!)
            }
            if (AppCore.draftCampaign!!.publicPrice != null && AppCore.draftCampaign!!.publicPrice!!.isNotEmpty()) {
                Log.d(TAG, "setupDraftInfos() :: value price = " + AppCore.draftCampaign!!.publicPrice!!)
                editTextPublicPrice.setText(AppCore.draftCampaign!!.publicPrice!!)
            }

            // Setting categorySelected as well lets checkInfos accept the draft's category without
            // a visit to the selection screen.
            if (AppCore.draftCampaign!!.categoryToPublish != null) {
                categorySelected = AppCore.draftCampaign!!.categoryToPublish!!
                editTextCategory.setText(AppCore.draftCampaign!!.categoryToPublish!!.name)
            }
            // Joins the list with single spaces and trims the leading one, so items x and y become
            // "x y". checkInfos later splits this text back into a list with
            // StringUtils.createArrayHashtags.
            if (AppCore.draftCampaign!!.hashtags != null && AppCore.draftCampaign!!.hashtags!!.isNotEmpty()) {
                var hashtagsText = ""
                for (hashtag in AppCore.draftCampaign!!.hashtags!!) {
                    hashtagsText += " $hashtag"
                }
                editTextInstagramHashtag.setText(hashtagsText.trim())
            }

            // Same joining as the hashtags. checkInfos rebuilds the list with
            // StringUtils.createArrayMentions.
            if (AppCore.draftCampaign!!.brands != null && AppCore.draftCampaign!!.brands!!.isNotEmpty()) {
                var mentionsText = ""
                for (brand in AppCore.draftCampaign!!.brands!!) {
                    mentionsText += " $brand"
                }
                editTextInstagramMentions.setText(mentionsText.trim())
            }

            // A non-empty manual description wins, and only one of the two is copied. refreshUI
            // applies the same precedence when it fills the description field.
            if (AppCore.draftCampaign!!.descriptionManual != null && AppCore.draftCampaign!!.descriptionManual!!.isNotEmpty()) {
                AppCore.currentCampaign!!.descriptionManual = AppCore.draftCampaign!!.descriptionManual!!
            }
            else if (AppCore.draftCampaign!!.description != null) {
                AppCore.currentCampaign!!.description = AppCore.draftCampaign!!.description!!
            }
            // A draft cover satisfies the cover check in checkInfos without a new upload. It is
            // drawn with corner value 5 through ParseMediaUtils.
            if (AppCore.draftCampaign!!.coverMedia != null) {
                coverMedia = AppCore.draftCampaign!!.coverMedia
                ParseMediaUtils.loadImageRoundedCorner(this, imgCoverPicture, coverMedia, 5)
            }

            Log.d(TAG, "setupDraftInfos() :: draft campaign loaded")
        }
    }

    // FUNCTIONS
    fun setupMultiLanguage() {
        if (AppCore.translationAPI != null) {
            AppCore.translationAPI!!.translateTextView(this.textOffer, this.getString(R.string.campaign_text_offer))
            AppCore.translationAPI!!.translateEditTextHint(this.editTextBrandName, this.getString(R.string.campaign_hint_brand_name))
            AppCore.translationAPI!!.translateEditTextHint(this.editTextName, this.getString(R.string.campaign_hint_name))
            AppCore.translationAPI!!.translateEditTextHint(this.editTextStore, this.getString(R.string.campaign_hint_store))
            AppCore.translationAPI!!.translateEditTextHint(this.editTextDescription, this.getString(R.string.campaign_hint_description))
            AppCore.translationAPI!!.translateEditTextHint(this.editTextPublicPrice, this.getString(R.string.campaign_hint_price))
            AppCore.translationAPI!!.translateEditTextHint(this.editTextCategory, this.getString(R.string.campaign_hint_category))
            AppCore.translationAPI!!.translateEditTextHint(this.editTextCountry, this.getString(R.string.campaign_hint_country))
            AppCore.translationAPI!!.translateButton(this.buttonNext, this.getString(R.string.campaign_button_next))
            AppCore.translationAPI!!.translateTextView(this.textButtonAddPhotos, this.getString(R.string.campaign_button_photos))
            AppCore.translationAPI!!.translateTextView(this.textAddPhotosExplanation, this.getString(R.string.campaign_text_photos))
            AppCore.translationAPI!!.translateTextView(this.textEstimationInfluencers, this.getString(R.string.campaign_text_estimated_influencers))
            AppCore.translationAPI!!.translateTextView(this.textTitleStory, this.getString(R.string.campaign_text_title_story))
            AppCore.translationAPI!!.translateTextView(this.textDescStory, this.getString(R.string.campaign_text_desc_story))
            AppCore.translationAPI!!.translateTextView(this.textTitleFeed, this.getString(R.string.campaign_text_title_feed))
            AppCore.translationAPI!!.translateTextView(this.textDescFeed, this.getString(R.string.campaign_text_desc_feed))
            AppCore.translationAPI!!.translateTextView(this.textExplainFormat, this.getString(R.string.campaign_text_explain_format))
            AppCore.translationAPI!!.translateTextView(this.textAddCoverPicture, this.getString(R.string.campaign_text_cover))

            // Saved as the template that updateFollowersRecommended fills in.
            originalTextEstimationInfluencer = textEstimationInfluencers.text.toString()

            if (AppCore.currentCustomer != null) {
                if (AppCore.currentCustomer!!.country != null) {
                    if (!AppCore.currentCustomer!!.country!!.currency.isNullOrEmpty()) {
                        val currency = AppCore.currentCustomer!!.country!!.currency!!
                        // Appends the customer's currency to whatever hint is set at this moment,
                        // so a hint "Price" with currency "EUR" becomes "Price (EUR)". This
                        // happens only on the translated path.
                        editTextPublicPrice.hint = "${editTextPublicPrice.hint} ($currency)"
                    }
                }

            }
        } else {
            // Without translations the layout's text is the template.
            originalTextEstimationInfluencer = textEstimationInfluencers.text.toString()
        }
    }

    /**
     * Called only from the Next listener, after checkInfos has returned true and filled
     * AppCore.currentCampaign.
     */
    fun goToTargetActivity() {
        val navigationManager = NavigationManager()
        navigationManager.launchActivity(this, AudienceTargetActivity::class.java)
    }

    /**
     * None of the screens these openers launch is handled in onActivityResult. On return,
     * onPostResume redraws the form from AppCore.currentCampaign and the published selections.
     */
    fun openStoresListing() {
        val navigationManager = NavigationManager()
        navigationManager.launchActivity(this, StoresListingActivity::class.java)
    }

    fun openPublicPriceListing() {
        val navigationManager = NavigationManager()
        navigationManager.launchActivity(this, OfferPublicPriceActivity::class.java)
    }

    fun openOfferDescriptionListing() {
        val navigationManager = NavigationManager()
        navigationManager.launchActivity(this, OfferDescriptionActivity::class.java)
    }

    /**
     * Resets all ten slots by hiding each container and clearing its Glide target. Clearing
     * cancels any pending load, so a slow image cannot appear later in a slot that has been hidden
     * or reassigned.
     */
    private fun refreshMedias() {
        layoutImgCampaignOne.setVisibility(View.GONE)
        layoutImgCampaignTwo.setVisibility(View.GONE)
        layoutImgCampaignThree.setVisibility(View.GONE)
        layoutImgCampaignFour.setVisibility(View.GONE)
        layoutImgCampaignFive.setVisibility(View.GONE)
        layoutImgCampaignSix.setVisibility(View.GONE)
        layoutImgCampaignSeven.setVisibility(View.GONE)
        layoutImgCampaignEight.setVisibility(View.GONE)
        layoutImgCampaignNine.setVisibility(View.GONE)
        layoutImgCampaignTen.setVisibility(View.GONE)

        Glide.with(this).clear(imgCampaignOne)
        Glide.with(this).clear(imgCampaignTwo)
        Glide.with(this).clear(imgCampaignThree)
        Glide.with(this).clear(imgCampaignFour)
        Glide.with(this).clear(imgCampaignFive)
        Glide.with(this).clear(imgCampaignSix)
        Glide.with(this).clear(imgCampaignSeven)
        Glide.with(this).clear(imgCampaignEight)
        Glide.with(this).clear(imgCampaignNine)
        Glide.with(this).clear(imgCampaignTen)
    }

    /**
     * The selected format gets the orange stroke and a visible check icon. INVISIBLE, unlike GONE,
     * keeps the other check icon's space so the layout does not shift when the format is switched.
     */
    fun refreshTypeOffer() {
        if (isFeedSelected) {
            imgBackgroundFeed.setImageResource(R.drawable.background_rounded_stroke_orange)
            imgBackgroundStory.setImageResource(R.drawable.background_rounded_stroke_grey_light)

            imgCheckFeed.setVisibility(View.VISIBLE)
            imgCheckStory.setVisibility(View.INVISIBLE)
        }
        else {
            imgBackgroundFeed.setImageResource(R.drawable.background_rounded_stroke_grey_light)
            imgBackgroundStory.setImageResource(R.drawable.background_rounded_stroke_orange)

            imgCheckFeed.setVisibility(View.INVISIBLE)
            imgCheckStory.setVisibility(View.VISIBLE)
        }
    }

    /**
     * Redraws the form from AppCore.currentCampaign and the local selections. It does nothing when
     * no campaign exists yet, so a fresh screen keeps its layout defaults.
     */
    private fun refreshUI() {
        Log.d(TAG, "refreshUI()")

        if (AppCore.currentCampaign != null) {

            isLocationRequired = false

            // A list of stores is shown comma-separated, so stores A and B give "A, B". Otherwise
            // the single store's name is shown, and with neither the field is emptied.
            if (!AppCore.currentCampaign!!.stores.isNullOrEmpty()) {
                var detailStores = ""
                for (store in AppCore.currentCampaign!!.stores!!) {
                    if (detailStores == "") {
                        detailStores = store!!.name
                    } else {
                        detailStores += ", ${store.name}"
                    }
                }
                editTextStore.setText(detailStores)
            } else if (AppCore.currentCampaign!!.store != null) {
                editTextStore.setText(AppCore.currentCampaign!!.store!!.name)
            } else {
                editTextStore.setText("")
            }

            // An in-store campaign hides the category, country and store rows, while an online
            // campaign shows only the category row. The country row is hidden in both cases.
            if (AppCore.currentCampaign!!.isInStore) {
                layoutCategory.setVisibility(View.GONE)
                layoutCountry.setVisibility(View.GONE)
                layoutStore.setVisibility(View.GONE)
                textTitleNavBar.setText("Create In Store Campaign")

                if (AppCore.translationAPI != null) {
                    // The hard-coded English title is set first and stays if the translation call
                    // does not replace it.
                    AppCore.translationAPI!!.translateTextView(this.textTitleNavBar, this.getString(R.string.title_text_create_in_store))
                }
            } else {
                layoutCategory.setVisibility(View.VISIBLE)
                layoutCountry.setVisibility(View.GONE)
                layoutStore.setVisibility(View.GONE)
                textTitleNavBar.setText("Create Online Campaign")

                if (AppCore.translationAPI != null) {
                    AppCore.translationAPI!!.translateTextView(this.textTitleNavBar, this.getString(R.string.title_text_create_online))
                }
            }

            // Uses the local selections rather than the campaign, with a fixed fallback string
            // when the selected item has no name.
            if (countrySelected != null) {
                editTextCountry.setText(countrySelected!!.name ?: "unkonwn")
            }

            if (categorySelected != null) {
                editTextCategory.setText(categorySelected!!.name ?: "unkonwn")
            }

            // Values that an earlier checkInfos wrote into the campaign replace the field text on
            // each resume. Empty campaign values leave whatever the user has typed.
            if (!AppCore.currentCampaign!!.brandNameCampaign.isNullOrEmpty()) {
                editTextBrandName.setText(AppCore.currentCampaign!!.brandNameCampaign)
            }

            if (!AppCore.currentCampaign!!.nameCampaign.isNullOrEmpty()) {
                editTextName.setText(AppCore.currentCampaign!!.nameCampaign)
            }

            // setText here fires OnPublicPriceTextChanged, so the estimate is recomputed against
            // the current followersRange before prepareListFollowersRange recomputes it again.
            if (!AppCore.currentCampaign!!.publicPrice.isNullOrEmpty()) {
                editTextPublicPrice.setText(AppCore.currentCampaign!!.publicPrice)
            }
            // A manual description takes precedence. Otherwise the title of the picked description
            // is shown, and checkInfos only tests that this field is non-empty.
            if (!AppCore.currentCampaign!!.descriptionManual.isNullOrEmpty()) {
                editTextDescription.setText(AppCore.currentCampaign!!.descriptionManual)
            }
            else if (AppCore.currentCampaign!!.description != null) {

                editTextDescription.setText(AppCore.currentCampaign!!.description!!.title)

                if (AppCore.currentCampaign!!.description!!.link != null && AppCore.currentCampaign!!.description!!.link!!.isNotEmpty()) {
                }

                // A description that requires a location hides the store row, which is already
                // hidden in both campaign branches above.
                if (AppCore.currentCampaign!!.description!!.isLocationRequired) {
                    isLocationRequired = true
                    layoutStore.setVisibility(View.GONE)
                }
            }
            else {
                editTextDescription.setText("")
            }
        }
    }

    /**
     * Validates the brand name, campaign name, description, integer price, hashtags, category
     * (online only) and cover, in that order. The first failure shows a top snackbar and returns
     * false. Fields are copied only after every check passes, except categoryToPublish, which is
     * written before the cover check. AppCore.currentCampaign must be non-null here, because it is
     * dereferenced with !!.
     */
    fun checkInfos(): Boolean {

        if (this.editTextBrandName.text.isNullOrEmpty()) {
            SnackBarManager().showErrorTop(this,
                "Brand Name Missing",
                "Please give the name of the brand that fits the purpose of your campaign.")
            return false
        } else if (editTextName.text.isNullOrEmpty()) {
            SnackBarManager().showErrorTop(this,
                "Name of the Campaign Missing",
                "Please give a name that fits the purpose of your campaign.")
            return false
        } else if (editTextDescription.text.isNullOrEmpty()) {
            SnackBarManager().showErrorTop(this,
                "Offer Description Missing",
                "Please choose an offer description for the campaign.")
            // For example, "12" passes, while "12.5", "" and "12 " fail because toIntOrNull
            // accepts only a whole Int with an optional sign.
            return false
        } else if (editTextPublicPrice.text.toString().toIntOrNull() == null) {
            // Also a price beyond Int range, which the review sheet could not save.
            SnackBarManager().showErrorTop(this,
                "Public Price Missing",
                "Please enter a value for the campaign you propose.")
            return false
        } else if (editTextInstagramHashtag.text.isNullOrEmpty()) {
            SnackBarManager().showErrorTop(this,
                "Hashtag Missing",
                "Please enter one or more hashtags for the campaign.")
            return false
        }

        // The category check applies to online campaigns only, so in-store campaigns skip it and
        // keep their categoryToPublish unchanged.
        if (!AppCore.currentCampaign!!.isInStore) {
            if (categorySelected == null) {
                SnackBarManager().showErrorTop(this,
                    "Category Missing",
                    "Please choose a category for this online campaign.")
                return false
            }
            AppCore.currentCampaign!!.categoryToPublish = categorySelected
        }

        if (coverMedia == null) {
            SnackBarManager().showErrorTop(this,
                "Cover Picture Missing",
                "Please add a cover picture for your campaign, it will help you attract influencers.")
            return false
        }

        // The price is stored as the typed string, not the parsed number, so "0012" passes the
        // check as 12 but is saved as "0012".
        val brandName = editTextBrandName.text.toString()
        val name = editTextName.text.toString()
        val price = editTextPublicPrice.text.toString()

        val hashtags = editTextInstagramHashtag.text.toString()
        val mentions = editTextInstagramMentions.text.toString()

        AppCore.currentCampaign!!.brandNameCampaign = brandName
        AppCore.currentCampaign!!.nameCampaign = name
        AppCore.currentCampaign!!.publicPrice = price

        // Hashtags and mentions are kept both as the raw typed text and as lists built by
        // StringUtils. setupDraftInfos rebuilds the text from the lists.
        AppCore.currentCampaign!!.instagramHashtag = hashtags
        AppCore.currentCampaign!!.instagramMentions = mentions

        AppCore.currentCampaign!!.hashtags = StringUtils.createArrayHashtags(hashtags)
        AppCore.currentCampaign!!.brands = StringUtils.createArrayMentions(mentions)

        // This can be -1 or the initial 0 when no estimate was produced for the current price.
        AppCore.currentCampaign!!.nbFollowers = recommendedFollowers

        AppCore.currentCampaign!!.coverMedia = coverMedia

        // Only a selected country overwrites countryToPublish. With none selected, the campaign
        // keeps its previous value.
        if (this.countrySelected != null) {
            AppCore.currentCampaign!!.countryToPublish = this.countrySelected!!
        }

        if (isFeedSelected) {
            AppCore.currentCampaign!!.isFeed = true
            AppCore.currentCampaign!!.isStory = false
        } else {
            AppCore.currentCampaign!!.isFeed = false
            AppCore.currentCampaign!!.isStory = true
        }

        // Replaces the campaign's media with this screen's uploads. The list is null when no
        // gallery photos were picked here, and it holds only the uploads that succeeded.
        AppCore.currentCampaign!!.medias = newMedias

        return true
    }

    /**
     * Keeps the entries of AppCore.listFollowersRange whose format equals "feed" or "story" and
     * whose country equals the customer's country code, comparing both while ignoring case. It
     * then recomputes the estimate even when nothing was filtered.
     */
    fun prepareListFollowersRange() {

        Log.d(TAG, "prepareListFollowersRange()")

        if (AppCore.listFollowersRange != null && !AppCore.listFollowersRange!!.isNullOrEmpty()) {

            val filteredFollowers = ArrayList<Followers>()

            // Without a customer country, entries are compared against the code of a new Country()
            // whose name has been set to "unknown".
            var country = Country()
            country.name = "unknown"
            val formatTxt = if (isFeedSelected) "feed" else "story"

            if (AppCore.currentCustomer != null) {
                if (AppCore.currentCustomer!!.country != null) {
                    country = AppCore.currentCustomer!!.country!!
                    // As a side effect, the customer's country becomes countrySelected, which
                    // checkInfos later copies into countryToPublish.
                    this.countrySelected = AppCore.currentCustomer!!.country!!
                }
            }

            var indexFollowersRange = 0;
            // Iterates over a copy of the shared list made by toMutableList.
            for (rangeFollowers in AppCore.listFollowersRange!!.toMutableList()) {

                Log.d(TAG, "refreshRecyclerView() :: item at index = $indexFollowersRange / format = ${rangeFollowers.format} / country = ${rangeFollowers.country}")

                if (rangeFollowers.format.equals(formatTxt, true) &&
                    rangeFollowers.country.equals(country.code, true)) {

                    filteredFollowers.add(rangeFollowers)
                }
                indexFollowersRange++
            }

            // With format feed and country code FR, entries (feed, fr) and (FEED, FR) are kept,
            // while (story, FR) and (feed, BE) are dropped.
            followersRange = filteredFollowers
        }

        if (followersRange.isNullOrEmpty()) {
            Log.d(TAG, "prepareListFollowersRange() :: nb of items NULL or EMPTY")
        }
        else {
            Log.d(TAG, "prepareListFollowersRange() :: nb of items = ${followersRange?.size}")
        }

        // Runs on every call, so switching format refreshes the estimate for the price already
        // typed.
        changeFollowerTextDynamically()
    }

    /**
     * Returns the followers of the range whose offerValue is the largest one not above valueOffer,
     * which is the smallest non-negative difference, and returns -1 when no range qualifies. With
     * offerValues 100, 250 and 500 and a price of 300, the differences are 200 and 50, the 500
     * range is skipped, and the 250 range wins.
     */
    fun checkFollowers(valueOffer: Int): Int {

        Log.d(TAG, "checkFollowers() :: for value offer = $valueOffer")
        var nbFollowers = -1

        if (!followersRange.isNullOrEmpty()) {
            var closestValue = -1
            var closestProposedFollowers: Followers? = null

            for (rangeFollowers in followersRange!!) {
                if (valueOffer >= rangeFollowers.offerValue) {
                    // keep the most close one
                    val diffBetweenValues = valueOffer - rangeFollowers.offerValue

                    // A difference equal to the best one so far is skipped, so among ranges with
                    // the same offerValue the first in list order wins.
                    if (closestValue > -1 && diffBetweenValues >= closestValue) {

                    } else {
                        closestValue = diffBetweenValues
                        closestProposedFollowers = rangeFollowers
                    }
                }
            }

            if (closestProposedFollowers != null) {
                nbFollowers = closestProposedFollowers.followers
            }
        }

        return nbFollowers
    }

    /**
     * Only a positive count shows the estimate. With the count 5000, every XXXX in the saved
     * template becomes 5000. A count of zero or -1 hides the line.
     */
    fun updateFollowersRecommended(nbFollowers: Int) {

        Log.d(TAG, "updateFollowersRecommended() :: result = $nbFollowers")
        if (nbFollowers > 0) {
            textEstimationInfluencers.setVisibility(View.VISIBLE)
            val finalText = originalTextEstimationInfluencer.replace("XXXX", "$nbFollowers")
            textEstimationInfluencers.setText(finalText)
        }
        else {
            textEstimationInfluencers.setVisibility(View.GONE)
        }
    }

    /**
     * Called on every change to the price text, including programmatic setText calls, and at the
     * end of each refiltering.
     */
    fun changeFollowerTextDynamically() {

        // An empty price, or one beyond Int range, sets recommendedFollowers to -1, which hides the
        // estimate. checkInfos stores whatever value is here as nbFollowers.
        if (editTextPublicPrice.text.toString().toIntOrNull() != null) {
            recommendedFollowers = checkFollowers(editTextPublicPrice.text.toString().toInt())
            updateFollowersRecommended(recommendedFollowers)
        }
        else {
            recommendedFollowers = -1
            updateFollowersRecommended(recommendedFollowers)
        }
    }

    /**
     * Removing shifts every later item down one index. loadMedias redraws all slots and rebinds
     * each close button to its new index, so the buttons stay aligned with the list. Nothing
     * happens when newMedias is null.
     */
    private fun removeMedia(index: Int) {

        Log.d(TAG, "removeMedia() at index = $index")
        newMedias?.removeAt(index)
        loadMedias(newMedias)
    }

    // NAVIGATION
    fun openCountrySelection() {
        // onPostResume reads AppCore.countryPublishSelected when this screen returns.
        NavigationManager().launchActivity(this, CountrySelectionActivity::class.java)
    }

    fun openCategorySelection() {
        // onPostResume reads AppCore.categoryPublishSelected when this screen returns.
        NavigationManager().launchActivity(this, CategorySelectionActivity::class.java)
    }

    /**
     * The request code tells onActivityResult which flow to run. 8812 with one image leads to the
     * cropper and then the cover upload, while 8912 with up to five images leads to previews and
     * the gallery uploads.
     */
    fun openImagePicker() {
        if (isCoverPhoto) {
            GligarPicker()
                .limit(1)
                .disableCamera(false)
                .cameraDirect(false)
                .requestCode(8812)
                .withActivity(this)
                .show() //display the picker
        }
        else {
            GligarPicker()
                .limit(5)
                .disableCamera(false)
                .cameraDirect(false)
                .requestCode(8912)
                .withActivity(this)
                .show() // display the picker
        }
    }

    /**
     * Clears the cover target first, so a null or empty path leaves the cover blank instead of
     * showing an older image. The corner radius is 25.
     */
    private fun loadCover(imagePath: String?) {
        Glide.with(this).clear(imgCoverPicture)
        if (!imagePath.isNullOrEmpty()) {
            Glide.with(this)
                .load(imagePath)
                .centerCrop()
                .transform(MultiTransformation(CenterCrop(), RoundedCorners(25)))
                .apply(
                    RequestOptions()
                        .error(R.drawable.background_rounded_grey)
                        .placeholder(R.drawable.background_rounded_grey_light)
                )
                .into(imgCoverPicture)
        }
    }

    /**
     * Fills the slots in list order, at most ten, binding each close button to its slot index.
     * refreshMedias runs first so slots left over from a longer earlier list are hidden. An
     * eleventh item reaches the else branch, and its return ends the method.
     */
    private fun loadMedias(medias: List<Media?>?) {
        Log.d(TAG, "loadMedias() :: number of medias = ${medias?.size ?: 0}")
        this.refreshMedias()

        if (!medias.isNullOrEmpty()) {
            var cpt = 0
            for (media in medias) {
                when (cpt) {
                    0 -> {
                        layoutImgCampaignOne.setVisibility(View.VISIBLE)
                        ParseMediaUtils.loadImageRoundedCorner(
                            this,
                            imgCampaignOne,
                            media,
                            2
                        )
                        // DELETE
                        buttonDeleteMediaOne.setOnClickListener(
                            OnButtonDeleteMediaClickListener(
                                cpt
                            )
                        )
                        cpt++
                    }
                    1 -> {
                        layoutImgCampaignTwo.setVisibility(View.VISIBLE)
                        ParseMediaUtils.loadImageRoundedCorner(
                            this,
                            imgCampaignTwo,
                            media,
                            2
                        )
                        // DELETE
                        buttonDeleteMediaTwo.setOnClickListener(
                            OnButtonDeleteMediaClickListener(
                                cpt
                            )
                        )
                        cpt++
                    }
                    2 -> {
                        layoutImgCampaignThree.setVisibility(View.VISIBLE)
                        ParseMediaUtils.loadImageRoundedCorner(
                            this,
                            imgCampaignThree,
                            media,
                            2
                        )
                        // DELETE
                        buttonDeleteMediaThree.setOnClickListener(
                            OnButtonDeleteMediaClickListener(
                                cpt
                            )
                        )
                        cpt++
                    }
                    3 -> {
                        layoutImgCampaignFour.setVisibility(View.VISIBLE)
                        ParseMediaUtils.loadImageRoundedCorner(
                            this,
                            imgCampaignFour,
                            media,
                            2
                        )
                        // DELETE
                        buttonDeleteMediaFour.setOnClickListener(
                            OnButtonDeleteMediaClickListener(
                                cpt
                            )
                        )
                        cpt++
                    }
                    4 -> {
                        layoutImgCampaignFive.setVisibility(View.VISIBLE)
                        ParseMediaUtils.loadImageRoundedCorner(
                            this,
                            imgCampaignFive,
                            media,
                            2
                        )
                        // DELETE
                        buttonDeleteMediaFive.setOnClickListener(
                            OnButtonDeleteMediaClickListener(
                                cpt
                            )
                        )
                        cpt++
                    }
                    5 -> {
                        layoutImgCampaignSix.setVisibility(View.VISIBLE)
                        ParseMediaUtils.loadImageRoundedCorner(
                            this,
                            imgCampaignSix,
                            media,
                            2
                        )
                        // DELETE
                        buttonDeleteMediaSix.setOnClickListener(
                            OnButtonDeleteMediaClickListener(
                                cpt
                            )
                        )
                        cpt++
                    }
                    6 -> {
                        layoutImgCampaignSeven.setVisibility(View.VISIBLE)
                        ParseMediaUtils.loadImageRoundedCorner(
                            this,
                            imgCampaignSeven,
                            media,
                            2
                        )
                        // DELETE
                        buttonDeleteMediaSeven.setOnClickListener(
                            OnButtonDeleteMediaClickListener(
                                cpt
                            )
                        )
                        cpt++
                    }
                    7 -> {
                        layoutImgCampaignEight.setVisibility(View.VISIBLE)
                        ParseMediaUtils.loadImageRoundedCorner(
                            this,
                            imgCampaignEight,
                            media,
                            2
                        )
                        // DELETE
                        buttonDeleteMediaEight.setOnClickListener(
                            OnButtonDeleteMediaClickListener(
                                cpt
                            )
                        )
                        cpt++
                    }
                    8 -> {
                        layoutImgCampaignNine.setVisibility(View.VISIBLE)
                        ParseMediaUtils.loadImageRoundedCorner(
                            this,
                            imgCampaignNine,
                            media,
                            2
                        )
                        // DELETE
                        buttonDeleteMediaNine.setOnClickListener(
                            OnButtonDeleteMediaClickListener(
                                cpt
                            )
                        )
                        cpt++
                    }
                    9 -> {
                        layoutImgCampaignTen.setVisibility(View.VISIBLE)
                        ParseMediaUtils.loadImageRoundedCorner(
                            this,
                            imgCampaignTen,
                            media,
                            2
                        )
                        // DELETE
                        buttonDeleteMediaTen.setOnClickListener(
                            OnButtonDeleteMediaClickListener(
                                cpt
                            )
                        )
                        cpt++
                    }
                    else -> return
                }
            }

        }
    }

    /**
     * Shows the picked local files at once, in at most five slots, while the uploads are still
     * running. loadMedias later redraws the slots from the uploaded media. A non-null list is also
     * recorded as currentCampaign.mediasPath, which must be non-null at that point.
     */
    private fun loadMediasPath(medias: List<String>?) {
        Log.d(TAG, "loadMediasPath() :: number of medias = ${medias?.size ?: 0}")

        this.refreshMedias()

        if (medias != null) {
            AppCore.currentCampaign!!.mediasPath = medias.toMutableList()

            if (medias.isNotEmpty()) {
                val imagePath = medias[0]
                Glide.with(this)
                    .load(imagePath)
                    .centerCrop()
                    .transform(MultiTransformation(CenterCrop(), RoundedCorners(25)))
                    .apply(
                        RequestOptions()
                            .error(R.drawable.background_rounded_grey)
                            .placeholder(R.drawable.background_rounded_grey_light))
                    .into(imgCampaignOne)
                layoutImgCampaignOne.setVisibility(View.VISIBLE)
                Log.d(TAG, "loadMedias() :: 1st media loaded ")
            }
            if (medias.size > 1) {
                val imagePath = medias[1]
                Glide.with(this)
                    .load(imagePath)
                    .centerCrop()
                    .transform(MultiTransformation(CenterCrop(), RoundedCorners(25)))
                    .apply(
                        RequestOptions()
                            .error(R.drawable.background_rounded_grey)
                            .placeholder(R.drawable.background_rounded_grey_light))
                    .into(imgCampaignTwo)
                layoutImgCampaignTwo.setVisibility(View.VISIBLE)
                Log.d(TAG, "loadMedias() :: 2nd media loaded")
            }

            if (medias.size > 2) {
                val imagePath = medias[2]
                Glide.with(this)
                    .load(imagePath)
                    .centerCrop()
                    .transform(MultiTransformation(CenterCrop(), RoundedCorners(25)))
                    .apply(
                        RequestOptions()
                            .error(R.drawable.background_rounded_grey)
                            .placeholder(R.drawable.background_rounded_grey_light))
                    .into(imgCampaignThree)
                layoutImgCampaignThree.setVisibility(View.VISIBLE)
                Log.d(TAG, "loadMedias() :: 3rd media loaded")
            }

            if (medias.size > 3) {
                val imagePath = medias[3]
                Glide.with(this)
                    .load(imagePath)
                    .centerCrop()
                    .transform(MultiTransformation(CenterCrop(), RoundedCorners(25)))
                    .apply(
                        RequestOptions()
                            .error(R.drawable.background_rounded_grey)
                            .placeholder(R.drawable.background_rounded_grey_light))
                    .into(imgCampaignFour)
                layoutImgCampaignFour.setVisibility(View.VISIBLE)
                Log.d(TAG, "loadMedias() :: 4th media loaded")
            }

            if (medias.size > 4) {
                val imagePath = medias[4]
                Glide.with(this)
                    .load(imagePath)
                    .centerCrop()
                    .transform(MultiTransformation(CenterCrop(), RoundedCorners(25)))
                    .apply(
                        RequestOptions()
                            .error(R.drawable.background_rounded_grey)
                            .placeholder(R.drawable.background_rounded_grey_light))
                    .into(imgCampaignFive)
                layoutImgCampaignFive.setVisibility(View.VISIBLE)
                Log.d(TAG, "loadMedias() :: 5th media loaded")
            }
        }
    }


    /**
     * Starts the cropper on the picked file with guidelines shown and a fixed 16:9 aspect ratio.
     * Its result arrives in onActivityResult under CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private fun cropImage(imgPath: String) {

        CropImage.activity(Uri.fromFile(File(imgPath)))
            .setGuidelines(CropImageView.Guidelines.ON)
            .setFixAspectRatio(true)
            .setAspectRatio(16, 9)
            .start(this);
    }

    // SAVE MEDIA
    private fun savePictures(imagesList: List<String>) {
        // The list and both counters are reset before any upload starts, so callbacks from this
        // batch count against this batch's size. All uploads are started in the loop without
        // waiting for one another.
        this.newMedias = ArrayList()
        this.nbPicsToLoad = imagesList.size
        this.nbPicsLoaded = 0

        this.showLoadingScreen()
        for (imgPath in imagesList) {
            // init parse file
            this.savePicture(imgPath)
        }
    }

    /**
     * Decodes the file and uploads it through ParseAPI. Each callback counts the attempt, keeps
     * only a successful non-null media, and the last callback to arrive shows the thumbnails. With
     * three picks and one failed upload, the third callback makes nbPicsLoaded 3, which is at
     * least nbPicsToLoad, and two thumbnails are drawn.
     */
    private fun savePicture(imgPath: String) {

        Log.d(TAG, "savePicture() :: $imgPath")
        try {

            // BitmapFactory.decodeFile returns null for an unreadable file. Assigning that to the
            // non-null Bitmap type throws, which lands in the catch below.
            val bitmap: Bitmap = BitmapFactory.decodeFile(imgPath)
            Log.d(TAG, "savePicture() :: bitmap created")

            ParseAPI.createAndSaveMediaFromBitmap(bitmap) { isSuccess: Boolean, media: Media?, error: String? ->

                nbPicsLoaded++

                if (isSuccess) {
                    Log.d(TAG, "savePicture() :: parse media isSuccess = $isSuccess")
                    if (media != null) {

                        newMedias!!.add(media)
                    }
                } else {
                    Log.d(TAG, "savePicture() :: parse media failed")
                }

                // Compared with >= instead of == so the batch still completes when the counter
                // reaches the total.
                if (nbPicsLoaded >= nbPicsToLoad) {
                    hideLoadingScreen()
                    loadMedias(newMedias)
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "savePicture() :: error bitmap -> ${e.localizedMessage}")
            // A photo that cannot be decoded counts too, so the loading screen still closes.
            nbPicsLoaded++
            if (nbPicsLoaded >= nbPicsToLoad) {
                hideLoadingScreen()
                loadMedias(newMedias)
            }
        }
    }

    /**
     * Uploads the cropped cover under its own loading screen. coverMedia changes only on a
     * successful upload with a non-null media, and otherwise keeps its previous value, possibly
     * null, which is what checkInfos tests. A null or empty path does nothing.
     */
    private fun saveCover(imgPath: String?) {

        Log.d(TAG, "saveCover() :: ${imgPath ?: "null"}")
        if (!imgPath.isNullOrEmpty()) {

            try {
                this.showLoadingScreen()

                // An unreadable file makes this assignment throw, and the catch hides the loading
                // screen so it does not stay shown.
                val bitmap: Bitmap = BitmapFactory.decodeFile(imgPath)

                Log.d(TAG, "saveCover() :: bitmap created")

                ParseAPI.createAndSaveMediaFromBitmap(bitmap) { isSuccess: Boolean, media: Media?, error: String? ->

                    hideLoadingScreen()

                    if (isSuccess) {
                        Log.d(TAG, "saveCover() :: parse media isSuccess = $isSuccess")
                        if (media != null) {

                            coverMedia = media
                        }
                    } else {
                        Log.d(TAG, "saveCover() :: parse media failed")
                    }
                }
            } catch (e: Exception) {
                Log.d(TAG, "saveCover() :: error bitmap -> ${e.localizedMessage}")
                hideLoadingScreen()
            }
        }
    }

    // ACTIVITY
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Picker and crop results are handled only with RESULT_OK. The cropper's error code is
        // only logged, and a cancelled pick changes nothing.
        if (resultCode == Activity.RESULT_OK) {

            // Gallery pick: the local previews are drawn first, then the uploads start, both from
            // separate copies of the same path array.
            if (requestCode == 8912) {
                var images: Array<String>? = null
                if (data != null && data.extras != null) {
                    images = data.extras!!.getStringArray("images")
                }
                if (images != null && images.isNotEmpty()) {
                    loadMediasPath(images.toMutableList())
                    savePictures(images.toMutableList())
                }
            }
            else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                // The cropped file's path is used both for the immediate preview and for the
                // upload.
                var resultUri = CropImage.getActivityResult(data).uri;
                loadCover(resultUri.path)
                saveCover(resultUri.path)
            }
            else if (requestCode == 8812) {

                // Cover pick: only the first returned path is cropped, because this request asked
                // for one image.
                var images: Array<String>? = null
                if (data != null && data.extras != null) {
                    images = data.extras!!.getStringArray("images")
                }
                if (images != null && images.isNotEmpty()) {

                    val imgPath = images.get(0)
                    this.cropImage(imgPath)
                }
            }
        }
        else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
            val result = CropImage.getActivityResult(data);
            val error = result.getError();

            Log.d(TAG, "onActivityResult() :: CropImage error = ${error}")
        }
    }

    // LISTENER
    inner class OnPublicPriceTextChanged(): TextWatcher {

        override fun afterTextChanged(p0: Editable?) {
        }

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }

        /**
         * Every change, including setText from the draft or from refreshUI, recomputes the
         * estimate against the current followersRange.
         */
        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            changeFollowerTextDynamically()
        }
    }

    /**
     * Switching format refilters the ranges, because the ranges are kept per format, and that in
     * turn updates the estimate for the current price.
     */
    inner class OnButtonFeedInstaClickListener :
        SuperActivity.OnSuperClickListener() {
        override fun onClick(view: View) {
            super.onClick(view)
            isFeedSelected = true
            refreshTypeOffer()
            prepareListFollowersRange()
        }
    }

    /**
     * Same as the feed listener with story selected. checkInfos later writes isStory true and
     * isFeed false.
     */
    inner class OnButtonStoryInstaClickListener :
        SuperActivity.OnSuperClickListener() {
        override fun onClick(view: View) {
            super.onClick(view)
            isFeedSelected = false
            refreshTypeOffer()
            prepareListFollowersRange()
        }
    }

    /**
     * The target screen opens only when checkInfos has validated the form and written it into
     * AppCore.currentCampaign.
     */
    inner class OnButtonNextClickListener :
        SuperActivity.OnSuperClickListener() {
        override fun onClick(view: View) {
            super.onClick(view)
            if (checkInfos()) {
                goToTargetActivity()
            }
        }
    }

    inner class OnButtonStoresClickListener :
        SuperActivity.OnSuperClickListener() {
        override fun onClick(view: View) {
            super.onClick(view)
            openStoresListing()
        }
    }

    inner class OnButtonPublicPriceClickListener : SuperActivity.OnSuperClickListener() {
        override fun onClick(view: View) {
            super.onClick(view)
            openPublicPriceListing()
        }
    }

    inner class OnButtonDescriptionClickListener :
        SuperActivity.OnSuperClickListener() {
        override fun onClick(view: View) {
            super.onClick(view)
            openOfferDescriptionListing()
        }
    }

    /**
     * The flag is set before the launch. This screen never clears it.
     */
    inner class OnButtonCountriesClickListener: SuperActivity.OnSuperClickListener() {
        override fun onClick(view: View) {
            super.onClick(view)

            AppCore.isCountriesToPublish = true
            openCountrySelection()
        }
    }

    /**
     * The flag is set before the launch. This screen never clears it.
     */
    inner class OnButtonCategoryClickListener :
        SuperActivity.OnSuperClickListener() {
        override fun onClick(view: View) {
            super.onClick(view)

            AppCore.isCategoryToPublish = true
            openCategorySelection()
        }
    }

    /**
     * The index is fixed when the listener is created. loadMedias creates new listeners on each
     * redraw, so after a removal the indices match the shortened list.
     */
    inner class OnButtonDeleteMediaClickListener(position: Int) : View.OnClickListener {
        private val index: Int = position
        override fun onClick(view: View) {
            removeMedia(index)
        }
    }

    /**
     * isCoverPhoto must be set before openImagePicker, which reads it to choose the request code
     * and the pick limit.
     */
    inner class OnButtonImagesCampaignClickListener :
        SuperActivity.OnSuperClickListener() {
        override fun onClick(view: View) {
            super.onClick(view)
            isCoverPhoto = false
            openImagePicker()
        }
    }

    /**
     * Setting isCoverPhoto to true sends the result down the single-image path, through cropping,
     * loadCover and saveCover.
     */
    inner class OnButtonAddCoverPictureCampaignClickListener :
        SuperActivity.OnSuperClickListener() {
        override fun onClick(view: View) {
            super.onClick(view)
            isCoverPhoto = true
            openImagePicker()
        }
    }
}
