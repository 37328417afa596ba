package io.jalvibex.proximity.activity

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView
import io.jalvibex.proximity.R
import io.jalvibex.proximity.adapter.PostsListingAdapter
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.Campaign
import org.imaginativeworld.whynotimagecarousel.ImageCarousel

/**
 * Screen for one campaign. It binds all views in onCreate, hides the optional sections and wires
 * the bottom-bar actions to this activity's methods.
 */
class CampaignActivity : SuperActivity(), PostsListingAdapter.OnPostInteractionListener {
    private var currentCampaign: Campaign? = null
    private lateinit var buttonBack: ImageButton
    private lateinit var layoutNavBar: RelativeLayout
    private lateinit var textNavBarTitle: TextView
    private lateinit var mainScrollView: ScrollView
    private lateinit var textMoreInfos: TextView
    private lateinit var carouselImg: ImageCarousel
    private lateinit var recyclerViewPosts: RecyclerView
    private lateinit var layoutTitlePostsPublish: RelativeLayout
    private lateinit var textCampaignID: TextView
    private lateinit var textBusinessName: TextView
    private lateinit var textWebsite: TextView
    private lateinit var textCampaignBrief: TextView
    private lateinit var textBrand: TextView
    private lateinit var textStatus: TextView
    private lateinit var textNoticeDashboard: TextView
    private lateinit var layoutTheOffer: RelativeLayout
    private lateinit var textTheOffer: TextView
    private lateinit var textDashboard: TextView
    private lateinit var textPostsInfluencer: TextView
    private lateinit var textTitle: TextView
    private lateinit var textOffer: TextView
    private lateinit var textPrice: TextView
    private lateinit var textReservation: TextView
    private lateinit var textOfferTypeContent: TextView
    private lateinit var textOfferBrandMention: TextView
    private lateinit var textOfferHashtags: TextView
    private lateinit var textOfferMinFollowers: TextView
    private lateinit var textOfferAgeRange: TextView
    private lateinit var textOfferGender: TextView
    private lateinit var textOfferTypeContentTitle: TextView
    private lateinit var textOfferBrandMentionTitle: TextView
    private lateinit var textOfferHashtagsTitle: TextView
    private lateinit var textOfferMinFollowersTitle: TextView
    private lateinit var textOfferAgeRangeTitle: TextView
    private lateinit var textOfferGenderTitle: TextView
    private lateinit var textOfferStartDate: TextView
    private lateinit var textOfferInfluencerLimit: TextView
    private lateinit var textDashboardStartDate: TextView
    private lateinit var textDashboardStartDateTitle: TextView
    private lateinit var textDashboardNbViewsCampaign: TextView
    private lateinit var textDashboardNbCompletedOffers: TextView
    private lateinit var textDashboardNbFollowersReached: TextView
    private lateinit var textDashboardNbViewsContent: TextView
    private lateinit var textDashboardNbLikeComments: TextView
    private lateinit var textDashboardNbRedeemedOffers: TextView
    private lateinit var layoutInfluencerLimit: RelativeLayout
    private lateinit var layoutStartDate: RelativeLayout
    private lateinit var layoutBrandMention: RelativeLayout
    private lateinit var layoutOptionsBar: RelativeLayout
    private lateinit var buttonOptionPause: Button
    private lateinit var buttonOptionStop: Button
    private lateinit var buttonOptionCancel: Button
    private lateinit var buttonOptionRestart: Button
    private lateinit var buttonOptionResume: Button
    private lateinit var buttonEditCampaign: AppCompatButton
    private lateinit var buttonStartNewDraft: AppCompatButton

    /**
     * Inner classes so each listener can call the enclosing activity's campaign methods. Each one
     * only forwards the click and ignores the view argument.
     */
    inner class OnButtonCancelClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            cancelCampaign()
        }
    }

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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_campaign)
        // The argument is a colour string, white here.
        addBackNavigationButton("#ffffff")

        // The campaign is taken from the shared AppCore field once, at creation. Later changes to
        // AppCore.currentCampaign are not seen by this screen.
        this.currentCampaign = AppCore.currentCampaign

        this.buttonBack = findViewById(R.id.nav_top_bar_button_special_left)
        this.layoutNavBar = findViewById(R.id.campaign_layout_nav_top_bar)
        this.textNavBarTitle = findViewById(R.id.nav_top_bar_text_title)
        this.mainScrollView = findViewById<ScrollView>(R.id.campaign_scroll_view_main).apply {
            // textStatus is only assigned further down in onCreate. The lambda reads it only when
            // a scroll is reported, so that assignment must stay inside onCreate, before the user
            // can scroll.
            viewTreeObserver.addOnScrollChangedListener {
                val scrollBounds = Rect()
                // The hit rect filled here is thrown away: getLocalVisibleRect below overwrites
                // scrollBounds with the visible part of textStatus, in textStatus's own
                // coordinates.
                getHitRect(scrollBounds)
                // On vérifie si la vue est presque visible
                if (textStatus.getLocalVisibleRect(scrollBounds)) {
                    // scrollBounds.top is how many pixels of textStatus are clipped at its top.
                    // When textStatus is fully out of view, getLocalVisibleRect returns false and
                    // neither branch runs, so the bar keeps the state from the last scroll that
                    // saw it.
                    if (textStatus.height < scrollBounds.top) {
                        // getDimension returns the dimension already converted to pixels, as a
                        // float.
                        this@CampaignActivity.layoutNavBar.elevation = resources.getDimension(R.dimen.elevation_size)
                        // The title is "#IN" followed by the campaign id, e.g. id 42 gives
                        // "#IN42". The id is read through a safe call because currentCampaign is
                        // nullable.
                        this@CampaignActivity.textNavBarTitle.text = "#IN${this@CampaignActivity.currentCampaign?.id}"
                    } else {
                        // Elevation and title are reset together so the bar looks flat only while
                        // it has no title.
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

        // These sections start hidden. Nothing in onCreate makes them visible again.
        this.layoutTheOffer.visibility = View.GONE
        this.textNoticeDashboard.visibility = View.GONE

        this.textMoreInfos.visibility = View.GONE

        this.textBusinessName .visibility = View.GONE
        this.textWebsite.visibility = View.GONE
        this.textCampaignBrief.visibility = View.GONE
        this.textBrand.visibility = View.GONE

        // Called after every findViewById above, so all lateinit views are assigned by the time it
        // runs.
        setupMultiLanguage()

        // Listeners are attached last, once every view they touch has been bound.
        buttonBack.setOnClickListener(onButtonBackPressedClickListener)
        this.buttonOptionCancel.setOnClickListener(OnButtonCancelClickListener())
        this.buttonOptionResume.setOnClickListener(OnButtonResumeClickListener())
        this.buttonOptionPause.setOnClickListener(OnButtonPauseClickListener())
        this.buttonOptionStop.setOnClickListener(OnButtonStopClickListener())
        this.buttonOptionRestart.setOnClickListener(OnButtonRestartClickListener())
        this.buttonEditCampaign.setOnClickListener(OnButtonEditCampaignClickListener())
        this.buttonStartNewDraft.setOnClickListener(OnButtonStartNewDraftClickListener())
    }
}
