/*
 * Shows the signed-in customer's subscriptions in a list and lets them switch to another plan or
 * turn off auto-renewal. onCreate starts a plan fetch through AppCore and registers a receiver for
 * the "subscription-fetched" notification. When that notification arrives, the receiver sets
 * isSubscriptionFetched, and checkSubscriptions then copies AppCore.listUserSubscriptions into the
 * adapter. The update button clears that flag and opens SubscriptionActivity. The cancel button
 * asks for confirmation, then saves autoRenew = false on AppCore.currentCustomer behind a loading
 * screen.
 */
package io.jalvibex.proximity.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.jalvibex.proximity.R
import io.jalvibex.proximity.adapter.MySubscriptionsAdapter
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.Subscription
import io.jalvibex.proximity.utils.NavigationManager

class MySubscriptionsActivity : SuperActivity(), MySubscriptionsAdapter.OnItemSubscriptionClickListener {
    val TAG = "MySubsActivity"
    private lateinit var textTitleNavBar: TextView
    private lateinit var buttonUpdate: Button
    private lateinit var textHeader: TextView
    private lateinit var buttonCancelPlan: Button
    private lateinit var recyclerView: RecyclerView
    var adapter: MySubscriptionsAdapter? = null
    /**
     * Stays false until the "subscription-fetched" broadcast arrives, so checkSubscriptions
     * ignores AppCore.listUserSubscriptions before a fetch has reported in.
     */
    var isSubscriptionFetched: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_subscriptions)
        addBackNavigationButton(null)

        AppCore.fetchSubscriptionsPlans()

        textTitleNavBar = findViewById(R.id.nav_top_bar_text_title)
        buttonUpdate = findViewById(R.id.my_subscriptions_button_update)
        textHeader = findViewById(R.id.my_subscriptions_text_header)
        buttonCancelPlan = findViewById(R.id.my_subscriptions_button_cancel_plan)
        recyclerView = findViewById(R.id.my_subscriptions_recycler_view)

        textTitleNavBar.setText("My Subscriptions")

        setupRecyclerView()

        buttonUpdate.setOnClickListener(OnButtonUpdateSubscriptionClickListener())
        buttonCancelPlan.setOnClickListener(OnButtonCancelSubscriptionClickListener())

        // The receiver is a property initialised when the activity is constructed, so it already
        // exists here even though it is declared below; onDestroy unregisters the same instance.
        AppCore.registerToNotifications(this, "subscription-fetched", subscriptionUserFetchedNotification)

        setupMultiLanguage()
    }

    val subscriptionUserFetchedNotification = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            Log.d(TAG, "NOTIFICATION RECEIVED :: subscription user fetched !")
            // The flag is set before checkSubscriptions runs, so this call passes its first check
            // and the list is drawn straight away.
            isSubscriptionFetched = true
            checkSubscriptions()
        }
    }

    override fun onResume() {
        super.onResume()

        // The first resume after onCreate usually does nothing, because the flag is still false
        // until the broadcast arrives.
        checkSubscriptions()
    }

    override fun onDestroy() {
        AppCore.unregisterFromNotifications(this, subscriptionUserFetchedNotification)
        super.onDestroy()
    }

    fun setupMultiLanguage(){
        if(AppCore.translationAPI != null){
            AppCore.translationAPI!!.translateTextView(textTitleNavBar, getString(R.string.title_text_mysubs))
            AppCore.translationAPI!!.translateButton(buttonCancelPlan)
        }
    }

    fun checkSubscriptions() {
        Log.d(TAG, "checkSubscriptions()")

        if(isSubscriptionFetched) {
            // A null or empty global list leaves whatever the adapter already shows unchanged.
            if(AppCore.listUserSubscriptions != null && !AppCore.listUserSubscriptions!!.isEmpty()) {
                refreshRecyclerView(AppCore.listUserSubscriptions!!)
            }
        }
    }

    fun setupRecyclerView() {
        Log.d(TAG, "setupRecyclerView()")
        // The adapter starts empty and is only filled later through updateListSubscriptions; this
        // activity is passed as both the context and the item-click listener.
        adapter = MySubscriptionsAdapter(this, ArrayList<Subscription>(), this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    fun refreshRecyclerView(subs: List<Subscription>) {
        Log.d(TAG, "refreshRecyclerView()")
        // Empty input is ignored rather than clearing the adapter, so rows already shown stay
        // visible.
        if(adapter != null &&
                !subs.isEmpty()) {
            Log.d(TAG, "refreshRecyclerView() :: update adapter")
            adapter!!.updateListSubscriptions(subs)
        }
    }

    fun launchSubscriptionActivity() {
        Log.d(TAG, "launchSubscriptionActivity()")
        var navigation = NavigationManager()
        navigation.launchActivity(this, SubscriptionActivity::class.java)
    }

    fun askCancelPlan() {
        Log.d(TAG, "askCancelPlan()")
        var navigation = NavigationManager()
        // Shows a two-button confirmation dialog; only "Yes" has a listener, which runs
        // cancelSubscriptionPlan, while "No" passes null.
        navigation.showError(
                this,
                "Cancel your subscription?",
                "You are about to cancel your subscription plan, by doing so all your campaigns will be stopped once the end date of your plan is reached. Continue?",
                "Yes",
                DialogInterface.OnClickListener { dialog, which ->  cancelSubscriptionPlan()},
                "No",
                null
        )
    }

    fun cancelSubscriptionPlan() {
        Log.d(TAG, "cancelSubscriptionPlan()")

        if(AppCore.currentCustomer != null) {
            // Only auto-renewal is turned off. The save callback hides the loading screen whether
            // or not the save failed, since it ignores its error argument.
            AppCore.currentCustomer?.autoRenew = false
            AppCore.currentCustomer?.saveInBackground { hideLoadingScreen() }
        }

        showLoadingScreen()

    }

    fun updateCustomerPlanSetting() {
        Log.d(TAG, "autoUpdateCustomerPlanSetting()")
        if(AppCore.currentCustomer != null) {
            showLoadingScreen()
            // The callback gets a null exception on success; the loading screen is hidden first in
            // both cases and the result is only logged.
            AppCore.currentCustomer?.saveInBackground {
                e -> hideLoadingScreen()

                if(e == null) {
                    Log.d(TAG, "autoUpdateCustomerPlanSetting() :: success !")
                }
                else {
                    Log.d(TAG, "autoUpdateCustomerPlanSetting() :: error !")
                }
            }
        }
    }

    /**
     * Every toggle saves the current customer as it is, whatever the isChecked value; the switch
     * state itself is never written to the customer.
     */
    inner class OnSwitchChangedStateListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            updateCustomerPlanSetting()
        }
    }

    inner class OnButtonUpdateSubscriptionClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            // The flag is reset so that returning from SubscriptionActivity does not redraw the
            // old global list; the list waits for the next "subscription-fetched" broadcast.
            isSubscriptionFetched = false
            AppCore.isFromHome = false
            launchSubscriptionActivity()
        }
    }

    inner class OnButtonCancelSubscriptionClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
           askCancelPlan()
        }
    }

    inner class OnButtonAutoUpgradeClickListener : View.OnClickListener {
        override fun onClick(view: View?) {

        }
    }

    override fun OnItemSubscriptionClicked(sub: Subscription) { }
}
