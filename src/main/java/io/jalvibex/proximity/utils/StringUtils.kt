/*
 * Holds stateless helpers as a Kotlin object, so each function is called directly on StringUtils
 * and no instance state is shared between calls. They check email and phone text against Android's
 * built-in patterns, build random codes from fixed alphabets, shorten prices with k and M
 * suffixes, turn free text into hashtag or mention lists, and start an endlessly repeating fade on
 * a TextView.
 */
package io.jalvibex.proximity.utils

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.util.Log
import android.util.Patterns
import android.widget.TextView
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import java.util.ArrayList
import java.util.Random

/**
 * Utilities class for handling String objects.
 */
object StringUtils {

    const val TAG: String = "StringUtils"

    fun isEmailValid(email: String):Boolean {
        // matches() requires the whole string to fit the pattern, so an address with surrounding
        // text or spaces returns false.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    fun isPhoneValid(phone: String):Boolean {
        return Patterns.PHONE.matcher(phone).matches()
    }

    /**
     * Used for generating the unique referral code for the users.
     *
     * @param length Length of the referral code
     */
    fun generateReferralCode(length: Int): String {
        // The alphabet has 36 symbols, so each position has a 1 in 36 chance of any one letter or
        // digit; a length of 0 gives an empty string.
        val DATA = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        val rng = Random()
        val result = StringBuilder(length)
        var i = 0
        while (i < length) {
            // nextInt(DATA.length) returns 0 to length minus 1, so the index always falls inside
            // the alphabet.
            result.append(DATA[rng.nextInt(DATA.length)])
            i++
        }
        return result.toString()
    }

    /**
     * Used for generating a code of upper case letters.
     *
     * @param length Length of the code
     */
    fun generateStringCode(length: Int): String {
        // The same loop as generateReferralCode, but over 26 letters only.
        val DATA = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
        val rng = Random()
        val result = StringBuilder(length)
        var i = 0
        while (i < length) {
            result.append(DATA[rng.nextInt(DATA.length)])
            i++
        }
        return result.toString()
    }

    /**
     * Used for generating a code of digits.
     *
     * @param length Length of the code
     */
    fun generateNumberCode(length: Int): String {
        // Digits only, so a leading zero is possible, as in "0427".
        val DATA = "0123456789"
        val rng = Random()
        val result = StringBuilder(length)
        var i = 0
        while (i < length) {
            result.append(DATA[rng.nextInt(DATA.length)])
            i++
        }
        return result.toString()
    }

    /**
     * Get the formatted price string
     *
     * @param priceValue Price value to format
     *
     * @return Formatted price value
     */
    fun getFormattedPrice(priceValue: Float): String? {
        var currentAmount = priceValue.toString()

        Log.d(TAG, "current amount campaign = $currentAmount")
        // Values above 999999 are divided by a million, and values above 9999 by a thousand; both
        // thousands branches do the same. For example, 2500000 becomes "2.5M", 250000 becomes
        // "250.0k", and 15000 becomes "15.0k".
        if (priceValue > 999999F) {
            currentAmount = (priceValue / 1000000).toString() + "M"
        } else if (priceValue > 99999F) {
            currentAmount = (priceValue / 1000).toString() + "k"
        } else if (priceValue > 9999F) {
            currentAmount = (priceValue / 1000).toString() + "k"
        }

        // Trim unnecessary digits
        if (currentAmount.endsWith(".0k", ignoreCase = true)) {
            // The first matching suffix wins, so "250.0k" becomes "250k", while "2.5M" matches
            // nothing and stays as it is.
            currentAmount = currentAmount.replace(".0k", "k")
        } else if (currentAmount.endsWith(".00k", ignoreCase = true)) {
            currentAmount = currentAmount.replace(".00k", "k")
        } else if (currentAmount.endsWith(".0M", ignoreCase = true)) {
            currentAmount = currentAmount.replace(".0M", "M")
        } else if (currentAmount.endsWith(".00M", ignoreCase = true)) {
            currentAmount = currentAmount.replace(".00M", "M")
        } else if (currentAmount.endsWith(".0", ignoreCase = true)) {
            // Small values keep Float's form until this point, so 500 arrives as "500.0" and
            // leaves as "500".
            currentAmount = currentAmount.replace(".0", "")
        } else if (currentAmount.endsWith(".00", ignoreCase = true)) {
            currentAmount = currentAmount.replace(".00", "")
        }

        return currentAmount
    }
    fun createArrayHashtags(sentence: String?): List<String> {
        val words: MutableList<String> =
            ArrayList()

        if (!sentence.isNullOrEmpty()){
            // Commas are removed before splitting on single spaces, so "cats, dogs #pets" gives
            // ["#cats", "#dogs", "#pets"]. Two spaces in a row leave an empty token, which becomes
            // "#". A null or empty sentence returns an empty list.
            val stringArray: List<String> =
                sentence.trim().replace(",", "").trim().split(" ")
                if (stringArray.isNotEmpty()){
                    for (word in stringArray){
                        if (!word.trim().startsWith("#")){
                            words.add("#${word.trim()}")
                        }else{
                            words.add(word.trim())
                        }
                    }
                }
        }
        return words
    }
    fun createArrayMentions(sentence: String?): List<String> {

        val words: MutableList<String> = ArrayList()

        if (!sentence.isNullOrEmpty()){
            if (!sentence.isNullOrEmpty()){
                val stringArray: List<String> =
                    sentence.trim().replace(",", "").trim().split(" ")
                if (stringArray.isNotEmpty()){
                    for (word in stringArray){
                        // This mirrors createArrayHashtags, adding "@" unless the trimmed word
                        // already starts with it.
                        if (!word.trim().startsWith("@")){
                            words.add("@${word.trim()}")
                        }else{
                            words.add(word.trim())
                        }
                    }
                }
            }
        }
        return words
    }


    /**
     * Add fading blinking effect for the given text view.
     *
     * @param textView the text view to run the blinking animation on.
     */
    fun addBlinkingEffect(textView: TextView) {

        Log.d(TAG, "addBlinkingEffect()")
        val anim = ObjectAnimator.ofFloat(textView, "alpha", 0.0f, 1.0f)
        anim.duration = 3000
        // The alpha goes from 0 to 1 and then reverses without end. With a 3000 ms duration, one
        // full fade in and out takes 6 seconds.
        anim.interpolator     = LinearOutSlowInInterpolator()
        anim.repeatMode = ValueAnimator.REVERSE
        anim.repeatCount = ValueAnimator.INFINITE

        anim.start()
    }

    /**
     * Add fading blinking effect for the given text view.
     *
     * @param textView the text view to run the blinking animation on.
     */
    fun addBlinkingEffect(textView: TextView, duration: Long) {

        Log.d(TAG, "addBlinkingEffect()")
        val anim = ObjectAnimator.ofFloat(textView, "alpha", 0.0f, 1.0f)
        // Here the caller supplies the time for each half cycle in milliseconds. Otherwise it is
        // the same as the one-argument overload.
        anim.duration = duration
        anim.interpolator     = LinearOutSlowInInterpolator()
        anim.repeatMode = ValueAnimator.REVERSE
        anim.repeatCount = ValueAnimator.INFINITE

        anim.start()
    }

}
