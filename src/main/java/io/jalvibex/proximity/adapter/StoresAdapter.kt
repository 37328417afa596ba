/*
 * Shows a mutable list of stores as rows built from the item_stores layout, one row per list
 * entry, and reports a tapped row's store to the listener. Each bind fills the name at once and
 * puts "--" in both address lines. An address fetch that runs in the background later replaces
 * those placeholders. The picture is loaded through ParseMediaUtils. updateListStore refills the
 * same list object the adapter was built with, so the caller's list changes too, and then redraws
 * every row.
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

import com.bumptech.glide.Glide
import com.parse.GetCallback
import com.parse.ParseException

import io.jalvibex.proximity.R
import io.jalvibex.proximity.model.Address
import io.jalvibex.proximity.model.Store
import io.jalvibex.proximity.utils.parse.ParseMediaUtils

class StoresAdapter(
        val ctx: Context,
        val items: MutableList<Store>,
        val callBack: OnItemStoreClickListener
) : RecyclerView.Adapter<StoresAdapter.ViewHolder>() {

    val TAG = StoresAdapter::class.java.simpleName
    val listener: OnItemStoreClickListener = callBack
    /**
     * Set from the non-null ctx, so the context!! in onBindViewHolder does not throw even though
     * the type allows null.
     */
    val context: Context? = ctx

    interface OnItemStoreClickListener {
        fun OnItemStoreClicked(store: Store)
    }

    override fun getItemCount(): Int = this.items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_stores, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val store = items[position]

        holder.mItem = store
        holder.mTextTitle.text = store.name
        holder.mTextAddress.text = "--"
        holder.mTextCountry.text = "--"

        // Parse fetches the address only if its data is not loaded yet. The callback writes into
        // the holder captured at bind time, and only while it still shows this store: a recycled
        // holder may have been bound to another store before the answer came.
        store.address?.fetchIfNeededInBackground(GetCallback { finalAddress: Address, e: ParseException? ->
            if (e == null && holder.mItem == store) {
                val street: String? = if (finalAddress.street.isNullOrEmpty()) "" else finalAddress.street
                // Only non-empty parts are joined, each after a space, and the leading space is
                // trimmed off; postalCode "75001", city "Paris", no country gives "75001 Paris",
                // and all three empty gives "".
                var cityPoCo: String = ""
                cityPoCo += if (finalAddress.postalCode.isNullOrEmpty()) "" else " " + finalAddress.postalCode
                cityPoCo += if (finalAddress.city.isNullOrEmpty()) "" else " " + finalAddress.city
                cityPoCo += if (finalAddress.country.isNullOrEmpty()) "" else " " + finalAddress.country

                holder.mTextAddress.text = street
                holder.mTextCountry.text = cityPoCo.trim()
            }
        })

        // The clear runs on every bind, so a recycled row never keeps the previous store's image
        // or a load still in flight for it; a store without a picture is left with an empty image.
        Glide.with(context!!).clear(holder.mImgIcon)
        if (store.picture != null) {
            ParseMediaUtils.loadImageRoundedCorner(this.context, holder.mImgIcon, store.picture, 2)
        }

        // A new listener is set on each bind and captures this row's store, so a tap reports the
        // store the row shows now.
        holder.mButtonCell.setOnClickListener(OnStoreClickListener(store))
    }

    fun updateListStore(newStores: List<Store>) {
        // Clearing and refilling in place keeps the same list object, shared with whoever passed
        // it in.
        this.items.clear()
        this.items.addAll(newStores)
        notifyDataSetChanged()
    }

    inner class OnStoreClickListener(item: Store) : View.OnClickListener {
        private val store: Store = item

        override fun onClick(v: View?) {
            listener.OnItemStoreClicked(store)
        }
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        /**
         * The store this holder was last bound to, compared by the address callback before it
         * writes into the row.
         */
        var mItem: Store? = null

        val mImgIcon: ImageView = mView.findViewById(R.id.item_store_img_picture)
        val mImgChevron: ImageView = mView.findViewById(R.id.item_store_img_chevron)
        val mTextTitle: TextView = mView.findViewById(R.id.item_store_text_title)
        val mTextAddress: TextView = mView.findViewById(R.id.item_store_text_address)
        val mTextCountry: TextView = mView.findViewById(R.id.item_store_text_city_postal_country)
        val mButtonCell: Button = mView.findViewById(R.id.item_store_button_cell)

        /**
         * Only appends an empty pair of quotes to the default text.
         */
        override fun toString(): String = super.toString() + " '" + "'"
    }
}
