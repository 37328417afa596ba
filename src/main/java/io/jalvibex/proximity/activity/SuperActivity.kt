/*
 * Base activity that subclasses extend to share window and UI helpers. It floats optional back and
 * influencers ImageButtons directly on the window's decor view, recolors the influencers button
 * and count text by how many remain, and adjusts status bar color and icon mode by API level. It
 * also keeps one LoadingDialog reference that showLoadingScreen creates, updateLoadingMessage
 * feeds and hideLoadingScreen dismisses and clears. The overlay helpers need the window to exist,
 * as in TermsConditionsActivity calling them after setContentView. updateNumberInfluencersLeft,
 * showInfluencerCount and hideInfluencerCount act only once both buttonInfluencerNav and
 * textInfluencersLeft are non-null.
 */
package io.jalvibex.proximity.activity

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.content.Context

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import io.jalvibex.proximity.R
import io.jalvibex.proximity.dialog.LoadingDialog
import io.jalvibex.proximity.utils.NavigationManager
import io.jalvibex.proximity.utils.ScreenUtils

/**
 * This is the super (or root) activity class. Do common settings to every the
 * activity as extension of SuperActivity and everything will be applied to this
 * subclass too.
 */
open class SuperActivity() : AppCompatActivity(), LoadingDialog.OnLoadingInteractionListener {

    val SuperTAG = "SuperActivity"
    /**
     * Set by addBackNavigationButton, and each call replaces it with a newly added button.
     */
    var buttonBackNav: ImageButton? = null
    /**
     * Set by addInfluencersButton, and the influencer count methods act only when both this and
     * textInfluencersLeft are non-null.
     */
    var buttonInfluencerNav: ImageButton? = null
    var textInfluencersLeft: TextView? = null
    protected val TIME_DELAY = 2000
    private val REFRESH_DELAY = 7500
    protected var counter = 0
    protected var actionPressed: Long = 0
    protected var loadingDialog: LoadingDialog? = null

    /**
     * Here super resolves to AppCompatActivity.onBackPressed, so a subclass override of
     * onBackPressed is not run by this button.
     */
    internal val OnButtonBackPressedClickListener = View.OnClickListener {
        Log.d(SuperTAG, "button back did click")
        super.onBackPressed()
    }

    internal val OnButtonSubscriptionClickListener = View.OnClickListener {
        Log.d(SuperTAG, "button subscription did click")
        // Opens MySubscriptionsActivity through NavigationManager, with this activity as the
        // launching context.
        NavigationManager().launchActivity(this@SuperActivity, MySubscriptionsActivity::class.java)
    }

    /**
     * On create sets the counter and the action pressed timer
     *
     * @param savedInstanceState
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // This runs on every creation, including recreation, so counter restarts at 1 and
        // actionPressed restarts at the creation time.
        counter = 1
        actionPressed = System.currentTimeMillis()

    }

    override fun onPostResume() {
        super.onPostResume()
    }

    /**
     * Function to hide Keyboard
     */
    open fun hideKeyboard() {
        val inputManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        var view = this.currentFocus
        // With nothing focused, a new View stands in so that windowToken and clearFocus have a
        // receiver.
        if (view == null) view = View(this)
        inputManager.hideSoftInputFromWindow(view.windowToken, 0)
        view.clearFocus()
    }

    /**
     * On click listener inner class that just hide keyboard
     *
     */
    open inner class OnSuperClickListener : View.OnClickListener {
        override fun onClick(p0: View) {
            hideKeyboard()
        }


    }

    /**
     * Method to add back navigation button and customize it
     */
    fun addBackNavigationButton(tintColor: String?) {
        // Views go straight onto the decor view, so they float over the content layout at absolute
        // x and y.
        val decorView = window
                .decorView as ViewGroup

        buttonBackNav = ImageButton(this)
        buttonBackNav?.let {
            // The button is a square of getDPDimensionInPixel(40f) per side, placed at 10 on x and
            // 40 on y in the same units.
            it.layoutParams = RelativeLayout.LayoutParams(
                    ScreenUtils(this).getDPDimensionInPixel(40f).toInt(),
                    ScreenUtils(this).getDPDimensionInPixel(40f).toInt())
            it.x = ScreenUtils(this).getDPDimensionInPixel(10f)
            it.y = ScreenUtils(this).getDPDimensionInPixel(40f)
            it.setImageResource(R.drawable.icon_arrow_left)
            it.setOnClickListener(OnButtonBackPressedClickListener)
            it.setBackgroundColor(Color.TRANSPARENT)
            it.scaleType = ImageView.ScaleType.CENTER_INSIDE

            if (tintColor != null) {
                // Color.parseColor throws IllegalArgumentException for a string it does not
                // recognize.
                it.setColorFilter(Color.parseColor(tintColor))
            }
        
            it.requestLayout()
            decorView.addView(it)
        }
    }

    /**
     * Shows Influencers button that opens the subscriptions
     */
    fun addInfluencersButton(tintColor: String?) {
        val decorView = window
                .decorView as ViewGroup

        buttonInfluencerNav = ImageButton(this)
        buttonInfluencerNav?.apply {
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                ScreenUtils(this@SuperActivity).getDPDimensionInPixel(40f).toInt())
            // The offset from the right edge uses the same 40 as the height. For example, if
            // screenWidth is 1080 and the 40 converts to 110, x is 970.
            x = (ScreenUtils(this@SuperActivity).screenWidth
                    - ScreenUtils(this@SuperActivity).getDPDimensionInPixel(40f))
            y = ScreenUtils(this@SuperActivity).getDPDimensionInPixel(40f)
            setImageResource(R.drawable.ic_people_alt_24dp)
            setOnClickListener(OnButtonSubscriptionClickListener)
            setBackgroundColor(Color.TRANSPARENT)
            scaleType = ImageView.ScaleType.CENTER_INSIDE

            if (tintColor != null) {
                setColorFilter(Color.parseColor(tintColor))
            }

            requestLayout()
            decorView.addView(this)
        }


    }

    /**
     * Updates the colors of the influencers button and text and makes the text visible
     */
    fun updateNumberInfluencersLeft(influencersLeft: Int) {
        // If either view is missing, nothing changes, including visibility.
        if (textInfluencersLeft != null && buttonInfluencerNav != null) {
            // Black first; the count then sets the color that stays.
            textInfluencersLeft?.setTextColor(Color.parseColor("#000000"))
            buttonInfluencerNav?.setColorFilter(Color.parseColor("#000000"))
            // Thresholds: 1 or less, including 0 and negatives, gives #FF3360; 2 to 5 gives
            // #F56400; 6 to 10 gives #FF9700; above 10 stays #000000. For example, 7 fails the
            // first two checks and gets #FF9700.
            when {
                influencersLeft <= 1 -> {
                    buttonInfluencerNav!!.setColorFilter(Color.parseColor("#FF3360"))
                    textInfluencersLeft!!.setTextColor(Color.parseColor("#FF3360"))
                }
                influencersLeft <= 5 -> {
                    buttonInfluencerNav!!.setColorFilter(Color.parseColor("#F56400"))
                    textInfluencersLeft!!.setTextColor(Color.parseColor("#F56400"))
                }
                influencersLeft <= 10 -> {
                    buttonInfluencerNav!!.setColorFilter(Color.parseColor("#FF9700"))
                    textInfluencersLeft!!.setTextColor(Color.parseColor("#FF9700"))
                }
                else -> {
                    buttonInfluencerNav!!.setColorFilter(Color.parseColor("#000000"))
                    textInfluencersLeft!!.setTextColor(Color.parseColor("#000000"))
                }
            }

            // Only the text is made visible here, and the button's visibility is left as it was.
            textInfluencersLeft?.visibility = View.VISIBLE
        }


    }

    /**
     * Puts influencer text and buttons in visible mode
     */
    fun showInfluencerCount() {
        if (textInfluencersLeft != null && buttonInfluencerNav != null) {
            textInfluencersLeft?.visibility = View.VISIBLE
            buttonInfluencerNav?.visibility = View.VISIBLE
        }

    }

    /**
     * Puts influencer text and buttons in hiden mode
     */
    fun hideInfluencerCount() {
        if (textInfluencersLeft != null && buttonInfluencerNav != null) {
            textInfluencersLeft?.visibility = View.GONE
            buttonInfluencerNav?.visibility = View.GONE
        }
    }

    /**
     * Change status bar color with respect to API level
     *
     * @param color as Int
     */
    protected open fun changeStatusBarColor(color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Clearing the translucent flag and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS are
            // needed for statusBarColor to be drawn, and below Lollipop nothing changes.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // color is a color resource id, which ContextCompat.getColor resolves to a color
            // value.
            window.statusBarColor = ContextCompat.getColor(this, color)
        }
    }

    /**
     * Switches the status bar between light and dark mode
     */
    protected open fun changeStatusToLightMode(lightMode: Boolean) {
        if (lightMode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // OR sets only the light-status-bar bit, which gives dark status icons, and keeps
                // other flags. Below Android M nothing changes.
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // AND with the inverted mask clears only that bit, which returns the status icons
                // to light.
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        }
    }

    /**
     * Shows the loading dialog
     */
    open fun showLoadingScreen() {
        // Each call makes a new dialog and replaces the reference, so hideLoadingScreen dismisses
        // only the latest one.
        loadingDialog = LoadingDialog()
        loadingDialog!!.show(supportFragmentManager,
                "loadingDialog")
    }


    /**
     * Updates the message and progress of the loading dialog, if it is shown
     */
    open fun updateLoadingMessage(message: String?, percent: Int) {
        if (loadingDialog != null) {
            // Any exception from updateProgress is dropped, so callers need not check the dialog's
            // state.
            try {
                loadingDialog!!.updateProgress(message, percent)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Dismisses the loading dialog and sets it to null
     */
    open fun hideLoadingScreen() {
        if (loadingDialog != null) {
            // Dismiss failures are ignored and the field is still cleared, so later
            // updateLoadingMessage calls do nothing.
            try {
                loadingDialog!!.dismiss()
            } catch (dismissError: Exception) {

            }
        }
        loadingDialog = null
    }
}
