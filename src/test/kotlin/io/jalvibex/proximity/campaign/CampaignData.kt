package io.jalvibex.proximity.campaign

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import io.jalvibex.proximity.AppRun
import io.jalvibex.proximity.Fixtures
import io.jalvibex.proximity.R
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.CampaignOnLocation
import io.jalvibex.proximity.model.CampaignOnline
import io.jalvibex.proximity.model.CampaignPost
import io.jalvibex.proximity.model.Customer
import io.jalvibex.proximity.model.Influencer
import io.jalvibex.proximity.model.Store
import io.jalvibex.proximity.models.Media
import io.jalvibex.proximity.webservices.ParseAPI
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Date

/** Campaigns, influencers and posts made on the backend stand-in the way the wizard and the influencer app make them. */
object CampaignData {

    /** A new merchant, logged in, on an app whose AppCore holds nothing from an earlier test (as after a logout). */
    fun merchant() {
        Fixtures.merchant()
        AppCore.currentCustomer = null
        AppCore.currentCampaign = null
        AppCore.currentBanList = null
    }

    /** Logs out as Settings does, so the next test class starts from a logged-out app. */
    fun logout() {
        var done = false
        AppCore.logout { done = true }
        AppRun.waitFor { done }
        AppCore.currentBanList = null
    }

    fun customer(): Customer = (ParseUser.getCurrentUser().getParseObject("proxyCustomers") as Customer).apply { fetch<Customer>() }

    /** A picture uploaded as the app uploads it (Symbyoz_Media with its sized files). */
    fun media(color: Int, width: Int = 640, height: Int = 480): Media {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        var saved: Media? = null
        ParseAPI.createAndSaveMediaFromBitmap(bitmap) { ok, media, _ -> if (ok) saved = media }
        AppRun.waitFor { saved != null }
        return saved!!
    }

    /** A real image file, as the picker hands back. */
    fun imageFile(name: String, color: Int, width: Int = 800, height: Int = 800): String {
        val file = File(System.getProperty("java.io.tmpdir"), "$name-${System.nanoTime()}.jpg")
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file.absolutePath
    }

    /** An in-store campaign as the review sheet builds it for one store, linked to the customer. */
    fun inStore(title: String, state: String, photos: Int = 2,
                storeName: String = "Kopi Sari Kemang", referrer: String = "ref-${System.nanoTime()}"): CampaignOnLocation {
        val customer = customer()
        val store = Store().apply { name = storeName; save() }
        val c = CampaignOnLocation()
        c.campaignReferrer = referrer
        c.title = title
        c.brandName = "Kopi Sari"
        c.recurrence = "once"
        c.customer = customer
        c.coverMedia = media(Color.RED)
        c.medias = (1..photos).map { media(if (it % 2 == 0) Color.BLUE else Color.GREEN) }.toMutableList()
        c.isFeed = true
        c.isStory = false
        c.stores = listOf(store)
        c.hashtags = listOf("#kopisari", "#latte ")
        c.brands = listOf("@kopisari")
        c.influencerAgeRank = listOf("18", "25")
        c.offerDescriptionManual = "Free latte and croissant"
        c.startedAt = Date()
        c.isMale = true
        c.isFemale = true
        c.priceValue = 75000
        c.isProduction = true
        c.country = customer.country
        c.influencerMinFollowers = 5000
        c.influencerMax = 20
        c.moreInfos = "Tag the shop and show the latte art"
        c.state = state
        c.save()
        customer.campaignInstores = (customer.campaignInstores ?: mutableListOf()).apply { add(c) }
        customer.save()
        return c
    }

    /** An online story campaign as the review sheet builds it, linked to the customer. */
    fun onlineStory(title: String, state: String): CampaignOnline {
        val customer = customer()
        val c = CampaignOnline()
        c.title = title
        c.brandName = "Sari Wear"
        c.customer = customer
        c.coverMedia = media(Color.YELLOW)
        c.isFeed = false
        c.isStory = true
        c.isMale = false
        c.isFemale = true
        c.offerDescriptionManual = "A free scarf delivered to your home"
        c.priceValue = 120000
        c.website = "shop.sari.example"
        c.moreInfos = "Wear it outdoors"
        c.state = state
        c.save()
        customer.campaignOnlines = (customer.campaignOnlines ?: mutableListOf()).apply { add(c) }
        customer.save()
        return c
    }

    /** An influencer profile as the influencer app saves it. */
    fun influencer(first: String, last: String, insta: String): Influencer = Influencer().apply {
        firstName = first; lastName = last; instagramUserName = insta; picture = media(Color.GRAY, 200, 200); save()
    }

    /** A post of [influencer] for a campaign, as the influencer app sends it. */
    fun post(campaign: Any, influencer: Influencer, url: String, verified: String): CampaignPost = CampaignPost().apply {
        if (campaign is CampaignOnLocation) inStoreCampaign = campaign else onlineCampaign = campaign as CampaignOnline
        this.influencer = influencer
        this.url = url
        postVerified = verified
        type = "feed"
        save()
    }

    /** From Home: Campaigns tab, In Store or Online, then the row titled [title]; returns the CampaignActivity. */
    fun open(home: Activity, title: String, online: Boolean = false): Activity {
        home.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_home
        if (online) home.findViewById<TextView>(R.id.fragment_campaigns_button_online_deactivated).performClick()
        val list = { home.findViewById<RecyclerView>(R.id.fragment_campaigns_recycler_view) }
        fun row() = rows(list()).firstOrNull { r -> r.findViewById<TextView>(R.id.item_campaigns_text_title)?.text?.contains(title) == true }
        check(AppRun.waitFor(30) { row() != null }) { "no row $title" }
        row()!!.findViewById<TextView>(R.id.item_campaigns_button_cell).performClick()
        return AppRun.follow(home)
    }

    /** The rows a user sees in [list], laid out on a tall screen. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 720, maxOf(list.measuredHeight, 1))
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog
    fun title(): String = dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
    fun message(): String = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    fun <T : ParseObject> reload(o: T): T = ParseQuery.getQuery<T>(o.className).get(o.objectId)
}
