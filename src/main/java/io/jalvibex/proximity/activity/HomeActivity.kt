/*
 * Runs the app's main screen: a bottom navigation bar bound to a NavController that uses a
 * KeepStateNavigator, plus a top bar with a notifications badge, a wallet balance, and a
 * pending-request banner. onCreate finds the views, builds the navigation graph and subscribes
 * eight receivers to AppCore notification names, then starts the user-info fetch. The receivers
 * update the UI as AppCore broadcasts results, and the customer-infos receiver starts further
 * fetches (ban list, wallet, version, notifications) whose broadcasts come back to the other
 * receivers. onResume and onPostResume repeat the verification, pending-request, draft and version
 * checks and refresh shared data, and onDestroy removes every receiver that onCreate added.
 */
package io.jalvibex.proximity.activity

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.setupWithNavController

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.parse.GetCallback
import com.parse.ParseUser

import io.jalvibex.proximity.R
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.CampaignRedeemed
import io.jalvibex.proximity.navigation.KeepStateNavigator
import io.jalvibex.proximity.utils.AppUpdateManager
import io.jalvibex.proximity.utils.NavigationManager
import io.jalvibex.proximity.utils.StringUtils
import io.jalvibex.proximity.webservices.ParseAPI

class HomeActivity : SuperActivity() {

    val TAG = "HomeActivity"

    private lateinit var navView: BottomNavigationView
    private lateinit var navController: NavController
    private lateinit var buttonNotifications: ImageButton
    private lateinit var buttonInfluencers: ImageButton
    private lateinit var textBalance: TextView
    private lateinit var badgeNotification: TextView
    private lateinit var titleNavView: TextView
    private lateinit var logoNavView: ImageView
    private lateinit var layoutBannerContainer: RelativeLayout
    private lateinit var buttonBannerInfos: Button
    /**
     * Lets the customer-infos receiver call checkRequestPending only on its first delivery;
     * onResume already calls it on every resume, so later deliveries skip it.
     */
    var firstLaunch = true

    /**
     * Hides both the influencers button and the balance when there is no wallet, no balance, or
     * totalEarned is zero or less; otherwise both are shown and the colour depends on the balance.
     */
    var walletCustomerFetchedNotification: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG,"NOTIFICATION RECEIVED :: customer wallet fetched !")
            if(AppCore.currentWallet == null || AppCore.currentWallet!!.balance == null || AppCore.currentWallet!!.totalEarned <= 0){
                buttonInfluencers.visibility = View.GONE
                textBalance.visibility = View.GONE
            }
            else{
                buttonInfluencers.visibility = View.VISIBLE
                textBalance.visibility = View.VISIBLE
                // The balance is cut to an Int before the test, so 12.7 shows "12" in dark grey,
                // while 0.4 becomes 0 and, like any negative value, shows "0" in red.
                if(AppCore.currentWallet!!.balance!!.toInt() > 0) {
                    textBalance.text = "${AppCore.currentWallet!!.balance!!.toInt()}"
                    textBalance.setTextColor(Color.parseColor("#3f3f3f"))
                    buttonInfluencers.setColorFilter(Color.parseColor("#3f3f3f"));
                }else{
                    textBalance.text = "0"
                    textBalance.setTextColor(Color.parseColor("#FF0D00"))
                    buttonInfluencers.setColorFilter(Color.parseColor("#FF0D00"));
                }
            }
        }}

    /**
     * Applies the customer's country to the translation API when both exist, then starts the
     * dependent fetches whose results arrive through the other receivers.
     */
    val customerInfosFetchedNotification: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG,"NOTIFICATION RECEIVED :: customer infos fetched !")
            if(AppCore.currentCustomer != null && AppCore.currentCustomer!!.country !=  null ){
                if(AppCore.translationAPI != null) {
                    AppCore.translationAPI!!.country = AppCore.currentCustomer!!.country!!
                }
                // set english if sg
                if(AppCore.currentCustomer!!.country!!.code.equals("sg",true)){
                    AppCore.changeLanguage("en")
                }
            }
            // These four calls run on every delivery, even when the customer or its country is
            // null.
            AppCore.fetchBanList()
            AppCore.fetchWallet()
            AppCore.updateVersionApp()
            AppCore.retrieveAllNotifications()
            if(firstLaunch){
                firstLaunch=false
                checkRequestPending()
            }
        }
    }

    val subscriptionUserFetchedNotification: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG,"NOTIFICATION RECEIVED :: subscription user fetched !")
            // The button that opens MySubscriptionsActivity, added once the user has a plan.
            if(buttonInfluencerNav == null && !AppCore.listUserSubscriptions.isNullOrEmpty()) {
                addInfluencersButton(null)
            }
        }
    }
    val notificationsUserFetchedNotification: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG,"NOTIFICATION RECEIVED :: influencer Infos fetched ! -> time to reload datas")
            updateNotifications()
        }
    }
    val configFetchedNotification: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG,"NOTIFICATION RECEIVED :: config fetched !")
            checkVersion()
        }
    }
    val logoutNotification: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG,"NOTIFICATION RECEIVED :: logout time !")
            logout()
        }
    }
    val languageChangedNotification: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG,"NOTIFICATION RECEIVED :: language changed ! -> time to reload datas")
            setupTranslations()
        }
    }
    /**
     * Reapplies the customer's country only when the customer, its country and the translation API
     * are all present, and then retitles the tabs in every case.
     */
    val translationsLoadedNotification: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG,"NOTIFICATION RECEIVED :: translations loaded ! -> time to reload datas")
            if(AppCore.currentCustomer != null && AppCore.currentCustomer!!.country !=  null && AppCore.translationAPI !=  null ){
                AppCore.translationAPI!!.country = AppCore.currentCustomer!!.country!!
            }
            setupTranslations()
        }
    }

    /**
     * Once true, checkEmailVerif stops fetching the user on later resumes; it is per instance, so
     * a new HomeActivity starts checking again.
     */
    var isEmailVerified = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        AppCore.fetchUserInfos()
        navView = findViewById(R.id.nav_view)

        navController = findNavController(R.id.nav_host_fragment)

        titleNavView = findViewById(R.id.nav_top_bar_text_title)
        logoNavView = findViewById(R.id.nav_top_bar_img_logo)
        buttonInfluencers = findViewById(R.id.nav_view_img_button_influencers)
        textBalance = findViewById(R.id.nav_view_text_balance)
        buttonNotifications = findViewById(R.id.nav_top_bar_button_special_right)
        badgeNotification = findViewById(R.id.nav_top_bar_text_special_right)
        layoutBannerContainer = findViewById(R.id.home_banner_layout_infos_container)
        buttonBannerInfos = findViewById(R.id.home_banner_text_infos)

        // The navigator runs on the nav host fragment's child fragment manager and must be added
        // to the navigatorProvider before setGraph, so that the graph's destinations can use it;
        // the !! throws if the layout has no such fragment.
        val navigator = KeepStateNavigator(this, supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager, R.id.nav_host_fragment)

        navController.navigatorProvider.addNavigator(navigator)
        navController.setGraph(R.navigation.mobile_navigation)


        // Runs after setGraph so that the menu item ids are bound to the graph's destinations; it
        // also applies translated tab titles.
        setupBottomNav()

        // Each name is paired with one receiver, and onDestroy must unregister the same eight
        // receivers, or the broadcasts would keep reaching this instance after it is destroyed.
        AppCore.registerToNotifications(this,"translations-loaded",translationsLoadedNotification)
        AppCore.registerToNotifications(this,"language-change",languageChangedNotification)
        AppCore.registerToNotifications(this,"logout",logoutNotification)
        AppCore.registerToNotifications(this,"subscription-fetched",subscriptionUserFetchedNotification)
        AppCore.registerToNotifications(this,"customer-infos",customerInfosFetchedNotification)
        AppCore.registerToNotifications(this,"customer-wallet",walletCustomerFetchedNotification)
        AppCore.registerToNotifications(this,"notifications-fetched",notificationsUserFetchedNotification)
        AppCore.registerToNotifications(this,"configuration-fetched",configFetchedNotification)

        titleNavView.visibility = View.GONE
        logoNavView.visibility = View.VISIBLE
        layoutBannerContainer.visibility = View.GONE

        checkPhoneVerif()
        var appUpdateManager = AppUpdateManager(this,9876,true)
        appUpdateManager.checkAppUpdateVersion()

        buttonNotifications.visibility = View.VISIBLE
        buttonNotifications.setOnClickListener(OnButtonNotificationsClickListener())
        buttonInfluencers.setOnClickListener(OnButtonInfluencersClickListener())
        buttonBannerInfos.setOnClickListener(OnButtonBannerClickListener())
        // Starting state: the influencers button is visible and the balance is hidden until the
        // wallet receiver decides.
        buttonInfluencers.visibility = View.VISIBLE
        textBalance.visibility = View.GONE

    }

    override fun onDestroy() {
        AppCore.unregisterFromNotifications(this,translationsLoadedNotification)
        AppCore.unregisterFromNotifications(this,languageChangedNotification)
        AppCore.unregisterFromNotifications(this,logoutNotification)
        AppCore.unregisterFromNotifications(this,subscriptionUserFetchedNotification)
        AppCore.unregisterFromNotifications(this,customerInfosFetchedNotification)
        AppCore.unregisterFromNotifications(this,notificationsUserFetchedNotification)
        AppCore.unregisterFromNotifications(this,walletCustomerFetchedNotification)
        AppCore.unregisterFromNotifications(this,configFetchedNotification)
        super.onDestroy()
    }

    /**
     * On every return to this screen: email check, pending-request banner, draft campaign, then
     * the version dialog.
     */
    override fun onResume() {
        super.onResume()
        checkEmailVerif()
        checkRequestPending()
        checkDraftCampaign()
        checkVersion()
    }

    private fun checkDraftCampaign() {
        Log.d(TAG,"checkDraftCampaign() :: open draft? = ${AppCore.openDraftCampaign}")
        if(AppCore.openDraftCampaign){
            // Waits 150 ms on the main looper before opening the draft screen. This method does
            // not reset openDraftCampaign, so the draft screen opens again on every resume while
            // the flag stays true.
            Handler(Looper.getMainLooper()).postDelayed({
                NavigationManager().launchActivity(this,CampaignBasicInfosActivity::class.java)
            },150)

        }
    }

    private fun checkEmailVerif(){
        // Skips the network fetch when there is no user or the email was already seen verified by
        // this instance.
        if(ParseUser.getCurrentUser() != null && !isEmailVerified) {
            ParseUser.getCurrentUser().fetchInBackground(GetCallback<ParseUser> { user, e ->
                // A failed fetch decides nothing; the next resume fetches again.
                if (e != null) return@GetCallback
                // Reads the flag from the current user after the fetch; while it is false, every
                // resume opens EmailVerificationActivity again.
                if(!ParseUser.getCurrentUser().getBoolean("emailVerified")) {
                    NavigationManager().launchActivity(this, EmailVerificationActivity::class.java)
                }else{
                    isEmailVerified = true
                }
            })
        }
    }

    fun checkVersion() {
        Log.d(TAG,"checkVersion()")
        // Called from onResume and from the configuration receiver; the dialog's single button
        // goes to the store listing.
        if(AppCore.isNewVersionAvailable()){
            Log.d(TAG,"checkVersion() :: new version is Available!")
            NavigationManager().showError(this, "New Version Available", "Please update your application to its latest version to be able to continue to use Jalvibex.","OK", { _,_ ->
                goToPlayStore()
            })
        }
        else{
            Log.d(TAG,"checkVersion() :: version already up to date")

        }
    }
    private fun goToPlayStore() {
        Log.d(TAG,"goToPlayStore()")
        val appPackageName = packageName
        try {
            // The market scheme opens the store app; if no activity handles it, the same package
            // id is opened as a web URL instead.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
        } catch (anfe: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
        }

    }

    private fun checkPhoneVerif() {
        // Parse's getBoolean returns false for a missing key, so a user without isCheckPhone is
        // also sent to PhoneNumberActivity; this runs once per onCreate.
        if(ParseUser.getCurrentUser() != null && !ParseUser.getCurrentUser().getBoolean("isCheckPhone")) {
            NavigationManager().launchActivity(this, PhoneNumberActivity::class.java)
        }
    }

    fun logout() {
        Log.d(TAG,"logout()")
        // Confirm runs the logout and Cancel has no action. The loading screen stays up until
        // AppCore.logout reports back; on success the onboarding screen opens and this activity
        // finishes, and on failure an error dialog is shown.
        NavigationManager().showError(this, "Logout", "You are about to logout from your current account, would you like to continue?","Confirm", { _,_ ->
            showLoadingScreen()
            AppCore.logout { success ->
                hideLoadingScreen()
                if(success){
                    NavigationManager().launchActivity(this,OnBoardingActivity::class.java)
                    finish()
                }else{
                    NavigationManager().showError(this, "Error", "Something went wrong when trying to log you out. Please try again later.")
                }
            }
        },"Cancel",null)

    }



    fun updateNotifications(){

        // Caps the badge at 99, so 150 unread shows "99"; zero or a negative count hides the
        // badge.
        var number = AppCore.numberOfNotificationNotRead
        if(number>0){
            if(AppCore.numberOfNotificationNotRead>99){
                number = 99
            }
            badgeNotification.text = "$number"
            badgeNotification.visibility = View.VISIBLE
        }else{
            badgeNotification.visibility = View.GONE
        }
    }
    fun setupBottomNav() {
        navView.setupWithNavController(navController)
        setupTranslations()

    }

    /**
     * Without a translation API the menu keeps the titles it already has; this is called again on
     * language changes and when translations load.
     */
    fun setupTranslations() {
        Log.d(TAG,"setupTranslations")
        if(AppCore.translationAPI != null) {
            navView.menu.findItem(R.id.navigation_home).title = AppCore.translationAPI!!.translate("Campaigns")
            navView.menu.findItem(R.id.navigation_dashboard).title = AppCore.translationAPI!!.translate("Account")
            navView.menu.findItem(R.id.navigation_notifications).title = AppCore.translationAPI!!.translate("Settings")

        }
    }

    /**
     * Runs after every resume: it clears the force-back flag, refreshes the shared plans,
     * countries, categories and notifications, and rebuilds the options menu.
     */
    override fun onPostResume() {
        super.onPostResume()

        AppCore.isForceBack = false;
        AppCore.fetchSubscriptionsPlans()
        AppCore.retrieveAllCountries()
        AppCore.retrieveAllCategories()
        AppCore.retrieveAllNotifications()
        invalidateOptionsMenu()
    }
    /**
     * Back never goes straight to the default handling; clickBack decides whether to leave.
     */
    override fun onBackPressed() {
        clickBack()
    }


    protected fun clickBack(){
        Log.d(TAG,"clickBack()")
        // Two-press exit. A press more than TIME_DELAY after the previous one resets the counter
        // to 1 and shows the toast; the next press within TIME_DELAY finds counter 1 and calls the
        // default back. The time is saved after every press, so the window counts from the last
        // press.
        if(actionPressed + TIME_DELAY > System.currentTimeMillis()){
            Log.d(TAG,"clickBack() :: counter = ${counter}")
            if(counter >= 1) {
                super.onBackPressed();
            }
            counter = counter + 1
        }else{
            Log.d(TAG,"clickBack() :: reset to 0")
            counter = 0
            counter = counter + 1

            Toast.makeText(getBaseContext(), "Click back again to leave the app.", Toast.LENGTH_SHORT).show()
        }
        actionPressed = System.currentTimeMillis();
    }

    fun checkRequestPending(){
        Log.d(TAG,"checkRequestPending()")
        if(AppCore.currentCustomer != null){
            // The success flag is ignored and data is passed on as received, so a failed call with
            // null data hides the banner.
            ParseAPI.getCampaignRequestPending(AppCore.currentCustomer!!) { success, data ->
                refreshRequestCampaigns(data)
            }
        }
    }

    fun refreshRequestCampaigns(campaignsToCheck: List<CampaignRedeemed>?) {
        // Example: a list of two requests shows the banner with blinking text, while null or an
        // empty list hides it.
        val visible = campaignsToCheck != null && !campaignsToCheck.isEmpty();
        if(visible){
            layoutBannerContainer.visibility = View.VISIBLE
            if(AppCore.translationAPI != null) {
                // Translated through a key when possible; the fallback text has no "Click here"
                // line.
                buttonBannerInfos.text =  AppCore.translationAPI!!.translate("You have some pending request for your campaigns.\nClick here!","home.banner.pending.request")
            }else{
                buttonBannerInfos.text =  "You have some pending request for your campaigns"
            }
            StringUtils.addBlinkingEffect(buttonBannerInfos)
        }else{
            layoutBannerContainer.visibility = View.GONE
        }
    }

    fun openNotifications() {
        Log.d(TAG, "openNotifications(()")
        NavigationManager().launchActivity(this,NotificationsActivity::class.java)
    }

    /**
     * Target of the influencers button in the nav view; it opens MyAccountActivity.
     */
    fun openInfluencers() {
        Log.d(TAG, "openInfluencers(()")
        NavigationManager().launchActivity(this,MyAccountActivity::class.java)
    }

    /**
     * Target of the banner button; it lists the pending campaign requests.
     */
    fun openRequestPending() {
        Log.d(TAG,"openRequestPending()")
        NavigationManager().launchActivity(this,PendingRequestsActivity::class.java)
    }
    //************************************************************************************************
    //Listeners
    //************************************************************************************************

    // ************************************************
    // On Click Listeners
    // ************************************************
    inner class OnButtonNotificationsClickListener : View.OnClickListener{

        /**
         * Each inner listener only forwards the click to the matching open method of the enclosing
         * activity.
         */
        override fun onClick(p0: View?) {
            openNotifications()
        }
    }
        inner class OnButtonInfluencersClickListener : View.OnClickListener{

        override fun onClick(p0: View?) {
           openInfluencers()
        }

    }
    inner class OnButtonBannerClickListener : View.OnClickListener {

        override fun onClick(p0: View?) {
            openRequestPending()
        }
    }

}
