/*
 * Lets the user send a message to the support team, prefilling name and email from
 * AppCore.currentCustomer when one is set. The send button runs checkFields and then
 * sendMessageSupport, which saves a ContactForm through Parse in the background. A successful save
 * opens a CustomDialog whose button click returns to the previous screen after a short delay, and
 * a failed save shows the Parse error code and message. The static texts and hints go through
 * AppCore.translationAPI, and this step is skipped when that API is null.
 */
package io.jalvibex.proximity.activity

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.parse.ParseException
import io.jalvibex.proximity.R
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.dialog.CustomDialog
import io.jalvibex.proximity.model.ContactForm
import io.jalvibex.proximity.model.Customer
import io.jalvibex.proximity.utils.NavigationManager
import io.jalvibex.proximity.utils.SnackBarManager
import io.jalvibex.proximity.utils.StringUtils

class ContactActivity : SuperActivity(), CustomDialog.OnCustomDialogInteractionListener {

    val TAG = "ContactActivity"

    private lateinit var textTitle: TextView
    private lateinit var editTextEmail: EditText
    private lateinit var editTextName: EditText
    private lateinit var editTextMessage: EditText
    private lateinit var buttonSendMessage: Button

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact)
        addBackNavigationButton(null)

        textTitle =  findViewById(R.id.contact_us_text_title)

        editTextName = findViewById(R.id.contact_us_edit_text_name)
        editTextEmail = findViewById(R.id.contact_us_edit_text_email)
        editTextMessage = findViewById(R.id.contact_us_edit_text_message)

        buttonSendMessage = findViewById(R.id.contact_us_button_send)

        // With no current customer the name and email fields keep whatever the layout gives them.
        val customer: Customer? = AppCore.currentCustomer

        if (customer != null) {

            // The name joins the given and family names with a space when both are present. For
            // example, "Ana" and "Lee" give "Ana Lee", a family name alone gives "Lee", and
            // neither gives "".
            val name: String?
            val mail: String?

            if (customer.name.isNullOrEmpty()) {
                name = if (customer.familyName.isNullOrEmpty()) "" else customer.familyName
            } else {
                name = if (customer.familyName.isNullOrEmpty()) customer.name else customer.name + " " + customer.familyName
            }

            // A null or empty email becomes "", so the field always receives a non-null string.
            mail = if (customer.email.isNullOrEmpty()) "" else customer.email

            editTextEmail.setText(mail)
            editTextName.setText(name)
        }

        buttonSendMessage.setOnClickListener(OnButtonSendMessageClickListener())

        // This runs last because it needs every view bound above.
        setupMultiLanguage()
    }

    fun setupMultiLanguage()
    {
        AppCore.translationAPI?.translateTextView(textTitle, getString(R.string.contact_text_title))
        AppCore.translationAPI?.translateEditTextHint(editTextEmail, getString(R.string.contact_hint_email))
        AppCore.translationAPI?.translateEditTextHint(editTextName, getString(R.string.contact_hint_name))
        AppCore.translationAPI?.translateEditTextHint(editTextMessage, getString(R.string.contact_hint_message))
        AppCore.translationAPI?.translateButton(buttonSendMessage, getString(R.string.contact_button_send))
    }

    inner class OnButtonSendMessageClickListener : View.OnClickListener {

        override fun onClick(view: View?) {

            if (checkFields()) {
                sendMessageSupport()
            }
        }
    }

    /**
     * The checks run in order (name, email, message) and stop at the first failure, so only one
     * snackbar appears at a time. Name and message are only tested for emptiness, so text made of
     * spaces passes.
     */
    fun checkFields(): Boolean {

        if (editTextName.text.isNullOrEmpty()) {

            SnackBarManager().showErrorTop(this, "Name Missing", "Please enter a valid name.")
            return false
        }

        if (editTextEmail.text.isNullOrEmpty() || !StringUtils.isEmailValid(editTextEmail.text.toString())) {

            SnackBarManager().showErrorTop(this, "Email Missing/Incorrect", "Please enter a valid email address.")
            return false
        }

        if (editTextMessage.text.isNullOrEmpty()) {
            SnackBarManager().showErrorTop(this, "Message Empty", "You cannot send an empty message to our team.")
            return false
        }

        return true
    }

    /**
     * The form takes the field text as typed. The phone is copied from the current customer only
     * when that customer has a non-empty phone, and otherwise stays unset.
     */
    fun sendMessageSupport() {

        val contactForm = ContactForm()

        contactForm.name = editTextName.text.toString()
        contactForm.email = editTextEmail.text.toString()
        contactForm.message = editTextMessage.text.toString()

        AppCore.currentCustomer?.let { customer: Customer ->

            if (!customer.phone.isNullOrEmpty()) {
                contactForm.phone = customer.phone
            }
        }

        // The callback runs once the background save finishes, and a null exception means the
        // object was saved.
        contactForm.saveInBackground { e: ParseException? ->

            if (e == null) {
                showPopupConfirm()
            } else {
                Log.d(TAG, "sendMessageSupport() :: error " + e.code + " = " + e.localizedMessage)
                showError(e)
            }
        }
    }

    fun showPopupConfirm()
    {
        val customDialog = CustomDialog(
            "Your message has been sent",
            null,
            "Our team will answer you as soon as possible",
            "popup.description.contactus",
            "Done",
            null,
            R.drawable.ic_near_me_24dp
        )

        customDialog.show(supportFragmentManager, "ContactUsDialog")
    }

    fun showError(error: ParseException) {
        // The text "unkwown" stands in when the exception has no localized message.
        NavigationManager().showError(this,"Parse Error " + error.code, error.localizedMessage ?: "unkwown")
    }

    /**
     * CustomDialog calls this when its button is tapped. The 250 ms delay postpones the back
     * navigation instead of running it inside the click.
     */
    override fun buttonActionCustomDialogDidClick() {

        Log.d(TAG, "buttonActionCustomDialogDidClick() :: button custom dialog clicked")

        Handler().postDelayed({
            onBackPressed();
        }, 250)
    }
}
