/*
 * Drives the voucher screen end to end under Robolectric, from Home through the account tab to the
 * wallet and then, by the wallet bar's right button, to the coupon reduction activity. Each typed
 * code is followed by Billing.settle and a poll through AppRun.waitFor, so the field's error and
 * the confirm button are read only after the lookup's answer has reached the UI. After confirming,
 * the test goes back to the wallet and checks the listed entry, the shown balance and the
 * CustomerWallet row read from Parse.
 */
package io.jalvibex.proximity.billing

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.parse.ParseQuery
import io.jalvibex.proximity.AppRun
import io.jalvibex.proximity.Fixtures
import io.jalvibex.proximity.R
import io.jalvibex.proximity.activity.CouponReductionActivity
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.CustomerWallet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class VoucherTest {

    /** J42: wallet -> voucher icon -> unknown, percentage and amount codes refused here -> WELCOME5 (+5) redeemed. */
    @Test
    fun redeemVoucher() {
        Billing.reset()
        Fixtures.merchant()
        val home = Billing.home()
        val wallet = Billing.fromAccountTab(home, R.id.fragment_account_button_my_subscription_plans)
        wallet.get().findViewById<View>(R.id.my_account_bar_button_special_right).performClick()
        // The activity started by the wallet's button click is taken from Billing.next; the cast
        // fails the test if another screen opened.
        val voucher = Billing.next(wallet.get()).get() as CouponReductionActivity
        val field = voucher.findViewById<TextInputLayout>(R.id.coupon_reduction_text_input_layout_voucher_code)
        val confirm = voucher.findViewById<View>(R.id.coupon_reduction_button_confirm)

        val paymentOnly = "Please use this coupon at payment page"
        // Each pair is a typed code and the error the field must then show. A null error means no
        // error and an enabled confirm button, so only WELCOME5 may enable it: SAVE10 must show
        // the payment-page message with confirm disabled.
        for ((typed, error) in listOf("NOPE" to "Error", "SAVE10" to paymentOnly, "MINUS100K" to paymentOnly, "WELCOME5" to null)) {
            field.editText!!.setText(typed)
            Billing.settle()
            // The typed code is the assertion message, so a failure names the code whose check
            // timed out.
            assertTrue(typed, AppRun.waitFor { field.error?.toString() == error && confirm.isEnabled == (error == null) })
        }
        // These texts belong to WELCOME5, the last code typed in the loop.
        assertEquals("+5", voucher.findViewById<TextView>(R.id.coupon_reduction_text_coupon_code_reduction).text.toString())
        assertEquals("5 influencers offered", voucher.findViewById<TextView>(R.id.coupon_reduction_text_description).text.toString())

        // the answer for a code edited away while it was asked enables nothing
        field.editText!!.setText("")
        // Settling between edits lets each text change be handled before the next one replaces it.
        Billing.settle()
        field.editText!!.setText("WELCOME5")
        Billing.settle()
        field.editText!!.setText("WELCOME")
        // Gives the loop below a wall-clock limit of 20 seconds.
        val end = System.currentTimeMillis() + 20_000
        // Sleeps until the main looper has work queued, meaning an answer for an earlier code is
        // pending, so the settle that follows runs it while the field already holds WELCOME.
        while (shadowOf(Looper.getMainLooper()).isIdle && System.currentTimeMillis() < end) Thread.sleep(10)
        Billing.settle()
        // WELCOME is not a known code, so the field must show the plain Error however the pending
        // answer for WELCOME5 was handled.
        assertTrue(AppRun.waitFor { field.error?.toString() == "Error" })
        assertFalse(confirm.isEnabled)
        field.editText!!.setText("WELCOME5")
        Billing.settle()
        assertTrue(AppRun.waitFor { field.error == null && confirm.isEnabled })

        confirm.performClick()
        // The dialog is looked up by its title each time, so the press below acts on the dialog
        // that is showing.
        assertTrue(AppRun.waitFor { Billing.dialog("Redemption Completed") != null })
        Billing.press(Billing.dialog("Redemption Completed")!!, DialogInterface.BUTTON_NEUTRAL)
        // The neutral button both closes the dialog and finishes the coupon activity.
        assertTrue(voucher.isFinishing)
        Billing.back(wallet)
        val entries = wallet.get().findViewById<RecyclerView>(R.id.my_account_recycler_view)
        assertTrue(AppRun.waitFor { entries.adapter!!.itemCount == 1 })
        // The first row's first two texts are the label and the signed amount.
        assertEquals(listOf("Voucher redemption WELCOME5", "+5"), Billing.rows(entries)[0].take(2))
        assertEquals("5", wallet.get().findViewById<TextView>(R.id.my_account_text_balance_number).text.toString())
        // Reads the wallet straight from Parse, so the balance checked below is the saved one and
        // not only what the screen shows.
        val saved = ParseQuery.getQuery(CustomerWallet::class.java).whereEqualTo("customer", AppCore.currentCustomer).first
        println("wallet: balance ${saved.balance} totalEarned ${saved.totalEarned} validUntil ${saved.validUntil}")
        assertEquals(5, saved.balance!!.toInt())
    }
}
