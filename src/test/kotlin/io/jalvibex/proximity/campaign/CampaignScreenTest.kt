/*
 * Tests the campaign detail screen reached from Home's Campaigns tab: its texts, status and option
 * buttons, the header carousel and gallery, the posts list, and status changes saved to Parse.
 * Each test creates a fresh merchant and campaigns through CampaignData, opens the screen with
 * CampaignData.open, then polls with AppRun.waitFor because the data arrives after the activity
 * starts. Status checks compare the label on screen with the state reloaded from Parse, and each
 * test logs out when it ends.
 */
package io.jalvibex.proximity.campaign

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.jalvibex.proximity.AppRun
import io.jalvibex.proximity.R
import io.jalvibex.proximity.activity.CampaignActivity
import io.jalvibex.proximity.activity.MediaGalleryActivity
import io.jalvibex.proximity.adapter.PostsListingAdapter
import io.jalvibex.proximity.model.CampaignPost
import org.imaginativeworld.whynotimagecarousel.ImageCarousel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CampaignScreenTest {

    /**
     * Runs after each test, so the next one logs in from a logged-out app.
     */
    @After
    fun logout() = CampaignData.logout()

    /**
     * Reads a TextView's text as a String; it throws if the id is not in the activity.
     */
    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** J23: Home, Campaigns, the in-store row: details, dashboard, status, carousel and the approved posts. */
    @Test
    fun viewCampaign() {
        CampaignData.merchant()
        val c = CampaignData.inStore("Latte art week", "start")
        val ayu = CampaignData.influencer("Ayu", "Lestari", "ayu.eats")
        // Budi has an empty Instagram name, which changes how his rows are labelled below.
        val budi = CampaignData.influencer("Budi", "Santoso", "")
        // Two approved posts and one pending: only the approved two are expected in the list and
        // in the completed count.
        CampaignData.post(c, ayu, "instagram.com/p/ayu1", "approved")
        CampaignData.post(c, budi, "https://instagram.com/p/budi1", "approved")
        CampaignData.post(c, budi, "https://instagram.com/p/budi2", "pending")
        val screen = CampaignData.open(AppRun.launch(), "Latte art week")
        assertTrue(screen is CampaignActivity)
        val posts = screen.findViewById<RecyclerView>(R.id.campaign_recycler_view_publish)
        // Waits for both the list and the dashboard count, which fill separately.
        AppRun.waitFor { posts.adapter!!.itemCount == 2 && text(screen, R.id.campaign_dashboard_text_nb_completed).startsWith("2 ") }
        println("viewCampaign:\n  " + AppRun.texts(screen).joinToString("\n  "))
        // The title starts with the store name and " - ", which is dropped here.
        assertEquals("Latte art week", text(screen, R.id.campaign_text_title).substringAfter(" - "))
        assertEquals("Free latte and croissant", text(screen, R.id.campaign_text_offer))
        // A price of 75000 is shown shortened as "IDR 75k".
        assertEquals("Worth IDR 75k", text(screen, R.id.campaign_text_price))
        // From the inStore values: both genders give "Male & Female", the age ranks 18 and 25 give
        // "18-24; 25-39", a minimum of 5000 followers gives "5000+", and "#latte " loses its
        // trailing space.
        assertEquals(listOf("Brand:  Kopi Sari", "Conditions:\n Tag the shop and show the latte art", "Male & Female", "18-24; 25-39",
            "5000+", " #kopisari #latte", " @kopisari", "20", "Campaing ID: ${c.objectId}"),
            listOf(R.id.campaign_text_brand, R.id.campaign_text_campaign_brief, R.id.campaign_offer_text_gender, R.id.campaign_offer_text_age_range,
                R.id.campaign_offer_text_min_followers, R.id.campaign_offer_text_hashtags, R.id.campaign_offer_text_brand_mention,
                R.id.campaign_offer_text_influencer_limit, R.id.campaign_text_id).map { text(screen, it) })
        // State "start" is shown as "On Going", with Pause offered.
        assertEquals("On Going", text(screen, R.id.campaign_text_status))
        assertEquals("2 influencers completed your offer", text(screen, R.id.campaign_dashboard_text_nb_completed))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.options_bottom_bar_button_pause).visibility)
        // The carousel holds the cover and the two photos inStore adds by default.
        assertEquals(3, screen.findViewById<ImageCarousel>(R.id.campaign_header_img_carousel).data.size)
        val names = CampaignData.rows(posts).map { it.findViewById<TextView>(R.id.row_post_text_name_profile).text.toString() }
        // Budi, with no Instagram name, shows as first name and initial, while Ayu shows her
        // Instagram name. Budi's row comes first.
        assertEquals(listOf("Budi S.", "ayu.eats"), names)

        // a row recycled for a post with no influencer shows no name, and its "more" asks nothing
        val adapter = posts.adapter as PostsListingAdapter
        // Appended at index 2: a post with a link but no influencer.
        adapter.items.add(CampaignPost().apply { url = "instagram.com/p/anon1" })
        // The holder is bound to a post with an influencer first and then to the post without one,
        // so any stale name must be cleared.
        val row = adapter.onCreateViewHolder(posts, 0).also { adapter.onBindViewHolder(it, 0); adapter.onBindViewHolder(it, 2) }
        // The last dialog is recorded before the click; assertSame below shows that no new one
        // opened.
        val shown = ShadowDialog.getLatestDialog()
        row.mImgButtonMore.performClick()
        assertEquals("", row.mTextNameInfluencer.text.toString())
        assertSame(shown, ShadowDialog.getLatestDialog())
    }

    /** A story campaign (online here) shows no posts list, as presentPostInfluencers says; the website line is shown. */
    @Test
    fun storyCampaignHidesPosts() {
        CampaignData.merchant()
        // State "waiting" is shown as "In Review" and offers Cancel.
        val c = CampaignData.onlineStory("Scarf stories", "waiting")
        CampaignData.post(c, CampaignData.influencer("Citra", "Dewi", "citra.d"), "instagram.com/stories/citra", "approved")
        val screen = CampaignData.open(AppRun.launch(), "Scarf stories", online = true)
        // The approved story still counts as completed even though no post rows are shown.
        AppRun.waitFor { text(screen, R.id.campaign_dashboard_text_nb_completed).startsWith("1 ") }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.campaign_recycler_view_publish).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.campaign_layout_title_publish).visibility)
        assertEquals("Website: shop.sari.example", text(screen, R.id.campaign_text_website))
        assertEquals("In Review", text(screen, R.id.campaign_text_status))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.options_bottom_bar_button_cancel).visibility)
    }

    /** A campaign run in two stores is one stacked row: its overall entry shows no status, options nor Edit; a store's entry does. */
    @Test
    fun overallCampaign() {
        CampaignData.merchant()
        // The same title and referrer "shops" for two stores is what groups them into one stacked
        // row.
        CampaignData.inStore("Two shops week", "start", photos = 0, storeName = "Kopi Sari Kemang", referrer = "shops")
        CampaignData.inStore("Two shops week", "start", photos = 0, storeName = "Kopi Sari Senopati", referrer = "shops")
        // Called before launch; the function it returns is polled below with the row check.
        val drawn = AppRun.startListsDrawn()
        val home = AppRun.launch()
        val list = home.findViewById<RecyclerView>(R.id.fragment_campaigns_recycler_view)
        assertTrue(AppRun.waitFor { drawn() && CampaignData.rows(list).any { it.findViewById<View>(R.id.item_multi_campaigns_button_cell) != null } })
        // Clicking the stacked row opens its sub cells.
        CampaignData.rows(list)[0].findViewById<View>(R.id.item_multi_campaigns_button_cell).performClick()
        fun sub(title: String) = CampaignData.rows(list)[0].findViewById<ViewGroup>(R.id.item_multi_campaigns_layout_sub_cells).let { cells ->
            (0 until cells.childCount).map { cells.getChildAt(it) }.first { it.findViewById<TextView>(R.id.item_campaigns_text_title).text == title } }
        // Three sub cells: the overall entry and one per store.
        AppRun.waitFor { CampaignData.rows(list)[0].findViewById<ViewGroup>(R.id.item_multi_campaigns_layout_sub_cells).childCount == 3 }
        sub("Campaign Overall").findViewById<View>(R.id.item_campaigns_button_cell).performClick()
        val overall = AppRun.follow(home)
        // The overall title ends with the campaign title and " - Overall Campaign".
        assertTrue(text(overall, R.id.campaign_text_title).endsWith("Two shops week - Overall Campaign"))
        for (id in listOf(R.id.campaign_button_edit_campaign, R.id.campaign_bottom_bar_options, R.id.campaign_text_status))
            assertEquals(View.GONE, overall.findViewById<View>(id).visibility)

        sub("Kopi Sari Senopati").findViewById<View>(R.id.item_campaigns_button_cell).performClick()
        val store = AppRun.follow(home)
        // A store entry's title is the store name, " - ", then the campaign title.
        assertEquals("Kopi Sari Senopati - Two shops week", text(store, R.id.campaign_text_title))
        assertEquals(View.VISIBLE, store.findViewById<View>(R.id.options_bottom_bar_button_pause).visibility)
        assertEquals(View.VISIBLE, store.findViewById<View>(R.id.campaign_button_edit_campaign).visibility)
    }

    /** J24 and J25: a carousel picture opens the gallery at its place; "View post" opens the post's link in the browser. */
    @Test
    fun mediaGalleryAndPostLink() {
        CampaignData.merchant()
        val c = CampaignData.inStore("Croissant days", "start", photos = 2)
        CampaignData.post(c, CampaignData.influencer("Ayu", "Lestari", "ayu.eats"), "instagram.com/p/ayu7", "approved")
        val screen = CampaignData.open(AppRun.launch(), "Croissant days")
        val carousel = screen.findViewById<ImageCarousel>(R.id.campaign_header_img_carousel)
        // The carousel's first child is taken to be its RecyclerView of pictures.
        val pictures = carousel.getChildAt(0) as RecyclerView
        // After scrolling to position 1, the first laid-out row is expected to be the second
        // picture, so the gallery opens at index 1.
        pictures.scrollToPosition(1)
        CampaignData.rows(pictures).first().performClick()
        val gallery = AppRun.follow(screen)
        assertTrue(gallery is MediaGalleryActivity)
        gallery as MediaGalleryActivity
        // The gallery lists the cover first, then the campaign's photos in order.
        assertEquals(c.medias!!.map { it.mediaFile.url }, gallery.listUrls.drop(1))
        assertEquals(c.coverMedia!!.mediaFile.url, gallery.listUrls[0])
        assertEquals(1, gallery.currentPosition)

        val posts = screen.findViewById<RecyclerView>(R.id.campaign_recycler_view_publish)
        AppRun.waitFor { posts.adapter!!.itemCount == 1 }
        CampaignData.rows(posts)[0].findViewById<View>(R.id.row_post_button_view_post).performClick()
        val browser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("http://instagram.com/p/ayu7", browser.dataString)
    }

    /** J26: Pause (confirmed), Resume, End (confirmed) on a running campaign; Cancel on one in review; saved on the backend. */
    @Test
    fun changeStatus() {
        CampaignData.merchant()
        val c = CampaignData.inStore("Happy hour", "start", photos = 0)
        val screen = CampaignData.open(AppRun.launch(), "Happy hour")
        fun click(id: Int) = screen.findViewById<View>(id).performClick()
        fun visible(vararg ids: Int) = listOf(R.id.options_bottom_bar_button_pause, R.id.options_bottom_bar_button_resume,
            R.id.options_bottom_bar_button_stop, R.id.options_bottom_bar_button_cancel).filter { screen.findViewById<View>(it).visibility == View.VISIBLE }
        // Waits until the result dialog is showing and the state reloaded from Parse matches, so
        // both the message and the saved value are checked.
        fun saved(state: String) = AppRun.waitFor { CampaignData.dialog().isShowing && CampaignData.reload(c).state == state }

        click(R.id.options_bottom_bar_button_pause)
        assertEquals("Pause Campaign", CampaignData.title())
        // Here the positive button confirms the pause.
        CampaignData.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(saved("pause"))
        assertEquals("The campaign has been updated", CampaignData.message())
        assertEquals("Paused", text(screen, R.id.campaign_text_status))
        // Once paused, only Resume and End are offered.
        assertEquals(listOf(R.id.options_bottom_bar_button_resume, R.id.options_bottom_bar_button_stop), visible())

        // Resume asks no confirmation; the wait alone checks it was saved.
        click(R.id.options_bottom_bar_button_resume)
        assertTrue(saved("start"))
        assertEquals("On Going", text(screen, R.id.campaign_text_status))
        assertEquals(listOf(R.id.options_bottom_bar_button_pause, R.id.options_bottom_bar_button_stop), visible())

        click(R.id.options_bottom_bar_button_stop)
        assertEquals("End Campaign", CampaignData.title())
        CampaignData.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(saved("finish"))
        assertEquals("Ended", text(screen, R.id.campaign_text_status))
        // An ended campaign hides the whole options bar.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.campaign_bottom_bar_options).visibility)

        val w = CampaignData.inStore("Brunch review", "waiting", photos = 0)
        // The first screen is finished before Home is launched again for the second campaign.
        screen.finish()
        val other = CampaignData.open(AppRun.launch(), "Brunch review")
        other.findViewById<View>(R.id.options_bottom_bar_button_cancel).performClick()
        assertEquals("Cancel Campaign", CampaignData.title())
        CampaignData.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Cancel saves state "cancel", shown as "Cancelled" with no options left.
        assertTrue(AppRun.waitFor { CampaignData.reload(w).state == "cancel" })
        assertEquals("Cancelled", text(other, R.id.campaign_text_status))
        assertEquals(View.GONE, other.findViewById<View>(R.id.campaign_bottom_bar_options).visibility)
    }

    /** A save that fails (the campaign was removed on the server meanwhile) shows the error; "Nevermind" saves nothing. */
    @Test
    fun statusSaveErrorAndNevermind() {
        CampaignData.merchant()
        val c = CampaignData.inStore("Gone soon", "waiting", photos = 0)
        val screen = CampaignData.open(AppRun.launch(), "Gone soon")
        screen.findViewById<View>(R.id.options_bottom_bar_button_cancel).performClick()
        // The negative button backs out, so the state checked right after is unchanged.
        CampaignData.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals("waiting", CampaignData.reload(c).state)
        // With the campaign deleted on the server, the next save fails.
        c.delete()
        screen.findViewById<View>(R.id.options_bottom_bar_button_cancel).performClick()
        CampaignData.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The failed save shows a dialog titled "Error" with a generic message.
        assertTrue(AppRun.waitFor { CampaignData.title() == "Error" })
        assertEquals("An error occurred", CampaignData.message())
    }
}
