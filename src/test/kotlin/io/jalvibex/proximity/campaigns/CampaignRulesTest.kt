/*
 * Checks the creation wizard's rules one screen at a time. These include the follower estimate for
 * a public price, the order of the online options' launch checks, and the English fallback when no
 * translations are loaded. They also cover how a translated frequency is shown and stored, and how
 * blank offer text and the publish-mode country list are handled. Every test starts from
 * CreateCampaignTest.home after Fixtures.merchant and ends with ParseUser.logOut. Three of them
 * set AppCore.currentCampaign by hand so the options screen can be started without the earlier
 * wizard steps.
 */
package io.jalvibex.proximity.campaigns

import android.view.View
import android.widget.EditText
import com.parse.ParseQuery
import com.parse.ParseUser
import io.jalvibex.proximity.AppRun
import io.jalvibex.proximity.Fixtures
import io.jalvibex.proximity.R
import io.jalvibex.proximity.activity.CampaignBasicInfosActivity
import io.jalvibex.proximity.activity.CountrySelectionActivity
import io.jalvibex.proximity.activity.OfferDescriptionActivity
import io.jalvibex.proximity.activity.OptionsCampaignActivity
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.Campaign
import io.jalvibex.proximity.model.CampaignOnLocation
import io.jalvibex.proximity.model.CampaignOnline
import io.jalvibex.proximity.model.MultiLanguageNew
import io.jalvibex.proximity.model.Offer
import io.jalvibex.proximity.model.Translations
import io.jalvibex.proximity.utils.DateUtils
import io.jalvibex.proximity.webservices.ParseTranslationAPI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CampaignRulesTest {

    /** The estimate is the followers of the closest price-list value not above the price, for the format and the customer's country. */
    @Test
    fun estimatedFollowers() {
        Fixtures.merchant()
        val s = CreateCampaignTest.home()
        CreateCampaignTest.chooseType(s, R.id.double_choice_custom_dialog_button_first)
        // Types the price and returns the figure after ": " in the estimate line, or "hidden" when
        // that line is not visible.
        fun estimate(price: String): String {
            s.type(R.id.campaign_basic_infos_edit_text_public_price, price)
            val view = s.view<View>(R.id.campaign_basic_infos_text_followers_range)
            return if (view.visibility == View.VISIBLE) s.text(R.id.campaign_basic_infos_text_followers_range).substringAfter(": ") else "hidden"
        }
        assertEquals("hidden", estimate("50000")) // below Indonesia's feed list (Singapore's lower values do not count)
        // 100000 gives 1000; 499999 still falls under the step that gives 5000, since 10000 starts
        // only at 500000.
        assertEquals("1000", estimate("100000"))
        assertEquals("5000", estimate("499999"))
        assertEquals("10000", estimate("500000"))
        // Switching to story keeps the typed 500000 and reads it against the story list, where it
        // gives 5000 rather than the feed list's 10000.
        s.click(R.id.campaign_basic_infos_button_story)
        assertEquals("5000", s.text(R.id.campaign_basic_infos_text_followers_range).substringAfter(": "))
        // An empty price hides the estimate line again.
        assertEquals("hidden", estimate(""))
        ParseUser.logOut()
    }

    /** Online options: a voucher-only offer locks its link and the product choice; distance answers are checked in order. */
    @Test
    fun onlineOptionsChecks() {
        Fixtures.merchant()
        val s = CreateCampaignTest.home()
        // An online story campaign at 150000 whose offer is the voucher-only one, looked up by
        // title in Parse.
        AppCore.currentCampaign = Campaign().apply {
            isInStore = false; campainOnline = CampaignOnline(); campainInStore = CampaignOnLocation(); isStory = true; publicPrice = "150000"
            description = ParseQuery.getQuery(Offer::class.java).whereEqualTo("title", "A shopping voucher for our online store").first
        }
        assertTrue(s.start(OptionsCampaignActivity::class.java) is OptionsCampaignActivity)
        val website = s.view<EditText>(R.id.options_campaign_edit_text_website)
        // The voucher offer's own link fills the website field, and the field is disabled.
        assertEquals("https://shop.example.com", website.text.toString())
        assertFalse(website.isEnabled)
        assertEquals("The voucher code is sent after approval.", s.text(R.id.campaign_options_text_vouchers))
        s.click(R.id.options_campaign_button_products)
        // The products button only shows a dialog naming vouchers as the sole choice.
        assertTrue(s.texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("Vouchers Only"))
        ShadowDialog.getLatestDialog().dismiss()

        // Each launch press shows the first check still failing, in this order: product
        // distribution, whether to limit distance, the distance value, then the business location.
        s.click(R.id.options_campaign_button_launch_offer)
        assertTrue(s.flash().startsWith("Distribution of Product(s) Missing"))
        s.click(R.id.options_campaign_button_vouchers)
        s.click(R.id.options_campaign_button_launch_offer)
        assertTrue(s.flash().startsWith("Set a Distance limit?"))
        s.click(R.id.options_campaign_distance_button_yes)
        s.click(R.id.options_campaign_button_launch_offer)
        assertTrue(s.flash().startsWith("Set a Distance limit\nPlease set the distance"))
        // 99999999999 exceeds Int and gets the same message as an empty distance.
        s.type(R.id.options_campaign_distance_edit_text_distance_max, "99999999999") // beyond Int: refused alike
        s.click(R.id.options_campaign_button_launch_offer)
        assertTrue(s.flash().startsWith("Set a Distance limit\nPlease set the distance"))
        s.type(R.id.options_campaign_distance_edit_text_distance_max, "5")
        s.click(R.id.options_campaign_button_launch_offer)
        // A valid distance of 5 then asks for a business location, which this merchant lacks, so
        // the test answers no to the limit instead.
        assertTrue(s.flash().startsWith("Set your business location"))
        s.click(R.id.options_campaign_distance_button_no)
        s.click(R.id.options_campaign_button_launch_offer)
        // With no limit, the press opens the review sheet, and the options have been written to
        // the current campaign.
        assertNotNull(s.view<View>(R.id.bottom_sheet_campaign_button_launch_offer))
        val campaign = AppCore.currentCampaign!!
        assertEquals("https://shop.example.com", campaign.website)
        assertTrue(campaign.isSendingVoucher()!! && !campaign.distanceLimit)
        // The start date, never set here, comes out three days after today; only the calendar day
        // is compared.
        assertEquals(DateUtils.getDateTimeToFormat(DateUtils.incrementDays(Date(), 3), "yyyyMMdd"), DateUtils.getDateTimeToFormat(campaign.startDate!!, "yyyyMMdd"))
        ParseUser.logOut()
    }

    /** Without translations (they failed to load) the online options and the review sheet show their English texts. */
    @Test
    fun onlineOptionsWithoutTranslations() {
        Fixtures.merchant()
        val s = CreateCampaignTest.home()
        // Runs the block with no translation API loaded, as when translations failed to load.
        AppRun.withTranslations(null) {
            AppCore.currentCampaign = Campaign().apply {
                isInStore = false; campainOnline = CampaignOnline(); campainInStore = CampaignOnLocation(); isStory = true; publicPrice = "150000"
                description = ParseQuery.getQuery(Offer::class.java).whereEqualTo("title", "A shopping voucher for our online store").first
            }
            assertTrue(s.start(OptionsCampaignActivity::class.java) is OptionsCampaignActivity)
            s.click(R.id.options_campaign_button_vouchers)
            // The voucher explanation and, below, the sheet's content type fall back to their
            // English texts.
            assertEquals("I will provide the influencer(s) a voucher to redeem my product(s) online",
                s.text(R.id.options_campaign_text_send_vouchers_products_explanation))
            s.click(R.id.options_campaign_distance_button_no)
            s.click(R.id.options_campaign_button_launch_offer)
            assertEquals("Instagram Story", s.text(R.id.bottom_sheet_campaign_text_content_type))
        }
        ParseUser.logOut()
    }

    /** In Indonesian the frequency field shows the picked frequency translated; the campaign keeps its key. */
    @Test
    fun frequencyKeptUntranslated() {
        Fixtures.merchant()
        val s = CreateCampaignTest.home()
        // Adds an Indonesian entry for the "weekly" key to the loaded translations and switches
        // the language code to "id".
        val weekly = MultiLanguageNew().apply { text = "weekly"; translate = mutableListOf(Translations().apply { language = "id"; content = "mingguan" }) }
        AppRun.withTranslations(ParseTranslationAPI(AppCore.translationAPI!!.translations + weekly).apply { codeLanguage = "id" }) {
            AppCore.currentCampaign = Campaign().apply { isInStore = true; campainOnline = CampaignOnline(); campainInStore = CampaignOnLocation() }
            s.start(OptionsCampaignActivity::class.java)
            s.click(R.id.campaign_options_button_frequency)
            // The second row of the frequency list is the "weekly" entry, as the creation test
            // also shows.
            s.rows(R.id.options_frequency_recycler_view)[1].findViewById<View>(R.id.item_frequency_button).performClick()
            s.settle()
            // The field shows the translation, while the campaign keeps the untranslated key
            // checked below.
            assertEquals("mingguan", s.text(R.id.campaign_options_edit_text_frequency))
            s.click(R.id.options_campaign_button_review_offer) // refused (no business yet) after the options are read
            assertEquals("weekly", AppCore.currentCampaign!!.frequency)
        }
        ParseUser.logOut()
    }

    /** Blank typed offer text is not taken; the country picker in publish mode offers WorldWide first. */
    @Test
    fun offerTextAndPublishCountry() {
        Fixtures.merchant()
        val s = CreateCampaignTest.home()
        CreateCampaignTest.chooseType(s, R.id.double_choice_custom_dialog_button_second)
        assertTrue(s.click(R.id.campaign_basic_infos_button_description) is OfferDescriptionActivity)
        // Whitespace-only typed text counts as blank.
        s.type(R.id.offer_description_edit_text_manually, "   ")
        assertTrue(s.click(R.id.offer_description_button_confirm) is CampaignBasicInfosActivity)
        assertEquals("", s.text(R.id.campaign_basic_infos_edit_text_description))
        // Neither the field nor the campaign takes the blank text.
        assertNull(AppCore.currentCampaign!!.descriptionManual)

        assertTrue(s.click(R.id.campaign_basic_infos_button_country) is CountrySelectionActivity)
        // The list loads asynchronously; WorldWide plus Indonesia and Singapore make three rows.
        s.until { s.rows(R.id.country_selection_recycler_view).size == 3 }
        val rows = s.rows(R.id.country_selection_recycler_view)
        val names = rows.map { CreateCampaignTest.title(it, R.id.item_offer_description_text) }
        assertEquals("WorldWide", names[0])
        // Only WorldWide's place is fixed; the two countries may come in either order.
        assertEquals(setOf("Indonesia", "Singapore"), names.drop(1).toSet())
        rows[0].findViewById<View>(R.id.item_offer_description_button).performClick()
        assertTrue(s.settle() is CampaignBasicInfosActivity)
        assertEquals("WorldWide", s.text(R.id.campaign_basic_infos_edit_text_country))
        ParseUser.logOut()
    }
}
