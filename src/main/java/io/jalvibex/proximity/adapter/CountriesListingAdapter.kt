/*
 * Lists countries by name in RecyclerView rows and hands the tapped Country to a listener supplied
 * by the caller. Rows reuse the offer-description item layout: its text view shows the name, and
 * its button gets a click listener, created on each bind, that captures the bound country.
 * updateListCountries replaces the list contents in place and rebinds every row.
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
import io.jalvibex.proximity.model.Country

class CountriesListingAdapter(
    val ctx: Context,
    val items: MutableList<Country>,
    val callBack: OnItemCountryClickListener
) :
    RecyclerView.Adapter<CountriesListingAdapter.ViewHolder>() {
    val TAG = "CountriesAdapter"
    val listener: OnItemCountryClickListener
    val context: Context
    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.item_offer_description,
            parent, false
        )
        return ViewHolder(view)
    }

    /**
     * Each bind overwrites both the text and the click listener, so a recycled row keeps nothing
     * from the country it showed before.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val currentItem = items[position]
        holder.mItem = currentItem
        holder.mTextTitle.text = currentItem.name
        holder.mButtonCell.setOnClickListener(OnCountryClickListener(currentItem))
    }

    /**
     * Mutates the list object passed in at construction, so other holders of that reference see
     * the new contents, then refreshes every row.
     */
    fun updateListCountries(newCountries: MutableList<Country>) {
        items.clear()
        items.addAll(newCountries)
        notifyDataSetChanged()
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(
        mView
    ) {
        val mTextTitle: TextView = mView.findViewById(R.id.item_offer_description_text)
        val mButtonCell: Button = mView.findViewById(R.id.item_offer_description_button)
        var mItem: Country? = null
        override fun toString(): String {
            return super.toString() + " ''"
        }
    }

    /**
     * Captures the country at bind time and forwards it through the outer adapter's listener,
     * which is why the class is inner.
     */
    inner class OnCountryClickListener(item: Country) :
        View.OnClickListener {
        private val country: Country
        override fun onClick(v: View?) {
            listener.OnItemCountryClicked(country)
        }

        init {
            country = item
        }
    }

    interface OnItemCountryClickListener {
        fun OnItemCountryClicked(country: Country)
    }

    /**
     * Assigns the listener and context properties, which are declared without initializers, from
     * the constructor parameters.
     */
    init {
        listener = callBack
        context = ctx
    }
}
