package io.jalvibex.proximity.activity

import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.jalvibex.proximity.R
import io.jalvibex.proximity.adapter.PostsListingAdapter
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.utils.ScreenUtils

// This file shows part 3 of 7 of the CampaignActivity class. It covers the scroll-driven
// navigation bar, the translation of the screen labels, and the setup of the posts list.
// Members used here but declared in other parts:
//   private fun prepareCarousel()
//   private fun loadCampaignInfos()
class CampaignActivity : SuperActivity(), PostsListingAdapter.OnPostInteractionListener {

    private val TAG: String = javaClass.simpleName

    private lateinit var adapterPosts: PostsListingAdapter

    private lateinit var mainScrollView: ScrollView
    private lateinit var layoutNavBar: RelativeLayout
    private lateinit var textNavBarTitle: TextView
    private lateinit var buttonBack: ImageButton
    private lateinit var recyclerViewPosts: RecyclerView

    private val maxHeaderScroll: Float = 0f

    private lateinit var buttonOptionResume: Button
    private lateinit var buttonOptionCancel: Button
    private lateinit var buttonOptionRestart: Button
    private lateinit var buttonOptionStop: Button
    private lateinit var buttonOptionPause: Button
    private lateinit var textTheOffer: TextView
    private lateinit var textDashboard: TextView
    private lateinit var textPostsInfluencer: TextView
    private lateinit var textOfferTypeContentTitle: TextView
    private lateinit var textOfferBrandMentionTitle: TextView
    private lateinit var textOfferHashtagsTitle: TextView
    private lateinit var textOfferMinFollowersTitle: TextView
    private lateinit var textOfferAgeRangeTitle: TextView
    private lateinit var textOfferGenderTitle: TextView
    private lateinit var textDashboardStartDateTitle: TextView

    // Scroll listener body: turns the scroll position into a header percentage for the nav bar
    private fun onScrollChanged() {

        val pixScrolled = mainScrollView.scrollY

        val screenUtils = ScreenUtils(this)

        // Converted to dp so it is in the same unit as maxHeaderScroll.
        val realPositionYScrollDp = screenUtils.convertPixelsToDp(pixScrolled)

        // Share of the header scrolled, in percent: the scroll position in dp over
        // maxHeaderScroll, times 100. Past 50 the nav bar is shown.
        val percentScrollHeaderTop = realPositionYScrollDp / maxHeaderScroll * 100f

        Log.d(TAG, "mainScrollView position y = $pixScrolled / real position y = $realPositionYScrollDp /percent scroll header = $percentScrollHeaderTop")
        manageNavTopBar(percentScrollHeaderTop,realPositionYScrollDp.toInt())
    }

    /**
     * This runs on every resume, so campaign info, the carousel and the posts list are rebuilt
     * each time.
     */
    override fun onPostResume() {
        super.onPostResume()

        loadCampaignInfos()
        prepareCarousel()
        setupRecyclerView()
    }

    fun setupMultiLanguage() {
        // Without translationAPI nothing here runs, and the labels keep the text they already
        // have.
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

    private fun manageNavTopBar(percentTopBar: Float, positonScroll: Int){


        if(percentTopBar > 50f){

            layoutNavBar.visibility = View.VISIBLE
            // This is 1 when positonScroll equals maxHeaderScroll and drops by 0.01 for each dp
            // short of it. For example, 40 dp short gives 0.6, which becomes the bar's alpha
            // below.
            val percent = ((positonScroll - maxHeaderScroll) / 100f) + 1f
            Log.d(TAG,"manageNavTopBar() :: subside percent = $percent")

            // Once the bar reaches full value, its own title and back button take over and the
            // back button from getButtonBackNav() is hidden. Below that it is the reverse, so only
            // one back button is visible at a time.
            if(percent>=1f){
                textNavBarTitle.visibility = View.VISIBLE
                buttonBack.visibility = View.VISIBLE

                // getButtonBackNav() may return null, so it is checked before each use.
                if(getButtonBackNav()!=null)
                getButtonBackNav()!!.visibility = View.GONE

            }else{
                textNavBarTitle.visibility = View.INVISIBLE
                buttonBack.visibility = View.GONE

                if(getButtonBackNav()!=null)
                    getButtonBackNav()!!.visibility = View.VISIBLE
            }

            layoutNavBar.alpha = percent

        }else{

            // Below half the header, the bar and its title and back button are all hidden.
            layoutNavBar.visibility = View.GONE
            textNavBarTitle.visibility = View.INVISIBLE
            buttonBack.visibility = View.GONE
        }


    }


    fun setupRecyclerView() {
        Log.d(TAG, "setupRecyclerView()")
        // A fresh adapter with an empty list replaces any previous one, so posts shown before are
        // dropped until loaded again.
        adapterPosts = PostsListingAdapter(this, ArrayList(), this)
        recyclerViewPosts.layoutManager = LinearLayoutManager(this)
        recyclerViewPosts.adapter = adapterPosts
    }


}
