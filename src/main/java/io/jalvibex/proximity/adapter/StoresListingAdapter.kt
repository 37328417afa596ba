/*
 * Shows stores as rows like StoresAdapter does, and also lets the user pick several of them.
 * selectedPosition holds the adapter positions toggled by taps. A check icon marks each selected
 * row. getStoresSelected maps those positions back to stores. A tap first toggles the row's
 * selection and only then calls the listener, so the listener already sees the new selection.
 * Every change to the list or to the selection redraws all rows. Because of that redraw, positions
 * captured at bind time stay current.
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

import com.bumptech.glide.Glide
import com.parse.GetCallback
import com.parse.ParseException

import io.jalvibex.proximity.R
import io.jalvibex.proximity.model.Address
import io.jalvibex.proximity.model.Store
import io.jalvibex.proximity.utils.parse.ParseMediaUtils

class StoresListingAdapter(
        val ctx: Context,
        val items: MutableList<Store>,
        val callBack: OnItemStoreListingClickListener
) : RecyclerView.Adapter<StoresListingAdapter.ViewHolder>() {

    val TAG = StoresListingAdapter::class.java.simpleName
    /**
     * Holds positions, not stores, in the order they were tapped. The toggle checks contains
     * before adding, so a position is held at most once.
     */
    var selectedPosition: MutableList<Int> = mutableListOf()
    val listener: OnItemStoreListingClickListener = callBack
    val context: Context? = ctx

    interface OnItemStoreListingClickListener {
        fun OnItemStoreClicked(store: Store, position: Int)
    }

    override fun getItemCount(): Int = this.items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_stores_listing, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val store = items[position]

        holder.mItem = store
        holder.mTextTitle.text = store.name
        holder.mTextAddress.text = "--"
        holder.mTextCountry.text = "--"

        // A recycled holder may show another store by the time the answer comes; it is written
        // only while the holder still shows this store.
        store.address?.fetchIfNeededInBackground(GetCallback { finalAddress: Address, e: ParseException? ->
            if (e == null && holder.mItem == store) {
                val street: String? = if (finalAddress.street.isNullOrEmpty()) "" else finalAddress.street
                var cityPoCo: String = ""
                cityPoCo += if (finalAddress.postalCode.isNullOrEmpty()) "" else " " + finalAddress.postalCode
                cityPoCo += if (finalAddress.city.isNullOrEmpty()) "" else " " + finalAddress.city
                cityPoCo += if (finalAddress.country.isNullOrEmpty()) "" else " " + finalAddress.country

                holder.mTextAddress.text = street
                holder.mTextCountry.text = cityPoCo.trim()
            }
        })

        // Clears any earlier image or pending load on the recycled view before the new store's
        // picture, if any, is requested.
        Glide.with(context!!).clear(holder.mImgIcon)
        if (store.picture != null) {
            ParseMediaUtils.loadImageRoundedCorner(this.context, holder.mImgIcon, store.picture, 2)
        }

        // INVISIBLE rather than GONE keeps the check icon's space, so the row layout does not
        // shift when selection changes.
        if (selectedPosition.contains(position)) {
            holder.mImgCheck.visibility = View.VISIBLE
        } else {
            holder.mImgCheck.visibility = View.INVISIBLE
        }
        // The position is captured at bind time. It stays valid because every selection or list
        // change calls notifyDataSetChanged and rebinds each row.
        holder.mButtonCell.setOnClickListener(OnStoreClickListener(store, position))
    }

    /**
     * The selection is cleared too: its positions belong to the old list.
     */
    fun updateListStore(newStores: List<Store>) {
        this.items.clear()
        this.items.addAll(newStores)
        selectedPosition.clear()
        notifyDataSetChanged()
    }

    inner class OnStoreClickListener(item: Store, pos: Int) : View.OnClickListener {
        private val store: Store = item
        private val position: Int = pos

        override fun onClick(v: View?) {
            // The toggle comes first, so getStoresSelected called from the listener already
            // reflects this tap.
            checkStoreSelection(position)
            listener.OnItemStoreClicked(store, position)
        }
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        var mItem: Store? = null

        val mImgIcon: ImageView = mView.findViewById(R.id.item_store_listing_img_picture)
        val mImgCheck: ImageView = mView.findViewById(R.id.item_store_listing_img_check)
        val mTextTitle: TextView = mView.findViewById(R.id.item_store_listing_text_title)
        val mTextAddress: TextView = mView.findViewById(R.id.item_store_listing_text_address)
        val mTextCountry: TextView = mView.findViewById(R.id.item_store_listing_text_city_postal_country)
        val mButtonCell: Button = mView.findViewById(R.id.item_store_listing_button_cell)

        override fun toString(): String = super.toString() + " '" + "'"
    }

    /**
     * Toggles a position in or out of the selection. remove takes the value, not an index: with
     * selection [3, 1], tapping position 3 leaves [1]. Tapping it again adds 3 back at the end,
     * giving [1, 3].
     */
    fun checkStoreSelection(position: Int) {

        if (selectedPosition.contains(position)) {
            selectedPosition.remove(position)
        } else {
            selectedPosition.add(position)
        }
        // Update the selected shop ui
        notifyDataSetChanged()
    }

    fun getStoresSelected(): List<Store> {
        Log.d(TAG, "getStoresSelected()")
        val storesList: MutableList<Store> = mutableListOf()
        // Stores come back in tap order. Positions at or past the end of items are skipped: with
        // two items and selection [0, 5], only the first store is returned.
        for (i in selectedPosition) {
            if (i < items.size)
                storesList.add(items[i])
        }
        return storesList
    }

}
