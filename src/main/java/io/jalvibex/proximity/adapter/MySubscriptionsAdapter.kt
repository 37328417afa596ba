/*
 * Shows subscription plans in a RecyclerView. Each row shows the plan title, a formatted price,
 * the maximum number of influencers, the billing interval, the current period dates and, for
 * trialing plans, a translated trial notice. The rows are backed by the mutable list passed in,
 * which updateListSubscriptions refills. The single isCancelled flag, set through setCancelling,
 * applies to every row. Both methods call notifyDataSetChanged so that every visible row binds
 * again. Tapping a row's button passes that row's Subscription to the
 * OnItemSubscriptionClickListener.
 */
package io.jalvibex.proximity.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.jalvibex.proximity.R
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.Subscription
import io.jalvibex.proximity.utils.DateUtils

class MySubscriptionsAdapter(
    val ctx:Context,
    val items: MutableList<Subscription>,
    val callBack: OnItemSubscriptionClickListener
) : RecyclerView.Adapter<MySubscriptionsAdapter.ViewHolder>() {
    val TAG = "MySubscriptionsAdapter"
    val listener = callBack
    val context = ctx
    /**
     * One flag covers the whole list, not single items. While it is true, every bound row shows
     * the ending-subscription text.
     */
    var isCancelled:Boolean = false
    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent : ViewGroup, viewType: Int): ViewHolder
    {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_subscriptions, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        //populate holder with specific values
        val item = items[position]

        holder.mItem = item
        holder.mTextPlan.setText(item.title)
        // The trial line starts hidden because holders are recycled. It becomes visible again only
        // for a trialing plan that has both trial dates, so a reused row never keeps another
        // plan's trial notice.
        holder.mTextTrialPeriod.visibility =  View.GONE
        holder.mTextMaxInfluencers.setText(""+item.maxInfluencers)
        val hasCurrency = item.currency.isNullOrEmpty() == false
        val prefixCurrency = if (hasCurrency) item.currency + " " else ""

        val amountStr = "$prefixCurrency${item.amount}"
        // The displayed prefix uses currencyShow first and falls back to currency. If both are
        // null or empty, the prefix is empty. The trailing space separates the prefix from the
        // number.
        var prefixCurrencyShow: String = "";
        if (item.currencyShow.isNullOrEmpty() == false) {
            prefixCurrencyShow = item.currencyShow + " "
        } else {
            if (item.currency.isNullOrEmpty() == false) {
                prefixCurrencyShow = item.currency+ " "
            }
        }


        var amountStrShow: String = prefixCurrencyShow
        // Values of amountShow above 500000 are shown in millions. For example, 1500000 becomes
        // 1500000f / 1000000 = 1.5, giving "USD 1.5 M" when the prefix is "USD ". Values from 1 to
        // 500000 are shown unchanged. When amountShow is zero or less, a positive amount is used
        // instead, and otherwise the text is "0".
        if (item.amountShow > 0) {
            if(item.amountShow > 500000) {
                val amountFraction = (item.amountShow.toFloat() / 1000000)
                amountStrShow = "$prefixCurrencyShow${amountFraction} M"
            } else {
                amountStrShow = "$prefixCurrencyShow${item.amountShow}"
            }
        } else if (item.amount > 0){
            amountStrShow += "${item.amount}"
        } else {
            amountStrShow += "0"
        }
        holder.mTextPrice.setText(amountStrShow)
        val additionalPrice = "${item.currencyShow} ${item.influencerPriceShow}"
        // The comparison with "year" ignores case, and any other interval value is shown as
        // monthly billing.
        val interval = if(item.interval.equals("year", true)) "Billed Yearly" else "Billed Monthly"
        // The "--" placeholder stays when the subscription map is null or empty, so a recycled row
        // never shows another plan's period.
        holder.mTextDate.setText("--")
        holder.mTextPriceByInfluencers.setText("--")
        holder.mTextPriceByInfluencers.setText(additionalPrice)

        if(item.subscription.isNullOrEmpty() == false) {
            val s = item.subscription!!
            // Both period keys must hold Strings, or the casts throw. Only the text before "T" is
            // kept. It is parsed with yyyy-MM-dd and shown as dd MMM yyyy.
            val startDateRaw: String = item.subscription!!["current_period_start"] as String
            val endDateRaw: String = item.subscription!!["current_period_end"] as String
            val startDateStr: String = startDateRaw.substringBefore("T")
            val endDateStr: String = endDateRaw.substringBefore("T")
            val offsetStartDate = DateUtils.getStringTimeToFormat(startDateStr, "yyyy-MM-dd");
            val offsetEndDate = DateUtils.getStringTimeToFormat(endDateStr, "yyyy-MM-dd");
            val startDate = DateUtils.getDateTimeToFormat(offsetStartDate, "dd MMM yyyy")
            val endDate = DateUtils.getDateTimeToFormat(offsetEndDate, "dd MMM yyyy")
            holder.mTextDate.setText("$startDate  to  $endDate")

            // The status is read only when the key holds a non-null value. Only "trialing" changes
            // the row, by adding "(TRIAL) " before the title.
            item.subscription!!["status"]?.let {
                val statusPlan = item.subscription!!["status"] as String
                Log.d(TAG, "status plan = $statusPlan")
                if(statusPlan == "trialing") {
                    holder.mTextPlan.setText("(TRIAL) "+item.title)
                    // The trial notice appears only when both trial_start and trial_end are
                    // present. Its text goes through AppCore.translationAPI, and the !! throws if
                    // that API is null.
                    if(s["trial_start"] != null && s["trial_end"] != null) {
                        val startTrialDateRaw: String = s["trial_start"] as String
                        val endTrialDateRaw: String = s["trial_end"] as String
                        val startTrialDateStr: String = startTrialDateRaw.substringBefore("T")
                        val endTrialDateStr: String = endTrialDateRaw.substringBefore("T")
                        val offsetStartTrialDate = DateUtils.getStringTimeToFormat(startTrialDateStr, "yyyy-MM-dd");
                        val offsetEndTrialDate = DateUtils.getStringTimeToFormat(endTrialDateStr, "yyyy-MM-dd");
                        val startTrialDate = DateUtils.getDateTimeToFormat(offsetStartTrialDate, "dd MMM yyyy")
                        val endTrialDate = DateUtils.getDateTimeToFormat(offsetEndTrialDate, "dd MMM yyyy")
                        holder.mTextTrialPeriod.visibility =  View.VISIBLE
                        var tmpStr = "You've unlocked 30 days of free trial"
                        tmpStr = AppCore.translationAPI!!.translate(tmpStr)
                        holder.mTextTrialPeriod.setText(tmpStr)
                    }

                }
            }
        }

        holder.mTextBilled.setText(interval)
        // Visibility is set in both branches so that recycled rows follow the current flag.
        if(isCancelled) {
            holder.mTextEndingSubscription.visibility = View.VISIBLE
        } else {
            holder.mTextEndingSubscription.visibility = View.GONE
        }
        // A new listener is made on each bind and captures this position's item, so a tap reports
        // the item currently bound to the row.
        holder.mButtonCell.setOnClickListener(OnSubscriptionClickListener(item))
    }

    /**
     * This clears and refills the same list instance given to the constructor, so any other holder
     * of that list sees the new contents.
     */
    fun updateListSubscriptions(newSubscriptions: List<Subscription>) {
        items.clear()
        items.addAll(newSubscriptions)
        notifyDataSetChanged()
    }

    /**
     * Every row must bind again because the flag is shared by all rows.
     */
    fun setCancelling(canceled: Boolean){
        isCancelled = canceled
        notifyDataSetChanged()
    }

    /**
     * The child views are looked up once per inflated row and then reused on each bind.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView)
    {
        val mTextPlan: TextView = mView.findViewById(R.id.row_subscription_text_plan_value)
        val mTextDate: TextView = mView.findViewById(R.id.row_subscription_text_date_value)
        val mTextPrice: TextView = mView.findViewById(R.id.row_subscription_text_billed_value)
        val mTextBilled: TextView = mView.findViewById(R.id.row_subscription_text_billed)
        val mTextMaxInfluencers: TextView = mView.findViewById(R.id.row_subscription_text_max_influencers_value)
        val mTextPriceByInfluencers: TextView = mView.findViewById(R.id.row_subscription_text_influencers_sup_value)
        val mTextEndingSubscription: TextView = mView.findViewById(R.id.row_subscription_text_ending)
        val mTextTrialPeriod: TextView  = mView.findViewById(R.id.row_subscription_text_trial)
        val mButtonCell: Button = mView.findViewById(R.id.row_subscription_button_cell)
        var mItem:Subscription? = null
        override fun toString(): String {
            return super.toString() + " ''"
        }
    }

    inner class OnSubscriptionClickListener(item:Subscription) : View.OnClickListener {
        private val sub = item
        override fun onClick(view:View?){
            listener.OnItemSubscriptionClicked(sub)
        }
    }

    interface OnItemSubscriptionClickListener {
        fun OnItemSubscriptionClicked(sub:Subscription)
    }
}
