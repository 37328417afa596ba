/*
 * Verifies a phone number by sending a generated code by SMS through the "sendTwilio" Parse Cloud
 * function, then comparing it with what the user types into four single-character fields. The
 * number is read from AppCore.tempPhoneNumber. The code is created and sent only on first creation
 * and is carried across recreation in the saved state. Filling a field moves focus to the next
 * one, and filling the fourth runs checkCode. A match first saves the phone and an isCheckPhone
 * flag on the current ParseUser, then the phone on AppCore.currentCustomer, and then goes back.
 */
package io.jalvibex.proximity.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.parse.ParseCloud
import com.parse.ParseUser
import io.jalvibex.proximity.R
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.utils.NavigationManager
import io.jalvibex.proximity.utils.SnackBarManager
import io.jalvibex.proximity.utils.StringUtils

class PhoneVerificationActivity : SuperActivity() {

    val TAG = "PhoneVerifActivity"

    private lateinit var textScreenTitle : TextView
    private lateinit var textExplanation : TextView
    private lateinit var textNotReceived : TextView
    private lateinit var editTextCodeOne : EditText
    private lateinit var editTextCodeTwo : EditText
    private lateinit var editTextCodeThree : EditText
    private lateinit var editTextCodeFour : EditText
    private lateinit var buttonSendSMS : Button

    /**
     * Stays empty when AppCore.tempPhoneNumber is null, and the SMS request is then sent with an
     * empty phone.
     */
    var phoneNumber = ""
    /**
     * Replaced by createCode on first creation or by the saved value on recreation. It is compared
     * as a plain string with the four fields joined together.
     */
    var code = "0000"

    /**
     * Events when creating this activity
     * @param savedInstanceState passed by the system
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone_verification)

        addBackNavigationButton(null)

        if (AppCore.tempPhoneNumber != null) {
            phoneNumber = AppCore.tempPhoneNumber!!
        }

        textScreenTitle = findViewById(R.id.verif_phone_number_text_title)
        textExplanation = findViewById(R.id.verif_phone_number_text_explanation)
        textNotReceived = findViewById(R.id.verif_phone_number_text_not_received)
        editTextCodeOne = findViewById(R.id.verif_phone_number_edit_text_code_1)
        editTextCodeTwo = findViewById(R.id.verif_phone_number_edit_text_code_2)
        editTextCodeThree = findViewById(R.id.verif_phone_number_edit_text_code_3)
        editTextCodeFour = findViewById(R.id.verif_phone_number_edit_text_code_4)
        buttonSendSMS = findViewById(R.id.verif_phone_number_button_send_new_code)

        // A screen made again (rotation, restored process) keeps the code already sent
        if (savedInstanceState == null) {
            createCode()
            sendCodeBySMS()
        } else {
            // The current value is passed as the default, so a bundle without the key keeps
            // "0000".
            code = savedInstanceState.getString("code", code)
        }
        buttonSendSMS.setOnClickListener(OnButtonSendSMSAgainClickListener())

        setupFocus()

        setupMultiLanguage()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("code", code)
    }

    /**
     * Closes the screen whenever the logged-in user is already flagged isCheckPhone. A verified
     * user coming back to this activity therefore leaves it at once.
     */
    override fun onPostResume() {
        super.onPostResume()
        if (ParseUser.getCurrentUser() != null) {
            if (ParseUser.getCurrentUser()!!.getBoolean("isCheckPhone")) {
                finish()
            }
        }
    }

    /**
     * Runs only when a translation API exists; otherwise the texts from the layout stay as they
     * are.
     */
    fun setupMultiLanguage() {
        if (AppCore.translationAPI != null) {
            AppCore.translationAPI!!.translateTextView(textScreenTitle, getString(R.string.phoneverif_text_title))
            AppCore.translationAPI!!.translateTextView(textExplanation, getString(R.string.phoneverif_text_explanation))
            AppCore.translationAPI!!.translateTextView(textNotReceived, getString(R.string.phoneverif_text_received))
            AppCore.translationAPI!!.translateButton(buttonSendSMS, getString(R.string.phoneverif_button_send))
        }
    }

    /**
     * Only replaces the stored code. Sending it is a separate step, and onCreate calls
     * sendCodeBySMS right after this.
     */
    fun createCode() {
        code = StringUtils.generateNumberCode(4)
        Log.d(TAG, "createCode()")
    }

    /**
     * Sends whatever code is stored at the moment, so pressing resend sends the same code again
     * rather than a new one. The loading screen is hidden in the callback in every case, and only
     * a failure shows a message.
     */
    fun sendCodeBySMS() {

        showLoadingScreen()

        val dictionary = HashMap<String, String>()
        dictionary["phone"] = phoneNumber
        dictionary["message"] = "Acme code : " + code

        ParseCloud.callFunctionInBackground<Any>("sendTwilio", dictionary) { response, e ->
            hideLoadingScreen()
            if (e != null) {
                SnackBarManager().showErrorTop(this, "Error ${e.code}", e.localizedMessage)
            }
        }
    }

    fun checkCode() {
        // The four fields are joined in order, so "1","2","3","4" gives "1234". An empty field
        // gives a shorter string, which cannot equal a stored code of four characters.
        val codeInput = "${editTextCodeOne.text}${editTextCodeTwo.text}${editTextCodeThree.text}${editTextCodeFour.text}"

        if (codeInput == code) {
            confirmVerifiedPhone()
        } else {
            SnackBarManager().showErrorTop(this,
                    "Code Invalid",
                    "Sorry, the code entered is not the same has the one we sent to you. Please try again.")
        }
    }

    /**
     * Marks the ParseUser first and updates the customer only after that save succeeds. The
     * loading screen stays visible on success because savePhoneNumberCustomer hides it. The phone
     * is taken from AppCore.tempPhoneNumber, not from phoneNumber.
     */
    fun confirmVerifiedPhone() {
        if (ParseUser.getCurrentUser() != null) {
            showLoadingScreen()
            // The non-null assertion throws if AppCore.tempPhoneNumber is null at this point.
            ParseUser.getCurrentUser()!!.put("phone", AppCore.tempPhoneNumber!!)
            ParseUser.getCurrentUser()!!.put("isCheckPhone", true)
            ParseUser.getCurrentUser()!!.saveInBackground { e ->
                if (e == null) {
                    savePhoneNumberCustomer()
                } else {
                    hideLoadingScreen()
                    NavigationManager().showError(this, "Error ${e.code}", e.localizedMessage)
                }
            }

        } else {
            NavigationManager().showError(this, "Error User", "User not connected")
        }
    }

    /**
     * Second and last save in the chain; every branch here hides the loading screen, which
     * confirmVerifiedPhone showed.
     */
    fun savePhoneNumberCustomer() {
        if (AppCore.currentCustomer != null) {
            AppCore.currentCustomer!!.phone = AppCore.tempPhoneNumber!!
            AppCore.currentCustomer!!.saveInBackground { e ->
                hideLoadingScreen()
                if (e == null) {
                    backHome()
                } else {
                    NavigationManager().showError(this, "Error ${e.code}", e.localizedMessage)
                }
            }
        } else {
            hideLoadingScreen()
            NavigationManager().showError(this, "Error Profile", "Your profile customer does not exist")
        }
    }

    fun launchMainActivity() {
        Log.d(TAG, "launchMainActivity()")
        // Starts HomeActivity and finishes this one so it is not left beneath it in the back
        // stack.
        NavigationManager().launchActivity(this, HomeActivity::class.java)
        finish()

    }

    fun backHome() {
        // Leaves by the normal back behaviour, returning to whatever screen opened this one
        // instead of starting a new one.
        onBackPressed()
    }

    /**********************************
     * LISTENER
     */

    fun setupFocus() {
        // Each watcher acts only when its field holds exactly one character. It then moves focus
        // forward, so deleting text never moves focus back.
        editTextCodeOne.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s.toString().length == 1) {
                    editTextCodeOne.clearFocus()
                    editTextCodeTwo.requestFocus()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        });

        editTextCodeTwo.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s.toString().length == 1) {
                    editTextCodeTwo.clearFocus()
                    editTextCodeThree.requestFocus()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        });

        editTextCodeThree.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s.toString().length == 1) {
                    editTextCodeThree.clearFocus()
                    editTextCodeFour.requestFocus()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        });

        editTextCodeFour.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Every single character entered in the last field runs a new check, so the user
                // can correct only this digit and try again.
                if (s.toString().length == 1) {
                    editTextCodeFour.clearFocus()
                    checkCode()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        });
    }


    /**
     * ON CLICK BUTTON
     */

    inner class OnButtonSendSMSAgainClickListener : View.OnClickListener {
        /**
         * Resends the stored code without generating a new one.
         */
        override fun onClick(v: View?) {
            sendCodeBySMS()
        }

    }
}
