/*
 * Shows the subscription pack held in AppCore, lets the user pick or add a card and enter a coupon
 * code, then pays for the pack. onCreate reads AppCore.currentSubscription, and setupInfos fills
 * the labels and applies any automatic reduction. A debounced coupon lookup through StripeUtils
 * feeds couponCodeAmount, and refreshPrice subtracts that and internalPromoAmount from
 * originalPrice. Payment runs from the proceed button through a confirm dialog to
 * startSubscription and confirmSubscription, then AppCore.fetchWallet. When the "customer-wallet"
 * notification arrives, updateCustomerWalletInfos saves the auto-renew choice and shows the final
 * dialog. Selected card, customer and wallet are shared through AppCore.
 */
package io.jalvibex.proximity.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.Html
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.stripe.android.Stripe
import io.jalvibex.proximity.R
import io.jalvibex.proximity.adapter.CardsListingAdapter
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.Card
import io.jalvibex.proximity.model.StripeCoupon
import io.jalvibex.proximity.model.SubscriptionPack
import io.jalvibex.proximity.utils.NavigationManager
import io.jalvibex.proximity.utils.StringUtils
import io.jalvibex.proximity.utils.stripe.StripeUtils
import java.util.Date

class PaymentActivity : SuperActivity(), CardsListingAdapter.OnItemCardClickListener {

    /**
     * Tag used by every Log.d call in this activity.
     */
    private val TAG = "PaymentActivity"

    //region VARS / OBJECTS
    private var adapter: CardsListingAdapter? = null

    /**
     * Stripe client built in onCreate from the application context and a publishable key string.
     */
    private lateinit var stripe: Stripe
    private lateinit var textTitleNavBar: TextView
    private lateinit var buttonAddCard: Button
    private lateinit var buttonProceedPayment: Button
    private lateinit var recyclerView: RecyclerView
    private lateinit var textSubscription: TextView
    private lateinit var textSubscriptionDescription: TextView
    private lateinit var textPrice: TextView
    private lateinit var textAutoRenew: TextView
    private lateinit var textUpgradeInfo: TextView
    private lateinit var switchAutoRenew: SwitchMaterial
    private lateinit var textTitleAutoRenew: TextView
    private lateinit var editTextCouponCode: EditText
    private lateinit var imgConfirmCoupon: ImageView
    private lateinit var imgErrorCoupon: ImageView
    private lateinit var textDescriptionCoupon: TextView
    private lateinit var textValueCoupon: TextView
    private lateinit var imgCouponInfluencers: ImageView

    private lateinit var textInternalPromoDescription: TextView
    private lateinit var textInternalPromoValue: TextView
    private lateinit var imgInternalPromoInfluencers: ImageView

    /**
     * handlerSearch and runner together debounce the coupon field: trySearch cancels the pending
     * runner and posts it again, so only text left alone for a second is looked up.
     */
    var handlerSearch: Handler? = null
    var runner: Runnable? = null
    var textWatcher: TextWatcher? = null

    /**
     * name and price are display strings rebuilt by setupInfos and refreshPrice; price is also
     * quoted in the payment confirmation dialog.
     */
    var name: String = ""
    var price: String = ""
    /**
     * Holds the pack currency followed by a space, set only when the pack has a non-empty
     * currency.
     */
    var currency: String = ""
    var fullPrice: Float = 0.0F
    /**
     * Undiscounted pack price; refreshPrice subtracts both reductions from it and percentage
     * coupons are computed on it.
     */
    var originalPrice: Float = 0.0F

    /**
     * couponCodeAmount comes from a typed code, internalPromoAmount from calculateCouponReduction;
     * refreshPrice subtracts both, so they add up.
     */
    var couponCodeAmount: Float = 0.0F
    var internalPromoAmount: Float = 0.0F

    private var subscription: SubscriptionPack? = null
    /**
     * Last coupon the lookup returned with success; its objectId is sent to
     * createSubscriptionPack.
     */
    var couponCode: StripeCoupon? = null
    //endregion

    //region NOTIFS
    var walletCustomerFetchedNotification = object : BroadcastReceiver() {
        // Runs on each "customer-wallet" notification while registered (onCreate to onDestroy) and
        // finishes the payment flow that confirmSubscription starts with fetchWallet.
        override fun onReceive(context: Context?, intent: Intent) {
            updateCustomerWalletInfos()
        }
    }
    //endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)

        addBackNavigationButton(null)

        AppCore.registerToNotifications(this, "customer-wallet", walletCustomerFetchedNotification)

        textTitleNavBar = findViewById(R.id.nav_top_bar_text_title)
        buttonAddCard = findViewById(R.id.payment_add_cards_button_new)
        buttonProceedPayment = findViewById(R.id.payment_button_proceed)
        recyclerView = findViewById(R.id.payment_cards_recycler_view)
        textSubscription = findViewById(R.id.payment_add_cards_text_subscription)
        textSubscriptionDescription = findViewById(R.id.payment_cards_text_subscription_description)
        textPrice = findViewById(R.id.payment_add_cards_text_price)
        textAutoRenew = findViewById(R.id.payment_cards_text_auto_renew_description)
        textUpgradeInfo = findViewById(R.id.payment_cards_text_upgrade_infos)
        switchAutoRenew = findViewById(R.id.payment_cards_switch_auto_renew)
        textTitleAutoRenew = findViewById(R.id.payment_cards_text_auto_renew)
        editTextCouponCode = findViewById(R.id.payment_cards_edit_text_coupon_code)
        imgConfirmCoupon = findViewById(R.id.payment_cards_img_confirm_coupon_code)
        imgErrorCoupon = findViewById(R.id.payment_cards_img_error_coupon_code)
        textDescriptionCoupon = findViewById(R.id.payment_cards_text_coupon_code_description)
        textValueCoupon = findViewById(R.id.payment_cards_text_coupon_code_reduction)
        imgCouponInfluencers = findViewById(R.id.payment_cards_img_coupon_code_reduction_influencer)
        textInternalPromoDescription = findViewById(R.id.payment_cards_text_internal_promo_description)
        textInternalPromoValue = findViewById(R.id.payment_cards_text_internal_promo_reduction)
        imgInternalPromoInfluencers = findViewById(R.id.payment_cards_img_internal_promo_reduction_influencer)

        // When AppCore has no current pack, subscription stays null and setupInfos only shows the
        // coupon field.
        if (AppCore.currentSubscription != null) {
            subscription = AppCore.currentSubscription
        }

        buttonAddCard.setOnClickListener(OnButtonAddCardClickListener())
        buttonProceedPayment.setOnClickListener(OnButtonProceedPaymentClickListener())

        setupRecyclerView()

        textTitleNavBar.text = "Payment"

        stripe = Stripe(applicationContext, "YOUR_STRIPE_PUBLISHABLE_KEY")

        setupMultiLanguage()
        setupInfos()

        // Coupon lookup is delayed and restarted on each text change (see trySearch)
        handlerSearch = Handler()
        // The runnable reads the field when it fires, not when it was posted, so the delayed
        // search always uses the latest trimmed text.
        runner = Runnable { searchCoupon(editTextCouponCode.text.toString().trim()) }

        // The AllCaps filter upper-cases typed text before the watcher sees it, so lookups always
        // receive an upper-case code.
        editTextCouponCode.filters = arrayOf(InputFilter.AllCaps())

        textWatcher = object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                trySearch()
            }
        }

        editTextCouponCode.addTextChangedListener(textWatcher)
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy so the receiver cannot reach this activity's views
        // after it is torn down.
        AppCore.unregisterFromNotifications(this, walletCustomerFetchedNotification)
        super.onDestroy()
    }

    override fun onPostResume() {
        super.onPostResume()
        // onPostResume also runs when returning from AddNewCardActivity, so the card list and the
        // highlighted card are reloaded from AppCore each time the screen comes back.
        if (!AppCore.listUserCards.isNullOrEmpty()) {
            refreshRecyclerView(AppCore.listUserCards!!)
        }

        if (AppCore.currentSelectedCard != null) {
            adapter?.updateSelectedCard(AppCore.currentSelectedCard!!)
        }
    }

    fun setupMultiLanguage() {
        // When translationAPI is null every call below is skipped and the views keep their layout
        // text.
        val translationReference = AppCore.translationAPI

        translationReference?.translateTextView(textTitleNavBar, getString(R.string.title_text_payment))

        translationReference?.translateTextView(textTitleAutoRenew, getString(R.string.payment_text_title_monthly_renewable))
        translationReference?.translateTextView(textAutoRenew, getString(R.string.payment_text_monthly_renewable))
        translationReference?.translateTextView(textUpgradeInfo, getString(R.string.payment_text_upgrade))

        translationReference?.translateButton(buttonProceedPayment, getString(R.string.payment_button_proceed))
        translationReference?.translateButton(buttonAddCard, getString(R.string.payment_button_addcard))
    }

    fun setupInfos() {
        if (subscription != null) {
            var desc = ""
            name = ""
            price = ""

            val translationReference = AppCore.translationAPI

            // The name is filled only when a translator exists; otherwise the title stays empty.
            if (!subscription!!.name.isNullOrEmpty() && translationReference != null) {
                name = translationReference.translate(subscription!!.name!!, true)
            }

            if (!subscription!!.currency.isNullOrEmpty()) {
                // price starts as the currency plus a space, and the amount is appended with
                // another leading space, so two spaces separate them.
                price = "${subscription!!.currency} "
                currency = price

                // A pack price of -1 or lower is left out of the label and keeps originalPrice at
                // its previous value; 0 passes the check.
                if (subscription!!.price != null && subscription!!.price!!.toFloat() > -1.0f) {
                    originalPrice = subscription!!.price!!.toFloat()
                    price += " ${StringUtils.getFormattedPrice(originalPrice)}"
                }
            }

            // For example influencerInclude = 3 gives "Include 3 influencers", with both words
            // translated when possible.
            if (subscription!!.influencerInclude > 0) {
                val include = translationReference?.translate("Include", "payment.text.validity.include") ?: "Include"

                val influencers = translationReference?.translate("influencers", "payment.text.validity.influencers") ?: "influencers"

                desc += "$include ${subscription!!.influencerInclude} $influencers"
            }

            // One-shot packs force auto-renew off and hide it, so the plain confirmation text is
            // used and createSubscriptionPack receives false.
            if (subscription!!.isOneShot) {
                switchAutoRenew.isChecked = false
                switchAutoRenew.visibility = View.GONE
                textTitleAutoRenew.visibility = View.GONE
                textAutoRenew.visibility = View.GONE
            } else {
                switchAutoRenew.isChecked = true
                switchAutoRenew.visibility = View.VISIBLE
                textTitleAutoRenew.visibility = View.VISIBLE
                textAutoRenew.visibility = View.VISIBLE
            }

            textSubscription.text = name
            // Removes the "***" marker from the upgrade text.
            textUpgradeInfo.text = textUpgradeInfo.text.toString().replace("***", "")
            textPrice.text = price
            textSubscriptionDescription.text = desc

            // Both reductions go through calculateCouponReduction, which overwrites
            // internalPromoAmount, so when both exist the pack's given coupon replaces the global
            // one.
            if (AppCore.availableReduction != null && AppCore.availableReduction!!.coupon != null) {
                calculateCouponReduction(AppCore.availableReduction!!.coupon!!)
            }

            if (subscription!!.givenCoupon != null && subscription!!.givenCoupon!!.isFromStart) {
                calculateCouponReduction(subscription!!.givenCoupon!!)
            }

            // Recomputes the price label after any reduction above changed internalPromoAmount.
            refreshPrice()
        } else {
            editTextCouponCode.visibility = View.VISIBLE
        }
    }

    /**
     * Fills the internal promo rows and sets internalPromoAmount, and hides the coupon field so no
     * typed code can be added once a reduction is applied here.
     */
    fun calculateCouponReduction(coupon: StripeCoupon) {
        textInternalPromoDescription.text = ""
        textInternalPromoValue.text = ""
        textInternalPromoDescription.visibility = View.VISIBLE
        textInternalPromoValue.visibility = View.VISIBLE
        editTextCouponCode.visibility = View.GONE

        // Coupon content wins over its name; both are parsed as HTML and trimmed of surrounding
        // whitespace.
        if (coupon.content != null) {
            textInternalPromoDescription.text = Html.fromHtml(coupon.content).trim()
        } else if (!coupon.name.isNullOrEmpty()) {
            textInternalPromoDescription.text = Html.fromHtml(coupon.name).trim()
        }

        // Only the first positive field counts: fixed amount, then percentage, then influencer
        // bonus. With percentage 25 and originalPrice 40, internalPromoAmount becomes 10 and the
        // label reads "- 25.0%".
        if (coupon.amount != null && coupon.amount!!.toFloat() > 0.0F) {
            internalPromoAmount = coupon.amount!!.toFloat()

            var reductionText = "- ${StringUtils.getFormattedPrice(coupon.amount!!.toFloat())}"

            if (!coupon.currency.isNullOrEmpty()) {
                reductionText = "${coupon.currency} $reductionText"
            }

            textInternalPromoValue.text = reductionText
        } else if (coupon.percentage != null && coupon.percentage!!.toFloat() > 0.0f) {
            internalPromoAmount = originalPrice * (coupon.percentage!!.toFloat() / 100)

            textInternalPromoValue.text = "- ${coupon.percentage!!.toFloat()}%"
        } else if (coupon.nbInfluencers != null && coupon.nbInfluencers!!.toInt() > 0) {
            textInternalPromoValue.text = "+${coupon.nbInfluencers!!.toInt()}"
            imgInternalPromoInfluencers.visibility = View.VISIBLE
        }
    }

    fun setupRecyclerView() {
        Log.d(TAG, "setupRecyclerView()")
        // Starts with an empty list that refreshRecyclerView fills from onPostResume; this
        // activity is the card click listener.
        adapter = CardsListingAdapter(this, ArrayList(), this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    fun refreshRecyclerView(cards: List<Card>) {
        Log.d(TAG, "refreshRecyclerView()")
        // An empty list is ignored, so the adapter keeps the cards it already shows.
        if (adapter != null && cards.isNotEmpty()) {
            Log.d(TAG, "refreshRecyclerView() :: update adapter")
            adapter?.updateListCards(cards.toMutableList())
        }
    }

    /**
     * Hides the previous result right away and restarts the timer. Typing "ABC" within a second
     * makes three calls but one lookup for "ABC", one second after the last key.
     */
    fun trySearch() {
        Log.d(TAG, "trySearch() :: query = ${editTextCouponCode.text}")

        textValueCoupon.visibility = View.GONE
        textDescriptionCoupon.visibility = View.GONE
        imgCouponInfluencers.visibility = View.GONE
        imgConfirmCoupon.visibility = View.GONE

        if (handlerSearch != null && runner != null) {
            handlerSearch?.removeCallbacks(runner!!)
        }

        if (handlerSearch != null) {
            handlerSearch?.postDelayed(runner!!, 1000)
        }
    }

    fun searchCoupon(query: String?) {
        Log.d(TAG, "searchCoupon() :: query = $query")

        // An empty query hides the result views without a network call, and couponCode and
        // couponCodeAmount keep their earlier values.
        if (!query.isNullOrEmpty()) {
            // The callback has three outcomes: an error string is shown as the description,
            // success false shows "...", and success with a null result shows an empty
            // description.
            StripeUtils.checkCouponCode(query) { success, error, result ->
                textDescriptionCoupon.text = ""

                if (error == null) {
                    if (success) {
                        Log.d(TAG, "searchCoupon() :: SUCCESS ")
                        if (result != null) {
                            if (result.content != null) {
                                textDescriptionCoupon.text = Html.fromHtml(result.content).trim()
                            }

                            // Same order as calculateCouponReduction (amount, percentage,
                            // influencers), but here the currency is appended after the amount.
                            if (result.amount != null && result.amount!!.toFloat() > 0.0F) {
                                couponCodeAmount = result.amount!!.toFloat()

                                var reductionText = "- ${StringUtils.getFormattedPrice(result.amount!!.toFloat())}"

                                if (!result.currency.isNullOrEmpty()) {
                                    reductionText = "$reductionText${result.currency}"
                                }

                                textValueCoupon.text = reductionText
                            } else if (result.percentage != null && result.percentage!!.toFloat() > 0.0f) {
                                couponCodeAmount = originalPrice * (result.percentage!!.toFloat() / 100)

                                textValueCoupon.text = "- ${result.percentage!!.toFloat()}%"
                            } else if (result.nbInfluencers != null && result.nbInfluencers!!.toInt() > 0) {
                                textValueCoupon.text = "+${result.nbInfluencers!!.toInt()}"
                                imgCouponInfluencers.visibility = View.VISIBLE
                            }

                            // Stored before refreshPrice so the new price and the coupon later
                            // sent to Stripe match; an influencer-only coupon leaves
                            // couponCodeAmount unchanged.
                            couponCode = result
                            refreshPrice()

                            textValueCoupon.visibility = View.VISIBLE
                            textDescriptionCoupon.visibility = View.VISIBLE
                            imgErrorCoupon.visibility = View.GONE
                            imgConfirmCoupon.visibility = View.VISIBLE
                        } else {
                            textDescriptionCoupon.visibility = View.VISIBLE
                            imgConfirmCoupon.visibility = View.GONE
                            imgErrorCoupon.visibility = View.GONE
                        }
                    } else {
                        textDescriptionCoupon.text = "..."
                        textDescriptionCoupon.visibility = View.VISIBLE
                        imgErrorCoupon.visibility = View.GONE
                        imgConfirmCoupon.visibility = View.GONE
                    }
                } else {
                    Log.d(TAG, "searchCoupon() :: error = $error")

                    textDescriptionCoupon.text = error
                    textDescriptionCoupon.visibility = View.VISIBLE
                    imgErrorCoupon.visibility = View.GONE
                    imgConfirmCoupon.visibility = View.GONE
                }
            }
        } else {
            textDescriptionCoupon.visibility = View.GONE
            imgErrorCoupon.visibility = View.GONE
            imgConfirmCoupon.visibility = View.GONE
        }
    }

    /**
     * Needs subscription to be non-null. With originalPrice 20, couponCodeAmount 5 and a 10%
     * internal promo (2), finalPrice is 13.
     */
    fun refreshPrice() {
        Log.d(TAG, "refreshPrice()")
        price = "${subscription!!.currency} "

        var finalPrice = (originalPrice - couponCodeAmount - internalPromoAmount)

        price += " ${StringUtils.getFormattedPrice(finalPrice)}"

        textPrice.text = price
    }

    fun openStripeAddCardActivity() {
        NavigationManager().launchActivity(this, AddNewCardActivity::class.java)
    }

    /**
     * Reached only with a selected card, which the proceed button checks. Confirm calls
     * startSubscription and Cancel passes no handler.
     */
    fun proceedToPayment() {
        if (subscription!!.validityPeriod != null) {
            val period = subscription!!.validityPeriod
            val type = period.toString()
        }

        // The two messages differ only in the "auto-renew" wording; price is the discounted string
        // built by refreshPrice.
        if (!switchAutoRenew.isChecked) {
            NavigationManager().showError(this,	"Confirm Subscription",
                "You are about to make a payment of $price by using your ${AppCore.currentSelectedCard!!.brand} card ending with ${AppCore.currentSelectedCard!!.last}.",
                "Confirm", { _, _ ->
                    startSubscription()
            }, "Cancel", null)
        } else {
            NavigationManager().showError(this,	"Confirm Subscription",
                "You are about to make an auto-renew payment of $price by using your ${AppCore.currentSelectedCard!!.brand} card ending with ${AppCore.currentSelectedCard!!.last}.",
                "Confirm", { _, _ ->
                    startSubscription()
            }, "Cancel", null)
        }
    }

    /**
     * Needs the selected card to carry an intentID; without it the method only logs and shows no
     * loading screen.
     */
    fun startSubscription() {
        if (AppCore.currentSelectedCard!!.intentID != null) {
            showLoadingScreen()

            val date = Date()
            // couponID is null unless a typed coupon was found; reductions applied by
            // calculateCouponReduction are not passed here.
            val couponID = couponCode?.objectId

            // Sends the card's Stripe ID and intent, the pack ID, the current time, the auto-renew
            // choice and the coupon ID.
            StripeUtils.createSubscriptionPack(AppCore.currentSelectedCard!!.stripeID,
                AppCore.currentSelectedCard!!.intentID, subscription!!.objectId,
                date, switchAutoRenew.isChecked, couponID) { success, error, result ->
                if (error == null) {
                    if (success) {
                        Log.d(TAG, "startSubscription() :: SUCCESS -> result = $result")
                        // On success the loading screen stays up until confirmSubscription or
                        // updateCustomerWalletInfos hides it.
                        confirmSubscription()
                    } else {
                        NavigationManager().showError(this, "Error Unknown", "Please try again later or contact the support")
                        hideLoadingScreen()
                    }
                } else {
                    Log.d(TAG, "startSubscription() :: error = $error")
                    NavigationManager().showError(this, "Error Stripe", error)
                    hideLoadingScreen()
                }
            }
        } else {
            Log.d(TAG, "startSubscription() :: card no intentID")
        }
    }

    /**
     * With a customer, fetchWallet is called and the flow ends in updateCustomerWalletInfos
     * through the "customer-wallet" receiver; without one it ends here.
     */
    fun confirmSubscription() {
        if (AppCore.currentCustomer != null) {
            AppCore.fetchWallet()
        } else {
            hideLoadingScreen()

            congratsSubscription("Congratulation", "Your subscription is now active. You can manage your subscription plan on your account preferences.")
        }
    }

    fun updateCustomerWalletInfos() {
        Log.d(TAG, "updateCustomerWalletInfos()")
        // With no wallet the loading screen is hidden and no congratulation dialog appears.
        if (AppCore.currentWallet != null) {
            AppCore.currentWallet!!.isAutoRenew = switchAutoRenew.isChecked

            if (switchAutoRenew.isChecked && subscription != null) {
                // autoRenewPack is set only when auto-renew is on; otherwise the wallet keeps
                // whatever pack it had.
                AppCore.currentWallet!!.autoRenewPack = subscription!!
            }

            // The save callback does not read its argument, so the congratulation dialog follows
            // once the background save completes.
            AppCore.currentWallet!!.saveInBackground {
                hideLoadingScreen()

                congratsSubscription("Congratulation", "Your subscription is now active. You can manage your subscription plan on your account preferences.")
            }
        } else {
            hideLoadingScreen()
        }
    }

    /**
     * Pressing OK sets AppCore.isForceBack and then leaves the screen through onBackPressed.
     */
    fun congratsSubscription(title: String, message: String) {
        NavigationManager().showError(this, title, message, "OK!", { _, _ ->
            AppCore.isForceBack = true
            onBackPressed()
        })
    }

    fun showErrorSelectedCard() {
        NavigationManager().showError(this,	"Select your Card", "Please select your payment method by adding a new card or clicking on one of your existing card.")
    }

    //region ACTIVITY RESULT
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        Log.d(TAG, "onActivityResult()")
    }
    //endregion

    //region CALLBACKS
    override fun OnItemCardClicked(card: Card) {
        // Stored in AppCore so onPostResume and the payment methods read the same card.
        AppCore.currentSelectedCard = card
        adapter?.updateSelectedCard(card)
    }

    inner class OnButtonAddCardClickListener: View.OnClickListener {
        override fun onClick(view: View?) {
            openStripeAddCardActivity()
        }
    }

    inner class OnButtonProceedPaymentClickListener: View.OnClickListener {
        override fun onClick(view: View?) {
            // Without a selected card the user is asked to pick or add one instead of paying.
            if (AppCore.currentSelectedCard != null) {
                proceedToPayment()
            } else {
                showErrorSelectedCard()
            }
        }
    }
    //endregion
}
