/*
 * Holds process-wide session and catalogue state for the app in one singleton, filled from the
 * Parse backend and Stripe helpers through asynchronous callbacks. init must run first: it stores
 * the context that broadcasting and channel setup dereference, then starts the config, category,
 * country, translation, FAQ and followers-range downloads. Fetch methods write their results into
 * the nullable fields and many then announce completion with a local broadcast whose action is the
 * notification title. Screens subscribe through registerToNotifications and read the fields once
 * the broadcast arrives. Some fetches depend on earlier ones: customer before wallet, wallet
 * before entries, entries before the one-shot pack tally.
 */
package io.jalvibex.proximity.core

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.crashlytics.ktx.setCustomKeys
import com.google.firebase.ktx.Firebase
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseInstallation
import com.parse.ParseUser
import io.jalvibex.proximity.BuildConfig
import io.jalvibex.proximity.model.BanEntry
import io.jalvibex.proximity.model.Campaign
import io.jalvibex.proximity.model.Card
import io.jalvibex.proximity.model.Category
import io.jalvibex.proximity.model.Config
import io.jalvibex.proximity.model.Country
import io.jalvibex.proximity.model.Customer
import io.jalvibex.proximity.model.CustomerWallet
import io.jalvibex.proximity.model.CustomerWalletEntry
import io.jalvibex.proximity.model.FAQ
import io.jalvibex.proximity.model.Followers
import io.jalvibex.proximity.model.Influencer
import io.jalvibex.proximity.model.MultiLanguageNew
import io.jalvibex.proximity.model.Notification
import io.jalvibex.proximity.model.Offer
import io.jalvibex.proximity.model.ReferralCode
import io.jalvibex.proximity.model.SpecialConfig
import io.jalvibex.proximity.model.Store
import io.jalvibex.proximity.model.StripeCouponCustomer
import io.jalvibex.proximity.model.Subscription
import io.jalvibex.proximity.model.SubscriptionPack
import io.jalvibex.proximity.utils.stripe.StripeUtils
import io.jalvibex.proximity.webservices.ParseAPI
import io.jalvibex.proximity.webservices.ParseTranslationAPI

/**
 * The object keeps a Context and a Places client in static fields, and this annotation silences
 * lint's warning about that.
 */
@SuppressLint("StaticFieldLeak")
object AppCore {

    const val TAG = "AppCore"

    /**
     * Set by init. sendNotifications and prepareFirebasePushNotificationChannel read it with !!,
     * so calling either before init throws a NullPointerException.
     */
    var application: Context? = null
    var placesClient : PlacesClient? = null

    var currentSubscription: SubscriptionPack? = null
    /**
     * Rebuilt from scratch by checkSubscriptionsPackRedeemed. It holds one element per wallet
     * entry whose pack is one-shot, so a pack used twice appears twice.
     */
    var oneShotSubscriptionsUsed: MutableList<SubscriptionPack>? = null

    // AUTH VARIABLES

    var tempEmail: String? = null
    /**
     * Together with tempEmail, these temporary sign-up inputs are reset to null on a successful
     * logout.
     */
    var tempPassword: String? = null
    var tempPhoneNumber: String? = null
    var tempCountry: Country? = null

    /**
     * Set by fetchUserInfos. fetchWallet, fetchBanList, retrieveAllNotifications,
     * checkIfHasSubscriptionReduction, saveCustomerReferralCode and updateVersionApp do nothing
     * while this is null.
     */
    var currentCustomer: Customer? = null
    var currentStore: Store? = null
    var currentCampaign: Campaign? = null
    var currentMediaPosition: Int = 0
    var currentSelectedCard: Card? = null
    /**
     * Replaced only when fetchWallet succeeds with a wallet. fetchWalletEntries reads it.
     */
    var currentWallet: CustomerWallet? = null
    var currentWalletEntries: List<CustomerWalletEntry>? = null
    /**
     * Replaced on every successful fetchBanList. This includes becoming null when the call
     * succeeds without a list, while a failed call keeps the previous value.
     */
    var currentBanList: MutableList<BanEntry>? = null
    /**
     * checkStripeInfos keeps this and customerStripeId holding the same Stripe customer id.
     * saveCustomerStripeIdToken mirrors both to the user's customerToken and stripeCustomerId
     * columns.
     */
    var customerToken: String? = null
    var customerStripeId: String? = null

    /**
     * Emptied at the start of fetchSubscriptionsPlans and replaced only by a non-empty server
     * result, so it stays empty after a failure.
     */
    var listSubscriptions: List<SubscriptionPack>? = null
    /**
     * Contains only cards with a non-empty intentID (see retrieveUserCards).
     */
    var listUserCards: MutableList<Card>? = null
    var listUserSubscriptions: List<Subscription>? = null

    var subscriptionFetched: Boolean = false
    /**
     * Set to true only by a successful country-filtered pack fetch in fetchSubscriptionsPlans.
     */
    var subscriptionsAllFetched: Boolean = false

    var availableReduction: StripeCouponCustomer? = null

    var openDraftCampaign = false
    var isFromHome = false
    var registeredReferral: ReferralCode? = null
    var goToRegister: Boolean = false

    // GLOBAL APP VARIABLES -- START

    var dataManager : DataManager? = null

    var config: Config? = null
    var listCategories: List<Category>? = null
    var listCountries: List<Country>? = null
    var listFollowersRange: List<Followers>? = null
    var draftCampaign: Campaign? = null
    var currentOfferDescription: Offer? = null
    var currentOfferDescriptionManual: String? = null
    var currentContent: String? = null
    var currentContentTitle: String? = null

    /**
     * Recomputed in the retrieveAllNotifications callback. It is reset to 0 first, so a failed
     * call leaves 0.
     */
    var numberOfNotificationNotRead: Int = 0

    /**
     * Created by retrieveAllTranslations from a non-empty translation list. Its codeLanguage comes
     * from the language stored in dataManager and is changed by changeLanguage.
     */
    var translationAPI: ParseTranslationAPI? = null

    /** The text translated, or as given while no translation service is set. */
    fun translate(text: String, isTag: Boolean = false): String = translationAPI?.translate(text, isTag) ?: text
    /**
     * Assigned only when the FAQ fetch succeeds with at least one entry, otherwise left as it was.
     */
    var listFaqs: List<FAQ>? = null
    /**
     * Assigned by retrieveAllConfigTranslations only on a non-empty successful result.
     */
    var listSpecialConfig: List<SpecialConfig>? = null

    var isForceBack: Boolean = false
    /**
     * Guard against a second Stripe customer creation while one is in flight. It is cleared in the
     * creation callback whatever the outcome, so a later call can retry.
     */
    var isCreatingStripeCustomer: Boolean = false

    var categoryPublishSelected: Category? = null
    var isCategoryToPublish: Boolean = false
    var countryPublishSelected: Country? = null
    var isCountriesToPublish: Boolean = false

    // GLOBAL APP VARIABLES -- END

    fun init(context: Context) {

        // Must be assigned before prepareFirebasePushNotificationChannel, which dereferences it
        // with !!, and before any fetch callback broadcasts through sendNotifications.
        application = context
        // Created before launchMonitoring so that it exists when the translation callback reads
        // the stored language from it.
        dataManager = DataManager(context)
        launchMonitoring(context)
        launchPlacesClient(context)

        prepareFirebasePushNotificationChannel()

    }

    /**
     * Stamps the Parse installation with the build code, then starts the catalogue downloads. Each
     * request stores its own result in its callback, so readers should wait for the matching
     * broadcast where one is sent.
     */
    private fun launchMonitoring(context: Context) {

        Log.d(TAG, "Launching monitoring")

        // The save's outcome is not checked, so a failed save is silent.
        ParseInstallation.getCurrentInstallation().put("build", BuildConfig.VERSION_CODE)
        ParseInstallation.getCurrentInstallation().saveInBackground()

        // retrieve needed InfoApp
        findConfig()
        retrieveAllCategories()
        retrieveAllCountries()
        retrieveAllConfigTranslations()
        retrieveAllTranslations()
        retrieveAllFAQs()

        retrieveFollowersRange()

    }

    /**
     * Marks the current customer with platform "android" and a version string built from the build
     * config. For example, version name X and code N give "X (bN)". It is a no-op without a
     * current customer, and a failed save is only logged.
     */
    fun updateVersionApp() {
        Log.d(TAG, "updateVersionApp()")
        currentCustomer?.let {
            Log.d(TAG, "updateVersionApp() :: ready to update influencer profile")
            it.appPlatformTokotown = "android"
            it.appVersionTokotown = "${BuildConfig.VERSION_NAME} (b${BuildConfig.VERSION_CODE})"
            it.isTokotown = true
            it.saveInBackground { error ->
                if (error == null) {
                    Log.d(TAG, "updateVersionApp() :: successfull update customer profile with version ${BuildConfig.VERSION_NAME} (b${BuildConfig.VERSION_CODE})")
                }
                else {
                    Log.d(TAG, "updateVersionApp() :: error ${error.code} = ${error.localizedMessage}")
                }
            }
        }
    }

    private fun launchPlacesClient(context: Context) {
        placesClient = Places.createClient(context)
    }

    /**
     * Works only for a logged-in Parse user. It tags Crashlytics with the user id, starts the
     * Stripe id check and the card fetch, then loads the profile. A linked Customer is fetched
     * into currentCustomer and announced with "customer-infos". Otherwise a linked Influencer is
     * converted into a new Customer, which is saved, attached to the user under proxyCustomers,
     * and the user is saved. The method then calls itself, so the first branch now loads that
     * customer.
     */
    fun fetchUserInfos() {

        Log.d(TAG, "fetchUserInfos()")

        if (ParseUser.getCurrentUser() != null) {

            Firebase.crashlytics.setCustomKeys {
                key("userID", ParseUser.getCurrentUser().objectId)
            }

            checkStripeInfos()
            retrieveUserCards()

            val customerPointer = ParseUser.getCurrentUser()["proxyCustomers"]
            val influencerPointer = ParseUser.getCurrentUser()["influencer"]

            // The Customer pointer takes precedence. The influencer branch is reached only when no
            // Customer is linked.
            if (customerPointer != null && customerPointer is Customer) {

                ParseAPI.fetchCustomerInfos(customerPointer) { isSuccess: Boolean, customer: Customer? ->

                    Log.d(TAG, "fetchCustomerInfos() :: isSuccess $isSuccess")
                    if (isSuccess && customer != null) {

                        Log.d(TAG, "fetchCustomerInfos() :: USER FETCHED")
                        currentCustomer = customer
                        sendNotifications("customer-infos", "fetched!")

                    }
                    else {
                        Log.d(TAG, "fetchCustomerInfos() :: USER NULL")
                    }

                }

            }
            else if (influencerPointer != null && influencerPointer is Influencer) {

                ParseAPI.fetchInfluencerInfos(influencerPointer) { isSuccess: Boolean, influencer: Influencer? ->

                    Log.d(TAG, "fetchCustomerInfos() :: isSuccess $isSuccess")
                    if (isSuccess && influencer != null) {

                        Log.d(TAG, "fetchCustomerInfos() :: USER FETCHED")

                        // The new Customer copies the user's email and only those influencer
                        // fields that are present. Empty names and missing birth date or picture
                        // are left unset.
                        val newCustomer = Customer()
                        newCustomer.email = ParseUser.getCurrentUser().email
                        if (!influencer.firstName.isNullOrEmpty()) {
                            newCustomer.name = influencer.firstName
                        }
                        if (!influencer.lastName.isNullOrEmpty()) {
                            newCustomer.familyName = influencer.lastName
                        }
                        if (influencer.dateBirth != null) {
                            newCustomer.dateBirth = influencer.dateBirth
                        }
                        if (influencer.picture != null) {
                            newCustomer.picture = influencer.picture
                        }
                        // The recursive call happens only after both the customer and user saves
                        // succeed. If either fails, nothing is retried and this call does not set
                        // currentCustomer.
                        newCustomer.saveInBackground { error ->
                            if (error == null) {
                                ParseUser.getCurrentUser().put("proxyCustomers", newCustomer)
                                ParseUser.getCurrentUser().saveInBackground { error2 ->
                                    if (error2 == null) {
                                        fetchUserInfos()
                                    }
                                }
                            }
                        }

                    }
                    else {
                        Log.d(TAG, "fetchCustomerInfos() :: USER NULL")
                    }

                }

            }

        }

    }

    /**
     * Needs currentCustomer. On success it stores the wallet and chains fetchWalletEntries.
     * "customer-wallet" is broadcast whether the call failed or not, so receivers must check
     * currentWallet.
     */
    fun fetchWallet() {

        Log.d(TAG, "fetchWallet()")

        currentCustomer?.let { customer ->

            ParseAPI.getCustomerWallet(customer) { isSuccess: Boolean, wallet: CustomerWallet? ->

                Log.d(TAG, "fetchWallet() :: isSuccess $isSuccess")

                if (isSuccess && wallet != null) {
                    currentWallet = wallet
                    fetchWalletEntries()
                }

                sendNotifications("customer-wallet", "fetched!")

            }

        }

    }

    /**
     * Needs currentCustomer. A failed call keeps the previous ban list.
     */
    fun fetchBanList() {

        Log.d(TAG, "fetchBanList()")

        currentCustomer?.let { customer ->

            ParseAPI.getCustomerBanList(customer) { isSuccess: Boolean, ban: List<BanEntry>? ->

                if (isSuccess) {
                    currentBanList = ban?.toMutableList()
                }

            }

        }

    }

    /**
     * Needs currentWallet, so it normally runs after fetchWallet succeeds. On success with
     * entries, it stores them and recomputes the one-shot tally before broadcasting.
     * "wallet-entries" is sent on any success, even without entries, but not on failure.
     */
    fun fetchWalletEntries() {

        Log.d(TAG, "fetchWalletEntries()")

        currentWallet?.let { wallet ->

            ParseAPI.getCustomerWalletEntries(wallet) { isSuccess: Boolean, entries: List<CustomerWalletEntry>? ->

                Log.d(TAG, "fetchWalletEntries() :: isSuccess $isSuccess")

                if (isSuccess) {
                    if (entries != null) {
                        currentWalletEntries = entries
                        checkSubscriptionsPackRedeemed()
                    }
                    sendNotifications("wallet-entries", "fetched!")
                }

            }

        }

    }

    /**
     * Starts from an empty list, so null entries give an empty tally. For example, entries
     * referencing packs A (one-shot), B (recurring) and A again give [A, A].
     */
    fun checkSubscriptionsPackRedeemed() {

        Log.d(TAG, "checkSubscriptionsPackRedeemed()")

        oneShotSubscriptionsUsed = mutableListOf()
        currentWalletEntries?.let { entries ->
            for (entry in entries) {
                entry.stripePack?.let { pack ->
                    if (pack.isOneShot) {
                        oneShotSubscriptionsUsed?.add(pack)
                    }
                }
            }
        }

    }

    /**
     * The listener is called only when currentCustomer exists, otherwise never. The success flag
     * is ignored and the coupon, possibly null, is handed over without being stored.
     */
    fun checkIfHasSubscriptionReduction(listener: (coupon: StripeCouponCustomer?) -> Unit) {
        
        Log.d(TAG, "checkIfHasInternalCoupon()")
        
        currentCustomer?.let { customer ->
            ParseAPI.getInternalStripeCoupon(customer) { isSuccess, coupon -> 
                listener(coupon)
            }
        }
    }

    /**
     * Stores the special configs and broadcasts "special-translations-loaded" only for a non-empty
     * success. Otherwise the field is unchanged and nothing is sent.
     */
    fun retrieveAllConfigTranslations() {

        Log.d(TAG, "retrieveAllTranslations()")

        ParseAPI.getAllSpecialConfig(true) { isSuccess: Boolean, specialConfig: List<SpecialConfig>? ->

            if (isSuccess && !specialConfig.isNullOrEmpty()) {

                listSpecialConfig = specialConfig
                sendNotifications("special-translations-loaded", "")

            }

        }

    }

    /**
     * Builds the translation service from a non-empty result and sets its language from the stored
     * local language, then broadcasts "translations-loaded". Failure or an empty result leaves
     * translationAPI as it was and sends nothing.
     */
    fun retrieveAllTranslations() {

        Log.d(TAG, "retrieveAllTranslations()")

        ParseAPI.getAllTranslationsNew(false) { isSuccess: Boolean, translations: List<MultiLanguageNew>? ->

            if (isSuccess && !translations.isNullOrEmpty()) {

                translationAPI = ParseTranslationAPI(translations)
                dataManager?.let {
                    translationAPI?.codeLanguage = it.getLocalLanguage()
                    // A stored code longer than two characters, for example "fr-FR" with length 5,
                    // is replaced by "en" both in the service and in storage. A null code counts
                    // as length 0 and is kept.
                    if ((translationAPI?.codeLanguage?.length ?: 0) > 2) {
                        translationAPI?.codeLanguage = "en"
                        it.setLocalLanguage("en")
                    }
                }
                sendNotifications("translations-loaded", "")

            }

        }

    }

    fun retrieveAllFAQs() {

        Log.d(TAG, "retrieveAllFAQs()")

        ParseAPI.getAllFAQs(false) { isSuccess: Boolean, faqs: List<FAQ>? ->

            if (isSuccess && !faqs.isNullOrEmpty()) {
                listFaqs = faqs
            }

        }

    }

    /**
     * Reads both Stripe fields from the logged-in user and handles three cases. With neither set
     * and no creation running, it creates a Stripe customer and stores the returned id in both.
     * With exactly one set, it copies it into the other and saves. With both set, it only logs.
     */
    fun checkStripeInfos() {

        Log.d(TAG, "checkStripeInfos()")

        if (ParseUser.getCurrentUser() != null) {

            customerToken = ParseUser.getCurrentUser().getString("customerToken")
            customerStripeId = ParseUser.getCurrentUser().getString("stripeCustomerId")

            val tmpCustomerToken = customerToken
            val tmpCustomerStripeId = customerStripeId

            if (tmpCustomerToken == null && tmpCustomerStripeId == null && !isCreatingStripeCustomer) {

                isCreatingStripeCustomer = true

                val email = ParseUser.getCurrentUser().email
                // A missing phone or full name is sent to Stripe as "unknown". The email is passed
                // as the user holds it.
                val phone = ParseUser.getCurrentUser().getString("phone") ?: "unknown"
                val name = ParseUser.getCurrentUser().getString("fullname") ?: "unknown"

                StripeUtils.createStripeCustomer(email, phone, name) { isSuccess, message, response ->

                    Log.d(TAG, "checkStripeInfos() :: create customer -> isSuccess = $isSuccess")

                    // Ids are stored only for a success with no message and a response containing
                    // "id". In every other case both fields stay null, and a later call will try
                    // again.
                    if (message == null && isSuccess) {

                        if (response != null && response.isNotEmpty()) {

                            if (response["id"] != null) {

                                // The single Stripe customer id serves as both the token and the
                                // id.
                                customerToken = response["id"] as String
                                customerStripeId = response["id"] as String

                                Log.d(TAG, "checkStripeInfos() :: create customer anonymous -> token customer = $customerToken / id stripe customer = $customerStripeId")

                                saveCustomerStripeIdToken()

                            }
                            else {
                                Log.d(TAG, "checkStripeInfos() :: create customer anonymous -> id NOT EXIST")
                            }

                        }

                    }

                    // Cleared on every completion, successful or not.
                    isCreatingStripeCustomer = false

                }

            }
            else {

                // only one of both is known: copy it into the other one
                if (tmpCustomerToken == null || tmpCustomerStripeId == null) {

                    if (tmpCustomerToken != null) {
                        customerStripeId = tmpCustomerToken
                        saveCustomerStripeIdToken()
                    }
                    else if (tmpCustomerStripeId != null) {
                        customerToken = tmpCustomerStripeId
                        saveCustomerStripeIdToken()
                    }

                }

                Log.d(TAG, "checkStripeInfos() :: customer token = $customerToken / customer stripe id = $customerStripeId")

            }

        }

    }

    /**
     * Writes both values to the current user and saves in the background, only when both are
     * non-null. Otherwise it does nothing.
     */
    fun saveCustomerStripeIdToken() {

        // Local copies let the null checks smart-cast, since the object's mutable properties
        // cannot be smart-cast.
        val tmpCustomerToken = customerToken
        val tmpCustomerStripeId = customerStripeId

        if (tmpCustomerToken != null && tmpCustomerStripeId != null) {

            ParseUser.getCurrentUser().put("customerToken", tmpCustomerToken)
            ParseUser.getCurrentUser().put("stripeCustomerId", tmpCustomerStripeId)
            ParseUser.getCurrentUser().saveInBackground { error: ParseException? ->

                if (error == null) {
                    Log.d(TAG, "checkStripeInfos() :: new customer token saved successfully")
                }
                else {
                    Log.d(TAG, "checkStripeInfos() :: error saving new customer token")
                }

            }

        }

    }

    /**
     * Needs a logged-in user. It keeps only cards with a non-empty intentID; for example, three
     * cards where one lacks it give a list of two. An empty or failed result leaves the previous
     * list in place.
     */
    fun retrieveUserCards() {

        Log.d(TAG, "retrieveUserCards()")

        if (ParseUser.getCurrentUser() != null) {

            ParseAPI.getUserCards(ParseUser.getCurrentUser()) { isSuccess: Boolean, cards: List<Card>? ->

                if (isSuccess && !cards.isNullOrEmpty()) {

                    Log.d(TAG, "retrieveUserCards() :: number of cards = ${cards.size}")
                    listUserCards = mutableListOf()
                    for (card in cards) {
                        if (!card.intentID.isNullOrEmpty()) {
                            listUserCards?.add(card)
                        }
                    }

                }

            }

        }

    }

    /**
     * "configuration-fetched" is broadcast after failures too. In that case config keeps its
     * previous value, which is null on first load.
     */
    private fun findConfig() {

        Log.d(TAG, "findConfig()")

        ParseAPI.getConfig { isSuccess: Boolean, configuration: Config? ->

            if (isSuccess && configuration != null) {
                config = configuration
                Log.d(TAG, "findConfig() :: loaded successfully")
            }
            else {
                Log.d(TAG, "launchMonitoring() :: config is NULL")
            }

            sendNotifications("configuration-fetched", "")

        }

    }

    /**
     * Compares the app's build code with the config's androidVersion parsed as an integer. With
     * config "42" and build 41 it returns true, and with "41" it returns false. A missing config
     * or version returns false. An unparsable version leaves 0, which no positive build code is
     * below.
     */
    fun isNewVersionAvailable(): Boolean {

        Log.d(TAG, "isNewVersionAvailable()")

        config?.let {

            Log.d(TAG, "isNewVersionAvailable() :: config OK")

            if (it.androidVersion != null) {

                Log.d(TAG, "isNewVersionAvailable() :: android version OK")

                var version = 0
                try {
                    version = Integer.parseInt(it.androidVersion)
                } catch (ex: Exception) {
                    Log.d(TAG, "isNewVersionAvailable() :: error = ${ex.localizedMessage}")
                }

                Log.d(TAG, "isNewVersionAvailable() :: config version = $version / app version = ${BuildConfig.VERSION_CODE}")

                return BuildConfig.VERSION_CODE < version

            }

        }

        return false

    }

    /**
     * Empties listSubscriptions, then requests packs filtered by the customer's country when
     * known, or all packs otherwise. In parallel it asks Stripe for the user's own subscriptions.
     * The two requests are independent, so the broadcast says nothing about whether the packs have
     * arrived.
     */
    fun fetchSubscriptionsPlans() {

        Log.d(TAG, "fetchSubscriptionsPlans()")

        listSubscriptions = mutableListOf()
        val country = currentCustomer?.country
        if (country != null) {
            ParseAPI.getAllSubscriptionsPacks(country) { isSuccess, subscriptions ->
                if (isSuccess && !subscriptions.isNullOrEmpty()) {
                    listSubscriptions = subscriptions
                    subscriptionsAllFetched = true
                }
            }
        }
        else {
            ParseAPI.getAllSubscriptionsPacks { isSuccess, subscriptions ->
                if (isSuccess && !subscriptions.isNullOrEmpty()) {
                    listSubscriptions = subscriptions
                }
            }
        }

        // The user's own plans; "subscription-fetched" is sent on failure too, so receivers must
        // check listUserSubscriptions.
        StripeUtils.findSubscriptions { isSuccess, _, subscriptions ->
            if (isSuccess && subscriptions != null) {
                listUserSubscriptions = subscriptions
            }
            sendNotifications("subscription-fetched", "")
        }

    }

    /**
     * Empties the list first, so readers see no ranges rather than stale ones until a non-empty
     * successful response replaces it.
     */
    fun retrieveFollowersRange() {

        Log.d(TAG, "retrieveFollowersRange()")

        listFollowersRange = mutableListOf()
        ParseAPI.getFollowersNumber { isSuccess: Boolean, followers: List<Followers>? ->

            if (isSuccess && !followers.isNullOrEmpty()) {
                listFollowersRange = followers
            }

        }

    }

    /**
     * Needs currentCustomer. It counts unread notifications, so five notifications with two read
     * give 3. "notifications-fetched" is broadcast even after failure, with the count then 0.
     */
    fun retrieveAllNotifications() {

        Log.d(TAG, "retrieveAllNotifications()")

        currentCustomer?.let { customer ->

            ParseAPI.getCustomerNotifications(customer) { isSuccess: Boolean, notifications: List<Notification>? ->

                numberOfNotificationNotRead = 0
                if (isSuccess && !notifications.isNullOrEmpty()) {

                    for (notification in notifications) {
                        if (!notification.isRead) {
                            numberOfNotificationNotRead++
                        }
                    }

                }

                sendNotifications("notifications-fetched", "")

            }

        }

    }

    /**
     * Emptied first and replaced only by a non-empty successful result.
     */
    fun retrieveAllCountries() {

        Log.d(TAG, "retrieveAllCountries()")

        listCountries = mutableListOf()
        ParseAPI.getAllCountries { isSuccess: Boolean, countries: List<Country>? ->

            if (isSuccess && !countries.isNullOrEmpty()) {
                listCountries = countries
            }

        }

    }

    /**
     * Emptied first and replaced only by a non-empty successful result.
     */
    fun retrieveAllCategories() {

        Log.d(TAG, "retrieveAllCategories()")

        listCategories = mutableListOf()
        ParseAPI.getAllCategories { isSuccess: Boolean, categories: List<Category>? ->

            if (isSuccess && !categories.isNullOrEmpty()) {
                listCategories = categories
            }

        }

    }

    /**
     * Stores the code locally and in the translation service, even when it is empty. It saves it
     * to the user's locale only for a logged-in user and a non-empty code. "language-change" is
     * always broadcast.
     */
    fun changeLanguage(codeCountry: String) {

        dataManager?.setLocalLanguage(codeCountry)
        translationAPI?.codeLanguage = codeCountry
        if (ParseUser.getCurrentUser() != null && codeCountry.isNotEmpty()) {
            ParseUser.getCurrentUser().put("locale", codeCountry)
            ParseUser.getCurrentUser().saveInBackground()
        }

        sendNotifications("language-change", "")

    }

    /**
     * Saves the installation first, and calls the setDeviceToken cloud function with the
     * installation id and token only if that save succeeds. saveUserPushInfos runs immediately
     * without waiting for that callback.
     */
    fun saveTokenUser(token: String) {

        Log.d(TAG, "saveTokenUser($token) to Installation")

        ParseInstallation.getCurrentInstallation().saveInBackground { error ->

            if (error == null) {

                val params = HashMap<String, Any>()
                params["installationId"] = ParseInstallation.getCurrentInstallation().installationId.toString()
                params["deviceToken"] = token
                ParseCloud.callFunctionInBackground("setDeviceToken", params) { _ : Any?, functionError: ParseException? ->
                    if (functionError == null) {
                        Log.d(TAG, "set device token success!")
                    }
                    else {
                        Log.d(TAG, "saveTokenUser() :: Error ( ${functionError.code} ) = ${functionError.localizedMessage}")
                    }
                }

            }

        }

        saveUserPushInfos()

    }

    /**
     * Notification channels exist only from Android O (API 26). Below that, this does nothing. It
     * needs application to be set, so it runs from init after the assignment.
     */
    fun prepareFirebasePushNotificationChannel() {

        // Create channel to show notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val channelId = "tokotown"
            val channelName = "TokoTown-Pro Notifications"
            val notificationManager =
                application!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(
                NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Notifications to let you know about your campaign, influencers and other useful informations"
                    enableLights(true)
                    lightColor = Color.RED
                })

        }

    }

    /**
     * For a logged-in user it replaces the installation's channels with public, android and the
     * user's object id. The installation is saved whether or not a user is logged in.
     */
    fun saveUserPushInfos() {

        Log.d(TAG, "saveUserPushInfos()")

        if (ParseUser.getCurrentUser() != null) {

            val tmpTabChannel = arrayListOf<String>()
            tmpTabChannel.add("_public")
            tmpTabChannel.add("_android")
            tmpTabChannel.add(ParseUser.getCurrentUser().objectId.toString())
            ParseInstallation.getCurrentInstallation().put("channels", tmpTabChannel)

        }

        ParseInstallation.getCurrentInstallation().saveInBackground()

    }

    /**
     * Links registeredReferral to the current customer and saves it. It does nothing unless both
     * are set, and the result is only logged.
     */
    fun saveCustomerReferralCode() {

        Log.d(TAG, "saveCustomerReferralCode()")

        currentCustomer?.let { customer ->

            registeredReferral?.let { referralCode ->

                referralCode.customer = customer
                referralCode.saveInBackground { error ->

                    if (error != null) {
                        Log.d(TAG, "saveCustomerReferralCode() :: error (${error.code}) = ${error.localizedMessage}")
                    }
                    else {
                        Log.d(TAG, "saveCustomerReferralCode() :: success")
                    }

                }

            }

        }

    }

    /**
     * Only for a logged-in user. It calls the sendVerificationEmail cloud function with livemode
     * true and logs the reply or error.
     */
    fun sendEmailVerification() {

        Log.d(TAG, "sendEmailVerification()")

        if (ParseUser.getCurrentUser() != null) {

            val params = HashMap<String, Any>()
            params["livemode"] = true
            ParseCloud.callFunctionInBackground("sendVerificationEmail", params) { result: HashMap<*, *>?, error: ParseException? ->

                if (error == null) {
                    Log.d(TAG, "sendEmailVerification() :: response = $result")
                }
                else {
                    Log.d(TAG, "sendEmailVerification() :: error ${error.code} = ${error.localizedMessage}")
                }

            }

        }

    }

    fun sendNotifications(title: String, message: String) {

        Log.d(TAG, "sendNotifications() :: title -> $title / with message -> $message")

        // The title is the broadcast action. Receivers must register with the same string through
        // registerToNotifications. The message is carried in the "message" extra. Requires init
        // to have run.
        val intent = Intent(title)
        intent.putExtra("message", message)
        LocalBroadcastManager.getInstance(application!!).sendBroadcast(intent)

    }

    /**
     * The title becomes the IntentFilter action, so the listener receives only broadcasts that
     * sendNotifications sent with the same title.
     */
    fun registerToNotifications(context: Context, title: String, listener: BroadcastReceiver) {

        LocalBroadcastManager.getInstance(context).registerReceiver(listener, IntentFilter(title))

    }

    /**
     * Removes the listener from every action it was registered for.
     */
    fun unregisterFromNotifications(context: Context, listener: BroadcastReceiver) {

        LocalBroadcastManager.getInstance(context).unregisterReceiver(listener)

    }

    /**
     * Clears session fields only when the Parse logout succeeds. On failure nothing is reset and
     * the listener gets false. Catalogue data such as config, categories and translations is kept
     * across logout.
     */
    fun logout(listener: (isSuccess: Boolean) -> Unit) {

        ParseUser.logOutInBackground { parseException ->

            if (parseException == null) {

                tempEmail = null
                tempPassword = null
                tempPhoneNumber = null
                tempCountry = null

                currentCustomer = null
                currentCampaign = null
                currentStore = null
                currentSelectedCard = null
                currentWallet = null
                currentWalletEntries = null

                goToRegister = false

                customerToken = null
                customerStripeId = null
                listUserCards = null
                listUserSubscriptions = null

                listener(true)

            }
            else {
                listener(false)
            }

        }

    }

}
