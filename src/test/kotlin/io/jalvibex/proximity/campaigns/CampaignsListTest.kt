/*
 * Checks the Campaigns tab on Home. existingCampaigns saves stores and campaigns for the merchant
 * straight through Parse, and the tab is then read row by row. The checks cover the in-store and
 * online lists, grouping by shared referrer, state labels, opening a campaign, and the
 * presentation shown when the customer has none. The titles, referrers, states and save order in
 * the helper decide every expected row, so changing one means changing the assertions that follow.
 */
package io.jalvibex.proximity.campaigns

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.parse.ParseUser
import io.jalvibex.proximity.AppRun
import io.jalvibex.proximity.Fixtures
import io.jalvibex.proximity.R
import io.jalvibex.proximity.activity.CampaignActivity
import io.jalvibex.proximity.activity.CampaignBasicInfosActivity
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.CampaignOnLocation
import io.jalvibex.proximity.model.CampaignOnline
import io.jalvibex.proximity.model.Customer
import io.jalvibex.proximity.model.Store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CampaignsListTest {

    /** J14: the Campaigns tab lists my in-store campaigns (same referrer stacked, none a row of its own) and online ones, newest first. */
    @Test
    fun listMyCampaigns() {
        existingCampaigns(Fixtures.merchant())
        val s = Screens()
        // The drawn check is created before launch and is polled together with the row count.
        val drawn = AppRun.startListsDrawn()
        s.launch()
        // Five in-store campaigns make three rows. The cancelled one is left out, the two "Weekend
        // brunch" campaigns sharing CR_GRP002 fold into one group row, and rows are newest first,
        // so Tea time, saved first, comes last.
        s.until { drawn() && s.rows(R.id.fragment_campaigns_recycler_view).size == 3 }
        var rows = s.rows(R.id.fragment_campaigns_recycler_view)
        // The group row shows its title, its number of stores and the hint to expand it.
        assertEquals(listOf("Weekend brunch", "2 stores", "Click to see more!"), s.texts(rows[0]))
        assertEquals("Morning latte", rows[1].findViewById<android.widget.TextView>(R.id.item_campaigns_text_title).text)
        assertEquals("Tea time", rows[2].findViewById<android.widget.TextView>(R.id.item_campaigns_text_title).text)
        // Stored state "start" is shown as "On Going".
        assertEquals("On Going", rows[1].findViewById<android.widget.TextView>(R.id.item_campaigns_text_state).text)

        // Expanding the group rebuilds the rows, so they are read again.
        rows[0].findViewById<View>(R.id.item_multi_campaigns_button_cell).performClick()
        rows = s.rows(R.id.fragment_campaigns_recycler_view)
        val group = s.texts(rows[0])
        assertTrue(group.toString(), group.containsAll(listOf("Click to see less", "Campaign Overall", "Kopi Sari Senopati", "Kopi Sari Kemang")))
        // Inside the group, the Senopati campaign, saved after the Kemang one, comes first.
        assertTrue(group.indexOf("Kopi Sari Senopati") < group.indexOf("Kopi Sari Kemang"))

        s.click(R.id.fragment_campaigns_button_online_deactivated)
        // Of the three online campaigns, the cancelled one is left out, leaving two rows.
        s.until { s.rows(R.id.fragment_campaigns_recycler_view).size == 2 }
        rows = s.rows(R.id.fragment_campaigns_recycler_view)
        assertEquals(listOf("Serum review", "Tote bag reel"), rows.map { it.findViewById<android.widget.TextView>(R.id.item_campaigns_text_title).text.toString() })
        // "waiting" reads "In Review" and "approved" reads "Approved"; Serum review, saved later,
        // is listed first.
        assertEquals(listOf("In Review", "Approved"), rows.map { it.findViewById<android.widget.TextView>(R.id.item_campaigns_text_state).text.toString() })

        rows[1].findViewById<View>(R.id.item_campaigns_button_cell).performClick()
        assertTrue(s.settle() is CampaignActivity)
        // Opening a row makes that campaign current, with the title held in its online part.
        assertEquals("Tote bag reel", AppCore.currentCampaign!!.campainOnline!!.title)
    }

    /** J14: with no campaign the tab shows its presentation text instead of the list. */
    @Test
    fun emptyTabShowsPresentation() {
        Fixtures.merchant()
        val s = Screens()
        s.launch()
        val web = s.view<WebView>(R.id.fragment_campaigns_webview_tuto)
        // With no campaigns, the presentation is loaded as HTML data into the web view in place of
        // the list; the wait polls the last data loaded.
        s.until { shadowOf(web).lastLoadDataWithBaseURL?.data?.contains("In-store campaigns") == true }
        assertEquals(View.VISIBLE, web.visibility)
        assertEquals(View.GONE, s.view<View>(R.id.fragment_campaigns_recycler_view).visibility)
        s.click(R.id.fragment_campaigns_button_online_deactivated)
        // Switching to online loads the online presentation into the same web view.
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("Online campaigns"))
        // turned while the new-campaign choice shows: Home is made again, with the same choice
        s.click(R.id.fragment_campaigns_button_create)
        // The dialog fragment is found again by its tag on the recreated activity.
        val choice = (s.recreate() as AppCompatActivity).supportFragmentManager.findFragmentByTag("CreateCampaignDialog") as DialogFragment
        assertEquals("Create New Campaign", choice.dialog!!.findViewById<TextView>(R.id.double_choice_custom_custom_dialog_text_title).text.toString())
        choice.dialog!!.findViewById<View>(R.id.double_choice_custom_dialog_button_first).performClick()
        assertTrue(s.settle() is CampaignBasicInfosActivity)
        ParseUser.logOut()
    }

    companion object {
        /** Two stores and campaigns as the wizard saves them, oldest first, added to the customer. */
        fun existingCampaigns(user: ParseUser): Customer {
            // The customer is reached through the user's proxyCustomers pointer and fetched before
            // use.
            val owner = user.getParseObject("proxyCustomers")!!.fetch<Customer>()
            val shops = listOf("Kopi Sari Kemang", "Kopi Sari Senopati").map { n ->
                Store().apply { name = n; city = "Jakarta"; postalCode = "12730"; country = owner.country; save() }
            }
            // Every in-store campaign is a feed at 250000 with one store, started now and saved at
            // once.
            fun inStore(title: String, referrer: String?, shop: Store, state: String) = CampaignOnLocation().apply {
                this.title = title; campaignReferrer = referrer; stores = listOf(shop); this.state = state
                isFeed = true; customer = owner; startedAt = Date(); priceValue = 250000; save()
            }
            fun online(title: String, state: String) = CampaignOnline().apply {
                this.title = title; this.state = state; isStory = true; customer = owner; startedAt = Date()
                priceValue = 150000; brandName = "Kopi Sari"; moreInfos = "Show the product"; save()
            }
            // Each campaign is saved as its call runs, so list order is save order; the lists and
            // the final save attach them and the stores to the customer.
            owner.stores = shops.toMutableList()
            owner.campaignInstores = mutableListOf(
                inStore("Tea time", null, shops[1], "start"),
                inStore("Morning latte", "CR_OLD001", shops[0], "start"),
                inStore("Weekend brunch", "CR_GRP002", shops[0], "waiting"),
                inStore("Weekend brunch", "CR_GRP002", shops[1], "waiting"),
                inStore("Old offer", "CR_CNL003", shops[1], "cancel"))
            // Saved in the same way: Tote bag reel first, then Serum review, then the cancelled
            // Dropped.
            owner.campaignOnlines = mutableListOf(online("Tote bag reel", "approved"), online("Serum review", "waiting"), online("Dropped", "cancel"))
            owner.save()
            return owner
        }
    }
}
