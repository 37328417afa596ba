/*
 * Drives the sign-in journeys end to end under Robolectric, each starting from the launcher
 * activity on the Screens stack, which pauses, starts and destroys activities the way the platform
 * would. A test types into the top screen and clicks, then polls with Screens.waitFor until the
 * expected screen, Flashbar or dialog appears; each poll first settles the main looper and the
 * stack. Results are checked on the screens and, through row, on the backend itself. AppCore and
 * the Parse current user are process-wide, so they are reset before each test, and the stack is
 * destroyed and the user logged out after it.
 */
package io.jalvibex.proximity.session

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.parse.ParseInstallation
import com.parse.ParseUser
import io.jalvibex.proximity.Fixtures
import io.jalvibex.proximity.R
import io.jalvibex.proximity.activity.HomeActivity
import io.jalvibex.proximity.activity.LoginActivity
import io.jalvibex.proximity.activity.OnBoardingActivity
import io.jalvibex.proximity.activity.PasswordActivity
import io.jalvibex.proximity.activity.PasswordForgotActivity
import io.jalvibex.proximity.activity.RegisterActivity
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.dialog.CustomDialog
import io.jalvibex.proximity.model.Influencer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Onboarding, sign in (e-mail, then password) and password reset, from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SessionTest {

    /**
     * JUnit builds a new instance for each test, so every test starts with an empty stack.
     */
    private val screens = Screens()

    /**
     * Every test starts signed out, so the launch reaches the tour rather than Home. The safe call
     * leaves translationAPI alone while it is not loaded yet; otherwise it sets the language back
     * to English, undoing a test that switched it.
     */
    @Before
    fun loggedOut() {
        ParseUser.logOut()
        AppCore.tempEmail = null
        AppCore.translationAPI?.codeLanguage = "en"
    }

    /**
     * Destroys the stack first, then logs out, so the next test begins with no activity and no
     * current user.
     */
    @After
    fun close() {
        screens.close()
        ParseUser.logOut()
    }

    /**
     * Both helpers go through screens.top, which settles first, so they act on whatever screen the
     * last click led to. An id missing from that screen ends in a NullPointerException.
     */
    private fun text(id: Int) = screens.top.findViewById<TextView>(id).text.toString()

    private fun type(id: Int, value: String) = screens.top.findViewById<EditText>(id).setText(value)

    /** Launch, skip the tour, give [email] on the login screen. */
    private fun signIn(email: String): Activity {
        screens.launch()
        screens.click(R.id.on_boarding_button_skip)
        type(R.id.login_edit_text_email, email)
        screens.click(R.id.login_button_next)
        // Stops on either outcome: the login screen gave way to the next screen, or it stayed and
        // showed a Flashbar refusal. Without the Flashbar case, a refused e-mail would wait out
        // the full 20 seconds.
        screens.waitFor { screens.top !is LoginActivity || bar(screens.top) != null }
        return screens.top
    }

    /** J1: five pages with Next / Back / Proceed; the flag spinner changes the language, kept for the next launch. */
    @Test
    fun onboardingTourAndLanguage() {
        val tour = screens.launch() as OnBoardingActivity
        // The language steps below need AppCore.translationAPI, which may still be null after
        // launch. Waiting here keeps them from racing its load.
        assertTrue(screens.waitFor { AppCore.translationAPI != null })
        val pager = tour.findViewById<ViewPager>(R.id.on_boarding_view_pager)
        assertEquals(5, pager.adapter!!.count)
        screens.click(R.id.on_boarding_button_next)
        screens.click(R.id.on_boarding_button_next)
        tour.onBackPressed()                       // back on page 3 goes to page 2, not out
        // Two Nexts from index 0 reach index 2, and back then lands on index 1.
        assertEquals(1, pager.currentItem)
        repeat(3) { screens.click(R.id.on_boarding_button_next) }
        // Three more Nexts from index 1 reach index 4, the last of the five pages, where Next is
        // hidden.
        assertEquals(4, pager.currentItem)
        assertEquals(View.GONE, tour.findViewById<View>(R.id.on_boarding_button_next).visibility)

        // Index 1 of the flag spinner is the Indonesian entry, as the checks that follow show.
        tour.findViewById<Spinner>(R.id.on_boarding_spinner_countries).setSelection(1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))   // a frame: the spinner reports its selection
        // The Proceed label changes only once the selection has reached the app and the new texts
        // are applied, so the test polls for it instead of checking once.
        assertTrue(screens.waitFor { text(R.id.on_boarding_button_proceed) == "Lanjutkan" })
        assertTrue(texts(tour.window.decorView).containsAll(listOf("Tingkatkan Bisnis Anda", "Mulai Kampanye Anda")))
        // The choice is stored in the data manager, and the second launch below reads it back.
        assertEquals("id", AppCore.dataManager!!.localLanguage)
        assertTrue(screens.click(R.id.on_boarding_button_proceed) is LoginActivity)

        // The next start shows the tour in Indonesian, with the Indonesian flag selected
        val again = Screens()
        val next = again.launch()
        // The stored language preselects index 1 on the new tour.
        assertEquals(1, next.findViewById<Spinner>(R.id.on_boarding_spinner_countries).selectedItemPosition)
        assertEquals("Berikutnya", next.findViewById<Button>(R.id.on_boarding_button_next).text.toString())
        assertEquals("Lewati", next.findViewById<Button>(R.id.on_boarding_button_skip).text.toString())
        // English again: kept, and the next screen is in English
        next.findViewById<Spinner>(R.id.on_boarding_spinner_countries).setSelection(0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Polling shows that the switch back to English was stored before the test leaves the
        // tour.
        assertTrue(again.waitFor { AppCore.dataManager!!.localLanguage == "en" })
        assertTrue(again.click(R.id.on_boarding_button_skip) is LoginActivity)
        assertEquals("Next", again.top.findViewById<Button>(R.id.login_button_next).text.toString())
        // Closed here by hand, because @After closes only screens.
        again.close()
    }

    /** J2: a malformed e-mail is refused; an unknown one leads to the registration, a known one to the password. */
    @Test
    fun signInStepOne() {
        // The fixture merchant stays signed in after it is created (the Home tests rely on that),
        // so the test logs out to be sent through the login flow.
        val email = Fixtures.merchant().email
        ParseUser.logOut()
        // The malformed address keeps the login screen on top and shows a Flashbar.
        assertTrue(signIn("sari@shop") is LoginActivity)
        assertTrue(bar(screens.top)!!.startsWith("Format Incorrect"))

        // nanoTime makes the address new to the backend on every run. The capitals and the
        // trailing space check that the app normalises it.
        val unknown = "New.Shop${System.nanoTime()}@Shop.example "
        assertTrue(signIn(unknown) is RegisterActivity)
        val field = screens.top.findViewById<EditText>(R.id.register_edit_text_email)
        assertEquals(unknown.trim().lowercase(), field.text.toString())
        assertFalse(field.isEnabled)

        // signIn launches again, so the old stack is destroyed first; otherwise the new launch
        // would be pushed on top of the registration screen.
        screens.close()
        // The upper-cased address still finds the account, and the password screen shows the
        // address as the fixture holds it.
        assertTrue(signIn(email.uppercase()) is PasswordActivity)
        assertEquals(email, text(R.id.password_text_email))
    }

    /** J3: a wrong password is refused; the right one opens Home and registers the push channels. */
    @Test
    fun logIn() {
        val user = Fixtures.merchant()
        ParseUser.logOut()
        signIn(user.email)
        // A wrong password. If the check fails, the assertion below reports the Flashbar text as
        // its message.
        type(R.id.password_edit_text_pwd, "secret12")
        screens.click(R.id.password_button_sign_in)
        assertTrue(screens.waitFor { bar(screens.top) != null })
        assertTrue(bar(screens.top)!!, bar(screens.top)!!.startsWith("Error 101"))
        // The refused attempt leaves no current user.
        assertNull(ParseUser.getCurrentUser())

        type(R.id.password_edit_text_pwd, Fixtures.PASSWORD)
        screens.click(R.id.password_button_sign_in)
        assertTrue(screens.waitFor { screens.top is HomeActivity })
        assertEquals(user.objectId, ParseUser.getCurrentUser().objectId)
        val installation = ParseInstallation.getCurrentInstallation()
        // The server's copy of the installation is read with the master key until its channels
        // include the user's objectId. The local installation must then hold exactly the public,
        // android and user channels, in that order.
        assertTrue(screens.waitFor { row("installations/${installation.objectId}").optJSONArray("channels")?.toString()?.contains(user.objectId) == true })
        assertEquals(listOf("_public", "_android", user.objectId), installation.getList<String>("channels"))
        // Home's own checks answered (e-mail verified, Stripe customer saved) before the next test logs out
        assertTrue(screens.waitFor { (screens.top as HomeActivity).isEmailVerified && row("users/${user.objectId}").has("stripeCustomerId") })
    }

    /** J3: an account linked to an Influencer is refused and logged out. */
    @Test
    fun influencerAccountIsRefused() {
        // Builds the case directly through the Parse SDK: signUp leaves the new user current and
        // the saved Influencer is linked to it. Logging out then leaves the app to sign the user
        // in through its own screens.
        val email = Fixtures.newEmail("influencer")
        val user = ParseUser()
        user.username = email
        user.email = email
        user.setPassword(Fixtures.PASSWORD)
        user.signUp()
        val influencer = Influencer()
        influencer.firstName = "Rina"
        influencer.lastName = "Putri"
        influencer.save()
        user.put("influencer", influencer)
        user.save()
        ParseUser.logOut()

        signIn(email)
        type(R.id.password_edit_text_pwd, Fixtures.PASSWORD)
        screens.click(R.id.password_button_sign_in)
        // Polls the visible texts of the showing alert dialog until the refusal title appears.
        assertTrue(screens.waitFor { dialogTexts().contains("Influencer Account Detected") })
        // After the dialog is dismissed there must be no current user, and settling has removed
        // the finished password screen, leaving login on top.
        press(DialogInterface.BUTTON_NEUTRAL)
        assertNull(ParseUser.getCurrentUser())
        assertTrue(screens.top is LoginActivity)
    }

    /** J4: the reset mail reaches the stand-in's mail file; the dialog confirms, Done goes back. */
    @Test
    fun resetPassword() {
        val email = Fixtures.merchant().email
        ParseUser.logOut()
        signIn(email)
        // click settles before returning, so the forgot screen is already on top when it is
        // returned.
        val forgot = screens.click(R.id.password_button_forgot_password) as PasswordForgotActivity
        // The field is pre-filled with the address given on the login screen.
        assertEquals(email, text(R.id.forgot_password_edit_text_email))
        type(R.id.forgot_password_edit_text_email, "sari.at.shop.example")
        screens.click(R.id.forgot_password_button_send)
        // The malformed address is refused on the forgot screen itself, and no reset mail is
        // logged for the account.
        assertTrue(bar(forgot)!!.startsWith("Format Incorrect"))
        assertTrue(Fixtures.mails(email).none { it.optString("kind") == "password_reset" })

        type(R.id.forgot_password_edit_text_email, email)
        screens.click(R.id.forgot_password_button_send)
        // The confirmation is a CustomDialog fragment under this tag; its appearance shows the
        // request was answered.
        assertTrue(screens.waitFor { forgot.supportFragmentManager.findFragmentByTag("ContactUsDialog") != null })
        // The newest mail logged for the address must be the reset mail, with a link on the local
        // backend.
        val mail = Fixtures.mails(email).last()
        assertEquals("password_reset", mail.optString("kind"))
        assertTrue(mail.getString("link").startsWith("http://127.0.0.1:1337/parse/apps/tokotownPro/request_password_reset"))
        val confirm = forgot.supportFragmentManager.findFragmentByTag("ContactUsDialog") as CustomDialog
        assertEquals("Your password has been reset", confirm.dialog!!.findViewById<TextView>(R.id.custom_dialog_text_title).text.toString())
        // Done is clicked on the dialog's own view. 300 ms of looper time lets the dismissal and
        // the forgot screen's finish run, and top then settles back to the password screen.
        confirm.dialog!!.findViewById<Button>(R.id.custom_dialog_button_confirm).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(screens.top is PasswordActivity)
    }
}
