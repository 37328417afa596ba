package io.jalvibex.proximity

import android.app.Application
import android.util.Log
import com.google.android.libraries.places.api.Places
import com.parse.Parse
import com.parse.ParseObject
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.*
import io.jalvibex.proximity.models.Media

/**
 * Application: registers the Parse classes, connects Parse to the server of the settings
 * (res/values/settings.xml), then starts AppCore.
 */
class ProximityApplication : Application() {

    private val TAG = "ProximityApplication"

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate()")

        // 1. every ParseObject subclass, so that queries and pointers give the app's classes
        listOf(Media::class.java, Address::class.java, BanEntry::class.java, CampaignOnline::class.java,
            CampaignOnLocation::class.java, CampaignPost::class.java, CampaignRedeemed::class.java, Card::class.java,
            Category::class.java, Config::class.java, ContactForm::class.java, Country::class.java, Customer::class.java,
            CustomerWallet::class.java, CustomerWalletEntry::class.java, FAQ::class.java, Followers::class.java,
            Influencer::class.java, MultiLanguage::class.java, MultiLanguageNew::class.java, Notification::class.java,
            Offer::class.java, Product::class.java, PublicPrice::class.java, ReferralCode::class.java,
            SpecialConfig::class.java, Store::class.java, StripeCoupon::class.java, StripeCouponCustomer::class.java,
            Subscription::class.java, SubscriptionConsumption::class.java, SubscriptionPack::class.java,
            SubscriptionUser::class.java, Translations::class.java, TranslationsHTML::class.java
        ).forEach { ParseObject.registerSubclass(it) }

        // 2. the backend; the local datastore on, since the translations, FAQs and special configs
        // are pinned and read back from it
        Parse.initialize(Parse.Configuration.Builder(this)
            .enableLocalDataStore()
            .applicationId(getString(R.string.parse_application_id))
            .clientKey(getString(R.string.parse_client_key))
            .server(getString(R.string.parse_server_url))
            .build())

        // 3. AppCore creates its Places client at init
        Places.initialize(this, getString(R.string.places_api_key))

        AppCore.init(this)
    }
}
