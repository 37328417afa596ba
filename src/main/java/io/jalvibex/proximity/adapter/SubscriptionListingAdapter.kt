/*
 * Shows a list of subscription packs in a RecyclerView. Each row gets a title, a currency-prefixed
 * price, an optional one-time label, an optional coupon discount and a description, and the title
 * and description are translated when AppCore.translationAPI is present. Two pieces of shared
 * state drive every bind: the items list and a single couponReduction that applies to all rows.
 * updateListSubscriptions and addCouponReduction change that state and then call
 * notifyDataSetChanged, so every visible row is rebound. Row clicks go to the
 * OnItemSubscriptionClickListener with the pack bound to that row.
 */
package io.jalvibex.proximity.adapter

import android.content.Context
import android.graphics.Paint
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.jalvibex.proximity.R
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.StripeCouponCustomer
import io.jalvibex.proximity.model.SubscriptionPack
import io.jalvibex.proximity.utils.StringUtils
import io.jalvibex.proximity.utils.ViewUtils

class SubscriptionListingAdapter(
        val ctx : Context,
        val items : MutableList<SubscriptionPack>,
        val callBack : OnItemSubscriptionClickListener
) : RecyclerView.Adapter<SubscriptionListingAdapter.ViewHolder>() {

    val TAG = "SubAdapter"

    val listener   : OnItemSubscriptionClickListener = callBack
    val context    : Context = ctx

    /**
     * One coupon shared by all rows. When it is null, onBindViewHolder shows plain prices and
     * keeps the reduction badge hidden.
     */
    var couponReduction : StripeCouponCustomer? = null

    interface OnItemSubscriptionClickListener {
        fun OnItemSubscriptionClicked(subscription : SubscriptionPack)
    }

    /**
     * Holds the pack given at bind time, so a click reports that pack without looking up the
     * adapter position later.
     */
    inner class OnSubscriptionClickListener(item : SubscriptionPack) : View.OnClickListener {
        private val subscription = item

        override fun onClick(v: View?) {
            listener.OnItemSubscriptionClicked(subscription)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubscriptionListingAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_subscriptions, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: SubscriptionListingAdapter.ViewHolder, position: Int) {
        val item = items[position]
        holder.mItem = item

        holder.mTextTitle.text = item.name
        val translationAPI = AppCore.translationAPI

        // Translates only when both a name and the translation API exist. Otherwise the raw name
        // is shown, which may be null.
        if (item.name != null && translationAPI != null) { // multilangue mode activated

            val translation = translationAPI.translate(item.name!!, true)

            Log.d(TAG, "multilangue ON / title name = $translation")

            holder.mTextTitle.text = translation

        } else {
            Log.d(TAG, "multilangue OFF / title name = ${item.name}")
            holder.mTextTitle.text = item.name
        }

        // Gives a prefix with a trailing space, such as "EUR ", or an empty string when the
        // currency is null or empty.
        val currency = if (item.currency != null && item.currency!!.isNotEmpty()){
            item.currency + " " } else { "" }

        var price = ""+ currency

        // A null, zero or negative price shows as the prefix plus "0", for example "EUR 0". A
        // positive price goes through StringUtils.getFormattedPrice.
        if (item.price != null) {

            price += if(item.price!!.toFloat() > 0f) {
                StringUtils.getFormattedPrice(item.price!!.toFloat())
            } else {
                "0"
            }

        } else {
            price += "0"
        }

        holder.mTextPrice.text = price

        // In the coupon branches below, mTextInterval is reused to show the struck-through
        // original price, which replaces this label.
        if (item.isOneShot) {
            holder.mTextInterval.text = "One-Time Deal"
            holder.mTextInterval.visibility = View.VISIBLE

            StringUtils.addBlinkingEffect(holder.mTextInterval)
        } else {
            holder.mTextInterval.visibility = View.GONE
        }

        /********************* handle transform price calcul *************************************/

        holder.mLayoutReduction.visibility = View.GONE

        // A fixed amount wins over a percentage. If amount is above 0, the percentage branch is
        // never checked, even when the price condition inside fails.
        if (couponReduction != null && couponReduction!!.coupon != null) {

            val coupon = couponReduction!!.coupon

            if (coupon!!.amount != null && coupon.amount!!.toFloat() > 0f) {

                if (item.price != null && item.price!!.toFloat() > 0f) {

                    // For example, price 10 and amount 3 give the formatted value of 7, shown as
                    // currency + reduction.
                    val reduction = StringUtils.getFormattedPrice(item.price!!.toFloat() - coupon.amount!!.toFloat())

                    val reducedPrice = currency + reduction

                    holder.mTextPrice.text = reducedPrice
                    holder.mTextInterval.paintFlags = holder.mTextInterval.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                    holder.mTextInterval.text = price
                    holder.mTextInterval.visibility = View.VISIBLE

                    StringUtils.addBlinkingEffect(holder.mTextPrice, 1500L)

                    // set the label with the value reduction
                    holder.mTextReductionPrice.text = "-" + StringUtils.getFormattedPrice(coupon.amount!!.toFloat())

                    // The badge currency is set only when the coupon has one.
                    if (coupon.currency != null)
                        holder.mTextReductionCurrency.text = coupon.currency.toString()
                }

            } else if (coupon.percentage != null && coupon.percentage!!.toFloat() > 0f
                    && item.price != null && item.price!!.toFloat() > 0f) {

                // For example, price 20 and percentage 25 give valueof 5, so the formatted value
                // of 15 is shown and the badge reads "25%" "OFF".
                val valueof = item.price!!.toFloat() * (coupon.percentage!!.toFloat()/100.toFloat())
                val reduction = StringUtils.getFormattedPrice(item.price!!.toFloat() - valueof)

                val reducedPrice = currency + reduction

                holder.mTextPrice.text = reducedPrice
                holder.mTextInterval.paintFlags = holder.mTextInterval.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                holder.mTextInterval.text = price
                holder.mTextInterval.visibility = View.VISIBLE

                StringUtils.addBlinkingEffect(holder.mTextPrice, 1500L)

                // set the label with the value reduction
                holder.mTextReductionPrice.text = coupon.percentage!!.toInt().toString() + "%"
                holder.mTextReductionCurrency.text = "OFF"
            }

            // Runs whenever the coupon object is non-null, whether or not either branch above
            // matched.
            holder.mLayoutReduction.visibility = View.VISIBLE
            ViewUtils.animateScaleView(holder.mLayoutReduction, 0.9f, 1f, true)

        }

        // These two checks only log. They do not change the row.
        if (item.creditGiven != null) {
            Log.d(TAG, "${item.name} credit given = " + item.creditGiven)
        }

        if (item.givenCoupon != null) {
            Log.d(TAG, "${item.name} coupon given name = " + item.givenCoupon!!.name
                    + " / coupon given amount = " + item.givenCoupon!!.currency + " " + item.givenCoupon!!.amount)
        }

        // display validity of pack
        var validity = "(Valid for "

        // When the period is null or not positive, the text stays "(Valid for ". Either way the
        // view is hidden just below.
        if (item.validityPeriod != null && item.validityPeriod!!.toInt() > 0){
            validity += item.validityPeriod!!.toInt().toString() + " Days)"
        }

        holder.mTextPriceReal.text = validity
        holder.mTextPriceReal.visibility = View.GONE

        // Order of priority: translated Android content, then translated generic content, then raw
        // Android content, then raw generic content. If both are null, mTextInfoOne keeps whatever
        // text it already had.
        val deviceContent = item.contentAndroid
        val itemContent = item.content

        // first priority is the android content
        if (deviceContent != null && translationAPI != null) {
            val translation = translationAPI.translate(deviceContent, true)

            Log.d(TAG, "multilangue ON / description content android = $translation")
            // Translated text is parsed as HTML. trimEnd drops trailing whitespace from the parsed
            // result. Untranslated content further down is set as plain text.
            holder.mTextInfoOne.text = Html.fromHtml(translation).trimEnd()

        } else if (itemContent != null && translationAPI != null) {
            val translation2 = translationAPI.translate(itemContent, true)

            Log.d(TAG, "multilangue ON / description content = $translation2")
            holder.mTextInfoOne.text = Html.fromHtml(translation2).trimEnd()

        } else if (deviceContent != null) {
            Log.d(TAG, "multilangue OFF / description content android = ${item.contentAndroid}")
            holder.mTextInfoOne.text = item.contentAndroid
        } else if (itemContent != null) {
            Log.d(TAG, "multilangue OFF / description content = ${item.content}")
            holder.mTextInfoOne.text = item.content
        }

        // manage click
        holder.mButtonCell.setOnClickListener(OnSubscriptionClickListener(item))
    }

    override fun getItemCount(): Int = items.size

    /**
     * Looks up every child view once per inflated row, so onBindViewHolder can write to these
     * fields directly.
     */
    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        var mItem: SubscriptionPack? = null
        val mView           : View = mView
        val mLayoutReduction: RelativeLayout = mView.findViewById<RelativeLayout>(R.id.item_subscription_promotion_layout)
        val mTextTitle      : TextView = mView.findViewById<TextView>(R.id.item_subscription_text_title)
        val mTextInfoOne    : TextView = mView.findViewById<TextView>(R.id.item_subscription_text_one)
        val mTextInfoTwo    : TextView = mView.findViewById<TextView>(R.id.item_subscription_text_two)
        val mTextInfoThree  : TextView = mView.findViewById<TextView>(R.id.item_subscription_text_three)
        val mTextInfoFour   : TextView = mView.findViewById<TextView>(R.id.item_subscription_text_four)
        val mButtonCell     : Button   = mView.findViewById<Button>(R.id.item_subscription_button_cell)

        val mTextInterval   : TextView = mView.findViewById<TextView>(R.id.item_subscription_text_interval)
        val mTextPrice      : TextView = mView.findViewById<TextView>(R.id.item_subscription_text_price)
        val mTextPriceReal  : TextView = mView.findViewById<TextView>(R.id.item_subscription_text_price_real)

        val mTextReductionPrice : TextView = mView.findViewById(R.id.item_subscription_promotion_text_price_number)
        val mTextReductionCurrency : TextView = mView.findViewById(R.id.item_subscription_promotion_text_price_currency)

        override fun toString(): String {
            return super.toString() + " ''"
        }
    }

    /**
     * Clears and refills the same MutableList passed to the constructor, so the caller's list
     * holds the new packs too.
     */
    fun updateListSubscriptions (newSubscriptions : List<SubscriptionPack>) {

        items.clear()
        items.addAll(newSubscriptions)

        notifyDataSetChanged()
    }

    /**
     * Passing null removes the discount from all rows on the next rebind.
     */
    fun addCouponReduction(reduction : StripeCouponCustomer?){
        this.couponReduction = reduction
        notifyDataSetChanged()
    }
}
