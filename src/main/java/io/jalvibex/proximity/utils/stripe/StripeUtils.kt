/*
 * Wraps payment operations as calls to named Parse Cloud functions that reach Stripe on the
 * server, plus small helpers that build Stripe SDK card parameters on the device. Each cloud
 * wrapper fills a HashMap of parameters, every one including livemode = true, starts the call in
 * the background and returns at once. The result reaches the caller only through the listener
 * lambda as (success, errorMessage, payload). On success errorMessage is null; on failure payload
 * is null. No state is kept between calls, so the caller supplies the customer, payment method and
 * setup intent ids returned by earlier steps.
 */
package io.jalvibex.proximity.utils.stripe

import android.util.Log
import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.parse.ParseException
import com.stripe.android.model.PaymentMethodCreateParams
import io.jalvibex.proximity.model.Card
import io.jalvibex.proximity.model.CustomerWalletEntry
import io.jalvibex.proximity.model.StripeCoupon
import io.jalvibex.proximity.model.Subscription
import java.util.Date

/**
 * Has no instance state; every member sits in the companion object and is called as
 * StripeUtils.methodName(...).
 */
class StripeUtils {

    companion object {

        /**
         * Log tag shared by every debug line in this class.
         */
        private const val TAG = "StripeUtils"

        private val apiVersion = "2020-03-02"

        /**
         * Creates a customer without contact details, so only livemode is sent. On success the
         * listener gets the cloud function's response map as returned; on failure it gets the
         * exception's localized message.
         */
        fun createStripeCustomerAnonymous(listener: (success: Boolean, errorMessage: String?, customerObject: HashMap<String, Any>?) -> Unit) {
            val params = HashMap<String, Any>()

            params["livemode"] = true

            ParseCloud.callFunctionInBackground("createStripeCustomerAnonymous", params, FunctionCallback<HashMap<String, Any>?> { response, error: ParseException? ->
                if (error == null) {
                    Log.d(TAG,"createStripeCustomerAnonymous() :: response = $response")
                    listener(true, null, response)
                } else {
                    Log.d(TAG,"createStripeCustomerAnonymous() :: error ${error.code} = ${error.localizedMessage}")
                    listener(false, error.localizedMessage,null)
                }
            })
        }

        /**
         * Sends email, phone and name under keys of the same names and hands the returned customer
         * map to the listener unchanged.
         */
        fun createStripeCustomer(email: String, phone: String, name: String,
                                 listener: (success: Boolean, errorMessage: String?, customerObject: HashMap<String, Any>?) -> Unit) {
            Log.d(TAG,"createStripeCustomer() :: with email = $email & phone = $phone & name = $name")
            val params = HashMap<String, Any>()

            params["livemode"] = true
            params["email"] = email
            params["phone"] = phone
            params["name"] = name

            ParseCloud.callFunctionInBackground("createStripeCustomer", params, FunctionCallback<HashMap<String, Any>?> { response, error ->
                if (error == null) {
                    Log.d(TAG,"createStripeCustomer() :: response = $response")
                    listener(true, null, response)
                } else {
                    Log.d(TAG,"createStripeCustomer() :: error ${error.code} = ${error.localizedMessage}")
                    listener(false, error.localizedMessage,null)
                }
            })
        }

        /**
         * Follows the same flow as createStripeCustomer and adds address fields. postalCode
         * travels under the all-lowercase key postalcode, which must match the name the
         * createStripeCustomerWithAddress cloud function reads. The log lines use the
         * createStripeCustomer() prefix, so one log filter shows both methods.
         */
        fun createStripeCustomerWithAddress(email: String, phone: String, name: String, address: String,
                                 city: String, postalCode: String, country: String,
                                 listener: (success: Boolean, errorMessage: String?, customerObject: HashMap<String, Any>?) -> Unit) {
            Log.d(TAG,"createStripeCustomer() :: with email = $email & phone = $phone & name = $name")
            val params = HashMap<String, Any>()

            params["livemode"] = true
            params["email"] = email
            params["phone"] = phone
            params["name"] = name
            params["address"] = address
            params["city"] = city
            params["postalcode"] = postalCode
            params["country"] = country

            ParseCloud.callFunctionInBackground("createStripeCustomerWithAddress", params, FunctionCallback<HashMap<String, Any>?> { response, error ->
                if (error == null) {
                    Log.d(TAG,"createStripeCustomer() :: response = $response")
                    listener(true, null, response)
                } else {
                    Log.d(TAG,"createStripeCustomer() :: error ${error.code} = ${error.localizedMessage}")
                    listener(false, error.localizedMessage,null)
                }
            })
        }

        /**
         * Requests an ephemeral key for customerID at the given stripeVersion, which is sent as
         * api_version.
         */
        fun createEphemeralKey(customerID: String, stripeVersion: String, listener: (success: Boolean, errorMessage: String?, customerObject: HashMap<String, Any>?) -> Unit) {
            val params = HashMap<String, Any>()

            params["livemode"] = true
            params["customer_id"] = customerID
            params["api_version"] = stripeVersion

            ParseCloud.callFunctionInBackground("createEphemeralKey", params, FunctionCallback<HashMap<String, Any>?> { response, error ->
                if (error == null) {
                    // the response carries the ephemeral key secret, so it is not logged
                    Log.d(TAG,"createEphemeralKey() :: response received")
                    listener(true, null, response)
                } else {
                    // The failure text here is the exception's toString() rather than its
                    // localized message, so it starts with the exception class name.
                    Log.d(TAG,"createEphemeralKey() :: error ${error.code} = $error")
                    listener(false, "$error",null)
                }
            })
        }

        /**
         * Sends the card number, expiry month, expiry year and CVC as plain strings under the keys
         * card, month, year and cvc, and the createStripePaymentMethod cloud function builds the
         * payment method from them.
         */
        fun createCardPaymentMethod(number: String, expMonth: String, expYear: String, cvc: String, listener: (success: Boolean,
                                                                                    errorMessage: String?,
                                                                                    paymentMethodObject: HashMap<String, Any>?) -> Unit) {
            Log.d(TAG,"createCardPaymentMethod()")

            val params = HashMap<String, Any>()

            params["livemode"] = true
            params["card"] = number
            params["month"] = expMonth
            params["year"] = expYear
            params["cvc"] = cvc

            ParseCloud.callFunctionInBackground("createStripePaymentMethod", params, FunctionCallback<HashMap<String, Any>?> { response, error ->
                if (error == null) {
                    Log.d(TAG,"createCardPaymentMethod() :: response = $response")
                    listener(true, null, response)
                } else {
                    // The listener's message joins toString(), the code and the localized message,
                    // so the message text appears twice in it.
                    Log.d(TAG,"createCardPaymentMethod() :: error ${error.code} = ${error.localizedMessage}")
                    listener(false, "$error ${error.code} = ${error.localizedMessage}",null)
                }
            })
        }

        /**
         * Links an existing payment method to a customer.
         */
        fun attachCardPaymentMethodToCustomer(paymetMethodID: String, customerID: String,
                                              listener: (success: Boolean, errorMessage: String?,
                                                         paymentMethodObject: HashMap<String, Any>?) -> Unit) {
            Log.d(TAG,"attachCardPaymentMethodToCustomer() :: customer token = $customerID / payment method token = $paymetMethodID")
            val params = HashMap<String, Any>()

            // The ids go under the short keys ctk (customer) and pmt (payment method); renaming
            // them breaks the contract with attachPaymentMethodsToCustomer.
            params["livemode"] = true
            params["ctk"] = customerID
            params["pmt"] = paymetMethodID

            ParseCloud.callFunctionInBackground("attachPaymentMethodsToCustomer", params, FunctionCallback<HashMap<String, Any>?> { response, error ->
                if (error == null) {
                    Log.d(TAG,"attachCardPaymentMethodToCustomer() :: response = $response")
                    listener(true, null, response)
                } else {
                    Log.d(TAG,"attachCardPaymentMethodToCustomer() :: error ${error.code} = ${error.localizedMessage}")
                    listener(false, "$error",null)
                }
            })
        }

        /**
         * Creates a setup intent for the given customer and payment method. On failure the message
         * has the form "error <code> = <localized message>", the same shape used by the
         * subscription and coupon wrappers below.
         */
        fun createSetupIntent(customerId: String, paymentMethodId: String,
                              listener: (success: Boolean, errorMessage: String?,
                                         paymentMethodObject: HashMap<String, Any>?) -> Unit) {

            Log.d(TAG,"createSetupIntent() :: customerId = $customerId")
            val params = HashMap<String, Any>()

            params["livemode"] = true
            params["customerId"] = customerId
            params["paymentMethodId"] = paymentMethodId

            ParseCloud.callFunctionInBackground("createStripeSetupIntent", params, FunctionCallback<HashMap<String, Any>?> { response, error ->
                if (error == null) {
                    Log.d(TAG,"createSetupIntent() :: response = $response")
                    listener(true, null, response)
                } else {
                    Log.d(TAG,"createSetupIntent() :: error ${error.code} = ${error.localizedMessage}")
                    listener(false, "error ${error.code} = ${error.localizedMessage}",null)
                }
            })
        }

        /**
         * Starts a subscription to packId, with auto-renewal controlled by autoRenew. The result
         * is typed as CustomerWalletEntry through the FunctionCallback type parameter.
         */
        fun createSubscriptionPack(paymentMethodId: String, setupIntentId: String,
                                   packId: String,
                                   date: Date, autoRenew: Boolean, couponId: String?,
                                   listener: (success: Boolean, errorMessage: String?, customerObject: CustomerWalletEntry?) -> Unit) {

            Log.d(TAG,"createSubscriptionPack() :: paymentId = $paymentMethodId / packId = $packId / couponId = $couponId")
            val params = HashMap<String, Any>()

            params["livemode"] = true
            params["isAutoRenew"] = autoRenew
            // The server receives setupIntentId under the paymentId key.
            params["paymentId"] = setupIntentId
            params["packId"] = packId
            // The couponId key is left out for both null and "", so the server sees both cases as
            // no coupon.
            if(!couponId.isNullOrEmpty())
                params["couponId"] = couponId

            ParseCloud.callFunctionInBackground("createSubscriptionPack", params, FunctionCallback<CustomerWalletEntry> { response, error ->
                if (error == null) {
                    Log.d(TAG,"createSubscriptionPack() :: response = $response")
                    listener(true, null, response)
                } else {
                    Log.d(TAG,"createSubscriptionPack() :: error ${error.code} = ${error.localizedMessage}")
                    listener(false, "error ${error.code} = ${error.localizedMessage}", null)
                }
            })
        }

        /**
         * Applies a coupon through the giveCoupon cloud function and returns the resulting wallet
         * entry.
         */
        fun confirmCouponReduction(couponID: String?, listener: (success: Boolean, errorMessage: String?, parseWalletEntry: CustomerWalletEntry?) -> Unit) {
            Log.d(TAG,"confirmCouponReduction() :: couponId = $couponID")
            // For a null or empty couponID the listener runs synchronously, before this method
            // returns, with success false and the message "coupon code id empty". Otherwise it
            // runs later from the cloud callback.
            if(!couponID.isNullOrEmpty()) {
                val params = HashMap<String, Any>()

                params["livemode"] = true
                params["couponId"] = couponID

                ParseCloud.callFunctionInBackground(
                    "giveCoupon",
                    params,
                    FunctionCallback<CustomerWalletEntry> { response, error ->
                        if (error == null) {
                            Log.d(TAG,"confirmCouponReduction() :: response = $response")
                            listener(true, null, response)
                        } else {
                            Log.d(TAG,"confirmCouponReduction() :: error ${error.code} = ${error.localizedMessage}")
                            listener(false, "error ${error.code} = ${error.localizedMessage}", null)
                        }
                    })
            } else
                listener(false, "coupon code id empty", null )
        }

        /**
         * Looks up a coupon by the name the user typed and hands back the StripeCoupon the cloud
         * function returns.
         */
        fun checkCouponCode(couponName: String, listener: (success: Boolean, errorMessage: String?,
                                    stripeCoupon: StripeCoupon?)  -> Unit) {
            Log.d(TAG,"checkCouponCode() :: coupon name = $couponName")
                val params = HashMap<String, Any>()
                params["livemode"] = true
                params["couponName"] = couponName
                // The same value is sent under both couponName and name.
                params["name"] = couponName
                ParseCloud.callFunctionInBackground("checkCoupon", params, FunctionCallback { coupon : StripeCoupon?, error ->
                    if (error == null) {
                        Log.d(TAG,"checkCouponCode() :: response = $coupon")
                        listener(true, null, coupon)
                    } else {
                        Log.d(TAG,"checkCouponCode() :: error ${error.code} = ${error.localizedMessage}")
                        // If localizedMessage is null, Kotlin's toString() on it yields the text
                        // "null", so the listener always receives a non-null string here.
                        listener(false, error.localizedMessage.toString(), null)
                    }
                })
        }


        fun createCard(card: Card, token: String): PaymentMethodCreateParams.Card {
            val stripeCard = PaymentMethodCreateParams.Card.create(token)

            stripeCard.copy(card.last, card.expMonth, card.expYear, "123")
            return stripeCard
        }

        /**
         * Wraps a card token in Stripe SDK card params without any network call. Pass the result
         * to createPaymentMethodParams to get the object used to create the payment method.
         */
        fun createCard(token: String): PaymentMethodCreateParams.Card {
            return PaymentMethodCreateParams.Card.create(token)
        }

        /**
         * Cancels a subscription whose id is sent under the planId key. On success the listener
         * receives the String returned by stripeCancelSubscription.
         */
        fun cancelSubscription(subscriptionId: String, listener: (success: Boolean, errorMessage: String?, responseId: String?) -> Unit) {
            Log.d(TAG,"cancelSubscription() :: planId = $subscriptionId")
            val params = HashMap<String, Any>()

            params["livemode"] = true
            params["planId"] = subscriptionId

            ParseCloud.callFunctionInBackground("stripeCancelSubscription", params, FunctionCallback<String> { response, error ->
                if (error == null) {
                    Log.d(TAG,"cancelSubscription() :: response = $response")
                    listener(true, null, response)
                } else {
                    Log.d(TAG,"cancelSubscription() :: error ${error.code} = ${error.localizedMessage}")
                    listener(false, "error ${error.code} = ${error.localizedMessage}", null)
                }
            })
        }

        /**
         * Lists subscriptions without sending any customer id, so which subscriptions come back is
         * decided by the stripeListSubscriptions cloud function.
         */
        fun findSubscriptions(listener: (success: Boolean, errorMessage: String?, subscriptions: List<Subscription>?) -> Unit) {
            val params = HashMap<String, Any>()

            params["livemode"] = true

            ParseCloud.callFunctionInBackground("stripeListSubscriptions", params, FunctionCallback<List<Subscription>?> { response, error ->
                if (error == null) {
                    Log.d(TAG,"findSubscriptions() :: response = $response")
                    listener(true, null, response)
                } else {
                    Log.d(TAG,"findSubscriptions() :: error ${error.code} = ${error.localizedMessage}")
                    listener(false, "error ${error.code} = ${error.localizedMessage}", null)
                }
            })
        }

        /**
         * Turns card params from either createCard overload into the PaymentMethodCreateParams
         * that the Stripe SDK takes when creating a payment method.
         */
        fun createPaymentMethodParams(card: PaymentMethodCreateParams.Card) : PaymentMethodCreateParams {
          return PaymentMethodCreateParams.create(card)
        }

        fun createPaymentIntent() {
        }

    }

}
