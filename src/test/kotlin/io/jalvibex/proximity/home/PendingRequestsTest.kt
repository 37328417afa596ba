/*
 * Checks the pending product-request path from Home. Five CampaignRedeemed rows are saved for one
 * merchant, and only the three neither sent nor received count as pending. Those three give Home a
 * blinking banner. Tapping the banner opens PendingRequestsActivity, which lists the three rows. A
 * row's button then starts a VIEW intent for that request's web page.
 */
package io.jalvibex.proximity.home

import android.content.Intent
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.parse.ParseUser
import io.jalvibex.proximity.AppRun
import io.jalvibex.proximity.Fixtures
import io.jalvibex.proximity.R
import io.jalvibex.proximity.activity.HomeActivity
import io.jalvibex.proximity.activity.PendingRequestsActivity
import io.jalvibex.proximity.model.CampaignOnline
import io.jalvibex.proximity.model.CampaignRedeemed
import io.jalvibex.proximity.model.Customer
import io.jalvibex.proximity.model.Influencer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PendingRequestsTest {

    @After
    fun tearDown() = ParseUser.logOut()

    /**
     * Every row asks for a product; with the defaults (sentAt null, received false) the request
     * stays pending.
     */
    private fun redeemed(customer: Customer, campaign: CampaignOnline?, influencer: Influencer, sentAt: Date? = null, received: Boolean = false) =
        CampaignRedeemed().apply {
            this.customer = customer; campaignOnline = campaign; this.influencer = influencer
            requestProduct = true; productSendAt = sentAt; confirmedReceivedProduct = received; save()
        }

    /** J10: product requests not yet sent give the blinking banner; its list shows them; a tap opens the request page. */
    @Test
    fun pendingRequestsBannerAndList() {
        val customer = Fixtures.merchant()["proxyCustomers"] as Customer
        val launch = CampaignOnline().apply { title = "Summer Launch"; this.customer = customer; save() }
        val dewi = HomeData.influencer("Dewi", "Lestari")
        val budi = HomeData.influencer("Budi", "Santoso")
        // Kept so its objectId can build the expected URL.
        val first = redeemed(customer, launch, dewi)
        redeemed(customer, null, budi) // an in-store visit: no online campaign title
        redeemed(customer, null, HomeData.influencer("Rina", "")) // no last name
        redeemed(customer, launch, budi, sentAt = Date()) // product already sent
        redeemed(customer, launch, budi, received = true) // already received
        val home = AppRun.launch() as HomeActivity

        val banner = home.findViewById<Button>(R.id.home_banner_text_infos)
        assertTrue(AppRun.waitFor { banner.isShown })
        assertEquals("You have some pending request for your campaigns.\nClick here!", banner.text.toString())
        // blinking: the fade animator has set its start alpha
        assertTrue(ShadowLog.getLogsForTag("StringUtils").any { it.msg == "addBlinkingEffect()" } && banner.alpha < 1f)

        banner.performClick()
        val list = AppRun.follow(home) as PendingRequestsActivity
        val rows = list.findViewById<RecyclerView>(R.id.pending_request_recycler_view)
        // Of the five rows, those at the two lines with sentAt or received set are left out, so 5
        // - 2 = 3 rows.
        assertTrue(AppRun.waitFor { rows.childCount == 3 })
        val titles = (0 until 3).map { rows.getChildAt(it).findViewById<android.widget.TextView>(R.id.row_pending_request_text).text.toString() }
        // A row reads title, " : ", first name and last initial, so Dewi Lestari gives "Summer
        // Launch : Dewi L.". With no campaign the title part is dropped, and an empty last name
        // leaves the first name alone. Compared as a set because the row order is not asserted.
        assertEquals(setOf("Summer Launch : Dewi L.", "Budi S.", "Rina"), titles.toSet())

        // The row is picked by its text, since its position is not fixed.
        val row = rows.getChildAt(titles.indexOf("Summer Launch : Dewi L."))
        row.findViewById<View>(R.id.row_pending_request_button_click).performClick()
        // nextStartedActivity removes the intent it returns.
        val browser = shadowOf(list).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://app.vendor.example/shop/redeemed/${first.objectId}/display-requested", browser.dataString)
    }
}
