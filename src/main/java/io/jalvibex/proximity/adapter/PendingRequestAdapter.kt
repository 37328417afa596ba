/*
 * Shows pending CampaignRedeemed requests as RecyclerView rows, each titled from its online
 * campaign and its influencer. A tapped row's item goes to the OnPendingRequestClickListener given
 * to the constructor. Both buttons in a row lead to the same callback with the same item. The
 * adapter reads the caller's mutable list on every bind, and updateListPendingRequests replaces
 * that list's contents and redraws every row.
 */
package io.jalvibex.proximity.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.jalvibex.proximity.R
import io.jalvibex.proximity.model.CampaignRedeemed

class PendingRequestAdapter(
    val ctx: Context,
    val items: MutableList<CampaignRedeemed>,
    val callBack: OnPendingRequestClickListener
) :
        RecyclerView.Adapter<PendingRequestAdapter.ViewHolder>() {
    val TAG = "PendingRequestAdapter"

    val listener: OnPendingRequestClickListener = callBack
    val context: Context = ctx

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_pending_request, parent, false)
        return ViewHolder(view)

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val campaignRedeemed = items[position]
        holder.mItem = campaignRedeemed

        // Title is "<campaign> : <first name> <last initial>."
        var campaignInfo = ""

        // Either part of the title may be missing. With no campaign, the title is only the name.
        // With no influencer, it is only the campaign title. With neither, the row shows an empty
        // string.
        if (campaignRedeemed.campaignOnline != null) {
            campaignInfo += campaignRedeemed.campaignOnline!!.title
        }
        if(campaignRedeemed.influencer != null) {
            // The separator is added only after a non-blank campaign title, so the title never
            // starts with " : ".
            if (campaignInfo.isNotBlank()) {
                campaignInfo += " : "
            }
            // The initial of the last name is added only when it has one, e.g. just "Jane".
            campaignInfo += (campaignRedeemed.influencer!!.firstName + " " + (campaignRedeemed.influencer!!.lastName.firstOrNull()?.let { "$it." } ?: "")).trim()
        }
        holder.mTextTitle.text = campaignInfo

        // Each button gets its own listener object, and both hold this row's item. Each replaces
        // the listener from the view's earlier binding.
        holder.mButtonCell.setOnClickListener(OnRequestPendingClickListener(campaignRedeemed))
        holder.mButtonClick.setOnClickListener(OnRequestPendingClickListener(campaignRedeemed))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun updateListPendingRequests(newPendingRequest: List<CampaignRedeemed>) {
        // This clears and refills the constructor's list, which the caller shares.
        // notifyDataSetChanged then rebinds every visible row.
        items.clear()
        items.addAll(newPendingRequest)
        notifyDataSetChanged()
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {

        val mTextTitle: TextView = mView.findViewById(R.id.row_pending_request_text)
        var mItem: CampaignRedeemed? = null
        val mButtonCell: Button = mView.findViewById(R.id.row_pending_request_button)
        val mButtonClick: Button = mView.findViewById(R.id.row_pending_request_button_click)

        override fun toString(): String {
            return super.toString() + " ''"
        }
    }

    //region click listeners

    inner class OnRequestPendingClickListener(private val campaignRedeemed: CampaignRedeemed) : View.OnClickListener {
        override fun onClick(view: View?) {
            listener.OnCampaignRedeemedClicked(campaignRedeemed)
        }

    }

    //endregion

    //region Interfaces
    interface OnPendingRequestClickListener {
        fun OnCampaignRedeemedClicked(campaignRedeemed: CampaignRedeemed)
    }


    //endregion
}
