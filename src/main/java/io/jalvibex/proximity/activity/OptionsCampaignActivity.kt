/*
 * Collects the options of the campaign held in AppCore.currentCampaign and saves it through Parse:
 * influencer limit, reservation contacts, voucher or product delivery, distance limit, stores and
 * start date. onCreate binds the views and sets the layout up for an in-store or an online
 * campaign, using the campaign's description. It then registers the listeners and replays
 * AppCore.draftCampaign through them. The YES/NO and voucher/product listeners set boolean flags,
 * and the refresh methods rebuild visibility from those flags. Both bottom buttons run checkInfos,
 * which writes the form into the campaign, then open the review sheet; a confirmed dismiss leads
 * to startCampaign, the Parse saves and a confirmation dialog.
 */
package io.jalvibex.proximity.activity

import android.app.DatePickerDialog
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.parse.ParseObject

import io.jalvibex.proximity.R
import io.jalvibex.proximity.activity.bottomsheets.CampaignReviewBottomSheet
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.dialog.CustomDialog
import io.jalvibex.proximity.model.CampaignOnLocation
import io.jalvibex.proximity.model.CampaignOnline
import io.jalvibex.proximity.utils.DateUtils
import io.jalvibex.proximity.utils.NavigationManager
import io.jalvibex.proximity.utils.SnackBarManager

import java.util.Calendar
import java.util.Date

/**
 * Works mostly on shared state in AppCore (currentCampaign, currentCustomer, currentWallet,
 * config, draftCampaign, isForceBack) rather than on its own fields. It implements the dialog
 * listener so that the confirmation dialog shown after a successful save can send the user back to
 * the previous screen.
 */
class OptionsCampaignActivity()

    : SuperActivity(), CustomDialog.OnCustomDialogInteractionListener {

    /**
     * Stays null until the first review and is replaced on each review. onBackPressed uses it to
     * close an open sheet, and the dismiss listener reads its isConfirmed flag to decide whether
     * saving starts.
     */
    var bottomSheetCampaignReview: CampaignReviewBottomSheet? = null

    private lateinit var cardViewChoiceVouchersProducts: CardView
    private lateinit var cardViewVouchers: CardView
    private lateinit var cardViewProducts: CardView
    private lateinit var cardViewDistanceMax: CardView
    private lateinit var cardViewStoreSelection: CardView

    private lateinit var imgBackgroundVouchers: ImageView
    private lateinit var imgBackgroundProducts: ImageView
    private lateinit var imgCheckVouchers: ImageView
    private lateinit var imgCheckProducts: ImageView

    private lateinit var buttonChoiceVouchers: Button
    private lateinit var buttonChoiceProducts: Button

    private lateinit var imgCheckDistanceYES: ImageView
    private lateinit var imgCheckDistanceNO: ImageView
    private lateinit var imgBackgroundDistanceYES: ImageView
    private lateinit var imgBackgroundDistanceNO: ImageView
    private lateinit var buttonChoiceDistanceYES: Button
    private lateinit var buttonChoiceDistanceNO: Button
    /**
     * Dimmed to 0.25 alpha when the campaign's description requires a location, so the NO answer
     * looks unavailable next to its disabled button.
     */
    private lateinit var layoutChoiceDistanceNO: RelativeLayout
    private lateinit var textDistanceMax: TextView

    private lateinit var textNbMax: TextView
    private lateinit var textInfosNbMax: TextView
    private lateinit var textRedemption: TextView
    private lateinit var buttonFrequency: Button
    private lateinit var editTextFrequency: EditText
    private lateinit var layoutChoiceVouchersProducts: LinearLayout
    private lateinit var layoutChoiceVouchers: RelativeLayout
    private lateinit var layoutChoiceProducts: RelativeLayout
    private lateinit var textTitleOptions: TextView
    private lateinit var textTitleChoiceVouchersProducts: TextView
    private lateinit var textExplanationChoiceVouchersProducts: TextView
    private lateinit var textTitleVouchers: TextView
    private lateinit var textVouchersInfos: TextView
    private lateinit var editTextVouchers: EditText
    private lateinit var textChoiceVouchers: TextView
    private lateinit var textChoiceProducts: TextView
    private lateinit var textTitleProducts: TextView
    private lateinit var textDescriptionProducts: TextView
    private lateinit var editTextResaEmail: EditText
    private lateinit var editTextResaPhone: EditText
    private lateinit var editTextResaWebLink: EditText
    private lateinit var buttonStartDate: Button
    private lateinit var textStartDate: TextView
    private lateinit var editTextStartDate: EditText
    private lateinit var switchLimit: Switch
    private lateinit var buttonLimit: Button
    private lateinit var layoutLimit: RelativeLayout
    private lateinit var editTextNbInfluencers: EditText
    private lateinit var editTextStore: EditText
    private lateinit var buttonStore: Button
    private lateinit var editTextDistanceMax: EditText
    private lateinit var editTextPublicWebsite: EditText
    private lateinit var buttonReviewMyOffer: Button
    private lateinit var buttonStartCampaign: Button
    private lateinit var switchReservation: Switch
    private lateinit var buttonReservation: Button
    private lateinit var layoutReservation: RelativeLayout
    /**
     * Holds the radius field. It is visible only after YES is chosen, or when a description
     * requires a location; the NO listener hides it again.
     */
    private lateinit var layoutDistanceMax: RelativeLayout
    private lateinit var layoutSwitchLimit: RelativeLayout
    private lateinit var textReservation: TextView
    private lateinit var textTitleDistance: TextView
    private lateinit var textTitleStores: TextView
    private lateinit var textTitleNavBar: TextView

    /**
     * Null until a day is picked in the date dialog. checkInfos copies it into the campaign when
     * set and otherwise falls back to the config start date or to three days from now.
     */
    var startDate: Date? = null
    var maxInfluencersForCampaign: Int = 0
    /**
     * Set to true only in onCreate, for an online campaign whose description requires a location.
     * setupDraftCampaign reads it so that a draft without a limit does not tap NO over the forced
     * YES.
     */
    var locationIsRequired = false
    /**
     * Filled in onCreate from the current customer's influencersFree count, and stays 0 when there
     * is no customer.
     */
    var maxInfluencersLeft: Int = 0

    /**
     * Locks that come from the description and are set only in onCreate. When exactly one is true,
     * the click listeners refuse the other option. When both are false, or both are true, either
     * option can be picked.
     */
    var isVoucherOptionOnly: Boolean = false
    var isProductOptionOnly: Boolean = false
    /**
     * The delivery method currently chosen. onCreate resets both to false, then the click
     * listeners and setupDraftCampaign set at most one of them to true.
     * refreshChoiceVouchersProductsUI and checkInfos read them.
     */
    var isProductChosen: Boolean = false
    var isVoucherChosen: Boolean = false
    /**
     * The answer to the distance question. When both are false the question is unanswered, and
     * checkInfos rejects an online campaign in that state. The YES and NO listeners always set one
     * to true and the other to false.
     */
    var isDistanceLimitYES: Boolean = false
    var isDistanceLimitNO: Boolean = false

    val TAG = "OptionsCampaignActivity"

    /**
     * The order of steps matters here. All views are bound before the in-store/online branch uses
     * them. The listeners are registered before setupDraftCampaign, because that method replays
     * the draft by toggling the reservation switch and calling performClick on the distance
     * buttons, which only has an effect once those listeners exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_options_campaign)

        addBackNavigationButton(null)

        if (AppCore.currentCustomer != null) {
            // Passes the customer's count of free influencers to the SuperActivity helper; nothing
            // happens when no customer is loaded.
            updateNumberInfluencersLeft(AppCore.currentCustomer!!.influencersFree)
        }

        if (AppCore.currentCampaign != null) {
            // Resets the frequency to "once" on every creation. refreshUI, called from
            // onPostResume, then fills the frequency field with it, so checkInfos' frequency check
            // passes unless another screen clears the value.
            AppCore.currentCampaign!!.frequency = "once"
        }

        textTitleNavBar = findViewById(R.id.nav_top_bar_text_title)
        layoutReservation = findViewById(R.id.campaign_options_layout_reservation)
        layoutDistanceMax = findViewById(R.id.options_campaign_distance_layout_distance)
        textReservation = findViewById(R.id.campaign_options_text_reservation)
        textTitleDistance = findViewById(R.id.options_campaign_distance_text_title)
        textTitleStores = findViewById(R.id.options_campaign_stores_selection_text_title)
        textDistanceMax = findViewById(R.id.options_campaign_distance_text_distance_max)
        cardViewChoiceVouchersProducts = findViewById(R.id.options_campaign_card_view_container_choice_vouchers_products)
        cardViewVouchers = findViewById(R.id.options_campaign_card_view_container_vouchers)
        cardViewProducts = findViewById(R.id.options_campaign_card_view_container_products)
        cardViewDistanceMax = findViewById(R.id.options_campaign_card_view_container_distance)
        cardViewStoreSelection = findViewById(R.id.options_campaign_card_view_container_stores_selection)
        editTextPublicWebsite = findViewById(R.id.options_campaign_edit_text_website)
        layoutSwitchLimit = findViewById(R.id.campaign_options_layout_limit)
        layoutChoiceVouchersProducts = findViewById(R.id.options_campaign_layout_container_products_vouchers)
        layoutChoiceVouchers = findViewById(R.id.options_campaign_layout_send_vouchers_buttons)
        layoutChoiceProducts = findViewById(R.id.options_campaign_layout_send_products_buttons)
        layoutChoiceDistanceNO = findViewById(R.id.options_campaign_distance_layout_no)

        textTitleChoiceVouchersProducts = findViewById(R.id.campaign_options_text_title_choice_vouchers_products)
        textTitleProducts = findViewById(R.id.campaign_options_text_title_products)
        textExplanationChoiceVouchersProducts = findViewById(R.id.options_campaign_text_send_vouchers_products_explanation)
        textDescriptionProducts = findViewById(R.id.campaign_options_text_products_infos)
        textChoiceVouchers = findViewById(R.id.options_campaign_text_send_vouchers)
        textChoiceProducts = findViewById(R.id.options_campaign_text_send_products)

        buttonChoiceVouchers = findViewById(R.id.options_campaign_button_vouchers)
        buttonChoiceProducts = findViewById(R.id.options_campaign_button_products)
        imgBackgroundVouchers = findViewById(R.id.options_campaign_img_background_vouchers)
        imgBackgroundProducts = findViewById(R.id.options_campaign_img_background_products)
        imgCheckVouchers = findViewById(R.id.options_campaign_img_icon_check_vouchers)
        imgCheckProducts = findViewById(R.id.options_campaign_img_icon_check_products)

        imgCheckDistanceYES = findViewById(R.id.options_campaign_distance_img_icon_check_yes)
        imgCheckDistanceNO = findViewById(R.id.options_campaign_distance_img_icon_check_no)
        buttonChoiceDistanceYES = findViewById(R.id.options_campaign_distance_button_yes)
        buttonChoiceDistanceNO = findViewById(R.id.options_campaign_distance_button_no)
        imgBackgroundDistanceYES = findViewById(R.id.options_campaign_distance_img_background_yes)
        imgBackgroundDistanceNO = findViewById(R.id.options_campaign_distance_img_background_no)

        textNbMax = findViewById(R.id.campaign_options_text_nb_max)
        textInfosNbMax = findViewById(R.id.campaign_options_text_infos_nb_max)
        textRedemption = findViewById(R.id.campaign_options_text_redemption)
        buttonFrequency = findViewById(R.id.campaign_options_button_frequency)
        editTextFrequency = findViewById(R.id.campaign_options_edit_text_frequency)
        textTitleOptions = findViewById(R.id.campaign_options_text_title)
        textTitleVouchers = findViewById(R.id.campaign_options_text_title_vouchers)
        textVouchersInfos = findViewById(R.id.campaign_options_text_vouchers)
        editTextResaEmail = findViewById(R.id.campaign_options_edit_text_email_resa)
        editTextResaPhone = findViewById(R.id.campaign_options_edit_text_phone_resa)
        editTextResaWebLink = findViewById(R.id.campaign_options_edit_text_url_resa)
        editTextStartDate = findViewById(R.id.campaign_options_edit_text_start_date)
        buttonStartDate = findViewById(R.id.campaign_options_button_start_date)
        textStartDate = findViewById(R.id.campaign_options_text_start_date)
        switchLimit = findViewById(R.id.campaign_options_switch_limit)
        buttonLimit = findViewById(R.id.campaign_options_button_limit)
        layoutLimit = findViewById(R.id.campaign_options_layout_nb_influencers)
        editTextVouchers = findViewById(R.id.campaign_options_edit_text_vouchers)

        editTextStore = findViewById(R.id.options_campaign_stores_selection_edit_text_store)
        buttonStore = findViewById(R.id.options_campaign_stores_selection_button_stores)
        editTextDistanceMax = findViewById(R.id.options_campaign_distance_edit_text_distance_max)

        buttonReviewMyOffer = findViewById(R.id.options_campaign_button_review_offer)
        buttonStartCampaign = findViewById(R.id.options_campaign_button_launch_offer)

        switchReservation = findViewById(R.id.campaign_options_switch_reservation)
        buttonReservation = findViewById(R.id.campaign_options_layout_button_reservation)


        buttonFrequency.setOnClickListener(OnButtonFrequencyClickListener())
        buttonReviewMyOffer.setOnClickListener(OnButtonReviewOfferClickListener())
        buttonStartCampaign.setOnClickListener(OnButtonStartCampaignClickListener())

        editTextNbInfluencers = findViewById(R.id.campaign_options_edit_text_nb_influencers)


        // Check is local or online campaign type
        if (AppCore.currentCampaign != null) {
            // In store: the reservation block and the store card are shown, while the website
            // field, the voucher/product choice and the distance card are hidden. The limit switch
            // is shown unchecked, so the count field stays hidden until the switch is turned on.
            if (AppCore.currentCampaign!!.isInStore) {

                // IN STORE

                textTitleNavBar.text = "Create In Store Campaign"
                layoutReservation.visibility = View.VISIBLE
                editTextPublicWebsite.visibility = View.GONE
                if (AppCore.translationAPI != null) {
                    AppCore.translationAPI!!.translateTextView(textTitleNavBar, getString(R.string.title_text_create_in_store))
                }
                layoutChoiceVouchersProducts.visibility = View.GONE
                cardViewChoiceVouchersProducts.visibility = View.GONE
                switchLimit.visibility = View.VISIBLE
                switchLimit.isChecked = false
                cardViewStoreSelection.visibility = View.VISIBLE
                cardViewDistanceMax.visibility = View.GONE
                layoutDistanceMax.visibility = View.GONE

            } else {

                // ONLINE

                textTitleNavBar.text = "Create Online Campaign"
                layoutReservation.visibility = View.GONE
                cardViewStoreSelection.visibility = View.GONE
                cardViewDistanceMax.visibility = View.VISIBLE
                layoutDistanceMax.visibility = View.GONE
                editTextPublicWebsite.visibility = View.VISIBLE
                if (AppCore.translationAPI != null) {
                    AppCore.translationAPI!!.translateTextView(textTitleNavBar, getString(R.string.title_text_create_online))
                }
                layoutChoiceVouchersProducts.visibility = View.VISIBLE
                cardViewChoiceVouchersProducts.visibility = View.VISIBLE

                // Starts at 1,000,000 and is replaced by the config's minLimitOnlinetInfluencers,
                // converted to Int, when the config provides one.
                var nbLimit = 1000000
                if (AppCore.config != null && AppCore.config!!.minLimitOnlinetInfluencers != null) {
                    nbLimit = AppCore.config!!.minLimitOnlinetInfluencers!!.toInt()
                }

                // Check if text from description. Without a translation service the layout's text,
                // or the description's own special infos, stay as they are.
                if (AppCore.currentCampaign!!.descriptionManual.isNullOrEmpty()
                        && AppCore.currentCampaign!!.description != null) {
                    // Special infos from the description replace the default voucher text. They go
                    // through AppCore.translate; when there are none, the default string resource
                    // is translated into the view.
                    if (!AppCore.currentCampaign!!.description!!.specialInfos.isNullOrEmpty()) {
                        textVouchersInfos.text = AppCore.translate(AppCore.currentCampaign!!.description!!.specialInfos!!, true)
                    } else {
                        AppCore.translationAPI?.translateTextView(textVouchersInfos, getString(R.string.options_text_vouchers_infos))
                    }

                    // Check if product and/or voucher is locked
                    if (AppCore.currentCampaign!!.description!!.isVoucherLocked && !AppCore.currentCampaign!!.description!!.isProductLocked) {
                        // The description locks only the voucher side, so the product option is
                        // disabled, dimmed and refused by the product listener through
                        // isVoucherOptionOnly. The check icons set here are recomputed by
                        // refreshChoiceVouchersProductsUI later in onCreate from isVoucherChosen.
                        layoutChoiceProducts.isClickable = false
                        layoutChoiceProducts.isEnabled = false
                        layoutChoiceProducts.alpha = 0.25f

                        isVoucherOptionOnly = true
                        isProductOptionOnly = false
                        imgCheckVouchers.visibility = View.VISIBLE
                        editTextPublicWebsite.visibility = View.VISIBLE
                        imgBackgroundVouchers.setImageResource(R.drawable.background_rounded_stroke_orange)
                    } else if (!AppCore.currentCampaign!!.description!!.isVoucherLocked && AppCore.currentCampaign!!.description!!.isProductLocked) {
                        layoutChoiceVouchers.isClickable = false
                        layoutChoiceVouchers.isEnabled = false
                        layoutChoiceVouchers.alpha = 0.25f

                        isVoucherOptionOnly = false
                        isProductOptionOnly = true
                        imgCheckProducts.visibility = View.VISIBLE
                        imgBackgroundProducts.setImageResource(R.drawable.background_rounded_stroke_orange)
                    }

                    // A link from the description fills the website field and makes it read-only,
                    // so checkInfos stores that link as the campaign website. Without a link the
                    // field is emptied and editable.
                    if (!AppCore.currentCampaign!!.description!!.link.isNullOrEmpty()) {
                        editTextPublicWebsite.isClickable = false
                        editTextPublicWebsite.isEnabled = false
                        editTextPublicWebsite.setText(AppCore.currentCampaign!!.description!!.link!!)
                    } else {
                        editTextPublicWebsite.isClickable = true
                        editTextPublicWebsite.isEnabled = true
                        editTextPublicWebsite.setText("")
                    }

                    // A description that requires a location forces the answer YES. The store card
                    // and radius field are shown, and NO is disabled. Since isDistanceLimitYES is
                    // true, checkInfos then needs a whole-number radius and at least one store.
                    if (AppCore.currentCampaign!!.description!!.isLocationRequired) {
                        locationIsRequired = true
                        cardViewStoreSelection.visibility = View.VISIBLE
                        cardViewDistanceMax.visibility = View.VISIBLE
                        layoutDistanceMax.visibility = View.VISIBLE
                        isDistanceLimitYES = true
                        buttonChoiceDistanceNO.isEnabled = false
                        buttonChoiceDistanceNO.isClickable = false

                        layoutChoiceDistanceNO.alpha = 0.25f

                        imgCheckDistanceYES.visibility = View.VISIBLE
                        imgBackgroundDistanceYES.setImageResource(R.drawable.background_rounded_stroke_orange)
                    }
                } else {
                    // Reached when the campaign has a manual description or no description. Only
                    // the default voucher text is set, and no lock, link or location rule is
                    // applied.
                    AppCore.translationAPI?.translateTextView(textVouchersInfos, getString(R.string.options_text_vouchers_infos))
                }

                // Online campaigns always show the count field. The switch is hidden but checked,
                // so checkInfos reads the typed count instead of defaulting to the unlimited
                // value.
                layoutLimit.visibility = View.VISIBLE
                switchLimit.visibility = View.GONE
                switchLimit.isChecked = true

            }
        }


        if (AppCore.currentCustomer != null) {
            maxInfluencersLeft = AppCore.currentCustomer!!.influencersFree
        }


        // The reservation contact fields start hidden. refreshResaUI shows them when the
        // reservation switch turns on, which includes the toggle done by setupDraftCampaign.
        editTextResaEmail.visibility = View.GONE
        editTextResaPhone.visibility = View.GONE
        editTextResaWebLink.visibility = View.GONE

        // Reset so the screen starts with no delivery choice unless setupDraftCampaign restores
        // one. The lock branches above only set the OptionOnly flags.
        isProductChosen = false
        isVoucherChosen = false

        // This local startDate shadows the field, which stays null. The hint shows today plus
        // three days in dd/MM/yy, the same date that checkInfos falls back to when the config
        // start date is not in the future.
        val currentDatePick = Date()
        val startDate = DateUtils.incrementDays(currentDatePick, 3)
        val currentDatePickString = DateUtils.getDateTimeToFormat(startDate, "dd/MM/yy")
        editTextStartDate.hint = currentDatePickString

        // With both choice flags false this hides both cards, both check icons, the website field
        // and the explanation text.
        refreshChoiceVouchersProductsUI()

        buttonChoiceVouchers.setOnClickListener(OnButtonChoiceVouchersClickListener())
        buttonChoiceProducts.setOnClickListener(OnButtonChoiceProductsClickListener())
        buttonChoiceDistanceYES.setOnClickListener(OnButtonChoiceDistanceYESClickListener())
        buttonChoiceDistanceNO.setOnClickListener(OnButtonChoiceDistanceNOClickListener())

        buttonStore.setOnClickListener(OnButtonStoresClickListener())

        buttonReservation.setOnClickListener(OnButtonSwitchReservationCampaignClickListener())
        buttonLimit.setOnClickListener(OnButtonSwitchLimitClickListener())
        // Both switch listeners only re-run the refresh methods. The Limit and Reservation buttons
        // toggle the switches, so the layout follows whichever control was used.
        switchLimit.setOnCheckedChangeListener(OnSwitchLimitChangedStateListener())
        switchReservation.setOnCheckedChangeListener(OnSwitchReservationChangedListener())
        buttonStartDate.setOnClickListener(OnButtonStartDateClickListener())

        setupMultiLanguage()

        // Must stay last, because restoring the draft goes through the listeners registered above.
        setupDraftCampaign()
    }

    /**
     * isForceBack is set by the confirmation dialog's button. While it is set and the wallet
     * balance is positive, resuming runs launchSaving again. Otherwise refreshUI shows the
     * campaign values that may have been changed while another screen was on top, such as
     * frequency and stores.
     */
    override fun onPostResume() {
        super.onPostResume()
        if (AppCore.isForceBack) {
            if (AppCore.currentWallet != null && AppCore.currentWallet!!.balance != null && AppCore.currentWallet!!.balance!!.toInt() > 0) {
                launchSaving()
            }
        } else {
            refreshUI()
        }
    }

    /**
     * When the review sheet is open, the first back press only closes it and the activity stays.
     */
    override fun onBackPressed() {
        if (bottomSheetCampaignReview != null && bottomSheetCampaignReview!!.isShown) {
            bottomSheetCampaignReview!!.dismiss(true)
            return
        }
        super.onBackPressed()
    }

    /**
     * Restores a saved draft into the widgets. The reservation switch starts unchecked, so
     * toggle() turns it on and its listener shows the contact fields before they are filled. Only
     * non-empty draft values are copied.
     */
    private fun setupDraftCampaign() {
        Log.d(TAG, "setupDraftCampaign()")
        if (AppCore.draftCampaign != null) {
            if (AppCore.draftCampaign!!.isRequiredReservation == true) {
                switchReservation.toggle()
                if (!AppCore.draftCampaign!!.emailReservation.isNullOrEmpty()) {
                    editTextResaEmail.setText(AppCore.draftCampaign!!.emailReservation!!)
                }
                if (!AppCore.draftCampaign!!.phoneReservation.isNullOrEmpty()) {
                    editTextResaPhone.setText(AppCore.draftCampaign!!.phoneReservation!!)
                }
                if (!AppCore.draftCampaign!!.webLinkReservation.isNullOrEmpty()) {
                    editTextResaWebLink.setText(AppCore.draftCampaign!!.webLinkReservation!!)
                }
            }

            // A count of 0 or less leaves the field empty. In store the field stays hidden until
            // the limit switch is turned on, since refreshLimitUI below follows that switch.
            if (AppCore.draftCampaign!!.maxInfluencers > 0) {
                editTextNbInfluencers.setText(AppCore.draftCampaign!!.maxInfluencers.toString())
            }


            // The == true tests treat a null draft flag as false. Vouchers take priority when both
            // flags are set, and the website is restored only with the voucher choice, because the
            // website field is shown only for that choice.
            if (AppCore.draftCampaign!!.isSendingVoucher == true) {
                isVoucherChosen = true
                isProductChosen = false

                if (!AppCore.draftCampaign!!.website.isNullOrEmpty()) {
                    editTextPublicWebsite.setText(AppCore.draftCampaign!!.website)
                }
            } else if (AppCore.draftCampaign!!.isSendingProduct == true) {
                isVoucherChosen = false
                isProductChosen = true

            } else {
                isVoucherChosen = false
                isProductChosen = false
            }

            // The answer is shown as a tap on YES or NO shows it (check, radius field, store card).
            // Only online drafts carry a limit, and NO is not tapped in store, where the question
            // is not asked, nor over the YES that a description requiring a location has set.
            if(AppCore.draftCampaign!!.distanceLimit) {
                buttonChoiceDistanceYES.performClick()

                // A radius of 0 or less leaves the field empty, so checkInfos would then reject
                // the YES answer until a number is typed.
                if(AppCore.draftCampaign!!.distanceRadius > 0) {
                    editTextDistanceMax.setText(AppCore.draftCampaign!!.distanceRadius.toString())
                }

            } else if (AppCore.currentCampaign?.isInStore == false && !locationIsRequired) {
                buttonChoiceDistanceNO.performClick()
            }

            // Applies the restored choice flags to the screen, because onCreate's earlier refresh
            // ran while both were still false.
            refreshChoiceVouchersProductsUI()
            refreshLimitUI()


        }
    }

    /**
     * When there is no translation service, nothing here runs and the views keep the texts from
     * the layout. Each call passes a view and the string resource used as its source text.
     */
    fun setupMultiLanguage() {
        if (AppCore.translationAPI != null) {
            AppCore.translationAPI!!.translateTextView(textTitleOptions, getString(R.string.options_text_title_options))
            AppCore.translationAPI!!.translateTextView(textTitleChoiceVouchersProducts, getString(R.string.options_text_title_choice))
            AppCore.translationAPI!!.translateTextView(textChoiceVouchers, getString(R.string.options_text_button_vouchers))
            AppCore.translationAPI!!.translateTextView(textChoiceProducts, getString(R.string.options_text_button_products))
            AppCore.translationAPI!!.translateTextView(textTitleVouchers, getString(R.string.options_text_title_vouchers))
            AppCore.translationAPI!!.translateTextView(textTitleProducts, getString(R.string.options_text_title_products))
            AppCore.translationAPI!!.translateTextView(textDescriptionProducts, getString(R.string.options_text_products_infos))


            AppCore.translationAPI!!.translateButton(buttonReviewMyOffer, getString(R.string.options_button_review_offer))

            AppCore.translationAPI!!.translateTextView(textReservation, getString(R.string.options_text_reservation))
            AppCore.translationAPI!!.translateButton(buttonLimit, getString(R.string.options_text_set_limit))



            AppCore.translationAPI!!.translateTextView(textNbMax, getString(R.string.options_text_nb_max))
            AppCore.translationAPI!!.translateTextView(textRedemption, getString(R.string.options_text_redemption))

            AppCore.translationAPI!!.translateEditTextHint(editTextFrequency, getString(R.string.options_hint_choose))
            AppCore.translationAPI!!.translateEditTextHint(editTextVouchers, getString(R.string.options_hint_vouchers))

            AppCore.translationAPI!!.translateTextView(textStartDate, getString(R.string.options_text_start_date))



            AppCore.translationAPI!!.translateEditTextHint(editTextResaEmail, getString(R.string.options_text_resa_email))
            AppCore.translationAPI!!.translateEditTextHint(editTextResaPhone, getString(R.string.options_text_resa_phone))
            AppCore.translationAPI!!.translateEditTextHint(editTextResaWebLink, getString(R.string.options_text_resa_web))

            AppCore.translationAPI!!.translateTextView(textTitleDistance, getString(R.string.options_text_distance_title))
            AppCore.translationAPI!!.translateTextView(textTitleStores, getString(R.string.options_text_stores_title))

            AppCore.translationAPI!!.translateTextView(textDistanceMax, getString(R.string.options_text_distance_max))

            AppCore.translationAPI!!.translateEditTextHint(editTextPublicWebsite, getString(R.string.campaign_hint_website))



            // Online campaigns get their own limit explanation. A missing campaign takes the
            // in-store text.
            if (AppCore.currentCampaign != null && !AppCore.currentCampaign!!.isInStore) {
                AppCore.translationAPI!!.translateTextView(textInfosNbMax, getString(R.string.options_text_limit_infos_online))
            } else {
                AppCore.translationAPI!!.translateTextView(textInfosNbMax, getString(R.string.options_text_limit_infos))
            }
        }
    }

    /**
     * Copies campaign values that other screens may have changed into the form. The stored
     * frequency is translated only for display. The store field lists the names of the stores list
     * joined with ", ", for example two stores named North and South give "North, South", and it
     * falls back to the single store's name or to an empty string.
     */
    fun refreshUI() {
        if (AppCore.currentCampaign != null) {
            if (!AppCore.currentCampaign!!.frequency.isNullOrEmpty()) {
                var frequencyText = AppCore.currentCampaign!!.frequency
                if (AppCore.translationAPI != null) {
                    frequencyText = AppCore.translationAPI!!.translate(frequencyText)
                }
                editTextFrequency.setText(frequencyText)
            }

            if (!AppCore.currentCampaign!!.stores.isNullOrEmpty()) {
                var storesNames = ""
                for (store in AppCore.currentCampaign!!.stores!!) {
                    if (storesNames == "") {
                        storesNames += "" + store.name
                    } else {
                        storesNames += ", " + store.name
                    }
                }
                if (editTextStore != null) {
                    editTextStore.setText(storesNames)
                }
            } else if (AppCore.currentCampaign!!.store != null) {
                if (editTextStore != null) {
                    editTextStore.setText(AppCore.currentCampaign!!.store!!.name)
                }
            } else {
                if (editTextStore != null) {
                    editTextStore.setText("")
                }
            }
        }
    }

    /**
     * Derives the whole choice section from the two flags, with four cases: none, vouchers only,
     * products only, both. The website field is visible exactly when vouchers are chosen, which
     * matches checkInfos, where only the voucher choice needs a website. The explanation stays
     * empty for none and for both.
     */
    fun refreshChoiceVouchersProductsUI() {
        var explanationText = ""
        if (!isProductChosen && !isVoucherChosen) {
            cardViewProducts.visibility = View.GONE
            cardViewVouchers.visibility = View.GONE
            imgCheckProducts.visibility = View.GONE
            imgCheckVouchers.visibility = View.GONE
            editTextPublicWebsite.visibility = View.GONE

            imgBackgroundProducts.setImageResource(R.drawable.background_rounded_stroke_grey_light)
            imgBackgroundVouchers.setImageResource(R.drawable.background_rounded_stroke_grey_light)

            textExplanationChoiceVouchersProducts.visibility = View.GONE

        } else if (!isProductChosen && isVoucherChosen) {
            cardViewProducts.visibility = View.GONE
            cardViewVouchers.visibility = View.VISIBLE
            imgCheckProducts.visibility = View.GONE
            imgCheckVouchers.visibility = View.VISIBLE
            editTextPublicWebsite.visibility = View.VISIBLE

            imgBackgroundProducts.setImageResource(R.drawable.background_rounded_stroke_grey_light)
            imgBackgroundVouchers.setImageResource(R.drawable.background_rounded_stroke_orange)

            explanationText = AppCore.translate("I will provide the influencer(s) a voucher to redeem my product(s) online")
            textExplanationChoiceVouchersProducts.visibility = View.VISIBLE
        } else if (isProductChosen && !isVoucherChosen) {
            cardViewProducts.visibility = View.VISIBLE
            cardViewVouchers.visibility = View.GONE
            imgCheckProducts.visibility = View.VISIBLE
            imgCheckVouchers.visibility = View.GONE
            editTextPublicWebsite.visibility = View.GONE

            imgBackgroundProducts.setImageResource(R.drawable.background_rounded_stroke_orange)
            imgBackgroundVouchers.setImageResource(R.drawable.background_rounded_stroke_grey_light)

            explanationText = AppCore.translate("I will directly send on my own the product(s) to the influencer(s)")
            textExplanationChoiceVouchersProducts.visibility = View.VISIBLE
        } else {
            cardViewProducts.visibility = View.VISIBLE
            cardViewVouchers.visibility = View.VISIBLE
            imgCheckProducts.visibility = View.VISIBLE
            imgCheckVouchers.visibility = View.VISIBLE
            editTextPublicWebsite.visibility = View.VISIBLE

            imgBackgroundProducts.setImageResource(R.drawable.background_rounded_stroke_orange)
            imgBackgroundVouchers.setImageResource(R.drawable.background_rounded_stroke_orange)

            textExplanationChoiceVouchersProducts.visibility = View.VISIBLE
        }

        textExplanationChoiceVouchersProducts.text = explanationText
    }

    /**
     * Shows the influencer count field only while the limit switch is checked. In store the switch
     * starts unchecked; online it is hidden and always checked.
     */
    fun refreshLimitUI() {
        if (switchLimit.isChecked) {
            layoutLimit.visibility = View.VISIBLE
        } else {
            layoutLimit.visibility = View.GONE
        }
    }

    /**
     * Shows or hides all three reservation contact fields together, following the reservation
     * switch.
     */
    fun refreshResaUI() {
        if (switchReservation.isChecked) {
            editTextResaEmail.visibility = View.VISIBLE
            editTextResaPhone.visibility = View.VISIBLE
            editTextResaWebLink.visibility = View.VISIBLE
        } else {
            editTextResaEmail.visibility = View.GONE
            editTextResaPhone.visibility = View.GONE
            editTextResaWebLink.visibility = View.GONE
        }
    }

    /**
     * Checks the form and writes it into AppCore.currentCampaign as it goes. A later failed check
     * returns false after earlier fields (reservation flag, maxInfluencers, start date)
     * are already written. It assumes currentCampaign is not null, and that AppCore.config and its
     * startDate are not null when no date was picked.
     */
    fun checkInfos(): Boolean {
        // The frequency field is normally filled by refreshUI from the campaign's frequency, so it
        // is empty only when the campaign has no frequency.
        if (editTextFrequency.text.isNullOrEmpty()) {
            val sb = SnackBarManager()
            sb.showErrorTop(this, "Frequency missing", "You have to choose the frequency per influencers to redeem your offer")
            return false
        } else {
            AppCore.currentCampaign!!.isRequiredReservation = switchReservation.isChecked

            if (switchLimit.isChecked) {
                if (editTextNbInfluencers.text.toString().isNotEmpty()) {
                    // Examples: "25" gives 25; "abc" gives null, which becomes 0 through the elvis
                    // operator and leads to the unlimited value below.
                    if ((editTextNbInfluencers.text.toString().toIntOrNull() ?: 0) > 0) {
                        AppCore.currentCampaign!!.maxInfluencers = editTextNbInfluencers.text.toString().toInt()
                    } else {
                        // 10000 * 100 = 1,000,000 stands for no limit. An empty, zero or negative
                        // count, or one beyond Int range, also gives this value.
                        AppCore.currentCampaign!!.maxInfluencers = 10000 * 100 // FOR UNLIMITED
                    }
                } else {
                    AppCore.currentCampaign!!.maxInfluencers = 10000 * 100 // FOR UNLIMITED
                }
            } else {
                AppCore.currentCampaign!!.maxInfluencers = 10000 * 100 // FOR UNLIMITED
            }

            // The campaign keeps the frequency key set in onCreate or picked on the frequency
            // list; the field shows its translation, which is not stored.

            if (!editTextVouchers.text.isNullOrEmpty()) {
                // Vouchers and the three reservation fields are copied only when non-empty, so
                // clearing one of these fields leaves any earlier value in the campaign unchanged.
                AppCore.currentCampaign!!.vouchers = editTextVouchers.text.toString()
            }

            if (!editTextResaEmail.text.isNullOrEmpty()) {
                AppCore.currentCampaign!!.emailReservation = editTextResaEmail.text.toString()
            }
            if (!editTextResaPhone.text.isNullOrEmpty()) {
                AppCore.currentCampaign!!.phoneReservation = editTextResaPhone.text.toString()
            }
            if (!editTextResaWebLink.text.isNullOrEmpty()) {
                AppCore.currentCampaign!!.webLinkReservation = editTextResaWebLink.text.toString()
            }

            // Picks the start date in priority order: the date picked in the dialog, then the
            // config's start date if it is still in the future, then three days from now, the same
            // date the field's hint shows.
            if (startDate != null) {
                AppCore.currentCampaign!!.startDate = startDate
            } else {
                if (AppCore.config!!.startDate!!.compareTo(Date()) > 0) {
                    AppCore.currentCampaign!!.startDate = AppCore.config!!.startDate!!
                } else {
                    val currentDatePick = Date()
                    val startDate = DateUtils.incrementDays(currentDatePick, 3)
                    AppCore.currentCampaign!!.startDate = startDate
                }
            }



            // Only online campaigns must choose a delivery method; the choice card is hidden in
            // store.
            if (!AppCore.currentCampaign!!.isInStore && !isVoucherChosen && !isProductChosen) {
                val sb = SnackBarManager()
                sb.showErrorTop(this, "Distribution of Product(s) Missing", "Please choose a method to provide your product(s) to the influencer(s)")
                return false
            } else {
                if (!AppCore.currentCampaign!!.isInStore && isVoucherChosen) {
                    if (editTextPublicWebsite.text.isNullOrEmpty()) {
                        val sb = SnackBarManager()
                        sb.showErrorTop(this, "Website Missing", "Please enter a website for the campaign.")
                        return false
                    } else {
                        // Stored only for online voucher campaigns. A read-only link from the
                        // description ends up here too.
                        AppCore.currentCampaign!!.website = editTextPublicWebsite.text.toString()
                    }
                }

                // Written for both campaign types, after any website error has already returned
                // false.
                AppCore.currentCampaign!!.isSendingVoucher = isVoucherChosen
                AppCore.currentCampaign!!.isSendingProduct = isProductChosen

            }

            // In store, at least one entry in the stores list is needed. A single store alone does
            // not pass.
            if(AppCore.currentCampaign!!.isInStore && AppCore.currentCampaign!!.stores.isNullOrEmpty()) {
                val sb = SnackBarManager()
                sb.showErrorTop(this, "Business Missing", "Please choose which business will propose your offer.")
                return false
            }

            if (!AppCore.currentCampaign!!.isInStore && !isDistanceLimitYES && !isDistanceLimitNO) {
                val sb = SnackBarManager()
                sb.showErrorTop(this, "Set a Distance limit?", "Please choose if your offer is restricted to a certain distance or not.")
                return false
            } else {
                // toIntOrNull accepts only whole numbers, so an empty field or an input like
                // "12.5" stops here with an error.
                if (!AppCore.currentCampaign!!.isInStore && isDistanceLimitYES && editTextDistanceMax.text.toString().toIntOrNull() == null) {
                    val sb = SnackBarManager()
                    sb.showErrorTop(this, "Set a Distance limit", "Please set the distance in km from your store where influencers should be to be able to redeem your offer.")
                    return false
                }

                // The distance is measured from the selected stores, so YES also needs at least
                // one store in the list.
                if (!AppCore.currentCampaign!!.isInStore && isDistanceLimitYES && AppCore.currentCampaign!!.stores.isNullOrEmpty()) {
                    val sb = SnackBarManager()
                    sb.showErrorTop(this, "Set your business location", "Please add one or more store to determine from where the distance of restriction should be applied for influencers.")
                    return false
                }

                if (!AppCore.currentCampaign!!.isInStore && isDistanceLimitYES) {
                    AppCore.currentCampaign!!.distanceLimit = true
                    // Radius in km, taken from the field already checked as a whole number.
                    AppCore.currentCampaign!!.distanceRadius = editTextDistanceMax.text.toString().toInt()
                } else if (!AppCore.currentCampaign!!.isInStore && isDistanceLimitNO) {
                    // Choosing NO removes the radius and both store references from the campaign,
                    // so no stores stay attached to a campaign without a limit.
                    AppCore.currentCampaign!!.distanceLimit = false
                    AppCore.currentCampaign!!.distanceRadius = 0

                    AppCore.currentCampaign!!.store = null
                    AppCore.currentCampaign!!.stores = null
                }
            }

            return true
        }
    }

    /**
     * Opens the frequency list. The chosen value returns through AppCore.currentCampaign and is
     * shown by refreshUI on resume.
     */
    inner class OnButtonFrequencyClickListener : SuperActivity.OnSuperClickListener() {
        override fun onClick(v: View) {
            super.onClick(v)
            goToFrequencyActivity()
        }
    }

    /**
     * checkInfos writes into the campaign as it validates, so even a failed check can leave some
     * fields already updated.
     */
    inner class OnButtonReviewOfferClickListener : SuperActivity.OnSuperClickListener() {
        override fun onClick(v: View) {
            super.onClick(v)
            if (checkInfos()) {
                showReviewOfferSheet()
            }

        }
    }

    /**
     * Same path as "review my offer": the review sheet builds the objects that startCampaign saves.
     */
    inner class OnButtonStartCampaignClickListener : SuperActivity.OnSuperClickListener() {
        override fun onClick(v: View) {
            super.onClick(v)
            if (checkInfos()) {
                showReviewOfferSheet()
            }
        }
    }

    /**
     * The title, description and button texts are passed together with what look like translation
     * keys. Since this activity implements the dialog listener, its button ends in
     * buttonActionCustomDialogDidClick.
     */
    fun confirmCampaign() {
        val dialog = CustomDialog(
                "Your campaign has been created",
                "popup.confirm.campaign.title",
                "Our team will be reviewing it shortly.",
                "popup.confirm.campaign.description",
                "OK",
                null,
                R.drawable.ic_dashboard_black_24dp)
        dialog.show(supportFragmentManager, "ContactUsDialog")
    }

    /**
     * A positive wallet balance goes straight to saving; a missing wallet, a null balance or a
     * balance of zero or less opens the subscription screen instead.
     */
    fun startCampaign() {
        if (AppCore.currentWallet != null && AppCore.currentWallet!!.balance != null && AppCore.currentWallet!!.balance!!.toInt() > 0) {
            launchSaving()
        } else {
            goToSubscriptionActivity()
        }
    }

    fun goToFrequencyActivity() {
        NavigationManager().launchActivity(this, OptionsFrequencyActivity::class.java)
    }

    fun goToSubscriptionActivity() {
        NavigationManager().launchActivity(this, SubscriptionActivity::class.java)
    }

    /**
     * Hides the nav buttons while the sheet is up, then creates a new sheet and links it to this
     * activity. On dismiss, the nav buttons come back after 85 ms, and startCampaign runs after
     * 250 ms only when the sheet reports it was confirmed.
     */
    fun showReviewOfferSheet() {
        if (buttonBackNav != null) {
            buttonBackNav!!.visibility = View.INVISIBLE
        }
        if (buttonInfluencerNav != null) {
            buttonInfluencerNav!!.visibility = View.INVISIBLE
        }

        bottomSheetCampaignReview = CampaignReviewBottomSheet(this)
        bottomSheetCampaignReview!!.show()
        bottomSheetCampaignReview!!.setLinkedActivity(this)

        bottomSheetCampaignReview!!.setOnDismissListener {
            Handler().postDelayed({
                if (buttonBackNav != null) {
                    buttonBackNav!!.visibility = View.VISIBLE
                }
                if (buttonInfluencerNav != null) {
                    buttonInfluencerNav!!.visibility = View.VISIBLE
                }
            }, 85)
            if (bottomSheetCampaignReview!!.isConfirmed) {
                Handler().postDelayed({ startCampaign() }, 250)
            }
        }
    }


    /**
     * The condition refuses vouchers only when the description allows products alone. For example
     * isVoucherOptionOnly false with isProductOptionOnly true shows the products-only error, while
     * every other combination selects vouchers.
     */
    inner class OnButtonChoiceVouchersClickListener : SuperActivity.OnSuperClickListener() {
        override fun onClick(v: View) {
            super.onClick(v)
            if ((isVoucherOptionOnly && !isProductOptionOnly) ||
                    (!isVoucherOptionOnly && !isProductOptionOnly) ||
                    (isVoucherOptionOnly && isProductOptionOnly)
            ) {
                isProductChosen = false
                isVoucherChosen = true
                refreshChoiceVouchersProductsUI()
            } else {
                errorProductOnly()
            }
        }
    }

    /**
     * Mirror of the voucher listener: products are refused only when the description allows
     * vouchers alone.
     */
    inner class OnButtonChoiceProductsClickListener : SuperActivity.OnSuperClickListener() {
        override fun onClick(v: View) {
            super.onClick(v)
            if ((!isVoucherOptionOnly && isProductOptionOnly) ||
                    (!isVoucherOptionOnly && !isProductOptionOnly) ||
                    (isVoucherOptionOnly && isProductOptionOnly)
            ) {
                isProductChosen = true
                isVoucherChosen = false
                refreshChoiceVouchersProductsUI()
            } else {
                errorVouchersOnly()
            }
        }
    }

    /**
     * A plain View.OnClickListener, not the super listener, and setupDraftCampaign triggers it
     * through performClick. YES shows the store card and the radius field that checkInfos then
     * requires.
     */
    inner class OnButtonChoiceDistanceYESClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            isDistanceLimitYES = true
            isDistanceLimitNO = false
            imgCheckDistanceYES.visibility = View.VISIBLE
            imgCheckDistanceNO.visibility = View.GONE
            cardViewStoreSelection.visibility = View.VISIBLE
            layoutDistanceMax.visibility = View.VISIBLE

            imgBackgroundDistanceYES.setImageResource(R.drawable.background_rounded_stroke_orange)
            imgBackgroundDistanceNO.setImageResource(R.drawable.background_rounded_stroke_grey_light)
        }
    }

    fun errorProductOnly() {
        NavigationManager().showError(this, "Products Only", "Sorry but the Offer Description that you choose only allow the product option to be selected")
    }

    fun errorVouchersOnly() {
        NavigationManager().showError(this, "Vouchers Only", "Sorry but the Offer Description that you choose only allow the voucher option to be selected")
    }

    /**
     * NO hides the store card and the radius field. checkInfos later clears the campaign's stores
     * and radius for this answer.
     */
    inner class OnButtonChoiceDistanceNOClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            isDistanceLimitYES = false
            isDistanceLimitNO = true
            imgCheckDistanceNO.visibility = View.VISIBLE
            imgCheckDistanceYES.visibility = View.GONE
            cardViewStoreSelection.visibility = View.GONE
            layoutDistanceMax.visibility = View.GONE

            imgBackgroundDistanceYES.setImageResource(R.drawable.background_rounded_stroke_grey_light)
            imgBackgroundDistanceNO.setImageResource(R.drawable.background_rounded_stroke_orange)
        }
    }

    /**
     * Toggling the switch fires OnSwitchReservationChangedListener, which shows or hides the
     * contact fields.
     */
    inner class OnButtonSwitchReservationCampaignClickListener : SuperActivity.OnSuperClickListener() {
        override fun onClick(v: View) {
            super.onClick(v)
            switchReservation.toggle()
        }
    }

    /**
     * Toggling the switch fires OnSwitchLimitChangedStateListener, which shows or hides the
     * influencer count field.
     */
    inner class OnButtonSwitchLimitClickListener : SuperActivity.OnSuperClickListener() {
        override fun onClick(v: View) {
            super.onClick(v)
            switchLimit.toggle()
        }
    }

    inner class OnSwitchLimitChangedStateListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(compoundButton: CompoundButton, b: Boolean) {
            refreshLimitUI()
        }
    }

    inner class OnSwitchReservationChangedListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(compoundButton: CompoundButton, b: Boolean) {
            refreshResaUI()
        }
    }

    inner class OnButtonStartDateClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            openDateSelect()
        }
    }

    /**
     * Opens a date dialog starting at today and sets its minDate. With a config start date and a
     * positive delayApproval, the minimum is that start date plus the delay if the start date is
     * in the future, otherwise today plus the delay. With no delay it is the config start date
     * itself. Without a config start date it is today plus three days, plus the delay when
     * positive; for example a delay of 2 gives today plus 5 days.
     */
    fun openDateSelect() {
        val mcurrentTime = Calendar.getInstance()
        val year = mcurrentTime.get(Calendar.YEAR)
        var month = mcurrentTime.get(Calendar.MONTH)
        var day = mcurrentTime.get(Calendar.DAY_OF_MONTH)

        // The picker never opens before the 22nd of September 2020
        if (year <= 2020) {
            // Only the initial position of the dialog is moved here; minDate is set separately
            // below.
            if (month <= 8) {
                month = 8
                day = 22
            } else if (month == 8 && day <= 22) {
                day = 22
            }
        }

        // This local startDate shadows the field and is used only when the config has no start
        // date.
        val currentDatePick = Date()
        val startDate = DateUtils.incrementDays(currentDatePick, 3)


        // Stays 0 when the config or its delayApproval is missing, which selects the branches that
        // add no delay.
        var delayApproval = 0
        if (AppCore.config != null && AppCore.config!!.delayApproval != null) {
            delayApproval = AppCore.config!!.delayApproval!!
        }

        val mDatePicker = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { datepicker, selectedyear, selectedmonth, selectedday ->
            Log.d("DatePicker", "result = " + selectedday + " " + selectedmonth + ", " + selectedyear)
            // DatePicker months start at 0, hence the + 1. The spaced text is parsed back with the
            // same spaced pattern, and the result becomes the field that checkInfos uses first.
            val currentDatePickTxt = "" + selectedday + " / " + (selectedmonth + 1) + " / " + selectedyear
            editTextStartDate.setText(currentDatePickTxt)
            this@OptionsCampaignActivity.startDate = DateUtils.getStringTimeToFormat(editTextStartDate.text.toString(), "dd / MM / yyyy")

            Log.d(TAG, "on DATE PICKER changed")

        }, year, month, day)
        if (AppCore.config != null && AppCore.config!!.startDate != null) {
            if (delayApproval > 0) {
                if (AppCore.config!!.startDate!!.compareTo(Date()) > 0) {
                    // Actual config set
                    val newDate = DateUtils.incrementDays(AppCore.config!!.startDate!!, delayApproval)
                    mDatePicker.datePicker.minDate = newDate.time
                } else {
                    // Use approximation
                    val newDate = DateUtils.incrementDays(Date(), delayApproval)
                    mDatePicker.datePicker.minDate = newDate.time
                }
            } else {
                mDatePicker.datePicker.minDate = AppCore.config!!.startDate!!.time
            }
        } else {
            if (delayApproval > 0) {
                val newDate = DateUtils.incrementDays(startDate, delayApproval)
                mDatePicker.datePicker.minDate = newDate.time
            } else {
                mDatePicker.datePicker.minDate = startDate.time
            }
        }




        mDatePicker.show()
    }

    /**
     * After 250 ms, sets the global isForceBack flag and goes back. A later onPostResume reads
     * this flag and may run launchSaving.
     */
    override fun buttonActionCustomDialogDidClick() {
        Handler().postDelayed({
            AppCore.isForceBack = true
            onBackPressed()
        }, 250)
    }

    /**
     * In store, every object in multiCampainsInStore is saved in one batch before being added to
     * the customer. Online, the single campainOnline object is saved first. An empty list or a
     * missing object only hides the loading screen, and a failed save hides it and logs the error
     * without telling the user.
     */
    fun launchSaving() {
        if (AppCore.currentCampaign != null) {
            showLoadingScreen()
            if (AppCore.currentCampaign!!.isInStore) {
                // SAVE array
                if(!AppCore.currentCampaign!!.multiCampainsInStore.isNullOrEmpty()){
                    ParseObject.saveAllInBackground(AppCore.currentCampaign!!.multiCampainsInStore!!) { e ->
                        if (e == null) {
                            saveListStoreCampaign(AppCore.currentCampaign!!.multiCampainsInStore!!)
                        } else {
                            // Something went wrong while saving
                            hideLoadingScreen()
                            Log.d(this.TAG, "launchSaving() :: Error " + e.code + " = " + e.localizedMessage)
                        }
                    }
                } else {
                    hideLoadingScreen()
                }
            } else {
                // SAVE Object
                if(AppCore.currentCampaign!!.campainOnline != null){
                    AppCore.currentCampaign!!.campainOnline!!.saveInBackground { e ->
                        if (e == null) {
                            saveListOnlineCampaign(AppCore.currentCampaign!!.campainOnline!!)
                        } else {
                            // Something went wrong while saving
                            hideLoadingScreen()
                            Log.d(this.TAG, "launchSaving() :: Error " + e.code + " = " + e.localizedMessage)
                        }
                    }
                } else {
                    hideLoadingScreen()
                }
            }
        }
    }

    /**
     * Appends the saved campaign to the customer's existing list, reusing that list when it is
     * non-empty and starting a new one otherwise, then saves the customer. It expects
     * currentCustomer to be set. The loading screen is hidden in both outcomes, and only success
     * shows the confirmation dialog.
     */
    fun saveListOnlineCampaign(onlineCampaign: CampaignOnline) {
        var onlineCampaigns: MutableList<CampaignOnline> = mutableListOf()
        if (AppCore.currentCustomer != null
                && !AppCore.currentCustomer!!.campaignOnlines.isNullOrEmpty()) {

            onlineCampaigns = AppCore.currentCustomer!!.campaignOnlines!!
        }
        onlineCampaigns.add(onlineCampaign)
        AppCore.currentCustomer!!.campaignOnlines = onlineCampaigns
        AppCore.currentCustomer!!.saveInBackground { e ->
            hideLoadingScreen()
            if (e == null) {
                confirmCampaign()
            } else {
                Log.d(this.TAG, "saveListOnlineCampaign() :: Error " + e.code + " = " + e.localizedMessage)
            }
        }
    }

    /**
     * Same as saveListOnlineCampaign, with the in-store list: every saved in-store campaign is
     * added to the customer's list before the customer is saved.
     */
    fun saveListStoreCampaign(storeCampaign: List<CampaignOnLocation>) {
        var storeCampaigns: MutableList<CampaignOnLocation> = mutableListOf()
        if (AppCore.currentCustomer != null
                && !AppCore.currentCustomer!!.campaignInstores.isNullOrEmpty()) {

            storeCampaigns = AppCore.currentCustomer!!.campaignInstores!!
        }
        storeCampaigns.addAll(storeCampaign)
        AppCore.currentCustomer!!.campaignInstores = storeCampaigns
        AppCore.currentCustomer!!.saveInBackground { e ->
            hideLoadingScreen()
            if (e == null) {
                confirmCampaign()
            } else {
                Log.d(this.TAG, "saveListStoreCampaign() :: Error " + e.code + " = " + e.localizedMessage)
            }
        }
    }


    inner class OnButtonStoresClickListener : SuperActivity.OnSuperClickListener() {
        override fun onClick(v: View) {
            super.onClick(v)
            openStoresListing()
        }
    }

    /**
     * The store selection comes back through AppCore.currentCampaign, and refreshUI on resume
     * shows the names in the store field.
     */
    fun openStoresListing() {
        NavigationManager().launchActivity(this, StoresListingActivity::class.java)
    }
}
