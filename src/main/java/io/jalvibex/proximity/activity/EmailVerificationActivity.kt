/*
 * Keeps the user on a screen that shows their email address until a server fetch of the current
 * Parse user reports emailVerified. Every resume runs checkEmail, which refreshes the user in the
 * background and finishes the activity once the address is verified. The isButtonDoneAction flag
 * is set only by the Done button, and it decides whether an unverified or failed result appears in
 * a dialog or is ignored. The other buttons resend the verification mail, open ContactActivity, or
 * log out after a confirmation and go to OnBoardingActivity. Back navigation is disabled, so the
 * screen closes only through finish().
 */
package io.jalvibex.proximity.activity

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.parse.GetCallback
import com.parse.ParseUser
import io.jalvibex.proximity.R
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.utils.NavigationManager

class EmailVerificationActivity : SuperActivity() {
    private lateinit var textTitle: TextView
    private lateinit var textExplanation: TextView
    private lateinit var textEmail: TextView
    private lateinit var buttonConfirm: Button
    private lateinit var buttonSendAgain: Button
    private lateinit var buttonContactSupport: Button
    private lateinit var buttonLogout: Button
    /**
     * Marks that the running check was started by the Done button, so its callback should report a
     * negative outcome. A check started by a resume leaves it false and stays silent.
     */
    var isButtonDoneAction = false
    val TAG = "EmailVerifActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_email_verification)
        textTitle = findViewById(R.id.verif_email_text_title)
        textExplanation = findViewById(R.id.verif_email_text_explanation)
        textEmail = findViewById(R.id.verif_email_text_email)
        buttonConfirm = findViewById(R.id.verif_email_button_done)
        buttonSendAgain = findViewById(R.id.verif_email_button_resend)
        buttonContactSupport = findViewById(R.id.verif_email_button_contact_support)
        buttonLogout = findViewById(R.id.verif_email_button_logout)
        // setupInfos runs last and may call finish(). The views and listeners are still set up
        // first, because the activity finishes only after onCreate returns.
        setupMultiLanguage()
        setupListeners()
        setupInfos()

    }

    override fun onPostResume() {
        super.onPostResume()
        checkEmail()
    }

    fun setupMultiLanguage(){
        Log.d(TAG, "setupMultiLanguage()")
        // Without a translation API, the texts from the layout stay unchanged.
        if (AppCore.translationAPI != null) {
            AppCore.translationAPI!!.translateButton(buttonConfirm)
            AppCore.translationAPI!!.translateButton(buttonSendAgain)
            AppCore.translationAPI!!.translateButton(buttonContactSupport)
            AppCore.translationAPI!!.translateTextView(textTitle)
            AppCore.translationAPI!!.translateTextView(textExplanation)
        }
    }

    fun setupListeners(){
        Log.d(TAG, "setupListeners()")
        buttonConfirm.setOnClickListener(OnButtonOKDoneClickListener())
        buttonSendAgain.setOnClickListener(OnButtonResendEmailClickListener())
        buttonContactSupport.setOnClickListener(OnButtonContactSupportClickListener())
        buttonLogout.setOnClickListener(OnButtonLogoutClickListener())
    }

    fun setupInfos(){
        Log.d(TAG, "setupInfos()")
        // With no logged-in user there is no address to verify, so the screen closes at once.
        if (ParseUser.getCurrentUser() != null) {
            textEmail.setText(ParseUser.getCurrentUser().getEmail())
        }
        else {
            finish()
        }
    }


    fun checkEmail(){
        Log.d(TAG, "checkEmail()")
        if (ParseUser.getCurrentUser() != null) {
            showLoadingScreen()
            // The loading screen covers the wait, and the callback hides it before it looks at the
            // result.
            ParseUser.getCurrentUser().fetchInBackground(GetCallback<ParseUser> { user, error ->
                hideLoadingScreen()
                if (error == null) {
                    // The flag is read from the freshly fetched user. A verification done
                    // elsewhere, for example in a browser, shows up when the user returns to the
                    // app.
                    if (user.getBoolean("emailVerified")) {
                        finish()
                    }
                    else if (isButtonDoneAction) {
                        // The flag is reset before the dialog, so a later resume-driven check
                        // stays silent.
                        isButtonDoneAction = false
                        NavigationManager().showError(this,  "Oups", "It seems that you did not verified your email address yet. Please try again or contact the support if you need any help!")
                    }
                } else if (isButtonDoneAction) {
                    // For a fetch failure, the dialog uses the error code and message. A null
                    // message is replaced by a fixed fallback.
                    isButtonDoneAction = false
                    NavigationManager().showError(this, "Error ${error.code}", error.localizedMessage ?: "unknown error")
                }
            })
        }
    }

    fun sendEmailAgain(){
        Log.d(TAG, "sendEmailAgain()")
        // The confirmation dialog appears as soon as this call returns. It does not wait for any
        // result from the call.
        AppCore.sendEmailVerification()
        NavigationManager().showError(this, "Email Sent", "A new email has been sent to you! Please follow the verification process and check your spam box if you can't see it.")
    }

    fun launchSupport(){
        Log.d(TAG, "launchSupport()")
        NavigationManager().launchActivity(this, ContactActivity::class.java)
    }

    fun logout(){
        Log.d(TAG, "logout()")
        // Confirm starts the logout and Cancel passes a null listener. The loading screen is shown
        // before the asynchronous call and hidden again when it fails.
        NavigationManager().showError(this, "Logout", "You are about to logout from your current account, would you like to continue?", "Confirm", DialogInterface.OnClickListener {
                dialog, which -> showLoadingScreen()
            AppCore.logout {
                success ->
                if (success) {
                    NavigationManager().launchActivity(this, OnBoardingActivity::class.java)
                    // Finishing removes this screen, so back navigation from onboarding does not
                    // return here.
                    finish()
                }
                else {
                    hideLoadingScreen()
                    NavigationManager().showError(this, "Error", "Something went wrong when trying to log you out. Please try again later.")
                }
            }
        }, "Cancel", null)
    }

    // Back navigation is blocked on this screen
    override fun onBackPressed() {}

    inner class OnButtonResendEmailClickListener : View.OnClickListener {
        override fun onClick(v: View) {   sendEmailAgain()  }
    }

    inner class OnButtonOKDoneClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            // The flag is set before checkEmail so that the asynchronous callback reports the
            // outcome.
            isButtonDoneAction = true
            checkEmail()
        }
    }

    inner class OnButtonContactSupportClickListener : View.OnClickListener {
        override fun onClick(v: View) {  launchSupport()  }
    }

    inner class OnButtonLogoutClickListener : View.OnClickListener {
        override fun onClick(v: View) {  logout()  }
    }



}
