/*
 * Lists Google Places autocomplete predictions, one row per prediction, showing its primary and
 * secondary text. The owning screen passes each new result set to updateListPredictions. That call
 * swaps the contents of the list given to the constructor and redraws every row. A tap on a row's
 * button sends that row's prediction to the OnPredictionsClickListener.
 */
package io.jalvibex.proximity.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.libraries.places.api.model.AutocompletePrediction

import io.jalvibex.proximity.R

class SearchListingAdapter(val ctx: Context, val items: MutableList<AutocompletePrediction>, val callBack: OnPredictionsClickListener) : RecyclerView.Adapter<SearchListingAdapter.ViewHolder>() {

    val TAG = "SearchListAdapter"

    val listener: OnPredictionsClickListener
    val context: Context


    init {
        listener = callBack
        context = ctx
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_predictions_search, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val prediction = items[position]
        holder.mItem = prediction
        // The style argument of getPrimaryText and getSecondaryText is null, so the matched part
        // gets no highlight span, and toString turns the result into plain text.
        holder.mTextPrimary.text = prediction.getPrimaryText(null).toString()
        holder.mTextSecondary.text = prediction.getSecondaryText(null).toString()
        // A fresh listener is set on each bind, so a recycled row reports the prediction it
        // currently shows.
        holder.mButtonCell.setOnClickListener(OnSearchPredictionsClickListener(prediction))
    }

    /**
     * Clears and refills the constructor's list, which the caller also holds. An empty argument
     * leaves no rows.
     */
    fun updateListPredictions(newPredictions: List<AutocompletePrediction>) {
        items.clear()
        items.addAll(newPredictions)
        this.notifyDataSetChanged()
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mTextPrimary: TextView = mView.findViewById(R.id.item_predictions_search_text_primary)
        val mTextSecondary: TextView = mView.findViewById(R.id.item_predictions_search_text_secondary)
        val mButtonCell: Button = mView.findViewById(R.id.item_predictions_search_button)

        var mItem: AutocompletePrediction? = null

        override fun toString(): String {
            return super.toString() + " ''"
        }
    }

    inner class OnSearchPredictionsClickListener(item: AutocompletePrediction) : View.OnClickListener {
        private val prediction = item
        override fun onClick(v: View?) {
            listener.OnItemSearchClicked(prediction)
        }
    }

    interface OnPredictionsClickListener {
        fun OnItemSearchClicked(prediction: AutocompletePrediction)
    }
}
