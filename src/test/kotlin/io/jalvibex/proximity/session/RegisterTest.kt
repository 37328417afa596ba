/*
 * Walks the sign-up of a new merchant through the real screens: onboarding is skipped, an e-mail
 * is entered, and the register form is filled. Screens tracks the started activities, and its top
 * one is where type() and click() act. AppCore's static fields are cleared before each test,
 * because they live for the whole process. Backend rows are then read over REST to check the user,
 * its Customer, the Stripe record, the public role, the installation channels and the mail. Each
 * JUnit test gets a new instance, so every test registers its own e-mail.
 */
package io.jalvibex.proximity.session

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.parse.ParseInstallation
import com.parse.ParseUser
import io.jalvibex.proximity.AppRun
import io.jalvibex.proximity.Fixtures
import io.jalvibex.proximity.R
import io.jalvibex.proximity.activity.ConfigDetailActivity
import io.jalvibex.proximity.activity.CountrySelectionActivity
import io.jalvibex.proximity.activity.EmailVerificationActivity
import io.jalvibex.proximity.activity.HomeActivity
import io.jalvibex.proximity.activity.RegisterActivity
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.ReferralCode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Registering a merchant from the app's start: the form, the country list, the terms page, referral codes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RegisterTest {

    private val screens = Screens()
    /**
     * Made per instance, so each test signs up a different address.
     */
    private val email = Fixtures.newEmail("shop")

    /**
     * Resets the process-wide AppCore state a previous test may have left, and sets English so the
     * dialog and bar texts asserted here match.
     */
    @Before
    fun loggedOut() {
        ParseUser.logOut()
        AppCore.tempEmail = null
        AppCore.tempCountry = null
        AppCore.currentStore = null
        AppCore.currentCustomer = null
        AppCore.registeredReferral = null
        AppCore.translationAPI?.codeLanguage = "en"
    }

    @After
    fun close() {
        // Closes the screens before logging out.
        screens.close()
        ParseUser.logOut()
    }

    /**
     * Acts on the current top activity, so the view id must belong to the screen showing now.
     */
    private fun type(id: Int, value: String) = screens.top.findViewById<EditText>(id).setText(value)

    /** The form for a new e-mail, filled but for the postal code, Indonesia picked from the country list. */
    private fun form(): RegisterActivity {
        screens.launch()
        screens.click(R.id.on_boarding_button_skip)
        type(R.id.login_edit_text_email, email)
        screens.click(R.id.login_button_next)
        // Also waits for the country list, which the country picker below needs.
        assertTrue(screens.waitFor { screens.top is RegisterActivity && AppCore.listCountries != null })
        type(R.id.register_edit_text_name, "Budi")
        type(R.id.register_edit_text_family_name, "Santoso")
        type(R.id.register_edit_text_business_name, "Toko Budi")
        type(R.id.register_edit_text_password, "rahasia123")
        type(R.id.register_edit_text_business_address, "Jl. Sudirman 1")
        type(R.id.register_edit_text_business_city, "Jakarta")
        type(R.id.register_edit_text_phone_number, "81234567890")

        assertTrue(screens.click(R.id.register_button_country) is CountrySelectionActivity)
        val list = screens.top.findViewById<RecyclerView>(R.id.country_selection_recycler_view)
        // Without a measure and layout pass the RecyclerView has no children. 720x1280 px is the
        // configured 360x640 dp at xhdpi's 2x density.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 1280)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        val names = rows.map { it.findViewById<TextView>(R.id.item_offer_description_text).text.toString() }
        assertTrue(names.toString(), names.containsAll(listOf("Indonesia", "Singapore")))
        // Picking a row returns to the form, which becomes top again.
        rows[names.indexOf("Indonesia")].findViewById<Button>(R.id.item_offer_description_button).performClick()
        val form = screens.top as RegisterActivity
        assertEquals("Indonesia", form.findViewById<EditText>(R.id.register_edit_text_country).text.toString())
        return form
    }

    /** Home, with the e-mail verification it opens for the new account, once their checks have answered; the user's id. */
    private fun home(): String {
        // Waits until Home is in the stack with the verification screen over it and its loading
        // dialog closed.
        assertTrue(screens.waitFor { screens.activities.any { it is HomeActivity } && screens.top is EmailVerificationActivity &&
            (screens.top as AppCompatActivity).supportFragmentManager.findFragmentByTag("loadingDialog") == null })
        val id = ParseUser.getCurrentUser().objectId
        // The user row only gets stripeCustomerId once that set-up has finished.
        assertTrue(screens.waitFor { row("users/$id").has("stripeCustomerId") })
        return id
    }

    /**
     * The wait's result is not checked; callers assert the dialog texts that follow.
     */
    private fun signUpWith(code: String) {
        type(R.id.register_edit_text_referral_code, code)
        screens.click(R.id.register_button_sign_up)
        screens.waitFor { dialog() != null }
    }

    private fun ok() = press(DialogInterface.BUTTON_NEUTRAL)

    /** J5: a missing field is refused, the terms page opens, referral codes are answered; then user, Customer, Stripe id, role, push channels, mail, Home. */
    @Test
    fun registerMerchant() {
        val form = form()
        // The postal code was left empty by form(), so this attempt is refused.
        screens.click(R.id.register_button_sign_up)
        assertTrue(bar(form)!!.startsWith("Postal Code Missing"))
        type(R.id.register_edit_text_business_postal_code, "10220")

        assertTrue(screens.click(R.id.register_button_terms_conditions) is ConfigDetailActivity)
        assertEquals("Terms & Conditions", (screens.top.findViewById<TextView>(R.id.nav_top_bar_text_title)).text.toString())
        // The terms page is loaded as HTML data, read back from the WebView shadow.
        val page = shadowOf(screens.top.findViewById<android.webkit.WebView>(R.id.config_detail_webview)).lastLoadDataWithBaseURL.data
        assertTrue(page, page.contains("Terms and conditions of the merchant service."))
        // Back to the form to keep filling it.
        screens.top.onBackPressed()

        signUpWith("NOPE42")
        assertTrue(dialogTexts().contains("Sorry, the voucher code you have entered is not valid."))
        ok()
        signUpWith("USED30")
        assertTrue(dialogTexts().contains("Sorry, the voucher code you have entered has already been redeemed."))
        ok()
        // Two refused codes create no account.
        assertTrue(ParseUser.getCurrentUser() == null)
        // the offer of FREE30 shows in English while the translations are not loaded
        AppRun.withTranslations(null) { signUpWith("FREE30") }
        assertTrue(dialogTexts().toString(), dialogTexts().any { it.startsWith("Congratulations! You have unlocked 30 ") })
        ok()

        val id = home()
        val user = row("users/$id")
        assertEquals(email, user.getString("username"))
        // The Indonesian prefix is added to the typed number: "81234567890" becomes
        // "+6281234567890".
        assertEquals("+6281234567890", user.getString("phone"))
        assertFalse(user.getBoolean("isCheckPhone"))
        assertEquals("Budi Santoso", user.getString("fullname"))
        assertEquals(user.getString("stripeCustomerId"), user.getString("customerToken"))
        // Finds the Stripe record whose stripeId is the user's stripeCustomerId.
        val stripe = row("classes/StandInStripeObject?" + where("""{"stripeId":"${user.getString("stripeCustomerId")}"}""")).getJSONArray("results").getJSONObject(0)
        assertEquals("Toko Budi", stripe.getJSONObject("data").getString("name"))
        assertEquals("ID", stripe.getJSONObject("data").getJSONObject("address").getString("country"))

        // include=country expands the pointer, so its code can be read.
        val customer = row("classes/ProxyCustomers/" + user.getJSONObject("proxyCustomers").getString("objectId") + "?include=country")
        // The field list and the expected values are in the same order; the country code is
        // appended last.
        assertEquals(listOf("Budi", "Santoso", "Toko Budi", email, "Jl. Sudirman 1", "Jakarta", "10220", "FREE30", "+6281234567890", "ID"),
            listOf("name", "familyName", "businessName", "email", "registeredAddress", "registeredCity", "registeredPostalCode", "referralID", "phone")
                .map { customer.getString(it) } + customer.getJSONObject("country").getString("code"))
        assertTrue(customer.getBoolean("isProduction"))

        val role = row("roles?" + where("""{"name":"public"}""")).getJSONArray("results").getJSONObject(0).getString("objectId")
        // Finds this user among the users related to the public role; exactly one result means
        // membership. ${'$'} writes a literal $ in the raw string.
        val members = row("users?" + where("""{"objectId":"$id","${'$'}relatedTo":{"object":{"__type":"Pointer","className":"_Role","objectId":"$role"},"key":"users"}}"""))
        assertEquals(1, members.getJSONArray("results").length())
        val installation = "installations/" + ParseInstallation.getCurrentInstallation().objectId
        // The channels are read as one string and checked by contains, so their order does not
        // matter.
        assertTrue(screens.waitFor { row(installation).getJSONArray("channels").toString().let { it.contains("_public") && it.contains("_android") && it.contains(id) } })
        assertTrue(Fixtures.mails(email).any { it.optString("kind") == "verify_email" })
    }

    /** J5: a code with a special text shows it, is kept, and is given to the new Customer. */
    @Test
    fun specialReferralCodeGoesToTheNewCustomer() {
        // nanoTime keeps the code unique across runs.
        val code = ReferralCode()
        code.code = "VIP" + System.nanoTime()
        code.offerBy = "test"
        code.specialText = "Welcome! Your first campaign review is on us."
        code.save()
        form()
        type(R.id.register_edit_text_business_postal_code, "10220")
        signUpWith(code.code!!)
        assertTrue(dialogTexts().contains("Welcome! Your first campaign review is on us."))
        // The code is held in AppCore once the dialog shows, before the account exists.
        assertEquals(code.objectId, AppCore.registeredReferral!!.objectId)
        ok()
        val customer = row("users/" + home()).getJSONObject("proxyCustomers").getString("objectId")
        // The code row gets the new Customer only after sign-up, so it is polled.
        assertTrue(screens.waitFor { row("classes/ProxyReferralCode/" + code.objectId).optJSONObject("customer")?.getString("objectId") == customer })
    }
}
