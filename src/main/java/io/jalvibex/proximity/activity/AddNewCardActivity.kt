package io.jalvibex.proximity.activity

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.parse.ParseException
import com.parse.ParseUser
import io.jalvibex.proximity.R
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.Card
import io.jalvibex.proximity.utils.NavigationManager
import io.jalvibex.proximity.utils.SnackBarManager
import io.jalvibex.proximity.utils.stripe.StripeUtils
import java.util.Calendar

/**
 * Adds a payment card for the current user: the card is checked here, turned into a Stripe payment
 * method, attached to the user's Stripe customer and confirmed with a setup intent, all through
 * cloud functions. The CreditCard row saved at the end holds the payment method (stripeID) and the
 * setup intent (intentID) that a later payment uses. Started from AddCardsActivity and
 * PaymentActivity, which reload AppCore.listUserCards when they resume.
 */
class AddNewCardActivity : SuperActivity() {

    private val TAG = "AddNewCardActivity"

    private lateinit var textTitleNavBar: TextView
    private lateinit var editTextNumber: EditText
    private lateinit var editTextExpiry: EditText
    private lateinit var editTextCvc: EditText
    private lateinit var buttonSave: Button

    // Filled by checkFields, read by the save chain.
    private var cardNumber: String = ""
    private var expMonth: Int = 0
    private var expYear: Int = 0
    private var cvc: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_new_card)
        addBackNavigationButton(null)

        textTitleNavBar = findViewById(R.id.nav_top_bar_text_title)
        editTextNumber = findViewById(R.id.add_new_card_edit_text_number)
        editTextExpiry = findViewById(R.id.add_new_card_edit_text_expiry)
        editTextCvc = findViewById(R.id.add_new_card_edit_text_cvc)
        buttonSave = findViewById(R.id.add_new_card_button_save)

        buttonSave.setOnClickListener(OnButtonSaveClickListener())

        textTitleNavBar.text = getString(R.string.payment_button_addcard)
        setupMultiLanguage()
    }

    fun setupMultiLanguage() {
        AppCore.translationAPI?.translateTextView(textTitleNavBar, getString(R.string.payment_button_addcard))
        AppCore.translationAPI?.translateEditTextHint(editTextNumber)
        AppCore.translationAPI?.translateEditTextHint(editTextExpiry)
        AppCore.translationAPI?.translateEditTextHint(editTextCvc)
        AppCore.translationAPI?.translateButton(buttonSave)
    }

    inner class OnButtonSaveClickListener : View.OnClickListener {

        override fun onClick(view: View?) {
            hideKeyboard()
            if (checkFields()) {
                saveCard()
            }
        }
    }

    /**
     * Checks run in the order number, expiry, CVC and stop at the first failure, so only one
     * snackbar shows at a time. Nothing is sent to the server for a refused card.
     */
    fun checkFields(): Boolean {

        // Spaces are allowed between digit groups, e.g. "4242 4242 4242 4242".
        val number = editTextNumber.text.toString().replace(" ", "")
        if (number.length < 13 || number.length > 19 || !number.all { it.isDigit() } || !isLuhnValid(number)) {
            SnackBarManager().showErrorTop(this, "Card Number Incorrect", "Please enter a valid card number.")
            return false
        }

        val expiry = parseExpiry(editTextExpiry.text.toString())
        if (expiry == null) {
            SnackBarManager().showErrorTop(this, "Expiry Date Incorrect", "Please enter the expiry date as MM/YY.")
            return false
        }

        // A card stays valid until the end of its expiry month.
        val now = Calendar.getInstance()
        val currentYear = now.get(Calendar.YEAR)
        val currentMonth = now.get(Calendar.MONTH) + 1
        if (expiry.second < currentYear || (expiry.second == currentYear && expiry.first < currentMonth)) {
            SnackBarManager().showErrorTop(this, "Card Expired", "The expiry date of this card is already past.")
            return false
        }

        val code = editTextCvc.text.toString().trim()
        if (code.length < 3 || code.length > 4 || !code.all { it.isDigit() }) {
            SnackBarManager().showErrorTop(this, "CVC Incorrect", "Please enter the 3 or 4 digits code of the card.")
            return false
        }

        cardNumber = number
        expMonth = expiry.first
        expYear = expiry.second
        cvc = code
        return true
    }

    /**
     * Luhn checksum: from the right, every second digit is doubled (minus 9 above 9) and the sum
     * must be a multiple of 10.
     */
    private fun isLuhnValid(number: String): Boolean {
        var sum = 0
        var isDoubled = false
        for (i in number.length - 1 downTo 0) {
            var digit = number[i] - '0'
            if (isDoubled) {
                digit *= 2
                if (digit > 9) digit -= 9
            }
            sum += digit
            isDoubled = !isDoubled
        }
        return sum % 10 == 0
    }

    /**
     * Reads "MM/YY", "MM/YYYY" or "MMYY" into (month, four-digit year), or null when it is not a
     * date, e.g. "4/27" gives (4, 2027) and "13/27" gives null.
     */
    private fun parseExpiry(text: String): Pair<Int, Int>? {
        val value = text.replace(" ", "")
        val match = Regex("^(\\d{1,2})/(\\d{2}|\\d{4})$").find(value)
            ?: Regex("^(\\d{2})(\\d{2})$").find(value)
            ?: return null

        val month = match.groupValues[1].toInt()
        var year = match.groupValues[2].toInt()
        if (month < 1 || month > 12) return null
        if (match.groupValues[2].length == 2) year += 2000
        return Pair(month, year)
    }

    /**
     * Payment method, then attach to the customer, then setup intent, then the CreditCard row.
     * Each step runs only when the previous one succeeded; any failure hides the loading screen
     * and shows the error.
     */
    fun saveCard() {

        val user = ParseUser.getCurrentUser()
        val customerId = AppCore.customerStripeId ?: AppCore.customerToken

        if (user == null) {
            NavigationManager().showError(this, "Not Connected", "Please log in again to add a card.")
            return
        }

        // The Stripe customer is created by AppCore.checkStripeInfos when the user infos are
        // fetched; asking again lets the next try find it.
        if (customerId.isNullOrEmpty()) {
            Log.d(TAG, "saveCard() :: no stripe customer yet")
            AppCore.checkStripeInfos()
            NavigationManager().showError(this, "Payment Account Missing", "Your payment account is being prepared. Please try again in a moment.")
            return
        }

        showLoadingScreen()

        StripeUtils.createCardPaymentMethod(cardNumber, expMonth.toString(), expYear.toString(), cvc) { success, errorMessage, paymentMethod ->

            val paymentMethodId = paymentMethod?.get("id") as? String
            if (!success || paymentMethodId.isNullOrEmpty()) {
                showErrorStripe(errorMessage)
                return@createCardPaymentMethod
            }
            Log.d(TAG, "saveCard() :: payment method created")

            StripeUtils.attachCardPaymentMethodToCustomer(paymentMethodId, customerId) { isAttached, attachError, _ ->

                if (!isAttached) {
                    showErrorStripe(attachError)
                    return@attachCardPaymentMethodToCustomer
                }

                StripeUtils.createSetupIntent(customerId, paymentMethodId) { isCreated, intentError, setupIntent ->

                    val intentId = setupIntent?.get("id") as? String
                    if (!isCreated || intentId.isNullOrEmpty()) {
                        showErrorStripe(intentError)
                        return@createSetupIntent
                    }

                    saveCardRow(user, customerId, paymentMethodId, intentId, paymentMethod)
                }
            }
        }
    }

    private fun saveCardRow(user: ParseUser, customerId: String, paymentMethodId: String, intentId: String,
                            paymentMethod: HashMap<String, Any>?) {

        val card = Card()
        card.owner = user
        card.stripeID = paymentMethodId
        card.stripeCustomerID = customerId
        card.intentID = intentId
        card.last = cardNumber.takeLast(4)
        card.expMonth = expMonth
        card.expYear = expYear
        // The brand comes from Stripe's answer ("visa", "mastercard", ...), when it gives one.
        card.brand = ((paymentMethod?.get("card") as? Map<*, *>)?.get("brand") as? String) ?: "card"

        card.saveInBackground { e: ParseException? ->

            hideLoadingScreen()

            if (e == null) {
                Log.d(TAG, "saveCardRow() :: card saved")
                // The calling screen reads listUserCards as soon as it resumes, before the reload
                // below answers, so the new card is added to it right away.
                if (AppCore.listUserCards == null) {
                    AppCore.listUserCards = mutableListOf()
                }
                AppCore.listUserCards!!.add(card)
                AppCore.retrieveUserCards()
                finish()
            } else {
                Log.d(TAG, "saveCardRow() :: error " + e.code + " = " + e.localizedMessage)
                NavigationManager().showError(this, "Parse Error " + e.code, e.localizedMessage ?: "unknown")
            }
        }
    }

    private fun showErrorStripe(message: String?) {
        Log.d(TAG, "showErrorStripe() :: $message")
        hideLoadingScreen()
        NavigationManager().showError(this, "Card Refused", message ?: "Please check the card details and try again.")
    }
}
