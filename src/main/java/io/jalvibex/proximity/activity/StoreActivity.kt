/*
 * Lets a customer create a new store or edit the one held in AppCore.currentStore: it fills a form
 * from the store, sends the user to separate screens for category, address and country, and writes
 * the form back to the Parse server. onCreate binds the views, hides the ten gallery slots and
 * fills the form through setupInfosStore. onPostResume runs again each time the screen returns to
 * the front, including after a selection screen, and calls refreshDescendantInformations to pull
 * the fetched address and the category into the form. A picked image is uploaded at once through
 * savePicture and kept in newStorePicture until save. Saving runs checkInfos, then saveInfosStore
 * writes the non-empty fields and saves the store in the background, and saveStoresUser adds a new
 * store to the current customer before a confirmation dialog closes the screen.
 */
package io.jalvibex.proximity.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.hbb20.CountryCodePicker
import com.opensooq.supernova.gligar.GligarPicker
import com.parse.FindCallback
import com.parse.GetCallback
import com.parse.ParseObject
import com.parse.SaveCallback

import io.jalvibex.proximity.R
import io.jalvibex.proximity.activity.bottomsheets.QRCodeBottomSheet
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.Address
import io.jalvibex.proximity.model.Store
import io.jalvibex.proximity.models.Media
import io.jalvibex.proximity.utils.NavigationManager
import io.jalvibex.proximity.utils.SnackBarManager
import io.jalvibex.proximity.utils.parse.ParseMediaUtils
import io.jalvibex.proximity.webservices.ParseAPI
import io.jalvibex.proximity.webservices.ParseTranslationAPI

/**
 * One screen serves both adding and editing. The choice is made once, in setupInfosStore, from
 * whether AppCore.currentStore was null when the screen was created.
 */
class StoreActivity : SuperActivity() {

    /**
     * Tag passed to every Log.d call in this class, so its messages can be filtered together.
     */
    val TAG : String = "StoreActivity"

    //------------------------------------------------
    // Internal Variables
    //------------------------------------------------
    var currentStore : Store? = null
    /**
     * Set by setupInfosStore and read by saveStoresUser. When true, a successful save also appends
     * the store to the current customer's store list. When false, only the confirmation dialog is
     * shown.
     */
    var isNewStore : Boolean = false

    /**
     * Scratch text built by the address fetch in refreshDescendantInformations. In that callback
     * it is the address name, followed by a space and the street when both exist. It is then
     * written into editTextAddress.
     */
    var address : String = ""
    /**
     * Filled from the store in setupInfosStore and from the fetched address in
     * refreshDescendantInformations. saveInfosStore copies it onto the store only when it is
     * non-empty.
     */
    var street : String = ""
    var streetNumber : String = ""
    var floor : String = ""
    var blockUnitNumber : String = ""
    /**
     * Built in the address fetch as the city, followed by a space and the state when both exist,
     * for example "Sydney" and "NSW" give "Sydney NSW". It is then shown in editTextCity.
     */
    var city : String = ""
    /**
     * The full address text. saveInfosStore writes it to addressFull only when it is non-empty.
     * The address fetch resets it to "" when the fetched address has no full address.
     */
    var formattedAddress : String = ""

    /**
     * Holds the last sheet opened by openQRCodeView, so onBackPressed can close that sheet instead
     * of leaving the screen.
     */
    var bottomSheetQRCode : QRCodeBottomSheet? = null

    //------------------------------------------------
    // Components
    //------------------------------------------------
    private lateinit var textTitleNavBar : TextView

    private lateinit var buttonQRCode : ImageButton

    private lateinit var editTextCategory : EditText
    private lateinit var editTextName : EditText
    private lateinit var editTextAddress : EditText
    private lateinit var editTextBlockUnitNumber : EditText
    private lateinit var editTextStreetNumber : EditText
    private lateinit var editTextCity : EditText
    private lateinit var editTextPostalCode : EditText
    private lateinit var editTextCountry : EditText
    private lateinit var editTextPhoneNumber : EditText
    private lateinit var editTextEmail : EditText
    private lateinit var editInstagram : EditText
    private lateinit var editTikTok : EditText
    private lateinit var editFacebook : EditText
    private lateinit var editTextWebsite : EditText

    private lateinit var buttonCategory : Button
    private lateinit var buttonAddress : Button
    private lateinit var buttonCountry : Button

    private lateinit var imgStore : ImageView

    private lateinit var buttonImageStore : Button
    private lateinit var buttonAddMultiImage : ImageButton
    private lateinit var buttonSaveStore : Button

    private lateinit var imgStore1: ImageView
    private lateinit var imgStore2: ImageView
    private lateinit var imgStore3: ImageView
    private lateinit var imgStore4: ImageView
    private lateinit var imgStore5: ImageView
    private lateinit var imgStore6: ImageView
    private lateinit var imgStore7: ImageView
    private lateinit var imgStore8: ImageView
    private lateinit var imgStore9: ImageView
    private lateinit var imgStore10: ImageView

    private lateinit var layoutImgStore1 : RelativeLayout
    private lateinit var layoutImgStore2 : RelativeLayout
    private lateinit var layoutImgStore3 : RelativeLayout
    private lateinit var layoutImgStore4 : RelativeLayout
    private lateinit var layoutImgStore5 : RelativeLayout
    private lateinit var layoutImgStore6 : RelativeLayout
    private lateinit var layoutImgStore7 : RelativeLayout
    private lateinit var layoutImgStore8 : RelativeLayout
    private lateinit var layoutImgStore9 : RelativeLayout
    private lateinit var layoutImgStore10 : RelativeLayout

    private lateinit var countryCodePicker : CountryCodePicker

    //------------------------------------------------
    // NEW Stores Images
    //------------------------------------------------
    private var newStorePicture: Media? = null

    //------------------------------------------------
    // OVERRIDES
    //------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every findViewById below depends on this layout being set first.
        setContentView(R.layout.activity_store)

        // Let's add Back Navigation Button
        addBackNavigationButton(null)

        // Let's check if we will Add or Modify a Store based if the CurrentStore is null or not
        currentStore = AppCore.currentStore

        //------------------------------------------------
        // Setup all the components
        //------------------------------------------------
        textTitleNavBar = findViewById(R.id.nav_top_bar_text_title)

        // Shown only when editing an existing store. setupInfosStore sets its visibility.
        buttonQRCode = findViewById(R.id.store_button_qr_code)

        editTextCategory = findViewById(R.id.store_edit_text_category)
        editTextName = findViewById(R.id.store_edit_text_name)
        editTextAddress = findViewById(R.id.store_edit_text_address)
        editTextStreetNumber = findViewById(R.id.store_edit_text_street_number)
        editTextBlockUnitNumber = findViewById(R.id.store_edit_text_block_unit_number)
        editTextCity = findViewById(R.id.store_edit_text_city)
        editTextPostalCode = findViewById(R.id.store_edit_text_postal_code)
        editTextCountry = findViewById(R.id.store_edit_text_country)
        editTextPhoneNumber = findViewById(R.id.store_edit_text_phone)
        editTextEmail = findViewById(R.id.store_edit_text_email)
        editInstagram = findViewById(R.id.store_edit_text_instagram)
        editFacebook = findViewById(R.id.store_edit_text_facebook)
        editTikTok = findViewById(R.id.store_edit_text_tik_tok)
        editTextWebsite = findViewById(R.id.store_edit_text_website)

        countryCodePicker = findViewById(R.id.store_country_picker)

        buttonCategory = findViewById(R.id.store_button_category)
        buttonAddress = findViewById(R.id.store_button_address)
        buttonCountry = findViewById(R.id.store_button_country)

        imgStore1 = findViewById(R.id.photo_multiple_image_1)
        imgStore2 = findViewById(R.id.photo_multiple_image_2)
        imgStore3 = findViewById(R.id.photo_multiple_image_3)
        imgStore4 = findViewById(R.id.photo_multiple_image_4)
        imgStore5 = findViewById(R.id.photo_multiple_image_5)

        imgStore6 = findViewById(R.id.photo_multiple_image_6)
        imgStore7 = findViewById(R.id.photo_multiple_image_7)
        imgStore8 = findViewById(R.id.photo_multiple_image_8)
        imgStore9 = findViewById(R.id.photo_multiple_image_9)
        imgStore10 = findViewById(R.id.photo_multiple_image_10)

        layoutImgStore1 = findViewById(R.id.photo_multiple_layout_image_1)
        layoutImgStore2 = findViewById(R.id.photo_multiple_layout_image_2)
        layoutImgStore3 = findViewById(R.id.photo_multiple_layout_image_3)
        layoutImgStore4 = findViewById(R.id.photo_multiple_layout_image_4)
        layoutImgStore5 = findViewById(R.id.photo_multiple_layout_image_5)
        layoutImgStore6 = findViewById(R.id.photo_multiple_layout_image_6)
        layoutImgStore7 = findViewById(R.id.photo_multiple_layout_image_7)
        layoutImgStore8 = findViewById(R.id.photo_multiple_layout_image_8)
        layoutImgStore9 = findViewById(R.id.photo_multiple_layout_image_9)
        layoutImgStore10 = findViewById(R.id.photo_multiple_layout_image_10)

        imgStore = findViewById(R.id.store_img_profile_shop)

        buttonImageStore = findViewById(R.id.store_button_camera)
        buttonAddMultiImage = findViewById(R.id.photo_multiple_button_add_photo)
        buttonSaveStore = findViewById(R.id.store_button_save)

        //------------------------------------------------
        // Setup all the interactions with the components
        //------------------------------------------------
        countryCodePicker?.setCustomMasterCountries("AU,CN,DE,FR,HK,ID,IT,JP,MY,PH,PT,ES,SG,KR,TH,US");
        // Ties the phone field to the picker, so the picker can build and check the full number
        // that saveInfosStore reads through isValidFullNumber and getFullNumberWithPlus.
        countryCodePicker?.registerCarrierNumberEditText(editTextPhoneNumber)
        editTextPhoneNumber.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })

        // Let's reset all the relativeLayout for medias
        resetMedias()

        //------------------------------------------------
        // Setup the Informations about the current Activity
        //------------------------------------------------
        setupInfosStore()

        //------------------------------------------------
        // Components EventListeners
        //------------------------------------------------
        buttonCategory.setOnClickListener(OnButtonCategoryClickListener())
        // Each button opens a screen or action through its listener. The category, address and
        // country screens are launched on top of this one, so returning from them triggers
        // onPostResume.
        buttonAddress.setOnClickListener(OnButtonAddressClickListener())
        buttonCountry.setOnClickListener(OnButtonCountryClickListener())
        buttonImageStore.setOnClickListener(OnButtonImageStoreClickListener())
        buttonQRCode.setOnClickListener(OnButtonQRCodeClickListener())
        buttonSaveStore.setOnClickListener(OnButtonSaveStoreClickListener())

        //------------------------------------------------
        // Setup Multi-Language
        //------------------------------------------------
        setupMultiLanguage()
    }

    // Setup back button with closing the bottomSheetQRCode
    override fun onBackPressed() {
        // The first press with the QR sheet open only dismisses the sheet. Without an open sheet,
        // or when none was ever created, the press goes to the normal back handling, which leaves
        // the screen.
        bottomSheetQRCode?.let { if(it.isShown) { it.dismiss(true) } else { super.onBackPressed()  } } ?: kotlin.run { super.onBackPressed() }
    }

    override fun onPostResume() {
        // This runs on the first show and on every return from another screen. On the first show
        // of an existing store, the refresh therefore runs twice: once from setupInfosStore and
        // once here.
        super.onPostResume()

        // Let's refresh informations about the Category and the Address
        refreshDescendantInformations()
    }

    //------------------------------------------------
    // METHODS
    //------------------------------------------------
    fun setupMultiLanguage() {
        // Without a translation API, the hints and the save button keep the text from the layout.
        // Only the eight listed fields and the save button are translated.
        if (AppCore.translationAPI != null) {
            val translationAPI : ParseTranslationAPI = AppCore.translationAPI!!
            translationAPI.let {
                it.translateEditTextHint(editTextCategory, getString(R.string.store_hint_category))
                it.translateEditTextHint(editTextName, getString(R.string.store_hint_name))
                it.translateEditTextHint(editTextAddress, getString(R.string.store_hint_address))
                it.translateEditTextHint(editTextPostalCode, getString(R.string.store_hint_postal_code))
                it.translateEditTextHint(editTextCity, getString(R.string.store_hint_city))
                it.translateEditTextHint(editTextCountry, getString(R.string.store_hint_country))
                it.translateEditTextHint(editTextEmail, getString(R.string.store_hint_email))
                it.translateEditTextHint(editTextWebsite, getString(R.string.store_hint_website))
                it.translateButton(buttonSaveStore, getString(R.string.store_button_save))
            }
        }
    }

    /**
     * Hides all ten gallery slots. loadMedias calls it first, so a shorter media list never leaves
     * earlier images showing in the higher slots.
     */
    fun resetMedias() {
        layoutImgStore1.visibility = View.GONE
        layoutImgStore2.visibility = View.GONE
        layoutImgStore3.visibility = View.GONE
        layoutImgStore4.visibility = View.GONE
        layoutImgStore5.visibility = View.GONE
        layoutImgStore6.visibility = View.GONE
        layoutImgStore7.visibility = View.GONE
        layoutImgStore8.visibility = View.GONE
        layoutImgStore9.visibility = View.GONE
        layoutImgStore10.visibility = View.GONE
    }

    // This method is used to setup the different informations about the current Activity
    fun setupInfosStore() {
        // Edit path: a store was already set when the screen opened. The run block after this one
        // handles the add path.
        currentStore?.let {

            isNewStore = false
            // The English title shows first and is replaced by the translated title when the
            // translation API exists.
            textTitleNavBar?.setText("Modify the Store")
            if (AppCore.translationAPI != null) {
                val translationAPI : ParseTranslationAPI = AppCore.translationAPI!!
                translationAPI.translateTextView(textTitleNavBar, getString(R.string.title_text_modifystore))
            }
            buttonQRCode?.visibility = View.VISIBLE

            // Catch any error while filling in the fields
            try {

                // Define the name of the Store
                if (!it.name.isNullOrEmpty()) { editTextName?.setText(it.name) }

                // Take the phone number of the Store when it has one
                var phone : String = if (!it.phone.isNullOrEmpty()) { it.phone } else { "" }

                // Define the email and the website of the Store
                if (!it.email.isNullOrEmpty()) {  editTextEmail?.setText(it.email) }
                if (!it.website.isNullOrEmpty()) { editTextWebsite?.setText(it.website) }

                // Define Instagram with the ID, or with the user name when there is no ID
                if (!it.instagramID.isNullOrEmpty()) { editInstagram?.setText(it.instagramID) }
                else if (!it.instagramUserName.isNullOrEmpty()) { editInstagram?.setText(it.instagramUserName) }

                // Define the Facebook and TikTok ID for the Store
                if (!it.facebookID.isNullOrEmpty()) { editFacebook?.setText(it.facebookID) }
                if (!it.tiktokID.isNullOrEmpty()) { editTikTok?.setText(it.tiktokID) }

                // Define the Addresses of the Store
                if (!it.addressFull.isNullOrEmpty()) { formattedAddress = it.addressFull }
                if (!it.street.isNullOrEmpty()) { street = it.street }
                if (!it.blockUnitNumber.isNullOrEmpty()) { editTextBlockUnitNumber?.setText(it.blockUnitNumber) }
                if (!it.streetNumber.isNullOrEmpty()) { editTextStreetNumber?.setText(it.streetNumber) }

                // Define the informations about the country where the Store is located
                if (it.country == null) { if (AppCore.currentCustomer != null) { if (AppCore.currentCustomer!!.country != null) { it.country = AppCore.currentCustomer!!.country!! } } }
                it.country?.let {
                    if(!it.name.isNullOrEmpty()) { editTextCountry?.setText(it.name) }
                }

                // A phone with no leading "+" keeps code_country at 0 and goes into the field
                // unchanged.
                if (!phone.isNullOrEmpty()) {
                    var code_country = 0
                    var phone_number = phone

                    // Country code +1
                    if (phone_number.startsWith("+1")) {
                        code_country = 1
                        phone_number = phone_number.replace("+1", "")
                    }

                    // Country code of Hong Kong
                    if (phone_number.startsWith("+852")) {
                        code_country = 852
                        phone_number = phone_number.replace("+852", "")
                    }

                    // Country code of Portugal
                    else if (phone_number.startsWith("+351")) {
                        code_country = 351
                        phone_number = phone_number.replace("+351", "")
                    } else if (phone_number.startsWith("+") && phone_number.length > 3) {
                        // Any other "+" number is split after two digits: "+33612345678" gives
                        // code 33 and "612345678". If those two characters are not digits, the
                        // code stays 0 and the rest of the store still loads.
                        var code = phone_number.substring(1, 3)
                        code_country = code.toIntOrNull() ?: 0
                        phone_number = phone_number.substring(3, phone_number.length)
                    }

                    Log.d(TAG, "setupInfos() :: Code country = ${code_country} & phone number formatted = ${phone_number}")

                    // The picker's country is set before the local number is written, so the two
                    // together rebuild the full number that saveInfosStore later reads back.
                    countryCodePicker?.setCountryForPhoneCode(code_country)
                    editTextPhoneNumber?.setText(phone_number)
                }

                // Define the main Picture for the Store
                if (it.picture != null) { ParseMediaUtils.loadImageRoundedCorner(this, imgStore, it.picture, 2) }

                // Load all the medias
                if(it.medias != null) {
                    if(!it.medias.isNullOrEmpty()) {
                        // The media objects are fetched in the background, and the slots are
                        // filled only in the callback. If the fetch fails, the error is ignored
                        // and the slots stay hidden.
                        ParseObject.fetchAllIfNeededInBackground(it.medias, FindCallback<ParseObject> { objects, e ->
                            if (e == null) {
                                loadMedias(objects as List<Media>)
                            }
                        })
                    }
                }

                // Also pulls the address and category into the form. onPostResume repeats this
                // call right after onCreate.
                refreshDescendantInformations()


            } catch (e : Exception) {
                // Any exception stops the filling partway through. Fields set before the failure
                // keep their values, and the screen stays open.
                Log.d(TAG, "setupInfos() :: catched exception = " + e.localizedMessage)
            }

        } ?: kotlin.run {
            // Add path. There was no store when the screen opened, so an empty Store is created
            // and published below.
            textTitleNavBar?.setText("Add a Store")
            buttonQRCode?.visibility = View.GONE
            if (AppCore.translationAPI != null) {
                val translationAPI : ParseTranslationAPI = AppCore.translationAPI!!
                translationAPI.translateTextView(textTitleNavBar, getString(R.string.title_text_addstore))
            }

            isNewStore = true
            // From here on, currentStore is never null, and checkInfos and saveInfosStore work on
            // this new object.
            currentStore = Store()

            if (AppCore.currentCustomer != null) { if (AppCore.currentCustomer!!.country != null) { currentStore!!.country = AppCore.currentCustomer!!.country!! } }
            // The new store is published to AppCore.currentStore, which
            // refreshDescendantInformations reads its category from.
            AppCore.currentStore = currentStore

            currentStore?.let {
                it.country?.let {
                    if(!it.name.isNullOrEmpty()) { editTextCountry?.setText(it.name) }
                }
            }
        }
    }

    // Refresh the address and the category of the Store each time the Activity is showing
    fun refreshDescendantInformations() {
        // Does nothing when AppCore.currentStore is null. Otherwise the address part is
        // asynchronous and the category part is synchronous.
        AppCore.currentStore?.let {

            // This runs in the fetch callback, after the method has returned. Each call starts
            // again: address from the address name, and city from the city.
            currentStore!!.address?.let { storeAddress ->
                storeAddress.fetchIfNeededInBackground(GetCallback<Address> { addressparse, e ->
                    if (e == null && addressparse != null) {
                        // Rebuilt from scratch on each fetch. Without this reset, repeated
                        // refreshes would keep adding the street onto the previous text.
                        if (!addressparse.name.isNullOrEmpty()) {
                            this.address = addressparse.name
                        } else { this.address = "" }
                        // Unlike the address, street, city and full address, the number and floor
                        // keep their old values when the fetched value is empty.
                        if (!addressparse.number.isNullOrEmpty()) {
                            this.streetNumber = addressparse.number
                        }
                        if (!addressparse.floor.isNullOrEmpty()) {
                            this.floor = addressparse.floor
                        }
                        if (!addressparse.street.isNullOrEmpty()) {
                            this.street = addressparse.street
                            if (this.address.isEmpty()) {
                                this.address = addressparse.street
                            } else {
                                // For example, the name "12" and the street "Main St" give "12
                                // Main St".
                                this.address = this.address + " " + addressparse.street
                            }
                        } else { this.street = "" }
                        if (!addressparse.city.isNullOrEmpty()) {
                            this.city = addressparse.city
                        } else { this.city = "" }
                        if (!addressparse.state.isNullOrEmpty()) {
                            if (this.city.isEmpty()) {
                                this.city = addressparse.state
                            } else {
                                this.city = this.city + " " + addressparse.state
                            }
                        }
                        // Only a null postal code leaves the field alone. An empty string clears
                        // it.
                        addressparse.postalCode?.let { editTextPostalCode?.setText(it) }

                        if (!addressparse.fullAddress.isNullOrEmpty()) {
                            this.formattedAddress = addressparse.fullAddress
                        } else { this.formattedAddress = "" }
                        // The city, address and street number fields are written only after all
                        // the values are built. The postal code above is already written as it is
                        // read.
                        editTextCity?.setText(this.city)
                        editTextAddress?.setText(this.address)
                        editTextStreetNumber?.setText(this.streetNumber)
                    }
                })
            }

            // Copies the category held by AppCore.currentStore onto currentStore, then shows its
            // name in the read-only category field.
            if (AppCore.currentStore!!.categorie != null) {
                currentStore?.let {
                    AppCore.currentStore!!.categorie?.let {
                        currentStore!!.categorie = it
                    }
                }
                editTextCategory?.setText(AppCore.currentStore!!.categorie!!.getName())
            }

        }
    }

    // Loading Medias for the current Store
    fun loadMedias(medias : List<Media>) {
        // Clearing all the slots first means a list shorter than the last one leaves no leftover
        // images.
        resetMedias()

        if(!medias.isNullOrEmpty()) {
            // Only indexes 0 to 9 have a slot. Media past the tenth match no branch and are not
            // shown.
            medias.forEachIndexed { index, parseMedia ->

                when (index) {
                    0 -> {
                        ParseMediaUtils.loadImageRoundedCorner(this, imgStore1, parseMedia, 2)
                        layoutImgStore1.visibility = View.VISIBLE
                    }

                    1 -> {
                        ParseMediaUtils.loadImageRoundedCorner(this, imgStore2, parseMedia, 2)
                        layoutImgStore2.visibility = View.VISIBLE
                    }

                    2 -> {
                        ParseMediaUtils.loadImageRoundedCorner(this, imgStore3, parseMedia, 2)
                        layoutImgStore3.visibility = View.VISIBLE
                    }

                    3 -> {
                        ParseMediaUtils.loadImageRoundedCorner(this, imgStore4, parseMedia, 2)
                        layoutImgStore4.visibility = View.VISIBLE
                    }

                    4 -> {
                        ParseMediaUtils.loadImageRoundedCorner(this, imgStore5, parseMedia, 2)
                        layoutImgStore5.visibility = View.VISIBLE
                    }

                    5 -> {
                        ParseMediaUtils.loadImageRoundedCorner(this, imgStore6, parseMedia, 2)
                        layoutImgStore6.visibility = View.VISIBLE
                    }

                    6 -> {
                        ParseMediaUtils.loadImageRoundedCorner(this, imgStore7, parseMedia, 2)
                        layoutImgStore7.visibility = View.VISIBLE
                    }

                    7 -> {
                        ParseMediaUtils.loadImageRoundedCorner(this, imgStore8, parseMedia, 2)
                        layoutImgStore8.visibility = View.VISIBLE
                    }

                    8 -> {
                        ParseMediaUtils.loadImageRoundedCorner(this, imgStore9, parseMedia, 2)
                        layoutImgStore9.visibility = View.VISIBLE
                    }

                    9 -> {
                        ParseMediaUtils.loadImageRoundedCorner(this, imgStore10, parseMedia, 2)
                        layoutImgStore10.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Launched on top of this screen. The category is read back in onPostResume through
     * refreshDescendantInformations.
     */
    fun goToCategorySelectActivity() {
        var navigationManager = NavigationManager()
        navigationManager.launchActivity(this, CategorySelectionActivity::class.java)
    }

    /**
     * Launched on top of this screen. The address is read back in onPostResume through
     * refreshDescendantInformations.
     */
    fun goToAddressSelectActivity() {
        var navigationManager = NavigationManager()
        navigationManager.launchActivity(this, AddressSelectionActivity::class.java)
    }

    /**
     * Launched on top of this screen. checkInfos requires a country on currentStore before the
     * form can be saved.
     */
    fun goToCountrySelectActivity() {
        var navigationManager = NavigationManager()
        navigationManager.launchActivity(this, CountrySelectionActivity::class.java)
    }

    /**
     * Checks in a fixed order: category, then name, address, city, postal code and country. It
     * shows one snackbar for the first missing item only and returns false. It returns true only
     * when every check passes.
     */
    fun checkInfos() : Boolean {

        currentStore?.let {
            if (it.categorie != null) {
                // Check the name of the Store
                if(editTextName.text.isNullOrEmpty()) {
                    var snackbarmanager = SnackBarManager()
                    snackbarmanager.showErrorTop(this,"Name Missing","Please enter a name for this business.")
                    return false
                }
                // Check the address of the Store
                if(editTextAddress.text.isNullOrEmpty()) {
                    var snackbarmanager = SnackBarManager()
                    snackbarmanager.showErrorTop(this,"Address Missing","Please enter a address for this business.")
                    return false
                }
                // Check the city if the address is valid
                if(editTextCity.text.isNullOrEmpty()) {
                    var snackbarmanager = SnackBarManager()
                    snackbarmanager.showErrorTop(this,"City Missing","Please enter the city where the business is located.")
                    return false
                }
                // Check the postal code if the address is valid
                if(editTextPostalCode.text.isNullOrEmpty()) {
                    var snackbarmanager = SnackBarManager()
                    snackbarmanager.showErrorTop(this,"Postal Code Missing","Please enter the postal code where the business is located.")
                    return false
                }
                // Check the country of the Store
                if(currentStore?.country == null) {
                    var snackbarmanager = SnackBarManager()
                    snackbarmanager.showErrorTop(this,"Country Missing","Please choose a country for this business.")
                    return false
                }
            } else {
                var snackbarmanager = SnackBarManager()
                snackbarmanager.showErrorTop(this,"Category Missing", "Please choose a category for this business.")
                return false
            }
        } ?: run {
            var snackbarmanager = SnackBarManager()
            snackbarmanager.showErrorTop(this,"Category Missing", "Please choose a category for this business.")
            return false
        }

        return true
    }

    /**
     * Copies the form onto currentStore. The name is always written, but every other field is
     * written only when its source is non-empty, so a field cleared in the form keeps its old
     * value on the store.
     */
    fun saveInfosStore(){
        currentStore?.let {

            // The loading screen stays up until the save callback hides it, whether the save
            // succeeds or fails.
            showLoadingScreen()

            it.name = editTextName.text.toString()

            if(street.isNotEmpty()) { it.street = street }
            if(!editTextCity.text.isNullOrEmpty()) { it.city = editTextCity.text.toString() }
            if(!editTextPostalCode.text.isNullOrEmpty()) { it.postalCode = editTextPostalCode.text.toString() }
            if(!editTextBlockUnitNumber.text.isNullOrEmpty()) { it.blockUnitNumber = editTextBlockUnitNumber.text.toString() }
            if(!editTextStreetNumber.text.isNullOrEmpty()) { it.streetNumber = editTextStreetNumber.text.toString() }
            // formattedAddress comes from the store or from the last address fetch, not from any
            // text field.
            if(formattedAddress.isNotEmpty()) { it.addressFull = formattedAddress }

            // Social Networks
            if(!editInstagram.text.isNullOrEmpty()) { it.instagramID = editInstagram.text.toString() }
            if(!editTikTok.text.isNullOrEmpty()) { it.tiktokID = editTikTok.text.toString() }
            if(!editFacebook.text.isNullOrEmpty()) { it.facebookID = editFacebook.text.toString() }

            // Other Informations
            if(!editTextWebsite.text.isNullOrEmpty()) { it.website = editTextWebsite.text.toString() }
            if(!editTextEmail.text.isNullOrEmpty()) { it.email = editTextEmail.text.toString() }

            // Phone
            if (countryCodePicker.isValidFullNumber) {
                // Only a number the picker validates is stored here, with its country code
                it.phone = countryCodePicker.getFullNumberWithPlus()
            }

            // Picture
            newStorePicture?.let { media -> it.picture = media }

            // Production
            if (it.isProduction == null) { it.isProduction = true }

            // Let's save all the informations about the Store
            it.saveInBackground(SaveCallback { e ->
                hideLoadingScreen()

                if(e != null) {
                    var snackbarmanager = SnackBarManager()
                    // On failure, the error code and message are shown, and the customer is not
                    // updated.
                    snackbarmanager.showErrorTop(this,"Error ${e.code}", e.localizedMessage ?: "unknown")
                } else {
                    // Link the saved Store to the current Customer
                   saveStoresUser(currentStore!!)
                }
            })
        }
    }

    /**
     * Called only from the successful store save. Both paths end in the same dialog, whose OK
     * button leaves the screen through onBackPressed.
     */
    fun saveStoresUser(store : Store) {
        if(isNewStore) {
            // New Store
            var stores : MutableList<Store> =
                if(AppCore.currentCustomer != null) { if(!AppCore.currentCustomer!!.stores.isNullOrEmpty()) { AppCore.currentCustomer!!.stores!! } else { mutableListOf() } }
                else { mutableListOf() }

            stores.add(store)
            // The list is written back and the customer is saved in the background. The dialog
            // appears only after that save succeeds.
            AppCore.currentCustomer!!.stores = stores
            AppCore.currentCustomer!!.saveInBackground(SaveCallback { e ->
                if(e != null) {
                    var snackbarmanager = SnackBarManager()
                    snackbarmanager.showErrorTop(this,"Error ${e.code}", e.localizedMessage ?: "unknown")
                } else {
                    // Saved Informations
                    var navigationManager = NavigationManager()
                    navigationManager.showError(this, "Informations Saved", "Your business informations have been saved" , "OK") { _, _ -> onBackPressed() }
                }
            })
        } else {
            // Edit the current store, no need to add it to the Customer again
            var navigationManager = NavigationManager()
            navigationManager.showError(this, "Informations Saved", "Your business informations have been saved" , "OK") { _, _ -> onBackPressed() }
        }
    }

    //------------------------------------------------
    // UI METHOD
    //------------------------------------------------
    fun openImagePicker() {
        // One image at a time. The request code set here must match the one onActivityResult
        // checks, or the pick is ignored.
        GligarPicker().limit(1)
                      .disableCamera(false)
                      .cameraDirect(false)
                      .requestCode(8712)
                      .withActivity(this)
                      .show()
    }

    fun openQRCodeView() {
        var activity = this
        // A new sheet is built on every tap. The field then points at the newest sheet, which
        // onBackPressed checks.
        var sheet = QRCodeBottomSheet(activity)
        sheet.show()

        bottomSheetQRCode = sheet
        bottomSheetQRCode?.currentActivity = activity
    }

    //------------------------------------------------
    // SERVER API METHOD
    //------------------------------------------------
    // This method is used to save a picture (Bitmap) into the Server
    fun savePicture(imgPath : String) {
        // Called from onActivityResult with the first picked path, after the preview is already
        // shown.
        Log.d(TAG, "savePicture() :: ${imgPath}")

        try {
            // decodeFile returns null for a file it cannot read. Assigning that to a non-null
            // Bitmap throws, the catch below takes it and tells the user; no loading screen is
            // shown.
            val bitmap : Bitmap = BitmapFactory.decodeFile(imgPath)
            Log.d(TAG, "savePicture() :: bitmap created")

            // Enable Loading Screen
            showLoadingScreen()

            // Save Image
            ParseAPI.createAndSaveMediaFromBitmap(bitmap) { isSuccess, parseMedia, error ->

                // Hide Loading Screen
                hideLoadingScreen()

                if (isSuccess) {
                    Log.d(TAG, "savePicture() :: parse media isSuccess = ${isSuccess}")

                    parseMedia?.let { newStorePicture = it }
                } else {
                    Log.d(TAG, "savePicture() :: parse media failed")
                    SnackBarManager().showErrorTop(this, "Error", error ?: "unknown error")
                }
            } // end of create and Save Media from Bitmap

        } catch (e : java.lang.Exception) {
            Log.d(TAG, "savePicture() :: error bitmap -> " + e.localizedMessage)
            // Reached when the file cannot be decoded, before any loading screen is shown.
            SnackBarManager().showErrorTop(this, "Error", "This picture could not be opened.")
        } // end of catch
    } // end of savePicture

    //------------------------------------------------
    // OVERRIDES
    //------------------------------------------------
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled pick or any other request code leaves the picture unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 8712) {
                val imgPath = data?.extras?.getStringArray(GligarPicker.IMAGES_RESULT)

                if(imgPath != null) {
                    if (!imgPath.isNullOrEmpty()) {
                        // The picker is limited to one image, so only the first path is used.
                        var imgFilePath = imgPath.get(0)

                        // The preview appears at once, before the upload finishes. The store
                        // picture itself changes only after a successful upload and a save.
                        Glide.with(this)
                            .load(imgFilePath)
                            .centerCrop()
                            .into(imgStore)

                        // Save the picture into the Server
                        savePicture(imgFilePath)
                    }
                }
            }
        }
    }

    //------------------------------------------------
    //COMPONENTS EVENTLISTENER
    //------------------------------------------------
    inner class OnButtonCategoryClickListener : View.OnClickListener {
        /**
         * Opens the category selection screen.
         */
        override fun onClick(p0: View?) {
            goToCategorySelectActivity()
        }
    }

    inner class OnButtonAddressClickListener : View.OnClickListener {
        /**
         * Opens the address selection screen.
         */
        override fun onClick(p0: View?) {
            goToAddressSelectActivity()
        }
    }

    inner class OnButtonCountryClickListener : View.OnClickListener {
        /**
         * Opens the country selection screen.
         */
        override fun onClick(p0: View?) { goToCountrySelectActivity() }
    }

    inner class OnButtonImageStoreClickListener : View.OnClickListener {
        /**
         * Opens the single-image picker. The result arrives in onActivityResult.
         */
        override fun onClick(p0: View?) {
            openImagePicker()
        } // end of onClick
    }

    inner class OnButtonQRCodeClickListener : View.OnClickListener {
        /**
         * Opens a new QR code sheet. The button is hidden for new stores.
         */
        override fun onClick(p0: View?) { openQRCodeView() }
    }

    inner class OnButtonSaveStoreClickListener : View.OnClickListener {
        override fun onClick(p0: View?) {
            // Nothing is written unless checkInfos passes. A failed check has already shown its
            // own snackbar.
            if(checkInfos()) { saveInfosStore() }
        }
    }



}
