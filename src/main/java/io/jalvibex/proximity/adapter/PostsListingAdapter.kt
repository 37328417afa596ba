/*
 * Shows campaign posts in a RecyclerView, one row per post with the influencer's name, picture,
 * link and a banned marker. The owning screen replaces the posts through updateListPosts and the
 * ban data through updateListBans. Both change the adapter's lists in place and call
 * notifyDataSetChanged, so every visible row is bound again. onBindViewHolder reads the current
 * ban list on each bind, so bans may arrive before or after the posts. Taps on a row's buttons go
 * to the OnPostInteractionListener given to the constructor, with that row's post or influencer.
 */
package io.jalvibex.proximity.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import io.jalvibex.proximity.R
import io.jalvibex.proximity.model.BanEntry
import io.jalvibex.proximity.model.CampaignPost
import io.jalvibex.proximity.model.Influencer
import io.jalvibex.proximity.utils.parse.ParseMediaUtils

/**
 * items is the same list object the caller passes in, so updateListPosts also changes the caller's
 * list.
 */
class PostsListingAdapter(val ctx: Context, val items: MutableList<CampaignPost>, val callBack: OnPostInteractionListener) : RecyclerView.Adapter<PostsListingAdapter.ViewHolder>() {

    val TAG = "PostsListingAdapter"

    val listener: OnPostInteractionListener
    val context: Context
    /**
     * Stays null until the first updateListBans call; while it is null or empty, no row shows the
     * banned marker.
     */
    var influencerBanEntry: MutableList<BanEntry>? = null

    init {
        listener = callBack
        context = ctx
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_post, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val post = items[position]
        holder.mItem = post

        if (!post.url.isNullOrEmpty()) holder.mTextLink.text = "Link: ${post.url}"
        // Hidden by default
        holder.mImgBanned.visibility = View.GONE
        // A recycled row still has the previous post's name, picture and "more" listener; a post
        // without an influencer shows none of them.
        holder.mTextNameInfluencer.text = ""
        Glide.with(context).clear(holder.mImgInfluencer)
        holder.mImgButtonMore.setOnClickListener(null)
        val influ = post.influencer
        if (influ != null) {
            if (!influ.instagramUserName.isNullOrEmpty()) {
                holder.mTextNameInfluencer.text = influ.instagramUserName
            } else {
                // For first name "Jo" and last name "Diaz" this gives "Jo D."; with no last name
                // the trailing space is trimmed, leaving "Jo"; with neither name the text is
                // empty.
                val first = influ.firstName ?: ""
                var last = influ.lastName ?: ""
                if (last.length > 0)
                    last = "${last.substring(0, 1)}."
                val displayName = "$first $last"
                holder.mTextNameInfluencer.text = displayName.trim()
            }
            if (influ.picture != null) ParseMediaUtils.loadImageCircle(context, holder.mImgInfluencer, influ.picture, 2)
            //Check BannList
            val allBans = influencerBanEntry
            if (allBans != null && allBans.isNotEmpty()) {
                // findLast keeps the last matching entry, so when one influencer has several
                // entries, the one added latest decides. Matching uses Influencer equality through
                // ==.
                val influencerBan = allBans.findLast { banEntry -> banEntry.influencer == influ }
                if (influencerBan != null) {
                    if (influencerBan.isBanned)
                        holder.mImgBanned.visibility = View.VISIBLE
                }
            }
            //Set Listener
            holder.mImgButtonMore.setOnClickListener(OnButtonMoreViewClickListener(influ))
        }
        // Bound for every post, including a post without an influencer, and replaced on each bind
        // so a recycled row reports its current post.
        holder.mButtonView.setOnClickListener(OnButtonViewClickListener(post))
    }

    fun updateListBans(banEntries: List<BanEntry>?) {
        Log.d(TAG, "updateListBans()")
        // The list is created on first use, then emptied and refilled, so a null argument clears
        // all bans rather than keeping the old ones.
        if (influencerBanEntry == null)
            influencerBanEntry = ArrayList()
        influencerBanEntry?.clear()
        if (banEntries != null) influencerBanEntry?.addAll(banEntries)
        this.notifyDataSetChanged()
    }

    fun updateListPosts(newPosts: List<CampaignPost>) {
        Log.d(TAG, "updateListPosts()")
        // Replaces the contents of the constructor's list, then rebinds every row.
        items.clear()
        items.addAll(newPosts)
        this.notifyDataSetChanged()
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mImgInfluencer: ImageView = mView.findViewById(R.id.row_post_img_profile)
        val mImgBanned: ImageView = mView.findViewById(R.id.row_post_img_banned)
        val mTextNameInfluencer: TextView = mView.findViewById(R.id.row_post_text_name_profile)
        val mTextLink: TextView = mView.findViewById(R.id.row_post_text_insta_link)
        val mButtonView: Button = mView.findViewById(R.id.row_post_button_view_post)
        val mImgButtonMore: ImageButton = mView.findViewById(R.id.row_post_button_more)

        var mItem: CampaignPost? = null

        override fun toString(): String {
            return super.toString() + " ''"
        }
    }

    /**
     * A new instance is made on each bind and holds that row's post, so the callback gets the post
     * shown when the row was last bound.
     */
    inner class OnButtonViewClickListener(post: CampaignPost) : View.OnClickListener {
        private var campaignPost = post
        override fun onClick(v: View?) {
            listener.onButtonViewPostClickListener(campaignPost)
        }
    }

    inner class OnButtonMoreViewClickListener(influ: Influencer) : View.OnClickListener {
        private var influencer = influ
        override fun onClick(v: View?) {
            listener.OnButtonMoreViewClickListener(influencer)
        }
    }

    interface OnPostInteractionListener {
        fun onButtonViewPostClickListener(post: CampaignPost)
        fun OnButtonMoreViewClickListener(influencer: Influencer)
    }
}
