/*
 * Tests the purchase of subscription packs from the wallet screen. The first test follows one
 * purchase all the way through: the listed packs, coupon codes typed into the payment page, the
 * card choice, a declined payment, and then a paid one that updates the wallet and its saved
 * entry. The second test turns on the offer banner in the in-memory config and checks the banner
 * on the packs screen for a customer with a referral code. The third test buys the one-time pack
 * through the cloud function first and checks that it is no longer offered. It also checks that a
 * pack's own promotion is applied on the payment page and that the coupon field is hidden. Every
 * test begins with Billing.reset, because AppCore state persists between tests.
 */
package io.jalvibex.proximity.billing

import android.content.DialogInterface
import android.graphics.Paint
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.parse.ParseCloud
import com.parse.ParseQuery
import io.jalvibex.proximity.AppRun
import io.jalvibex.proximity.Fixtures
import io.jalvibex.proximity.R
import io.jalvibex.proximity.activity.PaymentActivity
import io.jalvibex.proximity.adapter.SubscriptionsAdapter
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.Customer
import io.jalvibex.proximity.model.CustomerWallet
import io.jalvibex.proximity.model.CustomerWalletEntry
import io.jalvibex.proximity.model.StripeCouponCustomer
import io.jalvibex.proximity.webservices.ParseAPI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PackPurchaseTest {

    /**
     * J41: wallet -> top-up -> the packs of Indonesia -> Growth -> coupon codes (unknown, expired, SAVE10) -> no card
     * chosen -> a card -> Proceed: declined by the billing stand-in; then, with the stand-in set to paid, bought.
     */
    @Test
    fun buyPackDeclinedThenPaid() {
        Billing.reset()
        val user = Fixtures.merchant()
        // The cards are saved before Home starts, so AppCore.listUserCards loads both of them.
        Billing.cards(user, "4242424242424242", "5555555555554444")
        val home = Billing.home()
        assertTrue(AppRun.waitFor { AppCore.listUserCards?.size == 2 })
        // no coupon of the customer's own: a success without one
        var coupon: Pair<Boolean, StripeCouponCustomer?>? = null
        // The callback gets a success flag and the coupon, and the pair (true, null) means the
        // call worked and found no coupon.
        ParseAPI.getInternalStripeCoupon(AppCore.currentCustomer!!) { ok, c -> coupon = ok to c }
        assertTrue(AppRun.waitFor { coupon != null })
        assertEquals(true to null, coupon)
        // The counter is registered only now, so it counts the fetches made after the wallet
        // screen opens.
        val walletFetched = Billing.counter("customer-wallet")
        val wallet = Billing.fromAccountTab(home, R.id.fragment_account_button_my_subscription_plans)
        // the wallet screen's own fetch answers before the payment page, which acts on every wallet broadcast, opens
        assertTrue(AppRun.waitFor { walletFetched() == 1 })

        wallet.get().findViewById<View>(R.id.my_account_button_topup).performClick()
        val packs = Billing.next(wallet.get())
        val list = packs.get().findViewById<RecyclerView>(R.id.subscription_recycler_view)
        assertTrue(AppRun.waitFor { list.adapter!!.itemCount == 3 })
        val rows = Billing.rows(list)
        println("packs: $rows")
        val names = listOf("Starter", "Growth", "Pro")
        // row.first picks the pack name out of each row, wherever that text sits among the row's
        // other texts.
        assertEquals(names, rows.map { row -> row.first { it in names } })
        assertTrue(rows[0].containsAll(listOf("IDR 500k", "One-Time Deal")))
        assertTrue(rows[1].contains("IDR 1.5M"))
        // Pro shows both its full price and its reduced price: IDR 3M less 20% is IDR 2.4M.
        assertTrue(rows[2].containsAll(listOf("IDR 2.4M", "IDR 3M", "20%", "OFF")))
        // a holder that showed Pro's struck-through price, recycled for the one-time Starter
        val adapter = list.adapter as SubscriptionsAdapter
        // Clearing the strike flag after Starter is bound shows that the adapter resets the flag
        // on each bind and does not keep Pro's.
        val holder = adapter.onCreateViewHolder(list, 0).also { adapter.onBindViewHolder(it, 2); adapter.onBindViewHolder(it, 0) }
        assertEquals(0, holder.mTextInterval.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG)
        Billing.row(list, 1).findViewById<View>(R.id.item_subscription_button_cell).performClick()

        val pay = Billing.next(packs.get()).get() as PaymentActivity
        val price = pay.findViewById<TextView>(R.id.payment_add_cards_text_price)
        assertEquals("Growth", pay.findViewById<TextView>(R.id.payment_add_cards_text_subscription).text.toString())
        assertEquals("Include 20 influencers", pay.findViewById<TextView>(R.id.payment_cards_text_subscription_description).text.toString())
        // The two spaces are part of the price format the screen uses.
        assertEquals("IDR  1.5M", price.text.toString())

        val code = pay.findViewById<EditText>(R.id.payment_cards_edit_text_coupon_code)
        val described = pay.findViewById<TextView>(R.id.payment_cards_text_coupon_code_description)
        val accepted = pay.findViewById<View>(R.id.payment_cards_img_confirm_coupon_code)
        // settle covers the typing debounce. An unknown code still shows the description view, but
        // with empty text, and only SAVE10 shows the accept tick.
        for ((typed, shown) in listOf("NOPE" to "", "EXPIRED3" to "This coupon has expired.", "SAVE10" to "10% off your pack")) {
            code.setText(typed)
            Billing.settle()
            assertTrue(typed, AppRun.waitFor { described.isShown })
            assertEquals(shown, described.text.toString())
            // The typed code is the failure message, and the tick is expected to be visible only
            // for SAVE10.
            assertEquals(typed, typed == "SAVE10", accepted.isShown)
        }
        assertEquals("- 10.0%", pay.findViewById<TextView>(R.id.payment_cards_text_coupon_code_reduction).text.toString())
        // 10% of IDR 1.5M is 0.15M, which leaves IDR 1.35M.
        assertEquals("IDR  1.35M", price.text.toString())

        val proceed = pay.findViewById<View>(R.id.payment_button_proceed)
        proceed.performClick()
        // Tapping Proceed with no card selected only asks for one; the dialog is dismissed so that
        // a card can be picked from the list.
        Billing.dialog("Select your Card")!!.dismiss()
        val cards = pay.findViewById<RecyclerView>(R.id.payment_cards_recycler_view)
        assertEquals(listOf(listOf("4242"), listOf("4444")), Billing.rows(cards))
        // Selecting the second card makes the mastercard ending 4444 the card named in the
        // confirmation.
        Billing.row(cards, 1).findViewById<View>(R.id.item_payment_card_button).performClick()

        // The same tap-and-confirm steps run twice: once while payments are declined and once
        // while they are paid.
        fun confirm() {
            proceed.performClick()
            val ask = Billing.dialog("Confirm Subscription")!!
            assertEquals("You are about to make an auto-renew payment of IDR  1.35M by using your mastercard card ending with 4444.",
                Billing.message(ask))
            Billing.press(ask, DialogInterface.BUTTON_POSITIVE)
        }
        confirm()
        // Payments answer unpaid here, so the confirmed payment ends in the Stripe error dialog,
        // and the loading dialog must be gone by then.
        assertTrue(AppRun.waitFor { Billing.dialog("Error Stripe") != null })
        assertEquals("error 141 = Your card was declined (billing stand-in: payments are not processed)",
            Billing.message(Billing.dialog("Error Stripe")!!))
        assertFalse(Billing.loadingShown(pay))
        Billing.dialog("Error Stripe")!!.dismiss()

        Billing.paid {
            confirm()
            assertTrue(AppRun.waitFor { Billing.dialog("Congratulation") != null })
        }
        // The neutral button of the success dialog finishes the payment screen, and the packs
        // screen finishes after it resumes.
        Billing.press(Billing.dialog("Congratulation")!!, DialogInterface.BUTTON_NEUTRAL)
        assertTrue(pay.isFinishing)
        Billing.back(packs)
        assertTrue(packs.get().isFinishing)
        Billing.back(wallet)
        val entries = wallet.get().findViewById<RecyclerView>(R.id.my_account_recycler_view)
        // The wallet now lists one entry, Growth's 20 influencers, and its balance is 20.
        assertTrue(AppRun.waitFor { entries.adapter!!.itemCount == 1 })
        assertEquals(listOf("Subscription to Growth", "+20"), Billing.rows(entries)[0].take(2))
        assertEquals("20", wallet.get().findViewById<TextView>(R.id.my_account_text_balance_number).text.toString())

        // include loads the pointed-to pack and coupon in the same query, so their names can be
        // read without another fetch.
        val saved = ParseQuery.getQuery(CustomerWallet::class.java).whereEqualTo("customer", AppCore.currentCustomer).include("autoRenewPack").first
        val entry = ParseQuery.getQuery(CustomerWalletEntry::class.java).whereEqualTo("wallet", saved).include("stripeCoupon").first
        println("wallet: balance ${saved.balance} autoRenew ${saved.isAutoRenew} pack ${saved.autoRenewPack?.name}; " +
            "entry: ${entry.operation} ${entry.nbInfluencers} ${entry.currency} ${entry.price} ${entry.stripeCoupon?.name} ${entry.comment}")
        assertTrue(saved.isAutoRenew && saved.autoRenewPack!!.name == "Growth")
        // The stored price is the discounted one: 1,500,000 less 10% is 1,350,000.
        assertEquals(1350000, entry.price!!.toInt())
    }

    /** While the config turns the offer banner on, the packs of a customer with a free referral code show its offer. */
    @Test
    fun referralOfferBanner() {
        Billing.reset()
        val customer = Fixtures.merchant().getParseObject("proxyCustomers") as Customer
        customer.referralID = "FREE30"
        customer.save()
        val home = Billing.home()
        // The flag is set on the config that Home has already loaded, and the finally block clears
        // it again because AppCore is shared with later tests.
        AppCore.config!!.isDaysOfferBannerActive = true
        try {
            val wallet = Billing.fromAccountTab(home, R.id.fragment_account_button_my_subscription_plans)
            wallet.get().findViewById<View>(R.id.my_account_button_topup).performClick()
            val packs = Billing.next(wallet.get()).get()
            assertTrue(AppRun.waitFor { packs.findViewById<View>(R.id.subscription_layout_banner).isShown })
            assertEquals("30 days offer on your first subscription!", packs.findViewById<TextView>(R.id.subscription_text_banner).text.toString())
        } finally {
            AppCore.config!!.isDaysOfferBannerActive = false
        }
    }

    /** A one-time deal already bought is no longer offered; a pack's own coupon applies from the start and hides the code field. */
    @Test
    fun usedOneTimeDealAndInternalPromotion() {
        Billing.reset()
        val user = Fixtures.merchant()
        val card = Billing.cards(user, "4242424242424242").single()
        // Starter is bought without auto-renew, which uses up the one-time deal.
        Billing.paid {
            ParseCloud.callFunction<Any>("createSubscriptionPack",
                hashMapOf("isAutoRenew" to false, "paymentId" to card.intentID, "packId" to Billing.pack("Starter").objectId))
        }
        val home = Billing.home()
        assertTrue(AppRun.waitFor { AppCore.listUserSubscriptions != null })
        // A one-time pack with no auto-renew leaves Home without its subscriptions button.
        assertNull(home.buttonInfluencerNav)
        val wallet = Billing.fromAccountTab(home, R.id.fragment_account_button_my_subscription_plans)
        val entries = wallet.get().findViewById<RecyclerView>(R.id.my_account_recycler_view)
        assertTrue(AppRun.waitFor { entries.adapter!!.itemCount == 1 })
        wallet.get().findViewById<View>(R.id.my_account_button_topup).performClick()
        val packs = Billing.next(wallet.get()).get()
        val list = packs.findViewById<RecyclerView>(R.id.subscription_recycler_view)
        // Only two packs are listed, because Starter has already been bought.
        assertTrue(AppRun.waitFor { list.adapter!!.itemCount == 2 })
        assertEquals(listOf("Growth", "Pro"), Billing.rows(list).map { row -> row.first { it == "Growth" || it == "Pro" } })

        Billing.row(list, 1).findViewById<View>(R.id.item_subscription_button_cell).performClick()
        val pay = Billing.next(packs).get()
        assertEquals("Launch offer: 20% off", pay.findViewById<TextView>(R.id.payment_cards_text_internal_promo_description).text.toString())
        assertEquals("- 20.0%", pay.findViewById<TextView>(R.id.payment_cards_text_internal_promo_reduction).text.toString())
        // Row 1 is Pro: IDR 3M less the promotion's 20% is IDR 2.4M, and this price is set before
        // anything is typed.
        assertEquals("IDR  2.4M", pay.findViewById<TextView>(R.id.payment_add_cards_text_price).text.toString())
        // With the pack's own promotion applied, the coupon field is hidden while the auto-renew
        // switch stays visible.
        assertFalse(pay.findViewById<View>(R.id.payment_cards_edit_text_coupon_code).isShown)
        assertTrue(pay.findViewById<View>(R.id.payment_cards_switch_auto_renew).isShown)
    }
}
