/*
 * Drives the app's screens through Screens to turn an ended online campaign into a new one, then
 * checks what the server stores. The private helper saves the old campaign with an uploaded cover
 * and links it to its owner. The test credits the owner's wallet, opens the campaign from the
 * deactivated list and presses create draft. It checks that each wizard screen is filled from the
 * old campaign, edits the title and launches. It then reads the owner's OnlineCampaign rows over
 * REST, checks that a fresh campaign starts empty, and logs out.
 */
package io.jalvibex.proximity.campaigns

import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import com.parse.ParseQuery
import com.parse.ParseUser
import io.jalvibex.proximity.AppRun
import io.jalvibex.proximity.Fixtures
import io.jalvibex.proximity.R
import io.jalvibex.proximity.activity.AudienceTargetActivity
import io.jalvibex.proximity.activity.CampaignActivity
import io.jalvibex.proximity.activity.CampaignBasicInfosActivity
import io.jalvibex.proximity.activity.OptionsCampaignActivity
import io.jalvibex.proximity.model.CampaignOnline
import io.jalvibex.proximity.model.Category
import io.jalvibex.proximity.model.Customer
import io.jalvibex.proximity.models.Media
import io.jalvibex.proximity.webservices.ParseAPI
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DraftCampaignTest {

    /** J22: "create draft" on an online campaign opens the wizard filled from it, and Start saves a new campaign. */
    @Test
    fun newCampaignFromExisting() {
        // The owner is the customer the fixture merchant points to through proxyCustomers, fetched
        // so that its objectId and country are loaded for the helper and the wallet credit.
        val owner = Fixtures.merchant().getParseObject("proxyCustomers")!!.fetch<Customer>()
        val old = finishedOnlineCampaign(owner)
        // The server makes the wallet row on its own, so credit first polls up to 10 seconds for
        // it, then PUTs a balance of 10.
        Screens.credit(owner.objectId, 10)
        val s = CreateCampaignTest.home()
        s.click(R.id.fragment_campaigns_button_online_deactivated)
        // until re-settles the screens while polling, up to 20 seconds; exactly one row is
        // expected because the owner is linked to only the campaign made above.
        s.until { s.rows(R.id.fragment_campaigns_recycler_view).size == 1 }
        s.rows(R.id.fragment_campaigns_recycler_view)[0].findViewById<View>(R.id.item_campaigns_button_cell).performClick()
        assertTrue(s.settle() is CampaignActivity)

        s.click(R.id.campaign_button_create_draft)
        // A larger clock step of 200 ms per looper pass gives the wizard time to fill its fields
        // from the draft.
        assertTrue(s.settle(200) is CampaignBasicInfosActivity)
        assertEquals("Create Online Campaign", s.text(R.id.nav_top_bar_text_title))
        assertEquals("Kopi Sari", s.text(R.id.campaign_basic_infos_edit_text_brand_name_campaign))
        assertEquals("Serum review", s.text(R.id.campaign_basic_infos_edit_text_name_campaign))
        assertEquals("180000", s.text(R.id.campaign_basic_infos_edit_text_public_price))
        assertEquals("A serum sample set", s.text(R.id.campaign_basic_infos_edit_text_description))
        assertEquals("#glow #serum", s.text(R.id.campaign_basic_infos_edit_text_insta_hash))
        assertEquals("@kopisari", s.text(R.id.campaign_basic_infos_edit_text_insta_mentions))
        assertEquals("Beauty & Wellness", s.text(R.id.campaign_basic_infos_edit_text_category))
        s.type(R.id.campaign_basic_infos_edit_text_name_campaign, "Serum review, June")
        assertTrue(s.click(R.id.campaign_basic_infos_button_next) is AudienceTargetActivity)
        assertEquals("Show the serum on your skin in daylight.", s.text(R.id.audience_target_edit_text_infos_sup))
        assertEquals("10000", s.text(R.id.audience_target_edit_text_min_followers)) // the draft's, not the price's estimate
        assertTrue(s.click(R.id.audience_target_button_next) is OptionsCampaignActivity)
        assertEquals("shop.kopisari.example", s.text(R.id.options_campaign_edit_text_website))
        s.click(R.id.options_campaign_button_launch_offer)
        CreateCampaignTest.startAndConfirm(s)

        // Both the old and the new campaign point at this customer, so a count of 2 means the
        // launch added one row and did not overwrite the old one.
        val rows = Screens.find("OnlineCampaign", JSONObject().put("customer", Screens.pointer("ProxyCustomers", owner.objectId)))
        assertEquals(2, rows.length())
        val new = (0 until 2).map { rows.getJSONObject(it) }.first { it.getString("objectId") != old.objectId }
        assertEquals("Serum review, June", new.getString("title"))
        // The old row is "finish", so the copy takes the answers but not the state.
        assertEquals("waiting", new.getString("state"))
        // Cover and category are compared by objectId: the new row points at the same Media and
        // Category rows instead of new uploads.
        assertEquals(old.coverMedia!!.objectId, new.getJSONObject("coverMedia").getString("objectId"))
        assertEquals(old.category!!.objectId, new.getJSONObject("category").getString("objectId"))
        assertTrue(new.getBoolean("isMale") && new.getBoolean("isFemale") && new.getBoolean("isSendingVoucher"))
        // The age range is stored as a JSON array of strings, so its serialized form is compared
        // exactly.
        assertEquals("[\"18\",\"25\"]", new.getJSONArray("influencerAgeRank").toString())
        assertEquals(10000, new.getInt("influencerMinFollowers"))
        assertNotEquals(old.objectId, new.getString("objectId"))
        // The campaigns list on the top screen must come to show both rows, the old one and the
        // new one.
        s.until { s.rows(R.id.fragment_campaigns_recycler_view).size == 2 }

        // a new campaign afterwards starts without the draft's answers
        CreateCampaignTest.chooseType(s, R.id.double_choice_custom_dialog_button_second)
        assertTrue(s.start(AudienceTargetActivity::class.java) is AudienceTargetActivity)
        // An empty extra-info field shows the draft's answers were not left behind for the next
        // campaign.
        assertEquals("", s.text(R.id.audience_target_edit_text_infos_sup))
        // Logging out keeps the next test in this JVM from starting with this user signed in.
        ParseUser.logOut()
    }

    /** An ended online campaign as the wizard saved it, with its cover uploaded as the app uploads photos. */
    private fun finishedOnlineCampaign(owner: Customer): CampaignOnline {
        var cover: Media? = null
        // The upload reports through a callback, so cover is set asynchronously; check fails the
        // test if waitFor times out before it arrives. The photo is a 1200x900 JPEG written to the
        // cache dir.
        ParseAPI.createAndSaveMediaFromBitmap(BitmapFactory.decodeFile(Screens.photo("serum", Color.rgb(230, 200, 170)))) { _, m, _ -> cover = m }
        check(AppRun.waitFor { cover != null })
        val campaign = CampaignOnline().apply {
            title = "Serum review"; brandName = "Kopi Sari"; state = "finish"; customer = owner; isFeed = true
            offerDescriptionManual = "A serum sample set"; priceValue = 180000; hashtags = listOf("#glow", "#serum"); brands = listOf("@kopisari")
            isMale = true; isFemale = true; influencerAgeRank = listOf("18", "25"); influencerMinFollowers = 10000; influencerMax = 1000000
            moreInfos = "Show the serum on your skin in daylight."; isSendingVoucher = true; isSendingProduct = false
            website = "shop.kopisari.example"; recurrence = "once"; startedAt = Date(); coverMedia = cover; country = owner.country
            // The category is looked up by name on the server, so that category must already exist
            // there for the save to go through.
            category = ParseQuery.getQuery(Category::class.java).whereEqualTo("name", "Beauty & Wellness").first
            save()
        }
        // Replaces any list the owner had, so the owner is linked to this one campaign only.
        owner.campaignOnlines = mutableListOf(campaign)
        owner.save()
        return campaign
    }
}
