/*
 * Robolectric tests of the Settings pages. Each of three Settings rows should open
 * ConfigDetailActivity with the row's title in the top bar. Its WebView HTML should wrap the page
 * text in a content div followed by a footer with the version and build. A second test builds
 * CGUActivity and TermsConditionsActivity on their own and checks that their layout texts appear.
 */
package io.jalvibex.proximity.settings

import android.webkit.WebView
import io.jalvibex.proximity.AppRun
import io.jalvibex.proximity.Fixtures
import io.jalvibex.proximity.R
import io.jalvibex.proximity.activity.CGUActivity
import io.jalvibex.proximity.activity.ConfigDetailActivity
import io.jalvibex.proximity.activity.TermsConditionsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PagesTest {

    /** J49: About us, Terms & Conditions and Privacy Policy show their title and their HTML page with the version footer. */
    @Test
    fun settingsRowsShowTheirHtmlPages() {
        Fixtures.merchant()
        val home = Screens.home().get()
        // Each pair is a row title and the HTML that row's page must contain.
        for ((title, html) in listOf(
            "About Us" to "<p>We connect local businesses with influencers.</p>",
            "Terms & Conditions" to "<p>Terms and conditions of the merchant service.</p>",
            "Privacy Policy" to "<p>How we handle your personal data.</p>")) {
            Screens.row(home, title)
            val page = Screens.next(home, ConfigDetailActivity::class.java).get()
            assertEquals(title, page.findViewById<android.widget.TextView>(R.id.nav_top_bar_text_title).text.toString())
            val data = shadowOf(page.findViewById<WebView>(R.id.config_detail_webview)).lastLoadDataWithBaseURL.data
            // Passing data as the assertion message prints the loaded HTML when the check fails.
            assertTrue(data, data.contains("<div id='content'>$html</div><footer>version 1.9.5 (build p95)</footer>"))
        }
    }

    /** CGUActivity and TermsConditionsActivity, declared, show only their layouts. */
    @Test
    fun cguAndTermsScreensShowTheirLayouts() {
        // Built directly with Robolectric, without Fixtures or Home, so only the layouts are under
        // test.
        val cgu = Robolectric.buildActivity(CGUActivity::class.java).setup().get()
        assertTrue(AppRun.texts(cgu).contains(cgu.getString(R.string.register_button_terms)))
        val terms = Robolectric.buildActivity(TermsConditionsActivity::class.java).setup().get()
        assertTrue(AppRun.texts(terms).contains("Terms & Conditions"))
    }
}
