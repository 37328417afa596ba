/*
 * Checks the subscriptions screen of a customer with two auto-renewed packs. Both packs are bought
 * through the createSubscriptionPack cloud function while payments answer paid. The Customer's
 * autoRenew flag is then set, so Home shows its subscriptions button. The test opens the list from
 * that button, checks both plans, and opens and leaves the packs screen through Update. It then
 * confirms Cancel and reads autoRenew back from Parse as false.
 */
package io.jalvibex.proximity.billing

import android.content.DialogInterface
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.parse.ParseCloud
import com.parse.ParseQuery
import io.jalvibex.proximity.AppRun
import io.jalvibex.proximity.Fixtures
import io.jalvibex.proximity.R
import io.jalvibex.proximity.activity.MySubscriptionsActivity
import io.jalvibex.proximity.activity.SubscriptionActivity
import io.jalvibex.proximity.model.Customer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Native graphics mode lets AppRun.screenshot draw real pixels.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MySubscriptionsTest {

    /** J43: two auto-renewed packs -> Home's subscriptions button -> the plans -> Update opens the packs -> Cancel. */
    @Test
    fun listUpdateAndCancel() {
        Billing.reset()
        val user = Fixtures.merchant()
        val card = Billing.cards(user, "4242424242424242").single()
        // paid sets the config back to unpaid even if one of the purchases throws.
        Billing.paid {
            for (pack in listOf("Growth", "Pro")) ParseCloud.callFunction<Any>("createSubscriptionPack",
                hashMapOf("isAutoRenew" to true, "paymentId" to card.intentID, "packId" to Billing.pack(pack).objectId))
        }
        val customer = user.getParseObject("proxyCustomers") as Customer
        customer.autoRenew = true
        customer.save()

        val home = Billing.home()
        assertTrue(AppRun.waitFor { home.buttonInfluencerNav?.isShown == true })
        AppRun.screenshot(home, File("target/screenshots/home-subscriptions-button.png"))
        home.buttonInfluencerNav!!.performClick()
        val screen = Billing.next(home)
        val subs = screen.get() as MySubscriptionsActivity
        val list = subs.findViewById<RecyclerView>(R.id.my_subscriptions_recycler_view)
        // The list is filled asynchronously, so the test waits until both plans are in it.
        assertTrue(AppRun.waitFor { list.adapter!!.itemCount == 2 })
        val rows = Billing.rows(list)
        println("plans: $rows")
        // The names are sorted because the test does not rely on the order of the rows.
        assertEquals(listOf("Growth", "Pro"), rows.map { it[0] }.sorted())
        assertTrue(rows.all { "Billed Monthly" in it })

        subs.findViewById<View>(R.id.my_subscriptions_button_update).performClick()
        val packs = Billing.next(subs).get()
        assertTrue(packs is SubscriptionActivity)
        packs.finish()
        Billing.back(screen)

        subs.findViewById<View>(R.id.my_subscriptions_button_cancel_plan).performClick()
        // Pressing the positive button runs its listener on the main looper; the settle that
        // follows lets the cancel call post its result.
        Billing.press(Billing.dialog("Cancel your subscription?")!!, DialogInterface.BUTTON_POSITIVE)
        Billing.settle()
        assertTrue(AppRun.waitFor { !Billing.loadingShown(subs) })
        // The Customer is fetched again from the server, not read from the local object, so the
        // test sees the saved value.
        assertFalse(ParseQuery.getQuery(Customer::class.java).get(customer.objectId).autoRenew)
    }
}
