/*
 * Feeds a RecyclerView with Campaign objects and picks one of two row layouts for each item: a
 * single campaign row, or a grouped row that can expand to list its sub-campaigns.
 * onCreateViewHolder inflates the layout for the view type, and ViewHolder looks up only that
 * layout's views, so which holder fields are non-null depends on itemType. onBindViewHolder fills
 * a single row from the in-store or online campaign data. For a grouped row it sets the store
 * count, name and expand state, then calls showSubCampaigns to build the child rows by hand. Taps
 * on single or child rows go to the OnCampaignClickListener given at construction, while taps on a
 * grouped row flip that campaign's isExpanded flag and rebind the whole list.
 */
package io.jalvibex.proximity.adapter

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import io.jalvibex.proximity.R
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.Campaign
import io.jalvibex.proximity.utils.DateUtils
import io.jalvibex.proximity.utils.parse.ParseMediaUtils

/**
 * [RecyclerView.Adapter] that can display a [Campaign].
 */
class CampaignsAdapter(val ctx: Context, val items: MutableList<Campaign>, val callBack: OnCampaignClickListener) : RecyclerView.Adapter<CampaignsAdapter.ViewHolder>() {

    /**
     * View type codes returned by getItemViewType; onCreateViewHolder and the ViewHolder init
     * compare against them to choose the layout and the ids to look up.
     */
    val TYPE_NORMAL = 0
    val TYPE_GROUPED = 1

    /**
     * Log tag used by the status debug line in showSubCampaigns.
     */
    val TAG = "CampaignsAdapter"

    /**
     * Set in init from the constructor's callBack; every single-row and sub-cell tap is reported
     * through it.
     */
    val listener: OnCampaignClickListener

    /**
     * Set in init from ctx; used for Glide requests, image loading and inflating the sub-campaign
     * cells.
     */
    val context: Context

    init {
        this.listener = callBack
        this.context = ctx
    }

    /**
     * Reads the shared items list directly, so any change made to that list outside
     * updateListCampaigns needs a notify call before the RecyclerView sees it.
     */
    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // Only isGroupedStore decides the type; a grouped campaign with no sub-campaigns still
        // gets the grouped layout.
        if (items[position].isGroupedStore)
            return TYPE_GROUPED
         else
            return TYPE_NORMAL
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View

        if(viewType == TYPE_GROUPED) {
           view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_multi_campaigns, parent, false)
        } else {
           view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_campaigns, parent, false)
        }

        // The viewType is passed on so the holder looks up only the ids that exist in the layout
        // just inflated.
        return ViewHolder(view, viewType)
    }

    /**
     * Binds by view type. A normal row rebuilds every text from local defaults on each bind, so a
     * recycled holder never keeps the previous campaign's counts or date. A grouped row only
     * touches the group fields and the sub-cell container.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val campaign = items.get(position)
        holder.mItem = campaign

        if (getItemViewType(position) == TYPE_NORMAL) {

            // Defaults used when the campaign has neither usable in-store nor usable online data:
            // empty title, zero counts and status "unknown", which the when below shows as
            // "Unknown".
            var campaignText = ""
            var nbReach = 0
            var nbEngagement = 0
            var status = "unknown"

            // English labels, replaced below by their translations when AppCore.translationAPI is
            // set.
            var txt_title_audience_reach = "Audience Reach"
            var txt_title_engagements = "Likes & Comments"
            var txt_title_start_date = "Start date:"

            // Cancels any pending load into the recycled icon and clears it. An image is loaded
            // below only when there is a cover or media, so without this a campaign with no media
            // would show the previous row's picture.
            Glide.with(context).clear(holder.mImgIcon!!)

            if (AppCore.translationAPI != null) {
                txt_title_audience_reach = AppCore.translationAPI!!.translate("Audience Reach")
                txt_title_engagements = AppCore.translationAPI!!.translate("Likes & Comments")
                txt_title_start_date = AppCore.translationAPI!!.translate("Start date:")
            }

            // Test if it's an In store or online campaign
            // //If it is an In Store Campaign
            if (campaign.isInStore && campaign.campainInStore != null) {

                val campain = campaign.campainInStore

                // Story takes precedence over feed when both flags are set; with neither flag the
                // type text stays empty before the offer title is added.
                if (campain!!.isStory) {
                    campaignText = "STORY"
                } else if (campain.isFeed) {
                    campaignText = "FEED"
                }

                // The type word is translated before the offer title is appended, so the offer
                // title itself is never translated.
                if (AppCore.translationAPI != null) {
                    campaignText = AppCore.translationAPI!!.translate(campaignText)
                }

                if (campain.offerDescription != null) {
                    val offer = campain.offerDescription

                    // For example, a feed campaign whose offer is titled "Summer sale" gets the
                    // title "FEED - Summer sale", with FEED in its translated form.
                    campaignText += " - ${offer!!.title}"

                }

                val date = campain.startedAt
                if (date != null) {
                    // Appends the start date to the possibly translated label using a pattern of
                    // abbreviated weekday, two-digit day, full month name and four-digit year.
                    txt_title_start_date += (" " + DateUtils.getDateTimeToFormat(date, "EE dd MMMM yyyy"))
                }

                // The cover image takes priority, then the first entry of medias; with neither,
                // the icon stays cleared from above.
                if (campain.coverMedia != null) {
                    ParseMediaUtils.loadImageRoundedCorner(context, holder.mImgIcon, campain.coverMedia, 2)
                } else {
                    val medias = campain.medias
                    if (medias != null && !medias.isEmpty())
                        ParseMediaUtils.loadImageRoundedCorner(context, holder.mImgIcon, medias.get(0), 2)
                }

                // An empty state is treated like a missing one and leaves status as "unknown".
                if (campain.state!=null && !campain.state.isNullOrEmpty()) {
                    status = campain.state!!
                }

                // Missing counts count as zero; for example, 4 comments with null likes give an
                // engagement of 4.
                nbEngagement = (campain.nbComments ?: 0) + (campain.nbLikes ?: 0)
                nbReach = campain.nbFollowersReached ?: 0
            } else if (!campaign.isInStore && campaign.campainOnline != null) {

                //If it is an Online Campaign
                val campain = campaign.campainOnline!!

                // Same derivation as the in-store branch, applied to the online data. A campaign
                // whose isInStore flag does not match the data it carries falls through both
                // branches and keeps the defaults.
                if (campain.isStory) {
                    campaignText = "STORY"
                } else if (campain.isFeed) {
                    campaignText = "FEED"
                }

                if (AppCore.translationAPI != null) {
                    campaignText = AppCore.translationAPI!!.translate(campaignText)
                }

                if (campain.offerDescription != null) {
                    val offer = campain.offerDescription

                    campaignText += " - ${offer!!.title}"

                }

                val date = campain.startedAt
                if (date != null) {
                    txt_title_start_date += (" " + DateUtils.getDateTimeToFormat(date, "EE dd MMMM yyyy"))
                }

                if (campain.coverMedia != null) {
                    ParseMediaUtils.loadImageRoundedCorner(context, holder.mImgIcon, campain.coverMedia, 2)
                } else {
                    val medias = campain.medias
                    if (medias != null && !medias.isEmpty())
                        ParseMediaUtils.loadImageRoundedCorner(context, holder.mImgIcon, medias.get(0), 2)
                }

                if (campain.state!=null && !campain.state.isNullOrEmpty()) {
                    status = campain.state!!
                }

                nbEngagement = (campain.nbComments ?: 0) + (campain.nbLikes ?: 0)
                nbReach = campain.nbFollowersReached ?: 0
            }

            // Maps the raw state string to a label and a colored background. "pre-approved",
            // "preapproved" and "waiting" all show "In Review". Any other value, including the
            // default "unknown", shows "Unknown". Unlike the titles, these labels are not
            // translated.
            when (status) {
                "start" -> {
                    holder.mTextState!!.text = "On Going"
                    holder.mTextState!!.setBackgroundResource(R.drawable.background_small_rounded_green)

                }
                "pause" -> {
                    holder.mTextState!!.text = "Paused"
                    holder.mTextState!!.setBackgroundResource(R.drawable.background_small_rounded_yellow)

                }

                "approved" -> {
                    holder.mTextState!!.text = "Approved"
                    holder.mTextState!!.setBackgroundResource(R.drawable.background_small_rounded_green)
                }

                "pre-approved" -> {
                    holder.mTextState!!.text = "In Review"
                    holder.mTextState!!.setBackgroundResource(R.drawable.background_small_rounded_blue)
                }
                "finish" -> {
                    holder.mTextState!!.text = "Ended"
                    holder.mTextState!!.setBackgroundResource(R.drawable.background_small_rounded_red)
                }
                "onhold" -> {
                    holder.mTextState!!.text = "On Hold"
                    holder.mTextState!!.setBackgroundResource(R.drawable.background_small_rounded_yellow)
                }
                "cancel" -> {
                    holder.mTextState!!.text = "Cancelled"
                    holder.mTextState!!.setBackgroundResource(R.drawable.background_small_rounded_pink)
                }
                "waiting" -> {
                    holder.mTextState!!.text = "In Review"
                    holder.mTextState!!.setBackgroundResource(R.drawable.background_small_rounded_blue)
                }
                "preapproved" -> {
                    holder.mTextState!!.text = "In Review"
                    holder.mTextState!!.setBackgroundResource(R.drawable.background_small_rounded_blue)
                }
                "completed" -> {
                    holder.mTextState!!.text = "Completed"
                    holder.mTextState!!.setBackgroundResource(R.drawable.background_small_rounded_blue)
                }
                else -> {
                    holder.mTextState!!.text = "Unknown"
                    holder.mTextState!!.setBackgroundResource(R.drawable.background_small_rounded_pink)
                }
            }

            // For example, 120 followers reached with untranslated labels gives "120 Audience
            // Reach".
            val reach_text = nbReach.toString() + " $txt_title_audience_reach"
            val engagement_text = "$nbEngagement $txt_title_engagements"

            // Use the campaign name as title when it has one
            if (!campaign.nameCampaign.isNullOrEmpty())
                // A non-empty nameCampaign replaces the type-and-offer text built above, so that
                // text shows only for unnamed campaigns.
                campaignText = campaign.nameCampaign!!

            holder.mTextTitle!!.text = campaignText
            holder.mTextViews!!.text = reach_text
            holder.mTextDate!!.text = txt_title_start_date
            holder.mTextLikes!!.text = engagement_text

            // A new listener is attached on every bind, so a tap on a recycled holder reports the
            // campaign bound to it now.
            holder.mButtonCell!!.setOnClickListener(OnButtonCampaignClickListener(campaign))


        } else if (getItemViewType(position) == TYPE_GROUPED) {

            var nbReach = 0

            val subCampaigns = campaign.subCampaigns

            // A recycled holder still shows the previous group's store count and name, which stay
            // empty here when this group has none.
            holder.mTextNbStores?.text = ""
            holder.mTextNameCampaign?.text = ""


            if (!subCampaigns.isNullOrEmpty()) {

                //Get overall campaign
                val overallCampaign = subCampaigns[0]

                // The store list comes only from the first sub-campaign; the later sub-campaigns
                // do not affect the count.
                val multiCampagnsInStore = overallCampaign.multiCampainsInStore

                // Set the number of stores affected
                if (!multiCampagnsInStore.isNullOrEmpty()) {
                    // Three stores in the list give "3 stores". When the list is null or empty
                    // this text stays empty.
                    val storeString = "${multiCampagnsInStore.size} stores"
                    holder.mTextNbStores?.text = storeString

                    // Adds nbViewsCampaign across the overall campaign's stores into nbReach and
                    // skips stores whose count is null.
                    for(campainStore in multiCampagnsInStore) {
                        if(campainStore.nbViewsCampaign != null)
                            nbReach += campainStore.nbViewsCampaign!!
                    }
                }
            }

            // Set the overall campaign name
            if (campaign.nameCampaign!=null && !campaign.nameCampaign.isNullOrEmpty()) {
                // Unlike the normal row there is no fallback title, so an unnamed group keeps the
                // empty text set above.
                holder.mTextNameCampaign?.text = campaign.nameCampaign
            }

            // Toggle the sub cells view and the chevron logic
            if (campaign.isExpanded == true) {
                // Only true expands, so a null isExpanded is shown as collapsed. showSubCampaigns
                // is called in both branches, so collapsing also removes child cells left from an
                // earlier bind of this holder.
                showSubCampaigns(true, campaign, holder)
                holder.mImgChevronSubCells?.rotation = 0f
                holder.mImgSeparator?.visibility = View.VISIBLE
                // The card background and the see-more text switch with the state so an open group
                // looks different; the chevron turns from -90 degrees when collapsed to 0 when
                // expanded.
                holder.mCardView?.setCardBackgroundColor(Color.parseColor("#E7E9ED"))
                holder.mTextSeeMore?.text = "Click to see less"
                if (AppCore.translationAPI != null) {
                    holder.mTextSeeMore?.text = AppCore.translationAPI!!.translate("Click to see less")
                }
            } else {
                // Passing false only empties the sub-cell container.
                showSubCampaigns(false, campaign, holder)
                holder.mImgChevronSubCells?.rotation = -90f
                holder.mImgSeparator?.visibility = View.GONE
                holder.mCardView?.setCardBackgroundColor(Color.parseColor("#ffffff"))
                holder.mTextSeeMore?.text = "Click to see more!"
                if (AppCore.translationAPI != null) {
                    holder.mTextSeeMore?.text = AppCore.translationAPI!!.translate("Click to see more!")
                }
            }

            // A tap on the group row toggles its expansion instead of calling the external
            // listener.
            holder.mButtonMultiCampaignCell!!.setOnClickListener(OnButtonMultiCampaignClickListener(campaign))


        }

    }

    /**
     * Rebuilds a grouped row's child cells from scratch. It always empties the container first.
     * When toShow is true, it inflates one item_campaigns view per sub-campaign, fills it by the
     * same rules as a normal row and appends it in list order. Views are not reused, so each
     * rebind of an expanded group inflates every child again. On a holder without a sub-cell
     * container, the null-safe calls add nothing.
     */
    fun showSubCampaigns(toShow: Boolean, campaign: Campaign, viewHolder: ViewHolder) {

        // Clearing first stops children from piling up when the same holder is rebound or reused
        // for another group.
        viewHolder.mLinearSubCells?.removeAllViews()

        if(toShow) {
            val subCampaigns = campaign.subCampaigns
            if (!subCampaigns.isNullOrEmpty()) {
                for (subCampaign in subCampaigns) {

                    var campaignText = ""
                    var nbReach = 0
                    var nbEngagement = 0
                    var status = "unknown"

                    var txt_title_audience_reach = "Audience Reach"
                    var txt_title_engagements = "Likes & Comments"
                    var txt_title_start_date = "Start date:"

                    // With a null root, the inflated view gets its layout params from addView on
                    // the LinearLayout below rather than from the layout root's attributes.
                    val view = LayoutInflater.from(context).inflate(R.layout.item_campaigns, null)
                    val mImgIcon: ImageView = view.findViewById(R.id.item_campaigns_img_picture)
                    val mImgChevron: ImageView = view.findViewById(R.id.item_campaigns_img_chevron)
                    val mTextTitle: TextView = view.findViewById(R.id.item_campaigns_text_title)
                    val mTextLikes: TextView = view.findViewById(R.id.item_campaigns_text_like)
                    val mTextViews: TextView = view.findViewById(R.id.item_campaigns_text_view)
                    val mTextDate: TextView = view.findViewById(R.id.item_campaigns_text_date)
                    val mButtonCell: Button = view.findViewById(R.id.item_campaigns_button_cell)
                    val mTextState: TextView = view.findViewById(R.id.item_campaigns_text_state)


                    Glide.with(context).clear(mImgIcon)

                    // Labels are reset and translated per child, because each one gets its own
                    // start date appended.
                    if (AppCore.translationAPI != null) {
                        txt_title_audience_reach = AppCore.translationAPI!!.translate("Audience Reach")
                        txt_title_engagements = AppCore.translationAPI!!.translate("Likes & Comments")
                        txt_title_start_date = AppCore.translationAPI!!.translate("Start date:")
                    }

                    // Test if it's an In store or online campaign
                    // //If it is an In Store Campaign
                    if (subCampaign.isInStore && subCampaign.campainInStore != null) {

                        // Same rules as a normal row: story or feed type, translated, then the
                        // offer title; the start date appended to the label; the cover or first
                        // media as icon; a non-empty state; and counts with nulls taken as zero.
                        val campain = subCampaign.campainInStore!!

                        if (campain.isStory) {
                            campaignText = "STORY"
                        } else if (campain.isFeed) {
                            campaignText = "FEED"
                        }

                        if (AppCore.translationAPI != null) {
                            campaignText = AppCore.translationAPI!!.translate(campaignText)
                        }

                        if (campain.offerDescription != null) {
                            val offer = campain.offerDescription

                            campaignText += " - ${offer!!.title}"
                        }

                        val date = campain.startedAt

                        if (date != null) {
                            txt_title_start_date += " ${DateUtils.getDateTimeToFormat(date, "EE dd MMMM yyyy")}"
                        }

                        if (campain.coverMedia != null) {
                            ParseMediaUtils.loadImageRoundedCorner(context, mImgIcon, campain.coverMedia, 2)
                        } else {
                            val medias = campain.medias
                            if (medias != null && !medias.isEmpty())
                                ParseMediaUtils.loadImageRoundedCorner(context, mImgIcon, medias.get(0), 2)
                        }


                        if (!campain.state.isNullOrEmpty()) {
                            status = campain.state!!
                        }

                        nbEngagement = (campain.nbComments ?: 0) + (campain.nbLikes ?: 0)
                        nbReach = campain.nbFollowersReached ?: 0
                    } else if (!subCampaign.isInStore && subCampaign.campainOnline != null) {

                        //If it is an Online Campaign
                        val campain = subCampaign.campainOnline!!

                        // Online counterpart of the in-store branch above; a child matching
                        // neither branch keeps an empty title, zero counts and an "unknown"
                        // status.
                        if (campain.isStory) {
                            campaignText = "STORY"
                        } else if (campain.isFeed) {
                            campaignText = "FEED"
                        }

                        if (AppCore.translationAPI != null) {
                            campaignText = AppCore.translationAPI!!.translate(campaignText)
                        }

                        if (campain.offerDescription != null) {
                            val offer = campain.offerDescription
                            campaignText += " - ${offer!!.title}"
                        }

                        val date = campain.startedAt
                        if (date != null) {
                            txt_title_start_date += " ${DateUtils.getDateTimeToFormat(date, "EE dd MMMM yyyy")}"
                        }

                        if (campain.coverMedia != null) {
                            ParseMediaUtils.loadImageRoundedCorner(context, mImgIcon, campain.coverMedia, 2)
                        } else {
                            val medias = campain.medias
                            if (medias != null && !medias.isEmpty())
                                ParseMediaUtils.loadImageRoundedCorner(context, mImgIcon, medias.get(0), 2)
                        }


                        if (!campain.state.isNullOrEmpty()) {
                            status = campain.state!!
                        }

                        nbEngagement = (campain.nbComments ?: 0) + (campain.nbLikes ?: 0)
                        nbReach = campain.nbFollowersReached ?: 0
                    }

                    // Set visible before the when, because its else branch and the overall check
                    // below may hide the badge again.
                    mTextState.visibility = View.VISIBLE

                    Log.d(TAG, "status = "+status)
                    // Same mapping as the normal row, except that an unrecognized status hides the
                    // badge instead of leaving "Unknown" on screen.
                    when (status) {
                        "start" -> {
                            mTextState.text = "On Going"
                            mTextState.setBackgroundResource(R.drawable.background_small_rounded_green)

                        }
                        "pause" -> {
                            mTextState.text = "Paused"
                            mTextState.setBackgroundResource(R.drawable.background_small_rounded_yellow)

                        }

                        "approved" -> {
                            mTextState.text = "Approved"
                            mTextState.setBackgroundResource(R.drawable.background_small_rounded_green)
                        }

                        "pre-approved" -> {
                            mTextState.text = "In Review"
                            mTextState.setBackgroundResource(R.drawable.background_small_rounded_blue)
                        }
                        "finish" -> {
                            mTextState.text = "Ended"
                            mTextState.setBackgroundResource(R.drawable.background_small_rounded_red)
                        }
                        "onhold" -> {
                            mTextState.text = "On Hold"
                            mTextState.setBackgroundResource(R.drawable.background_small_rounded_yellow)
                        }
                        "cancel" -> {
                            mTextState.text = "Cancelled"
                            mTextState.setBackgroundResource(R.drawable.background_small_rounded_pink)
                        }
                        "waiting" -> {
                            mTextState.text = "In Review"
                            mTextState.setBackgroundResource(R.drawable.background_small_rounded_blue)
                        }
                        "preapproved" -> {
                            mTextState.text = "In Review"
                            mTextState.setBackgroundResource(R.drawable.background_small_rounded_blue)
                        }
                        "completed" -> {
                            mTextState.text = "Completed"
                            mTextState.setBackgroundResource(R.drawable.background_small_rounded_blue)
                        }
                        else -> {
                            mTextState.text = "Unknown"
                            mTextState.setBackgroundResource(R.drawable.background_small_rounded_pink)
                            mTextState.visibility = View.GONE
                        }
                    }

                    val reach_text = nbReach.toString() + " $txt_title_audience_reach"
                    val engagement_text = "$nbEngagement $txt_title_engagements"

                    // The overall campaign gets a fixed title, a store campaign its first store's name
                    if (subCampaign.multiCampainsInStore != null && subCampaign.multiCampainsInStore!!.isNotEmpty()) {
                        // This runs after the status mapping, so the overall entry has no badge
                        // even for a recognized state; for example, an overall sub-campaign in
                        // state "start" shows no status.
                        mTextState.visibility = View.GONE
                        campaignText = "Campaign Overall"
                    } else if (subCampaign.campainInStore != null){
                        // The store name replaces the type-and-offer text only when the first
                        // store has a non-empty name; otherwise the text built above stays.
                        // nameCampaign is not used for child cells.
                        if (!subCampaign.campainInStore!!.stores.isNullOrEmpty()) {
                            if (!subCampaign.campainInStore!!.stores!![0].name.isNullOrEmpty()) {
                                campaignText = subCampaign.campainInStore!!.stores!![0].name!!
                            }
                        }
                    }
                    mTextTitle.text = campaignText
                    mTextViews.text = reach_text
                    mTextDate.text = txt_title_start_date
                    mTextLikes.text = engagement_text


                    // Child cell taps report the sub-campaign itself, not the group, to the
                    // external listener.
                    mButtonCell.setOnClickListener(OnButtonCampaignClickListener(subCampaign))

                    // Appended in sub-campaign order, so the cells appear in the same order as the
                    // list.
                    viewHolder.mLinearSubCells?.addView(view)
                }
            }

        }

    }

    // Helper method to update the campaigns list items
    fun updateListCampaigns(newCampaigns: MutableList<Campaign>) {
        // Replaces the contents of the list instance the adapter was built with, so a caller
        // holding that list sees the change. If newCampaigns is that same instance, clear empties
        // it before addAll and the adapter ends up with no items.
        items.clear()
        items.addAll(newCampaigns)
        // A full refresh with no diffing: every visible row is rebound, and expanded groups
        // rebuild their sub-cells.
        this.notifyDataSetChanged()
    }
    fun refreshCampaigns() {
        // Rebinds all rows from the current list, for callers that changed items or campaign
        // fields directly.
        this.notifyDataSetChanged()
    }

    /**
     * Holds one row's views. Only the fields for its itemType are looked up and the rest stay
     * null, so onBindViewHolder's !! on normal-row fields depends on the view type matching the
     * one used at creation.
     */
    inner class ViewHolder(val mView: View, val itemType: Int) : RecyclerView.ViewHolder(mView) {
        /**
         * Set on each bind to the campaign shown in this row.
         */
        var mItem : Campaign? = null
        var mImgIcon: ImageView? = null
        var mImgChevron: ImageView? = null
        var mTextTitle: TextView? = null
        var mTextLikes: TextView? = null
        var mTextViews: TextView? = null
        var mTextDate: TextView? = null
        var mButtonCell: Button? = null
        var mTextState: TextView? = null


        /**
         * Grouped-row views, non-null only when itemType is TYPE_GROUPED and the layout contains
         * the ids.
         */
        var mTextNameCampaign: TextView? = null
        var mLinearSubCells: LinearLayout? = null
        var mButtonMultiCampaignCell: Button? = null
        var mImgChevronSubCells: ImageView? = null
        var mTextNbStores: TextView? = null
        var mImgSeparator: ImageView? = null
        var mCardView: CardView? = null
        var mTextSeeMore: TextView? = null

        init {
            if (itemType == TYPE_NORMAL) {
                mImgIcon = mView.findViewById<ImageView>(R.id.item_campaigns_img_picture)
                mImgChevron = mView.findViewById<ImageView>(R.id.item_campaigns_img_chevron)
                mTextTitle = mView.findViewById<TextView>(R.id.item_campaigns_text_title)
                mTextLikes = mView.findViewById<TextView>(R.id.item_campaigns_text_like)
                mTextViews = mView.findViewById<TextView>(R.id.item_campaigns_text_view)
                mTextDate = mView.findViewById<TextView>(R.id.item_campaigns_text_date)
                mButtonCell = mView.findViewById<Button>(R.id.item_campaigns_button_cell)
                mTextState = mView.findViewById<TextView>(R.id.item_campaigns_text_state)
            } else if (itemType == TYPE_GROUPED) {
                mTextNameCampaign = mView.findViewById<TextView>(R.id.item_multi_campaigns_text_title)
                mLinearSubCells = mView.findViewById<LinearLayout>(R.id.item_multi_campaigns_layout_sub_cells)
                mButtonMultiCampaignCell = mView.findViewById<Button>(R.id.item_multi_campaigns_button_cell)
                mImgChevronSubCells = mView.findViewById<ImageView>(R.id.item_multi_campaigns_img_chevron)
                mTextNbStores = mView.findViewById<TextView>(R.id.item_multi_campaigns_text_stores)
                mImgSeparator = mView.findViewById<ImageView>(R.id.item_multi_campaigns_img_separator)
                mCardView = mView.findViewById<CardView>(R.id.item_multi_campaigns_cardview_main_cell)
                mTextSeeMore = mView.findViewById<TextView>(R.id.item_multi_campaigns_text_view)
            }
        }

        /**
         * Adds an empty quoted suffix to the default holder description.
         */
        override fun toString(): String {
            return super.toString() + " ''"
        }
    }

    /**
     * Captures the campaign at bind time and forwards it to the adapter-wide listener on each tap.
     */
    inner class OnButtonCampaignClickListener(item: Campaign) : View.OnClickListener {
        private val campaign: Campaign = item

        override fun onClick(v: View?) {
            listener.OnItemCampaignClicked(campaign)
        }
    }

    /**
     * Toggles the group's isExpanded flag, then rebinds every row; onBindViewHolder reads the new
     * flag to build or remove the sub-cells.
     */
    inner class OnButtonMultiCampaignClickListener(item: Campaign) : View.OnClickListener {
        private val campaign: Campaign = item

        override fun onClick(v: View?) {

            // A null flag is first set to false, so the first tap turns it to true and opens the
            // group.
            if (campaign.isExpanded == null)
                campaign.isExpanded = false

            campaign.isExpanded = !(campaign.isExpanded!!)

            // The whole list is refreshed, not just this row, so every other expanded group also
            // rebuilds its sub-cells.
            notifyDataSetChanged()
        }
    }

    /**
     * Implemented by the host and passed in as callBack; invoked for single rows and sub-campaign
     * cells, never for the group row itself.
     */
    interface OnCampaignClickListener {
        fun OnItemCampaignClicked(campaign: Campaign)
    }
}
