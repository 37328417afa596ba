/*
 * Robolectric tests of the language setting on a fixed 360x640dp xhdpi screen. Each test creates a
 * merchant with Fixtures, opens Home through Screens.home and goes to the Settings tab. It then
 * checks the language spinner, the bottom-navigation tab titles, the Settings row titles and
 * AppCore.dataManager's localLanguage. Changing the spinner re-titles screens that are already
 * shown, and that happens later rather than at once, so the checks poll with AppRun.waitFor or
 * Screens.drawn instead of asserting straight away.
 */
package io.jalvibex.proximity.settings

import android.app.Activity
import android.widget.Spinner
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.jalvibex.proximity.AppRun
import io.jalvibex.proximity.Fixtures
import io.jalvibex.proximity.R
import io.jalvibex.proximity.activity.ConfigDetailActivity
import io.jalvibex.proximity.core.AppCore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LanguageTest {

    /**
     * Reads the bottom-navigation item titles in menu order, for example ["Campaigns", "Account",
     * "Settings"] in English.
     */
    private fun tabs(home: Activity) = home.findViewById<BottomNavigationView>(R.id.nav_view).menu
        .let { menu -> (0 until menu.size()).map { menu.getItem(it).title.toString() } }

    /** J45: Indonesian from the Settings spinner re-titles Home's tabs and re-translates Settings and its pages. */
    @Test
    fun indonesianFromSettingsRetranslatesHomeSettingsAndPages() {
        val user = Fixtures.merchant()
        val home = Screens.home().get()
        Screens.settings(home)
        val spinner = home.findViewById<Spinner>(R.id.fragment_settings_spinner_countries)
        // This merchant is offered two languages: position 0 gives English and position 1 gives
        // Indonesian, as the later assertions show.
        assertEquals(2, spinner.adapter.count)
        assertTrue(AppRun.texts(home).containsAll(listOf("Language", "Logout")))

        spinner.setSelection(1)
        // Screens.drawn keeps running main-looper frames until the tabs have their Indonesian
        // titles, because the relabelling does not happen within setSelection.
        assertTrue(Screens.drawn { tabs(home) == listOf("Kampanye", "Akun", "Pengaturan") })
        assertTrue(Screens.titles(home).containsAll(listOf("Notifikasi", "Hubungi kami", "Tentang kami")))
        assertTrue(AppRun.texts(home).containsAll(listOf("Bahasa", "Keluar")))
        assertEquals("id", AppCore.dataManager!!.localLanguage)
        // The choice is also saved on the merchant's user record, so the test re-fetches that
        // record until its locale reads "id".
        assertTrue(AppRun.waitFor { user.fetch().getString("locale") == "id" })
        Screens.row(home, "Tentang kami")
        val about = Screens.next(home, ConfigDetailActivity::class.java).get()
        // Reads the HTML last loaded into the WebView through its Robolectric shadow, which shows
        // that the About page itself came in Indonesian.
        assertTrue(shadowOf(about.findViewById<android.webkit.WebView>(R.id.config_detail_webview))
            .lastLoadDataWithBaseURL.data.contains("<p>Kami menghubungkan bisnis lokal dengan influencer.</p>"))

        spinner.setSelection(0)
        assertTrue(Screens.drawn { tabs(home) == listOf("Campaigns", "Account", "Settings") })
        assertTrue(Screens.titles(home).containsAll(listOf("Notifications", "Contact Form", "About Us")))
        assertEquals("en", AppCore.dataManager!!.localLanguage)
    }

    /** A stored language the spinner doesn't offer opens Settings on English, and the app follows it. */
    @Test
    fun languageNotOfferedShowsEnglish() {
        Fixtures.merchant()
        // "th" is stored before Home opens. The spinner does not offer it, so Settings falls back
        // to position 0 and localLanguage becomes "en".
        AppCore.changeLanguage("th")
        val home = Screens.home().get()
        Screens.settings(home)
        assertEquals(0, home.findViewById<Spinner>(R.id.fragment_settings_spinner_countries).selectedItemPosition)
        assertTrue(AppRun.waitFor { AppCore.dataManager!!.localLanguage == "en" })
    }

    /** A customer from Singapore is offered English only, and Home keeps the app in English. */
    @Test
    fun singaporeMerchantGetsEnglishOnly() {
        // With countryCode "SG" the spinner has one entry, and the "id" stored just before is
        // replaced by "en" once Home has loaded.
        Fixtures.merchant(countryCode = "SG")
        AppCore.changeLanguage("id")
        val home = Screens.home().get()
        assertTrue(AppRun.waitFor { AppCore.dataManager!!.localLanguage == "en" })
        Screens.settings(home)
        assertEquals(1, home.findViewById<Spinner>(R.id.fragment_settings_spinner_countries).adapter.count)
        assertEquals(listOf("Campaigns", "Account", "Settings"), tabs(home))
    }
}
