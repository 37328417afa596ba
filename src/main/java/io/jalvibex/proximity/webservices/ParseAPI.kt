/*
 * Wraps the Parse SDK calls the app makes. Each function builds a query, cloud call, push
 * subscription or object save, runs it in the background and reports the outcome through a
 * callback rather than a return value. Most callbacks take a success flag first and a nullable
 * payload second, and that payload is null when the flag is false. The instance methods handle
 * role membership, push channels and a cloud email. The companion holds the data queries: three
 * loaders share a pattern that answers from the local datastore and then refreshes from the
 * network. A helper scales one bitmap into several JPEG sizes and saves them as one Media object.
 */
package io.jalvibex.proximity.webservices

import android.graphics.Bitmap
import android.util.Log

import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseInstallation
import com.parse.ParseObject
import com.parse.ParsePush
import com.parse.ParseQuery
import com.parse.ParseRole
import com.parse.ParseUser

import io.jalvibex.proximity.model.BanEntry
import io.jalvibex.proximity.model.Campaign
import io.jalvibex.proximity.model.CampaignPost
import io.jalvibex.proximity.model.CampaignRedeemed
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
import io.jalvibex.proximity.model.MultiLanguage
import io.jalvibex.proximity.model.MultiLanguageNew
import io.jalvibex.proximity.model.Notification
import io.jalvibex.proximity.model.Offer
import io.jalvibex.proximity.model.ReferralCode
import io.jalvibex.proximity.model.SpecialConfig
import io.jalvibex.proximity.model.StripeCouponCustomer
import io.jalvibex.proximity.model.Subscription
import io.jalvibex.proximity.model.SubscriptionConsumption
import io.jalvibex.proximity.model.SubscriptionPack
import io.jalvibex.proximity.model.SubscriptionUser
import io.jalvibex.proximity.models.Media
import io.jalvibex.proximity.utils.parse.MEDIAS

import java.io.ByteArrayOutputStream
import java.util.Date
import java.util.Locale

/**
 * Holds no fields, so an instance only serves to call the three instance methods; every query
 * helper lives in the companion and needs no instance.
 */
class ParseAPI {

    //Add the currentUser to the public role
    fun setPublicUserRole(user: ParseUser?) {
        Log.d(TAG, "setPublicUserRole()")

        // A null user makes the method return after the log line, with no request sent.
        user?.let { newUser ->
            val findRole = ParseRole.getQuery()
            // Asks for a single role whose name field equals the literal. getFirst reports an
            // empty result as an OBJECT_NOT_FOUND error, so a missing role normally lands in the
            // error branch and is logged with that code.
            findRole.whereEqualTo("name", "public").getFirstInBackground { role: ParseRole?, error: ParseException? ->
                if (error != null) {
                    Log.d(TAG, "setPublicUserRole() :: error " + error.code + " = " + error.localizedMessage)
                }
                else {
                    if (role != null) {
                        // role.users is the role's member relation; add only changes the local
                        // object, and nothing reaches the server until the save below finishes.
                        role.users.add(newUser)
                        // Save failures are only logged; no callback is exposed, so the caller
                        // cannot learn whether the user actually joined the role.
                        role.saveInBackground { errorSaving: ParseException? ->
                            if (errorSaving != null) {
                                Log.d(TAG, "setPublicUserRole() :: error " + errorSaving.code + " = " + errorSaving.localizedMessage)
                            }
                            else {
                                Log.d(TAG, "setPublicUserRole() :: success")
                            }
                        }
                    } else {
                        Log.d(TAG, "setPublicUserRole() :: role doesn't exist")
                    }
                }
            }
        }
    }

    //Subscribe the user to specific push notifications
    fun subscribeToPushChannel(nameChannel: String) {
        Log.d(TAG, "subscribeToPushChannel()")

        // Subscription is fire-and-forget: no callback is passed, so a failed subscription is not
        // reported anywhere in this code.
        ParsePush.subscribeInBackground(nameChannel)
        ParseInstallation.getCurrentInstallation()
    }

    //Unsubscribe the user to specific push notifications
    fun unsubscribeFromPushChannel(nameChannel: String) {
        Log.d(TAG, "unsubscribeFromPushChannel()")

        // Like the subscribe call, this passes no callback, so a failed unsubscribe goes unnoticed
        // here.
        ParsePush.unsubscribeInBackground(nameChannel)
        ParseInstallation.getCurrentInstallation()
    }

    /**
     * Sends one templated email through the sendEmail cloud function. The caller gets nothing
     * back; the response or the error code is only written to the log.
     */
    fun sendEmail(email: String, templateId: String) {
        val parameters = HashMap<String, Any>()
        // The single address is wrapped in a one-element list because the emails parameter is sent
        // as a list.
        val toEmail: MutableList<String> = mutableListOf()
        toEmail.add(email)

        // The brand value is a fixed literal, so every call from this method sends the same brand
        // whatever the recipient.
        parameters["brand"] = "tokotown"
        parameters["emails"] = toEmail
        parameters["templateId"] = templateId

        // The cloud response is typed as String here; if the function returns another shape, that
        // surfaces as an error in the same callback.
        ParseCloud.callFunctionInBackground("sendEmail", parameters) { response: String?, error: ParseException? ->
            if (error == null) {
                Log.d(TAG, "sendEmail() :: response = $response")
            }
            else {
                Log.d(TAG, "sendEmail() :: error ${error.code} = ${error.localizedMessage}")
            }
        }
    }

    /**
     * Every data helper lives here so callers write ParseAPI.name(...) without an instance; TAG is
     * shared by the log lines of both the companion and the instance methods.
     */
    companion object {
        const val TAG = "ParseAPI"

        //Get the config of the Application
        fun getConfig(listener: (Boolean, Config?) -> Unit) {
            // Fetches the first Config row whose application field matches the literal. getFirst
            // reports an empty result as an error, so a missing row reaches the listener as
            // (false, null), the same as a network failure; (true, null) only follows if the SDK
            // returns null without an error.
            val queryRequest = ParseQuery<Config>(Config::class.java)
            queryRequest.whereEqualTo("application", "Tokotown")
            queryRequest.getFirstInBackground { config: Config?, e: ParseException? ->
                if (e == null) {
                    if (config != null) {
                        listener.invoke(true, config)
                    } else {
                        listener.invoke(true, null)
                    }
                } else {
                    listener.invoke(false, null)
                }
            }
        }

        /**
         * Reads up to 10000 SpecialConfig rows from either the local datastore or the network. A
         * local read hands the cached rows to the listener and then calls itself with isLocal
         * false, so the listener fires twice: first with what was pinned, then with fresh server
         * rows. A network read replaces the pinned set under the specialTranslations label. When
         * the local read fails, the listener gets (false, null) and no network refresh is started.
         */
        fun getAllSpecialConfig(isLocal: Boolean, listener: (Boolean, MutableList<SpecialConfig>?) -> Unit) {
            Log.d(TAG, "getAllSpecialConfig() :: isLocal request = $isLocal")
            val queryLanguages: ParseQuery<SpecialConfig> = ParseQuery.getQuery(SpecialConfig::class.java)
            // 10000 is set so the whole table comes back in one page instead of the SDK's default
            // page size.
            queryLanguages.setLimit(10000)
            if (isLocal) {
                queryLanguages.fromLocalDatastore()
            } else {
                queryLanguages.fromNetwork()
            }
            queryLanguages.findInBackground { configs: MutableList<SpecialConfig>?, e: ParseException? ->
                if (e == null) {
                    // The listener runs before the cache is touched, so it receives the rows
                    // first; the unpin and pin work happens afterwards inside this same callback.
                    listener.invoke(true, configs)
                    if (configs != null)
                        if (configs.isNotEmpty()) {
                            Log.d(TAG, "getAllSpecialConfig() :: results = " + configs.count() + " / isLocal = " + isLocal)
                        }
                    // Only network results rewrite the cache. unpinAll clears the label first so
                    // rows removed on the server don't linger, and a null or empty result leaves
                    // the label cleared rather than pinning nothing.
                    if (!isLocal) {
                        ParseObject.unpinAll("specialTranslations")
                        if (configs != null) {
                            if (configs.isNotEmpty()) {
                                ParseObject.pinAll("specialTranslations", configs)
                            }
                        }
                    } else {
                        // Refresh the local results from the network
                        this.getAllSpecialConfig(false, listener)
                    }
                } else {
                    listener.invoke(false, null) //Error Occured
                }
            }
        }

        /**
         * Returns every notification that points at this customer, newest first by creation time.
         * No limit is set, so the SDK's default page size bounds the list; an error gives (false,
         * null).
         */
        fun getCustomerNotifications(customer: Customer, listener: (Boolean, MutableList<Notification>?) -> Unit) {
            Log.d(TAG, "getCustomerNotifications()")
            val queryRequest = ParseQuery<Notification>(Notification::class.java)
            queryRequest.whereEqualTo("customer", customer)
            queryRequest.orderByDescending("createdAt")
            queryRequest.findInBackground { notifications, e: ParseException? ->
                if (e == null) {
                    Log.d(TAG, "getCustomerNotifications() :: request notifications customer -> success")
                    listener.invoke(true, notifications) // success
                }
                else {
                    Log.d(TAG, "getCustomerNotifications() :: request notifications customer -> error (${e.code}) = " + e.localizedMessage)
                    listener.invoke(false, null) // error
                }
            }
        }

        // Get all the Post for 1 campaign
        fun getPostsForCampaign(campaign: Campaign, listener: (Boolean, MutableList<CampaignPost>?) -> Unit) {
            // The campaign's isInStore flag picks the reference: an in-store campaign matches
            // posts by inStoreCampaign, an online one by onlineCampaign. Either way only posts
            // with a url are kept, each post's influencer comes expanded and the newest come
            // first. When the flag and its matching reference disagree, for example isInStore true
            // with campainInStore null, neither branch runs and the listener is never called.
            Log.d(TAG, "getPostsForCampaign()")
            if (campaign.isInStore && campaign.campainInStore != null) {
                Log.d(TAG, "getPostsForCampaign() :: request posts in store")
                val queryRequest = ParseQuery<CampaignPost>(CampaignPost::class.java).include("influencer")
                queryRequest.whereEqualTo("inStoreCampaign", campaign.campainInStore!!)
                queryRequest.whereExists("url")
                queryRequest.addDescendingOrder("createdAt")
                // Only the in-store branch caps the list at 10 posts; the online branch below sets
                // no limit of its own.
                queryRequest.setLimit(10)
                // fromNetwork reads from the server and skips any copy held in the local
                // datastore.
                queryRequest.fromNetwork()
                queryRequest.findInBackground { posts, e: ParseException? ->
                    if (e == null) {
                        Log.d(TAG, "getPostsForCampaign() :: request posts in store -> success")
                        listener.invoke(true, posts) //Success
                    }
                    else {
                        Log.d(TAG, "getPostsForCampaign() :: request posts in store -> error (${e.code}) = " + e.localizedMessage)
                        listener.invoke(false, null) //Error
                    }
                }
            } else if (!campaign.isInStore && campaign.campainOnline != null) {
                Log.d(TAG, "getPostsForCampaign() :: request posts online")
                val queryRequest = ParseQuery<CampaignPost>(CampaignPost::class.java).include("influencer")
                queryRequest.whereEqualTo("onlineCampaign", campaign.campainOnline!!)
                queryRequest.whereExists("url")
                queryRequest.addDescendingOrder("createdAt")
                queryRequest.fromNetwork()
                queryRequest.findInBackground { posts, e: ParseException? ->
                    if (e == null) {
                        Log.d(TAG, "getPostsForCampaign() :: request posts online -> success")
                        listener.invoke(true, posts) //Success
                    }
                    else {
                        Log.d(TAG, "getPostsForCampaign() :: request posts online -> error (${e.code}) = " + e.localizedMessage)
                        listener.invoke(false, null) //Error
                    }
                }
            }
        }

        /**
         * ### Get the number of approved posts for the campaign
         * @param campaign The campaign
         * @param (success: Boolean, numberOfPosts: Int?) success: Whether the request was successful
         * @return numberOfPosts The number of posts
         */
        fun getNumberPostsForCampaign(campaign: Campaign, listener: (Boolean, Int?) -> Unit) {
            // Uses the same branch choice as getPostsForCampaign but also requires postVerified to
            // equal approved and asks the server for a count instead of rows. As there, a campaign
            // whose flag and reference don't match triggers no request and no callback.
            Log.d(TAG, "getNumberPostsForCampaign()")
            if (campaign.isInStore && campaign.campainInStore != null) {
                Log.d(TAG, "getNumberPostsForCampaign() :: request counter of posts in store")
                val queryRequest = ParseQuery<CampaignPost>(CampaignPost::class.java).include("influencer")
                queryRequest.whereEqualTo("inStoreCampaign", campaign.campainInStore!!)
                queryRequest.whereExists("url")
                queryRequest.whereEqualTo("postVerified", "approved")
                queryRequest.addDescendingOrder("createdAt")
                queryRequest.fromNetwork()
                // countInBackground hands back the count as a plain Int; when an error arrives,
                // the listener gets null instead of a number.
                queryRequest.countInBackground { counter: Int, e: ParseException? ->
                    if (e == null) {
                        Log.d(TAG, "getNumberPostsForCampaign() :: request counter posts in store -> success")
                        listener.invoke(true, counter) // success
                    }
                    else {
                        Log.d(TAG, "getNumberPostsForCampaign() :: request counter posts in store -> error (${e.code}) = " + e.localizedMessage)
                        listener.invoke(false, null) // error
                    }
                }
            } else if (!campaign.isInStore && campaign.campainOnline != null) {
                Log.d(TAG, "getNumberPostsForCampaign() :: request counter posts online")
                val queryRequest = ParseQuery<CampaignPost>(CampaignPost::class.java).include("influencer")
                queryRequest.whereEqualTo("onlineCampaign", campaign.campainOnline!!)
                queryRequest.whereExists("url")
                queryRequest.whereEqualTo("postVerified", "approved")
                queryRequest.addDescendingOrder("createdAt")
                queryRequest.fromNetwork()
                queryRequest.countInBackground { counter: Int, e: ParseException? ->
                    if (e == null) {
                        Log.d(TAG, "getNumberPostsForCampaign() :: request counter posts online -> success")
                        listener.invoke(true, counter) // success
                    }
                    else {
                        Log.d(TAG, "getNumberPostsForCampaign() :: request counter posts online -> error (${e.code}) = " + e.localizedMessage)
                        listener.invoke(false, null) // error
                    }
                }
            }
        }

        // Get all translations
        fun getAllTranslations(isLocal: Boolean, listener: (Boolean, MutableList<MultiLanguage>?) -> Unit) {
            // Same cache-then-network flow as getAllSpecialConfig, under the localTranslations
            // label: with isLocal true the listener gets the pinned rows, then the network rows. A
            // failed local read stops there with (false, null).
            Log.d(TAG, "getAllTranslations() :: isLocal request = $isLocal")
            val queryLanguages: ParseQuery<io.jalvibex.proximity.model.MultiLanguage> = ParseQuery.getQuery(io.jalvibex.proximity.model.MultiLanguage::class.java)
            queryLanguages.setLimit(10000)
            if (isLocal) {
                queryLanguages.fromLocalDatastore()
            } else {
                queryLanguages.fromNetwork()
            }
            queryLanguages.findInBackground { languages: MutableList<io.jalvibex.proximity.model.MultiLanguage>?, e: ParseException? ->
                if (e == null) {
                    listener.invoke(true, languages)
                    if (languages != null)
                        if (languages.isNotEmpty()) {
                            Log.d(TAG, "getAllTranslations() :: results = " + languages.count() + " / isLocal = " + isLocal)
                        }

                    // Server rows replace the pinned set; an empty server result clears the cache
                    // and pins nothing.
                    if (!isLocal) {
                        ParseObject.unpinAll("localTranslations")
                        if (languages != null) {
                            if (languages.isNotEmpty()) {
                                ParseObject.pinAll("localTranslations", languages)
                            }
                        }
                    } else {
                        // Refresh the local results from the network
                        this.getAllTranslations(false, listener)
                    }
                } else {
                    listener.invoke(false, null) //Error Occured
                }
            }
        }

        // Get all new translations
        fun getAllTranslationsNew(isLocal: Boolean, listener: (Boolean, MutableList<MultiLanguageNew>?) -> Unit) {
            // Same cache-then-network flow under the localTranslationsNew label, but limited to
            // rows whose application field matches the literal. The translate and translateHTML
            // pointers and their country pointers are fetched in the same query, so the rows carry
            // them without extra fetches.
            Log.d(TAG, "getAllTranslationsNew() :: isLocal request = $isLocal")
            val queryLanguages: ParseQuery<io.jalvibex.proximity.model.MultiLanguageNew> = ParseQuery.getQuery(
                io.jalvibex.proximity.model.MultiLanguageNew::class.java)
            queryLanguages.whereEqualTo("application", "tokotownPro")
            queryLanguages.include("translate")
            queryLanguages.include("translateHTML")
            // A dotted path expands the pointer inside a pointer, one level below translate
            // itself.
            queryLanguages.include("translate.country")
            queryLanguages.include("translateHTML.country")

            queryLanguages.setLimit(10000)
            if (isLocal) {
                queryLanguages.fromLocalDatastore()
            } else {
                queryLanguages.fromNetwork()
            }
            queryLanguages.findInBackground { languages: MutableList<io.jalvibex.proximity.model.MultiLanguageNew>?, e: ParseException? ->
                if (e == null) {
                    listener.invoke(true, languages)
                    if (languages != null)
                        if (languages.isNotEmpty()) {
                            Log.d(TAG, "getAllTranslationsNew() :: results = " + languages.count() + " / isLocal = " + isLocal)
                        }

                    if (!isLocal) {
                        // Clearing the label before pinning means a network read always discards
                        // the previous cached set, even when the new one turns out empty.
                        ParseObject.unpinAll("localTranslationsNew")

                        if (languages != null) {
                            if (languages.isNotEmpty()) {
                                ParseObject.pinAll("localTranslationsNew", languages)
                            }
                        }
                    } else {
                        // Refresh the local results from the network
                        this.getAllTranslationsNew(false, listener)
                    }

                } else {
                    listener.invoke(false, null) //Error Occured
                }
            }
        }

        // Get all FAQ
        fun getAllFAQs(isLocal: Boolean, listener: (Boolean, MutableList<FAQ>?) -> Unit) {

            // Uses the same cache pattern under the faqs label, with translateHTML expanded, but
            // delivers results at a different point. The listener is called at the end of the
            // success branch, after the pin work. With isLocal true the network refresh is started
            // before the local rows are delivered, and the listener receives both sets.
            Log.d(TAG, "getAllFAQs() :: isLocal request = $isLocal")
            val queryRequest = ParseQuery<FAQ>(FAQ::class.java)
            queryRequest.include("translateHTML")
            queryRequest.setLimit(10000)
            if (isLocal) {
                queryRequest.fromLocalDatastore()
            } else {
                queryRequest.fromNetwork()
            }

            queryRequest.findInBackground { faq: MutableList<FAQ>?, e: ParseException? ->
                if (e == null) {
                    if (faq != null)
                        if (faq.isNotEmpty()) {
                            Log.d(TAG, "getAllFAQs() :: results = " + faq.count() + " / isLocal = " + isLocal)
                        }

                    if (!isLocal) {
                        // As in the other loaders, the old pins are dropped before new ones are
                        // written, so an empty server result leaves no cached FAQs.
                        ParseObject.unpinAll("faqs")
                        if (faq != null) {
                            if (faq.isNotEmpty()) {
                                ParseObject.pinAll("faqs", faq)
                            }
                        }
                    } else {
                        // Refresh the local results from the network
                        this.getAllFAQs(false, listener)
                    }
                    // For a network read this runs after pinAll returns, so the local datastore
                    // already holds the new rows when the listener fires.
                    listener.invoke(true, faq)

                } else {
                    listener.invoke(false, null) //Error Occured
                }
            }
        }

        // Fetch all informations for the customer
        fun fetchCustomerInfos(customerObject: Customer,
                               listener: (Boolean, Customer?) -> Unit) {

            // Reloads the customer by objectId from the server with picture, country, stores and
            // both campaign lists expanded, plus the listed sub-pointers of each store and
            // campaign. The listener gets the object the query returned, so callers should read
            // the expanded fields from that argument.
            val query: ParseQuery<Customer> = ParseQuery.getQuery(Customer::class.java)
            query.include("picture")
            query.include("campaignInstores")
            query.include("campaignOnlines")
            query.include("stores")
            query.include("country")
            query.include("stores.address")
            query.include("stores.picture")
            query.include("stores.medias")
            query.include("stores.categorie")
            query.include("stores.location")
            query.include("campaignInstores.offerDescription")
            query.include("campaignInstores.publicPrice")
            query.include("campaignInstores.coverMedia")
            query.include("campaignInstores.medias")
            query.include("campaignInstores.stores")
            query.include("campaignOnlines.medias")
            query.include("campaignOnlines.coverMedia")
            query.include("campaignOnlines.country")
            query.include("campaignOnlines.offerDescription")
            query.include("campaignOnlines.publicPrice")
            query.fromNetwork()
            // An error and a null object both count as failure, so the listener never receives
            // (true, null).
            query.getInBackground(customerObject.objectId) { customer: Customer?, e: ParseException? ->
                if (e == null && customer != null) {
                    listener.invoke(true, customer)
                }
                else {
                    listener.invoke(false, null)
                }
            }
        }

        // Fetch all informations for the influencer
        fun fetchInfluencerInfos(influencerObject: Influencer,
                                 listener: (Boolean, Influencer?) -> Unit) {

            // Reloads the influencer by objectId from the server with picture and country
            // expanded; an error or a null object gives (false, null).
            val query: ParseQuery<Influencer> = ParseQuery.getQuery(Influencer::class.java)
            query.include("picture")
            query.include("country")
            query.fromNetwork()

            query.getInBackground(influencerObject.objectId) { influencer: Influencer?, e: ParseException? ->
                if (e == null && influencer != null) {
                    listener.invoke(true, influencer)
                }
                else {
                    listener.invoke(false, null)
                }
            }
        }

        // Add a new line to the ban tabel to ban Influencer for this customer
        fun addInfluencerToBanList(
            customer: Customer,
            influencer: Influencer,
            listener: (Boolean, BanEntry?, String?) -> Unit
        ) {
            // Builds a new ban row with isBanned true and saves it. The method does not look for
            // an existing row first, so banning the same influencer twice stores two rows.
            Log.d(TAG, "addInfluencerToBanList()")

            val newBanEntry = BanEntry()
            newBanEntry.customer = customer
            newBanEntry.influencer = influencer
            newBanEntry.isBanned = true

            // On failure the third argument carries the SDK's message and the entry is not
            // returned; on success the saved entry, now holding its objectId, goes back with a
            // null message.
            newBanEntry.saveInBackground { e: ParseException? ->
                if (e != null) {
                    listener.invoke(false, null, e.localizedMessage)
                } else {
                    listener.invoke(true, newBanEntry, null)
                }
            }
        }

        // Get the ban list for one customer (influencers banned by the customer)
        fun getCustomerBanList(customer: Customer,
                               listener: (Boolean, MutableList<BanEntry>?) -> Unit) {

            // Lists every ban row whose customer pointer matches, with the influencer expanded. No
            // isBanned filter is applied, so rows where isBanned is false come back too.
            val queryRequest = ParseQuery<BanEntry>(BanEntry::class.java)
            queryRequest.include("influencer")
            queryRequest.whereEqualTo("customer", customer)
            queryRequest.fromNetwork()

            queryRequest.findInBackground { banEntries: MutableList<BanEntry>?, e: ParseException? ->
                if (e == null && banEntries != null) {
                    listener.invoke(true, banEntries)
                }
                else {
                    listener.invoke(false, null) //Error Occured
                }
            }
        }

        // Get the wallet infos for this customer
        fun getCustomerWallet(customerObject: Customer,
                              listener: (Boolean, CustomerWallet?) -> Unit) {

            // Takes the first wallet whose customer pointer matches. A customer without a wallet
            // gets an error from getFirst, so that case reaches the listener as (false, null), the
            // same as a network failure.
            val customerQuery: ParseQuery<CustomerWallet> = ParseQuery.getQuery(CustomerWallet::class.java)
            customerQuery.include("customer")
            customerQuery.include("balance")
            customerQuery.include("validUntil")
            customerQuery.include("autoRenewPack")
            customerQuery.include("autoRenewPack.nbForcedAutoTopUp")
            customerQuery.whereEqualTo("customer", customerObject)
            customerQuery.fromNetwork()

            customerQuery.getFirstInBackground { wallet: CustomerWallet?, e: ParseException? ->
                if (e == null && wallet != null) {
                    listener.invoke(true, wallet)
                }
                else {
                    listener.invoke(false, null)
                }
            }
        }

        // Get the wallet entries for this wallet
        fun getCustomerWalletEntries(walletObject: CustomerWallet,
                                     listener: (Boolean, List<CustomerWalletEntry>?) -> Unit) {

            // Loads up to 10000 entries of the given wallet, newest date first. The pack, coupon,
            // approved post and campaign pointers are expanded, including the campaigns linked
            // from the approved post.
            val walletQuery: ParseQuery<CustomerWalletEntry> = ParseQuery.getQuery(CustomerWalletEntry::class.java)
            walletQuery.include("postApproved")
            walletQuery.include("stripePack")
            walletQuery.include("stripeCoupon")
            walletQuery.include("postApproved")
            walletQuery.include("postApproved.onlineCampaign")
            walletQuery.include("postApproved.inStoreCampaign")
            walletQuery.include("onlineCampaign")
            walletQuery.include("inStoreCampaign")
            walletQuery.orderByDescending("date")
            walletQuery.whereEqualTo("wallet", walletObject)
            walletQuery.setLimit(10000)
            walletQuery.fromNetwork()

            walletQuery.findInBackground { results: MutableList<CustomerWalletEntry>?, e: ParseException? ->
                if (e == null && results != null) {
                    listener.invoke(true, results)
                }
                else {
                    listener.invoke(false, null)
                }
            }
        }

        // Get all the pending campaign request confirmation
        fun getCampaignRequestPending(customer: Customer,
                                      listener: (Boolean, MutableList<CampaignRedeemed>?) -> Unit) {

            // A row counts as pending when the customer requested a product, no productSendAt
            // value exists yet and confirmedReceivedProduct is not true. whereNotEqualTo also
            // matches rows where that field was never set, so both false and missing qualify. Up
            // to 10000 rows come from the server.
            val queryRequest = ParseQuery<CampaignRedeemed>(CampaignRedeemed::class.java)
            queryRequest.include("postApproved")
            queryRequest.include("stripePack")
            queryRequest.include("stripeCoupon")
            queryRequest.include("stripeCoupon")
            queryRequest.include("campaignOnline")
            queryRequest.include("influencer")
            queryRequest.include("customerDashboardLink")
            queryRequest.whereEqualTo("customer", customer)
            queryRequest.whereEqualTo("requestProduct", true)
            queryRequest.whereDoesNotExist("productSendAt")
            // Once the product is marked received, or productSendAt is filled, the row drops out
            // of this list.
            queryRequest.whereNotEqualTo("confirmedReceivedProduct", true)
            queryRequest.setLimit(10000)
            queryRequest.fromNetwork()
            queryRequest.findInBackground { results: MutableList<CampaignRedeemed>?, e: ParseException? ->
                if (e == null && results != null) {
                    listener.invoke(true, results)
                }
                else {
                    listener.invoke(false, null)
                }
            }
        }

        // Find the referral code in the system
        fun checkIfReferralCodeExistAndFree(referralCode: String,
                                            listener: (Boolean, MutableList<ReferralCode>?) -> Unit) {

            // Matches rows whose code equals the input exactly; the string is not trimmed or
            // case-folded, so "ab1" and "AB1" are different lookups. No filter on the customer
            // pointer is applied; the matching rows, with customer expanded, go to the caller to
            // inspect.
            val queryRequest = ParseQuery<ReferralCode>(ReferralCode::class.java)
            queryRequest.whereEqualTo("code", referralCode)
            queryRequest.include("customer")
            queryRequest.fromNetwork()

            queryRequest.findInBackground { referrals: MutableList<ReferralCode>?, e: ParseException? ->
                if (e == null && referrals != null && referrals.isNotEmpty()) {
                    listener.invoke(true, referrals)
                }
                else {
                    listener.invoke(false, null)
                }
            }
        }

        // MARK: Get All Offers
        /**
         * Get all the offers for this country
         * @param country
         * @param (success: Boolean, tablesOfProductOffers: [MutableList : Offer]?) success: Whether the request was successful
         * @return tablesOfProductOffers List of all offers for this country.
         */
        fun getAllOffers(country: Country,
                         listener: (Boolean, MutableList<Offer>?) -> Unit) {

            // whereContainsAll with a one-element list matches every offer whose Countries array
            // includes this country, even when other countries are listed. Results come newest
            // first and are capped at 500.
            val queryRequest = ParseQuery<Offer>(Offer::class.java)
            queryRequest.fromNetwork()
            queryRequest.whereContainsAll("Countries", mutableListOf(country))

            queryRequest.orderByDescending("createdAt")
            queryRequest.setLimit(500)
            queryRequest.findInBackground { offers: MutableList<Offer>?, e: ParseException? ->
                if (e == null) { //Success
                    if (offers != null && offers.isNotEmpty()) {
                        Log.d(TAG, "getAllOffers() :: results = " + offers.count())
                    } else {
                        Log.d(TAG, "getAllOffers() :: no results")
                    }
                    listener.invoke(true, offers)
                }
                else { // Error Occured
                    Log.d(TAG, "getAllOffers() :: callback error (${e.code}) = " + e.localizedMessage)
                    listener.invoke(false, null) //Error
                }
            }
        }

        // MARK: Get All Countries
        /**
         * Get all the active countries
         * @param (success: Boolean, countries: [MutableList : Country]?) success: Whether the request was successful
         * @return countries List of all active countries.
         */
        fun getAllCountries(listener: (Boolean, MutableList<Country>?) -> Unit) {

            // Returns only rows flagged isActive, newest first, up to 500. An empty table still
            // counts as success.
            val queryRequest = ParseQuery<Country>(Country::class.java)
            queryRequest.fromNetwork()
            queryRequest.whereEqualTo("isActive", true)

            queryRequest.orderByDescending("createdAt")
            queryRequest.setLimit(500)
            queryRequest.findInBackground { countries: MutableList<Country>?, e: ParseException? ->
                if (e == null) { //Success
                    if (countries != null && countries.isNotEmpty()) {
                        Log.d(TAG, "getAllCountries() :: results = " + countries.count())
                    } else {
                        Log.d(TAG, "getAllCountries() :: no results")
                    }
                    listener.invoke(true, countries)
                }
                else { // Error Occured
                    Log.d(TAG, "getAllCountries() :: callback error (${e.code}) = " + e.localizedMessage)
                    listener.invoke(false, null) //Error
                }
            }
        }

        // MARK: Get All Categories
        /**
         * Get all the categories
         * @param (success: Boolean, tablesOfCategories: [MutableList : Category]?) success: Whether the request was successful
         * @return tablesOfCategories List of all categories.
         */
        fun getAllCategories(listener: (Boolean, MutableList<Category>?) -> Unit) {

            // Returns all categories, newest first, up to 500; no filter is applied, and an empty
            // result is still a success.
            val queryRequest = ParseQuery<Category>(Category::class.java)
            queryRequest.fromNetwork()

            queryRequest.orderByDescending("createdAt")
            queryRequest.setLimit(500)
            queryRequest.findInBackground { categories: MutableList<Category>?, e: ParseException? ->
                if (e == null) { //Success
                    if (categories != null && categories.isNotEmpty()) {
                        Log.d(TAG, "getAllCategories() :: results = " + categories.count())
                    } else {
                        Log.d(TAG, "getAllCategories() :: no results")
                    }
                    listener.invoke(true, categories)
                }
                else { // Error Occured
                    Log.d(TAG, "getAllCategories() :: callback error (${e.code}) = " + e.localizedMessage)
                    listener.invoke(false, null) //Error
                }
            }
        }

        // MARK: Get All Cards
        /**
         * Get all the user's cards for the app
         * @param (success: Boolean, cards: [MutableList : Card]?) success: Whether the request was successful
         * @return cards List of all cards of the user.
         */
        fun getUserCards(user: ParseUser,
                         listener: (Boolean, MutableList<Card>?) -> Unit) {
            // MARK: - User's cards
            val queryRequest = ParseQuery<Card>(Card::class.java)
            // Matches cards whose owner pointer is this user, at most 100. No order is set, so the
            // order is whatever the server returns.
            queryRequest.whereEqualTo("owner", user)
            queryRequest.fromNetwork()
            queryRequest.setLimit(100)
            queryRequest.findInBackground{ tablesOfCards: MutableList<Card>?, e: ParseException? ->
                if (e == null) //Success
                {
                    if (tablesOfCards != null && tablesOfCards.isNotEmpty()) {
                        Log.d(TAG, "getUserCards() :: results = " + tablesOfCards.count())
                    } else {
                        Log.d(TAG, "getUserCards() :: no cards")
                    }
                    listener.invoke(true, tablesOfCards)
                }
                else { // Error Occured
                    Log.d(TAG, "getUserCards() :: callback error (${e.code}) = " +  e.localizedMessage)
                    listener.invoke(false, null) //Error
                }
            }
        }

        // MARK: Get All Subscriptions Consumption
        /**
         * Get all the user's subscriptions consumption
         * @param customer
         * @param success: Whether the request was successful, subscriptionsConsumption: [MutableList : SubscriptionConsumption]?
         * @return subscriptionsConsumption List of all susbscriptions consumption of the user.
         */
        fun getUserConsumption(customer: Customer,
                               listener: (Boolean, MutableList<SubscriptionConsumption>?) -> Unit) {
            Log.d(TAG, "getUserConsumption()")

            // MARK: - User's subscription consumption
            val query: ParseQuery<SubscriptionConsumption> = ParseQuery.getQuery(SubscriptionConsumption::class.java)
            // Subscription consumption rows are matched through the proxyCustomer pointer, at most
            // 100 and in no set order. An empty result is still success.
            query.whereEqualTo("proxyCustomer", customer)
            query.fromNetwork()
            query.setLimit(100)
            query.findInBackground { tablesOfSubscriptionsConsumption: MutableList<SubscriptionConsumption>?, e: ParseException? ->
                if (e == null) //Success
                {
                    if (tablesOfSubscriptionsConsumption != null && tablesOfSubscriptionsConsumption.isNotEmpty()) {
                        Log.d(TAG, "getUserConsumption() :: results = " + tablesOfSubscriptionsConsumption.count())
                    } else {
                        Log.d(TAG, "getUserConsumption() :: no comsumption")
                    }
                    listener.invoke(true, tablesOfSubscriptionsConsumption) // Pass the Array for actions.
                }
                else { // Error Occured
                    Log.d(TAG, "getUserConsumption() :: callback error (${e.code}) = " +  e.localizedMessage)
                    listener.invoke(false, null) //Error
                }
            }
        }

        // MARK: Get Active Subscriptions
        /**
         * Get all the user's subscriptions
         * @param customer
         * @param (success: Boolean, activeSubscriptions: [MutableList : SubscriptionUser]?) success: Whether the request was successful
         * @return activeSubscriptions List of all susbscriptions of the user.
         */
        fun getUserActiveSubscriptions(customer: Customer,
                                       listener: (Boolean, MutableList<SubscriptionUser>?) -> Unit) {
            Log.d(TAG, "getUserActiveSubscriptions()")

            // MARK: - User's subscription
            val query: ParseQuery<SubscriptionUser> = ParseQuery.getQuery(SubscriptionUser::class.java)
            // Rows are matched only through the proxyCustomer pointer, at most 100 and in no set
            // order.
            query.whereEqualTo("proxyCustomer", customer)
            query.fromNetwork()
            query.setLimit(100)
            query.findInBackground { tablesOfSubscriptionsUser: MutableList<SubscriptionUser>?, e: ParseException? ->
                if (e == null) //Success
                {
                    if (tablesOfSubscriptionsUser != null && tablesOfSubscriptionsUser.isNotEmpty()) {
                        Log.d(TAG, "getUserActiveSubscriptions() :: results = " + tablesOfSubscriptionsUser.count())
                    } else {
                        Log.d(TAG, "getUserActiveSubscriptions() :: no subscriptions")
                    }
                    listener.invoke(true, tablesOfSubscriptionsUser) // Pass the Array for actions.
                }
                else { // Error Occured
                    Log.d(TAG, "getUserActiveSubscriptions() :: callback error (${e.code}) = " +  e.localizedMessage)
                    listener.invoke(false, null) //Error
                }
            }
        }

        // MARK: Get All Subscriptions
        /**
         * Get all the active subscriptions of the app
         * @param (success: Boolean, subscriptions: [MutableList : Subscription]?) success: Whether the request was successful
         * @return subscriptions List of all susbscriptions.
         */
        fun getAllSubscriptions(listener: (Boolean, MutableList<Subscription>?) -> Unit) {
            Log.d(TAG, "getAllSubscriptions()")

            // MARK: - Get all the subscription that we have
            val queryPacks: ParseQuery<Subscription> = ParseQuery.getQuery(Subscription::class.java)
            // Returns subscriptions flagged both isProduction and active, with product expanded,
            // cheapest first by amount and capped at 100.
            queryPacks.include("product")
            queryPacks.whereEqualTo("isProduction", true)
            queryPacks.whereEqualTo("active", true)
            queryPacks.fromNetwork()
            queryPacks.orderByAscending("amount")
            queryPacks.setLimit(100)
            queryPacks.findInBackground { tablesOfSubscriptions: MutableList<Subscription>?, e: ParseException? ->
                if (e == null) //Success
                {
                    if (tablesOfSubscriptions != null && tablesOfSubscriptions.isNotEmpty()) {
                        Log.d(TAG, "getAllSubscriptions() :: results = " + tablesOfSubscriptions.count())
                    } else {
                        Log.d(TAG, "getAllSubscriptions() :: no results")
                    }
                    listener.invoke(true, tablesOfSubscriptions) // Pass the Array for actions.
                }
                else { // Error Occured
                    Log.d(TAG, "getAllSubscriptions() :: callback error (${e.code}) = " +  e.localizedMessage)
                    listener.invoke(false, null) //Error
                }
            }
        }

        // MARK: Get All Subscriptions with country
        /**
         * Get all the active subscriptions of the app for a country
         * @param country
         * @param (success: Boolean, subscriptions: [MutableList : Subscription]?) success: Whether the request was successful
         * @return subscriptions List of all susbscriptions.
         */
        fun getAllSubscriptions(country: Country,
                                listener: (Boolean, MutableList<Subscription>?) -> Unit) {
            Log.d(TAG, "getAllSubscriptions() :: with country")

            // MARK: - Get all the subscription that we have with country
            val queryPacks: ParseQuery<Subscription> = ParseQuery.getQuery(Subscription::class.java)
            queryPacks.include("product")
            queryPacks.whereEqualTo("isProduction", true)
            // Adds an equality match on proxyCountry to the same filters, so a subscription with
            // no country set is left out of this overload's result.
            queryPacks.whereEqualTo("proxyCountry", country)
            queryPacks.whereEqualTo("active", true)
            queryPacks.fromNetwork()
            queryPacks.orderByAscending("amount")
            queryPacks.setLimit(100)
            queryPacks.findInBackground { tablesOfSubscriptions: MutableList<Subscription>?, e: ParseException? ->
                if (e == null) //Success
                {
                    if (tablesOfSubscriptions != null && tablesOfSubscriptions.isNotEmpty()) {
                        Log.d(TAG, "getAllSubscriptions() :: with country -> results = " + tablesOfSubscriptions.count())
                    } else {
                        Log.d(TAG, "getAllSubscriptions() :: with country -> no results")
                    }
                    listener.invoke(true, tablesOfSubscriptions) // Pass the Array for actions.
                }
                else { // Error Occured
                    Log.d(TAG, "getAllSubscriptions() :: with country -> callback error (${e.code}) = " +  e.localizedMessage)
                    listener.invoke(false, null) //Error
                }
            }
        }

        // MARK: Get All Subscriptions packs
        /**
         * Get all the subscriptions packs of the app
         * @param (success: Boolean, subscriptionsPacks: [MutableList : SubscriptionPack]?) success: Whether the request was successful
         * @return subscriptionsPacks List of all susbscriptions packs.
         */
        fun getAllSubscriptionsPacks(listener: (Boolean, MutableList<SubscriptionPack>?) -> Unit) {
            Log.d(TAG, "getAllSubscriptionsPacks()")

            // MARK: - Get all the subscription packs that we have
            val queryPacks: ParseQuery<SubscriptionPack> = ParseQuery.getQuery(SubscriptionPack::class.java)
            // Returns every production pack, cheapest first by amount, at most 100, with
            // proxyCountry, givenCoupon and nbForcedAutoTopUp expanded. Unlike the subscription
            // queries, this applies no active filter.
            queryPacks.include("proxyCountry")
            queryPacks.include("givenCoupon")
            queryPacks.include("nbForcedAutoTopUp")
            queryPacks.whereEqualTo("isProduction", true)
            queryPacks.fromNetwork()
            queryPacks.orderByAscending("amount")
            queryPacks.setLimit(100)
            queryPacks.findInBackground{ tablesOfPacks: MutableList<SubscriptionPack>?, e: ParseException? ->
                if (e == null) //Success
                {
                    if (tablesOfPacks != null && tablesOfPacks.isNotEmpty()) {
                        Log.d(TAG, "getAllSubscriptionsPacks() :: results = " + tablesOfPacks.count())
                    } else {
                        Log.d(TAG, "getAllSubscriptionsPacks() :: no results")
                    }
                    listener.invoke(true, tablesOfPacks) // Pass the Array for actions.
                }
                else { // Error Occured
                    Log.d(TAG, "getAllSubscriptionsPacks() :: callback error (${e.code}) = " +  e.localizedMessage)
                    listener.invoke(false, null) //Error
                }
            }
        }

        // MARK: Get All Subscriptions packs with country
        /**
         * Get all the subscriptions packs of the app for a country
         * @param country
         * @param (success: Boolean, subscriptionspacks: [MutableList : SubscriptionPack]?) success: Whether the request was successful
         * @return subscriptionspacks List of all susbscriptions packs.
         */
        fun getAllSubscriptionsPacks(country: Country,
                                     listener: (Boolean, MutableList<SubscriptionPack>?) -> Unit) {
            Log.d(TAG, "getAllSubscriptionsPacks() :: with country")

            // MARK: - Get all the subscription packs that we have with country
            val queryPacks: ParseQuery<SubscriptionPack> = ParseQuery.getQuery(SubscriptionPack::class.java)
            queryPacks.include("proxyCountry")
            queryPacks.include("givenCoupon")
            queryPacks.whereEqualTo("isProduction", true)
            // Adds an equality match on proxyCountry; this overload expands only proxyCountry and
            // givenCoupon.
            queryPacks.whereEqualTo("proxyCountry", country)
            queryPacks.fromNetwork()
            queryPacks.orderByAscending("amount")
            queryPacks.setLimit(100)
            queryPacks.findInBackground{ tablesOfPacks: MutableList<SubscriptionPack>?, e: ParseException? ->
                if (e == null) //Success
                {
                    if (tablesOfPacks != null && tablesOfPacks.isNotEmpty()) {
                        Log.d(TAG, "getAllSubscriptionsPacks() :: with country -> results = " + tablesOfPacks.count())
                    } else {
                        Log.d(TAG, "getAllSubscriptionsPacks() :: with country -> no results")
                    }
                    listener.invoke(true, tablesOfPacks) // Pass the Array for actions.
                }
                else { // Error Occured
                    Log.d(TAG, "getAllSubscriptionsPacks() :: with country -> callback error (${e.code}) = " +  e.localizedMessage)
                    listener.invoke(false, null) //Error
                }
            }
        }

        // MARK: Get Internal Stripe Coupon available
        /**
         * Get if the customer has an available Stripe Coupon
         * @param customer
         * @param (success: Boolean, coupon: StripeCouponCustomer?) success: Whether the request was successful
         * @return coupon StripeCouponCustomer.
         */
        fun getInternalStripeCoupon(customer: Customer,
                                    listener: (Boolean, StripeCouponCustomer?) -> Unit) {

            // Looks for one coupon row of this customer that is unused, has a coupon set and whose
            // validUntil lies after now. A found row and an empty result are both success, so the
            // listener gets (true, null) when no coupon qualifies; only other errors give (false,
            // null).
            val query: ParseQuery<StripeCouponCustomer> = ParseQuery.getQuery(StripeCouponCustomer::class.java)
            query.whereEqualTo("customer", customer)
            query.whereEqualTo("isUsed", false)
            // Date() is taken once when the query is built, so a coupon that expires while the
            // request is in flight still matches.
            query.whereGreaterThan("validUntil", Date())
            query.whereExists("coupon")
            query.fromNetwork()

            query.getFirstInBackground { coupon: StripeCouponCustomer?, e: ParseException? ->
                // getFirst reports an empty result as OBJECT_NOT_FOUND: that is success with no
                // coupon.
                if (e == null || e.code == ParseException.OBJECT_NOT_FOUND) //Success
                {
                    if (coupon != null) {
                        Log.d(TAG, "getInternalStripeCoupon() :: results = OK")
                    } else {
                        Log.d(TAG, "getInternalStripeCoupon() ::-> results = no coupon")
                    }
                    listener.invoke(true, coupon)
                }
                else { // Error Occured
                    Log.d(TAG, "getInternalStripeCoupon() :: callback error (${e.code}) = " +  e.localizedMessage)
                    listener.invoke(false, null) //Error
                }
            }
        }

        // MARK: Get All Followers Cost
        /**
         * Get all the followers cost on the system
         * @param (success: Bool, numbersOfFollowers: [MutableList : Followers]?) success: Whether the request was successful
         * @return numbersOfFollowers List of all followers cost
         */
        fun getFollowersNumber(listener: (Boolean, MutableList<Followers>?) -> Unit) {

            // Returns every followers row, smallest followers value first, up to 500, with no
            // filter applied.
            val queryRequest = ParseQuery<Followers>(Followers::class.java)
            queryRequest.fromNetwork()
            queryRequest.orderByAscending("followers")
            queryRequest.setLimit(500)

            queryRequest.findInBackground { numbers: MutableList<Followers>?, e: ParseException? ->
                if (e == null) { //Success
                    if (numbers != null && numbers.isNotEmpty()) {
                        Log.d(TAG, "getFollowersNumber() :: results = " + numbers.count())
                    } else {
                        Log.d(TAG, "getFollowersNumber() :: no results")
                    }
                    listener.invoke(true, numbers)
                }
                else { // Error Occured
                    Log.d(TAG, "getFollowersNumber() :: callback error (${e.code}) = " +  e.localizedMessage)
                    listener.invoke(false, null) //Error
                }
            }
        }

        // MARK: Get All Followers Cost for country
        /**
         * Get all the followers cost on the system for a format and a country
         * @param format
         * @param country
         * @param (success: Bool, numbersOfFollowers: [MutableList : Followers]?) success: Whether the request was successful
         * @return numbersOfFollowers List of all followers cost
         */
        fun getFollowersNumber(format: String,
                               country: Country,
                               listener: (Boolean, MutableList<Followers>?) -> Unit) {

            Log.d(TAG, "getFollowersNumber() :: country code = ${country.code} / format = $format")

            val queryRequest = ParseQuery<Followers>(Followers::class.java)
            queryRequest.fromNetwork()
            // whereContains is a substring match on a string field, not equality. With
            // country.code "FR", every row whose country text contains FR matches, and format is
            // matched the same way.
            queryRequest.whereContains("country", country.code)
            queryRequest.whereContains("format", format)

            queryRequest.orderByAscending("followers")
            queryRequest.setLimit(500)

            queryRequest.findInBackground { numbers: MutableList<Followers>?, e: ParseException? ->
                if (e == null) { //Success
                    if (numbers != null && numbers.isNotEmpty()) {
                        Log.d(TAG, "getFollowersNumber() :: results = " + numbers.count())
                    } else {
                        Log.d(TAG, "getFollowersNumber() :: no results")
                    }
                    listener.invoke(true, numbers)
                }
                else { // Error Occured
                    Log.d(TAG, "getFollowersNumber() :: callback error (${e.code}) = " +  e.localizedMessage)
                    listener.invoke(false, null) //Error
                }
            }
        }

        // Find is an email has a user associated
        fun findUserWithEmail(email: String,
                              listener: (Boolean, Boolean) -> Unit) {
            // Find users matching query
            val query = ParseQuery.getQuery<ParseUser>("_User")
            // Lowercases the email with the device's default locale before matching, so a stored
            // email with capitals would not be found. The limit of 1 means the server returns at
            // most one user.
            query.whereEqualTo("email", email.lowercase(Locale.getDefault())).setLimit(1).getFirstInBackground { user: ParseUser?, e: ParseException? ->
                if (e == null) {
                    // Object was found
                    if (user != null) {
                        listener.invoke(true, true)
                    } else {
                        listener.invoke(true, false)
                    }
                } else {
                    Log.d(TAG, "findUserWithEmail() :: error (${e.code}) = " +  e.localizedMessage)
                    // getFirst uses OBJECT_NOT_FOUND for no match, so that case becomes (true,
                    // false). Any other error gives (false, false), which means the second flag
                    // only means something when the first is true.
                    if (e.code == ParseException.OBJECT_NOT_FOUND) { // Object was not found
                        listener.invoke(true, false)
                    } else { // Error Occured
                        listener.invoke(false, false)
                    }
                }
            }
        }

        /**
         * Scales the source bitmap to fixed heights, keeping its aspect ratio. It encodes each
         * copy as a JPEG at quality 100 and stores the copies in one Media object under the MEDIAS
         * keys before saving it. Heights are 800 for the main file, 320 for the thumbnail, 640 for
         * medium and 960 for large. Medium and large fall back to the 800-high file when the
         * source is shorter than 640 or 960. An exception from scaling or encoding, or a save
         * error, reaches the callback as (false, null, message).
         */
        fun createAndSaveMediaFromBitmap(bitmap: Bitmap,
                                         callBack: (Boolean, Media?, String?) -> Unit) {
            Log.d(TAG, "createAndSaveMediaFromBitmap()")

            val media = Media()
            try {
                // The width is divided by the same ratio, so the aspect ratio holds. A 900x1200
                // source gives ratioThumb 1.5 and a 600x800 image, while a source shorter than 800
                // gets a ratio below 1 and is enlarged.
                val ratioThumb: Float = bitmap.height.toFloat() / 800
                val bitmapImageThumb: Bitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width / ratioThumb).toInt(), 800, false)

                val streamJPEG = ByteArrayOutputStream()
                // byteJPEG serves twice below: as the content of the main file and as the recorded
                // size.
                bitmapImageThumb.compress(Bitmap.CompressFormat.JPEG, 100, streamJPEG)
                val byteJPEG = streamJPEG.toByteArray()

                // This file name carries the scaled width, 600 in the 900x1200 example, while the
                // other files use fixed names.
                var fileJPEG = ParseFile("media_${bitmapImageThumb.width}.jpeg", byteJPEG)

                // For the thumbnail, a 900x1200 source gives a ratio of 3.75 and a 240x320 image.
                val ratio: Float = bitmap.height.toFloat() / 320
                val bitmapImage: Bitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width / ratio).toInt(), 320, false)
                val stream = ByteArrayOutputStream()
                bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                val byteArray = stream.toByteArray()
                var file = ParseFile("media_320.jpeg", byteArray)

                // A source under 640 high stores the 800-high file as medium instead of making a
                // 640 copy, so for small images medium is taller than 640.
                if (bitmap.height < 640) {
                    media.put(MEDIAS.PARSE_MEDIA_MEDIUM, fileJPEG)
                } else {
                    // For 900x1200, ratio2 is 1.875 and the medium image is 480x640.
                    val ratio2: Float = bitmap.height.toFloat() / 640
                    val bitmapImage2: Bitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width / ratio2).toInt(), 640, false)
                    val stream2 = ByteArrayOutputStream()
                    bitmapImage2.compress(Bitmap.CompressFormat.JPEG, 100, stream2)
                    val byteArray2 = stream2.toByteArray()

                    val file2 = ParseFile("media_640.jpeg", byteArray2)

                    media.put(MEDIAS.PARSE_MEDIA_MEDIUM, file2)
                }

                // Large uses the same fallback: under 960 high, the 800-high file is reused, and
                // that one ParseFile object then sits in several fields.
                if (bitmap.height < 960) {
                    media.put(MEDIAS.PARSE_MEDIA_LARGE, fileJPEG)
                } else {
                    // For 900x1200, ratio3 is 1.25 and the large image is 720x960.
                    val ratio3: Float = bitmap.height.toFloat() / 960
                    val bitmapImage3: Bitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width / ratio3).toInt(), 960, false)
                    val stream3 = ByteArrayOutputStream()
                    bitmapImage3.compress(Bitmap.CompressFormat.JPEG, 100, stream3)
                    val byteArray3 = stream3.toByteArray()
                    val file3 = ParseFile("media_960.jpeg", byteArray3)

                    media.put(MEDIAS.PARSE_MEDIA_LARGE, file3)
                }

                media.put(MEDIAS.PARSE_MEDIA_FILE, fileJPEG)
                media.put(MEDIAS.PARSE_MEDIA_THUMB, file)
                // Width and height record the source bitmap, not any scaled copy, while size is
                // the byte length of the 800-high JPEG.
                media.put(MEDIAS.PARSE_MEDIA_WIDTH, bitmap.width)
                media.put(MEDIAS.PARSE_MEDIA_HEIGHT, bitmap.height)
                media.put(MEDIAS.PARSE_MEDIA_SIZE, byteJPEG.size)
                // Every media built here gets the same title and type, whatever the bitmap shows.
                media.put(MEDIAS.PARSE_MEDIA_TITLE, "profilePic")
                media.put(MEDIAS.PARSE_MEDIA_TYPE, "image/jpeg")

                // The callback waits for the save: success returns the saved Media, and failure
                // returns null plus the SDK message, or "unknown error" when the SDK gives none.
                media.saveInBackground { error: ParseException? ->
                    Log.d(TAG, "createMedia() :: saveInBackground DONE")

                    if (error == null) {
                        callBack.invoke(true, media, null) // Pass the data for actions.
                    }
                    else {
                        Log.d(TAG, "createMedia() :: Exception -> error = " + error.localizedMessage)
                        callBack.invoke(false, null, error.localizedMessage ?: "unknown error") //Error
                    }
                }
            }
            catch (exception: Exception) {
                // Reached when scaling or compression throws, before any save starts. No partially
                // filled Media is handed back.
                Log.d(TAG, "createMedia() :: Exception -> error = " + exception.localizedMessage)
                callBack.invoke(false, null, exception.localizedMessage ?: "unknown error") //Error
            }
        }
    }
}
