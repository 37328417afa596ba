/*
 * Lets the user ask Parse to send a password-reset email. onCreate binds the views, pre-fills the
 * email field from AppCore.tempEmail and wires the send button. A tap checks the email format
 * first, and only a valid address reaches resetPassword. That call shows a loading screen while
 * Parse works in the background, then shows either an error snackbar or a confirmation dialog.
 * When that dialog's action button is tapped, this activity is notified through the listener
 * interface and goes back a moment later.
 */
package io.jalvibex.proximity.activity

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.parse.ParseUser
import com.parse.RequestPasswordResetCallback
import io.jalvibex.proximity.R
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.dialog.CustomDialog
import io.jalvibex.proximity.utils.SnackBarManager
import io.jalvibex.proximity.utils.StringUtils

class PasswordForgotActivity : SuperActivity(), CustomDialog.OnCustomDialogInteractionListener
{
    val TAG : String = "PasswordForgot"

    private lateinit var textTitleScreen : TextView
    private lateinit var textExplanation : TextView
    private lateinit var editTextEmail : EditText
    private lateinit var buttonSendEmail : Button

    override fun onCreate(savedInstanceState : Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_forgot)
        addBackNavigationButton(null)

        textTitleScreen = findViewById(R.id.forgot_password_text_title)
        textExplanation = findViewById(R.id.forgot_password_text_explanation)
        editTextEmail = findViewById(R.id.forgot_password_edit_text_email)
        buttonSendEmail = findViewById(R.id.forgot_password_button_send)

        // The field is filled only when a temporary email is set, otherwise it stays blank for the
        // user to type.
        if (AppCore.tempEmail != null)
        {
            editTextEmail.setText(AppCore.tempEmail)
        }
        
        buttonSendEmail.setOnClickListener(OnButtonSendEmailClickListener())

        // Makes sure that all the texts are translated into the user language.
        setupMultiLanguage()
    }
    
    fun setupMultiLanguage()
    {
        // When no translation API is set, the texts from the layout stay as they are. Each call
        // passes the string resource as the source text for its view.
        if (AppCore.translationAPI != null)
        {
            AppCore.translationAPI!!.translateTextView(textTitleScreen, getString(R.string.forgot_text_welcome))
            AppCore.translationAPI!!.translateTextView(textExplanation, getString(R.string.forgot_text_explanation))
            AppCore.translationAPI!!.translateEditTextHint(editTextEmail, getString(R.string.forgot_hint_email))
            AppCore.translationAPI!!.translateButton(buttonSendEmail, getString(R.string.forgot_button_send))
        }
    }

    inner class OnButtonSendEmailClickListener : View.OnClickListener
    {
        override fun onClick(view : View)
        {
            checkIfEmailValid()
        }
    }

    fun checkIfEmailValid()
    {
        // The field is read again in the next line, so the address sent to Parse is the same one
        // just checked.
        if (StringUtils.isEmailValid(editTextEmail.text.toString()))
        {
            resetPassword(editTextEmail.text.toString())
        }
        else
        {
            SnackBarManager().showErrorTop(this@PasswordForgotActivity, "Format Incorrect", "Please enter a valid email address.")
        }
    }
    
    fun showPopupConfirm()
    {
        val customDialog = CustomDialog("Your password has been reset", null, "You'll shortly receive an email with a code to setup your new password.", null, "Done", null, R.drawable.ic_lock_24dp)
        customDialog.show(supportFragmentManager, "ContactUsDialog")
    }
    
    fun resetPassword(email : String)
    {
        // The loading screen is hidden at the start of the callback, before either branch runs, so
        // it goes away on success and on failure alike.
        showLoadingScreen()
        ParseUser.requestPasswordResetInBackground(email, RequestPasswordResetCallback { e ->
            
            hideLoadingScreen()
            
            // A null exception means Parse accepted the request. Otherwise its code is put in the
            // snackbar title, for example "Error 205".
            if (e != null)
            {
                SnackBarManager().showErrorTop(this@PasswordForgotActivity, "Error ${e.code}", e.localizedMessage)
            }
            else
            {
                showPopupConfirm()
            }
        })
    }
    
    // Called by CustomDialog when its action button ("Done") is pressed. The Handler is created on
    // the calling thread's looper, and onBackPressed runs 250 ms later, closing this screen.
    override fun buttonActionCustomDialogDidClick()
    {
        Log.d(TAG, "buttonActionCustomDialogDidClick() :: button custom dialog clicked")
        Handler().postDelayed({
            onBackPressed()
        }, 250)
    }
}
