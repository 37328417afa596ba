/*
 * Collects an email address, checks its format, and asks the server whether a user with that email
 * exists and has a password, then opens the password or the registration screen. onCreate binds
 * the views, attaches the Next listener and applies translations. A tap runs checkExistingEmail,
 * which disables the button and hands the normalized email to launchUserSearchWithEmail, whose
 * callback stores it in AppCore.tempEmail before navigating. onPostResume re-enables the button,
 * honours the shared AppCore.goToRegister flag, and closes this screen once a Parse user is logged
 * in.
 */
package io.jalvibex.proximity.activity

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.parse.ParseUser
import io.jalvibex.proximity.R
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.utils.NavigationManager
import io.jalvibex.proximity.utils.SnackBarManager
import io.jalvibex.proximity.utils.StringUtils
import io.jalvibex.proximity.webservices.ParseAPI

class LoginActivity : SuperActivity() {

    val TAG: String = "LoginActivity"

    private lateinit var textScreenTitle: TextView
    private lateinit var textScreenInfos: TextView
    private lateinit var buttonNext: Button
    private lateinit var editTextEmail: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        textScreenTitle = findViewById(R.id.login_text_pres)
        textScreenInfos = findViewById(R.id.login_text_sub_pres)
        buttonNext = findViewById(R.id.login_button_next)
        editTextEmail = findViewById(R.id.login_edit_text_email)

        buttonNext.setOnClickListener(OnButtonNextClickListener())

        setupMultiLanguage()
    }

    /**
     * Translation runs only when AppCore.translationAPI is set; otherwise the four views are left
     * unchanged.
     */
    fun setupMultiLanguage(){
        if (AppCore.translationAPI != null) {
            AppCore.translationAPI!!.translateTextView(textScreenTitle, getString(R.string.login_text_title))
            AppCore.translationAPI!!.translateTextView(textScreenInfos, getString(R.string.login_text_infos))
            AppCore.translationAPI!!.translateEditTextHint(editTextEmail, getString(R.string.login_hint_email))
            AppCore.translationAPI!!.translateButton(buttonNext, getString(R.string.login_button_next))
        }
    }

    override fun onPostResume() {
        super.onPostResume()

        // A successful search leaves the button disabled while the next screen is shown, so it is
        // re-enabled on every return here.
        this.buttonNext.isEnabled = true

        // The flag is cleared before launching so that the next resume does not open
        // RegisterActivity a second time.
        if (AppCore.goToRegister) {
            AppCore.goToRegister = false
            this.launchRegisterActivity()
        }

        // Once a Parse session exists, for example after logging in on a later screen, this screen
        // is closed on return.
        if (ParseUser.getCurrentUser() != null) {
            this.finish()
        }
    }

    fun checkExistingEmail() {
        val emailText = editTextEmail.text

        if (emailText.isNullOrEmpty()) {
            SnackBarManager().showErrorTop(this, "Email Empty", "Please enter a valid email address.")
        } else {
            buttonNext.isEnabled = false

            val trimmedEmailText = editTextEmail.text.toString().trim().lowercase()
            if (StringUtils.isEmailValid(trimmedEmailText)) {
                launchUserSearchWithEmail(editTextEmail.text.toString().trim().lowercase())
            } else {
                this.buttonNext.isEnabled = true
                SnackBarManager().showErrorTop(this, "Format Incorrect", "Please enter a valid email address.")
            }
        }
    }

    /**
     * The loading screen stays up until the callback. On success, hasPassword chooses between
     * PasswordActivity and RegisterActivity, and AppCore.tempEmail is set only in that case. On
     * failure, an error is shown and the button is re-enabled for a retry.
     */
    fun launchUserSearchWithEmail(email: String) {
        this.showLoadingScreen()
        ParseAPI.findUserWithEmail(email) { success, hasPassword ->
            this.hideLoadingScreen()
            if (success) {
                AppCore.tempEmail = email
                if (hasPassword) {
                    this.launchPasswordActivity()
                } else {
                    this.launchRegisterActivity()
                }
            } else {
                SnackBarManager().showErrorTop(this, "Error Server", "Sorry an error occured while trying to connect with the server. Please try again later.")
                this.buttonNext.isEnabled = true
            }
        }
    }

    fun launchPasswordActivity() {
        val navigationManager = NavigationManager()
        navigationManager.launchActivity(this, PasswordActivity::class.java)
    }

    fun launchRegisterActivity() {
        val navigationManager = NavigationManager()
        navigationManager.launchActivity(this, RegisterActivity::class.java)
    }

    inner class OnButtonNextClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            checkExistingEmail()
        }
    }
}
