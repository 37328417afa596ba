/*
 * Checks a voucher code typed by the user against a server about one second after typing stops,
 * shows what kind of reduction it gives and lets the user redeem it. Each text change goes through
 * the text watcher to trySearch, which resets the screen and reschedules the single runner on
 * handlerSearch. When the runner fires, it calls searchCoupon, whose callback records couponCode
 * and updates the views. A click on the confirm button then sends that stored coupon through
 * confirmCouponCode and ends in the confirmCodeAccepted dialog. onCreate must build the handler
 * and the runner before the watcher is attached, because trySearch uses both.
 */
package io.jalvibex.proximity.activity

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.Html
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import com.google.android.material.textfield.TextInputLayout
import io.jalvibex.proximity.R
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.StripeCoupon
import io.jalvibex.proximity.utils.NavigationManager
import io.jalvibex.proximity.utils.StringUtils
import io.jalvibex.proximity.utils.stripe.StripeUtils

/**
 * Screen for entering a voucher code; views are bound once in onCreate and then changed only by
 * the search and confirm callbacks.
 */
class CouponReductionActivity : SuperActivity() {

    val TAG = "CouponReductionActivity"

    private lateinit var textTitle : TextView
    private lateinit var buttonConfirm : AppCompatButton
    private lateinit var textInputLayoutVoucher : TextInputLayout
    private lateinit var textDescriptionCoupon : TextView
    private lateinit var imgConfirmCoupon : ImageView
    private lateinit var textValueCoupon : TextView
    private lateinit var imgCouponInfluencers : ImageView

    /**
     * handlerSearch and runner together make a debounce: each edit removes the pending runner and
     * posts it again, so only the last edit within a second leads to a search.
     */
    var handlerSearch : Handler? = null
    var runner : Runnable? = null
    var textWatcher : TextWatcher? = null

    /**
     * Result of the latest search, cleared at the start of every search callback and read by the
     * confirm button; null means there is nothing to redeem.
     */
    var couponCode : StripeCoupon? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupon_reduction)
        // Back button
        addBackNavigationButton(null)
        // Variables
        textTitle = findViewById(R.id.coupon_reduction_text_title)
        buttonConfirm = findViewById(R.id.coupon_reduction_button_confirm)
        textInputLayoutVoucher = findViewById(R.id.coupon_reduction_text_input_layout_voucher_code)
        textDescriptionCoupon = findViewById(R.id.coupon_reduction_text_description)
        imgConfirmCoupon = findViewById(R.id.coupon_reduction_img_confirm_code)
        textValueCoupon = findViewById(R.id.coupon_reduction_text_coupon_code_reduction)
        imgCouponInfluencers = findViewById(R.id.coupon_reduction_img_coupon_code_reduction_influencer)
        // Setup the UI listener
        buttonConfirm.setOnClickListener(OnButtonConfirmClickListener())
        // Setup multi languages
        setupMultiLanguage()
        // Disable the button
        buttonConfirm.isEnabled = false
        // The button starts disabled and dimmed; only a coupon with a positive influencer count
        // turns it back on.
        buttonConfirm.isClickable = false
        buttonConfirm.alpha = 0.5f
        // Search
        handlerSearch = Handler()
        // The runner reads the field when it fires, not when it was posted, so the search always
        // uses the text as it stands after the last edit.
        runner = Runnable {
            run {
                searchCoupon(textInputLayoutVoucher.editText?.text.toString().trim())
            }
        }
        // Automatically capitalize
        textInputLayoutVoucher.editText?.filters = arrayOf(InputFilter.AllCaps());
        // Listener to type detect
        textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
            override fun afterTextChanged(s: Editable?) {
                trySearch()
            }
        }
        // The watcher is attached last, after the filter and the runner exist, so the first edit
        // can safely reach trySearch.
        textInputLayoutVoucher.editText?.addTextChangedListener(textWatcher)
    }

    override fun onDestroy() {
        // A search still waiting for its second does not run on a closed screen
        runner?.let { handlerSearch?.removeCallbacks(it) }
        super.onDestroy()
    }

    /**
     * Without a translation service the title and button keep the text from the layout.
     */
    fun setupMultiLanguage() {
        if(AppCore.translationAPI != null) {
            AppCore.translationAPI!!.translateTextView(textTitle, getString(R.string.title_text_voucher_coupon))
            AppCore.translationAPI!!.translateButton(buttonConfirm, getString(R.string.coupon_reduction_button_confirm))
        }
    }

    /**
     * Runs on every edit. It clears any previous result from the screen and disables the button
     * before rescheduling, so an old result never stays visible next to new text. For example,
     * edits at 0 ms and 300 ms end with one search at 1300 ms.
     */
    fun trySearch() {
        Log.d(TAG, "trySearch()")
        textInputLayoutVoucher.error = null
        textValueCoupon.visibility = View.INVISIBLE
        textDescriptionCoupon.visibility = View.INVISIBLE
        imgCouponInfluencers.visibility = View.INVISIBLE
        imgConfirmCoupon.visibility = View.INVISIBLE
        buttonConfirm.isEnabled = false
        buttonConfirm.isClickable = false
        buttonConfirm.alpha = 0.5f
        if (handlerSearch != null && runner != null) {
            handlerSearch?.removeCallbacks(runner!!)
        }
        // The force unwrap relies on onCreate having built the runner before the watcher was
        // attached.
        handlerSearch?.postDelayed(runner!!,1000)
    }

    /**
     * Blank or whitespace-only input makes no network call; it only hides the result views and
     * clears the field error.
     */
    fun searchCoupon(query : String?) {
        Log.d(TAG, "searchCoupon() :: query = $query")
        if(!query.isNullOrEmpty()) {
            // couponCode is cleared before the staleness check, so even an answer that is dropped
            // leaves nothing to redeem until a matching answer arrives.
            StripeUtils.checkCouponCode(query) { isSuccess, error, stripeCoupon ->
                // Default
                couponCode = null
                // An answer for a code no longer in the field is dropped
                if (query != textInputLayoutVoucher.editText?.text.toString().trim()) return@checkCouponCode
                // Error case
                if(error == null) {
                    // Success
                    if(isSuccess) {
                        Log.d(TAG, "searchCoupon() :: SUCCESS ")
                        if(stripeCoupon != null) {
                            // Message
                            var errorLegal = "Please use this coupon at payment page"
                            if(AppCore.translationAPI != null) {
                                errorLegal = AppCore.translationAPI!!.translate(
                                    "Please use this coupon at payment page",
                                    "voucher.text.payment.only"
                                ) ?: errorLegal
                            }
                            // Description
                            if (stripeCoupon.content != null) {
                                textDescriptionCoupon.text =
                                    Html.fromHtml(stripeCoupon.content).trim()
                            }

                            // Amount
                            if (stripeCoupon.amount != null && stripeCoupon.amount!!.toFloat() > 0) {
                                var reductionValue = "- " + StringUtils.getFormattedPrice(
                                    stripeCoupon.amount!!.toFloat()
                                )
                                // Currency
                                if (!stripeCoupon.currency.isNullOrEmpty()) {
                                    reductionValue += stripeCoupon.currency
                                }
                                textValueCoupon.text = reductionValue
                                // Invisible
                                imgCouponInfluencers.visibility = View.INVISIBLE
                                textValueCoupon.visibility = View.INVISIBLE
                                buttonConfirm.isEnabled = false
                                buttonConfirm.isClickable = false
                                buttonConfirm.alpha = 0.5f
                                textInputLayoutVoucher.error = errorLegal
                            }
                            // Percentage
                            else if (stripeCoupon.percentage != null && stripeCoupon.percentage!!.toFloat() > 0) {
                                // Float-to-string conversion keeps a decimal, so a percentage of
                                // 10 becomes "- 10.0%".
                                val reductionValue = "- " + stripeCoupon.percentage!!.toFloat() + "%"
                                // Set
                                textValueCoupon.text = reductionValue
                                // Invisible
                                imgCouponInfluencers.visibility = View.INVISIBLE
                                textValueCoupon.visibility = View.INVISIBLE
                                buttonConfirm.isEnabled = false
                                buttonConfirm.isClickable = false
                                buttonConfirm.alpha = 0.5f
                                textInputLayoutVoucher.error = errorLegal
                            }
                            // Influencers
                            else if (stripeCoupon.nbInfluencers != null && stripeCoupon.nbInfluencers!!.toInt() > 0) {
                                // Visible
                                textValueCoupon.text = "+" + stripeCoupon.nbInfluencers!!.toInt()
                                imgCouponInfluencers.visibility = View.VISIBLE
                                textValueCoupon.visibility = View.VISIBLE
                                buttonConfirm.isEnabled = true
                                buttonConfirm.isClickable = true
                                buttonConfirm.alpha = 1f
                                textDescriptionCoupon.visibility = View.VISIBLE
                                imgConfirmCoupon.visibility = View.VISIBLE
                                textInputLayoutVoucher.error = null
                            }
                            // Hidden
                            else {
                                // A coupon with no positive amount, percentage or influencer count
                                // leaves the button disabled.
                                imgCouponInfluencers.visibility = View.INVISIBLE
                                buttonConfirm.isEnabled = false
                                buttonConfirm.isClickable = false
                                buttonConfirm.alpha = 0.5f
                            }
                            // Record the coupon
                            couponCode = stripeCoupon
                        }
                        // No coupon
                        else {
                            // The server reported success but sent no coupon, so a generic error
                            // is shown.
                            textDescriptionCoupon.visibility = View.INVISIBLE
                            imgConfirmCoupon.visibility = View.GONE
                            textInputLayoutVoucher.error = "Error"
                        }

                    }
                    // Failed
                    else {
                        // Failure without an error message: the result views are hidden and a
                        // generic text is shown in the field.
                        textValueCoupon.visibility = View.INVISIBLE
                        textDescriptionCoupon.visibility = View.INVISIBLE
                        imgCouponInfluencers.visibility = View.INVISIBLE
                        textInputLayoutVoucher.error = "Error ..."
                        imgConfirmCoupon.visibility = View.GONE
                    }
                }
                // Error
                else {
                    // The server's error string is shown directly as the field error.
                    Log.d(TAG, "searchCoupon() :: error = $error")
                    textValueCoupon.visibility = View.INVISIBLE
                    textDescriptionCoupon.visibility = View.INVISIBLE
                    imgCouponInfluencers.visibility = View.INVISIBLE
                    textInputLayoutVoucher.error = error
                    imgConfirmCoupon.visibility = View.GONE
                }
            }
        }
        // No visibility
        else {
            textDescriptionCoupon.visibility = View.INVISIBLE
            textInputLayoutVoucher.error = null
            imgConfirmCoupon.visibility = View.GONE
            textValueCoupon.visibility = View.INVISIBLE
            imgCouponInfluencers.visibility = View.INVISIBLE
        }
    }

    /**
     * Requires couponCode to carry a non-null objectId; the force unwrap throws otherwise. The
     * loading screen covers the request and is hidden first in every callback path.
     */
    fun confirmCouponCode() {
        Log.d(TAG, "confirmCouponCode()")
        if (couponCode != null) {
            showLoadingScreen()
            // Ask for accept the coupon
            StripeUtils.confirmCouponReduction(couponCode!!.objectId!!) { isSuccess, error, result ->
                hideLoadingScreen()
                if(error == null) {
                    if(isSuccess) {
                        Log.d(TAG, "confirmCouponCode() :: SUCCESS -> result = $result")
                        confirmCodeAccepted()
                    }
                    else {
                        // hideLoadingScreen was already called at the top of the callback, so this
                        // call and the one in the error branch repeat it.
                        NavigationManager().showError(this,"Error Unknown", "Please try again later or contact the support")
                        hideLoadingScreen()
                    }
                }
                else {
                    Log.d(TAG, "confirmCouponCode() :: error = $error")
                    NavigationManager().showError(this,"Error Server", error)
                    hideLoadingScreen()
                }
            }
        }
    }

    /**
     * Shows a one-button dialog; pressing OK runs onBackPressed, which closes this screen after a
     * successful redemption.
     */
    fun confirmCodeAccepted() {
        Log.d(TAG, "confirmCodeAccepted()")
        NavigationManager().showError(
            this,
            "Redemption Completed",
            "The voucher has been successfully added to your account.",
            "OK",
            DialogInterface.OnClickListener { dialog, which ->
                onBackPressed()
            })
    }

    /**
     * The null check repeats the one in confirmCouponCode, so a click with no stored coupon does
     * nothing.
     */
    inner class OnButtonConfirmClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            if (couponCode != null) {
                confirmCouponCode()
            }
        }
    }
}
