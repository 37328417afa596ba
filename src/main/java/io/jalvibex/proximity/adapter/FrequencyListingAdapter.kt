/*
 * Shows frequency strings in a RecyclerView, one row each, and hands the tapped string to the
 * callback passed at construction. Rows are inflated in onCreateViewHolder and filled in
 * onBindViewHolder, where the text shown is the string translated through AppCore.translationAPI
 * while clicks report the raw string. updateListFrequencies changes the caller's own list in
 * place, because the adapter keeps that list rather than a copy, then rebinds all rows.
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
import io.jalvibex.proximity.core.AppCore

class FrequencyListingAdapter(
    val ctx: Context,
    items: MutableList<String>,
    val callBack: OnItemFrequencyClickListener
) : RecyclerView.Adapter<FrequencyListingAdapter.ViewHolder>() {

    val TAG = "FrequencyAdapter"
    val listener = callBack
    val items = items
    val context = ctx

    interface OnItemFrequencyClickListener {
        fun OnItemFrequencyClicked(frequency: String)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_frequency, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.mItem = item
        // This throws if AppCore.translationAPI is still null when a row binds, so it must be set
        // before the list is shown. mItem keeps the untranslated string.
        holder.mTextTitle.setText(AppCore.translationAPI!!.translate(item))
        holder.mButtonCell.setOnClickListener(OnFrequencyClickListener(item))
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        var mItem: String? = null
        val mTextTitle: TextView = mView.findViewById(R.id.item_frequency_text)
        val mButtonCell: Button = mView.findViewById(R.id.item_frequency_button)

        override fun toString(): String {
            return super.toString() + " ''"
        }
    }

    inner class OnFrequencyClickListener(item: String) : View.OnClickListener {
        private val frequency = item
        override fun onClick(v: View?) {
            listener?.OnItemFrequencyClicked(frequency)
        }
    }

    fun updateListFrequencies(newFrequencies: List<String>) {
        items.clear()
        items.addAll(newFrequencies)
        this.notifyDataSetChanged()
    }
}
