/*
 * Lists Offer titles in a RecyclerView and hands the Offer of a tapped row to the
 * OnItemOfferDescriptionClickListener given to the constructor. Rows read the caller's mutable
 * list at bind time. updateListOffers swaps that list's contents and redraws every row. Each bind
 * sets the title color from the offer's highlight, or from the dark text color when there is none.
 * It also attaches a new click listener that holds that offer.
 */
package io.jalvibex.proximity.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import io.jalvibex.proximity.R
import io.jalvibex.proximity.model.Offer

class OfferDescriptionListingAdapter(
    val ctx: Context,
    val items: MutableList<Offer>,
    val callBack: OnItemOfferDescriptionClickListener
) :
        RecyclerView.Adapter<OfferDescriptionListingAdapter.ViewHolder>() {
    val TAG = "ODAdapter"

    val listener: OnItemOfferDescriptionClickListener = callBack
    val context: Context = ctx

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_offer_description, parent, false)
        return ViewHolder(view)

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val offer = items[position]
        holder.mItem = offer

        holder.mTextTitle.text = offer.title
        // The highlight, when present, is a color string for the title; without one the title has
        // the layout's color again, which a recycled row may have lost.
        holder.mTextTitle.setTextColor(ContextCompat.getColor(context, R.color.text_dark))
        // A null or empty highlight keeps the default color. Color.parseColor accepts forms such
        // as "#RRGGBB" and "#AARRGGBB" and throws IllegalArgumentException on a string it can't
        // read, and that exception propagates out of onBindViewHolder.
        offer.highlight?.let{
            if(it.isNotEmpty()) {
                // For example, a highlight of "#FF0000" draws the title in red.
                holder.mTextTitle.setTextColor(Color.parseColor(it))
            }
        }

        // Binding a new listener each time means a recycled row's button reports the offer it
        // currently shows.
        holder.mButtonCell.setOnClickListener(OnOfferClickListener(offer))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun updateListOffers(newOffers: List<Offer>) {
        // The list given to the constructor is emptied and refilled, so the caller sees the same
        // contents. Every row is then rebound.
        items.clear()
        items.addAll(newOffers)
        notifyDataSetChanged()
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {

        val mTextTitle: TextView = mView.findViewById(R.id.item_offer_description_text)
        var mItem: Offer? = null
        val mButtonCell: Button = mView.findViewById(R.id.item_offer_description_button)

        override fun toString(): String {
            return super.toString() + " ''"
        }
    }

    //region click listeners

    inner class OnOfferClickListener(private val offer: Offer) : View.OnClickListener {
        override fun onClick(view: View?) {
            listener.OnItemOfferDescriptionClicked(offer)
        }

    }

    //endregion

    //region Interfaces
    interface OnItemOfferDescriptionClickListener {
        fun OnItemOfferDescriptionClicked(offer: Offer)
    }


    //endregion
}
