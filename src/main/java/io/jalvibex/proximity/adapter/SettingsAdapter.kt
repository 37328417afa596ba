/*
 * Shows the settings menu as rows, each with a title, an icon on a colored rounded background and
 * a chevron. Each title is first set from the Setting, then passed with the setting's tag to
 * AppCore.translationAPI when that is present. The screen replaces the rows through
 * updateListSettings, or calls refreshSettings to bind the same rows again. Taps go to the
 * OnItemSettingClickListener with the tapped Setting.
 */
package io.jalvibex.proximity.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.jalvibex.proximity.R
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.Setting

class SettingsAdapter(val ctx: Context, val items: MutableList<Setting>, val callBack: OnItemSettingClickListener) : androidx.recyclerview.widget.RecyclerView.Adapter<SettingsAdapter.ViewHolder>() {

    val TAG = "SettingsAdapter"

    val listener: OnItemSettingClickListener
    val context: Context

    init {
        listener = callBack
        context = ctx
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingsAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_settings, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val setting = items[position]
        holder.mItem = setting
        holder.mTextTitle.text = setting.title
        // Runs after the plain title is set, so the Setting's own title stays when translationAPI
        // is null and the call is skipped.
        AppCore.translationAPI?.translateTextView(holder.mTextTitle, setting.tag)
        holder.mImgIcon.setImageResource(setting.icon)
        // Maps the setting's color resource to the rounded drawable of the same color. Only these
        // six colors pick a background; for any other value this step does nothing.
        when (setting.color) {
            R.color.blue_dark -> holder.mImgIcon.setBackgroundResource(R.drawable.background_small_rounded_blue_dark)
            R.color.grey_dark -> holder.mImgIcon.setBackgroundResource(R.drawable.background_small_rounded_grey_dark)
            R.color.orange_dark -> holder.mImgIcon.setBackgroundResource(R.drawable.background_small_rounded_orange_dark)
            R.color.orange_light -> holder.mImgIcon.setBackgroundResource(R.drawable.background_small_rounded_orange_light)
            R.color.pink -> holder.mImgIcon.setBackgroundResource(R.drawable.background_small_rounded_pink)
            R.color.red -> holder.mImgIcon.setBackgroundResource(R.drawable.background_small_rounded_red)
        }
        // Only a destination equal to "rate" hides the chevron. Both branches set the visibility
        // because a recycled row may still have the other state.
        if (setting.destination.equals("rate")) {
            // Hide
            holder.mImgChevron.visibility = View.GONE
        } else {
            holder.mImgChevron.visibility = View.VISIBLE
        }
        holder.mButtonCell.setOnClickListener(OnSettingClickListener(setting))
    }

    /**
     * Replaces every row with newSettings by clearing and refilling the constructor's list.
     */
    fun updateListSettings(newSettings: MutableList<Setting>) {
        items.clear()
        items.addAll(newSettings)
        this.notifyDataSetChanged()
    }

    /**
     * Keeps the list as it is but binds every row again, so each title goes through the
     * translation step once more.
     */
    fun refreshSettings() {
        Log.d(TAG, "refreshSettings()")
        this.notifyDataSetChanged()
    }

    inner class ViewHolder(val mView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(mView) {
        val mImgIcon: ImageView = mView.findViewById(R.id.item_setting_img_icon)
        val mImgChevron: ImageView = mView.findViewById(R.id.item_setting_img_chevron)
        val mTextTitle: TextView = mView.findViewById(R.id.item_setting_text_title)
        val mButtonCell: Button = mView.findViewById(R.id.item_setting_button_cell)

        var mItem: Setting? = null

        override fun toString(): String {
            return super.toString() + " ''"
        }
    }

    /**
     * Holds the Setting from the bind that created it, so the callback gets the item the row
     * currently shows.
     */
    inner class OnSettingClickListener(item: Setting) : View.OnClickListener {
        private val setting = item
        override fun onClick(v: View?) {
            listener.OnItemSettingClicked(setting)
        }
    }

    interface OnItemSettingClickListener {
        fun OnItemSettingClicked(setting: Setting)
    }
}
