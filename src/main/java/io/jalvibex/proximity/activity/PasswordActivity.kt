/*
 * Signs a user in with Parse, using the email held in AppCore.tempEmail and a typed password, then
 * sends them to the home screen or shows an error. Each button gets its own inner listener class.
 * Sign-in runs checkLogin, which shows a loading screen, calls ParseUser.logInInBackground and
 * hides the loading screen in the callback before branching. A user whose "influencer" field holds
 * an Influencer is shown an error and logged out again. Any other user has push info saved and
 * goes to the home screen. The sign-up button sets AppCore.goToRegister and returns to the
 * previous screen.
 */
package io.jalvibex.proximity.activity

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.parse.LogInCallback
import com.parse.ParseUser
import io.jalvibex.proximity.R
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.Influencer
import io.jalvibex.proximity.utils.NavigationManager
import io.jalvibex.proximity.utils.SnackBarManager

class PasswordActivity : SuperActivity() {

    private lateinit var editTextPassword: EditText
    private lateinit var buttonSignIn: Button
    private lateinit var buttonPasswordForgot: Button
    private lateinit var buttonNewAccount: Button
    private lateinit var layoutSignUp: LinearLayout
    private lateinit var textWelcome: TextView
    private lateinit var textEmail: TextView


    val TAG: String = "PasswordActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password)

        addBackNavigationButton("#FFFFFF")

        // Views
        textWelcome = findViewById(R.id.password_text_title)
        textEmail = findViewById(R.id.password_text_email)

        buttonSignIn = findViewById(R.id.password_button_sign_in)
        editTextPassword = findViewById(R.id.password_edit_text_pwd)
        buttonPasswordForgot = findViewById(R.id.password_button_forgot_password)
        buttonNewAccount = findViewById(R.id.password_button_sign_up)
        layoutSignUp = findViewById(R.id.password_layout_sign_up)
        // The sign-up layout starts hidden, and nothing in this class makes it visible again.
        layoutSignUp.visibility = View.GONE

        // When tempEmail is null the text view keeps its layout text, and checkLogin still sends
        // that text as the login name.
        if (AppCore.tempEmail != null) {
            textEmail.setText(AppCore.tempEmail)
        }

        // Listeners
        buttonSignIn.setOnClickListener(OnButtonSignInClickListener())
        buttonPasswordForgot.setOnClickListener(OnButtonForgotPasswordClickListener())
        buttonNewAccount.setOnClickListener(OnButtonSignUpClickListener())

        setupMultiLanguage()
    }


    fun setupMultiLanguage() {
        if (AppCore.translationAPI != null) {
            AppCore.translationAPI?.translateTextView(textWelcome, getString(R.string.password_text_welcome))
            AppCore.translationAPI?.translateButton(buttonSignIn, getString(R.string.password_button_next))
            AppCore.translationAPI?.translateEditTextHint(editTextPassword, getString(R.string.password_hint_pwd))
            AppCore.translationAPI?.translateButton(buttonPasswordForgot, getString(R.string.password_button_forgot))
        }
    }


    fun checkLogin() {
        Log.d(TAG, "checkLogin()")
        // The empty check happens before any network call, so a blank password never reaches
        // Parse.
        if (editTextPassword.text == null || editTextPassword.text!!.isEmpty()) {
            val snack = SnackBarManager()
            snack.showErrorTop(this, "Password Empty", "Please enter a valid password.")
        } else {
            showLoadingScreen()
            // The login name is read from the read-only email label, not from an input field.
            ParseUser.logInInBackground(textEmail.text.toString(), editTextPassword.text.toString(),
            LogInCallback { user, e ->
                hideLoadingScreen()
                // The Parse error is checked first, then a null user, and only then the influencer
                // check.
                if (e != null) {
                    val snack = SnackBarManager()
                    snack.showErrorTop(this, "Error " + e.code.toString(), e.localizedMessage)
                } else run {
                    if (user != null) {
                        if (influencerExist()) {
                            showErrorInfluencer()
                        } else {
                            // Push info is saved only for accounts that pass the influencer check.
                            AppCore.saveUserPushInfos()
                            goToHomeScreen()
                        }
                    } else {
                        val snack = SnackBarManager()
                        snack.showErrorTop(this, "User Not Found", "Sorry but the combination of email / password is invalid. Please try again later.")
                    }
                }
            })
        }
    }

    inner class OnButtonSignInClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            checkLogin()
        }
    }

    inner class OnButtonForgotPasswordClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            goToPasswordForgot()
        }
    }

    inner class OnButtonSignUpClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            goToRegisterForm()
        }
    }

    fun showErrorInfluencer() {
        // The elvis fallback gives the English text both when translationAPI is null and when
        // translate returns null.
        var errorTitle = AppCore.translationAPI?.translate("Influencer Account Detected") ?: "Influencer Account Detected"
        var errorMessage = AppCore.translationAPI?.translate("Sorry, this account is already linked to a influencer account and therefore can't be link with the professional app.", "login.account.influencer.detected") ?: "Sorry, this account is already linked to a influencer account and therefore can't be link with the professional app."
        // Pressing OK logs out the session that login just opened, then leaves the screen.
        NavigationManager().showError(this, errorTitle, errorMessage, "OK", DialogInterface.OnClickListener { dialogInterface, i ->
            ParseUser.logOut()
            onBackPressed()
        })
    }

    fun influencerExist() : Boolean {
        Log.d(TAG, "influencerExist()")
        // This reads the current user set by the login just completed, so it is only meaningful
        // inside the login callback.
        if (ParseUser.getCurrentUser().get("influencer") != null && ParseUser.getCurrentUser().get("influencer") is Influencer){
            return true
        }
        return false
    }


    fun goToPasswordForgot() {
        val navigationManager = NavigationManager()
        navigationManager.launchActivity(this, PasswordForgotActivity::class.java)
    }

    fun goToRegister() {
        val navigationManager = NavigationManager()
        navigationManager.launchActivity(this, RegisterActivity::class.java)
    }


    fun goToRegisterForm() {
        // This sets a flag in AppCore and goes back, rather than opening RegisterActivity
        // directly.
        AppCore.goToRegister = true
        onBackPressed()
    }

    fun goToHomeScreen() {
        val navigationManager = NavigationManager()
        navigationManager.launchActivity(this, HomeActivity::class.java)
        // finish removes this screen from the back stack, so pressing back on the home screen does
        // not return to the password form.
        finish()
    }

}
