/*
 * Binds a mutable list of subscription packs to RecyclerView cards, each showing a title, a price
 * with currency, an optional one-time label, tinted backgrounds and an HTML description in a web
 * view. Titles and descriptions pass through AppCore.translationAPI when it is set. Two kinds of
 * discount can change a card, both drawn by calculateCouponValue: one coupon shared by the whole
 * adapter (couponReduction), then the pack's own givenCoupon. The shared list and the shared
 * coupon change only through updateListSubscriptions and addCouponReduction, and each of these
 * rebinds every row. Taps on a card go to the callback supplied to the constructor.
 */
package io.jalvibex.proximity.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.jalvibex.proximity.R
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.StripeCoupon
import io.jalvibex.proximity.model.StripeCouponCustomer
import io.jalvibex.proximity.model.SubscriptionPack
import io.jalvibex.proximity.utils.FixedWebView
import io.jalvibex.proximity.utils.StringUtils
import io.jalvibex.proximity.utils.ViewUtils

/**
 * The adapter keeps a reference to the caller's list rather than a copy, so
 * updateListSubscriptions changes that same list in place. callBack is stored again as listener,
 * and that field is the one click handling uses.
 */
class SubscriptionsAdapter(val ctx: Context, val items: MutableList<SubscriptionPack>, val callBack: OnItemSubscriptionClickListener) : RecyclerView.Adapter<SubscriptionsAdapter.ViewHolder>()  {

    val TAG = "SubsAdapter"

    /**
     * The description is placed between HEADER and FOOTER, each joined with a space, before it
     * goes to the web view, so every card's text gets the same font size and colors.
     */
    val HEADER = "<html><head><style>body{font-size:17px; background-color:#FFFFFF; color:#06214D; }</style><head><body><div id='content'>"
    val FOOTER = "</div></body></html>"

    val listener : OnItemSubscriptionClickListener = callBack
    val context: Context = ctx

    /**
     * This is a single coupon applied to every row at bind time. Null means no adapter-wide
     * reduction.
     */
    var couponReduction : StripeCouponCustomer? = null

    override fun getItemCount(): Int {

        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubscriptionsAdapter.ViewHolder {

        val view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_subscriptions_new, parent, false)

        return ViewHolder(view)
    }

    /**
     * Holders are recycled, so each bind first resets what earlier binds may have changed: the
     * strike-through, the interval label, the reduction badge and the color filters. Only after
     * that do the coupon passes run.
     */
    override fun onBindViewHolder(holder: SubscriptionsAdapter.ViewHolder, position: Int) {

        var item : SubscriptionPack = items.get(position)
        holder.mItem = item

        holder.mTextTitle.setText(item.name)

        // The title is translated only when both the name and the translation API exist. Otherwise
        // the raw name is kept.
        if (item.name != null && AppCore.translationAPI != null) {

            val titleMultilangue = AppCore.translationAPI!!.translate(item.name!!, true)

            Log.d(TAG, "multilangue ON / title name = "+ titleMultilangue)

            holder.mTextTitle.setText(titleMultilangue)

        } else {

            Log.d(TAG, "multilangue OFF / title name = "+ item.name)

            holder.mTextTitle.setText(item.name)
        }

        // Example: currency "EUR" and a price of 9.5 give "EUR " plus the formatted 9.5. If the
        // price is missing or not above zero, priceFormat stays "0" and the card shows "EUR 0".
        var priceFinal = ""

        if (item.currency != null && item.currency!!.length != 0)
            priceFinal += item.currency + " "

        var priceFormat: String? = "0"

        if (item.price != null) {

            if (item.price!!.toFloat() > 0)
                priceFormat = StringUtils.getFormattedPrice(item.price!!.toFloat())

        }

        priceFinal += priceFormat
        holder.mTextPrice.setText(priceFinal)

         // mTextInterval is also reused by calculateCouponValue for the struck-through old price,
         // which replaces this label. A recycled holder may still have the strike-through, so it
         // is removed first.
         holder.mTextInterval.setPaintFlags(holder.mTextInterval.getPaintFlags() and Paint.STRIKE_THRU_TEXT_FLAG.inv())
         // A recycled row may have this label hidden here and then shown again with the
         // struck-through price by a coupon pass further down.
         if (item.isOneShot) {

            holder.mTextInterval.setText("One-Time Deal")
            holder.mTextInterval.setVisibility(View.VISIBLE)

            StringUtils.addBlinkingEffect(holder.mTextInterval)

        } else {

            holder.mTextInterval.setVisibility(View.GONE)
        }

        // The badge starts hidden and only calculateCouponValue makes it visible, so a row with no
        // coupon never keeps a badge from an earlier bind.
        holder.mLayoutReduction.setVisibility(View.GONE)

        // REDUCTION CELL PASS

        if (couponReduction != null) {

            // couponReduction is copied to a local because it is a mutable property and could
            // change between the null check and its use.
            val couponCustomer = couponReduction

            var reductionCoupon : StripeCoupon? = couponCustomer?.coupon

            if (reductionCoupon != null) {

                calculateCouponValue(item, reductionCoupon, priceFinal, holder)
            }
        }

        // CREDIT GIVEN CELL PASS

        if (item.creditGiven != null) {

            Log.d(TAG, item.name + " credit given = " + item.creditGiven)
        }

        // COUPON GIVEN CELL PASS

        var givenCoupon : StripeCoupon? = item.givenCoupon

        // A pack's own coupon is applied only when isFromStart is set. It runs after the
        // adapter-wide coupon and overwrites its texts. Both passes receive the undiscounted
        // priceFinal, so discounts are not added together: the one applied last wins.
        if (givenCoupon != null) {

            Log.d(TAG, item.name.toString() + " coupon given name = " + givenCoupon.name + " / coupon given amount = " + givenCoupon.currency + " " + givenCoupon.amount)

            if (givenCoupon!!.isFromStart)
                calculateCouponValue(item, givenCoupon!!, priceFinal, holder)
        }

        // CHANGE COLOR SUBSCRIPTION CELL BACKGROUNDS

        var colorBanner = item.colorBanner
        // Each color string is applied as a tint on its background image.
        var colorPriceBox = item.colorPriceBox
        var colorPromotion= item.colorPromotion


        // Only null or empty is skipped, and then a recycled holder's filter is cleared.
        // Color.parseColor throws IllegalArgumentException on any other string it cannot parse.
        if (colorBanner != null && !colorBanner.isEmpty()) {

            Log.d(TAG, "color banner = "+ colorBanner)

            holder.mImgBannerBackground.setColorFilter(Color.parseColor(colorBanner))
        } else holder.mImgBannerBackground.clearColorFilter()

        if (colorPriceBox != null && !colorPriceBox.isEmpty()) {

            Log.d(TAG, "color price box = "+ colorPriceBox)

            holder.mImgPriceBoxBackground.setColorFilter(Color.parseColor(colorPriceBox))
        } else holder.mImgPriceBoxBackground.clearColorFilter()

        if (colorPromotion != null && !colorPromotion.isEmpty()) {

            Log.d(TAG, "color promotion = "+ colorPromotion)

            holder.mImgPromoBackground.setColorFilter(Color.parseColor(colorPromotion))
        } else holder.mImgPromoBackground.clearColorFilter()


        // Example: a validity of 30 gives "(Valid for 30 Days)". A null or non-positive value
        // leaves only "(Valid for ".
        val valid = item.validityPeriod
        var validityDays = "(Valid for "
        if (valid != null && valid.toInt() > 0)
            validityDays += valid.toInt().toString() +  " Days)"

        holder.mTextPriceReal.setText(validityDays)

        holder.mTextPriceReal.setVisibility(View.GONE)



        // SET SUBSCRIPTIONS DESCRIPTION INTO WEBVIEW

        var description = ""

        // contentAndroid takes precedence over content. Text reaches the page only through
        // translate: with no translation API, or when translate returns null, the description
        // stays empty.
        if (item.contentAndroid != null) {

            var titleMultilangue : String? = ""

            if (AppCore.translationAPI != null)
                titleMultilangue = AppCore.translationAPI!!.translate(item.contentAndroid!!, true)

            if (titleMultilangue != null)
                description = titleMultilangue

            Log.d(TAG, "multilangue ON / description content android = "+ description)

        }
        else if (item.content != null) {

            var titleMultilangue : String? = ""

            if (AppCore.translationAPI != null)
                titleMultilangue = AppCore.translationAPI!!.translate(item.content!!, true)

            if (titleMultilangue != null)
                description = titleMultilangue

            Log.d(TAG, "multilangue ON / description content = "+ description)

        }

        // No base URL or history URL is given, so the HTML is loaded as standalone content.
        holder.mWebViewContent .loadDataWithBaseURL(null, HEADER + " " + description.trim() + " " + FOOTER,
            "text/html; charset=utf-8", "UTF-8", null)


        // A new listener is attached on each bind and captures this position's pack, so a recycled
        // button reports the pack it currently shows.
        holder.mButtonCell.setOnClickListener(OnSubscriptionClickListener(item))

    }

    /**
     * do/while(false) works as a block that can be left early. The amount branch shows the badge
     * and breaks out. The percentage case, and a coupon with neither a positive amount nor a
     * positive percentage, both fall through to the badge code at the end, so the badge is shown
     * on every call. Price texts change only when the pack price is above zero.
     */
    fun calculateCouponValue(item : SubscriptionPack, coupon : StripeCoupon, price : String, mHolder : ViewHolder) {

        do {

            var percentageIntro = 100

            if (coupon.amount != null && coupon.amount!!.toFloat() > 0 ) {

                if (item.price != null && item.price!!.toFloat() > 0) {

                    // Fixed-amount example: a price of 20 with an amount of 5 shows 15 as the new
                    // price, and the original price string is shown struck through.
                    var amountFinal = item.price!!.toFloat() - coupon.amount!!.toFloat()

                    var priceFormat = StringUtils.getFormattedPrice(amountFinal)

                    var priceFinal = priceFormat

                    if (item.currency != null && item.currency!!.length != 0)
                        priceFinal = item.currency + " " + priceFormat

                    mHolder.mTextPrice.setText(priceFinal)

                    // This flag is removed again at the start of onBindViewHolder, so it lasts
                    // only while a coupon applies to the row.
                    mHolder.mTextInterval.setPaintFlags(mHolder.mTextInterval.getPaintFlags() or Paint.STRIKE_THRU_TEXT_FLAG)
                    mHolder.mTextInterval.setText("" + price.toString())
                    mHolder.mTextInterval.setVisibility(View.VISIBLE)

                    StringUtils.addBlinkingEffect(mHolder.mTextPrice, 1500)

                    // The badge shows the amount with a minus sign, for example "-5", followed by
                    // the coupon's currency when it has one.
                    mHolder.mTextReductionPrice.setText("-" + StringUtils.getFormattedPrice(coupon.amount!!.toFloat()))

                    if (coupon.currency != null)
                        mHolder.mTextReductionCurrency.setText("" + coupon.currency.toString())

                }

                mHolder.mLayoutReduction.setVisibility(View.VISIBLE)
                ViewUtils.animateScaleView(mHolder.mLayoutReduction, 0.9f, 1.0f, true)


                break

            } else if (coupon.percentage != null && coupon.percentage!!.toFloat() > 0 ) {

                if (item.price != null && item.price!!.toFloat() > 0) {

                    // Percentage example: a price of 20 with 25 percent gives 20 × 25/100 = 5 off,
                    // so 15 is shown.
                    var amountFinal = item.price!!.toFloat() * (coupon.percentage!!.toFloat() / percentageIntro.toFloat())

                    var priceFormat = StringUtils.getFormattedPrice(item.price!!.toFloat() - amountFinal)

                    var priceFinal = priceFormat

                    if (item.currency != null && item.currency!!.length != 0)
                        priceFinal = item.currency + " " + priceFormat

                    mHolder.mTextPrice.setText(priceFinal)


                    mHolder.mTextInterval.setPaintFlags(mHolder.mTextInterval.getPaintFlags() or Paint.STRIKE_THRU_TEXT_FLAG)
                    mHolder.mTextInterval.setText("" + price.toString())
                    mHolder.mTextInterval.setVisibility(View.VISIBLE)


                    StringUtils.addBlinkingEffect(mHolder.mTextPrice, 1500)

                    // toInt truncates the percentage, so 12.5 is shown as "12%".
                    mHolder.mTextReductionPrice.setText(coupon.percentage!!.toInt().toString() + "%")
                    mHolder.mTextReductionCurrency.setText("OFF")
                }
            }

            mHolder.mLayoutReduction.setVisibility(View.VISIBLE)
            ViewUtils.animateScaleView(mHolder.mLayoutReduction, 0.9f, 1.0f, true)


        } while (false)


    }


    /**
     * The old items are cleared before the new ones are added. If newSubscriptions is the very
     * list the adapter holds, clear empties it and the list stays empty.
     */
    fun updateListSubscriptions(newSubscriptions : MutableList<SubscriptionPack>) {

        items.clear()
        items.addAll(newSubscriptions)
        notifyDataSetChanged()
    }

    /**
     * Passing null removes the adapter-wide discount. The next full rebind then hides any badges
     * it caused.
     */
    fun addCouponReduction(reduction : StripeCouponCustomer?) {

        this.couponReduction = reduction

        notifyDataSetChanged()
    }

    /**
     * This listener holds the pack it was built with. subscription is set in init and is never
     * cleared, so the non-null assertion in onClick holds.
     */
    inner class OnSubscriptionClickListener(item: SubscriptionPack) :  View.OnClickListener {

        private var subscription : SubscriptionPack? = null

        init {
            subscription = item
        }

        override fun onClick(v: View?) {

            listener.OnItemSubscriptionClicked(subscription!!)
        }

    }

    /**
     * Every child view is looked up once, when the row is inflated, and then reused on every bind
     * of that holder.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val mView = view

        var mItem: SubscriptionPack? = null

        val mLayoutReduction: RelativeLayout
        val mButtonCell: Button
        val mTextTitle: TextView
        val mTextInterval: TextView
        val mTextPrice: TextView
        val mTextPriceReal: TextView

        val mWebViewContent: FixedWebView


        val mTextReductionPrice: TextView
        val mTextReductionCurrency: TextView


        // COLORS

        val mImgBannerBackground : ImageView
        val mImgPriceBoxBackground : ImageView
        val mImgPromoBackground : ImageView

        init {

            mLayoutReduction = view.findViewById(R.id.item_subscription_promotion_layout)

            mTextTitle = view.findViewById(R.id.item_subscription_text_title)
            mButtonCell = view.findViewById(R.id.item_subscription_button_cell)
            mTextInterval = view.findViewById(R.id.item_subscription_text_interval)

            mWebViewContent = view.findViewById(R.id.item_subscription_webview_description)

            mTextPrice = view.findViewById(R.id.item_subscription_text_price)
            mTextPriceReal = view.findViewById(R.id.item_subscription_text_price_real)

            mTextReductionPrice = view.findViewById(R.id.item_subscription_promotion_text_price_number)
            mTextReductionCurrency = view.findViewById(R.id.item_subscription_promotion_text_price_currency)


            mImgBannerBackground = view.findViewById(R.id.item_subscription_img_banner_background)
            mImgPriceBoxBackground = view.findViewById(R.id.item_subscription_img_price_box_background)
            mImgPromoBackground = view.findViewById(R.id.item_subscription_img_promo_background)


            mWebViewContent.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        }

        override fun toString(): String {
            return super.toString() + " ''"
        }
    }

    /**
     * Receives the pack whose card button was tapped.
     */
    interface OnItemSubscriptionClickListener {
        fun OnItemSubscriptionClicked(subscription : SubscriptionPack)
    }
}
