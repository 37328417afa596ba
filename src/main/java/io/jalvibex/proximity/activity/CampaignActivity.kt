/*
 * Shows one campaign taken from AppCore.currentCampaign and lets its owner change the campaign's
 * status and manage banned influencers. Data flows from whichever record is active, the in-store
 * CampaignOnLocation or the online CampaignOnline, into the offer section, dashboard counters,
 * media carousel and list of approved posts. Each onPostResume re-renders everything in this
 * order: loadCampaignInfos (which also starts the ParseAPI post queries), prepareCarousel, then
 * setupRecyclerView. The status string picks the badge and which option buttons show. Status and
 * ban changes are saved in the background, and the result updates the badge or triggers a fresh
 * post query. State is shared through AppCore globals: currentCampaign, translationAPI,
 * currentCustomer, currentBanList and the draft fields.
 */
package io.jalvibex.proximity.activity

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.parse.ParseException
import com.parse.SaveCallback
import io.jalvibex.proximity.R
import io.jalvibex.proximity.adapter.PostsListingAdapter
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.BanEntry
import io.jalvibex.proximity.model.Campaign
import io.jalvibex.proximity.model.CampaignOnLocation
import io.jalvibex.proximity.model.CampaignOnline
import io.jalvibex.proximity.model.CampaignPost
import io.jalvibex.proximity.model.Influencer
import io.jalvibex.proximity.utils.DateUtils
import io.jalvibex.proximity.utils.NavigationManager
import io.jalvibex.proximity.utils.ScreenUtils
import io.jalvibex.proximity.utils.StringUtils
import io.jalvibex.proximity.webservices.ParseAPI
import org.imaginativeworld.whynotimagecarousel.CarouselItem
import org.imaginativeworld.whynotimagecarousel.ImageCarousel
import org.imaginativeworld.whynotimagecarousel.OnItemClickListener
import java.util.Date

/**
 * Screen for one campaign. It binds all views in onCreate, hides the optional sections and wires
 * the bottom-bar actions to this activity's methods.
 *
 * Implements PostsListingAdapter.OnPostInteractionListener, so this activity can be given to the
 * posts adapter as its listener.
 *
 * Shows one campaign's status badge and the option buttons allowed for that status, and saves
 * status changes to the in-store or online record.
 */
class CampaignActivity : SuperActivity(), PostsListingAdapter.OnPostInteractionListener {
    private val TAG = "CampaignActivity"

    /**
     * Null until onCreate assigns it from AppCore.currentCampaign, so every read has to use a safe
     * call or !!.
     */
    private var currentCampaign : Campaign? = null                           // Current Campaign object

    /**
     * Gets its items and click handler from prepareCarousel on every resume; a tap opens the media
     * gallery at the tapped item's index.
     */
    private lateinit var carouselImg : ImageCarousel                         // Carousel showing images from campaign

    /**
     * Every lateinit view below has to be assigned before its first use, or access throws an
     * UninitializedPropertyAccessException.
     */
    private lateinit var mainScrollView: ScrollView
    /**
     * The scroll listener in onCreate sets its elevation, and manageNavTopBar sets its visibility
     * and alpha.
     */
    private lateinit var layoutNavBar: RelativeLayout
    /**
     * Holds the five option buttons. updateStatus hides it for cancelled, ended and unrecognised
     * statuses, and loadCampaignInfos hides it for multi-store campaigns; nothing in this class
     * makes it visible again afterwards.
     */
    private lateinit var layoutOptionsBar: RelativeLayout
    /**
     * Filled through adapterPosts and hidden, along with its title row, whenever isStoryCampaign
     * is true.
     */
    private lateinit var recyclerViewPosts: RecyclerView   // List of Posts

    private lateinit var textNavBarTitle : TextView                          // Title of navigation bar
    private lateinit var textBusinessName : TextView                         // Name of business associated with campaign
    private lateinit var textTitle : TextView                                // Title of the campaign
    /**
     * Status badge whose text and background come from updateStatus; the scroll listener also uses
     * its visible area to decide when the nav bar shows the campaign id.
     */
    private lateinit var textStatus : TextView
    private lateinit var textPrice : TextView
    private lateinit var textDashboard : TextView
    /**
     * The seven dashboard counter views below are written once per loadCampaignInfos call as
     * "<number> <translated label>" strings.
     */
    private lateinit var textDashboardNbRedeemedOffers : TextView
    /**
     * Written twice: once by loadCampaignInfos from influencersCompleted, and once by the
     * getNumberPostsForCampaign callback in refreshPosts; whichever write happens later is what
     * stays on screen.
     */
    private lateinit var textDashboardNbCompletedOffers : TextView
    private lateinit var textDashboardNbViewsCampaign : TextView
    private lateinit var textDashboardNbFollowersReached : TextView
    /**
     * Shown only for in-store campaigns whose isRequiredReservation is true; always hidden for
     * online ones.
     */
    private lateinit var textReservation : TextView
    /**
     * Starts hidden and is only shown when the active record has non-empty moreInfos, in which
     * case it reads as a translated "Conditions" heading followed by that text.
     */
    private lateinit var textCampaignBrief : TextView
    private lateinit var textCampaignID : TextView
    /**
     * Collects the post-or-story notice and, for online campaigns, the store list plus any
     * distance limit; it stays hidden unless one of those is set.
     */
    private lateinit var textMoreInfos : TextView


    /**
     * Row for the start date; visible only when the active record has a startedAt value.
     */
    private lateinit var layoutStartDate: RelativeLayout

    private lateinit var textDashboardStartDateTitle : TextView
    private lateinit var textDashboardStartDate : TextView
    private lateinit var textDashboardNbViewsContent : TextView
    private lateinit var textDashboardNbLikeComments : TextView
    private lateinit var textTheOffer : TextView
    private lateinit var textOffer : TextView
    private lateinit var textOfferTypeContentTitle : TextView
    private lateinit var textOfferTypeContent : TextView
    /**
     * Row for the influencer cap; shown only when influencerMax is above zero and below 1000000.
     */
    private lateinit var layoutInfluencerLimit: RelativeLayout
    /**
     * Shown or hidden by the in-store branch depending on whether brands is empty; the online
     * branch leaves its visibility unchanged.
     */
    private lateinit var layoutBrandMention: RelativeLayout
    private lateinit var layoutTheOffer: RelativeLayout
    /**
     * Title row above the posts list; presentPostInfluencers gives it the same visibility as
     * recyclerViewPosts.
     */
    private lateinit var layoutTitlePostsPublish: RelativeLayout
    private lateinit var textOfferInfluencerLimit : TextView
    private lateinit var textOfferBrandMentionTitle : TextView
    private lateinit var textOfferBrandMention : TextView
    private lateinit var textOfferHashtagsTitle : TextView
    private lateinit var textOfferHashtags : TextView
    private lateinit var textOfferAgeRangeTitle : TextView
    private lateinit var textOfferAgeRange : TextView
    private lateinit var textOfferGenderTitle : TextView
    private lateinit var textOfferGender : TextView
    private lateinit var textOfferMinFollowersTitle : TextView
    private lateinit var textOfferMinFollowers : TextView
    private lateinit var textOfferStartDate : TextView
    /**
     * Hidden in onCreate and again by each content-type branch, so this class never shows it.
     */
    private lateinit var textNoticeDashboard : TextView

    private lateinit var textPostsInfluencer : TextView

    private lateinit var textBrand : TextView
    private lateinit var textWebsite : TextView
    private lateinit var buttonBack: ImageButton
    /**
     * Opens EditCampaignActivity; hidden when the campaign has entries in multiCampainsInStore.
     */
    private lateinit var buttonEditCampaign : AppCompatButton
    /**
     * Its listener turns the shown campaign into a draft and closes this screen; see
     * OnButtonStartNewDraftClickListener.
     */
    private lateinit var buttonStartNewDraft : AppCompatButton

    /**
     * updateStatus first hides all five option buttons, then shows only the ones allowed for the
     * current status.
     */
    private lateinit var buttonOptionResume : Button
    private lateinit var buttonOptionStop : Button
    private lateinit var buttonOptionPause : Button
    private lateinit var buttonOptionRestart : Button
    private lateinit var buttonOptionCancel : Button

    /**
     * Scroll distance in dp that onScrollChanged treats as 100 percent; manageNavTopBar also uses
     * it as the point where the bar reaches full alpha.
     */
    private val maxHeaderScroll = 134.0f

    /**
     * Null until setupRecyclerView runs. Each resume replaces it with a new, empty adapter, and
     * refreshRecyclerView writes into whichever adapter it holds at that moment.
     */
    var adapterPosts : PostsListingAdapter? = null

    /**
     * Set by loadCampaignInfos from the branch it took. The draft button copies it onto the draft
     * and the new blank campaign, so the value is only meaningful once loadCampaignInfos has run.
     */
    var isInStore = false
    /**
     * True only when the active record's isStory branch was taken. presentPostInfluencers reads it
     * to hide the posts section.
     */
    private var isStoryCampaign = false

    /**
     * Starts as an empty list rather than null, so it can be read before any media is set. Its
     * type is MutableList, so prepareMediasUrls can add to the fresh list it assigns instead of
     * building a copy.
     */
    var listMedias : MutableList<CarouselItem> = ArrayList<CarouselItem>()

    /**
     * Each inner listener below forwards a click to one action method. Cancel, pause and stop
     * first ask for confirmation in a dialog.
     */
    inner class OnButtonCancelClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            cancelCampaign()
        }
    }

    /**
     * Unlike the other status actions, resume calls saveCampaignWithStatus("start") straight away,
     * with no confirmation dialog.
     */
    inner class OnButtonResumeClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            resumeCampaign()
        }
    }

    inner class OnButtonPauseClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            pauseCampaign()
        }
    }

    inner class OnButtonStopClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            finishCampaign()
        }
    }

    inner class OnButtonRestartClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            restartCampaign()
        }
    }

    inner class OnButtonEditCampaignClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            openEditCampaign()
        }
    }

    /**
     * Binds every lateinit view before anything reads it. That order matters: setupMultiLanguage,
     * the visibility resets and the listener wiring all touch these fields, and an unassigned one
     * throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_campaign)
        addBackNavigationButton("#ffffff")

        // Read once here. Later code reads this field, while prepareMediasUrls and the draft
        // button read AppCore.currentCampaign directly, so the two can differ if AppCore changes
        // while this screen is open.
        this.currentCampaign = AppCore.currentCampaign

        this.buttonBack = findViewById(R.id.nav_top_bar_button_special_left)
        this.layoutNavBar = findViewById(R.id.campaign_layout_nav_top_bar)
        this.textNavBarTitle = findViewById(R.id.nav_top_bar_text_title)
        // The listener fires on every scroll change. getLocalVisibleRect overwrites scrollBounds
        // with the part of textStatus that is on screen, in the badge's own coordinates, and
        // returns false when none of it is visible; in that case the nav bar is left as it was.
        this.mainScrollView = findViewById<ScrollView>(R.id.campaign_scroll_view_main).apply {
            viewTreeObserver.addOnScrollChangedListener {
                val scrollBounds = Rect()
                getHitRect(scrollBounds)
                // On vérifie si la vue est presque visible
                if (textStatus.getLocalVisibleRect(scrollBounds)) {
                    // scrollBounds.top grows as the top of the badge gets clipped. Once it is past
                    // the badge's height, the bar gets elevation and the id title; otherwise both
                    // are cleared.
                    if (textStatus.height < scrollBounds.top) {
                        this@CampaignActivity.layoutNavBar.elevation = resources.getDimension(R.dimen.elevation_size)
                        // A string template prints a null campaign or null id as the text null
                        // after the prefix.
                        this@CampaignActivity.textNavBarTitle.text = "#IN${this@CampaignActivity.currentCampaign?.id}"
                    } else {
                        this@CampaignActivity.layoutNavBar.elevation = 0f
                        this@CampaignActivity.textNavBarTitle.text = ""
                    }
                }
            }
        }
        this.textMoreInfos = findViewById(R.id.campaign_text_more_infos)
        this.carouselImg = findViewById(R.id.campaign_header_img_carousel)
        this.recyclerViewPosts = findViewById(R.id.campaign_recycler_view_publish)
        this.layoutTitlePostsPublish = findViewById(R.id.campaign_layout_title_publish)
        this.textCampaignID = findViewById(R.id.campaign_text_id)
        this.textBusinessName = findViewById(R.id.campaign_text_business_name)
        this.textWebsite = findViewById(R.id.campaign_text_website)
        this.textCampaignBrief = findViewById(R.id.campaign_text_campaign_brief)
        this.textBrand = findViewById(R.id.campaign_text_brand)
        this.buttonOptionPause = findViewById(R.id.options_bottom_bar_button_pause)
        this.buttonOptionStop = findViewById(R.id.options_bottom_bar_button_stop)
        this.buttonOptionCancel = findViewById(R.id.options_bottom_bar_button_cancel)
        buttonOptionRestart = findViewById(R.id.options_bottom_bar_button_restart)
        this.buttonOptionResume = findViewById(R.id.options_bottom_bar_button_resume)

        this.textStatus = findViewById(R.id.campaign_text_status)
        this.textNoticeDashboard = findViewById(R.id.campaign_dashboard_text_notice_dashboard)
        this.layoutTheOffer = findViewById(R.id.campaign_layout_title_offer)
        this.textTheOffer = findViewById(R.id.campaign_text_title_offer)
        this.textDashboard = findViewById(R.id.campaign_text_title_dashboard)
        this.textPostsInfluencer = findViewById(R.id.campaign_text_title_publish)
        this.textTitle = findViewById(R.id.campaign_text_title)
        this.textOffer = findViewById(R.id.campaign_text_offer)
        this.textPrice = findViewById(R.id.campaign_text_price)
        this.textReservation = findViewById(R.id.campaign_text_reservation)
        this.textOfferTypeContent = findViewById(R.id.campaign_offer_text_content_type)
        this.textOfferBrandMention = findViewById(R.id.campaign_offer_text_brand_mention)
        this.textOfferHashtags = findViewById(R.id.campaign_offer_text_hashtags)
        this.textOfferMinFollowers = findViewById(R.id.campaign_offer_text_min_followers)
        this.textOfferAgeRange = findViewById(R.id.campaign_offer_text_age_range)
        this.textOfferGender = findViewById(R.id.campaign_offer_text_gender)
        this.textOfferTypeContentTitle = findViewById(R.id.campaign_offer_text_content_type_title)
        this.textOfferBrandMentionTitle = findViewById(R.id.campaign_offer_text_brand_mention_title)
        this.textOfferHashtagsTitle = findViewById(R.id.campaign_offer_text_title_hashtags)
        this.textOfferMinFollowersTitle = findViewById(R.id.campaign_offer_text_min_followers_title)
        this.textOfferAgeRangeTitle = findViewById(R.id.campaign_offer_text_age_range_title)
        this.textOfferGenderTitle = findViewById(R.id.campaign_offer_text_gender_title)
        this.textOfferStartDate = findViewById(R.id.campaign_offer_text_start_date)
        this.textOfferInfluencerLimit = findViewById(R.id.campaign_offer_text_influencer_limit)
        this.textDashboardStartDate = findViewById(R.id.campaign_dashboard_text_start_date)
        this.textDashboardStartDateTitle = findViewById(R.id.campaign_dashboard_text_start_date_title)
        this.textDashboardNbViewsCampaign = findViewById(R.id.campaign_dashboard_text_views_campaign)
        this.textDashboardNbCompletedOffers = findViewById(R.id.campaign_dashboard_text_nb_completed)
        this.textDashboardNbFollowersReached = findViewById(R.id.campaign_dashboard_text_nb_followers_reached)
        this.textDashboardNbViewsContent = findViewById(R.id.campaign_dashboard_text_nb_views_content)
        this.textDashboardNbLikeComments = findViewById(R.id.campaign_dashboard_text_nb_likes_comments)
        this.textDashboardNbRedeemedOffers = findViewById(R.id.campaign_dashboard_text_nb_redeemed)

        this.layoutInfluencerLimit = findViewById(R.id.campaign_offer_layout_influencer_limit)
        this.layoutStartDate = findViewById(R.id.campaign_offer_layout_start_date)
        this.layoutBrandMention = findViewById(R.id.campaign_offer_layout_brand_mention)
        this.layoutOptionsBar = findViewById(R.id.campaign_bottom_bar_options)

        this.buttonEditCampaign = findViewById(R.id.campaign_button_edit_campaign)
        this.buttonStartNewDraft = findViewById(R.id.campaign_button_create_draft)

        // These sections start hidden; loadCampaignInfos only ever switches them on, so once shown
        // they stay visible for the rest of this activity's life.
        this.layoutTheOffer.visibility = View.GONE
        this.textNoticeDashboard.visibility = View.GONE

        this.textMoreInfos.visibility = View.GONE

        this.textBusinessName .visibility = View.GONE
        this.textWebsite.visibility = View.GONE
        this.textCampaignBrief.visibility = View.GONE
        this.textBrand.visibility = View.GONE

        // Must run after the views are bound, because it passes the bound buttons and text views
        // to the translation API.
        setupMultiLanguage()

        // buttonBack is the nav bar's own back button; its visibility is managed by
        // manageNavTopBar.
        buttonBack.setOnClickListener(OnButtonBackPressedClickListener)
        this.buttonOptionCancel.setOnClickListener(OnButtonCancelClickListener())
        this.buttonOptionResume.setOnClickListener(OnButtonResumeClickListener())
        this.buttonOptionPause.setOnClickListener(OnButtonPauseClickListener())
        this.buttonOptionStop.setOnClickListener(OnButtonStopClickListener())
        this.buttonOptionRestart.setOnClickListener(OnButtonRestartClickListener())
        this.buttonEditCampaign.setOnClickListener(OnButtonEditCampaignClickListener())
        this.buttonStartNewDraft.setOnClickListener(OnButtonStartNewDraftClickListener())
    }

    // Scroll listener body: turns the scroll position into a header percentage for the nav bar
    private fun onScrollChanged() {

        // Example: if convertPixelsToDp returns 67 dp, the percentage is 67 / 134 * 100 = 50. That
        // is not above 50, so manageNavTopBar keeps the bar hidden; any larger value shows it.
        val pixScrolled = mainScrollView.scrollY

        val screenUtils = ScreenUtils(this)

        val realPositionYScrollDp = screenUtils.convertPixelsToDp(pixScrolled.toFloat())

        val percentScrollHeaderTop = realPositionYScrollDp / maxHeaderScroll * 100f

        Log.d(TAG, "mainScrollView position y = $pixScrolled / real position y = $realPositionYScrollDp /percent scroll header = $percentScrollHeaderTop")
        manageNavTopBar(percentScrollHeaderTop,realPositionYScrollDp.toInt())
    }

    /**
     * Rebuilds the whole screen on every resume, so changes made in EditCampaignActivity or the
     * gallery show up on return. Order: loadCampaignInfos sets isStoryCampaign and starts the post
     * queries, then the carousel is filled, then a new empty adapter is attached.
     */
    override fun onPostResume() {
        super.onPostResume()

        loadCampaignInfos()
        prepareCarousel()
        setupRecyclerView()
    }

    /**
     * Does nothing when AppCore.translationAPI is null, so the labels keep the text from the
     * layout. Otherwise it passes each button and title view along with its string resource text
     * to the API.
     */
    fun setupMultiLanguage() {
        if(AppCore.translationAPI!=null){

            // Button
            AppCore.translationAPI!!.translateButton(buttonOptionResume, getString(R.string.campaign_button_resume))
            AppCore.translationAPI!!.translateButton(buttonOptionCancel, getString(R.string.campaign_button_cancel))
            AppCore.translationAPI!!.translateButton(buttonOptionRestart, getString(R.string.campaign_button_restart))
            AppCore.translationAPI!!.translateButton(buttonOptionStop, getString(R.string.campaign_button_stop))
            AppCore.translationAPI!!.translateButton(buttonOptionPause, getString(R.string.campaign_button_pause))

            // TextView
            AppCore.translationAPI!!.translateTextView(textTheOffer, getString(R.string.campaign_text_title_offer))
            AppCore.translationAPI!!.translateTextView(textDashboard, getString(R.string.campaign_text_title_dashboard))
            AppCore.translationAPI!!.translateTextView(textPostsInfluencer, getString(R.string.campaign_text_title_posts))
            AppCore.translationAPI!!.translateTextView(textOfferTypeContentTitle, getString(R.string.campaign_text_title_content))
            AppCore.translationAPI!!.translateTextView(textOfferBrandMentionTitle, getString(R.string.campaign_text_title_brand_mention))
            AppCore.translationAPI!!.translateTextView(textOfferHashtagsTitle, getString(R.string.campaign_text_title_hashtags))
            AppCore.translationAPI!!.translateTextView(textOfferMinFollowersTitle, getString(R.string.campaign_text_title_followers_min))
            AppCore.translationAPI!!.translateTextView(textOfferAgeRangeTitle, getString(R.string.campaign_text_title_age_range))
            AppCore.translationAPI!!.translateTextView(textOfferGenderTitle, getString(R.string.campaign_text_title_gender))
            AppCore.translationAPI!!.translateTextView(textDashboardStartDateTitle, getString(R.string.campaign_text_title_start_date))

        }
    }

    /**
     * percentTopBar decides whether the bar shows at all, and positionScroll, in whole dp, sets
     * how opaque it is.
     */
    private fun manageNavTopBar(percentTopBar: Float, positionScroll: Int){


        // Example at 80 dp: the percentage is about 59.7, so the bar shows with alpha (80 - 134) /
        // 100 + 1 = 0.46. The title and buttonBack stay hidden, and buttonBackNav stays visible,
        // until the scroll reaches 134 dp.
        if(percentTopBar > 50f){

            layoutNavBar.visibility = View.VISIBLE
            // This is 1 when positionScroll equals maxHeaderScroll and drops by 0.01 for each dp
            // short of it. For example, 40 dp short gives 0.6, which becomes the bar's alpha
            // below.
            val percent = ((positionScroll - maxHeaderScroll) / 100f) + 1f
            Log.d(TAG,"manageNavTopBar() :: subside percent = $percent")

            // Once the bar reaches full value, its own title and back button take over and the
            // back button from buttonBackNav is hidden. Below that it is the reverse, so only
            // one back button is visible at a time.
            if(percent>=1f){
                textNavBarTitle.visibility = View.VISIBLE
                buttonBack.visibility = View.VISIBLE

                // buttonBackNav may be null, so it is checked before each use.
                if(buttonBackNav!=null)
                buttonBackNav!!.visibility = View.GONE

            }else{
                textNavBarTitle.visibility = View.INVISIBLE
                buttonBack.visibility = View.GONE

                if(buttonBackNav!=null)
                    buttonBackNav!!.visibility = View.VISIBLE
            }

            layoutNavBar.alpha = percent

        }else{

            // At or below the threshold, the bar and its title and back button are hidden.
            // buttonBackNav is left in whatever state the last above-threshold call set.
            layoutNavBar.visibility = View.GONE
            textNavBarTitle.visibility = View.INVISIBLE
            buttonBack.visibility = View.GONE
        }


    }


    /**
     * Creates a new adapter with an empty list and this activity as its OnPostInteractionListener,
     * so view-post and more-options taps come back to the overrides at the end of this class.
     */
    fun setupRecyclerView() {
        Log.d(TAG, "setupRecyclerView()")
        adapterPosts = PostsListingAdapter(this, ArrayList(), this)
        recyclerViewPosts.layoutManager = LinearLayoutManager(this)
        recyclerViewPosts.adapter = adapterPosts
    }

    /**
     * Called from the getPostsForCampaign callback with either the loaded posts or an empty list;
     * an empty list clears the shown posts.
     */
    fun refreshRecyclerView(campaignsPosts: List<CampaignPost>) {
        Log.d(TAG, "refreshRecyclerView()")

        if (adapterPosts != null) {
            Log.d(TAG, "refreshRecyclerView() :: update adapter")
            val list = mutableListOf<CampaignPost>()

            // Only approved posts are listed
            for (post in campaignsPosts) {
                // The status match ignores case. For example, "Approved" and "approved" are kept,
                // while "pending", empty and null are dropped.
                if (!post.postVerified.isNullOrEmpty() && post.postVerified.equals("approved", true)) {
                    list.add(post)
                }
            }

            // Bans are pushed before posts, so the adapter already has the current ban list when
            // it receives the new post list.
            adapterPosts!!.updateListBans(AppCore.currentBanList)
            adapterPosts!!.updateListPosts(list)
        }

        // Runs even when adapterPosts is null, so section visibility still follows
        // isStoryCampaign.
        presentPostInfluencers()
    }

    /**
     * Depends on isStoryCampaign, so it only gives the right answer after loadCampaignInfos has
     * taken a content-type branch.
     */
    private fun presentPostInfluencers() {
        if (isStoryCampaign) {
            layoutTitlePostsPublish.visibility = View.GONE
            recyclerViewPosts.visibility = View.GONE
        }
        else {
            layoutTitlePostsPublish.visibility = View.VISIBLE
            recyclerViewPosts.visibility = View.VISIBLE
        }
    }

    /**
     * The start index is passed through AppCore.currentMediaPosition rather than through the
     * intent, so it must be set before the launch.
     */
    fun openMediaGallery(position: Int) {
        AppCore.currentMediaPosition = position
        NavigationManager().launchActivity(this@CampaignActivity, MediaGalleryActivity::class.java)
    }

    /**
     * Rebuilds listMedias from AppCore first, then sets the click handler and hands the list to
     * the carousel.
     */
    private fun prepareCarousel() {
        Log.d(TAG, "prepareCarousel()")
        prepareMediasUrls()

        carouselImg.onItemClickListener = object: OnItemClickListener{
            override fun onClick(position: Int, carouselItem: CarouselItem) {
                Log.d(TAG, "carousel clicked at position " + position)
                openMediaGallery(position)
            }

            override fun onLongClick(position: Int, dataObject: CarouselItem) { }

        }

        carouselImg.addData(listMedias)
    }

    /**
     * Orders the carousel items with the cover first, then each entry of medias in list order.
     * Entries without a mediaFile are skipped, and a null campaign or a missing active record
     * leaves the list empty.
     */
    private fun prepareMediasUrls() {
        listMedias = ArrayList<CarouselItem>()
        // Reads AppCore.currentCampaign, not the currentCampaign field. Which record is used is
        // decided by isInStore, so an in-store campaign with a null campainInStore yields no
        // images.
        val campaign = AppCore.currentCampaign
        campaign?.let {
            if (it.isInStore) {
                it.campainInStore?.let {
                    // For example, a cover plus three medias, one of which has no file, gives
                    // three carousel items: the cover and the two with files.
                    val coverFile = it.coverMedia?.mediaFile
                    coverFile?.let { listMedias.add(CarouselItem(it.url)) }

                    val medias = it.medias
                    medias?.let {
                        if (it.isNotEmpty()) {
                            for (media in it)
                                media.mediaFile?.let { listMedias.add(CarouselItem(it.url)) }
                        }
                    }
                }
            }
            else {
                it.campainOnline?.let {
                    val coverFile = it.coverMedia?.mediaFile
                    coverFile?.let { listMedias.add(CarouselItem(it.url)) }

                    val medias = it.medias
                    medias?.let {
                        if (it.isNotEmpty()) {
                            for (media in it)
                                media.mediaFile?.let { listMedias.add(CarouselItem(it.url)) }
                        }
                    }

                }
            }
        }
    }

    /**
     * Starts two independent ParseAPI queries for the same campaign: one for the post list and one
     * for the post count. currentCampaign must be non-null, because the !! throws otherwise.
     */
    private fun refreshPosts() {
        Log.d(TAG, "refreshPosts()")
        ParseAPI.getPostsForCampaign(currentCampaign!!) { success: Boolean, posts: MutableList<CampaignPost>? ->
            if (success && posts.isNullOrEmpty() == false) {
                Log.d(TAG, "refreshPosts() :: posts loaded = ${posts.size}")
                refreshRecyclerView(posts)
            }
            else {
                refreshRecyclerView(mutableListOf())
            }
        }

        // A failed count or a null count shows as 0.
        ParseAPI.getNumberPostsForCampaign(currentCampaign!!) { success: Boolean, count: Int? ->
            var nbCompletedOffers = 0
            if (success && count != null) {
                Log.d(TAG, "refreshPosts() :: count number posts = $count")
                nbCompletedOffers = count
            }
            // Needs AppCore.translationAPI to be non-null when the callback runs, because the !!
            // throws otherwise.
            textDashboardNbCompletedOffers.text = "${nbCompletedOffers} ${AppCore.translationAPI!!.translate("influencers completed your offer")}"
        }
    }

    /**
     * Renders the whole campaign in one pass. Display strings are first collected in local
     * variables with fallback values, then filled from the in-store or the online record, then
     * written to the views together. Every AppCore.translationAPI!! call requires the translation
     * API to be set. Does nothing when currentCampaign is null.
     */
    private fun loadCampaignInfos() {

        if (currentCampaign != null) {

            // Started before the views are filled in. Its count callback can overwrite the
            // completed-offers counter that this method writes further down.
            this.refreshPosts()

            // date falls back to now when the record has neither startedAt nor createdAt. It feeds
            // both the title date and the elapsed-time counter.
            val currentDate: Date = Date()
            var date: Date = currentDate

            // Built up as the translated "Worth", then the customer's currency if one is set, then
            // the formatted price if priceValue is above zero. For example, with currency USD and
            // a price of 25 it becomes "Worth USD " followed by
            // StringUtils.getFormattedPrice(25f).
            var price: String = AppCore.translationAPI!!.translate("Worth")
            if (AppCore.currentCustomer != null) {
                if (AppCore.currentCustomer!!.country != null) {
                    if (!AppCore.currentCustomer!!.country!!.currency.isNullOrEmpty()) {
                        price += " " + AppCore.currentCustomer!!.country!!.currency!!
                    }
                }
            }

            var title: String? = ""
            var offer: String? = ""
            var store: String? = ""
            var typeOfContent: String = ""
            // The "--" placeholders stay on screen whenever the record has no gender flags, no
            // minimum follower count or no age ranks.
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
            var nbComments: Int = 0

            // If isInStore is true but campainInStore is null, or if the online record is missing,
            // neither branch runs. The placeholders are then shown and the badge reads "Unknown".
            if (currentCampaign!!.isInStore && currentCampaign!!.campainInStore != null) {

                isInStore = true

                val campaign: CampaignOnLocation = currentCampaign!!.campainInStore!!

                campaign.isStart


                campaignID = "Campaing ID: " + campaign.objectId

                // Date priority is startedAt, then createdAt, then the current time.
                date = if (campaign.startedAt != null) {
                    campaign.startedAt!!
                } else if (campaign.createdAt != null) {
                    campaign.createdAt
                } else {
                    currentDate
                }

                // A non-empty manual description takes priority over the title of
                // offerDescription; if neither exists, the offer text is empty.
                offer = if (!campaign.offerDescriptionManual.isNullOrEmpty()) {
                    campaign.offerDescriptionManual!!
                } else if (campaign.offerDescription != null && campaign.offerDescription!!.title != null) {
                    campaign.offerDescription!!.title
                } else {
                    ""
                }


                // Only the in-store branch sets store, taking the first store's name, so online
                // titles never get a store prefix.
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

                // A priceValue of zero or below adds nothing, so only the currency part is shown.
                if (campaign.priceValue > 0) {
                    price += " " + StringUtils.getFormattedPrice(campaign.priceValue.toFloat())
                }


                // The comment count is added to the like count for the "likes & comments" line,
                // e.g. 12 likes and 3 comments show as "15 likes & comments".
                nbComments = campaign.nbComments ?: 0

                // nbViews, when present, replaces nbVues; likewise influencersRequest replaces
                // influencersRedeemed just below.
                nbVuesContent = campaign.nbVues ?: 0
                if (campaign.nbViews != null) {
                    nbVuesContent = campaign.nbViews!!
                }

                nbFollowersReach = campaign.nbFollowersReached ?: 0

                nbInfluencersRequestCampaign = campaign.influencersRedeemed ?: 0
                if (campaign.influencersRequest != null) {
                    nbInfluencersRequestCampaign = campaign.influencersRequest!!
                }

                nbCompletedOffers = campaign.influencersCompleted ?: 0

                nbLikeComments = campaign.nbLikes ?: 0

                nbInfluencersSeeCampaign = campaign.nbViewsCampaign ?: 0

                // isFeed is checked before isStory, and both must be non-null or the !! throws. If
                // neither is true, isStoryCampaign keeps its earlier value and the content type
                // stays empty.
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
                    isStoryCampaign = true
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

                // Both flags must be non-null. For example, male and female give "Male & Female"
                // (each translated), only one flag gives that one label, and neither leaves "--".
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

                // For example, 5000 gives "5000+", and 0 or a negative value gives "--".
                minimumFollowers = if (campaign.influencerMinFollowers > 0) campaign.influencerMinFollowers.toString() + "+" else "--"


                // Each rank code is mapped to a label, and the labels are joined with "; ". The
                // first mapped code replaces the "--" placeholder. For example, ["18", "40", "x"]
                // becomes "18-24; 40-64; x", because unrecognised codes pass through unchanged.
                if (!campaign.influencerAgeRank.isNullOrEmpty()) {

                    for (age in campaign.influencerAgeRank!!) {
                        var _age: String = age

                        // Still being "--" marks the first entry; every later entry takes the else
                        // branch and is appended.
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

                // Each trimmed hashtag gets a leading space. For example, ["#a", " #b "] gives "
                // #a #b", including the leading space.
                if (!campaign.hashtags.isNullOrEmpty()) {
                    for (hashtag in campaign.hashtags!!) {
                        hashtags += " " + hashtag.trim()
                    }
                }

                // Brand mentions are joined the same way as hashtags, and the row is shown only
                // when there is at least one mention.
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

                // Reservation is an in-store-only flag.
                if (campaign.isRequiredReservation) { textReservation.visibility = View.VISIBLE }
                else { textReservation.visibility = View.GONE }

                // An empty or null state leaves status as "unknown", which updateStatus renders as
                // "Unknown" and hides the options bar.
                if (!campaign.state.isNullOrEmpty()) {
                    status = campaign.state!!
                }

                title = if (!campaign.title.isNullOrEmpty()) {
                    campaign.title
                } else {
                    ""
                }

                // A parent campaign that has multiCampainsInStore gets this suffix, which later
                // makes its title skip the store prefix. Editing is disabled for it.
                if (!currentCampaign!!.multiCampainsInStore.isNullOrEmpty()) {
                    title += " - Overall Campaign"
                    buttonEditCampaign.visibility = View.GONE
                }

            } else if (!currentCampaign!!.isInStore && currentCampaign!!.campainOnline != null) {

                isInStore = false

                val campaign: CampaignOnline = currentCampaign!!.campainOnline!!
                campaign.isStart

                // Online campaigns never require a reservation, so the line is always hidden here.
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
                    price += " " + StringUtils.getFormattedPrice(campaign.priceValue.toFloat())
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

                // Unlike the in-store branch, this branch does not change layoutBrandMention's
                // visibility.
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


                // The online counters follow the same fallback rules as the in-store ones: each
                // null becomes 0, and nbViews and influencersRequest replace nbVues and
                // influencersRedeemed when present.
                nbComments = if (campaign.nbComments != null) campaign.nbComments!! else 0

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


                // Same content-type logic as the in-store branch, but the translations are looked
                // up with explicit keys.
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
                    isStoryCampaign = true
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

                // Shown only for online campaigns with a non-empty website; openLink is not wired
                // to this view.
                if (!campaign.website.isNullOrEmpty()) {
                    textWebsite.text = "Website: " + campaign.website
                    textWebsite.visibility = View.VISIBLE
                }


                title = if (!campaign.title.isNullOrEmpty()) {
                    campaign.title
                } else {
                    ""
                }

                // Builds a translated heading followed by the store names, then optionally a
                // radius note. The result is appended to whatever notice textMoreInfos already
                // holds.
                if (!campaign.stores.isNullOrEmpty()) {
                    var _stores: String = AppCore.translationAPI!!.translate("Available at these store(s)") + ":\n"
                    var cpt: Int = 0
                    for (_store in campaign.stores!!) {

                        if (!_store.name.isNullOrEmpty()) {
                            // cpt counts every store, named or not, so only the store at index 0
                            // is added without a ",\n" in front. For example, names A and B give
                            // "A,\nB".
                            if (cpt == 0) {
                                _stores += _store.name
                            } else {
                                _stores += ",\n" + _store.name
                            }
                        }

                        cpt++
                    }

                    // The radius line is added only when distanceLimit is true and distanceRadius
                    // is above zero. For example, 10 adds a blank line and then the translated
                    // sentence ending in "10km.".
                    if (campaign.distanceLimit) {
                        if (campaign.distanceRadius > 0) {
                            _stores += "\n\n" + AppCore.translationAPI!!.translate("Available for influencers located within a radius of") + " " + campaign.distanceRadius + "km."
                        }
                    }

                    // A blank line separates the existing notice from the store list. trim removes
                    // that gap when the notice is empty.
                    textMoreInfos.text =
                        "${textMoreInfos.text}\n\n${_stores}".trim()
                    textMoreInfos.visibility = View.VISIBLE
                }
            }

            // The default title is "<store> - <date>". With no store, the trimmed text starts with
            // "-".
            var infoTitle: String = "${store} - ${DateUtils.getDateTimeToFormat(date, "dd/MM/yyyy")}".trim()
            // replace removes every hyphen in the string, not only the leading one, and trim then
            // drops the space left at the front. The " -" case cannot occur after trim.
            if (infoTitle.startsWith("-")) {
                infoTitle = infoTitle.replace("-", "").trim()
            } else if (infoTitle.startsWith(" -")) {
                infoTitle = infoTitle.replace(" -", "").trim()
            }

            // A non-empty title replaces the date form. Overall-campaign titles are used as they
            // are, and other titles get the store prefix with the same leading-hyphen cleanup.
            if (!title.isNullOrEmpty()) {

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

            // Elapsed time since date, which is the start date, creation date or now, in that
            // order of preference.
            val timePastValue: String = DateUtils.getTimePastAsString(date)

            val nbInfluencersSeeCampaignValue: String = "$nbInfluencersSeeCampaign ${AppCore.translationAPI!!.translate("influencers saw your offer")}"
            val nbInfluencersRequestCampaignValue: String = "$nbInfluencersRequestCampaign ${AppCore.translationAPI!!.translate("influencers redeemed your offer")}"
            val nbCompletedOffersValue: String = "$nbCompletedOffers${AppCore.translationAPI!!.translate("influencers completed your offer")}"
            val nbVuesContentValue: String = "$nbVuesContent ${AppCore.translationAPI!!.translate("video content views")}"
            val nbLikesCommentsValue: String = "${(nbLikeComments + nbComments)} ${AppCore.translationAPI!!.translate("likes & comments")}"
            val nbFollowersReachValue: String = "$nbFollowersReach ${AppCore.translationAPI!!.translate("audience reached")}"

            textDashboardStartDate.text = timePastValue
            textDashboardNbViewsCampaign.text = nbInfluencersSeeCampaignValue
            textDashboardNbRedeemedOffers.text = nbInfluencersRequestCampaignValue
            textDashboardNbViewsContent.text = nbVuesContentValue
            textDashboardNbLikeComments.text = nbLikesCommentsValue
            // Written now from influencersCompleted. The getNumberPostsForCampaign callback
            // started earlier replaces it if it arrives later.
            textDashboardNbCompletedOffers.text = nbCompletedOffersValue
            textDashboardNbFollowersReached.text = nbFollowersReachValue

            // Multi-store campaigns get no status badge and no option buttons, so updateStatus is
            // skipped for them.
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

    // ---------------------------------- ACTIONS ----------------------------------

    // Reset all the buttons making them all hidden
    fun resetButton() {
        // Runs at the start of every updateStatus call, so buttons from a previous status never
        // remain visible after a status change.
        buttonOptionRestart.visibility = View.GONE
        buttonOptionResume.visibility = View.GONE
        buttonOptionStop.visibility = View.GONE
        buttonOptionPause.visibility = View.GONE
        buttonOptionCancel.visibility = View.GONE
    }

    // Update status
    fun updateStatus(status: String) {

        resetButton()

        // The match is exact and case-sensitive. "waiting", "preapproved" and "pre-approved" all
        // render as "In Review" with only Cancel. "start" allows Pause and Stop, "pause" allows
        // Resume and Stop, and "approved" allows Cancel. "completed" and "onhold" show no buttons.
        when (status) {
            "completed" -> {
                textStatus.text = AppCore.translationAPI!!.translate("Completed")
                textStatus.setBackgroundResource(R.drawable.background_small_rounded_blue)

                buttonOptionCancel.visibility = View.GONE
            }
            "cancel" -> {
                textStatus.text = AppCore.translationAPI!!.translate("Cancelled")
                textStatus.setBackgroundResource(R.drawable.background_small_rounded_pink)

                // Hiding the whole bar here is permanent for this activity, because no status case
                // shows it again.
                layoutOptionsBar.visibility = View.GONE
            }
            "preapproved" -> {
                textStatus.text = AppCore.translationAPI!!.translate("In Review")
                textStatus.setBackgroundResource(R.drawable.background_small_rounded_blue)

                buttonOptionCancel.visibility = View.VISIBLE
            }
            "finish" -> {
                textStatus.text = AppCore.translationAPI!!.translate("Ended")
                textStatus.setBackgroundResource(R.drawable.background_small_rounded_red)

                layoutOptionsBar.visibility = View.GONE
            }
            "onhold" -> {
                textStatus.text = AppCore.translationAPI!!.translate("On Hold")
                textStatus.setBackgroundResource(R.drawable.background_small_rounded_yellow)

                buttonOptionCancel.visibility = View.GONE
            }
            "pause" -> {
                textStatus.text = AppCore.translationAPI!!.translate("Paused")
                textStatus.setBackgroundResource(R.drawable.background_small_rounded_yellow)

                buttonOptionResume.visibility = View.VISIBLE
                buttonOptionStop.visibility = View.VISIBLE
            }
            "start" -> {
                textStatus.text = AppCore.translationAPI!!.translate("On Going")
                textStatus.setBackgroundResource(R.drawable.background_small_rounded_green)

                buttonOptionPause.visibility = View.VISIBLE
                buttonOptionStop.visibility = View.VISIBLE
            }
            "waiting" -> {
                textStatus.text = AppCore.translationAPI!!.translate("In Review")
                textStatus.setBackgroundResource(R.drawable.background_small_rounded_blue)

                buttonOptionCancel.visibility = View.VISIBLE
            }
            "approved" -> {
                textStatus.text = AppCore.translationAPI!!.translate("Approved")
                textStatus.setBackgroundResource(R.drawable.background_small_rounded_green)

                buttonOptionCancel.visibility = View.VISIBLE
            }
            "pre-approved" -> {
                textStatus.text = AppCore.translationAPI!!.translate("In Review")
                textStatus.setBackgroundResource(R.drawable.background_small_rounded_blue)

                buttonOptionCancel.visibility = View.VISIBLE
            }
            else -> {
                textStatus.text = AppCore.translationAPI!!.translate("Unknown")
                textStatus.setBackgroundResource(R.drawable.background_small_rounded_pink)

                layoutOptionsBar.visibility = View.GONE
            }
        }
    }

    // ---------------------------------- SAVE ----------------------------------

    // Save a campaign on the online or in-store
    fun saveCampaignWithStatus(status: String) {
        // Writes status into the active record's state field and saves it in the background. On
        // success, the badge and buttons are re-rendered from the saved state. Does nothing when
        // currentCampaign is null or has no matching record.
        Log.d(TAG, "saveCampaign()")

        if (currentCampaign != null) {
            if (currentCampaign!!.isInStore && currentCampaign!!.campainInStore != null) {
                showLoadingScreen()
                // The field is set before saving, so if the save fails the local record keeps the
                // new value while the badge still shows the old one.
                currentCampaign!!.campainInStore!!.state = status
                // The callback receives a ParseException: null means the save succeeded. The
                // loading screen is hidden in both cases.
                currentCampaign!!.campainInStore!!.saveInBackground {
                    hideLoadingScreen()

                    if (it == null) {
                        // Re-renders from the record itself rather than from the status argument,
                        // so the badge reflects what was actually stored.
                        updateStatus(currentCampaign!!.campainInStore!!.state.toString())
                        NavigationManager().showError(this, "Campaign", "The campaign has been updated")
                    } else {
                        Log.d(TAG, "error: " + it.message.toString())
                        NavigationManager().showError(this, "Error", AppCore.translationAPI!!.translate("ErrorOcurred"))
                    }
                }
            } else if (!currentCampaign!!.isInStore && currentCampaign!!.campainOnline != null) {
                showLoadingScreen()
                currentCampaign!!.campainOnline!!.state = status
                currentCampaign!!.campainOnline!!.saveInBackground {
                    hideLoadingScreen()

                    if (it == null) {
                        updateStatus(currentCampaign!!.campainOnline!!.state.toString())
                        NavigationManager().showError(this, "Campaign", "The campaign has been updated")
                    } else {
                        Log.d(TAG, "error: " + it.message.toString())
                        NavigationManager().showError(this, "Error", AppCore.translationAPI!!.translate("ErrorOcurred"))
                    }
                }
            }
        }
    }

    /**
     * Needs AppCore.currentCustomer to be non-null. On success, the returned entry is appended to
     * AppCore.currentBanList (created if it is null), then posts are fetched again so the adapter
     * receives the new ban list.
     */
    fun addInfluencerToBanList(influencer: Influencer) {
        Log.d(TAG, "addInfluencerToBanList() :: " + influencer.firstName + " " +influencer.lastName)
        showLoadingScreen()
        ParseAPI.addInfluencerToBanList(
            AppCore.currentCustomer!!, influencer
        ) { isOK: Boolean, entry: BanEntry?, errorMessage: String? ->
            hideLoadingScreen()
            if (isOK) {
                if (entry != null) {
                    if (AppCore.currentBanList == null) {
                        AppCore.currentBanList = ArrayList<BanEntry>()
                    }
                    AppCore.currentBanList!!.add(entry)
                }
                // Runs even when the call succeeded but returned no entry, in which case the ban
                // list stays unchanged.
                refreshPosts()
            } else {
                // A null or empty error message is shown as "Error Unknown".
                if (errorMessage != null && errorMessage.isNotEmpty()) {
                    errorToAddInfluencerToBanList(errorMessage)
                } else {
                    errorToAddInfluencerToBanList("Error Unknown")
                }
            }
        }
    }

    /**
     * Updates an existing entry in place and saves it, instead of creating a new one.
     * banEntry.influencer must be non-null for the log line, because the !! throws otherwise.
     */
    fun changeInfluencerBanList(banEntry: BanEntry, isBanned: Boolean) {
        Log.d(TAG, "addInfluencerToBanList() :: " +
                "${banEntry.influencer!!.firstName} " +
                "${banEntry.influencer!!.lastName}" +
                " initially banned = ${banEntry.isBanned}")
        showLoadingScreen()
        // The log line above prints the old isBanned value, because the flag is only changed here,
        // just before the save.
        banEntry.isBanned = isBanned
        banEntry.saveInBackground(SaveCallback { parseException: ParseException? ->
            hideLoadingScreen()
            if (parseException != null) {
                // On failure the entry keeps its new flag locally and the error message is shown;
                // on success the posts are fetched again.
                errorToAddInfluencerToBanList(parseException.localizedMessage)
            } else {
                refreshPosts()
            }
        })
    }

    /**
     * Shared error dialog for the ban-list paths, showing the given message under a fixed title.
     */
    fun errorToAddInfluencerToBanList(errorMessage: String) {
        Log.d(TAG, "errorToAddInfluencerToBanList() :: " + errorMessage)
        val mNavigationManager: NavigationManager = NavigationManager()
        mNavigationManager.showError(
            this,
            "Error Ban List",
            errorMessage
        )
    }

    /**
     * Saves "cancel" only if the user picks "Ok"; "Nevermind" closes the dialog without saving
     * anything.
     */
    fun cancelCampaign() {
        val mNavigationManager: NavigationManager = NavigationManager()
        mNavigationManager.showError(
            this,
            "Cancel Campaign",
            "You are about to cancel this campaign, if you choose so you won't be able to see it anymore.",
            "Ok", { dialog: DialogInterface?, which: Int -> saveCampaignWithStatus("cancel") },
            "Nevermind", null
        )
    }

    fun resumeCampaign() {
        saveCampaignWithStatus("start")
    }

    /**
     * Saves "pause" only on "Continue". The resulting badge then offers Resume and Stop.
     */
    fun pauseCampaign() {
        val mNavigationManager: NavigationManager = NavigationManager()
        mNavigationManager.showError(
            this,
            "Pause Campaign",
            "You are about to pause the campaign, you can resume it anytime you want.",
            "Continue",
            { dialog: DialogInterface?, which: Int -> saveCampaignWithStatus("pause") },
            "Cancel", null
        )
    }

    /**
     * Saves "finish" only on "Yes". updateStatus then hides the options bar for good.
     */
    fun finishCampaign() {
        val mNavigationManager: NavigationManager = NavigationManager()
        mNavigationManager.showError(
            this,
            "End Campaign",
            "You are about to end this campaign, if you choose so you won't be able to resume it later. Continue?",
            "Yes", { dialog: DialogInterface?, which: Int -> saveCampaignWithStatus("finish") },
            "No", null
        )
    }

    /**
     * Used when the influencer has no ban entry yet. Confirming creates a new entry through
     * addInfluencerToBanList.
     */
    fun askToAddBanList(influencer: Influencer) {
        val mNavigationManager: NavigationManager = NavigationManager()
        mNavigationManager.showError(this,
            "Add to Ban list?",
            "By adding this influencer to your ban list, he won't be able to see and participate to your future campaigns.",
            "Nevermind", null,
            "Yes, add to it",
            { dialog: DialogInterface?, which: Int -> addInfluencerToBanList(influencer) })

    }

    /**
     * Used when an entry exists but is not banned. Confirming sets isBanned to true on that same
     * entry.
     */
    fun askToAddBanList(banEntry: BanEntry) {
        val mNavigationManager: NavigationManager = NavigationManager()
        mNavigationManager.showError(this,
            "Add to Ban list?",
            "By adding this influencer to your ban list, he won't be able to see and participate to your future campaigns.",
            "Nevermind", null,
            "Yes, add to it",
            { dialog: DialogInterface?, which: Int -> changeInfluencerBanList(banEntry, true) })
    }

    /**
     * Used when the entry is banned. Confirming sets isBanned to false and saves it.
     */
    fun askToRemoveFromBanList(banEntry: BanEntry) {
        val mNavigationManager: NavigationManager = NavigationManager()
        mNavigationManager.showError(this,
            "Remove from Ban list?",
            "By removing this influencer from your ban list, he will be able once again to see and participate to your future campaigns.",
            "Nevermind", null,
            "Yes, remove ban",
            { dialog: DialogInterface?, which: Int -> changeInfluencerBanList(banEntry, false) })
    }

    /**
     * Chooses which dialog to show from the shared ban list: no list or no matching entry means
     * add a new ban, a banned entry means offer removal, and an unbanned entry means offer to ban
     * again.
     */
    fun actionMoreOnPostInfluencer(influencer: Influencer) {
        if (AppCore.currentBanList != null && !AppCore.currentBanList!!.isEmpty()) {
            var entry: BanEntry? =
                AppCore.currentBanList!!.lastOrNull { p -> p.influencer == influencer }
            if (entry != null) {
                if (entry.isBanned) {
                    askToRemoveFromBanList(entry)
                } else {
                    askToAddBanList(entry)
                }
            } else {
                askToAddBanList(influencer)
            }
        } else {
            askToAddBanList(influencer)
        }
    }

    /**
     * Manage buttons clicked
     */
    inner class OnButtonStartNewDraftClickListener : View.OnClickListener {
        /**
         * Turns the shown campaign into a draft. It stores it in AppCore.draftCampaign with this
         * screen's isInStore flag and sets openDraftCampaign, then replaces
         * AppCore.currentCampaign with a blank campaign that has empty online and in-store
         * records.
         */
        override fun onClick(v: View?) {
            AppCore.draftCampaign = AppCore.currentCampaign
            AppCore.draftCampaign?.isInStore = isInStore
            AppCore.openDraftCampaign = true
            // Both records are created so that either type can be edited on the blank campaign,
            // and setInStore then chooses between them based on the shown campaign.
            AppCore.currentCampaign = Campaign().apply { campainOnline = CampaignOnline(); campainInStore = CampaignOnLocation() }
            AppCore.currentCampaign?.setInStore(isInStore)
            // Closes this screen after the AppCore fields are set, so the screen returned to sees
            // the draft flags.
            onBackPressed()
        }
    }

    /**
     * Takes no arguments; the edit screen gets its campaign through AppCore rather than through
     * the intent.
     */
    fun openEditCampaign() {
        Log.d(TAG, "openEditCampaign()")
        val mNavigationManager = NavigationManager()
        mNavigationManager.launchActivity(this, EditCampaignActivity::class.java)
    }

    fun openLink(webLink: String?) {
        Log.d(TAG, "openLink()")
        if (webLink != null && webLink.isNotEmpty()) {
            var url = webLink
            if (!url.startsWith("http://") && !url.startsWith("https://")) url =
                "http://$url"
            val openUrlIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // startActivity throws ActivityNotFoundException if no installed app can handle the
            // URL.
            startActivity(openUrlIntent)
        }
    }

    fun restartCampaign() {
    }

    /**
     * Called by PostsListingAdapter when a post's view button is tapped; posts without a url are
     * ignored.
     */
    override fun onButtonViewPostClickListener(post: CampaignPost) {
        Log.d(TAG, "onButtonViewPostClickListener()")
        if (post.url != null && !post.url!!.isEmpty()) {
            openLink(post.url)
        }
    }

    /**
     * Called by PostsListingAdapter for a post's more-options button; the influencer is passed on
     * to actionMoreOnPostInfluencer to choose the ban dialog.
     */
    override fun OnButtonMoreViewClickListener(influencer: Influencer)     {
        Log.d(TAG, "onButtonViewPostClickListener()")
        actionMoreOnPostInfluencer(influencer)
    }
}
