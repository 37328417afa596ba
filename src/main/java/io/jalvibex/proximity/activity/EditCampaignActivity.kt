/*
 * Lets the user edit the campaign held in AppCore.currentCampaign: its brief, offer description,
 * offer value, a cover picture and a list of extra pictures. onCreate binds the views and calls
 * setupInfos. setupInfos copies values from the in-store or online sub-campaign, chosen by
 * isInStore, into the form and into coverMedia and listMedias; loadMedias then draws listMedias
 * into ten fixed slots. Pictures come from GligarPicker and are routed by request code in
 * onActivityResult: the cover is cropped to 16:9 first, extra pictures are uploaded as picked, and
 * each successful ParseAPI upload updates coverMedia or listMedias. The offer description comes
 * back from OfferDescriptionActivity through AppCore fields read in onPostResume, and saving runs
 * checkInfos and then saveInfos.
 */
package io.jalvibex.proximity.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.opensooq.supernova.gligar.GligarPicker
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import io.jalvibex.proximity.R
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.models.Media
import io.jalvibex.proximity.utils.NavigationManager
import io.jalvibex.proximity.utils.parse.ParseMediaUtils
import io.jalvibex.proximity.webservices.ParseAPI
import java.io.File

/**
 * Extends SuperActivity, whose showLoadingScreen, hideLoadingScreen and addBackNavigationButton
 * are called throughout.
 */
class EditCampaignActivity : SuperActivity() {

    private lateinit var textTitleNavBar : TextView

    private lateinit var imgCoverMedia: ImageView
    private lateinit var buttonChangeCover : ImageButton
    private lateinit var buttonAddMedia : ImageButton

    /**
     * The media that saveInfos stores as the cover. It is set from the loaded sub-campaign and
     * replaced only when an upload of a cropped cover succeeds. While it is null, saveInfos leaves
     * the stored cover as it is.
     */
    private var coverMedia : Media? = null
    /**
     * Extra pictures in display order: item i is shown in slot i + 1, and that slot's delete
     * button removes index i. Null and empty are both treated as having no pictures.
     */
    private var listMedias : MutableList<Media>? = null

    /**
     * Set by the two picker buttons right before openImagePicker, which reads it to choose the
     * request code and to decide whether the five-picture limit applies.
     */
    private var isCoverPhoto : Boolean = false

    private lateinit var editTextBrief : EditText
    private lateinit var editTextOfferDescription : EditText
    private lateinit var editTextOfferValue : EditText

    private lateinit var buttonOfferDescription : AppCompatButton

    private lateinit var buttonSaveChanges : AppCompatButton

    /**
     * Ten fixed slots. loadMedias hides all of them and then shows one per item of listMedias, so
     * no item past the tenth is ever shown.
     */
    private lateinit var layoutMediaOne : RelativeLayout
    private lateinit var layoutMediaTwo : RelativeLayout
    private lateinit var layoutMediaThree : RelativeLayout
    private lateinit var layoutMediaFour : RelativeLayout
    private lateinit var layoutMediaFive : RelativeLayout
    private lateinit var layoutMediaSix : RelativeLayout
    private lateinit var layoutMediaSeven : RelativeLayout
    private lateinit var layoutMediaEight : RelativeLayout
    private lateinit var layoutMediaNine : RelativeLayout
    private lateinit var layoutMediaTen : RelativeLayout

    private lateinit var imgMediaOne : ImageView
    private lateinit var imgMediaTwo : ImageView
    private lateinit var imgMediaThree : ImageView
    private lateinit var imgMediaFour : ImageView
    private lateinit var imgMediaFive : ImageView
    private lateinit var imgMediaSix : ImageView
    private lateinit var imgMediaSeven : ImageView
    private lateinit var imgMediaEight : ImageView
    private lateinit var imgMediaNine : ImageView
    private lateinit var imgMediaTen : ImageView

    /**
     * Rebound on every loadMedias call, so each button holds the current index of the picture in
     * its slot.
     */
    private lateinit var buttonDeleteMediaOne : AppCompatImageButton
    private lateinit var buttonDeleteMediaTwo : AppCompatImageButton
    private lateinit var buttonDeleteMediaThree : AppCompatImageButton
    private lateinit var buttonDeleteMediaFour : AppCompatImageButton
    private lateinit var buttonDeleteMediaFive : AppCompatImageButton
    private lateinit var buttonDeleteMediaSix : AppCompatImageButton
    private lateinit var buttonDeleteMediaSeven : AppCompatImageButton
    private lateinit var buttonDeleteMediaEight : AppCompatImageButton
    private lateinit var buttonDeleteMediaNine : AppCompatImageButton
    private lateinit var buttonDeleteMediaTen : AppCompatImageButton

    private val TAG = "EditCampaignActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_campaign)

        addBackNavigationButton(null)

        // Clears any selection left in AppCore by an earlier visit to OfferDescriptionActivity.
        // Without this, the first onPostResume could overwrite the text loaded by setupInfos with
        // a stale choice. It also means saveInfos changes the description only when a choice is
        // made from this screen.
        AppCore.currentOfferDescription = null
        AppCore.currentOfferDescriptionManual = null

        textTitleNavBar = findViewById(R.id.nav_top_bar_text_title)

        imgCoverMedia = findViewById(R.id.edit_campaign_img_cover_picture)
        buttonChangeCover = findViewById(R.id.edit_campaign_button_add_cover)
        buttonAddMedia = findViewById(R.id.photo_multiple_button_add_photo)

        buttonOfferDescription = findViewById(R.id.edit_campaign_button_offer_description)

        buttonSaveChanges = findViewById(R.id.edit_campaign_button_save_changes)

        editTextBrief = findViewById(R.id.edit_campaign_edit_text_brief)
        editTextOfferDescription = findViewById(R.id.edit_campaign_edit_text_offer_description)
        editTextOfferValue = findViewById(R.id.edit_campaign_edit_text_offer_value)

        layoutMediaOne = findViewById(R.id.photo_multiple_layout_image_1)
        layoutMediaTwo = findViewById(R.id.photo_multiple_layout_image_2)
        layoutMediaThree = findViewById(R.id.photo_multiple_layout_image_3)
        layoutMediaFour = findViewById(R.id.photo_multiple_layout_image_4)
        layoutMediaFive = findViewById(R.id.photo_multiple_layout_image_5)
        layoutMediaSix = findViewById(R.id.photo_multiple_layout_image_6)
        layoutMediaSeven = findViewById(R.id.photo_multiple_layout_image_7)
        layoutMediaEight = findViewById(R.id.photo_multiple_layout_image_8)
        layoutMediaNine = findViewById(R.id.photo_multiple_layout_image_9)
        layoutMediaTen = findViewById(R.id.photo_multiple_layout_image_10)

        imgMediaOne = findViewById(R.id.photo_multiple_image_1)
        imgMediaTwo = findViewById(R.id.photo_multiple_image_2)
        imgMediaThree = findViewById(R.id.photo_multiple_image_3)
        imgMediaFour = findViewById(R.id.photo_multiple_image_4)
        imgMediaFive = findViewById(R.id.photo_multiple_image_5)
        imgMediaSix = findViewById(R.id.photo_multiple_image_6)
        imgMediaSeven = findViewById(R.id.photo_multiple_image_7)
        imgMediaEight = findViewById(R.id.photo_multiple_image_8)
        imgMediaNine = findViewById(R.id.photo_multiple_image_9)
        imgMediaTen = findViewById(R.id.photo_multiple_image_10)

        buttonDeleteMediaOne = findViewById(R.id.photo_multiple_button_close_1)
        buttonDeleteMediaTwo = findViewById(R.id.photo_multiple_button_close_2)
        buttonDeleteMediaThree = findViewById(R.id.photo_multiple_button_close_3)
        buttonDeleteMediaFour = findViewById(R.id.photo_multiple_button_close_4)
        buttonDeleteMediaFive = findViewById(R.id.photo_multiple_button_close_5)
        buttonDeleteMediaSix = findViewById(R.id.photo_multiple_button_close_6)
        buttonDeleteMediaSeven = findViewById(R.id.photo_multiple_button_close_7)
        buttonDeleteMediaEight = findViewById(R.id.photo_multiple_button_close_8)
        buttonDeleteMediaNine = findViewById(R.id.photo_multiple_button_close_9)
        buttonDeleteMediaTen = findViewById(R.id.photo_multiple_button_close_10)

        // Each button gets its own listener object. The two picker listeners differ only in the
        // isCoverPhoto value they set before opening the picker.
        buttonChangeCover.setOnClickListener(OnButtonChangeCoverMediaClickListener())

        buttonAddMedia.setOnClickListener(OnButtonAddMediaClickListener())

        buttonOfferDescription.setOnClickListener(OnButtonOfferDescriptionClickListener())

        buttonSaveChanges.setOnClickListener(OnButtonSaveInfosClickListener())

        // Runs only after every view is bound, because it writes into the edit texts and image
        // views.
        setupInfos()

        textTitleNavBar.text = "Edit Campaign"
    }

    /**
     * Runs on every resume, including the return from OfferDescriptionActivity, so a description
     * chosen there appears in the field.
     */
    override fun onPostResume() {
        super.onPostResume()
        Log.d(TAG, "onPostResume()")
        setupOfferDescriptions()
    }

    private fun setupInfos() {
        Log.d(TAG, "setupInfos()")

        // With no current campaign nothing is loaded, and the fields keep whatever the layout
        // gives them.
        AppCore.currentCampaign?.let {
            Log.d(TAG, "setupInfos() :: campaign OK")

            val isInStore = it.isInStore
            // isInStore picks which sub-campaign supplies the values. If that sub-campaign is
            // null, the else branch clears the three fields, and coverMedia and listMedias stay
            // null.
            if (isInStore && it.campainInStore != null) {
                if (it.campainInStore!!.coverMedia != null) {
                    coverMedia = it.campainInStore!!.coverMedia
                }
                editTextBrief.setText(if (it.campainInStore!!.moreInfos != null) it.campainInStore!!.moreInfos else "")

                // A manual description wins over the chosen description's title. With title "Free
                // coffee" and manual text "Two for one", the field shows "Two for one"; with
                // neither set, it is empty.
                var offerDescriptionDataText = ""
                if (it.campainInStore!!.offerDescription != null) {
                    if (!it.campainInStore!!.offerDescription?.title.isNullOrEmpty()) {
                        offerDescriptionDataText = it.campainInStore!!.offerDescription?.title ?: ""
                    }
                }
                if (!it.campainInStore!!.offerDescriptionManual.isNullOrEmpty()) {
                    offerDescriptionDataText = it.campainInStore!!.offerDescriptionManual ?: ""
                }
                editTextOfferDescription.setText(offerDescriptionDataText)

                // A price of 0 or less shows an empty field, which checkInfos then rejects until a
                // number is typed.
                editTextOfferValue.setText(if (it.campainInStore!!.priceValue > 0) "${it.campainInStore!!.priceValue}" else "")

                // An empty list is not taken over, so listMedias stays null and every picture slot
                // stays hidden.
                if (!it.campainInStore!!.medias.isNullOrEmpty()) {
                    listMedias = it.campainInStore!!.medias
                }
            } else if (!isInStore && it.campainOnline != null) {
                if (it.campainOnline!!.coverMedia != null) {
                    coverMedia = it.campainOnline!!.coverMedia
                }
                editTextBrief.setText(if (it.campainOnline!!.moreInfos != null) it.campainOnline!!.moreInfos else "")

                var offerDescriptionDataText = ""
                if (it.campainOnline!!.offerDescription != null) {
                    if (!it.campainOnline!!.offerDescription?.title.isNullOrEmpty()) {
                        offerDescriptionDataText = it.campainOnline!!.offerDescription?.title ?: ""
                    }
                }
                if (!it.campainOnline!!.offerDescriptionManual.isNullOrEmpty()) {
                    offerDescriptionDataText = it.campainOnline!!.offerDescriptionManual ?: ""
                }
                editTextOfferDescription.setText(offerDescriptionDataText)

                editTextOfferValue.setText(if (it.campainOnline!!.priceValue > 0) "${it.campainOnline!!.priceValue}" else "")

                if (!it.campainOnline!!.medias.isNullOrEmpty()) {
                    listMedias = it.campainOnline!!.medias
                }
            } else {
                editTextBrief.setText("")
                editTextOfferDescription.setText("")
                editTextOfferValue.setText("")
            }

            ParseMediaUtils.loadImageRoundedCorner(this@EditCampaignActivity, imgCoverMedia, coverMedia, 5)

            loadMedias()
        }
    }
    /**
     * Manual text in AppCore takes priority over the chosen description's title. When both are
     * null the field is left untouched, which keeps the text loaded by setupInfos.
     */
    private fun setupOfferDescriptions() {
        Log.d(TAG, "setupOfferDescriptions()")
        if (!AppCore.currentOfferDescriptionManual.isNullOrEmpty()) {
            editTextOfferDescription.setText(AppCore.currentOfferDescriptionManual)
        } else {
            if (AppCore.currentOfferDescription != null) {
                editTextOfferDescription.setText(AppCore.currentOfferDescription!!.title)
            }
        }
    }

    /**
     * Hides every slot and cancels any Glide load still bound to its image. A slot freed by a
     * deletion then shows nothing, and a late load cannot paint into it.
     */
    private fun refreshMedias() {
        Log.d(TAG, "refreshMedias()")
        layoutMediaOne.visibility = View.GONE
        layoutMediaTwo.visibility = View.GONE
        layoutMediaThree.visibility = View.GONE
        layoutMediaFour.visibility = View.GONE
        layoutMediaFive.visibility = View.GONE
        layoutMediaSix.visibility = View.GONE
        layoutMediaSeven.visibility = View.GONE
        layoutMediaEight.visibility = View.GONE
        layoutMediaNine.visibility = View.GONE
        layoutMediaTen.visibility = View.GONE
        Glide.with(this@EditCampaignActivity).clear(imgMediaOne)
        Glide.with(this@EditCampaignActivity).clear(imgMediaTwo)
        Glide.with(this@EditCampaignActivity).clear(imgMediaThree)
        Glide.with(this@EditCampaignActivity).clear(imgMediaFour)
        Glide.with(this@EditCampaignActivity).clear(imgMediaFive)
        Glide.with(this@EditCampaignActivity).clear(imgMediaSix)
        Glide.with(this@EditCampaignActivity).clear(imgMediaSeven)
        Glide.with(this@EditCampaignActivity).clear(imgMediaEight)
        Glide.with(this@EditCampaignActivity).clear(imgMediaNine)
        Glide.with(this@EditCampaignActivity).clear(imgMediaTen)
    }
    /**
     * Rebuilds the slots from scratch. It resets everything, then for item i shows slot i + 1,
     * loads its picture with corner value 2 and binds its delete button to index i. For a list of
     * three, deleting index 0 leaves two items. The rerun then binds slot one to index 0 and slot
     * two to index 1, while slot three stays hidden.
     */
    private fun loadMedias() {
        Log.d(TAG, "loadMedias()")
        refreshMedias()

        // The cover is drawn again here. refreshMedias does not clear it, so a null coverMedia
        // leaves it as it was.
        if (coverMedia != null) {
            ParseMediaUtils.loadImageRoundedCorner(this@EditCampaignActivity, imgCoverMedia, coverMedia, 5)
        }

        listMedias?.let {
            if (!it.isNullOrEmpty()) {
                for ((index , item) in it.withIndex()) {
                    when (index) {
                        0 -> {
                            layoutMediaOne.visibility = View.VISIBLE
                            ParseMediaUtils.loadImageRoundedCorner(this@EditCampaignActivity, imgMediaOne, item, 2)
                            buttonDeleteMediaOne.setOnClickListener(OnButtonDeleteMediaClickListener(index))
                        }
                        1 -> {
                            layoutMediaTwo.visibility = View.VISIBLE
                            ParseMediaUtils.loadImageRoundedCorner(this@EditCampaignActivity, imgMediaTwo, item, 2)
                            buttonDeleteMediaTwo.setOnClickListener(OnButtonDeleteMediaClickListener(index))
                        }
                        2 -> {
                            layoutMediaThree.visibility = View.VISIBLE
                            ParseMediaUtils.loadImageRoundedCorner(this@EditCampaignActivity, imgMediaThree, item, 2)
                            buttonDeleteMediaThree.setOnClickListener(OnButtonDeleteMediaClickListener(index))
                        }
                        3 -> {
                            layoutMediaFour.visibility = View.VISIBLE
                            ParseMediaUtils.loadImageRoundedCorner(this@EditCampaignActivity, imgMediaFour, item, 2)
                            buttonDeleteMediaFour.setOnClickListener(OnButtonDeleteMediaClickListener(index))
                        }
                        4 -> {
                            layoutMediaFive.visibility = View.VISIBLE
                            ParseMediaUtils.loadImageRoundedCorner(this@EditCampaignActivity, imgMediaFive, item, 2)
                            buttonDeleteMediaFive.setOnClickListener(OnButtonDeleteMediaClickListener(index))
                        }
                        5 -> {
                            layoutMediaSix.visibility = View.VISIBLE
                            ParseMediaUtils.loadImageRoundedCorner(this@EditCampaignActivity, imgMediaSix, item, 2)
                            buttonDeleteMediaSix.setOnClickListener(OnButtonDeleteMediaClickListener(index))
                        }
                        6 -> {
                            layoutMediaSeven.visibility = View.VISIBLE
                            ParseMediaUtils.loadImageRoundedCorner(this@EditCampaignActivity, imgMediaSeven, item, 2)
                            buttonDeleteMediaSeven.setOnClickListener(OnButtonDeleteMediaClickListener(index))
                        }
                        7 -> {
                            layoutMediaEight.visibility = View.VISIBLE
                            ParseMediaUtils.loadImageRoundedCorner(this@EditCampaignActivity, imgMediaEight, item, 2)
                            buttonDeleteMediaEight.setOnClickListener(OnButtonDeleteMediaClickListener(index))
                        }
                        8 -> {
                            layoutMediaNine.visibility = View.VISIBLE
                            ParseMediaUtils.loadImageRoundedCorner(this@EditCampaignActivity, imgMediaNine, item, 2)
                            buttonDeleteMediaNine.setOnClickListener(OnButtonDeleteMediaClickListener(index))
                        }
                        9 -> {
                            layoutMediaTen.visibility = View.VISIBLE
                            ParseMediaUtils.loadImageRoundedCorner(this@EditCampaignActivity, imgMediaTen, item, 2)
                            buttonDeleteMediaTen.setOnClickListener(OnButtonDeleteMediaClickListener(index))
                        }
                        else -> {
                            // An eleventh or later item ends the method, since there are only ten
                            // slots.
                            return
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows a locally cropped cover at once, center-cropped with rounded corners of 25, with grey
     * drawables as placeholder and on error. The view is cleared first, so a null or empty path
     * leaves it blank.
     */
    private fun loadCover(imagePath : String?) {
        Glide.with(this@EditCampaignActivity).clear(imgCoverMedia)
        if (!imagePath.isNullOrEmpty()) {
            Glide.with(this@EditCampaignActivity)
                .load(imagePath)
                .centerCrop()
                .transform(MultiTransformation(
                    CenterCrop(),
                    RoundedCorners(25)
                ))
                .apply(
                    RequestOptions()
                        .error(R.drawable.background_rounded_grey)
                        .placeholder(R.drawable.background_rounded_grey_light)
                )
                .into(imgCoverMedia)
        }
    }
    /**
     * Decodes the picked file and uploads it through ParseAPI. On success it appends the returned
     * media to listMedias, creating the list if it is null, and redraws the slots. A failed upload
     * is only logged and leaves the list unchanged. The loading screen is shown before the upload
     * and hidden either in the callback or in the catch.
     */
    private fun saveOtherMedia(imgPath : String?) {
        Log.d(TAG, "saveOtherMedia() :: ${imgPath ?: "null"}")
        if (!imgPath.isNullOrEmpty()) {
            try {
                showLoadingScreen()
                // decodeFile returns null for an unreadable file. Assigning that to the non-null
                // Bitmap type throws, and the catch below then hides the loading screen.
                val bitmap: Bitmap = BitmapFactory.decodeFile(imgPath)
                Log.d(TAG, "saveOtherMedia() :: bitmap created")
                ParseAPI.createAndSaveMediaFromBitmap(bitmap) { isSuccess, media, message ->
                    hideLoadingScreen()
                    if (isSuccess) {
                        Log.d(TAG, "saveOtherMedia() :: parse media isSuccess = $isSuccess")
                        media?.let {
                            if (listMedias == null) {
                                listMedias = mutableListOf()
                            }
                            listMedias!!.add(it)
                            loadMedias()
                        }
                    } else {
                        Log.d(TAG, "saveOtherMedia() :: parse media failed")
                    }
                }
            } catch (e: Exception) {
                Log.d(TAG, "saveOtherMedia() :: error bitmap -> ${e.localizedMessage}")
                hideLoadingScreen()
            }
        }
    }
    /**
     * Uploads the cropped cover the same way saveOtherMedia uploads a picture, but only replaces
     * coverMedia on success. The preview drawn by loadCover stays in either case. What saveInfos
     * stores is whatever coverMedia holds when save is tapped.
     */
    private fun saveCover(imgPath : String?) {
        Log.d(TAG, "saveCover() :: ${imgPath ?: "null"}")
        if (!imgPath.isNullOrEmpty()) {
            try {
                showLoadingScreen()
                val bitmap: Bitmap = BitmapFactory.decodeFile(imgPath)
                Log.d(TAG, "saveCover() :: bitmap created")
                ParseAPI.createAndSaveMediaFromBitmap(bitmap) { isSuccess, media, message ->
                    hideLoadingScreen()
                    if (isSuccess) {
                        Log.d(TAG, "saveCover() :: parse media isSuccess = $isSuccess")
                        media?.let {
                            coverMedia = it
                        }
                    } else {
                        Log.d(TAG, "saveCover() :: parse media failed")
                    }
                }
            } catch (e: Exception) {
                Log.d(TAG, "saveCover() :: error bitmap -> ${e.localizedMessage}")
                hideLoadingScreen()
            }
        }
    }

    /**
     * Opens the crop screen on the picked file with guidelines and a fixed 16:9 ratio. Its result
     * returns to onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private fun cropImage(imgPath : String) {
        CropImage.activity(Uri.fromFile(File(imgPath)))
            .setGuidelines(CropImageView.Guidelines.ON)
            .setFixAspectRatio(true)
            .setAspectRatio(16, 9)
            .start(this)
    }

    /**
     * Checks stop at the first failure, so at most one dialog is shown, in the order brief,
     * description, value. Only the brief is trimmed; a description of only spaces passes. The value
     * must be a whole number that fits in an Int.
     */
    private fun checkInfos() : Boolean {
        Log.d(TAG, "checkInfos()")
        var returnValue = true
        val briefText = editTextBrief.text
        if (briefText.isNullOrEmpty() || briefText.trim().isEmpty()) {
            returnValue = false
            NavigationManager().showError(
                this,
                "Brief Empty",
                "Please, fill the brief field"
            )
        } else {
            val descriptionText = editTextOfferDescription.text
            if (descriptionText != null && descriptionText.isEmpty()) {
                returnValue = false
                NavigationManager().showError(
                    this,
                    "Offer Description Empty",
                    "Please, choose or fill the description field"
                )
            } else {
                val priceText = editTextOfferValue.text
                // toIntOrNull accepts an optional sign, so "-3" passes, while "", "12.5" and
                // "3000000000" all fail.
                if (priceText.toString().toIntOrNull() == null) {
                    returnValue = false
                    NavigationManager().showError(
                        this,
                        "Value Empty",
                        "Please, give an estimate value for your offer"
                    )
                }
            }
        }
        return returnValue
    }
    /**
     * Success dialog whose Back action calls onBackPressed, so the screen closes once the save has
     * gone through.
     */
    private fun showMessageInfosSaved() {
        Log.d(TAG, "showMessageInfosSaved()")
        NavigationManager().showError(
            this,
            "Infos Updated",
            "The campaign information have been saved successfully",
            "Back"
        ) { dial, v ->
            onBackPressed()
        }
    }
    /**
     * Falls back to a generic text when the save error carries no message.
     */
    private fun showErrorInfosSaved(error : String?) {
        Log.d(TAG, "showErrorInfosSaved() :: error = ${error ?: "unknown..."}")
        NavigationManager().showError(
            this,
            "Error",
            error ?: "Error unknown: Please contact the support"
        )
    }
    /**
     * Writes the form onto the current campaign, then onto whichever sub-campaign isInStore
     * selects, and saves that sub-campaign in the background. The result dialog is shown from the
     * save callback. If the matching sub-campaign is null, the campaign's fields are still changed
     * in memory, but nothing is saved and no dialog appears.
     */
    private fun saveInfos() {
        Log.d(TAG, "saveInfos()")
        AppCore.currentCampaign?.let { myCampaign ->
            myCampaign.moreInfos = editTextBrief.text.toString()
            coverMedia?.let {
                myCampaign.coverMedia = it
            }
            // A null or empty list removes the medias key instead of storing an empty list. The
            // same rule is applied to the sub-campaign below.
            if (!listMedias.isNullOrEmpty()) {
                myCampaign.medias = listMedias
            } else {
                myCampaign.remove("medias")
            }

            val isInStore = myCampaign.isInStore
            if (!isInStore && myCampaign.campainOnline != null) {
                showLoadingScreen()
                myCampaign.campainOnline!!.moreInfos = editTextBrief.text.toString()
                // checkInfos has made sure the value is an Int.
                val priceValue = editTextOfferValue.text.toString().toInt()
                myCampaign.campainOnline!!.priceValue = priceValue
                // Builds the currency symbol, a space, then the value. Currency "€" and 25 give "€
                // 25". Without a country or currency, the result is " 25" with a leading space.
                val symbolCurrencyString = if (myCampaign.campainOnline!!.country != null) (myCampaign.campainOnline!!.country!!.currency ?: "") else ""
                myCampaign.publicPrice = "$symbolCurrencyString $priceValue"
                // Manual text wins and removes the chosen-description keys on both objects.
                // Otherwise a chosen description removes the manual keys. With neither set in
                // AppCore, the stored description fields are left as they were; the text in
                // editTextOfferDescription is not read here.
                if (!AppCore.currentOfferDescriptionManual.isNullOrEmpty()) {
                    myCampaign.descriptionManual = AppCore.currentOfferDescriptionManual!!
                    myCampaign.campainOnline!!.offerDescriptionManual = AppCore.currentOfferDescriptionManual!!
                    myCampaign.remove("description")
                    myCampaign.campainOnline!!.remove("offerDescription")
                } else {
                    if (AppCore.currentOfferDescription != null) {
                        myCampaign.remove("descriptionManual")
                        myCampaign.campainOnline!!.remove("offerDescriptionManual")
                        myCampaign.description = AppCore.currentOfferDescription
                        myCampaign.campainOnline!!.offerDescription = AppCore.currentOfferDescription
                    }
                }
                coverMedia?.let {
                    myCampaign.campainOnline!!.coverMedia = it
                }
                if (!listMedias.isNullOrEmpty()) {
                    myCampaign.campainOnline!!.medias = listMedias
                } else {
                    myCampaign.campainOnline!!.remove("medias")
                }

                // The loading screen shown above stays until this callback runs. A null exception
                // means the save succeeded.
                myCampaign.campainOnline!!.saveInBackground {
                    hideLoadingScreen()
                    if (it == null) {
                        showMessageInfosSaved()
                    } else {
                        showErrorInfosSaved(it.localizedMessage)
                    }
                }
            } else if (isInStore && myCampaign.campainInStore != null) {
                showLoadingScreen()
                myCampaign.campainInStore!!.moreInfos = editTextBrief.text.toString()
                val priceValue = editTextOfferValue.text.toString().toInt()
                myCampaign.campainInStore!!.priceValue = priceValue
                // Builds the public price from the in-store country's currency, with the same
                // leading space when the currency is missing.
                val symbolCurrencyString = if (myCampaign.campainInStore!!.country != null) (myCampaign.campainInStore!!.country!!.currency ?: "") else ""
                myCampaign.publicPrice = "$symbolCurrencyString $priceValue"

                if (!AppCore.currentOfferDescriptionManual.isNullOrEmpty()) {
                    myCampaign.descriptionManual = AppCore.currentOfferDescriptionManual!!
                    myCampaign.campainInStore!!.offerDescriptionManual = AppCore.currentOfferDescriptionManual!!
                    myCampaign.remove("description")
                    myCampaign.campainInStore!!.remove("offerDescription")
                } else {
                    if (AppCore.currentOfferDescription != null) {
                        myCampaign.remove("descriptionManual")
                        myCampaign.campainInStore!!.remove("offerDescriptionManual")
                        myCampaign.description = AppCore.currentOfferDescription
                        myCampaign.campainInStore!!.offerDescription = AppCore.currentOfferDescription
                    }
                }
                coverMedia?.let {
                    myCampaign.campainInStore!!.coverMedia = it
                }
                if (!listMedias.isNullOrEmpty()) {
                    myCampaign.campainInStore!!.medias = listMedias
                } else {
                    myCampaign.campainInStore!!.remove("medias")
                }

                myCampaign.campainInStore!!.saveInBackground {
                    hideLoadingScreen()
                    if (it == null) {
                        showMessageInfosSaved()
                    } else {
                        showErrorInfosSaved(it.localizedMessage)
                    }
                }
            }
        }
    }

    /**
     * Both paths let the user pick one picture. The cover uses request code 8812 and has no count
     * limit, since it replaces the current cover. Extra pictures use 8912 and are refused once
     * listMedias holds five or more items. With four items the picker opens and a successful
     * upload makes five; the next tap shows the limit dialog.
     */
    private fun openImagePicker() {
        Log.d(TAG, "openImagePicker()")
        if (isCoverPhoto) {
            GligarPicker()
                .limit(1)
                .disableCamera(false)
                .cameraDirect(false)
                .requestCode(8812)
                .withActivity(this)
                .show()
        } else {
            if (!listMedias.isNullOrEmpty() && listMedias!!.size >= 5) {
                NavigationManager().showError(
                    this,
                    "Medias Limit Reached",
                    "You are only allowed to add 5 pictures to your campaign. Please delete some medias if you would like to add another one."
                )
            } else {
                GligarPicker()
                    .limit(1)
                    .disableCamera(false)
                    .cameraDirect(false)
                    .requestCode(8912)
                    .withActivity(this)
                    .show()
            }
        }
    }
    /**
     * The choice made there is read back from AppCore by setupOfferDescriptions when this screen
     * resumes.
     */
    private fun openOfferDescription() {
        Log.d(TAG, "openOfferDescription()")
        NavigationManager().launchActivity(this, OfferDescriptionActivity::class.java)
    }

    /**
     * Removes the item at the index bound to the pressed delete button and redraws. This shifts
     * later items down one slot and rebinds their buttons. A null list removes nothing.
     */
    private fun removeMedia(index : Int) {
        Log.d(TAG, "removeMedia() at index = $index")
        listMedias?.removeAt(index)
        loadMedias()
    }

    /**
     * Any result other than OK returns early, and only crop errors are logged. Picker results
     * carry file paths in the "images" string array, and only the first path is used. A cover path
     * goes to cropImage, while an extra-picture path goes straight to saveOtherMedia.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                val result = CropImage.getActivityResult(data)
                Log.d(TAG, "onActivityResult() :: CropImage error = ${result.error}")
            }
            return
        } else {
            if (requestCode == 8812) { // isCoverPhoto = true
                val returnValues = data?.extras?.getStringArray("images")
                if (!returnValues.isNullOrEmpty()) {
                    cropImage(returnValues[0])
                }
            }
            else if (requestCode == 8912) { // isCoverPhoto = false
                val returnValues = data?.extras?.getStringArray("images")
                if (!returnValues.isNullOrEmpty()) {
                    saveOtherMedia(returnValues[0])
                }
            }
            else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                // The cropped file's path feeds both the immediate preview in loadCover and the
                // upload in saveCover.
                val cropImageResult = CropImage.getActivityResult(data)
                val fileUri = cropImageResult.uri
                loadCover(fileUri.path)
                saveCover(fileUri.path)
            }
        }
    }

    /**
     * Sets the flag before openImagePicker, which reads it to use the cover request code.
     */
    inner class OnButtonChangeCoverMediaClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            isCoverPhoto = true
            openImagePicker()
        }
    }
    /**
     * Clears the flag, so openImagePicker uses the extra-picture request code and applies the
     * five-picture limit.
     */
    inner class OnButtonAddMediaClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            isCoverPhoto = false
            openImagePicker()
        }
    }

    /**
     * Keeps the index fixed at bind time. loadMedias replaces these listeners after each change,
     * so the index stays current.
     */
    inner class OnButtonDeleteMediaClickListener(private val index : Int) : View.OnClickListener {
        override fun onClick(v: View?) {
            removeMedia(index)
        }
    }

    inner class OnButtonOfferDescriptionClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            openOfferDescription()
        }
    }

    /**
     * saveInfos runs only when checkInfos passes. When a check fails, checkInfos has already shown
     * its error dialog.
     */
    inner class OnButtonSaveInfosClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            if (checkInfos()) {
                saveInfos()
            }
        }
    }
}
