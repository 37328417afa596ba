/*
 * Checks the FAQ screen opened from the Settings FAQ row: the list of merchant questions, the
 * answer screen that a tap opens, and the message shown when there are no FAQs. Both tests wait
 * for AppCore.listFaqs to load before opening the screen, because the screen lists what AppCore
 * holds.
 */
package io.jalvibex.proximity.settings

import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.jalvibex.proximity.AppRun
import io.jalvibex.proximity.Fixtures
import io.jalvibex.proximity.R
import io.jalvibex.proximity.activity.ConfigDetailActivity
import io.jalvibex.proximity.activity.FAQActivity
import io.jalvibex.proximity.core.AppCore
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
class FaqTest {

    /** J46: the FAQ row lists the merchant FAQs; a tap shows the answer's HTML under its title. */
    @Test
    fun faqListsMerchantQuestionsAndOpensTheAnswer() {
        Fixtures.merchant()
        val home = Screens.home().get()
        // Three FAQs are loaded in AppCore, but the list below shows only two of them.
        assertTrue(AppRun.waitFor { AppCore.listFaqs?.size == 3 })
        Screens.row(home, "FAQ")
        val faq = Screens.next(home, FAQActivity::class.java).get()
        val list = faq.findViewById<RecyclerView>(R.id.faq_recycler_view)
        assertTrue(AppRun.waitFor { list.childCount == 2 })
        // The test does not fix the row order, so titles are compared as a set and the row to tap
        // is found by its title.
        val titles = (0 until 2).map { list.getChildAt(it).findViewById<TextView>(R.id.row_faq_text).text.toString() }
        assertEquals(setOf("How do I create a campaign?", "How do I top up influencers?"), titles.toSet())
        assertFalse(faq.findViewById<View>(R.id.faq_text_no_faq).isShown)

        val row = titles.indexOf("How do I top up influencers?")
        list.getChildAt(row).findViewById<Button>(R.id.row_faq_button).performClick()
        val answer = Screens.next(faq, ConfigDetailActivity::class.java).get()
        assertEquals("How do I top up influencers?", answer.findViewById<TextView>(R.id.nav_top_bar_text_title).text.toString())
        // The WebView shadow records the last loadDataWithBaseURL call, and its data must hold the
        // answer's HTML.
        assertTrue(shadowOf(answer.findViewById<WebView>(R.id.config_detail_webview)).lastLoadDataWithBaseURL.data
            .contains("<p>Open your wallet and choose a pack.</p>"))
    }

    /** With no FAQ loaded the screen says so. */
    @Test
    fun noFaqSaysSo() {
        Fixtures.merchant()
        val home = Screens.home().get()
        // Waits for the real load first, so that load cannot overwrite the empty list set next.
        assertTrue(AppRun.waitFor { AppCore.listFaqs != null })
        AppCore.listFaqs = emptyList()
        Screens.row(home, "FAQ")
        val faq = Screens.next(home, FAQActivity::class.java).get()
        // The empty message shows and no row is drawn.
        assertTrue(AppRun.texts(faq).contains("No FAQ"))
        assertEquals(0, faq.findViewById<RecyclerView>(R.id.faq_recycler_view).childCount)
    }
}
