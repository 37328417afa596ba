/*
 * Collects and checks a phone number before the phone-verification step. The country picker is
 * limited to a fixed list of countries and is bound to the number field. When the current customer
 * has a country code, that country is preselected. A lone leading zero is cleared as it is typed.
 * On confirm, a valid number is stored in plus-prefixed form in AppCore.tempPhoneNumber and
 * PhoneVerificationActivity is launched. Whenever the screen resumes and the Parse user's
 * isCheckPhone flag is true, the activity closes itself.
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
import com.hbb20.CountryCodePicker
import com.parse.ParseUser
import io.jalvibex.proximity.R
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.Country
import io.jalvibex.proximity.utils.NavigationManager
import io.jalvibex.proximity.utils.SnackBarManager

class PhoneNumberActivity : SuperActivity(){

    val TAG = "PhoneNumberActivity"

    private lateinit var textScreenTitle  : TextView
    private lateinit var textExplanation  : TextView
    private lateinit var countryCodePicker: CountryCodePicker
    private lateinit var editTextPhoneNumber: EditText
    private lateinit var buttonSendSMS : Button

    /**
     * onCreate method will be called at first
     * by Android, only once during the activity lifecycle.
     * @param savedInstanceState Bundle saved
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone_number)
        addBackNavigationButton(null)

        this.textScreenTitle         = findViewById(R.id.phone_number_text_title)
        this.textExplanation         = findViewById(R.id.phone_number_text_explanation)
        this.countryCodePicker       = findViewById(R.id.phone_number_country_picker)
        this.editTextPhoneNumber     = findViewById(R.id.phone_number_edit_text_phone)
        this.buttonSendSMS           = findViewById(R.id.phone_number_button_confirm)

        // Only these country name codes appear in the picker, so any other number fails validation
        // in checkPhoneNumber.
        countryCodePicker.setCustomMasterCountries("ID,JP,MY,PH,SG,KR,TH")

        // Binding the field lets the picker's isValidFullNumber and full-number getters read the
        // typed digits, which checkPhoneNumber relies on.
        countryCodePicker.registerCarrierNumberEditText(editTextPhoneNumber)

        if( AppCore.currentCustomer != null ) {
            val country : Country?  = AppCore.currentCustomer?.country
            // A missing or empty code skips preselection and leaves the picker's own default.
            if( country != null && country.code != null && !country.code.isEmpty() ){
                Log.d(TAG, "country object code = " + country.code.uppercase() )
                // Setting the default alone does not change the shown country; the reset that
                // follows makes the new default the selected one.
                countryCodePicker.resetToDefaultCountry()
                countryCodePicker.setDefaultCountryUsingNameCode( country.code.uppercase() )
                countryCodePicker.resetToDefaultCountry()
            }
        }

        this.buttonSendSMS.setOnClickListener(OnButtonConfirmedClickListener())

        this.editTextPhoneNumber.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

            }

            // A leading "0" is not allowed as the first digit of the carrier number
            override fun afterTextChanged(editable: Editable?) {
                // The check only fires when the whole text is the single character "0". Typing "0"
                // is cleared, while pasting "0812" keeps its zero because its length is 4.
                if(editable.toString().length == 1 && editable.toString().startsWith("0") && null != editable) {
                    editable.clear()
                }
            }
        })

        setupMultiLanguage()

    }

    override fun onPostResume(){
        super.onPostResume()
        // Runs on every resume, so once the flag is set on the current user, reopening or coming
        // back to this screen closes it at once.
        if( ParseUser.getCurrentUser() != null){
            val currentUser = ParseUser.getCurrentUser()
            if( currentUser.getBoolean("isCheckPhone") == true ) {
                finish()
            }
        }
    }

    /**
     * This method loads internationalization and sets all label, text, button, etc.
     */
    fun setupMultiLanguage() {
        // Without a translation API the labels keep the text from the layout.
        if( AppCore.translationAPI != null ) {
            AppCore.translationAPI!!.translateTextView(this.textScreenTitle, this.getString(R.string.phone_text_title))
            AppCore.translationAPI!!.translateButton(this.buttonSendSMS, this.getString(R.string.phone_button_confirm))
            AppCore.translationAPI!!.translateTextView(this.textExplanation, this.getString(R.string.phone_text_explanation))
        }
    }

    /**
     * This inner class is a listener callback
     * on button click.
     */
    inner class OnButtonConfirmedClickListener : View.OnClickListener {

        override fun onClick(view: View?) {
            checkPhoneNumber()
        }
    }

    /**
     * This method tries to check if user's phone
     * number is valid.
     * If it is valid, then the next activity to verify
     * user's phone number is launched by calling launchVerifPhoneActivity()
     * method.
     */
    fun checkPhoneNumber() {
        // Validity comes from the picker's selected country plus the bound number field.
        if( this.countryCodePicker.isValidFullNumber() ) {
            // A valid number with no current customer stores nothing, navigates nowhere and shows
            // no message.
            if( AppCore.currentCustomer != null ){
                // Stores the plus-prefixed form, for example "+65" followed by the digits, rather
                // than the formatted or plain variants logged below.
                AppCore.tempPhoneNumber = countryCodePicker.getFullNumberWithPlus()
                Log.d(TAG, "checkPhoneNumber() :: formatted phone number = " + countryCodePicker.getFormattedFullNumber()
                        + " / simple phone number = " + countryCodePicker.getFullNumber()
                        + " / plus (+) phone number = " + countryCodePicker.getFullNumberWithPlus()
                )

                launchVerifPhoneActivity()
            }
        }
        else{
            SnackBarManager().showErrorTop(this,
                "Number invalid",
                "The phone number is not correct, please be careful of the format.")
        }
    }

    /**
     * This method launches PhoneVerificationActivity.
     */
    fun launchVerifPhoneActivity() {
        val navigationManager = NavigationManager()
        navigationManager.launchActivity(this, PhoneVerificationActivity::class.java)
    }

}
