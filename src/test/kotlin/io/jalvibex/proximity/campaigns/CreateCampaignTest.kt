/*
 * Walks the campaign creation wizard from start to finish for both campaign types, driving each
 * screen through Screens. Every refusal message is checked before the field is fixed, and the
 * saved rows are then read back through Parse queries and compared with what was typed. The
 * in-store run picks a listed offer, a cover and photos, the audience, options and both stores,
 * and ends with one saved campaign per store sharing a referrer. The online run types its offer,
 * picks a category, and meets the pack screen first because the wallet is empty. The companion
 * helpers, also used by CampaignRulesTest, hold the steps both runs share, from reaching Home with
 * the wizard's data loaded to confirming the created campaign.
 */
package io.jalvibex.proximity.campaigns

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.parse.ParseUser
import io.jalvibex.proximity.AppRun
import io.jalvibex.proximity.Fixtures
import io.jalvibex.proximity.R
import io.jalvibex.proximity.activity.AudienceTargetActivity
import io.jalvibex.proximity.activity.CampaignBasicInfosActivity
import io.jalvibex.proximity.activity.CategorySelectionActivity
import io.jalvibex.proximity.activity.HomeActivity
import io.jalvibex.proximity.activity.NumberFollowerActivity
import io.jalvibex.proximity.activity.OfferDescriptionActivity
import io.jalvibex.proximity.activity.OfferPublicPriceActivity
import io.jalvibex.proximity.activity.OptionsCampaignActivity
import io.jalvibex.proximity.activity.OptionsFrequencyActivity
import io.jalvibex.proximity.activity.StoreActivity
import io.jalvibex.proximity.activity.StoresListingActivity
import io.jalvibex.proximity.activity.SubscriptionActivity
import io.jalvibex.proximity.adapter.StoresListingAdapter
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.Address
import io.jalvibex.proximity.model.Customer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CreateCampaignTest {

    /** J15 (in store) with J16 listed offer, J17 stores, J18 followers list, J19 frequency, J21 cover + photos. */
    @Test
    fun createInStoreCampaign() {
        val owner = withStores(Fixtures.merchant())
        // Only the first store gets a street address; the second has none, which the recycled-row
        // check below relies on.
        owner.stores!![0].apply { address = Address().apply { street = "Jl. Kemang Raya" } }.save()
        // Ten credits are added so launching does not lead to the pack screen; the wait makes sure
        // the app has loaded that balance.
        Screens.credit(owner.objectId, 10)
        val s = home()
        s.until { AppCore.currentWallet?.balance?.toInt() == 10 }
        // The first button of the create choice starts the in-store flow, as the title checked
        // next shows.
        chooseType(s, R.id.double_choice_custom_dialog_button_first)
        assertEquals("Create In Store Campaign", s.text(R.id.nav_top_bar_text_title))
        s.type(R.id.campaign_basic_infos_edit_text_brand_name_campaign, "Kopi Sari")
        s.type(R.id.campaign_basic_infos_edit_text_name_campaign, "Weekend brunch")

        assertTrue(s.click(R.id.campaign_basic_infos_button_description) is OfferDescriptionActivity)
        // The two listed offers load asynchronously before the first is picked.
        s.until { s.rows(R.id.offer_description_recycler_view).size == 2 }
        val offers = s.rows(R.id.offer_description_recycler_view)
        assertEquals(listOf("Free coffee and cake for one post", "30% off the bill for one story"), offers.map { title(it, R.id.item_offer_description_text) })
        offers[0].findViewById<View>(R.id.item_offer_description_button).performClick()
        assertTrue(s.settle() is CampaignBasicInfosActivity)
        assertEquals("Free coffee and cake for one post", s.text(R.id.campaign_basic_infos_edit_text_description))

        // Opening the price screen and backing out must return to basic infos with nothing
        // changed.
        assertTrue(s.click(R.id.campaign_basic_infos_layout_public_price) is OfferPublicPriceActivity)
        s.top.onBackPressed()
        assertTrue(s.settle() is CampaignBasicInfosActivity)
        s.type(R.id.campaign_basic_infos_edit_text_public_price, "99999999999") // beyond Int: no estimate, refused
        assertEquals(View.GONE, s.view<View>(R.id.campaign_basic_infos_text_followers_range).visibility)
        // Next is refused with the price message, since the over-long price was not taken.
        s.click(R.id.campaign_basic_infos_button_next)
        assertTrue(s.flash().startsWith("Public Price Missing"))
        s.type(R.id.campaign_basic_infos_edit_text_public_price, "300000")
        // 300000 gives 5000, the same step that 499999 reaches in CampaignRulesTest.
        assertEquals("Estimated followers of the influencers: 5000", s.text(R.id.campaign_basic_infos_text_followers_range))
        s.type(R.id.campaign_basic_infos_edit_text_insta_hash, "#kopi #brunch")
        s.type(R.id.campaign_basic_infos_edit_text_insta_mentions, "@kopisari")
        s.click(R.id.campaign_basic_infos_button_next)
        // With price, hashtags and mentions set, the next missing item is the cover.
        assertTrue(s.flash().startsWith("Cover Picture Missing"))

        addCover(s)
        s.click(R.id.photo_multiple_button_add_photo)
        // The photo picker opens with a limit of 5, while the cover picker gets 1.
        assertEquals(5, s.picker!!.getIntExtra("limit", 0))
        val broken = java.io.File(s.top.cacheDir, "broken.jpg").apply { writeText("not a picture") }.absolutePath // skipped, the rest still load
        // Four files are picked and the broken one is skipped, so three photos load; the wait
        // needs slot 3 visible and every upload finished.
        s.pick(Screens.photo("table", Color.rgb(40, 120, 200)), Screens.photo("cup", Color.rgb(90, 160, 60)), broken, Screens.photo("cake", Color.rgb(220, 60, 90)))
        s.until { uploaded(s) && s.view<View>(R.id.photo_multiple_layout_image_3).visibility == View.VISIBLE }
        // Closing slot 2 leaves two photos, so slot 3 is hidden and two medias are saved.
        s.click(R.id.photo_multiple_button_close_2)
        assertEquals(View.GONE, s.view<View>(R.id.photo_multiple_layout_image_3).visibility)
        assertTrue(s.click(R.id.campaign_basic_infos_button_next) is AudienceTargetActivity)

        // The minimum followers starts from the 5000 estimate of the basic-infos screen.
        assertEquals("5000", s.text(R.id.audience_target_edit_text_min_followers))
        s.click(R.id.audience_target_infos_sexe_button_female)
        // Ages 18 and 25 become the "18-24; 25-39" range on the review sheet.
        s.click(R.id.audience_target_infos_age_button_18)
        s.click(R.id.audience_target_infos_age_button_25)
        // A count beyond Int is refused as missing.
        s.type(R.id.audience_target_edit_text_min_followers, "99999999999")
        s.click(R.id.audience_target_button_next)
        assertTrue(s.flash().startsWith("Min. Followers Missing"))
        assertTrue(s.click(R.id.audience_target_button_min_followers) is NumberFollowerActivity)
        s.until { s.rows(R.id.number_followers_recycler_view).size == 3 }
        // The followers list loads three rows, and the one reading 10000 is chosen.
        s.rows(R.id.number_followers_recycler_view).first { title(it, R.id.item_number_of_followers_text) == "10000" }
            .findViewById<View>(R.id.item_number_of_followers_button).performClick()
        assertTrue(s.settle() is AudienceTargetActivity)
        assertEquals("10000", s.text(R.id.audience_target_edit_text_min_followers))
        s.click(R.id.audience_target_button_next)
        assertTrue(s.flash().startsWith("Campaign Brief Missing"))
        s.type(R.id.audience_target_edit_text_infos_sup, "Come for brunch on a weekend and post a photo of the table.")
        assertTrue(s.click(R.id.audience_target_button_next) is OptionsCampaignActivity)

        // Frequency starts as "once"; the second row of the list is "weekly", which is saved as
        // recurrence.
        assertEquals("once", s.text(R.id.campaign_options_edit_text_frequency))
        assertTrue(s.click(R.id.campaign_options_button_frequency) is OptionsFrequencyActivity)
        s.rows(R.id.options_frequency_recycler_view)[1].findViewById<View>(R.id.item_frequency_button).performClick()
        assertTrue(s.settle() is OptionsCampaignActivity)
        assertEquals("weekly", s.text(R.id.campaign_options_edit_text_frequency))
        // Turning on reservation brings the email and phone fields; the saved rows keep the flag
        // and the email.
        s.click(R.id.campaign_options_layout_button_reservation)
        s.type(R.id.campaign_options_edit_text_email_resa, "booking@kopisari.example")
        s.type(R.id.campaign_options_edit_text_phone_resa, "+62 812 5555 0101")
        s.click(R.id.campaign_options_button_limit)
        s.type(R.id.campaign_options_edit_text_nb_influencers, "99999999999") // beyond Int: read as no limit
        // With no stores chosen yet, launching is refused for the missing business.
        s.click(R.id.options_campaign_button_launch_offer)
        assertTrue(s.flash().startsWith("Business Missing"))
        s.type(R.id.campaign_options_edit_text_nb_influencers, "20")

        assertTrue(s.click(R.id.options_campaign_stores_selection_button_stores) is StoresListingActivity)
        s.until { s.rows(R.id.stores_listing_recycler_view).size == 2 }
        // a row recycled before the first store's address came shows the second store's (none)
        val stores = s.view<RecyclerView>(R.id.stores_listing_recycler_view).adapter as StoresListingAdapter
        // One holder is bound to store 0 and then at once to store 1, as a recycled row would be;
        // a late address for store 0 must not land in the row now showing store 1.
        val row = stores.onCreateViewHolder(s.view(R.id.stores_listing_recycler_view), 0).also { stores.onBindViewHolder(it, 0); stores.onBindViewHolder(it, 1) }
        // The wait is expected to run out; its result is ignored, and the text checked next must
        // still be store 1's "--".
        AppRun.waitFor(2) { row.mTextAddress.text != "--" }
        assertEquals("--", row.mTextAddress.text.toString())
        assertTrue(s.click(R.id.stores_listing_button_add_store) is StoreActivity)
        // The store screen opens with a new, unsaved store.
        assertEquals(null, AppCore.currentStore!!.objectId)
        s.top.onBackPressed()
        assertTrue(s.settle() is StoresListingActivity)
        // Clicking each row selects both stores.
        s.rows(R.id.stores_listing_recycler_view).forEach { it.findViewById<View>(R.id.item_store_listing_button_cell).performClick() }
        assertTrue(s.click(R.id.stores_listing_button_confirm) is OptionsCampaignActivity)
        assertEquals("Kopi Sari Kemang, Kopi Sari Senopati", s.text(R.id.options_campaign_stores_selection_edit_text_store))
        // opened again: the chosen stores stay chosen when the list reloads (back from the store screen)
        fun loads() = ShadowLog.getLogsForTag("StoresListingActivity").count { it.msg == "refreshRecyclerView()" }
        val loaded = loads()
        assertTrue(s.click(R.id.options_campaign_stores_selection_button_stores) is StoresListingActivity)
        // Opening loads the list once and coming back from the store screen loads it again; both
        // stores must still be selected at confirm.
        s.until { loads() == loaded + 1 }
        s.click(R.id.stores_listing_button_add_store)
        s.top.onBackPressed()
        s.until { loads() == loaded + 2 }
        assertTrue(s.click(R.id.stores_listing_button_confirm) is OptionsCampaignActivity)
        assertEquals("Kopi Sari Kemang, Kopi Sari Senopati", s.text(R.id.options_campaign_stores_selection_edit_text_store))

        // The start date is ten days ahead, set through the date picker dialog.
        val start = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 10) }
        s.click(R.id.campaign_options_button_start_date)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        s.settle()
        // The field shows day / month / year with the month plus one, since Calendar months count
        // from 0.
        assertEquals("${start.get(Calendar.DAY_OF_MONTH)} / ${start.get(Calendar.MONTH) + 1} / ${start.get(Calendar.YEAR)}", s.text(R.id.campaign_options_edit_text_start_date))
        s.click(R.id.options_campaign_button_review_offer)
        assertEquals("Free coffee and cake for one post", s.text(R.id.bottom_sheet_campaign_text_offer))
        assertEquals("18-24; 25-39", s.text(R.id.bottom_sheet_campaign_text_age_range))
        assertEquals("10000", s.text(R.id.bottom_sheet_campaign_text_min_followers))
        startAndConfirm(s)

        // The saved in-store campaigns are queried by a pointer to the customer.
        val rows = Screens.find("CampaignOnLocation", JSONObject().put("customer", Screens.pointer("ProxyCustomers", owner.objectId)))
        // One saved campaign per chosen store, two in all, linked by the same "CR_" referrer.
        assertEquals(2, rows.length())
        val a = rows.getJSONObject(0)
        val b = rows.getJSONObject(1)
        assertTrue(a.getString("campaignReferrer").startsWith("CR_"))
        assertEquals(a.getString("campaignReferrer"), b.getString("campaignReferrer"))
        for (c in listOf(a, b)) {
            assertEquals("waiting", c.getString("state"))
            assertEquals("Weekend brunch", c.getString("title"))
            assertEquals("weekly", c.getString("recurrence"))
            assertEquals(1, c.getJSONArray("stores").length())
            assertEquals(300000, c.getInt("priceValue"))
            assertEquals(10000, c.getInt("influencerMinFollowers"))
            assertEquals(20, c.getInt("influencerMax"))
            assertEquals(true, c.getBoolean("isRequiredReservation"))
            assertEquals("booking@kopisari.example", c.getString("emailReservation"))
            assertEquals(2, c.getJSONArray("medias").length())
            assertNotNull(c.getJSONObject("coverMedia"))
            // Hashtags typed as one space-separated string are stored as an array.
            assertEquals("[\"#kopi\",\"#brunch\"]", c.getJSONArray("hashtags").toString())
            // Only female was picked, and the format was never switched to story, so it stays
            // feed.
            assertTrue(c.getBoolean("isFemale") && !c.getBoolean("isMale") && c.getBoolean("isFeed"))
            // startedAt is stored as UTC ISO text; it is parsed and its day of month, read in the
            // local calendar, is compared with the picked day.
            val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
            assertEquals(start.get(Calendar.DAY_OF_MONTH), Calendar.getInstance().apply { time = iso.parse(c.getJSONObject("startedAt").getString("iso"))!! }.get(Calendar.DAY_OF_MONTH))
        }
        val cover = Fixtures.rest("GET", "/classes/Symbyoz_Media/" + a.getJSONObject("coverMedia").getString("objectId"))
        // The 1600 x 1200 photo was cropped to about 16:9; the ratio may differ by up to 0.02.
        assertEquals(16.0 / 9, cover.getDouble("width") / cover.getDouble("height"), 0.02)
        assertTrue(cover.getJSONObject("mediaThumb").getString("url").isNotEmpty())
        assertEquals(setOf(owner.stores!![0].objectId, owner.stores!![1].objectId),
            setOf(a, b).map { it.getJSONArray("stores").getJSONObject(0).getString("objectId") }.toSet())
        // Home then lists the two saved campaigns as one group row.
        s.until { s.rows(R.id.fragment_campaigns_recycler_view).size == 1 }
        assertEquals(listOf("Weekend brunch", "2 stores", "Click to see more!"), s.texts(s.rows(R.id.fragment_campaigns_recycler_view)[0]))
    }

    /** J15 (online) with J16 typed offer, J20 category; with no balance the pack screen opens first. */
    @Test
    fun createOnlineCampaign() {
        // The customer is fetched to match rows by its id and country; no credit is added, so the
        // wallet starts empty.
        val owner = Fixtures.merchant().getParseObject("proxyCustomers")!!.fetch<Customer>()
        val s = home()
        // Waits for the wallet and the category list that the category screen reads.
        s.until { AppCore.currentWallet != null && !AppCore.listCategories.isNullOrEmpty() }
        chooseType(s, R.id.double_choice_custom_dialog_button_second)
        assertEquals("Create Online Campaign", s.text(R.id.nav_top_bar_text_title))
        s.type(R.id.campaign_basic_infos_edit_text_brand_name_campaign, "Kopi Sari")
        s.type(R.id.campaign_basic_infos_edit_text_name_campaign, "Tote bag reel")
        s.click(R.id.campaign_basic_infos_button_description)
        s.until { s.rows(R.id.offer_description_recycler_view).size == 2 }
        assertEquals("A free product delivered to your home", title(s.rows(R.id.offer_description_recycler_view)[0], R.id.item_offer_description_text))
        // Typed offer text, once confirmed, is used instead of a listed offer and is saved as
        // offerDescriptionManual.
        s.type(R.id.offer_description_edit_text_manually, "A canvas tote bag with our logo")
        assertTrue(s.click(R.id.offer_description_button_confirm) is CampaignBasicInfosActivity)
        assertEquals("A canvas tote bag with our logo", s.text(R.id.campaign_basic_infos_edit_text_description))
        // The story format at 150000 gives an estimate of 5000.
        s.click(R.id.campaign_basic_infos_button_story)
        s.type(R.id.campaign_basic_infos_edit_text_public_price, "150000")
        assertEquals("Estimated followers of the influencers: 5000", s.text(R.id.campaign_basic_infos_text_followers_range))
        s.type(R.id.campaign_basic_infos_edit_text_insta_hash, "#kopisari #tote")
        s.type(R.id.campaign_basic_infos_edit_text_insta_mentions, "@kopisari")
        s.click(R.id.campaign_basic_infos_button_next)
        // Online campaigns need a category, which is checked before the cover.
        assertTrue(s.flash().startsWith("Category Missing"))
        assertTrue(s.click(R.id.campaign_basic_infos_button_category) is CategorySelectionActivity)
        // Four categories load, and Fashion is picked by its text.
        s.until { s.rows(R.id.category_selection_recycler_view).size == 4 }
        s.rows(R.id.category_selection_recycler_view).first { title(it, R.id.item_offer_description_text) == "Fashion" }
            .findViewById<View>(R.id.item_offer_description_button).performClick()
        assertTrue(s.settle() is CampaignBasicInfosActivity)
        assertEquals("Fashion", s.text(R.id.campaign_basic_infos_edit_text_category))
        addCover(s)
        assertTrue(s.click(R.id.campaign_basic_infos_button_next) is AudienceTargetActivity)

        // Both genders are selected; ages 25 and 40 are saved as the list ["25","40"].
        s.click(R.id.audience_target_infos_sexe_button_male)
        s.click(R.id.audience_target_infos_sexe_button_female)
        s.click(R.id.audience_target_infos_age_button_25)
        s.click(R.id.audience_target_infos_age_button_40)
        s.type(R.id.audience_target_edit_text_infos_sup, "Film a short story with the bag at a cafe.")
        assertTrue(s.click(R.id.audience_target_button_next) is OptionsCampaignActivity)

        // Without a product distribution choice, launching is refused; vouchers, a website and no
        // distance limit then pass.
        s.click(R.id.options_campaign_button_launch_offer)
        assertTrue(s.flash().startsWith("Distribution of Product(s) Missing"))
        s.click(R.id.options_campaign_button_vouchers)
        s.type(R.id.options_campaign_edit_text_website, "kopisari.example.com")
        s.click(R.id.options_campaign_distance_button_no)
        s.click(R.id.options_campaign_button_launch_offer)
        s.click(R.id.bottom_sheet_campaign_button_launch_offer)
        // With an empty wallet, the sheet's launch opens the subscription screen and no online
        // campaign is saved.
        assertTrue(s.settle(300) is SubscriptionActivity)
        val mine = JSONObject().put("customer", Screens.pointer("ProxyCustomers", owner.objectId))
        assertEquals(0, Screens.find("OnlineCampaign", mine).length())

        s.top.onBackPressed()
        assertTrue(s.settle() is OptionsCampaignActivity)
        Screens.credit(owner.objectId, 5) // the billing side credits the wallet; the app reloads it as after a payment
        AppCore.fetchWallet()
        s.until { AppCore.currentWallet?.balance?.toInt() == 5 }
        // Launching again reopens the review sheet, now with a balance of 5.
        s.click(R.id.options_campaign_button_launch_offer)
        startAndConfirm(s)

        val c = Screens.find("OnlineCampaign", mine).getJSONObject(0)
        assertEquals("waiting", c.getString("state"))
        assertEquals("Tote bag reel", c.getString("title"))
        assertEquals("A canvas tote bag with our logo", c.getString("offerDescriptionManual"))
        assertTrue(c.getBoolean("isStory") && !c.getBoolean("isFeed") && c.getBoolean("isMale") && c.getBoolean("isFemale"))
        assertTrue(c.getBoolean("isSendingVoucher") && !c.getBoolean("isSendingProduct"))
        assertEquals("kopisari.example.com", c.getString("website"))
        assertEquals("Fashion", Fixtures.rest("GET", "/classes/Category/" + c.getJSONObject("category").getString("objectId")).getString("name"))
        // The campaign takes the customer's country.
        assertEquals(owner.country!!.objectId, c.getJSONObject("country").getString("objectId"))
        // No influencer limit was set, and the saved maximum is 1000000.
        assertEquals(1000000, c.getInt("influencerMax"))
        // The minimum followers kept the 5000 estimate, since the audience field was left alone.
        assertEquals(5000, c.getInt("influencerMinFollowers"))
        assertEquals("[\"25\",\"40\"]", c.getJSONArray("influencerAgeRank").toString())
        // Home then lists the new campaign as in review.
        s.until { s.rows(R.id.fragment_campaigns_recycler_view).size == 1 }
        assertEquals("Tote bag reel", title(s.rows(R.id.fragment_campaigns_recycler_view)[0], R.id.item_campaigns_text_title))
        assertEquals("In Review", title(s.rows(R.id.fragment_campaigns_recycler_view)[0], R.id.item_campaigns_text_state))
        ParseUser.logOut()
    }

    companion object {
        /**
         * Text of the TextView with the given id inside a row.
         */
        fun title(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

        /** Home, logged in, with what the wizard reads loaded. */
        fun home(): Screens {
            val s = Screens()
            assertTrue(s.launch() is HomeActivity)
            // Waits until translations, the followers-range list and the current customer are
            // loaded, since the wizard reads them from AppCore.
            s.until { AppCore.translationAPI != null && !AppCore.listFollowersRange.isNullOrEmpty() && AppCore.currentCustomer != null }
            return s
        }

        fun chooseType(s: Screens, button: Int) {
            // The create button shows a two-choice dialog fragment tagged CreateCampaignDialog; in
            // these tests the first button gives in store and the second online.
            s.click(R.id.fragment_campaigns_button_create)
            val dialog = (s.top as AppCompatActivity).supportFragmentManager.findFragmentByTag("CreateCampaignDialog") as DialogFragment
            dialog.dialog!!.findViewById<View>(button).performClick()
            assertTrue(s.settle() is CampaignBasicInfosActivity)
        }

        /**
         * Uploads count as finished once no fragment tagged loadingDialog remains.
         */
        fun uploaded(s: Screens) = (s.top as AppCompatActivity).supportFragmentManager.findFragmentByTag("loadingDialog") == null

        /** A picked photo through the cropper (16:9), uploaded as the cover. */
        fun addCover(s: Screens) {
            s.click(R.id.campaign_basic_infos_button_add_cover)
            assertEquals(1, s.picker!!.getIntExtra("limit", 0))
            // pick hands back the cropper activity started for the picked photo, whose crop button
            // is found by its tag.
            val crop = s.pick(Screens.photo("front", Color.rgb(200, 120, 40), 1600, 1200))
            crop.window.decorView.findViewWithTag<View>("crop_button").performClick()
            assertTrue(s.settle() is CampaignBasicInfosActivity)
            // The upload runs after returning to basic infos, so the wait ends only when the
            // loading dialog is gone.
            s.until { uploaded(s) }
        }

        /** Start on the review sheet, then OK on "Your campaign has been created": back to Home. */
        fun startAndConfirm(s: Screens) {
            s.click(R.id.bottom_sheet_campaign_button_launch_offer)
            s.settle(300)
            // The created message comes in a dialog fragment tagged ContactUsDialog, found only
            // after the launch has run in the background.
            s.until { (s.top as AppCompatActivity).supportFragmentManager.findFragmentByTag("ContactUsDialog") != null }
            val done = (s.top as AppCompatActivity).supportFragmentManager.findFragmentByTag("ContactUsDialog") as DialogFragment
            assertTrue(s.texts(done.dialog!!.window!!.decorView).contains("Your campaign has been created"))
            // Confirming the dialog returns to Home.
            done.dialog!!.findViewById<View>(R.id.custom_dialog_button_confirm).performClick()
            assertTrue(s.settle(300) is HomeActivity)
        }

        /** Two stores of the customer, made as the store screen makes them. */
        fun withStores(user: ParseUser): Customer {
            // Each store is saved on its own, then the customer with the list; no address is set
            // here.
            val owner = user.getParseObject("proxyCustomers")!!.fetch<Customer>()
            owner.stores = listOf("Kopi Sari Kemang", "Kopi Sari Senopati").map { n ->
                io.jalvibex.proximity.model.Store().apply { name = n; city = "Jakarta"; postalCode = "12730"; country = owner.country; save() }
            }.toMutableList()
            owner.save()
            return owner
        }
    }
}
