/*
 * Unit tests for the app's non-UI helpers, each test independent of the others. The two private
 * builders make in-memory Translations rows and MultiLanguageNew tags, so ParseTranslationAPI is
 * tested without loading anything from the server. The other tests call StringUtils, DateUtils,
 * BitmapUtils, ParseMediaUtils and AppCore directly and compare fixed outputs. Some tests write
 * shared static state (AppCore fields, the default TimeZone) and reset it themselves.
 */
package io.jalvibex.proximity.core

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import io.jalvibex.proximity.AppRun
import io.jalvibex.proximity.model.Config
import io.jalvibex.proximity.model.Country
import io.jalvibex.proximity.model.MultiLanguageNew
import io.jalvibex.proximity.model.Translations
import io.jalvibex.proximity.models.Media
import io.jalvibex.proximity.utils.BitmapUtils
import io.jalvibex.proximity.utils.DateUtils
import io.jalvibex.proximity.utils.StringUtils
import io.jalvibex.proximity.utils.parse.MEDIAS
import io.jalvibex.proximity.utils.parse.ParseMediaUtils
import io.jalvibex.proximity.webservices.ParseTranslationAPI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/** The rules of the non-UI layer: translations, text and date helpers, the version check, AppCore.init. */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {

    /**
     * A null country means the row is not tied to any country.
     */
    private fun row(language: String, content: String, country: Country? = null) = Translations().also {
        it.language = language; it.content = content; it.country = country
    }

    /**
     * text and english get the same string, so one tag can be found both by tag and by display
     * text; the rows keep the order given, which the "last row of the language" case relies on.
     */
    private fun tag(tag: String, english: String, vararg rows: Translations, countrySpecific: Boolean = false) =
        MultiLanguageNew().also {
            it.tag = tag; it.text = english; it.english = english; it.isCountrySpecific = countrySpecific
            it.translate = rows.toMutableList()
        }

    @Test
    fun translationLookupsAndFallbacks() {
        // sg is the one Country instance handed to a row, so it is the only country that can
        // select "Harga SG".
        val sg = Country()
        val api = ParseTranslationAPI(listOf(
            tag("Next", "Next", row("en", "Next"), row("ID", "Berikutnya")),
            tag("Price", "Price", row("id", "Harga"), row("id", "Harga SG", sg), countrySpecific = true),
            tag("Only English", "Only English", row("en", "Only English"))))
        // Lower-case "id" is set while the rows use "ID" and "id", which tests the case-blind
        // comparison.
        api.setLanguage("id")
        // by tag, language compared without case
        assertEquals("Berikutnya", api.translate("Next", true))
        // by display text
        assertEquals("Berikutnya", api.translate("Next"))
        // country-specific: the row of that country, else English; no country set: the last row of the language
        assertEquals("Harga SG", api.translate("Price", true))
        // A different Country object matches no row of the country-specific tag, so the English
        // text comes back.
        api.country = Country()
        assertEquals("Price", api.translate("Price", true))
        api.country = sg
        assertEquals("Harga SG", api.translate("Price", true))
        // no row for the language: English; unknown tag: the input itself
        assertEquals("Only English", api.translate("Only English", true))
        assertEquals("nope", api.translate("nope", true))
        // a missing tag keeps the text the view has
        val view = TextView(ApplicationProvider.getApplicationContext())
        view.text = "Shown"
        // "missing.tag" has no entry, so the view keeps "Shown"; the next call with a known tag
        // replaces it.
        api.translateTextView(view, "missing.tag")
        assertEquals("Shown", view.text.toString())
        api.translateTextView(view, "Next")
        assertEquals("Berikutnya", view.text.toString())
    }

    @Test
    fun hashtagsMentionsPhonesAndPrices() {
        // Commas and spaces both split the input, and '#' is added only where missing: "cats, dogs
        // #pets" gives three tags.
        assertEquals(listOf("#cats", "#dogs", "#pets"), StringUtils.createArrayHashtags("cats, dogs #pets"))
        // Surrounding spaces are trimmed, and "@sari" is not given a second '@'.
        assertEquals(listOf("@kopi", "@sari"), StringUtils.createArrayMentions(" kopi, @sari "))
        assertTrue(StringUtils.createArrayHashtags(null).isEmpty())
        assertTrue(StringUtils.isPhoneValid("+6281234567890"))
        assertFalse(StringUtils.isPhoneValid("call me"))
        assertTrue(StringUtils.isEmailValid("sari@shop.example"))
        assertFalse(StringUtils.isEmailValid("sari@"))
        // 1500000 is shown as "1.5M" and 25000 as "25k"; 150, below a thousand, stays as it is.
        assertEquals("1.5M", StringUtils.getFormattedPrice(1500000f))
        assertEquals("25k", StringUtils.getFormattedPrice(25000f))
        assertEquals("150", StringUtils.getFormattedPrice(150f))
        assertTrue(StringUtils.generateNumberCode(4).matches(Regex("[0-9]{4}")))
    }

    @Test
    fun dateFormatsAndElapsedTexts() {
        val hour = 3600_000L
        val now = System.currentTimeMillis()
        assertEquals("1 month ago", DateUtils.getTimePastAsString(Date(now - 45 * 24 * hour)))
        // One extra minute keeps the span strictly past three hours despite the time between
        // taking now and formatting.
        assertEquals("3 hours ago", DateUtils.getTimePastAsString(Date(now - 3 * hour - 60_000)))
        // A date in the future falls back to "few seconds ago".
        assertEquals("few seconds ago", DateUtils.getTimePastAsString(Date(now + hour)))
        val date = DateUtils.getDate(2026, Calendar.MARCH, 9)
        assertEquals("09 / 03 / 2026", DateUtils.getDateTimeToFormat(date, "dd / MM / yyyy"))
        // 15 June 2020 to 14 June 2023 is one day short of three years, so only 2 whole years
        // count.
        assertEquals(2, DateUtils.getDiffYears(DateUtils.getDate(2020, Calendar.JUNE, 15), DateUtils.getDate(2023, Calendar.JUNE, 14)))
        // an unreadable date gives the 1901 marker, not a crash
        assertEquals(DateUtils.getDate(1901, Calendar.FEBRUARY, 1), DateUtils.retrievedTimeISO8601UTCToDate("yesterday"))
        // 400 days ahead is over one year but under two, giving "1 year left".
        assertEquals("1 year left", DateUtils.getTimeLeftAsString(Date(now + 400 * 24 * hour)))
        // ISO 8601 'Z' times are UTC whatever the device's zone
        val zone = TimeZone.getDefault()
        // Jakarta is UTC+7, so a formatter that used the device zone would print 07:00 instead of
        // 00:00.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Jakarta"))
        try {
            // 24 hours after the epoch is exactly 1970-01-02 at midnight UTC.
            assertEquals("1970-01-02T00:00:00Z", DateUtils.getTimeISO8601UTCToFormat(Date(24 * hour)))
            assertEquals(Date(24 * hour), DateUtils.retrievedTimeISO8601UTCToDate("1970-01-02T00:00:00Z"))
        } finally {
            // Restores the zone so that later tests in this JVM see the original default.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun viewScreenshotAndMissingPicture() {
        // layout gives the view a 10x10 size; (5, 5) is a pixel inside that area.
        val view = View(ApplicationProvider.getApplicationContext()).apply { setBackgroundColor(Color.RED); layout(0, 0, 10, 10) }
        assertEquals(Color.RED, BitmapUtils.takeScreenShotOfView(view).getPixel(5, 5))
        // A missing file yields null rather than an exception.
        assertNull(BitmapUtils.createPictureThumbnailFromPath("/nowhere/missing.jpg", 64))
    }

    /** A load that fails for another reason than media data not loaded yet (here no image view) is not retried. */
    @Test
    fun failedImageLoadIsNotRetried() {
        // The saved media has only a title and no file.
        val media = Media().apply { title = "logo"; save() }
        // Counts the log lines of ParseMediaUtils that start with "loadImage()", one per load
        // attempt.
        fun loads() = ShadowLog.getLogsForTag(ParseMediaUtils.TAG).count { it.msg.startsWith("loadImage()") }
        ParseMediaUtils.loadImage(View(ApplicationProvider.getApplicationContext()), null, media, MEDIAS.QUALITY.THUMB)
        // This wait is expected to time out, so its result is ignored; the 3 seconds give any
        // retry time to log.
        AppRun.waitFor(3) { loads() > 2 }
        assertEquals(1, loads())
    }

    @Test
    fun newVersionOnlyAboveBuild95() {
        // Sets a Config holding only androidVersion and asks AppCore whether a newer version is
        // available.
        fun available(version: String) = run { AppCore.config = Config().also { it.androidVersion = version }; AppCore.isNewVersionAvailable() }
        assertTrue(available("96"))
        assertFalse(available("95"))
        // A dotted version string does not count as newer than 95.
        assertFalse(available("1.9.6"))
        AppCore.config = null
        // With no config loaded, no new version is reported.
        assertFalse(AppCore.isNewVersionAvailable())
    }

    /** AppCore.init (the Application calls it) loads the reference data from the backend stand-in. */
    @Test
    fun initLoadsReferenceDataFromTheBackend() {
        // All six fields are cleared first, so the wait below passes only once init has loaded
        // each of them again.
        AppCore.config = null; AppCore.listCategories = null; AppCore.listCountries = null
        AppCore.translationAPI = null; AppCore.listFaqs = null; AppCore.listFollowersRange = null
        AppCore.init(ApplicationProvider.getApplicationContext())
        assertTrue(AppRun.waitFor {
            AppCore.config != null && AppCore.listCategories != null && AppCore.listCountries != null &&
                AppCore.translationAPI != null && AppCore.listFaqs != null && AppCore.listFollowersRange != null
        })
        // The server reports 95, the same value that newVersionOnlyAboveBuild95 treats as not
        // newer.
        assertEquals("95", AppCore.config!!.androidVersion)
        assertTrue(AppCore.listCategories!!.map { it.name }.containsAll(listOf("Fashion", "Lifestyle")))
        assertTrue(AppCore.listCountries!!.any { it.code == "ID" })
        // The loaded translations are looked up by display text after switching to Indonesian.
        assertEquals("Kampanye", AppCore.translationAPI!!.also { it.setLanguage("id") }.translate("Campaigns"))
        assertTrue(AppCore.listFaqs!!.isNotEmpty())
    }
}
