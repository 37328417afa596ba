/*
 * Covers what Home opens for a signed-in merchant (e-mail verification, phone verification) and
 * logging out, each starting from a plain launch with the user the fixture leaves signed in. The
 * Screens stack follows what Home starts, and waitFor polls until the expected screen, dialog, log
 * line or backend value shows. Mails and SMS codes are read back from fixture logs, and saved
 * values straight from the server through row.
 */
package io.jalvibex.proximity.session

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.hbb20.CountryCodePicker
import com.parse.ParseUser
import io.jalvibex.proximity.Fixtures
import io.jalvibex.proximity.R
import io.jalvibex.proximity.activity.EmailVerificationActivity
import io.jalvibex.proximity.activity.HomeActivity
import io.jalvibex.proximity.activity.OnBoardingActivity
import io.jalvibex.proximity.activity.PhoneNumberActivity
import io.jalvibex.proximity.activity.PhoneVerificationActivity
import io.jalvibex.proximity.core.AppCore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** E-mail and phone verification, and logging out, from Home as the app opens them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class VerifyLogoutTest {

    private val screens = Screens()

    /**
     * AppCore fields are process-wide. Clearing the customer makes the wait in phoneCodeSent see
     * the profile loaded for this test, not one left over from an earlier test.
     */
    @Before
    fun fresh() {
        AppCore.currentCustomer = null
        AppCore.translationAPI?.codeLanguage = "en"
    }

    /**
     * Destroys every screen left on the stack; unlike SessionTest, it does not log out.
     */
    @After
    fun close() = screens.close()

    /** J6: Home opens the screen while unverified; Done refuses, Resend mails again; after the link, Done closes it. */
    @Test
    fun verifyEmail() {
        // An unverified merchant makes Home open the verification screen at launch.
        val email = Fixtures.merchant(verified = false).email
        screens.launch()
        assertTrue(screens.waitFor { screens.top is EmailVerificationActivity })
        assertEquals(email, screens.top.findViewById<TextView>(R.id.verif_email_text_email).text.toString())
        // Done before the link has been followed is refused with a dialog, and the neutral button
        // dismisses it.
        screens.click(R.id.verif_email_button_done)
        assertTrue(screens.waitFor { dialogTexts().contains("Oups") })
        press(DialogInterface.BUTTON_NEUTRAL)

        // Mails are counted before Resend, so the wait below detects a new mail rather than the
        // first one.
        val sent = Fixtures.mails(email).size
        screens.click(R.id.verif_email_button_resend)
        // click settles before returning, so the confirmation dialog is checked without polling.
        assertTrue(dialogTexts().contains("Email Sent"))
        press(DialogInterface.BUTTON_NEUTRAL)
        assertTrue(screens.waitFor { Fixtures.mails(email).size > sent })
        assertEquals("verify_email", Fixtures.mails(email).last().optString("kind"))

        // Marks the address as verified on the backend. The next Done then closes the screen and
        // leaves Home with isEmailVerified set to true.
        Fixtures.verifyEmail(email)
        screens.click(R.id.verif_email_button_done)
        assertTrue(screens.waitFor { (screens.top as? HomeActivity)?.isEmailVerified == true })
    }

    /** Home, for a user whose phone is unchecked, up to the phone code screen: the phone and the code of its SMS. */
    private fun phoneCodeSent(user: ParseUser): Pair<String, String> {
        // Saving the flag as false on the server is what makes Home open the phone screens at
        // launch.
        user.put("isCheckPhone", false)
        user.save()
        screens.launch()
        // The wait also covers the customer profile, which the confirm step and the tests that
        // follow need.
        assertTrue(screens.waitFor { screens.top is PhoneNumberActivity && AppCore.currentCustomer != null })
        // Fixes the country to Indonesia, so the number is sent as +62 followed by the typed
        // digits.
        screens.top.findViewById<CountryCodePicker>(R.id.phone_number_country_picker).setCountryForNameCode("ID")
        val field = screens.top.findViewById<EditText>(R.id.phone_number_edit_text_phone)
        // Two digits are refused on the same screen with a Flashbar.
        field.setText("12")
        screens.click(R.id.phone_number_button_confirm)
        assertTrue(bar(screens.top)!!.startsWith("Number invalid"))

        // Ten digits starting with 81. For example, nanoTime % 90000000 = 12345678 gives 22345678
        // and the phone 8122345678, a fresh number on each run while nanoTime is not negative.
        val phone = "81" + (10000000 + System.nanoTime() % 90000000)
        field.setText(phone)
        assertTrue(screens.click(R.id.phone_number_button_confirm) is PhoneVerificationActivity)
        assertTrue(screens.waitFor { Fixtures.lines("sms.jsonl").any { it.optString("phone") == "+62$phone" } })
        // The code is the last four characters of the newest message sent to that number.
        return phone to Fixtures.lines("sms.jsonl").last { it.optString("phone") == "+62$phone" }.getString("message").takeLast(4)
    }

    /**
     * The boxes are looked up on the current top at each call, so after recreate they belong to
     * the new screen.
     */
    private fun codeBoxes() = listOf(R.id.verif_phone_number_edit_text_code_1, R.id.verif_phone_number_edit_text_code_2,
        R.id.verif_phone_number_edit_text_code_3, R.id.verif_phone_number_edit_text_code_4).map { screens.top.findViewById<EditText>(it) }

    /** J7: Home opens the phone screens while isCheckPhone is false; the code of the SMS sets it and the phone. */
    @Test
    fun verifyPhone() {
        val user = Fixtures.merchant()
        val (phone, code) = phoneCodeSent(user)
        // made again (a rotation), the screen keeps the code it sent and sends no other
        screens.recreate()
        val boxes = codeBoxes()
        // Each digit is raised by one, modulo ten, so every digit is wrong: "4719" becomes "5820".
        val wrong = code.map { ((it - '0' + 1) % 10).toString() }
        boxes.zip(wrong).forEach { (box, digit) -> box.setText(digit) }
        // Filling the last box checks the code with no button press. A wrong code shows a Flashbar
        // and leaves isCheckPhone false.
        assertTrue(bar(screens.top)!!.startsWith("Code Invalid"))
        assertTrue(!ParseUser.getCurrentUser().getBoolean("isCheckPhone"))

        // All boxes are emptied before the right digits go in, so no mix of old and new digits
        // forms a full four-digit code.
        boxes.forEach { it.setText("") }
        boxes.zip(code.toList()).forEach { (box, digit) -> box.setText(digit.toString()) }
        assertTrue(screens.waitFor { screens.top is HomeActivity })
        // The server now holds the flag and the full number, both on the user and on its
        // ProxyCustomers row.
        val saved = row("users/" + user.objectId)
        assertTrue(saved.getBoolean("isCheckPhone"))
        assertEquals("+62$phone", saved.getString("phone"))
        assertEquals("+62$phone", row("classes/ProxyCustomers/" + AppCore.currentCustomer!!.objectId).getString("phone"))
        // Exactly one SMS went to the number, so recreating the screen sent no second code.
        assertEquals(1, Fixtures.lines("sms.jsonl").count { it.optString("phone") == "+62$phone" })
    }

    /** J7: the right code while no customer profile is loaded: the error shows and the loading screen closes. */
    @Test
    fun verifyPhoneWithoutProfile() {
        val (_, code) = phoneCodeSent(Fixtures.merchant())
        // The profile is dropped after the code was sent, so only the confirm step sees it
        // missing.
        AppCore.currentCustomer = null
        codeBoxes().zip(code.toList()).forEach { (box, digit) -> box.setText(digit.toString()) }
        assertTrue(screens.waitFor { dialogTexts().contains("Your profile customer does not exist") })
        // The error must not leave the loading dialog fragment behind.
        assertNull((screens.top as AppCompatActivity).supportFragmentManager.findFragmentByTag("loadingDialog"))
    }

    /** J8: Settings, Logout, Cancel keeps the session; Confirm ends it and shows the onboarding, also on the next start. */
    @Test
    fun logout() {
        // The token is kept before logging out, to check afterwards that the server no longer
        // accepts it.
        val token = Fixtures.merchant().sessionToken
        val home = screens.launch() as HomeActivity
        // Selecting this bottom navigation item shows the settings fragment that holds the logout
        // button.
        home.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_notifications
        assertTrue(screens.waitFor { home.findViewById<View>(R.id.fragment_settings_button_logout)?.isShown == true })
        home.findViewById<View>(R.id.fragment_settings_button_logout).performClick()
        assertTrue(screens.waitFor { dialogTexts().contains("Logout") })
        // The negative button cancels: Home stays on top and a current user remains.
        press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(screens.top is HomeActivity && ParseUser.getCurrentUser() != null)

        home.findViewById<View>(R.id.fragment_settings_button_logout).performClick()
        assertTrue(screens.waitFor { dialog() != null })
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(screens.waitFor { screens.top is OnBoardingActivity })
        // Home itself is finishing; it does not stay beneath the tour.
        assertTrue(home.isFinishing)
        assertNull(ParseUser.getCurrentUser())
        // With the old token, row gets an error body whose code is 209 instead of the user.
        assertEquals(209, row("users/me", token).getInt("code"))
        // The stack is destroyed and the app launched again; with no user, the launch still opens
        // the tour.
        screens.close()
        assertTrue(screens.launch() is OnBoardingActivity)
    }

    /** J6/J8: Logout from the e-mail verification screen. */
    @Test
    fun logoutWhileEmailUnverified() {
        Fixtures.merchant(verified = false)
        screens.launch()
        assertTrue(screens.waitFor { screens.top is EmailVerificationActivity })
        // click settles, so the logout dialog is already showing when the positive button is
        // pressed.
        screens.click(R.id.verif_email_button_logout)
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(screens.waitFor { screens.top is OnBoardingActivity })
        assertNull(ParseUser.getCurrentUser())
    }
}
