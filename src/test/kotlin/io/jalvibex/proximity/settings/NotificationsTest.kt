/*
 * Robolectric test of the notifications flow. It saves Notification objects for the fixture
 * merchant's customer and for another customer. It then checks Home's top-bar badge count and the
 * newest-first list in NotificationsActivity. It also checks that the three notifications are
 * flagged isRead in the Parse store and that the badge is gone when Home resumes. The activities
 * are driven through their controllers in the order Android would use (pause, start the next
 * screen, tear it down, resume), because Home only refreshes its badge when it resumes.
 */
package io.jalvibex.proximity.settings

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.parse.ParseQuery
import io.jalvibex.proximity.AppRun
import io.jalvibex.proximity.Fixtures
import io.jalvibex.proximity.R
import io.jalvibex.proximity.activity.NotificationsActivity
import io.jalvibex.proximity.model.Customer
import io.jalvibex.proximity.model.Notification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class NotificationsTest {

    /**
     * Saves one notification whose content is "About " plus the title, linked to the given
     * customer. Notifications are saved in call order, so the last one saved is the newest.
     */
    private fun notify(customer: Customer, title: String) =
        Notification().apply { this.title = title; content = "About $title"; this.customer = customer }.save()

    /**
     * Collects the text of view id from every row the RecyclerView has attached. This covers only
     * laid-out children, not every adapter item.
     */
    private fun rows(screen: NotificationsActivity, id: Int): List<String> {
        val list = screen.findViewById<RecyclerView>(R.id.notifications_recycler_view)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id).text.toString() }
    }

    /** J44: the bell opens the customer's notifications newest first; read, Home's badge goes to zero; the Settings row opens them too. */
    @Test
    fun bellShowsNotificationsNewestFirstMarksThemReadAndClearsTheBadge() {
        val customer = Fixtures.merchant().getParseObject("proxyCustomers") as Customer
        // This notification belongs to another customer, so the badge must read 3, not 4.
        notify(Customer().apply { name = "Other shop" }.also { it.save() }, "Not yours")
        listOf("Campaign approved", "New post", "Pack renewed").forEach { notify(customer, it) }
        val home = Screens.home()
        val badge = home.get().findViewById<TextView>(R.id.nav_top_bar_text_special_right)
        assertTrue(AppRun.waitFor { badge.isShown && badge.text.toString() == "3" })

        home.get().findViewById<View>(R.id.nav_top_bar_button_special_right).performClick()
        // Home is paused before the next screen is built, as it would be when that screen covers
        // it.
        home.pause()
        val screen = Screens.next(home.get(), NotificationsActivity::class.java)
        assertTrue(AppRun.waitFor { rows(screen.get(), R.id.row_notification_text_title).size == 3 })
        assertEquals(listOf("Pack renewed", "New post", "Campaign approved"), rows(screen.get(), R.id.row_notification_text_title))
        assertEquals("About Pack renewed", rows(screen.get(), R.id.row_notification_text_message)[0])
        // Dates are shown as relative text, so both the seconds form and the minute form are
        // accepted in case time passes during the test.
        assertTrue(rows(screen.get(), R.id.row_notification_text_date).all { it == "few seconds ago" || it.endsWith("minute ago") })
        // Counts this customer's notifications that are flagged isRead; opening the list should
        // mark all three.
        val read = ParseQuery.getQuery(Notification::class.java).whereEqualTo("customer", customer).whereEqualTo("isRead", true)
        assertTrue(AppRun.waitFor { read.count() == 3 })

        screen.get().onBackPressed()
        // The list screen is torn down completely before Home resumes, so it is Home's resume that
        // clears the badge.
        screen.pause().stop().destroy()
        home.resume()
        assertTrue(AppRun.waitFor { !badge.isShown })

        Screens.row(home.get(), "Notifications")
        val again = Screens.next(home.get(), NotificationsActivity::class.java)
        assertTrue(AppRun.waitFor { rows(again.get(), R.id.row_notification_text_title).size == 3 })
    }
}
