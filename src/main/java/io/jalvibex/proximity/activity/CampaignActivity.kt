package io.jalvibex.proximity.activity

import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView
import io.jalvibex.proximity.adapter.PostsListingAdapter
import io.jalvibex.proximity.model.Campaign
import org.imaginativeworld.whynotimagecarousel.CarouselItem
import org.imaginativeworld.whynotimagecarousel.ImageCarousel

/**
 * Implements PostsListingAdapter.OnPostInteractionListener, so this activity can be given to the
 * posts adapter as its listener.
 */
class CampaignActivity : SuperActivity(), PostsListingAdapter.OnPostInteractionListener{
    private val TAG = "CampaignActivity"

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException, so it has to
     * be set before any read.
     */
    private lateinit var currentCampaign : Campaign                          // Current Campaign object

    private lateinit var carouselImg : ImageCarousel                         // Carousel showing images from campaign

    /**
     * The same rule applies to every lateinit view below: each has to be assigned before its first
     * use, or access throws.
     */
    private lateinit var mainScrollView: ScrollView
    private lateinit var layoutNavBar: RelativeLayout
    private lateinit var layoutOptionsBar: RelativeLayout
    private lateinit var recyclerViewPosts: RecyclerView   // List of Posts

    private lateinit var textNavBarTitle : TextView                          // Title of navigation bar
    private lateinit var textBusinessName : TextView                         // Name of business associated with campaign
    private lateinit var textTitle : TextView                                // Title of the campaign
    private lateinit var textStatus : TextView
    private lateinit var textPrice : TextView
    private lateinit var textDashboard : TextView
    private lateinit var textDashboardNbRedeemedOffers : TextView
    private lateinit var textDashboardNbCompletedOffers : TextView
    private lateinit var textDashboardNbViewsCampaign : TextView
    private lateinit var textDashboardNbFollowersReached : TextView
    private lateinit var textReservation : TextView
    private lateinit var textCampaignBrief : TextView
    private lateinit var textCampaignID : TextView
    private lateinit var textMoreInfos : TextView


    private lateinit var layoutStartDate: RelativeLayout

    private lateinit var textDashboardStartDateTitle : TextView
    private lateinit var textDashboardStartDate : TextView
    private lateinit var textDashboardNbViewsContent : TextView
    private lateinit var textDashboardNbLikeComments : TextView
    private lateinit var textTheOffer : TextView
    private lateinit var textOffer : TextView
    private lateinit var textOfferTypeContentTitle : TextView
    private lateinit var textOfferTypeContent : TextView
    private lateinit var layoutInfluencerLimit: RelativeLayout
    private lateinit var layoutBrandMention: RelativeLayout
    private lateinit var layoutTheOffer: RelativeLayout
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
    private lateinit var textNoticeDashboard : TextView

    private lateinit var textPostsInfluencer : TextView

    private lateinit var textBrand : TextView
    private lateinit var textWebsite : TextView
    private lateinit var buttonBack: ImageButton
    private lateinit var buttonEditCampaign : AppCompatButton
    private lateinit var buttonStartNewDraft : AppCompatButton

    private lateinit var buttonOptionResume : Button
    private lateinit var buttonOptionStop : Button
    private lateinit var buttonOptionPause : Button
    private lateinit var buttonOptionRestart : Button
    private lateinit var buttonOptionCancel : Button

    private val maxHeaderScroll = 134.0f

    /**
     * Nullable rather than lateinit, so null means no adapter has been assigned yet. Callers have
     * to check for null or use safe calls.
     */
    var adapterPosts : PostsListingAdapter? = null

    /**
     * Both flags start false and keep that value until they are set.
     */
    var isInStore = false
    var isStoryCampaign = false

    /**
     * Starts as an empty list rather than null, so it can be read before any media is set. Its
     * type is the read-only List, so updates through this property replace the whole list instead
     * of adding to it.
     */
    var listMedias : List<CarouselItem> = ArrayList<CarouselItem>()

}
