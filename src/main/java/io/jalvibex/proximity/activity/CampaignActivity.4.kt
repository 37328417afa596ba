package io.jalvibex.proximity.activity

import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.jalvibex.proximity.adapter.PostsListingAdapter
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.Campaign
import io.jalvibex.proximity.model.CampaignPost
import io.jalvibex.proximity.utils.NavigationManager
import io.jalvibex.proximity.webservices.ParseAPI
import org.imaginativeworld.whynotimagecarousel.CarouselItem
import org.imaginativeworld.whynotimagecarousel.ImageCarousel
import org.imaginativeworld.whynotimagecarousel.OnItemClickListener

class CampaignActivity : SuperActivity(), PostsListingAdapter.OnPostInteractionListener {

    private val TAG = CampaignActivity::class.java.simpleName

    private var currentCampaign: Campaign? = null

    private var adapterPosts: PostsListingAdapter? = null

    private lateinit var carouselImg: ImageCarousel

    private lateinit var layoutTitlePostsPublish: RelativeLayout

    private lateinit var recyclerViewPosts: RecyclerView

    private lateinit var textDashboardNbCompletedOffers: TextView

    private var listMedias: MutableList<CarouselItem> = ArrayList()

    private var isStoryCampaign: Boolean = false

    fun refreshRecyclerView(campaignsPosts: List<CampaignPost>) {
        Log.d(TAG, "refreshRecyclerView()")

        // With no adapter the posts are dropped, but section visibility is still applied below.
        if (adapterPosts != null) {
            Log.d(TAG, "refreshRecyclerView() :: update adapter")
            val list = mutableListOf<CampaignPost>()

            // Only approved posts are listed
            for (post in campaignsPosts) {
                // Matched case-insensitively, so "Approved" counts. Null or empty status is
                // excluded.
                if (!post.postVerified.isNullOrEmpty() && post.postVerified.equals("approved", true)) {
                    list.add(post)
                }
            }

            adapterPosts!!.updateListBans(AppCore.currentBanList)
            adapterPosts!!.updateListPosts(list)
        }

        presentPostInfluencers()
    }

    private fun presentPostInfluencers() {
        // Story campaigns hide the posts section even when approved posts exist.
        if (isStoryCampaign) {
            layoutTitlePostsPublish.visibility = View.GONE
            recyclerViewPosts.visibility = View.GONE
        }
        else {
            layoutTitlePostsPublish.visibility = View.VISIBLE
            recyclerViewPosts.visibility = View.VISIBLE
        }
    }

    fun openMediaGallery(position: Int) {
        // Carousel click positions follow listMedias order, with the cover at 0 when present, so
        // the gallery relies on the same ordering.
        AppCore.currentMediaPosition = position
        NavigationManager().launchActivity(this@CampaignActivity, MediaGalleryActivity::class.java)
    }

    private fun prepareCarousel() {
        Log.d(TAG, "prepareCarousel()")
        prepareMediasUrls()

        carouselImg.setOnItemClickListener(object: OnItemClickListener{
            override fun onClick(position: Int, carouselItem: CarouselItem) {
                Log.d(TAG, "carousel clicked at position " + position)
                openMediaGallery(position)
            }

            override fun onLongClick(position: Int, dataObject: CarouselItem) { }

        })

        carouselImg.addData(listMedias)
    }

    private fun prepareMediasUrls() {
        // Replaced rather than cleared, so repeated calls never stack up items from an earlier
        // build.
        listMedias = ArrayList<CarouselItem>()
        // Reads AppCore.currentCampaign, not the currentCampaign field.
        val campaign = AppCore.currentCampaign
        campaign?.let {
            // Only one source is read: in-store or online. The cover goes first, then the medias,
            // and any entry without a mediaFile is skipped. For example, a cover plus three medias
            // where one has no file gives 3 items.
            if (it.isInStore) {
                it.campainInStore?.let {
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

    private fun refreshPosts() {
        Log.d(TAG, "refreshPosts()")
        // Throws if currentCampaign is null. The two requests are independent, and either may
        // finish first.
        ParseAPI.getPostsForCampaign(currentCampaign!!) { success: Boolean, posts: MutableList<CampaignPost>? ->
            if (success && posts.isNullOrEmpty() == false) {
                Log.d(TAG, "refreshPosts() :: posts loaded = ${posts.size}")
                refreshRecyclerView(posts)
            }
            else {
                // A failure or an empty result both clear the listing.
                refreshRecyclerView(mutableListOf())
            }
        }

        ParseAPI.getNumberPostsForCampaign(currentCampaign!!) { success: Boolean, count: Int? ->
            var c = 0
            if (success && count != null) {
                Log.d(TAG, "refreshPosts() :: count number posts = $count")
                c = count
            }
            var s = "${c} ${AppCore.getTranslationAPI()!!.translate("influencers completed your offer")}"
            textDashboardNbCompletedOffers.text = s
        }
    }

}
