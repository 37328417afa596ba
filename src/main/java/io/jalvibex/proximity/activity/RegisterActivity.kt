/*
 * Collects sign-up details for a business account and drives a chain of asynchronous calls that
 * creates the account on Parse and Stripe. The sign-up button validates the form and may check a
 * referral code. It then shows a dialog, and registration starts only from that dialog's OK
 * callback. Registration runs registerUser, registerCustomer, mergeUserCustomer and
 * createStripeCustomer in strict order, each starting the next from its success callback, and ends
 * in confirmFullRegistrationCompleted. Steps share state, and pass it to other screens, through
 * AppCore fields such as tempCountry, tempEmail, tempPassword and currentCustomer. The loading
 * screen shown in registerUser is hidden in every later failure branch and in the final Stripe
 * callback.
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
import com.parse.ParseException
import com.parse.ParseUser
import io.jalvibex.proximity.R
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.Country
import io.jalvibex.proximity.model.Customer
import io.jalvibex.proximity.model.ReferralCode
import io.jalvibex.proximity.model.SpecialConfig
import io.jalvibex.proximity.utils.NavigationManager
import io.jalvibex.proximity.utils.SnackBarManager
import io.jalvibex.proximity.utils.StringUtils
import io.jalvibex.proximity.utils.stripe.StripeUtils
import io.jalvibex.proximity.webservices.ParseAPI
import java.util.Locale

class RegisterActivity : SuperActivity() {
    val TAG: String = "RegisterActivity"

    private lateinit var textScreenTitle: TextView
    private lateinit var editTextName: EditText
    private lateinit var editTextFamilyName: EditText
    private lateinit var editTextBusinessName: EditText
    private lateinit var editTextEmail: EditText
    private lateinit var editTextPassword: EditText
    private lateinit var editTextCountry: EditText
    private lateinit var editTextPhone: EditText
    private lateinit var editTextReferralCode: EditText
    private lateinit var editTextAddress: EditText
    private lateinit var editTextCity: EditText
    private lateinit var editTextPostalCode: EditText
    private lateinit var buttonTermsConditions: Button
    private lateinit var buttonCountry: Button
    private lateinit var countryCodePicker: CountryCodePicker
    private lateinit var textSignUp: TextView
    private lateinit var textReservation: TextView
    private lateinit var buttonSignUp: Button

    /**
     * Country chosen for the account. It is only ever assigned from AppCore.tempCountry, in
     * onCreate and onPostResume, and checkFields and createStripeCustomer both need it non-null.
     */
    var countrySelected: Country? = null
    /**
     * Terms text in the current language, filled by refreshMultiLanguageTuto and handed to the
     * terms screen. It stays empty when there is no translation API, no matching config entry, or
     * a language code other than id, th or en.
     */
    var textTermsConditions = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        addBackNavigationButton(null)

        // Restores a country chosen earlier, so the country check can pass without reopening the
        // selector. The country field's text itself is only filled in onPostResume.
        if (AppCore.tempCountry != null) {
            countrySelected = AppCore.tempCountry
        }

        // text view
        textScreenTitle = findViewById(R.id.register_text_title)
        textSignUp = findViewById(R.id.register_text_sign_up)
        textReservation = findViewById(R.id.register_text_reservation)

        // button
        buttonTermsConditions = findViewById(R.id.register_button_terms_conditions)
        buttonCountry = findViewById(R.id.register_button_country)
        buttonSignUp = findViewById(R.id.register_button_sign_up)

        // edit text
        editTextName = findViewById(R.id.register_edit_text_name)
        editTextFamilyName = findViewById(R.id.register_edit_text_family_name)
        editTextBusinessName = findViewById(R.id.register_edit_text_business_name)
        editTextEmail = findViewById(R.id.register_edit_text_email)
        editTextPassword = findViewById(R.id.register_edit_text_password)
        editTextCountry = findViewById(R.id.register_edit_text_country)
        editTextPhone = findViewById(R.id.register_edit_text_phone_number)
        editTextReferralCode = findViewById(R.id.register_edit_text_referral_code)
        editTextAddress = findViewById(R.id.register_edit_text_business_address)
        editTextCity = findViewById(R.id.register_edit_text_business_city)
        editTextPostalCode = findViewById(R.id.register_edit_text_business_postal_code)

        // country picker
        countryCodePicker = findViewById(R.id.register_country_picker_phone_number)

        // When an email was already captured, it is shown and locked, so the account is created
        // under that address.
        if (AppCore.tempEmail != null) {
            editTextEmail.setText(AppCore.tempEmail)
            editTextEmail.isEnabled = false
            editTextEmail.isClickable = false
        }

        // Limits the phone picker to these name codes and makes ID the default. Calling
        // resetToDefaultCountry after setting the default is what switches the current selection
        // to it.
        countryCodePicker.setCustomMasterCountries("ID,JP,MY,PH,SG,KR,TH")
        countryCodePicker.resetToDefaultCountry()
        countryCodePicker.setDefaultCountryUsingNameCode("ID")
        countryCodePicker.resetToDefaultCountry()
        // Binds the phone field to the picker, so isValidFullNumber and getFullNumberWithPlus read
        // the number typed here together with the selected country code.
        countryCodePicker.registerCarrierNumberEditText(editTextPhone)

        // set listeners
        buttonSignUp.setOnClickListener(OnButtonSignUpClickListener())
        buttonTermsConditions.setOnClickListener(OnButtonTermsConditionsClickListener())
        buttonCountry.setOnClickListener(OnButtonCountryClickListener())

        // Clear the phone field when a single leading "0" is typed
        editTextPhone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Only a lone zero as the whole text is cleared. Typing 0 then 8 gives an empty
                // field and then 8, while pasting 0812 is kept because its length is 4.
                if (s.toString().length == 1 && s.toString().startsWith("0")) {
                    s?.clear()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // add multi language support
        setupMultiLanguage()
    }

    /**
     * Replaces visible texts and hints through the translation API, passing each bundled string
     * resource as the text to translate. With no API set nothing changes, and the terms text stays
     * empty.
     */
    fun setupMultiLanguage() {
        if (AppCore.translationAPI != null) {
            AppCore.translationAPI!!.translateTextView(textScreenTitle, getString(R.string.register_text_title))
            AppCore.translationAPI!!.translateEditTextHint(editTextName, getString(R.string.register_hint_name))
            AppCore.translationAPI!!.translateEditTextHint(editTextFamilyName, getString(R.string.register_hint_familyname))
            AppCore.translationAPI!!.translateEditTextHint(editTextBusinessName, getString(R.string.register_hint_business_name))
            AppCore.translationAPI!!.translateEditTextHint(editTextEmail, getString(R.string.register_hint_email))
            AppCore.translationAPI!!.translateEditTextHint(editTextPassword, getString(R.string.register_hint_password))
            AppCore.translationAPI!!.translateEditTextHint(editTextAddress, getString(R.string.register_hint_address))
            AppCore.translationAPI!!.translateEditTextHint(editTextCity, getString(R.string.register_hint_city))
            AppCore.translationAPI!!.translateEditTextHint(editTextPostalCode, getString(R.string.register_hint_postal_code))
            AppCore.translationAPI!!.translateButton(buttonSignUp, getString(R.string.register_button_signup))
            AppCore.translationAPI!!.translateButton(buttonTermsConditions, getString(R.string.register_button_terms))
            AppCore.translationAPI!!.translateTextView(textSignUp, getString(R.string.register_text_signup))
            AppCore.translationAPI!!.translateTextView(textReservation, getString(R.string.register_text_reservation))

            refreshMultiLanguageTuto()
        }
    }

    /**
     * Scans AppCore.listSpecialConfig for the terms-of-use entry, comparing the tag while ignoring
     * case, and copies the text for the current language code. The loop does not stop at the first
     * match, so when several entries share the tag, the last one wins.
     */
    fun refreshMultiLanguageTuto() {
        if (AppCore.translationAPI != null) {
            var list: List<SpecialConfig>? = AppCore.listSpecialConfig

            if (!list.isNullOrEmpty()) {
                for (configuration in list) {
                    if (!configuration.tag.isNullOrEmpty()) {
                        if (configuration.tag.equals("html.setting.termsofuse", true)) {
                            val codeLanguage = AppCore.translationAPI!!.codeLanguage
                            when (codeLanguage) {
                                "id" -> textTermsConditions = if (configuration.ind != null) {
                                    configuration.ind!!
                                } else {
                                    "null"
                                }
                                "th" -> textTermsConditions = if (configuration.th != null) {
                                    configuration.th!!
                                } else {
                                    "null"
                                }
                                "en" -> textTermsConditions = if (configuration.en != null) {
                                    configuration.en!!
                                } else {
                                    "null"
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on every return to this screen, so it also picks up a country placed in
     * AppCore.tempCountry while another screen was open.
     */
    override fun onPostResume() {
        super.onPostResume()

        // A logged-in user has no need to register, so the screen closes. The code below still
        // runs for this pass, because finish does not return early.
        if (ParseUser.getCurrentUser() != null) {
            finish()
        }

        if (AppCore.tempCountry != null && !AppCore.tempCountry!!.name.isNullOrEmpty()) {
            if (editTextCountry.text != null) {
                countrySelected = AppCore.tempCountry
                editTextCountry.setText(AppCore.tempCountry!!.name)
                // Upper-cases the stored code, e.g. "sg" becomes "SG", before making it the phone
                // picker's default. It uses the same reset, set, reset sequence as onCreate.
                if (!AppCore.tempCountry!!.code.isNullOrEmpty()) {
                    val countryCode = AppCore.tempCountry!!.code!!.uppercase()
                    Log.d(TAG, "country object code = $countryCode")
                    countryCodePicker.resetToDefaultCountry()
                    countryCodePicker.setDefaultCountryUsingNameCode(countryCode)
                    countryCodePicker.resetToDefaultCountry()
                }
            }
        }
    }

    /**
     * Validates the form, then either verifies the referral code or shows the standard offer
     * dialog. In both paths, registration starts only from a dialog's OK callback.
     */
    inner class OnButtonSignUpClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            if (checkFields()) {
                // Tests the raw, untrimmed text, so a field holding only spaces takes the
                // verification path with an empty code.
                if (!editTextReferralCode.text.isNullOrEmpty()) {
                    startReferralCodeVerification(editTextReferralCode.text.toString().trim())
                } else {
                    NavigationManager().showError(this@RegisterActivity, "", "Congratulations! You have unlocked a 1 month free subscription, starting from our public launch date on 22.09.2020. Please sign up to your prefered subscription plan now to activate.", "OK") { _, _ ->
                        startRegistration()
                    }
                }
            }
        }
    }

    inner class OnButtonCountryClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            goToCountrySelectActivity()
        }
    }

    inner class OnButtonTermsConditionsClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            launchTermsAndConditions()
        }
    }

    /**
     * Checks the fields in a fixed order, shows only the first problem in a top snack bar and
     * returns false. It returns true only when every check passes. For example, with both name and
     * email empty, only the name error is shown.
     */
    fun checkFields(): Boolean {
        when {
            editTextName.text.isNullOrEmpty() -> {
                SnackBarManager().showErrorTop(this@RegisterActivity, "Name Incorrect", "Please enter a valid name.")
            }
            editTextFamilyName.text.isNullOrEmpty() -> {
                SnackBarManager().showErrorTop(this@RegisterActivity, "Family Name Incorrect", "Please enter a valid family name.")
            }
            editTextBusinessName.text.isNullOrEmpty() -> {
                SnackBarManager().showErrorTop(this@RegisterActivity, "Business Name Missing", "Please enter a the name of your business.")
            }
            editTextEmail.text.isNullOrEmpty() || !StringUtils.isEmailValid(editTextEmail.text.toString()) -> {
                SnackBarManager().showErrorTop(this@RegisterActivity, "Email Incorrect", "Please enter a valid email address.")
            }
            editTextPassword.text.isNullOrEmpty() -> {
                SnackBarManager().showErrorTop(this@RegisterActivity, "Password Incorrect", "Please enter a valid password.")
            }
            editTextAddress.text.isNullOrEmpty() -> {
                SnackBarManager().showErrorTop(this@RegisterActivity, "Address Missing", "Please enter your address.")
            }
            editTextCity.text.isNullOrEmpty() -> {
                SnackBarManager().showErrorTop(this@RegisterActivity, "City Missing", "Please enter your city.")
            }
            editTextPostalCode.text.isNullOrEmpty() -> {
                SnackBarManager().showErrorTop(this@RegisterActivity, "Postal Code Missing", "Please enter your postal code.")
            }
            // Needs both a selected country object and text in the country field, which
            // onPostResume fills together.
            countrySelected == null || editTextCountry.text.isNullOrEmpty() -> {
                SnackBarManager().showErrorTop(this@RegisterActivity, "Country Missing", "Please select your country of residence.")
            }
            // Validity comes from the picker, which combines the bound phone field with the chosen
            // country code.
            !countryCodePicker.isValidFullNumber -> {
                SnackBarManager().showErrorTop(this@RegisterActivity, "Phone Missing", "Please enter a valid phone number.")
            }
            else -> {
                return true
            }
        }
        return false
    }

    /**
     * Shows the loading screen for the lookup and hides it first thing in the callback, before any
     * dialog opens. A failed call and an empty result both count as a code that does not exist.
     */
    fun startReferralCodeVerification(code: String) {
        showLoadingScreen()
        ParseAPI.checkIfReferralCodeExistAndFree(code) { isSuccess, list ->
            hideLoadingScreen()
            when {
                !isSuccess || list.isNullOrEmpty() -> {
                    showErrorNoCodeExisting()
                }
                else -> {
                    var codeReferral: ReferralCode? = null

                    // A code is free when no customer is linked to it. If several are free, the
                    // last one in the list is used, because the loop does not stop early.
                    for (objCode in list!!) {
                        if (objCode.customer == null) {
                            codeReferral = objCode
                        }
                    }

                    if (codeReferral != null) {
                        showValidationCode(codeReferral)

                    } else {
                        showErrorNoCodeFree()
                    }
                }
            }
        }
    }

    fun showErrorNoCodeExisting() {
        NavigationManager().showError(this@RegisterActivity, "Error Referral", "Sorry, the voucher code you have entered is not valid.")
    }

    fun showErrorNoCodeFree() {
        NavigationManager().showError(this@RegisterActivity, "Error Referral", "Sorry, the voucher code you have entered has already been redeemed.")
    }

    /**
     * Chooses the dialog text. A non-empty specialText wins, and it is the only case that stores
     * the code in AppCore.registeredReferral. Otherwise an offer of exactly 30 days gets a
     * translated message built around the number, e.g. untranslated "...unlocked 30 Please sign
     * up...", and any other value gets a plain welcome. Every branch starts registration from OK.
     */
    fun showValidationCode(code: ReferralCode) {
        if (!code.specialText.isNullOrEmpty()) {
            AppCore.registeredReferral = code
            NavigationManager().showError(this@RegisterActivity, "", code.specialText!!, "OK") { _, _ ->
                startRegistration()
            }
        } else {
            when {
                code.offerDays == 30 -> {
                    NavigationManager().showError(this@RegisterActivity, "", AppCore.translate("Congratulations! You have unlocked") + " " + code.offerDays + " " + AppCore.translate("Please sign up to your prefered subscription plan now to activate."), "OK") { _, _ ->
                        startRegistration()
                    }
                }
                else -> {
                    NavigationManager().showError(this@RegisterActivity, "", "Welcome to TokoTown", "OK") { _, _ ->
                        startRegistration()
                    }
                }
            }
        }
    }

    fun startRegistration() {
        val customer = Customer()
        customer.name = editTextName.text.toString()
        customer.familyName = editTextFamilyName.text.toString()
        customer.businessName = editTextBusinessName.text.toString()
        customer.email = editTextEmail.text.toString().trim().lowercase(Locale.ROOT)
        customer.registeredAddress = editTextAddress.text.toString()
        customer.registeredCity = editTextCity.text.toString()
        customer.registeredPostalCode = editTextPostalCode.text.toString()
        // Reads AppCore.tempCountry directly. countrySelected, which checkFields requires to be
        // non-null, is only ever copied from it.
        customer.country = AppCore.tempCountry!!

        // Only a non-blank code is stored as the referral id, in trimmed form.
        if (editTextReferralCode.text.toString().trim().isNotEmpty()) {
            customer.referralID = editTextReferralCode.text.toString().trim()
        }

        AppCore.currentCustomer = customer
        AppCore.tempEmail = editTextEmail.text.toString().trim().lowercase(Locale.ROOT)
        AppCore.tempPassword = editTextPassword.text.toString()

        registerUser()
    }

    /**
     * Passes the terms text and title through AppCore fields, which must be set before the detail
     * screen starts.
     */
    fun launchTermsAndConditions() {
        AppCore.currentContent = textTermsConditions
        AppCore.currentContentTitle = "Terms & Conditions"
        NavigationManager().launchActivity(this@RegisterActivity, ConfigDetailActivity::class.java)
    }

    fun goToCountrySelectActivity() {
        NavigationManager().launchActivity(this@RegisterActivity, CountrySelectionActivity::class.java)
    }

    /**
     * First chain step: creates the Parse user with the email as username, the full phone number
     * with plus sign, and both flags set to false. On failure it shows the error code and message
     * and the chain stops. On success registerCustomer runs next. When credentials are missing, no
     * loading screen was shown, so none is hidden.
     */
    fun registerUser() {
        Log.d(TAG, "registerUser()")
        if (!AppCore.tempEmail.isNullOrEmpty() && !AppCore.tempPassword.isNullOrEmpty()) {
            showLoadingScreen()

            var user = ParseUser()
            user.setEmail(AppCore.tempEmail)
            user.setUsername(AppCore.tempEmail)
            user.setPassword(AppCore.tempPassword)
            user.put("phone", countryCodePicker.getFullNumberWithPlus())
            user.put("isCheckPhone",false)
            user.put("isBlock",false)

            user.signUpInBackground { e: ParseException? ->
                if (e != null) {
                    hideLoadingScreen()
                    SnackBarManager().showErrorTop(this@RegisterActivity, "Error " + e.code, e.localizedMessage)
                } else {
                    registerCustomer()
                }
            }
        } else {
            Log.d(TAG, "registerUser() :: error -> basic infos missing")
            SnackBarManager().showErrorTop(this@RegisterActivity, "Error User", "Basic infos as email, password, phone are missing.")
        }
    }

    /**
     * Second step: adds the phone number and the production flag to the stored Customer and saves
     * it. On success it moves to mergeUserCustomer.
     */
    fun registerCustomer() {
        Log.d(TAG, "registerCustomer()")
        if (AppCore.currentCustomer != null) {
            AppCore.currentCustomer!!.phone = countryCodePicker.getFullNumberWithPlus()
            AppCore.currentCustomer!!.isProduction = true

            AppCore.currentCustomer!!.saveInBackground { e: ParseException? ->
                if (e != null) {
                    hideLoadingScreen()
                    SnackBarManager().showErrorTop(this@RegisterActivity, "Error " + e.code, e.localizedMessage)
                } else {
                    mergeUserCustomer()
                }
            }
        } else {
            hideLoadingScreen()
            SnackBarManager().showErrorTop(this@RegisterActivity, "Error Customer", "Customer basic infos are missing.")
        }
    }

    /**
     * Third step: links the new Parse user to the saved customer. It stores a full name joined by
     * a space, e.g. Ana and Lee give "Ana Lee", plus a reference under proxyCustomers. It relies
     * on the current user set by the sign-up in registerUser.
     */
    fun mergeUserCustomer() {
        Log.d(TAG, "mergeUserCustomer()")
        if (ParseUser.getCurrentUser() != null && AppCore.currentCustomer != null) {
            ParseUser.getCurrentUser().put("fullname", AppCore.currentCustomer!!.name + " " + AppCore.currentCustomer!!.familyName)
            ParseUser.getCurrentUser().put("proxyCustomers", AppCore.currentCustomer!!)
            ParseUser.getCurrentUser().saveInBackground { e: ParseException? ->
                if (e != null) {
                    hideLoadingScreen()
                    SnackBarManager().showErrorTop(this@RegisterActivity, "Error " + e.code, e.localizedMessage)
                } else {
                    createStripeCustomer()
                }
            }
        } else {
            hideLoadingScreen()
            SnackBarManager().showErrorTop(this@RegisterActivity, "Error Merge", "Either customer infos or parse user connection failed. Please contact the support.")
        }
    }

    /**
     * Fourth step: creates the Stripe customer from the user's email and phone and the customer's
     * business name and registered address, with the country code upper-cased.
     */
    fun createStripeCustomer() {
        Log.d(TAG, "createStripeCustomer()")
        if (ParseUser.getCurrentUser() != null && AppCore.currentCustomer != null) {
            var email = ParseUser.getCurrentUser().email
            // registerUser stored the phone on the user, so this step expects it to be present.
            var phone = ParseUser.getCurrentUser().getString("phone")!!
            var name = AppCore.currentCustomer!!.businessName
            var address = AppCore.currentCustomer!!.registeredAddress
            var city = AppCore.currentCustomer!!.registeredCity
            var postalCode = AppCore.currentCustomer!!.registeredPostalCode
            var countryCode = countrySelected!!.code!!.uppercase()

            StripeUtils.createStripeCustomerWithAddress(email, phone, name, address, city, postalCode, countryCode) { isSuccess, exception, customerData ->
                Log.d(TAG, "createStripeCustomer() :: create customer -> isSuccess = $isSuccess")
                hideLoadingScreen()
                // Registration completes only when the call succeeds and returns data. Even if the
                // data has no "id", it still completes, just without storing a Stripe id. On any
                // failure the loading screen is hidden, the error shown, and the user stays on this
                // screen.
                if (exception == null && isSuccess && !customerData.isNullOrEmpty()) {
                    if (customerData["id"] != null) {
                        // The same id is kept as both the customer token and the Stripe id, then
                        // persisted through AppCore.
                        AppCore.customerToken = customerData["id"] as String
                        AppCore.customerStripeId = customerData["id"] as String
                        Log.d(TAG, "createStripeCustomer() :: create customer anonymous -> token customer = ${AppCore.customerToken} / id stripe customer = ${AppCore.customerStripeId}")
                        AppCore.saveCustomerStripeIdToken()
                    } else {
                        Log.d(TAG, "createStripeCustomer() :: create customer anonymous -> id NOT FOUND")
                    }

                    confirmFullRegistrationCompleted()
                } else {
                    SnackBarManager().showErrorTop(this@RegisterActivity, "Error Stripe Customer", exception ?: "Your account has not been created successfully, please try again later.")
                }
            }
        } else {
            hideLoadingScreen()
            SnackBarManager().showErrorTop(this@RegisterActivity, "Error Stripe Customer", "Your account has not been created successfully, please try again later.")
        }
    }

    /**
     * Final step, run only after the Stripe call succeeds. It sets the user's public role and
     * subscribes to a per-user push channel named proxy_ plus the object id, e.g. proxy_abc123. It
     * then saves push and referral data, requests email verification and opens the home screen.
     */
    fun confirmFullRegistrationCompleted() {
        Log.d(TAG, "confirmFullRegistrationCompleted()")
        ParseAPI().setPublicUserRole(ParseUser.getCurrentUser())
        ParseAPI().subscribeToPushChannel("proxy_" + ParseUser.getCurrentUser().getObjectId())
        AppCore.saveUserPushInfos()
        AppCore.saveCustomerReferralCode()
        AppCore.sendEmailVerification()
        launchMainActivity()
    }

    /**
     * Closes this screen after launching home, so back navigation does not return to the form.
     */
    fun launchMainActivity() {
        Log.d(TAG, "launchMainActivity()")
        NavigationManager().launchActivity(this, HomeActivity::class.java)
        finish()
    }

    /**
     * Builds a welcome title and description, each translated by key when the translation API is
     * present. Each keeps its English text when translation returns null. The dialog's OK button
     * then opens the home screen.
     */
    fun congratsRegister() {
        var title = "Thank you for registering on Tokotown!"

        if (AppCore.translationAPI != null) {
            title = AppCore.translationAPI!!.translate(title, "register.text.title.welcome") ?: title
        }

        var description = "We will verify your account and revert to you via email, please note this may take up to 3 days.\\nSee you soon!"

        if (AppCore.translationAPI != null) {
            description = AppCore.translationAPI!!.translate(description, "register.text.desc.welcome") ?: description
        }

        NavigationManager().showError(this@RegisterActivity, title, description, "OK!") { _, _ ->
            launchMainActivity()
        }
    }
}
