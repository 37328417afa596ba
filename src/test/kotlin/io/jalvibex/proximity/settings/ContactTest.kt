/*
 * Exercises the contact form reached from Settings and from the e-mail verification screen. It
 * checks the pre-filled fields, the refusals, and the ContactForm row that is saved. Screens are
 * reached by their classes and polled with AppRun.waitFor, and saved forms are counted and read
 * back through a ParseQuery on the address. The first test also recreates the form while its
 * confirmation dialog shows and checks that the dialog survives.
 */
package io.jalvibex.proximity.settings

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.parse.ParseQuery
import io.jalvibex.proximity.AppRun
import io.jalvibex.proximity.Fixtures
import io.jalvibex.proximity.R
import io.jalvibex.proximity.activity.ContactActivity
import io.jalvibex.proximity.activity.EmailVerificationActivity
import io.jalvibex.proximity.dialog.CustomDialog
import io.jalvibex.proximity.model.ContactForm
import io.jalvibex.proximity.model.Customer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ContactTest {

    /**
     * Null while no view tagged flashbar sits under the content view. Otherwise it returns every
     * text on the screen joined with "|", so a message is matched anywhere among them.
     */
    private fun flashbar(screen: Activity) = screen.findViewById<View>(android.R.id.content)
        .findViewWithTag<View>("flashbar")?.let { AppRun.texts(screen).joinToString("|") }

    /**
     * Builds a new query on each call, so count and first read the backend as it stands at that
     * moment.
     */
    private fun sent(email: String) = ParseQuery.getQuery(ContactForm::class.java).whereEqualTo("email", email)

    private fun send(screen: Activity) = screen.findViewById<Button>(R.id.contact_us_button_send).performClick()

    /** J47: Settings' contact form, pre-filled, refuses a malformed e-mail and an empty message, then saves the form with the phone. */
    @Test
    fun contactFormFromSettingsSavesTheMessage() {
        // A phone is saved on the merchant's customer before the form opens, so the form can send
        // it along.
        val user = Fixtures.merchant()
        val email = user.email
        (user.getParseObject("proxyCustomers") as Customer).apply { phone = "+628123456789" }.save()
        val home = Screens.home().get()
        Screens.row(home, "Contact Form")
        val screen = Screens.next(home, ContactActivity::class.java)
        val form = screen.get()
        val mail = form.findViewById<EditText>(R.id.contact_us_edit_text_email)
        assertTrue(AppRun.texts(form).contains("Contact us"))
        assertEquals("Sari Wijaya", form.findViewById<EditText>(R.id.contact_us_edit_text_name).text.toString())
        assertEquals(email, mail.text.toString())

        // A malformed address with a message is refused with a Flashbar naming the e-mail.
        mail.setText("sari@shop")
        form.findViewById<EditText>(R.id.contact_us_edit_text_message).setText("My campaign is not visible.")
        send(form)
        assertTrue(AppRun.waitFor { flashbar(form)?.contains("Email Missing/Incorrect") == true })
        // A good address with an empty message is refused for the message.
        mail.setText(email)
        form.findViewById<EditText>(R.id.contact_us_edit_text_message).setText("")
        send(form)
        assertTrue(AppRun.waitFor { flashbar(form)?.contains("Message Empty") == true })
        // Neither refusal saved a form.
        assertEquals(0, sent(email).count())

        form.findViewById<EditText>(R.id.contact_us_edit_text_message).setText("My campaign is not visible.")
        send(form)
        assertTrue(AppRun.waitFor { form.supportFragmentManager.findFragmentByTag("ContactUsDialog") != null })
        // The saved row holds the name, the message and the customer's phone.
        val row = sent(email).first
        assertEquals(listOf("Sari Wijaya", "My campaign is not visible.", "+628123456789"), listOf(row.name, row.message, row.phone))
        // turned while the dialog shows: the screen is made again, with the same dialog
        val again = screen.recreate().get()
        // The recreated activity's fragment manager restores the dialog under the same tag.
        val dialog = again.supportFragmentManager.findFragmentByTag("ContactUsDialog") as CustomDialog
        assertEquals("Your message has been sent", dialog.dialog!!.findViewById<TextView>(R.id.custom_dialog_text_title).text.toString())
        dialog.dialog!!.findViewById<Button>(R.id.custom_dialog_button_confirm).performClick()
        // Gives the dismissal time to run; confirming closes the form.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(again.isFinishing)
    }

    /** From the e-mail verification screen a user without a phone reaches the form; the form is saved without one. */
    @Test
    fun contactFromEmailVerificationSavesWithoutPhone() {
        // An unverified merchant, so Home opens the verification screen.
        val email = Fixtures.merchant(verified = false).email
        val home = Screens.home()
        val verify = Screens.next(home.get(), EmailVerificationActivity::class.java).get()
        verify.findViewById<Button>(R.id.verif_email_button_contact_support).performClick()
        val form = Screens.next(verify, ContactActivity::class.java).get()
        assertEquals(email, form.findViewById<EditText>(R.id.contact_us_edit_text_email).text.toString())
        form.findViewById<EditText>(R.id.contact_us_edit_text_message).setText("I did not get the mail.")
        send(form)
        assertTrue(AppRun.waitFor { form.supportFragmentManager.findFragmentByTag("ContactUsDialog") != null })
        val row = sent(email).first
        assertEquals("I did not get the mail.", row.message)
        // The form saved for this user has no phone field at all, not even an empty one.
        assertFalse(row.has("phone"))
    }
}
