/*
 * Shows a list of Followers options as RecyclerView rows, each with a follower count and a dollar
 * offer value, and passes the tapped row's Followers to the OnItemFollowersClickListener given to
 * the constructor. The adapter keeps the caller's mutable list and reads it on every bind.
 * updateListFollowers replaces that list's contents and redraws every row. Each bind creates a new
 * click listener that holds that row's item, so a recycled view reports the item it now shows.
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
import io.jalvibex.proximity.model.Followers

class NumberOfFollowersListingAdapter(
    val ctx: Context,
    rcmd: Int,
    val items: MutableList<Followers>,
    val callBack: OnItemFollowersClickListener
) :
        RecyclerView.Adapter<NumberOfFollowersListingAdapter.ViewHolder>() {
    val TAG = "NBFollowAdapter"

    val listener: OnItemFollowersClickListener = callBack
    val context: Context = ctx
    /**
     * The follower count to mark, compared by equality with each item's followers when a row is
     * bound.
     */
    val recommended = rcmd

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_number_of_followers, parent, false)
        return ViewHolder(view)

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val followers = items[position]
        holder.mItem = followers

        // The plain count is set first so that a recycled row that was marked before loses its
        // asterisk. For example, with recommended 500, an item of 500 shows "500 *" and an item of
        // 1000 shows "1000".
        holder.mTextTitle.text = followers.followers.toString()
        // The recommended follower count is marked with an asterisk
        if(followers.followers == recommended){
            holder.mTextTitle.text = "${followers.followers} *"
        }
        // The value appears in its toString form after a dollar sign, with no other formatting.
        holder.mTextValue.text = "$" +followers.offerValue.toString()
        // This replaces the listener from the view's earlier binding.
        holder.mButtonCell.setOnClickListener(OnFollowersClickListener(followers))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun updateListFollowers(newFollowers: List<Followers>) {
        // This clears and refills the list passed to the constructor, so the caller's list changes
        // too. notifyDataSetChanged then rebinds all visible rows.
        items.clear()
        items.addAll(newFollowers)
        notifyDataSetChanged()
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {

        val mTextTitle: TextView = mView.findViewById(R.id.item_number_of_followers_text)
        val mTextValue: TextView = mView.findViewById(R.id.item_number_of_followers_value_text)
        var mItem: Followers? = null
        val mButtonCell:Button = mView.findViewById(R.id.item_number_of_followers_button)

        override fun toString(): String {
            return super.toString() + " ''"
        }
    }

    //region click listeners

    inner class OnFollowersClickListener(private val followers: Followers) : View.OnClickListener {
        override fun onClick(view: View?) {
            listener.OnItemNumberFollowersClicked(followers)
        }

    }

    //endregion

    //region Interfaces
    interface OnItemFollowersClickListener {
        fun OnItemNumberFollowersClicked(followers: Followers)
    }


    //endregion
}
