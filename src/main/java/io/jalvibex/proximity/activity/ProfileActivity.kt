/*
 * Shows and edits the signed-in customer's profile, which is held in AppCore.currentCustomer.
 * onCreate binds the views, links the country code picker to the phone field, fills the form
 * through setupInfos, wires the button listeners and then applies translations. A chosen birth
 * date is kept in birthDate and a chosen picture in newProfilePicture. A picked image is previewed
 * at once and uploaded through ParseAPI, but it reaches the customer only when the save button
 * passes checkInfos and saveInfos copies the form back and saves in the background. The country
 * and business buttons only show a locked message, while onPostResume can still take a country
 * from AppCore.tempCountry.
 */
package io.jalvibex.proximity.activity

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.hbb20.CountryCodePicker
import com.opensooq.supernova.gligar.GligarPicker
import com.parse.ParseUser
import io.ghyeok.stickyswitch.widget.StickySwitch
import io.jalvibex.proximity.R
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.Country
import io.jalvibex.proximity.models.Media
import io.jalvibex.proximity.utils.DateUtils
import io.jalvibex.proximity.utils.NavigationManager
import io.jalvibex.proximity.utils.SnackBarManager
import io.jalvibex.proximity.utils.StringUtils
import io.jalvibex.proximity.utils.parse.ParseMediaUtils
import io.jalvibex.proximity.webservices.ParseAPI
import java.util.Calendar
import java.util.Date

class ProfileActivity : SuperActivity() {

    /**
     * Log tag used by every Log.d call in this activity except the one inside the date picker
     * callback.
     */
    val TAG = "ProfileActivity"

    private lateinit var textTitleNavBar: TextView

    private lateinit var editTextName: EditText
    private lateinit var editTextFamilyName: EditText
    private lateinit var editTextEmail: EditText
    private lateinit var editTextPhone: EditText
    private lateinit var editBirthDate: EditText
    private lateinit var editTextCountry: EditText
    private lateinit var editTextBusinessName: EditText
    private lateinit var countryCodePicker: CountryCodePicker
    private lateinit var switchSexe: StickySwitch
    private lateinit var imgProfile: ImageView
    /**
     * Media returned by a successful upload in savePicture; it stays null until then, and
     * saveInfos replaces the customer's picture only when it is set.
     */
    private var newProfilePicture: Media? = null
    /**
     * Country shown in the country field, set from the customer in setupInfos or from
     * AppCore.tempCountry in onPostResume; checkInfos refuses to save while it is null.
     */
    var countrySelected: Country? = null
    private lateinit var buttonImgProfile: Button
    private lateinit var buttonSaveProfile: Button
    private lateinit var buttonBirthDate: Button
    private lateinit var buttonCountry: Button
    private lateinit var buttonBusinessName: Button
    /**
     * Birth date used by checkInfos and saveInfos, filled from the customer or from the text the
     * date picker writes; the field text alone is not enough to pass validation.
     */
    private var birthDate: Date? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        // Passing null here leaves the back button to whatever default handling SuperActivity
        // gives it.
        addBackNavigationButton(null)

        textTitleNavBar = findViewById(R.id.nav_top_bar_text_title)

        editTextName = findViewById(R.id.profile_edit_text_name)
        editTextFamilyName = findViewById(R.id.profile_edit_text_family_name)
        editTextBusinessName = findViewById(R.id.profile_edit_text_business_name)
        editTextEmail = findViewById(R.id.profile_edit_text_email)
        editTextPhone = findViewById(R.id.profile_edit_text_phone)
        editBirthDate = findViewById(R.id.profile_edit_text_birthdate)
        editTextCountry = findViewById(R.id.profile_edit_text_country)
        countryCodePicker = findViewById(R.id.profile__country_picker)
        switchSexe = findViewById(R.id.profile_sticky_switch_sexe)
        imgProfile = findViewById(R.id.profile_img_profile_user)

        buttonImgProfile = findViewById(R.id.profile_button_camera)
        buttonBirthDate = findViewById(R.id.profile_button_birthdate)
        buttonSaveProfile = findViewById(R.id.profile_button_update)
        buttonCountry = findViewById(R.id.profile_button_country)
        buttonBusinessName = findViewById(R.id.profile_button_business_name)

        //Specify which country will be present in the picker.
        countryCodePicker.setCustomMasterCountries("ID,JP,MY,PH,SG,KR,TH")
        // The picker reads the phone field from here on, so setCountryForPhoneCode in setupInfos,
        // isValidFullNumber in checkInfos and fullNumberWithPlus in saveInfos all depend on this
        // happening before setupInfos.
        countryCodePicker.registerCarrierNumberEditText(editTextPhone)

        //prevent user to enter 0 at the first character of phone number.
        editTextPhone.addTextChangedListener(object : TextWatcher {
            // Clears the field only when its whole content is the single character 0, so a leading
            // zero typed into an empty field is removed. Text that already has more characters is
            // left alone, and that includes the number setupInfos fills in, because the watcher is
            // attached first.
            override fun afterTextChanged(s: Editable?) {
                if (s.toString().length == 1 && s.toString().startsWith("0")) {
                    s?.clear()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })


        // Filling the form before the listeners are attached means no button can act on a
        // half-filled form.
        setupInfos()
        buttonSaveProfile.setOnClickListener(OnButtonSaveProfileClickListener())
        buttonImgProfile.setOnClickListener(OnButtonImageProfileClickListener())
        buttonBirthDate.setOnClickListener(OnButtonBirthDateClickListener())
        buttonCountry.setOnClickListener(OnButtonCountryClickListener())
        buttonBusinessName.setOnClickListener(OnButtonBusinessClickListener())

        // The title is set in code first, and setupMultiLanguage may then replace it when a
        // translation API is present.
        textTitleNavBar.text = "My Profile"
        setupMultiLanguage()
    }

    override fun onPostResume() {
        super.onPostResume()
        // Runs on every resume. A shared temporary country with a non-empty name overrides both
        // countrySelected and the field text, even one loaded from the customer in setupInfos.
        if (AppCore.tempCountry != null && !AppCore.tempCountry!!.name.isNullOrEmpty()) {
            if (editTextCountry.text != null) {
                countrySelected = AppCore.tempCountry!!
                editTextCountry.setText(countrySelected!!.name)
            }
        }


    }


    inner class OnButtonSaveProfileClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            // Validation stops at the first failing field and shows its message, so saveInfos only
            // runs with a complete form.
            if (checkInfos()) {
                saveInfos()
            }
        }
    }

    inner class OnButtonBirthDateClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            openDateSelect()
        }
    }

    inner class OnButtonImageProfileClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            openImagePicker()
        }
    }

    inner class OnButtonCountryClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            // The country cannot be changed from this button; it only explains that the field is
            // locked.
            showInfosCountry()
        }
    }

    inner class OnButtonBusinessClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            showInfosBusiness()
        }
    }

    fun setupMultiLanguage() {
        // Does nothing when no translation API is set, and the layout texts plus the hard-coded
        // title are kept. Otherwise each call receives the view and its source string resource
        // text to translate.
        AppCore.translationAPI?.let {

            val pageTitle = getString(R.string.title_text_profile)
            it.translateTextView(textTitleNavBar, pageTitle)

            val hintName = getString(R.string.profile_hint_name)
            it.translateEditTextHint(editTextName, hintName)

            val hintFamilyName = getString(R.string.profile_hint_familyname)
            it.translateEditTextHint(editTextFamilyName, hintFamilyName)

            val hintBusiness = getString(R.string.register_hint_business_name)
            it.translateEditTextHint(editTextBusinessName, hintBusiness)

            val hintEmail = getString(R.string.profile_hint_email)
            it.translateEditTextHint(editTextEmail, hintEmail)

            val hintCountry = getString(R.string.profile_hint_country)
            it.translateEditTextHint(editTextCountry, hintCountry)

            val hintBirthDate = getString(R.string.profile_hint_birthdate)
            it.translateEditTextHint(editBirthDate, hintBirthDate)

            val textSave = getString(R.string.profile_button_save)
            it.translateButton(buttonSaveProfile, textSave)

        }
    }


    //------------------------------------------
    //------ SETTING INFORMATIONS
    //------------------------------------------

    fun setupInfos() {
        // Fills the form only when both a Parse user and a cached customer exist; otherwise every
        // field keeps its layout default.
        if (ParseUser.getCurrentUser() != null &&
            AppCore.currentCustomer != null
        ) {

            // Any exception ends the filling early and is only logged, so fields set before it
            // keep their values and the rest stay empty.
            try {
                val customer = AppCore.currentCustomer!!
                if (customer.name != null) editTextName.setText(customer.name)
                if (customer.familyName != null) {
                    editTextFamilyName.setText(customer.familyName)
                }
                if (customer.email != null) {
                    editTextEmail.setText(customer.email)
                    editTextEmail.isClickable = false
                    editTextEmail.isEnabled = false
                }
                if (!customer.businessName.isNullOrEmpty()) editTextBusinessName.setText(
                    customer.businessName
                )
                // When the Parse user has an email it overrides the customer's email, and either
                // way a filled email field is disabled so it cannot be edited.
                if (ParseUser.getCurrentUser().email != null) {
                    editTextEmail.setText(ParseUser.getCurrentUser().email)
                    editTextEmail.isClickable = false
                    editTextEmail.isEnabled = false
                }

                //Get the PHONE NUMBER, from the customer or else from the user
                var phoneNumber: String? = ""
                // The customer's phone is preferred; the user's phone entry is read only when the
                // customer has none and is cast to String.
                if (customer.phone != null) {
                    phoneNumber = customer.phone
                } else {
                    if (ParseUser.getCurrentUser().get("phone") != null) {
                        phoneNumber = ParseUser.getCurrentUser().get("phone") as String
                    }
                }

                //country
                if (customer.country != null) {
                    countrySelected = customer.country
                    editTextCountry.setText(countrySelected!!.name)
                }

                //Preparing The Phone Number depending on the country
                if (!phoneNumber.isNullOrEmpty()) {
                    // The stored number is split into a numeric country code and the local part.
                    // For example, +85291234567 gives 852 and 91234567, and +6591234567 falls to
                    // the last branch, which takes the two digits after the plus sign, giving 65
                    // and 91234567. A number with no plus sign keeps countryCode 0 and is shown
                    // unchanged.
                    var formattedPhoneNumber: String = phoneNumber

                    //country of phone number
                    var countryCode = 0

                    //STEP 1 --> Removing the country code
                    if (formattedPhoneNumber.startsWith("+1")) { //USA
                        countryCode = 1
                        formattedPhoneNumber = formattedPhoneNumber.replace("+1", "")
                    }
                    // This chain is checked after the +1 test, so a number already cut by the +1
                    // branch is tested again in its shortened form.
                    if (formattedPhoneNumber.startsWith("+852")) { //Hong Kong
                        countryCode = 852
                        formattedPhoneNumber = formattedPhoneNumber.replace("+852", "")
                    } else if (formattedPhoneNumber.startsWith("+351")) { //Portugal
                        countryCode = 351
                        formattedPhoneNumber = formattedPhoneNumber.replace("+351", "")
                    } else if (formattedPhoneNumber.startsWith("+") && formattedPhoneNumber.length > 3) { //Every other country
                        val countryCodeString: String = formattedPhoneNumber.substring(1, 3)
                        countryCode = countryCodeString.toInt()
                        formattedPhoneNumber = formattedPhoneNumber.substring(
                            3,
                            formattedPhoneNumber.length
                        )
                    }
                    Log.d(TAG, "setupInfos() :: Code country = $countryCode & phone number formatted = $formattedPhoneNumber")

                    //STEP 2 --> Setting the correct country in editText
                    countryCodePicker.setCountryForPhoneCode(countryCode)

                    //STEP 3 --> Setting Phone Number without Country Code
                    editTextPhone.setText(formattedPhoneNumber)
                }

                //SEXE
                if (customer.isGirl) {
                    // RIGHT marks the customer as a girl; saveInfos reads the switch text back
                    // rather than its direction.
                    switchSexe.setDirection(StickySwitch.Direction.RIGHT)
                } else {
                    switchSexe.setDirection(StickySwitch.Direction.LEFT)
                }

                //IMAGE/PICTURE
                if (customer.picture != null) {
                    // The final argument is handed to ParseMediaUtils unchanged; its meaning lives
                    // there.
                    ParseMediaUtils.loadImageCircle(
                        this,
                        imgProfile,
                        customer.picture,
                        2
                    )
                }

                //BIRTH DATE
                if (customer.dateBirth != null) {
                    birthDate = customer.dateBirth!!
                    // Uses the same pattern that openDateSelect parses with, so a loaded date and
                    // a picked date share one text format.
                    editBirthDate.setText(
                        DateUtils.getDateTimeToFormat(
                            birthDate,
                            "dd / MM / yyyy"
                        )
                    )
                }


            } catch (e: Exception) {
                Log.d(TAG, "setupInfos() :: catched exception = " + e.localizedMessage)
            }

        }
    }

    //------------------------------------------
    //------ VERIFY INFORMATIONS
    //------------------------------------------

    fun checkInfos(): Boolean {
        if (editTextName.text.isNullOrEmpty()) {
            SnackBarManager().showErrorTop(this, "Name Missing", "Please enter your name.")
            return false
        }
        if (editTextFamilyName.text.isNullOrEmpty()) {
            SnackBarManager()
                .showErrorTop(this, "Family Name Missing", "Please enter your family name.")
            return false
        }
        // The email must be non-empty and accepted by StringUtils.isEmailValid.
        if (editTextEmail.text.isNullOrEmpty() || !StringUtils.isEmailValid(editTextEmail.text.toString())) {
            SnackBarManager()
                .showErrorTop(this, "Error Email", "Please enter a valid email address.")
            return false
        }
        // The picker judges the country code together with the registered phone field, so an
        // invalid local number or a wrong country code both fail here.
        if (!countryCodePicker.isValidFullNumber) {
            SnackBarManager()
                .showErrorTop(this, "Phone Number", "Please enter a valid phone number.")
            return false
        }
        // Both the visible text and the parsed birthDate are required, so text whose parse gave
        // null still blocks saving.
        if (editBirthDate.text.isNullOrEmpty() || birthDate == null) {
            SnackBarManager()
                .showErrorTop(this, "Birthdate Missing", "Please add your birth date to your profile.")
            return false
        }
        if (editTextCountry.text.isNullOrEmpty() || countrySelected == null) {
            SnackBarManager()
                .showErrorTop(
                    this,
                    "Country Missing",
                    "Please add your country of residence to your profile."
                )
            return false
        }
        return true
    }


    //------------------------------------------
    //------ SET INFORMATIONS
    //------------------------------------------

    fun saveInfos() {
        // Without a cached customer nothing is written and only a generic error is shown.
        if (AppCore.currentCustomer != null) {
            showLoadingScreen()

            val customer = AppCore.currentCustomer!!
            customer.email = editTextEmail.text.toString()
            customer.familyName = editTextFamilyName.text.toString()
            customer.name = editTextName.text.toString()
            // Saved in international form with the plus sign, which is the form setupInfos splits
            // apart on the next load.
            customer.phone = countryCodePicker.fullNumberWithPlus
            customer.dateBirth = birthDate
            // The sex is taken from the switch's current text, and only a text equal to Female in
            // any case counts as a girl.
            customer.isGirl = this.switchSexe.getText().equals("Female", ignoreCase = true)

            if (countrySelected != null) {
                customer.country = countrySelected
            }

            if (newProfilePicture != null) {
                customer.picture = newProfilePicture
            }

            // The loading screen shown above is hidden first in the callback whatever the outcome.
            // On success the activity is left through onBackPressed, and on failure the user stays
            // on the form with the error message.
            customer.saveInBackground { e ->
                hideLoadingScreen()
                if (e != null) {
                    SnackBarManager().showErrorTop(this, "Error", e.localizedMessage)
                } else {
                    SnackBarManager().showConfirmTop(this, "Profile Saved")
                    onBackPressed()
                }
            }

        } else {
            SnackBarManager()
                .showErrorTop(
                    this,
                    "Error",
                    "An error occured while trying to save your profile. Please try again later"
                )
        }
    }

    fun openDateSelect() {
        val mDate = Calendar.getInstance()
        val mYear = mDate[Calendar.YEAR]
        val mMonth = mDate[Calendar.MONTH]
        val mDay = mDate[Calendar.DAY_OF_MONTH]
        // The dialog opens on today's date, not on the saved birth date.
        val datePickerDialog = DatePickerDialog(this,
            { view, year, monthOfYear, dayOfMonth ->
                Log.d("DatePicker", "result = $dayOfMonth $monthOfYear, $year")
                // DatePickerDialog months count from 0, so 1 is added; picking 5 March 1990 gives
                // monthOfYear 2 and the text 5 / 3 / 1990.
                editBirthDate.setText("$dayOfMonth / ${monthOfYear + 1} / $year")

                // The stored date is parsed back from the text just written, so birthDate follows
                // whatever DateUtils makes of that string with the dd / MM / yyyy pattern.
                birthDate =
                    DateUtils.getStringTimeToFormat(editBirthDate.text.toString(), "dd / MM / yyyy")

                Log.d(TAG, "on DATE PICKER changed")
            }, mYear, mMonth, mDay
        )
        datePickerDialog.show()

    }

    /**
     * Allows one image, with the camera enabled but not opened directly, and its result comes back
     * through onActivityResult under the same request code, 8712.
     */
    fun openImagePicker() {
        val picker = GligarPicker()
        picker.limit(1)
            .disableCamera(false)
            .cameraDirect(false)
            .requestCode(8712).withActivity(this).show()
    }

    fun goToCountrySelectActivity() {
        // AppCore.currentStore is cleared before the country selection screen is opened.
        AppCore.currentStore = null

        NavigationManager().launchActivity(this, CountrySelectionActivity::class.java)
    }

    fun showInfosCountry() {
        NavigationManager()
            .showError(
                this,
                "Country Locked",
                "If you wish to change the country of your profile, please contact the support."
            )
    }

    fun showInfosBusiness() {
        NavigationManager()
            .showError(
                this,
                "Business Locked",
                "If you wish to change the name of your business, please contact the support."
            )
    }

    //------------------------------------------
    //------ SET PICTURE
    //------------------------------------------

    fun savePicture(imgPath: String) {
        Log.d(TAG, "savePicture() :: " + imgPath)

        try {
            // decodeFile returns null rather than throwing for an unreadable file; that null
            // throws when handed to createAndSaveMediaFromBitmap and the catch below takes it.
            val bitmap = BitmapFactory.decodeFile(imgPath)
            Log.d(TAG, "savePicture() :: bitmap created")

            showLoadingScreen()
            ParseAPI.createAndSaveMediaFromBitmap(
                bitmap
            ) { isSuccess, parseMedia, e ->

                hideLoadingScreen()
                if (isSuccess) {
                    Log.d(TAG, "savePicture() :: parse media isSuccess = " + isSuccess)
                    // The uploaded media is only staged here. It reaches the customer when
                    // saveInfos runs. If the upload fails, the user is told and the old picture
                    // is kept on save.
                    if (parseMedia != null) newProfilePicture = parseMedia
                } else {
                    Log.d(TAG, "savePicture() :: parse media failed")
                    SnackBarManager().showErrorTop(this, "Error", e ?: "unknown error")
                }
            }

        } catch (e: Exception) {
            Log.d(TAG, "savePicture() :: error bitmap -> " + e.localizedMessage)
            // The exception may come after showLoadingScreen, from the upload call, so the loading
            // screen is hidden here too.
            hideLoadingScreen()
            SnackBarManager().showErrorTop(this, "Error", "This picture could not be opened.")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored for every request code, so the current picture
        // and newProfilePicture stay as they were.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            8712 -> {
                var imagesSelected = data?.extras?.getStringArray(GligarPicker.IMAGES_RESULT)

                // Only the first path is used, which matches the picker's limit of one.
                if (imagesSelected != null && imagesSelected.isNotEmpty()) {
                    val imagePath = imagesSelected[0]
                    // The preview is shown before the upload finishes, so the image on screen can
                    // differ from the saved picture if the upload then fails.
                    Glide.with(this)
                        .load(imagePath)
                        .apply(RequestOptions.circleCropTransform())
                        .into(imgProfile)

                    savePicture(imagePath)
                }
            }
        }
    }
}
