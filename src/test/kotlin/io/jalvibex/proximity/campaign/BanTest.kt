/*
 * Tests banning influencers from two places: the "more" button on a campaign's post rows and the
 * Ban List screen under Settings. Data comes from CampaignData and, in banList, from
 * ParseAPI.addInfluencerToBanList. Results are checked on screen and by querying BanEntry rows for
 * the current customer and one influencer. Every test ends with a logout from the @After method.
 */
package io.jalvibex.proximity.campaign

import android.content.DialogInterface
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.parse.ParseQuery
import io.jalvibex.proximity.AppRun
import io.jalvibex.proximity.R
import io.jalvibex.proximity.activity.BanListActivity
import io.jalvibex.proximity.adapter.BanListAdapter
import io.jalvibex.proximity.model.BanEntry
import io.jalvibex.proximity.model.Influencer
import io.jalvibex.proximity.webservices.ParseAPI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class BanTest {

    /**
     * Runs after each test, leaving no logged-in user and no ban list held in AppCore.
     */
    @After
    fun logout() = CampaignData.logout()

    /**
     * Queries every BanEntry for the pair. The assertions expect exactly one once a ban exists, so
     * later actions must toggle isBanned and not add rows.
     */
    private fun entries(i: Influencer) = ParseQuery.getQuery(BanEntry::class.java)
        .whereEqualTo("customer", CampaignData.customer()).whereEqualTo("influencer", i).find()

    /** J28: "more" on a post, confirmed: a new CustomerBanList row, the badge on that influencer's posts; again: the ban is lifted. */
    @Test
    fun banFromPost() {
        CampaignData.merchant()
        // photos = 0 leaves the campaign with only its cover picture.
        val c = CampaignData.inStore("Coffee tasting", "start", photos = 0)
        val ayu = CampaignData.influencer("Ayu", "Lestari", "ayu.eats")
        val budi = CampaignData.influencer("Budi", "Santoso", "budi.s")
        // Ayu gets two posts and Budi one, so one ban from a single post must badge both of Ayu's
        // posts and neither of Budi's.
        CampaignData.post(c, ayu, "instagram.com/p/a1", "approved")
        CampaignData.post(c, budi, "instagram.com/p/b1", "approved")
        CampaignData.post(c, ayu, "instagram.com/p/a2", "approved")
        val screen = CampaignData.open(AppRun.launch(), "Coffee tasting")
        val posts = screen.findViewById<RecyclerView>(R.id.campaign_recycler_view_publish)
        // The result is not asserted; a list that never fills fails the checks below.
        AppRun.waitFor { posts.adapter!!.itemCount == 3 }
        // Links of the rows whose banned badge is visible, in row order.
        fun banned() = CampaignData.rows(posts).filter { it.findViewById<View>(R.id.row_post_img_banned).visibility == View.VISIBLE }
            .map { it.findViewById<TextView>(R.id.row_post_text_insta_link).text.toString() }
        // Matches by link suffix, so "a2" finds the row showing instagram.com/p/a2, and clicks
        // that row's more button.
        fun more(link: String) = CampaignData.rows(posts).first { it.findViewById<TextView>(R.id.row_post_text_insta_link).text.endsWith(link) }
            .findViewById<View>(R.id.row_post_button_more).performClick()
        // Before any ban, no row shows the badge.
        assertEquals(listOf<String>(), banned())

        more("a2")
        assertEquals("Add to Ban list?", CampaignData.title())
        CampaignData.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()   // "Nevermind"
        assertTrue(AppRun.waitFor { !CampaignData.dialog().isShowing })
        // Backing out of the dialog creates no BanEntry for Ayu.
        assertEquals(0, entries(ayu).size)

        more("a2")
        CampaignData.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()   // "Yes, add to it"
        assertTrue(AppRun.waitFor { banned().size == 2 })
        // Both of Ayu's posts are badged, in list order, while Budi's b1 is not.
        assertEquals(listOf("Link: instagram.com/p/a2", "Link: instagram.com/p/a1"), banned())
        assertEquals(listOf(true), entries(ayu).map { it.isBanned })

        // The ban was made from a2, but the dialog on a1 offers removal because the ban applies to
        // the influencer, not to the post.
        more("a1")
        assertEquals("Remove from Ban list?", CampaignData.title())
        CampaignData.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()   // "Yes, remove ban"
        // Lifting the ban keeps the single entry and sets isBanned to false.
        assertTrue(AppRun.waitFor { banned().isEmpty() && entries(ayu).map { it.isBanned } == listOf(false) })
    }

    /** J29: Settings, Ban List: each entry with name, user name and picture; the switches save isBanned. */
    @Test
    fun banList() {
        CampaignData.merchant()
        val customer = CampaignData.customer()
        val ayu = CampaignData.influencer("Ayu", "lestari", "ayu.eats")
        val budi = CampaignData.influencer("Budi", "Santoso", "budi.s")
        // Counts successful callbacks; the wait below needs all three.
        var done = 0
        ParseAPI.addInfluencerToBanList(customer, ayu) { ok, _, _ -> if (ok) done++ }
        // Budi's entry is saved as not banned, so the list starts with one switch off.
        ParseAPI.addInfluencerToBanList(customer, budi) { ok, e, _ -> if (ok) { e!!.isBanned = false; e.save(); done++ } }
        // Citra is saved with no Instagram name and no picture.
        val citra = Influencer().apply { firstName = "Citra"; lastName = "Dewi"; save() } // no picture
        ParseAPI.addInfluencerToBanList(customer, citra) { ok, _, _ -> if (ok) done++ }
        AppRun.waitFor { done == 3 }

        val home = AppRun.launch()
        // In this app, the Settings list is under the navigation_notifications item.
        home.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_notifications
        val settings = home.findViewById<RecyclerView>(R.id.fragment_settings_recycler_view)
        AppRun.waitFor { CampaignData.rows(settings).isNotEmpty() }
        CampaignData.rows(settings).first { it.findViewById<TextView>(R.id.item_setting_text_title).text == "Ban List" }
            .findViewById<View>(R.id.item_setting_button_cell).performClick()
        val screen = AppRun.follow(home)
        assertTrue(screen is BanListActivity)
        val list = screen.findViewById<RecyclerView>(R.id.ban_list_recycler_view)
        // Rows are found by the shown name, first name and last initial: "lestari" still shows as
        // "Ayu L.".
        fun row(name: String) = CampaignData.rows(list).first { it.findViewById<TextView>(R.id.row_ban_entry_text_name_profile).text == name }
        fun switch(name: String) = row(name).findViewById<SwitchMaterial>(R.id.row_ban_entry_switch_is_banned)
        assertTrue(AppRun.waitFor { list.adapter!!.itemCount == 3 })
        assertEquals("ayu.eats", row("Ayu L.").findViewById<TextView>(R.id.row_ban_entry_text_instagram_id).text.toString())
        assertEquals("budi.s", row("Budi S.").findViewById<TextView>(R.id.row_ban_entry_text_instagram_id).text.toString())
        // The profile picture loads after the row is bound, so the test waits for it.
        assertTrue(AppRun.waitFor { row("Ayu L.").findViewById<ImageView>(R.id.row_ban_entry_img_profile).drawable != null })
        // Switches follow isBanned: Ayu banned, Budi not.
        assertEquals(listOf(true, false), listOf(switch("Ayu L.").isChecked, switch("Budi S.").isChecked))

        switch("Budi S.").performClick()
        switch("Ayu L.").performClick()
        // Each click flips one entry: Budi becomes banned and Ayu unbanned, and each keeps a
        // single row.
        assertTrue(AppRun.waitFor { entries(budi).map { it.isBanned } == listOf(true) && entries(ayu).map { it.isBanned } == listOf(false) })

        // Ayu's row recycled for Citra, who has no picture, shows none
        val bans = list.adapter as BanListAdapter
        // This holder is bound to Ayu and, after the wait below, already shows her picture.
        val holder = list.getChildViewHolder(row("Ayu L.")) as BanListAdapter.ViewHolder
        assertTrue(AppRun.waitFor { holder.mImgProfile.drawable != null })
        // Rebinding the same holder at Citra's index must clear the old picture, since Citra has
        // none.
        bans.onBindViewHolder(holder, bans.items.indexOfFirst { it.influencer?.firstName == "Citra" })
        assertNull(holder.mImgProfile.drawable)
    }
}
