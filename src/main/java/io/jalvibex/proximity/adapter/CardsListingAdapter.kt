/*
 * Lists payment cards by their last digits, marks the one equal to currentSelectedCard with a
 * check icon, and forwards taps to an OnItemCardClickListener. A tap does not change the selection
 * itself. The caller sets it through updateSelectedCard, which rebinds all rows so the check
 * moves. updateListCards replaces the list and rebinds all rows in the same way.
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
import io.jalvibex.proximity.model.Card

class CardsListingAdapter(
    val ctx: Context, val items: MutableList<Card>, val callBack: OnItemCardClickListener
) : RecyclerView.Adapter<CardsListingAdapter.ViewHolder>() {


    val TAG = "ODAdapter"
    val listener = callBack
    val context = ctx
    var currentSelectedCard: Card? = null




    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): CardsListingAdapter.ViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_payment_card, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: CardsListingAdapter.ViewHolder, position: Int) {
        val card = items[position]
        holder.mItem = card
        // Hidden on every bind so a recycled row does not keep a check from an earlier card; it is
        // shown only when this card matches the selection.
        holder.mImgCheck.visibility = View.INVISIBLE

        holder.mTextLast4.text = card.last
        currentSelectedCard?.let {
            // Matching uses ==, so it follows Card's equals; with no selection, no row is checked.
            if (it == card) {
                holder.mImgCheck.visibility = View.VISIBLE
            }
        }

        holder.mButtonCell.setOnClickListener(OnCardClickListener(card))


    }

    /**
     * Captures the card bound at this time, and each bind attaches a new instance, so a recycled
     * row reports its current card.
     */
    inner class OnCardClickListener(item: Card) :
        View.OnClickListener {


        private var card: Card? = null

        init {
            card = item
        }

        override fun onClick(view: View?) {
            listener?.OnItemCardClicked(card!!)
        }
    }


    fun updateListCards(newCards: MutableList<Card>) {
        items.clear()
        items.addAll(newCards)
        notifyDataSetChanged()
    }

    fun updateSelectedCard(selectedCard: Card) {
        currentSelectedCard = selectedCard
        notifyDataSetChanged()
    }

    inner class ViewHolder(val mView: View) :
        RecyclerView.ViewHolder(mView) {


        val mTextLast4: TextView = itemView.findViewById(R.id.item_payment_card_text_last_four)
        val mButtonCell: Button = itemView.findViewById(R.id.item_payment_card_button)
        val mImgCheck: ImageView = itemView.findViewById(R.id.item_payment_card_img_check)

        var mItem: Card? = null

        override fun toString(): String {
            return super.toString() + " ''"
        }
    }


    interface OnItemCardClickListener {
        fun OnItemCardClicked(card: Card)
    }
}
