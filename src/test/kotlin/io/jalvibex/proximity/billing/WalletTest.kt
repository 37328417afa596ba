/*
 * Checks the merchant's wallet screen against a wallet written straight to Parse before Home
 * opens. walletWithHistory fills the CustomerWallet, adds four CustomerWalletEntry rows one day
 * apart and saves a CampaignRedeemed row. walletAndHistory reads all of this through Home's wallet
 * icon, and autoTopUpSwitchAndRefillPack drives the auto top-up switch and the refill-pack dialog,
 * polling saved until the Customer and wallet rows show each change. Each test calls Billing.reset
 * and creates the merchant before any screen opens.
 */
package io.jalvibex.proximity.billing

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import io.jalvibex.proximity.AppRun
import io.jalvibex.proximity.Fixtures
import io.jalvibex.proximity.R
import io.jalvibex.proximity.activity.MyAccountActivity
import io.jalvibex.proximity.model.Customer
import io.jalvibex.proximity.model.CustomerWallet
import io.jalvibex.proximity.model.CustomerWalletEntry
import io.jalvibex.proximity.model.StripeCoupon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class WalletTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private val day = 86_400_000L
    /**
     * Forty days after the test instance is made; walletAndHistory compares the screen with this
     * date formatted as dd/MM/yy.
     */
    private val validUntil = Date(System.currentTimeMillis() + 40 * day)

    /**
     * The wallet as the backend leaves it after a Growth subscription, one auto top-up, a voucher and one
     * influencer post (rows its jobs write), with one pending product request.
     */
    private fun walletWithHistory(user: ParseUser) {
        // The customer is reached through the user's proxyCustomers pointer, and !! fails the test
        // if the merchant has none.
        val customer = user.getParseObject("proxyCustomers")!!
        val wallet = ParseQuery.getQuery(CustomerWallet::class.java).whereEqualTo("customer", customer).first
        val growth = Billing.pack("Growth")
        // The totals agree with the entries below: earned 20 + 20 + 5 = 45, used 1 by the post,
        // leaving a balance of 45 − 1 = 44.
        wallet.balance = 44; wallet.totalEarned = 45; wallet.totalUsed = 1; wallet.validUntil = validUntil
        // nbRenewTopup 1 is the first number in the "Growth (1/3)" text that walletAndHistory
        // expects.
        wallet.autoRenewPack = growth; wallet.nbRenewTopup = 1; wallet.isAutoRenew = true
        wallet.save()
        // The post's campaign title is what the "Post published for: Latte art week" row shows.
        val post = ParseObject.create("proxyPost").apply { put("onlineCampaign", ParseObject.create("OnlineCampaign").apply { put("title", "Latte art week") }) }
        val voucher = ParseQuery.getQuery(StripeCoupon::class.java).whereEqualTo("name", "WELCOME5").first
        // Index i dates each entry 4 − i days back: subscription 4 days, auto_top_up 3, gift 2 and
        // influencer_post 1. A newest-first list therefore shows them in reverse.
        val entries = listOf("subscription" to 20, "auto_top_up" to 20, "gift" to 5, "influencer_post" to -1).mapIndexed { i, (op, nb) ->
            CustomerWalletEntry().apply {
                this.wallet = wallet; operation = op; nbInfluencers = nb; date = Date(System.currentTimeMillis() - (4 - i) * day)
                // The gift row points at the WELCOME5 coupon, the post row at the post, and the
                // subscription and auto top-up rows at the Growth pack. The row labels read these
                // links.
                if (op == "gift") stripeCoupon = voucher else if (op == "influencer_post") put("postApproved", post) else stripePack = growth
            }
        }
        ParseObject.saveAll(entries)
        // This is the one pending product request: a CampaignRedeemed row for the customer with
        // requestProduct set.
        ParseObject.create("CampaignRedeemed").apply { put("customer", customer); put("requestProduct", true) }.save()
    }

    /** J39: Home's wallet icon -> balance, validity, pending count and the four kinds of wallet entries (the pack's name untranslated while no translations are loaded). */
    @Test
    fun walletAndHistory() {
        Billing.reset()
        walletWithHistory(Fixtures.merchant())
        val home = Billing.home()
        // The balance is read only once it is shown, since Home fills it after loading the wallet.
        assertTrue(AppRun.waitFor { home.findViewById<TextView>(R.id.nav_view_text_balance).isShown })
        assertEquals("44", home.findViewById<TextView>(R.id.nav_view_text_balance).text.toString())
        home.findViewById<View>(R.id.nav_view_img_button_influencers).performClick()
        // The activity opened by the wallet icon is captured inside withTranslations(null), which
        // is the case where the pack name shows as stored.
        val account = AppRun.withTranslations(null) { Billing.next(home).get() as MyAccountActivity }

        val list = account.findViewById<RecyclerView>(R.id.my_account_recycler_view)
        // The list and the used count can fill at different times, so the test waits for both
        // before reading rows.
        assertTrue(AppRun.waitFor { list.adapter!!.itemCount == 4 && account.findViewById<TextView>(R.id.my_account_text_used_number).text == "1" })
        val rows = Billing.rows(list)
        println("wallet: " + AppRun.texts(account) + "\nrows: $rows")
        // Newest first, in the reverse of the dates set in walletWithHistory.
        assertEquals(listOf("Post published for: Latte art week", "Voucher redemption WELCOME5", "Automatic Top-Up Growth", "Subscription to Growth"),
            rows.map { it[0] })
        // Signed amounts: the post's -1 and the credits with a leading plus.
        assertEquals(listOf("-1", "+5", "+20", "+20"), rows.map { it[1] })
        assertEquals("44", account.findViewById<TextView>(R.id.my_account_text_balance_number).text.toString())
        assertEquals(SimpleDateFormat("dd/MM/yy").format(validUntil), account.findViewById<TextView>(R.id.my_account_text_bought_number).text.toString())
        assertEquals("Growth (1/3)", account.findViewById<TextView>(R.id.my_account_text_recurring_pack).text.toString())
    }

    /** J40: Account tab -> wallet: the switch saves auto-renew; the choose-pack button opens the refill pack dialog and leaves the switch. */
    @Test
    fun autoTopUpSwitchAndRefillPack() {
        Billing.reset()
        val user = Fixtures.merchant()
        walletWithHistory(user)
        val home = Billing.home()
        // The Account tab's subscription-plans button opens MyAccountActivity directly, the same
        // screen Home's icon opens.
        val account = Billing.fromAccountTab(home, R.id.fragment_account_button_my_subscription_plans).get() as MyAccountActivity
        val switch = account.findViewById<SwitchMaterial>(R.id.my_account_switch_auto_topup)
        assertTrue(switch.isShown && switch.isChecked)

        // One click turns auto-renew off. The expected triple is the Customer's autoRenew false,
        // the wallet's isAutoRenew false and the refill pack still Growth.
        switch.performClick()
        assertTrue(AppRun.waitFor { saved(user) == Triple(false, false, "Growth") })

        account.findViewById<View>(R.id.my_account_button_choose_auto_topup_pack).performClick()
        // Opening the pack chooser leaves the switch off, as it was just set.
        assertFalse(switch.isChecked)
        val dialog = Billing.dialog("Refill Package")!!
        val packs = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }
        // The dialog is expected to list Growth and Pro but not Starter; the list itself is the
        // failure message.
        assertTrue(packs.toString(), packs.containsAll(listOf("Growth", "Pro")) && "Starter" !in packs)
        // Clicks the item at Pro's index; the null view and id 0 are enough for the click to reach
        // the list's listener.
        dialog.listView.performItemClick(null, packs.indexOf("Pro"), 0)
        assertEquals("Pro", account.findViewById<TextView>(R.id.my_account_text_pack_chosen).text.toString())
        // Choosing a pack changes only the saved refill pack, so both flags stay false.
        assertTrue(AppRun.waitFor { saved(user) == Triple(false, false, "Pro") })
    }

    /** The Customer's autoRenew, the wallet's isAutoRenew and its refill pack, as the backend has them. */
    private fun saved(user: ParseUser): Triple<Boolean, Boolean, String?> {
        // The customer is fetched again by id instead of reusing the user's pointer, so its fields
        // are the saved ones.
        val customer = ParseQuery.getQuery(Customer::class.java).get(user.getParseObject("proxyCustomers")!!.objectId)
        // include loads the refill pack with the wallet, so its name is readable without another
        // fetch.
        val wallet = ParseQuery.getQuery(CustomerWallet::class.java).whereEqualTo("customer", customer).include("autoRenewPack").first
        // A wallet with no refill pack gives null as the third value.
        return Triple(customer.autoRenew, wallet.isAutoRenew, wallet.autoRenewPack?.name)
    }
}
