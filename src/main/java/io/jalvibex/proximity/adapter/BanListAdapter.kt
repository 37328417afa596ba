/*
 * Shows each banned-influencer entry as a row with a short name, the Instagram username, a profile
 * picture and a switch, and reports switch changes to a BanListInteractionListener. Rows are
 * recycled, so onBindViewHolder resets the texts, tint and image and detaches the old switch
 * listener before it sets the switch from the entry's isBanned. It then attaches a new
 * OnCheckedChangeListener bound to that entry. The list is replaced only through updateBanList,
 * which copies the new entries into items and rebinds all rows.
 */
package io.jalvibex.proximity.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.switchmaterial.SwitchMaterial
import io.jalvibex.proximity.R
import io.jalvibex.proximity.model.BanEntry
import io.jalvibex.proximity.utils.parse.ParseMediaUtils
import java.util.Locale

// adapter to handle the list of the banned influencer (user blocked influencers)
class BanListAdapter(
    val ctx: Context, val items: MutableList<BanEntry>, val callBack: BanListInteractionListener
) : RecyclerView.Adapter<BanListAdapter.ViewHolder>() {


    val TAG = "BanListAdapter"
    val listener = callBack
    val context = ctx




    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BanListAdapter.ViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_ban_entry, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: BanListAdapter.ViewHolder, position: Int) {
        val entry = items[position]
        holder.mItem = entry
        holder.mImgBan.visibility = View.VISIBLE


        // Cleared first so a recycled row never keeps the previous entry's name or username when
        // this entry has none.
        holder.mTextNameInfluencer.text = ""
        holder.mTextInstagramID.text = ""


        // The username is shown only when it is present and non-empty; null or "" leaves the
        // cleared text.
        if (entry.influencer?.instagramUserName?.let { it.isNotEmpty() } == true) {
            holder.mTextInstagramID.text = entry.influencer?.instagramUserName ?: ""
        }

        val firstName: String = entry.influencer?.firstName ?: ""
        // The last name is cut to its first letter plus a period and uppercased, e.g. firstName
        // "Jane" and lastName "doe" give "D.", and the row reads "Jane D.".
        var lastName: String = entry.influencer?.lastName ?: ""
        if (lastName.length > 0) {
            lastName = lastName.substring(0, 1) + "."
        }
        lastName = lastName.uppercase(Locale.getDefault())

        // trim drops the joining space when a part is missing: no last name gives "Jane", and no
        // first or last name gives an empty name.
        val nameInfluencer: String = (firstName + " " + lastName).trim()
        holder.mTextNameInfluencer.text = nameInfluencer

        // detach the listener of a recycled row so setting the state doesn't report it for the previous entry
        holder.mSwitchBan.setOnCheckedChangeListener(null)

        // Banned rows get the strong tint at full opacity and unbanned rows the grey tint at half
        // opacity, the same pair that onCheckedChanged applies.
        if (entry.isBanned) {
            holder.mSwitchBan.isChecked = true
            holder.mImgBan.setColorFilter(Color.parseColor("#e74c3c"))
            holder.mImgBan.alpha = 1.0f

        } else {
            holder.mSwitchBan.isChecked = false
            holder.mImgBan.setColorFilter(Color.parseColor("#9e9e9e"))
            holder.mImgBan.alpha = 0.5f
        }

        // The profile image is loaded only when the influencer has a picture. Clearing first cancels
        // any pending load into this recycled row and drops the previous influencer's picture.
        Glide.with(context).clear(holder.mImgProfile)
        entry.influencer?.picture?.let {

            ParseMediaUtils.loadImageCircle(
                context,
                holder.mImgProfile, entry.influencer?.picture, 2
            )
        }



        holder.mSwitchBan.setOnCheckedChangeListener(OnCheckedChangeListener(entry, holder))


    }

    /**
     * Keeps the entry and holder from one bind, and each bind attaches a new instance, so a
     * recycled row reports its current entry.
     */
    inner class OnCheckedChangeListener(
        item: BanEntry,
        viewHolder: ViewHolder
    ) :
        CompoundButton.OnCheckedChangeListener{


        private var entry: BanEntry? = null
        private var holder: ViewHolder? = null

        init {
            entry = item
            holder = viewHolder
        }

        /**
         * Retints the ban icon right away to match the new switch state, then passes the entry and
         * state to the listener. The entry's isBanned is left unchanged here, and the caller
         * learns the new state only through the callback.
         */
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {

            if (isChecked){
                holder?.mImgBan?.setColorFilter(Color.parseColor("#e74c3c"))
                holder?.mImgBan?.alpha = 1.0F
            }
            else{
                holder?.mImgBan?.setColorFilter(Color.parseColor("#9e9e9e"))
                holder?.mImgBan?.alpha = 0.5f
            }

            listener?.onBanEntryStatusChanged(entry = entry!!, isBanned = isChecked)
        }
    }


    fun updateBanList(newBanList: MutableList<BanEntry>) {
        items.clear()
        items.addAll(newBanList)
        notifyDataSetChanged()
    }



    inner class ViewHolder(val mView: View) :
        RecyclerView.ViewHolder(mView) {

        val mTextNameInfluencer: TextView = itemView.findViewById(R.id.row_ban_entry_text_name_profile)
        val mTextInstagramID: TextView = itemView.findViewById(R.id.row_ban_entry_text_instagram_id)
        val mImgProfile: ImageView = itemView.findViewById(R.id.row_ban_entry_img_profile)
        val mSwitchBan: SwitchMaterial = itemView.findViewById(R.id.row_ban_entry_switch_is_banned)
        val mImgBan: ImageView = itemView.findViewById(R.id.row_ban_entry_img_banned)



        var mItem: BanEntry? = null



        override fun toString(): String {
            return super.toString() + " ''"
        }
    }


    /**
     * Called for switch changes made while a listener is attached, which here means user toggles,
     * since binding sets isChecked with the listener removed.
     */
    interface BanListInteractionListener {
        fun onBanEntryStatusChanged(entry: BanEntry, isBanned: Boolean)
    }
}
