/*
 * Shows the customer's wallet: balance, expiration date, number of pending campaign requests, auto
 * top-up settings and a list of wallet entries, all read from AppCore. onCreate registers two
 * broadcast receivers, binds views and fills them from the wallet already held in AppCore. Each
 * onPostResume asks AppCore to fetch the wallet and its entries, and the "customer-wallet" and
 * "wallet-entries" notifications bring the results back through setupBasicInfos and
 * refreshUserConsumption. Pending requests come from a ParseAPI callback instead. The switch and
 * the pack dialog write changes into AppCore's customer and wallet objects and save them in the
 * background.
 */
package io.jalvibex.proximity.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.switchmaterial.SwitchMaterial

import io.jalvibex.proximity.R
import io.jalvibex.proximity.adapter.ConsumptionAdapter
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.CampaignRedeemed
import io.jalvibex.proximity.model.CustomerWalletEntry
import io.jalvibex.proximity.model.SubscriptionPack
import io.jalvibex.proximity.utils.DateUtils
import io.jalvibex.proximity.utils.NavigationManager
import io.jalvibex.proximity.utils.ViewUtils
import io.jalvibex.proximity.webservices.ParseAPI

class MyAccountActivity : SuperActivity(),
    ConsumptionAdapter.OnConsumptionClickListener {

    /**
     * Tag used by every Log.d call in this class, including those in the inner listeners and
     * receivers.
     */
    val TAG = "MyAccountActivity"

    /**
     * Copied once from AppCore.listSubscriptions in onCreate and never refreshed, so the pack
     * dialog offers the packs known when the activity was created.
     */
    private var subscriptionPacks: List<SubscriptionPack>? = null
    /**
     * Holds the last successful result of getCampaignRequestPending; it is null until the first
     * success and is kept when a later fetch fails.
     */
    var campaignsRequestPending : List<CampaignRedeemed>? = null
    /**
     * Created empty in setupRecyclerView; only refreshUserConsumption puts entries into it.
     */
    private var adapter: ConsumptionAdapter? = null
    /**
     * Kept so refreshRequestCampaigns can cancel the pulse once no requests remain; each refresh
     * that finds requests overwrites it with a new animation.
     */
    var animRequestPending : Animation? = null

    // Views
    private lateinit var buttonTopUp : Button
    private lateinit var textTitleNavBar : TextView
    private lateinit var textInfluencerStatistic : TextView
    private lateinit var textTransactionsHistory : TextView
    private lateinit var layoutRecurringPayment : LinearLayout
    private lateinit var textRecurringPayment : TextView
    private lateinit var textRecurringPack : TextView
    private lateinit var layoutExpiresOn : RelativeLayout
    private lateinit var layoutAutoTopUp : RelativeLayout
    private lateinit var switchAutoTopUp : SwitchMaterial
    private lateinit var textAutoTopup : TextView
    private lateinit var textRefill : TextView
    private lateinit var textRefillPack : TextView
    private lateinit var textAutoTopupTitle : TextView
    /**
     * Despite its name, this view labels the pending request count; setupMultiLanguage gives it
     * the pending request text.
     */
    private lateinit var textTotalUsed : TextView
    /**
     * Shows the number of pending campaign requests, or "--" when there are none.
     */
    private lateinit var textTotalUsedNumber : TextView
    /**
     * Labels the expiration date; textTotalBoughtNumber below holds the formatted validUntil date.
     */
    private lateinit var textTotalBought : TextView
    private lateinit var textTotalBoughtNumber : TextView
    private lateinit var textBalance : TextView
    private lateinit var textBalanceNumber : TextView
    private lateinit var buttonChooseAutoTopup : Button
    private lateinit var buttonPendingRequest : Button
    private lateinit var layoutPendingRequest: RelativeLayout
    private lateinit var imgButtonCouponReduction : ImageButton
    private lateinit var recyclerView : RecyclerView

    /**
     * On activity created
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_account)

        // Setup Navigation Bar
        addBackNavigationButton(null)

        // Registration comes before the fetches started in onPostResume, so their notifications
        // reach these receivers; onDestroy unregisters the same receiver objects.
        AppCore.registerToNotifications(this,
            "wallet-entries", walletEntriesFetchedNotification)
        AppCore.registerToNotifications(this,
            "customer-wallet", walletFetchedNotification)

        // Take susbscription from AppCore
        subscriptionPacks = AppCore.listSubscriptions

        // Bind views
        textTitleNavBar = findViewById(R.id.nav_top_bar_text_title)
        recyclerView = findViewById(R.id.my_account_recycler_view)
        textInfluencerStatistic = findViewById(R.id.my_account_text_influencers_statistics)
        textTransactionsHistory = findViewById(R.id.my_account_text_transactions_history)
        layoutRecurringPayment = findViewById(R.id.my_account_layout_recurring_payment)
        textRecurringPayment = findViewById(R.id.my_account_text_recurring_payment)
        textRecurringPack = findViewById(R.id.my_account_text_recurring_pack)
        layoutExpiresOn = findViewById(R.id.my_account_layout_expiration_on)
        layoutAutoTopUp = findViewById(R.id.payment_cards_layout_auto_renew)
        buttonTopUp = findViewById(R.id.my_account_button_topup)
        switchAutoTopUp = findViewById(R.id.my_account_switch_auto_topup)
        textAutoTopup = findViewById(R.id.my_account_text_auto_topup)
        textBalance = findViewById(R.id.my_account_text_balance)
        textTotalUsed = findViewById(R.id.my_account_text_used)
        textTotalBought = findViewById(R.id.my_account_text_bought)
        textBalanceNumber = findViewById(R.id.my_account_text_balance_number)
        textTotalUsedNumber = findViewById(R.id.my_account_text_used_number)
        textTotalBoughtNumber = findViewById(R.id.my_account_text_bought_number)
        buttonChooseAutoTopup = findViewById(R.id.my_account_button_choose_auto_topup_pack)
        layoutPendingRequest = findViewById(R.id.my_account_layout_pending_request)
        buttonPendingRequest = findViewById(R.id.my_account_button_pending_request)
        textAutoTopupTitle = findViewById(R.id.my_account_text_auto_topup_title)
        textRefill = findViewById(R.id.my_account_text_refill)
        textRefillPack = findViewById(R.id.my_account_text_pack_chosen)
        imgButtonCouponReduction = findViewById(R.id.my_account_bar_button_special_right)
        // Shown whatever the wallet state, so the coupon screen stays reachable even without a
        // wallet.
        imgButtonCouponReduction.visibility = View.VISIBLE

        // Fixed English title, replaced by setupMultiLanguage when a translationAPI exists.
        textTitleNavBar.text = "Influencers Consumption"

        // Setup views
        setupBasicInfos()
        // These setup calls run only after every view above is bound, because they write to
        // lateinit properties and would throw if called earlier.
        setupRecyclerView()
        setupMultiLanguage()

        // Auto top up hidden by default
        switchAutoTopUp.isChecked = false
        // Auto top-up stays hidden unless the wallet has an autoRenewPack, as checked below.
        layoutAutoTopUp.visibility = View.GONE

        // Auto expire view
        layoutExpiresOn.visibility = View.INVISIBLE

        if(AppCore.currentWallet != null) {
            // The initial state is set before the listener is attached, so it does not trigger
            // updateCustomerAutoSetting or a save.
            switchAutoTopUp.isChecked = AppCore.currentWallet!!.isAutoRenew
        }

        // Handlers
        switchAutoTopUp.setOnCheckedChangeListener(OnSwitchChangedStateListener())
        buttonTopUp.setOnClickListener(OnButtonTopClickListener())
        buttonChooseAutoTopup.setOnClickListener(OnButtonChooseAutoTopupClickListener())
        buttonPendingRequest.setOnClickListener(OnButtonPendingRequestClickListener())
        imgButtonCouponReduction.setOnClickListener(OnButtonCouponReductionClickListener())

        if(AppCore.currentWallet != null && AppCore.currentWallet!!.autoRenewPack != null) {
            // Requires the pack name to be non-null, since it is forced with !!. Without
            // translationAPI the name shows as it is.
            val translatedSubsTitle = AppCore.translate(AppCore.currentWallet!!.autoRenewPack!!.name!!, true)
            switchAutoTopUp.visibility = View.VISIBLE
            layoutAutoTopUp.visibility = View.VISIBLE

            // Recurring payment management!
            if(AppCore.currentWallet!!.autoRenewPack!!.nbForcedAutoTopUp != null &&
                    AppCore.currentWallet!!.autoRenewPack!!.nbForcedAutoTopUp!!.toInt() > 0) {
                // The recurring row appears only when nbForcedAutoTopUp is a positive number; a
                // null, zero or negative value hides it.
                layoutRecurringPayment.visibility = View.VISIBLE
                // For example, nbForcedAutoTopUp 6 and nbRenewTopup 2 give "<pack> (2/6)"; a null
                // nbRenewTopup shows as "(0/6)".
                textRecurringPack.text =
                    "$translatedSubsTitle (" + (if (AppCore.currentWallet!!.nbRenewTopup != null) AppCore.currentWallet!!.nbRenewTopup!!.toInt() else 0) + "/" + AppCore.currentWallet!!.autoRenewPack!!.nbForcedAutoTopUp!!.toInt() + ")"
            } else {
                layoutRecurringPayment.visibility = View.GONE
            }
        } else {
            // With no wallet or no autoRenewPack, the switch is hidden too, and layoutAutoTopUp
            // stays GONE from the default set above.
            layoutRecurringPayment.visibility = View.GONE
            switchAutoTopUp.visibility = View.GONE
        }
    }

    /**
     * Runs each time the screen comes back to the front, so the wallet, its entries and pending
     * requests are fetched again every time, not only at creation.
     */
    override fun onPostResume() {
        super.onPostResume()

        AppCore.isForceBack = false

        // Fetch consumption
        fetchConsumption()

        // Retrieve pending request
        retrieveCampaignsRequestPending()
    }

    /**
     * Removes the same receiver instances registered in onCreate before the activity is torn down.
     */
    override fun onDestroy() {
        AppCore.unregisterFromNotifications(this,
            walletEntriesFetchedNotification)
        AppCore.unregisterFromNotifications(this,
            walletFetchedNotification)
        super.onDestroy()
    }

    /**
     * Setup basic infos
     */
    fun setupBasicInfos() {
        // Also called by walletFetchedNotification, so it repaints balance and expiration after
        // every wallet fetch; it does not touch the auto top-up or recurring views, which are set
        // only in onCreate.
        Log.d(TAG, "setupBasicInfos()")

        if (AppCore.currentWallet != null) {
            if(!AppCore.currentWallet!!.paymentGateway.isNullOrEmpty() &&
                AppCore.currentWallet!!.paymentGateway.equals("apple", true)) {

            }

            // When balance is null, neither number view is changed and any earlier text remains.
            if(AppCore.currentWallet!!.balance != null) {
                if(AppCore.currentWallet!!.balance!!.toInt() > 0) {
                    // The balance is shown through toInt(), as a whole number.
                    textBalanceNumber.text = AppCore.currentWallet!!.balance!!.toInt().toString()

                    // Expiration
                    if(AppCore.currentWallet!!.validUntil != null) {
                        // This is the value under the "Expires on" label, formatted as
                        // day/month/two-digit year.
                        textTotalBoughtNumber.text =
                            DateUtils.getDateTimeToFormat(AppCore.currentWallet!!.validUntil, "dd/MM/yy").toString()
                    } else {
                        textTotalBoughtNumber.text = "--"
                    }
                } else {
                    // A zero or negative balance hides the expiration date even when validUntil is
                    // set.
                    textBalanceNumber.text = "0"
                    textTotalBoughtNumber.text = "--"
                }
            }
            imgButtonCouponReduction.visibility = View.VISIBLE
        } else {
            // Without a wallet, both values fall back to the placeholder.
            textBalanceNumber.text = "--"
            textTotalBoughtNumber.text = "--"
        }
    }

    /**
     * Setup recycler view
     */
    fun setupRecyclerView() {
        Log.d(TAG, "setupRecyclerView()")
        // Passing this activity as the listener routes item clicks to onItemConsumptionClicked.
        adapter = ConsumptionAdapter(this, ArrayList(), this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    /**
     * Setup multi-language texts
     */
    fun setupMultiLanguage() {
        // Without a translationAPI, every view keeps its layout text and the title keeps the fixed
        // English string.
        if(AppCore.translationAPI != null) {

            // Top bar title
            AppCore.translationAPI!!.translateTextView(textTitleNavBar,
                getString(R.string.title_text_consumption))

            // Your CTA
            AppCore.translationAPI!!.translateButton(buttonTopUp, getString(R.string.my_account_button_topup))

            // Auto Renew
            AppCore.translationAPI!!.translateTextView(textAutoTopupTitle, getString(R.string.my_account_text_auto_topup))
            AppCore.translationAPI!!.translateTextView(textAutoTopup, getString(R.string.my_account_text_auto_topup_description))

            // Refill
            AppCore.translationAPI!!.translateTextView(textRefill, getString(R.string.my_account_text_auto_refill_pack))

            // Pending Request
            AppCore.translationAPI!!.translateTextView(textTotalUsed, getString(R.string.my_account_text_pending_request))

            // Expires on
            AppCore.translationAPI!!.translateTextView(textTotalBought, getString(R.string.my_account_text_expires_on))

            // Balance
            AppCore.translationAPI!!.translateTextView(textBalance, getString(R.string.my_account_text_balance))

            // Consumption & transaction history
            AppCore.translationAPI!!.translateTextView(textTransactionsHistory, getString(R.string.my_account_text_transaction_history))

            AppCore.translationAPI!!.translateTextView(textRecurringPayment, getString(R.string.my_account_text_recurring_payment))
        }
    }

    /**
     * Retrieve campaigns request pending
     */
    fun retrieveCampaignsRequestPending() {
        Log.d(TAG, "retrieveCampaignsRequestPending()")
        // Without a current customer nothing is fetched, and the counter keeps whatever it showed
        // before.
        if(AppCore.currentCustomer != null) {
            ParseAPI.getCampaignRequestPending(AppCore.currentCustomer!!
            ) { success, campaigns ->
                if (success) {
                    // On failure the previous list is kept, but the counter is still repainted
                    // from it.
                    campaignsRequestPending = campaigns
                }
                refreshRequestCampaigns()
            }
        }
    }

    /**
     * Refresh request campaigns
     */
    fun refreshRequestCampaigns() {
        if (!campaignsRequestPending.isNullOrEmpty()) {
            textTotalUsedNumber.text = campaignsRequestPending!!.size.toString()
            // Each call that finds requests starts a new scale pulse from 1 to 1.065 on the
            // pending layout and replaces the stored handle.
            animRequestPending = ViewUtils.animateScaleView(
                layoutPendingRequest,
                1f,
                1.065f,
                true
            )
        } else {
            textTotalUsedNumber.text = "--"
            // The safe call covers the case where no pulse was ever started; only the most recent
            // animation is cancelled.
            animRequestPending?.cancel()
        }
    }

    /**
     * Updates the user profile remotely
     */
    fun updateCustomerAutoSetting() {
        Log.d(TAG, "updateCustomerAutoSetting()")

        if(AppCore.currentCustomer != null) {
            // Customer and wallet both get the switch state and are saved independently; a failed
            // save is only logged and the local value is not reverted.
            AppCore.currentCustomer!!.autoRenew = switchAutoTopUp.isChecked
            AppCore.currentCustomer!!.saveInBackground { e ->
                if (e == null) {
                    // Saved successfully.
                    Log.d(TAG, "updateCustomerAutoSetting() PROFILE :: success !")
                } else {
                    // The save failed.
                    Log.d(TAG, "updateCustomerAutoSetting() PROFILE :: error !")
                }
            }
        }

        if(AppCore.currentWallet != null) {
            AppCore.currentWallet!!.isAutoRenew = switchAutoTopUp.isChecked
            AppCore.currentWallet!!.saveInBackground { e ->
                if (e == null) {
                    // Saved successfully.
                    Log.d(TAG, "updateCustomerAutoSetting() WALLET :: success !")
                } else {
                    // The save failed.
                    Log.d(TAG, "updateCustomerAutoSetting() WALLET :: error !")
                }
            }
        }
    }

    /**
     * Open refill pack selection
     */
    fun openPackSelection() {
        Log.d(TAG, "openPackSelection()")
        // With no packs, the button does nothing.
        if(!subscriptionPacks.isNullOrEmpty()) {
            // filteredList and listTitles are filled in the same loop, so the index clicked in the
            // dialog points at the matching pack. One-shot packs and packs without a name are left
            // out, and if all are left out the dialog shows no items.
            val filteredList : MutableList<SubscriptionPack> = ArrayList()
            val builder = AlertDialog.Builder(this)
            builder.setTitle(AppCore.translate("Refill Package"))
            val listTitles = ArrayList<String>()
            for (pack in subscriptionPacks!!) {
                if(!pack.isOneShot && pack.name != null) {
                    filteredList.add(pack)
                    listTitles.add(
                        AppCore.translate(pack.name!!, true))
                }
            }
            builder.setItems(listTitles.toTypedArray()) { dialog, item ->
                updatePackSelected(filteredList[item])
                dialog.dismiss()
            }
            builder.show()
        }
    }

    /**
     * On pack selected
     */
    fun updatePackSelected(pack: SubscriptionPack) {
        Log.d(TAG, "updatePackSelected() : " + pack.name)
        textRefill.visibility = View.VISIBLE
        textRefillPack.visibility = View.VISIBLE
        // Packs reaching here from openPackSelection have a non-null name, which the !! requires.
        textRefillPack.text = AppCore.translate(pack.name!!, true)

        if(AppCore.currentWallet != null) {
            // The pack is set locally before saving, so a failed save leaves the new pack on the
            // wallet object and on screen; the failure is only logged.
            AppCore.currentWallet!!.autoRenewPack = pack
            AppCore.currentWallet!!.saveInBackground { e ->
                if (e == null) {
                    // Saved successfully.
                    Log.d(TAG, "updatePackSelected() WALLET :: autoRenewPack set -> success !")
                } else {
                    // The save failed.
                    Log.d(TAG, "updatePackSelected() WALLET :: autoRenewPack set -> error !")
                }
            }
        }
    }

    /**
     * Fetch user consumption
     */
    fun fetchConsumption() {
        Log.d(TAG, "fetchConsumption()")
        // These calls only start the fetches; results come back through the "customer-wallet" and
        // "wallet-entries" notifications handled by the receivers.
        AppCore.fetchWallet()
        AppCore.fetchWalletEntries()
    }

    /**
     * Refresh user consumption list
     */
    fun refreshUserConsumption() {
        Log.d(TAG, "refreshUserConsumption()")

        // A null or empty entry list leaves the adapter unchanged, so previously shown entries are
        // never cleared here.
        if(!AppCore.currentWalletEntries.isNullOrEmpty()) {
            // Insert inside adapter
            if (adapter != null) {
                // toMutableList gives the adapter a new list rather than AppCore's own.
                adapter!!.updateListWalletEntries(AppCore.currentWalletEntries!!.toMutableList())
            }
        }
    }

    /**
     * Launch request pending list
     */
    fun launchPendingRequestList() {
        Log.d(TAG, "launchPendingRequestList()")
        // When there are no pending requests, the pending request button does nothing.
        if(!campaignsRequestPending.isNullOrEmpty()) {
            // Launch new activity
            val navManager = NavigationManager()
            navManager.launchActivity(this,PendingRequestsActivity::class.java)
        }
    }

    /**
     * Launch coupon reductions list
     */
    fun launchCouponReductionsList() {
        Log.d(TAG, "launchPendingRequestList()")
        val navManager = NavigationManager()
        navManager.launchActivity(this@MyAccountActivity, CouponReductionActivity::class.java)
    }

    /**
     * Launch subscription activity
     */
    fun launchSubscriptionActivity() {
        Log.d(TAG, "launchSubscriptionActivity()")
        val navManager = NavigationManager()
        navManager.launchActivity(this@MyAccountActivity, SubscriptionActivity::class.java)
    }

    /**
     * Launch pop-up error if there is an iOS Subscription
     */
    fun showErrorAppleInAppSubscription() {
        Log.d(TAG, "showErrorAppleInAppSubscription()")

        val defaultTitle = "Platform Conflict"
        val defaultDescription = "Your current subscription has been made on an iOS device " +
                "therefore you need to manage your subscription directly from your apple account"
        // Each text falls back to its English default when there is no translationAPI or when
        // translate returns null.
        val title : String = AppCore.translationAPI?.translate(defaultTitle, "myaccount.button.text.ios.gateway.title") ?: defaultTitle
        val description : String = AppCore.translationAPI?.translate(defaultDescription, "myaccount.button.text.ios.gateway.description") ?: defaultDescription
        val navManager = NavigationManager()
        navManager.showError(this, title, description,
            "OK",null)
    }

    /**
     * ON BUTTON TOP CLICKED
     */
    inner class OnButtonTopClickListener
        : View.OnClickListener {

        override fun onClick(v: View?) {
            // A wallet whose gateway is "apple", in any letter case, gets the platform error
            // instead of the subscription screen; no wallet or no gateway opens the subscription
            // screen.
            if (AppCore.currentWallet != null && !AppCore.currentWallet!!.paymentGateway.isNullOrEmpty() &&
                AppCore.currentWallet!!.paymentGateway.equals("apple", true)) {
                showErrorAppleInAppSubscription()
            } else {
                launchSubscriptionActivity()
            }
        }
    }

    /**
     * ON BUTTON CHOOSE PACK
     */
    inner class OnButtonChooseAutoTopupClickListener
        : View.OnClickListener {

        override fun onClick(v: View?) {
            openPackSelection()
        }
    }

    /**
     * ON BUTTON PENDING REQUEST CLICK
     */
    inner class OnButtonPendingRequestClickListener
        : View.OnClickListener {

        override fun onClick(v: View?) {
            launchPendingRequestList()
        }
    }

    /**
     * ON BUTTON COUPON REDUCTION click
     */
    inner class OnButtonCouponReductionClickListener
        : View.OnClickListener {

        override fun onClick(v: View?) {
            launchCouponReductionsList()
        }
    }

    /**
     * ON SWITCH STATE CHANGED
     */
    inner class OnSwitchChangedStateListener
        : CompoundButton.OnCheckedChangeListener {

        // Fires on every change of isChecked after the listener is attached, and each change saves
        // both customer and wallet.
        override fun onCheckedChanged(compoundButton:
                                      CompoundButton?, switchState: Boolean) {
            updateCustomerAutoSetting()
        }
    }

    /**
     * ON ITEM CLICKED
     */
    override fun onItemConsumptionClicked(walletEntry: CustomerWalletEntry) {
        // Item clicks are only logged.
        Log.d(TAG, "onItemConsumptionClicked()")
    }

    /**
     * Notification receiver
     */
    val walletEntriesFetchedNotification : BroadcastReceiver = object : BroadcastReceiver() {
        // Declared as a property initializer, so it already exists when onCreate registers it.
        override fun onReceive(context: Context?, intent: Intent) {
            Log.d(TAG, "NOTIFICATION RECEIVED :: customer wallet entries fetched !")
            refreshUserConsumption()
        }
    };

    /**
     * Notification receiver
     */
    val walletFetchedNotification : BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            Log.d(TAG, "NOTIFICATION RECEIVED :: customer wallet fetched !")
            // Repaints balance and expiration from the freshly fetched wallet in AppCore.
            setupBasicInfos()
        }
    };
}
