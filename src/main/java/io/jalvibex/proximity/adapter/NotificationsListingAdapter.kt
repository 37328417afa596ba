/*
 * Lists notifications in a RecyclerView. Each row shows the title, the content and the time since
 * createdAt, as formatted by DateUtils.getTimePastAsString. The row's button reports its
 * Notification to the OnNotificationClickListener. updateListNotifications clears and refills the
 * list passed to the constructor, then redraws all rows.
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
import io.jalvibex.proximity.model.Notification
import io.jalvibex.proximity.utils.DateUtils

class NotificationsListingAdapter(
    val ctx:Context,
    val items: MutableList<Notification>,
    val callBack: OnNotificationClickListener
) : RecyclerView.Adapter<NotificationsListingAdapter.ViewHolder>() {
    val TAG = "NotificationsAdapter"
    val listener = callBack
    val context = ctx
    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent : ViewGroup, viewType: Int): ViewHolder
    {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_notifications, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]

        holder.mItem = item

        // The relative time is computed during binding, so the text changes only when the row
        // binds again.
        val dateForDisplay = DateUtils.getTimePastAsString(item.createdAt)

        holder.mTextTitle.setText(item.title)
        holder.mTextMessage.setText(item.content)
        holder.mTextDate.setText(dateForDisplay)

        // A new listener is made on each bind and captures this item, so a recycled row reports
        // the notification it currently shows.
        holder.mButtonCell.setOnClickListener(OnNotifClickListener(item))
    }

    /**
     * This changes the list instance given to the constructor, so other holders of that list see
     * the change.
     */
    fun updateListNotifications(newNotifications: List<Notification>) {
        items.clear()
        items.addAll(newNotifications)
        notifyDataSetChanged()
    }

   /**
    * The view lookups run once per inflated row and are reused on each bind.
    */
   inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView)
    {
        val mTextTitle: TextView = mView.findViewById(R.id.row_notification_text_title)
        val mButtonCell: Button = mView.findViewById(R.id.row_notification_button)
        val mTextMessage: TextView = mView.findViewById(R.id.row_notification_text_message)
        val mTextDate: TextView  = mView.findViewById(R.id.row_notification_text_date)
        var mItem:Notification? = null

        override fun toString(): String {
            return super.toString() + " ''"
        }
    }

    inner class OnNotifClickListener(item:Notification) : View.OnClickListener {
        private val notif = item
        override fun onClick(view:View?){
            listener.onItemNotificationClicked(notif)
        }
    }

    interface OnNotificationClickListener {
        fun onItemNotificationClicked(notif:Notification)
    }
}
