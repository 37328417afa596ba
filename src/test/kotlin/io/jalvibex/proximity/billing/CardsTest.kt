/*
 * Drives the card screens the way a user does: from Home's Account tab it opens the
 * payment-methods list, then, for each attempt, opens the add-card screen, types the number,
 * expiry and CVC, and taps save. A refused attempt must show one message bar and leave the add
 * screen open, so the test closes that screen itself. An accepted attempt closes the screen on its
 * own. After each attempt the list screen is paused and resumed as if the user came back to it.
 * The test then selects the second card and checks the check marks, AppCore.currentSelectedCard
 * and the Card objects stored in Parse.
 */
package io.jalvibex.proximity.billing

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.parse.ParseQuery
import io.jalvibex.proximity.AppRun
import io.jalvibex.proximity.Fixtures
import io.jalvibex.proximity.R
import io.jalvibex.proximity.activity.AddCardsActivity
import io.jalvibex.proximity.activity.AddNewCardActivity
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.Card
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The fixed size and density keep layouts and row visibility the same on each run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CardsTest {

    /** J37 + J38: Account tab -> payment methods -> add two cards (one refused number, one past expiry first) -> select one. */
    @Test
    fun addCardsAndSelectOne() {
        // Reset comes first, because AppCore and the broadcast manager keep the state of earlier
        // tests in the same JVM.
        Billing.reset()
        val user = Fixtures.merchant()
        val home = Billing.home()
        val screen = Billing.fromAccountTab(home, R.id.fragment_account_button_my_payment_methods)
        val cards = screen.get() as AddCardsActivity
        assertEquals("Payment Methods", cards.findViewById<TextView>(R.id.nav_top_bar_text_title).text.toString())

        // Each entry holds the number, expiry, CVC and the expected start of the refusal message,
        // or null when the card should be saved; the last one has an expiry without a slash and a
        // four-digit CVC, and is still accepted.
        val tries = listOf(
            arrayOf("4242424242424241", "12/30", "123", "Card Number Incorrect"),
            arrayOf("4242424242424242", "01/20", "123", "Card Expired"),
            arrayOf("4242424242424242", "12/30", "123", null),
            arrayOf("5555555555554444", "0431", "7391", null))
        for ((number, expiry, cvc, refused) in tries) {
            cards.findViewById<View>(R.id.add_cards_button_new).performClick()
            val add = Billing.next(cards).get() as AddNewCardActivity
            add.findViewById<EditText>(R.id.add_new_card_edit_text_number).setText(number)
            add.findViewById<EditText>(R.id.add_new_card_edit_text_expiry).setText(expiry)
            add.findViewById<EditText>(R.id.add_new_card_edit_text_cvc).setText(cvc)
            add.findViewById<View>(R.id.add_new_card_button_save).performClick()
            if (refused != null) {
                // single() fails on zero bars and on several bars; the list of bars is the failure
                // message.
                assertTrue(Billing.bars(add).toString(), Billing.bars(add).single().startsWith(refused))
                assertFalse(add.isFinishing)
                add.finish()
            } else {
                assertTrue(AppRun.waitFor { add.isFinishing })
            }
            Billing.back(screen)
        }

        val list = cards.findViewById<RecyclerView>(R.id.add_cards_recycler_view)
        // Only the two accepted cards appear, each row showing just its last four digits, so none
        // of the refused attempts saved a card.
        assertEquals(listOf(listOf("4242"), listOf("4444")), Billing.rows(list))
        Billing.row(list, 1).findViewById<View>(R.id.item_payment_card_button).performClick()
        Billing.settle()
        // The rows are fetched again after settle, because the click can rebind them.
        val checks = (0 until 2).map { Billing.row(list, it).findViewById<View>(R.id.item_payment_card_img_check).visibility }
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE), checks)
        assertEquals("4444", AppCore.currentSelectedCard!!.last)

        // Ordering by createdAt puts the cards in the order they were saved, so the brands read
        // visa, then mastercard.
        val saved = ParseQuery.getQuery(Card::class.java).whereEqualTo("owner", user).orderByAscending("createdAt").find()
        println("cards: " + saved.map { "${it.brand} ${it.last} ${it.expMonth}/${it.expYear} ${it.stripeID} ${it.intentID}" })
        assertEquals(listOf("visa", "mastercard"), saved.map { it.brand })
        assertTrue(saved.all { it.stripeID.startsWith("pm_") && it.intentID.startsWith("seti_") })
    }
}
