/*
 * Lists categories by name using the offer description row layout, and forwards a tap on a row's
 * button, with that row's category, to an OnItemCategoryClickListener. The list is replaced only
 * through updateListCategories, which copies the new categories into items and rebinds all rows.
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
import io.jalvibex.proximity.model.Category

class CategoriesListingAdapter(
    val ctx: Context, val items: MutableList<Category>, val callBack: OnItemCategoryClickListener
) : RecyclerView.Adapter<CategoriesListingAdapter.ViewHolder>() {


    val TAG = "CategoriesAdapter"
    val listener = callBack
    val context = ctx




    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): CategoriesListingAdapter.ViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_offer_description, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: CategoriesListingAdapter.ViewHolder, position: Int) {
        val category = items[position]
        holder.mItem = category

        holder.mTextTitle.text = category.name



        // A new listener is attached on each bind, so a recycled row reports the category it now
        // shows rather than the one it showed before.
        holder.mButtonCell.setOnClickListener(OnCategoryClickListener(category))


    }

    inner class OnCategoryClickListener(item: Category) :
        View.OnClickListener {


        private var category: Category? = null

        init {
            category = item
        }

        override fun onClick(view: View?) {
            listener?.OnItemCategoryClicked(category!!)
        }
    }


    /**
     * items is cleared before the copy, so afterwards the adapter shows exactly newCategories, in
     * their order.
     */
    fun updateListCategories(newCategories: MutableList<Category>) {
        items.clear()
        items.addAll(newCategories)
        notifyDataSetChanged()
    }



    /**
     * Finds the title text and button once per holder; mItem keeps the category last bound to it.
     */
    inner class ViewHolder(val mView: View) :
        RecyclerView.ViewHolder(mView) {


        val mTextTitle: TextView = itemView.findViewById(R.id.item_offer_description_text)
        val mButtonCell: Button = itemView.findViewById(R.id.item_offer_description_button)

        var mItem: Category? = null

        override fun toString(): String {
            return super.toString() + " ''"
        }
    }


    interface OnItemCategoryClickListener {
        fun OnItemCategoryClicked(category: Category)
    }
}
