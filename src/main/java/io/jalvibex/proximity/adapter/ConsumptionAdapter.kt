/*
 * Renders a customer's wallet entries as RecyclerView rows and reports taps back to a listener
 * supplied by the caller. onBindViewHolder builds each row's title from the entry's operation, or
 * from its comment when there is no operation, and then lets a non-empty tag replace that title.
 * It also formats the creation date and colours an influencer-count badge by its sign. Each bind
 * attaches a fresh click listener that captures the bound entry, so a tap reports that entry and
 * not the holder's current position. updateListWalletEntries swaps the contents of the backing
 * list in place and triggers a full rebind.
 */
package io.jalvibex.proximity.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.jalvibex.proximity.R
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.CustomerWalletEntry
import io.jalvibex.proximity.utils.DateUtils
import io.jalvibex.proximity.utils.StringUtils

class ConsumptionAdapter(
    val ctx: Context,
    val items: MutableList<CustomerWalletEntry>,
    val callBack: OnConsumptionClickListener
) :
    RecyclerView.Adapter<ConsumptionAdapter.ViewHolder>() {
    val TAG = "ConsumptionAdapter"
    /**
     * listener and context have no initializer and are assigned from callBack and ctx in the init
     * block at the end of the class; click handling always goes through listener.
     */
    val listener: OnConsumptionClickListener
    val context: Context
    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflating with attachToRoot set to false lets RecyclerView attach the row itself while
        // the parent's layout params still apply.
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.row_consumption,
            parent, false
        )
        return ViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val currentItem = items[position]
        holder.mItem = currentItem
        // The pattern gives a two-digit day, month and year, then a 24-hour time after a dash.
        val dateAdded =
            DateUtils.getDateTimeToFormat(
                currentItem.createdAt,
                "dd/MM/yy - HH:mm"
            )
        // Rows are recycled, so each bind resets the title to Unknown rather than keeping the
        // previous entry's text.
        var content = "Unknown"
        holder.mTextTitle.text = "Unknown"
        if (currentItem.operation != null && !currentItem.operation!!
                .isEmpty()
        ) {
            val operation = currentItem.operation!!
            // Only these four operation values set a title; any other non-empty operation leaves
            // Unknown, and the comment is not consulted in that case.
            when (operation) {
                "subscription" -> {
                    // Each branch asks the translation service for a keyed phrase, falls back to
                    // the English text when translationAPI is null, and then appends a name when
                    // one exists.
                    content = AppCore.translationAPI
                        ?.translate("Subscription to", "consumption.wallet.entry.text.pack")
                        ?: "Subscription to"
                    val pack = currentItem.stripePack
                    // Unlike the top-up branch, a subscription without a usable pack name still
                    // gets a suffix, e.g. Subscription to Unknown.
                    if (pack == null || pack.name == null || pack.name!!
                            .isEmpty()
                    ) content =
                        "$content Unknown" else content += " " + AppCore.translate(pack.name!!, true)
                    holder.mTextTitle.text = content
                }
                "auto_top_up" -> {
                    content = AppCore.translationAPI
                        ?.translate("Automatic Top-Up", "consumption.wallet.entry.text.topup")
                        ?: "Automatic Top-Up"
                    val pack = currentItem.stripePack
                    if (pack != null && pack.name != null && !pack.name!!
                            .isEmpty()
                    ) content = content + " " + AppCore.translate(pack.name!!, true)
                    holder.mTextTitle.text = content
                }
                "gift" -> {
                    content = AppCore.translationAPI
                        ?.translate("Voucher redemption", "consumption.wallet.entry.text.gift")
                        ?: "Voucher redemption"
                    // The coupon name is appended as stored, without going through
                    // AppCore.translate.
                    val cp = currentItem.stripeCoupon
                    if (cp != null && cp.name != null && !cp.name!!
                            .isEmpty()
                    ) content = content + " " + cp.name
                    holder.mTextTitle.text = content
                }
                "influencer_post" -> {
                    content = AppCore.translationAPI
                        ?.translate("Post published for:", "consumption.wallet.entry.text.post.influencer")
                        ?: "Post published for:"
                    val post = currentItem.postApproved
                    if (post != null) {
                        // An online campaign takes precedence over an in-store one; with neither,
                        // only the phrase shows.
                        if (post.onlineCampaign != null) {
                            content += " " + AppCore.translate(post.onlineCampaign!!.title, true)
                        } else if (post.inStoreCampaign != null) {
                            content += " " + AppCore.translate(post.inStoreCampaign!!.title, true)
                        }
                    }
                    holder.mTextTitle.text = content
                }
            }
        } else if (currentItem.comment != null && !currentItem.comment!!
                .isEmpty()
        ) {
            // Reached only when operation is null or empty; a non-empty comment then becomes the
            // title.
            holder.mTextTitle.text = currentItem.comment
        }
        // A tagged entry overrides the title built above
        val tag = currentItem.tag
        if (tag != null && !tag.isEmpty()) {
            content = "Unknown"
            // The tag serves as both the key and the default text, so a tag with no translation
            // shows itself; Unknown survives only when translationAPI is null.
            content = AppCore.translationAPI?.translate(tag, tag) ?: content
            val campaign = currentItem.onlineCampaign
            val campaignStore = currentItem.inStoreCampaign
            // Campaign titles are appended untranslated here, and the online campaign again wins
            // over the in-store one.
            if (campaign != null) {
                content += " " + campaign.title
            } else if (campaignStore != null) {
                content += " " + campaignStore.title
            }
            // A usable pack name is preferred, and the coupon name is used only when the pack has
            // none, so at most one of the two is appended.
            val pack = currentItem.stripePack
            if (pack != null && pack.name != null && !pack.name!!
                    .isEmpty()
            ) {
                content =
                    "$content " + AppCore.translationAPI
                        ?.translate(pack.name!!, true)
            } else {
                val cp = currentItem.stripeCoupon
                if (cp != null && cp.name != null && !cp.name!!
                        .isEmpty()
                ) content += " " + cp.name
            }
            // trim removes stray outer spaces, e.g. when the translated tag is empty and content
            // starts with the space before a campaign title.
            holder.mTextTitle.text = content.trim()
        }
        val price = currentItem.price
        if (price != null) {
            // The price is converted to Float before formatting and is prefixed with the currency
            // when present, e.g. a currency of EUR gives EUR followed by the formatted amount.
            var infos = StringUtils.getFormattedPrice(price.toFloat())
            val currency = currentItem.currency
            if (currency != null) infos = "$currency $infos"
            holder.mTextSubInfos.text = infos
            holder.mTextSubInfos.visibility = View.GONE
        } else holder.mTextSubInfos.visibility = View.GONE

        // The badge follows the sign: 3 shows +3 in green, -2 shows -2 in red (the minus comes
        // from toString), and 0 hides the icon and shows -- in grey.
        if (currentItem.nbInfluencers > 0) {
            holder.mImgInflu.visibility = View.VISIBLE
            holder.mTextInflu.setText("+" + currentItem.nbInfluencers)
            holder.mTextInflu.setTextColor(Color.parseColor("#2ecc71"))
            holder.mImgInflu.setColorFilter(Color.parseColor("#2ecc71"))
        } else if (currentItem.nbInfluencers < 0) {
            holder.mImgInflu.visibility = View.VISIBLE
            holder.mTextInflu.text = currentItem.nbInfluencers.toString()
            holder.mTextInflu.setTextColor(Color.parseColor("#e74c3c"))
            holder.mImgInflu.setColorFilter(Color.parseColor("#e74c3c"))
        } else if (currentItem.nbInfluencers == 0) {
            holder.mImgInflu.visibility = View.GONE
            holder.mTextInflu.text = "--"
            holder.mTextInflu.setTextColor(Color.parseColor("#3f3f3f"))
        } else {
            holder.mImgInflu.visibility = View.GONE
            holder.mTextInflu.text = "--"
            holder.mTextInflu.setTextColor(Color.parseColor("#3f3f3f"))
        }
        holder.mTextDate.text = dateAdded
        // A new listener per bind captures currentItem, so a recycled row always reports the entry
        // it was last bound to.
        holder.mButtonCell.setOnClickListener(OnWalletEntryClickListener(currentItem))
    }

    fun updateListWalletEntries(newEntries: MutableList<CustomerWalletEntry>) {
        items.clear()
        items.addAll(newEntries)
        // No per-item diff is computed, so every visible row is rebound.
        notifyDataSetChanged()
    }

    /**
     * Row views are looked up once when the holder is created, so each bind only sets values;
     * mItem records the entry most recently bound.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(
        mView
    ) {
        val mTextTitle: TextView = mView.findViewById(R.id.row_consumption_text_title)
        val mButtonCell: Button = mView.findViewById(R.id.row_consumption_button)
        val mTextInflu: TextView = mView.findViewById(R.id.row_consumption_text_influ_number)
        val mImgInflu: ImageView = mView.findViewById(R.id.row_consumption_img_influencer)
        val mTextSubInfos: TextView = mView.findViewById(R.id.row_consumption_text_subinfos)
        val mTextActionSubInfos: TextView = mView.findViewById(R.id.row_consumption_action_subinfo)
        val mTextDate: TextView = mView.findViewById(R.id.row_consumption_text_date)
        var mItem: CustomerWalletEntry? = null
        override fun toString(): String {
            return super.toString() + " ''"
        }
    }

    /**
     * Inner so it can reach the adapter's listener; the entry is fixed at construction and passed
     * unchanged on each tap.
     */
    inner class OnWalletEntryClickListener(item: CustomerWalletEntry) :
        View.OnClickListener {
        private val walletEntry: CustomerWalletEntry
        override fun onClick(v: View?) {
            listener.onItemConsumptionClicked(walletEntry)
        }

        init {
            walletEntry = item
        }
    }

    /**
     * Implemented by whatever object is passed as callBack; it receives the tapped entry.
     */
    interface OnConsumptionClickListener {
        fun onItemConsumptionClicked(walletEntry: CustomerWalletEntry)
    }

    /**
     * Runs after the property initializers and gives listener and context their only values.
     */
    init {
        listener = callBack
        this.context = ctx
    }
}
