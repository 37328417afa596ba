/*
 * Shows the subscription plans in a RecyclerView and, when the remote config enables it, a
 * blinking banner offering free days from the customer's referral code. Most state is shared
 * through the AppCore singleton: onCreate consumes isFromHome and clears availableReduction, and
 * each resume reads isForceBack and the cached listSubscriptions. On resume the cached packs are
 * shown first, then ParseAPI fetches fresh packs, and refreshRecyclerView drops the one-shot packs
 * already used before passing the rest to SubscriptionsAdapter. setupRecyclerView must run in
 * onCreate before any refresh, because it creates the adapter that every refresh writes to.
 * Tapping a pack stores it in AppCore.currentSubscription and opens PaymentActivity.
 */
package io.jalvibex.proximity.activity

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.jalvibex.proximity.R
import io.jalvibex.proximity.adapter.SubscriptionsAdapter
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.ReferralCode
import io.jalvibex.proximity.model.SubscriptionPack
import io.jalvibex.proximity.utils.NavigationManager
import io.jalvibex.proximity.utils.StringUtils
import io.jalvibex.proximity.webservices.ParseAPI

class SubscriptionActivity : SuperActivity(), SubscriptionsAdapter.OnItemSubscriptionClickListener {

    /**
     * Log tag used by every Log.d call in this activity.
     */
    private val TAG = "SubActivity"
    private lateinit var textTitleNavBar       : TextView
    private lateinit var recyclerView          : RecyclerView
    private lateinit var layoutBanner          : RelativeLayout
    private lateinit var textBanner            : TextView
    private lateinit var textHeader            : TextView
    /**
     * Created in setupRecyclerView and non-null after onCreate; the later uses still guard it with
     * null checks.
     */
    private var adapter                        : SubscriptionsAdapter? = null
    /**
     * Starts as monthly; selectMonthly and selectYearly are the only shown writers.
     */
    var isMonthly = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)
        // isFromHome is read once and then reset below, so the back button is skipped only on the
        // first opening after the flag was set.
        val isFromHome = AppCore.isFromHome
        if (!isFromHome) {
            addBackNavigationButton(null)
        }
        AppCore.isFromHome = false
        // Clears any reduction from an earlier visit; checkForInternalPromotions sets it again on
        // each resume if one is found.
        AppCore.availableReduction = null
        textTitleNavBar             = findViewById(R.id.nav_top_bar_text_title)
        recyclerView                = findViewById(R.id.subscription_recycler_view)
        layoutBanner                = findViewById(R.id.subscription_layout_banner)
        textBanner                  = findViewById(R.id.subscription_text_banner)
        textHeader                  = findViewById(R.id.subscription_text_description)
        setupRecyclerView()
        // This hardcoded title stays only when translationAPI is null; setupMultiLanguage runs
        // next and can replace it, so these two lines must stay in this order.
        textTitleNavBar.text        = "Subscription Plans"

        setupMultiLanguage()

        when {
            AppCore.config != null && AppCore.config!!.isDaysOfferBannerActive -> {
                Log.d(TAG, "onCreate() :: banner is Active")
                when {
                    // A positive wallet balance hides the banner even when the customer has a
                    // referral ID, because this branch is checked first.
                    AppCore.currentWallet != null && AppCore.currentWallet!!.balance != null && AppCore.currentWallet!!.balance!!.toInt() > 0 -> {
                        Log.d(TAG, "onCreate() :: user already have subscription / OR / no referralCode")
                        layoutBanner.visibility = View.GONE
                    }
                    AppCore.currentCustomer != null && !AppCore.currentCustomer!!.referralID.isNullOrEmpty() -> {
                        Log.d(TAG, "onCreate() :: banner is Active and have referral and no subscription")
                        // The lookup is asynchronous, so its callback runs after the unconditional
                        // hide at the end of onCreate and can still show the banner.
                        checkReferralCodeUser(AppCore.currentCustomer!!.referralID!!)
                    }
                    else -> {
                        Log.d(TAG, "onCreate() :: user already have subscription / OR / no referralCode")
                        layoutBanner.visibility = View.GONE
                    }
                }
            }
            else -> {
                Log.d(TAG, "onCreate() :: banner is not Active")
                layoutBanner.visibility = View.GONE
            }
        }
        // Hidden until the referral lookup has an offer to show
        layoutBanner.visibility = View.GONE
    }

    override fun onPostResume() {
        super.onPostResume()
        // When the shared force-back flag is set, the screen closes at once and skips the fetch
        // and the promotion check.
        if (AppCore.isForceBack) {
            onBackPressed()
        }
        else {
            val listSubscriptions = AppCore.listSubscriptions
            // Showing the cached packs first fills the list right away while the network fetch is
            // still running.
            if (listSubscriptions != null && listSubscriptions.isNotEmpty()) {
                refreshRecyclerView(listSubscriptions)
            }
            fetchSubscriptions()
            checkForInternalPromotions()
        }
    }

    fun setupMultiLanguage() {
        if (AppCore.translationAPI != null) {
            // Both views are translated only when translationAPI exists; otherwise they keep their
            // current text.
            AppCore.translationAPI!!.translateTextView(textTitleNavBar, getString(R.string.title_text_subscriptions))
            AppCore.translationAPI!!.translateTextView(textHeader, getString(R.string.subscription_text_header))
        }
    }

    fun setupRecyclerView() {
        Log.d(TAG, "setupRecyclerView()")
        adapter             = SubscriptionsAdapter(this, ArrayList(), this)
        recyclerView.layoutManager  = LinearLayoutManager(this)
        recyclerView.adapter        = adapter
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // ### FETCHING DATA ### ###
    /////////////////////////////////////////////////////////////////////////////////////////////////

    fun fetchSubscriptions() {
        Log.d(TAG, "fetchSubscriptions()")
        // Requires AppCore.currentCustomer and its country to be set, because both are
        // dereferenced with !! before the request is sent.
        ParseAPI.getAllSubscriptionsPacks(AppCore.currentCustomer!!.country!!) { result, subscriptions ->
            if (result && subscriptions != null && subscriptions.isNotEmpty()) {
                AppCore.listSubscriptions = subscriptions
                AppCore.subscriptionsAllFetched = true
                AppCore.checkSubscriptionsPackRedeemed()
                // The list is read back from AppCore after checkSubscriptionsPackRedeemed runs, so
                // the adapter gets whatever AppCore holds after that call instead of the raw
                // response.
                val listSubscriptions = AppCore.listSubscriptions
                if (listSubscriptions != null && listSubscriptions.isNotEmpty()) {
                    refreshRecyclerView(listSubscriptions)
                }
            }
        }
    }

    fun checkForInternalPromotions() {
        AppCore.checkIfHasSubscriptionReduction { customer ->
            if (customer != null) {
                AppCore.availableReduction = customer
                adapter?.addCouponReduction(AppCore.availableReduction)
            }
        }
    }

    fun refreshRecyclerView(subscriptions: List<SubscriptionPack>) {
        Log.d(TAG, "refreshRecyclerView()")
        val list : ArrayList<SubscriptionPack> = ArrayList()
        // Packs are compared with ==, so data-class or overridden equals decides a match. For
        // example, subscriptions [A, B, C] with used [B] gives [A, C].
        if (AppCore.oneShotSubscriptionsUsed != null && AppCore.oneShotSubscriptionsUsed!!.isNotEmpty()) {
            for (subA in subscriptions) {
                var isUsed = false
                for (subB in AppCore.oneShotSubscriptionsUsed!!) {
                    if (subA == subB) { isUsed = true }
                }
                if (!isUsed) { list.add(subA) }
            }
            // The guard checks the unfiltered input, so if every pack was already used, the
            // adapter still receives an empty list and clears.
            if (adapter != null && subscriptions.isNotEmpty()) {
                Log.d(TAG, "refreshRecyclerView() :: update adapter with one shot check")
                adapter!!.updateListSubscriptions(list)
            }
        }
        else {
            // An empty input never reaches the adapter, so the previous list stays visible;
            // toMutableList passes a new copy rather than the caller's list.
            if (adapter != null && subscriptions.isNotEmpty()) {
                Log.d(TAG, "refreshRecyclerView() :: update adapter")
                adapter!!.updateListSubscriptions(subscriptions.toMutableList())
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // ### UPDATING UI ### ###
    /////////////////////////////////////////////////////////////////////////////////////////////////

    fun updateUI() {
    }

    fun selectMonthly() {
        // Only the flag changes here; the list is rebuilt from the cached
        // AppCore.listSubscriptions and nothing is fetched.
        isMonthly = true
        updateUI()
        updateData()
    }

    fun selectYearly() {
        isMonthly = false
        updateUI()
        updateData()
    }

    fun updateData() {
        // With no cached packs, nothing is refreshed.
        val listSubscriptions = AppCore.listSubscriptions
        if (listSubscriptions != null && listSubscriptions.isNotEmpty()) {
            refreshRecyclerView(listSubscriptions)
        }
    }

    fun startBlinkingEffect() {
        Log.d(TAG, "startBlinkingEffect()")
        val blinkingText = textBanner
        // Alpha goes from 0 to 1 in 2000 ms and then back in reverse, so one full fade cycle takes
        // 4000 ms and repeats until the animator is stopped.
        val animator = ObjectAnimator.ofFloat(blinkingText, "alpha", 0.0f, 1.0f).apply {
            duration = 2000
            interpolator = LinearOutSlowInInterpolator()  // Smooth transition effect
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
        }
        animator.start()
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // ### REFERRAL ### ###
    /////////////////////////////////////////////////////////////////////////////////////////////////

    fun checkReferralCodeUser(code: String) {
        Log.d(TAG, "checkReferralCodeUser()")
        // The server callback decides whether the banner becomes visible; every other path in
        // onCreate leaves it hidden.
        ParseAPI.checkIfReferralCodeExistAndFree(code) { result, referralCodes ->
            when {
                result && referralCodes != null && referralCodes.isNotEmpty() -> {
                    var referralCode : ReferralCode? = null
                    // The loop keeps overwriting its match, so the last code with no customer
                    // wins. For example, [X(no customer), Y(customer), Z(no customer)] selects Z.
                    // The loop variable hides the method's code parameter.
                    for (code in referralCodes) {
                        if (code.customer == null) {
                            referralCode = code
                        }
                    }
                    when {
                        referralCode != null -> {
                            Log.d(TAG, "checkReferralCodeUser() :: code exist")
                            when {
                                // With offerDays 15 the banner reads "15 " followed by the
                                // translated phrase; zero or negative days keep it hidden.
                                referralCode.offerDays > 0 -> {
                                    Log.d(TAG, "checkReferralCodeUser() :: code exist with ${referralCode.offerDays} days offer")
                                    // Without translationAPI the English text shows.
                                    textBanner.text = "${referralCode.offerDays} " + AppCore.translate("days offer on your first subscription!")
                                    layoutBanner.visibility = View.VISIBLE
                                    StringUtils.addBlinkingEffect(textBanner)
                                }
                                else -> {
                                    Log.d(TAG, "checkReferralCodeUser() :: code exist but no days available")
                                    layoutBanner.visibility = View.GONE
                                }
                            }
                        }
                        else -> {
                            Log.d(TAG, "checkReferralCodeUser() :: code does not exist")
                            // When every returned code already has a customer, the banner falls
                            // back to a fixed 30-day offer instead of hiding.
                            textBanner.text = "30 " + AppCore.translate("days offer on your first subscription!")
                            layoutBanner.visibility = View.VISIBLE
                            StringUtils.addBlinkingEffect(textBanner)
                        }
                    }
                }
                else -> {
                    // A failed call or an empty result hides the banner.
                    Log.d(TAG, "checkReferralCodeUser() :: error check code")
                    layoutBanner.visibility = View.GONE
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // ### INTERFACE FUNCTIONS ### ###
    /////////////////////////////////////////////////////////////////////////////////////////////////

    inner class OnButtonMonthlyClickedListener: View.OnClickListener {
        /**
         * Inner classes so the handlers can call the activity's own select methods.
         */
        override fun onClick(v: View?) { selectMonthly() }
    }

    inner class OnButtonYearlyClickedListener: View.OnClickListener {
        override fun onClick(v: View?) { selectYearly() }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // # INTERFACES FUNCTIONS # ###
    ///////////////////////////////////////////////////////////////////////////////////////////////

    override fun OnItemSubscriptionClicked(subscription: SubscriptionPack) {
        // The chosen pack is put into shared AppCore state before the next screen is launched, so
        // it is already set when PaymentActivity starts.
        AppCore.currentSubscription = subscription
        NavigationManager().launchActivity(this, PaymentActivity::class.java)
    }
}
