/*
 * Shows FAQ entries in a RecyclerView, one row per entry displaying its title, and forwards the
 * tapped entry to the callback passed at construction. onCreateViewHolder inflates a row and
 * ViewHolder caches its views, then onBindViewHolder fills in the title and attaches a listener
 * bound to that entry. The adapter holds the caller's mutable list itself rather than a copy, so
 * updateListFAQs changes that same list before asking for a redraw.
 */
package io.jalvibex.proximity.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.jalvibex.proximity.R
import io.jalvibex.proximity.model.FAQ

class FAQListingAdapter(
    val ctx: Context,
    items: MutableList<FAQ>,
    val callBack: OnItemFAQClickListener
) : RecyclerView.Adapter<FAQListingAdapter.ViewHolder>() {

    val TAG = "FAQsAdapter"
    val listener = callBack
    val items = items
    val context = ctx

    interface OnItemFAQClickListener {
        fun OnItemFAQClicked(faq: FAQ)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_faq, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.mItem = item
        holder.mTextTitle.setText(item.title)
        // A new listener is made on every bind so that a recycled row reports the FAQ it shows
        // now, not the one it showed before.
        holder.mButtonCell.setOnClickListener(OnFAQClickListener(item))
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        var mItem: FAQ? = null
        val mTextTitle: TextView = mView.findViewById(R.id.row_faq_text)
        val mButtonCell: Button = mView.findViewById(R.id.row_faq_button)
        val mImgArrow: ImageView = mView.findViewById(R.id.row_faq_img_arrow)

        override fun toString(): String {
            return super.toString() + " ''"
        }
    }

    inner class OnFAQClickListener(item: FAQ) : View.OnClickListener {
        private val faq = item
        override fun onClick(v: View?) {
            listener?.OnItemFAQClicked(faq)
        }
    }

    fun updateListFAQs(newFAQs: List<FAQ>) {
        items.clear()
        items.addAll(newFAQs)
        // No per-item changes are computed, so every visible row is rebound.
        this.notifyDataSetChanged()
    }
}
