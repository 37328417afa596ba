package io.jalvibex.proximity.utils

import android.app.Activity
import android.graphics.Color
import android.util.Log
import com.andrognito.flashbar.Flashbar
import io.jalvibex.proximity.core.AppCore

/**
 * Handles the generation of snack bars for displaying confirmations and errors.
 */
class SnackBarManager {

    private val TAG = "NavigationManager"

    /**
     * Generate a top snack bar object for the given context.
     *
     * @param activity  Activity to display the snack bar on
     * @param title     Title text field
     * @param message   Message text field
     */
    fun showConfirmTop(activity: Activity, title: String, message: String) {

        // The logged message is the raw text, before any translation.
        Log.d(TAG, "showConfirmTop(message = $message)")

        // Title and message go through AppCore.translationAPI only when it is non-null at call
        // time; otherwise the raw text is shown. The bar stays 3500 ms, vibrates on show, and has
        // a green background with white message text.
        val flashBar: Flashbar = Flashbar.Builder(activity)
            .gravity(Flashbar.Gravity.TOP)
            .duration(3500)
            .vibrateOn(Flashbar.Vibration.SHOW)
            .backgroundColor(Color.parseColor("#2ecc71"))
            .messageColor(Color.parseColor("#ffffff"))
            .title(
                if (AppCore.translationAPI != null) AppCore.translationAPI!!.translate(title)
                else title
            )
            .message(
                if (AppCore.translationAPI != null) AppCore.translationAPI!!.translate(message)
                else message
            )
            .build()
        // No reference to the bar is kept, so this class cannot dismiss it early; it hides after
        // its 3500 ms duration.
        flashBar.show()

    }

    /**
     * Generate a top snack bar object for the given context.
     *
     * @param activity  Activity to display the snack bar on
     * @param message   Message text field
     */
    fun showConfirmTop(activity: Activity, message: String) {

        Log.d(TAG, "showErrorTop(message = $message)")

        // Only a message is set here, so the bar shows without a title line.
        val flashBar: Flashbar = Flashbar.Builder(activity)
            .gravity(Flashbar.Gravity.TOP)
            .duration(3500)
            .vibrateOn(Flashbar.Vibration.SHOW)
            .backgroundColor(Color.parseColor("#2ecc71"))
            .messageColor(Color.parseColor("#ffffff"))
            .message(
                if (AppCore.translationAPI != null) AppCore.translationAPI!!.translate(message)
                else message
            )
            .build()
        flashBar.show()

    }

    /**
     * Generate a bottom snack bar object for the given context.
     *
     * @param activity  Activity to display the snack bar on
     * @param title     Title text field
     * @param message   Message text field
     */
    fun showConfirmBottom(activity: Activity, title: String, message: String) {
        Log.d(TAG, "showConfirmTop(message = $message)")

        // Same look and timing as the top confirm bar with a title, but anchored to the bottom of
        // the activity.
        val flashBar: Flashbar = Flashbar.Builder(activity)
            .gravity(Flashbar.Gravity.BOTTOM)
            .title(
                if (AppCore.translationAPI != null) AppCore.translationAPI!!.translate(title)
                else title
            )
            .message(
                if (AppCore.translationAPI != null) AppCore.translationAPI!!.translate(message)
                else message
            )
            .duration(3500)
            .vibrateOn(Flashbar.Vibration.SHOW)
            .backgroundColor(Color.parseColor("#2ecc71"))
            .messageColor(Color.parseColor("#ffffff"))
            .build()
        flashBar.show()
    }

    /**
     * Generate a bottom snack bar object for the given context.
     *
     * @param activity  Activity to display the snack bar on
     * @param message   Message text field
     */
    fun showConfirmBottom(activity: Activity, message: String) {
        Log.d(TAG, "showErrorTop(message = $message)")

        // Same as the message-only top confirm bar, but anchored to the bottom.
        val flashBar: Flashbar = Flashbar.Builder(activity)
            .gravity(Flashbar.Gravity.BOTTOM)
            .message(
                if (AppCore.translationAPI != null) AppCore.translationAPI!!.translate(message)
                else message
            )
            .duration(3500)
            .vibrateOn(Flashbar.Vibration.SHOW)
            .backgroundColor(Color.parseColor("#2ecc71"))
            .messageColor(Color.parseColor("#ffffff"))
            .build()
        flashBar.show()
    }

    /**
     * Generate a top snack bar object for the given context.
     *
     * @param activity  Activity to display the snack bar on
     * @param title     Title text field
     * @param message   Message text field
     */
    fun showErrorTop(activity: Activity, title: String, message: String) {

        Log.d(TAG, "showErrorTop(title = $title, message = $message)")

        // Error bars use a red background. Unlike confirm bars, they also set the title text to
        // white, because a title is shown here.
        val flashBar: Flashbar = Flashbar.Builder(activity)
            .gravity(Flashbar.Gravity.TOP)
            .title(
                if (AppCore.translationAPI != null) AppCore.translationAPI!!.translate(title)
                else title
            )
            .message(
                if (AppCore.translationAPI != null) AppCore.translationAPI!!.translate(message)
                else message
            )
            .duration(3500)
            .vibrateOn(Flashbar.Vibration.SHOW)
            .backgroundColor(Color.parseColor("#e74c3c"))
            .messageColor(Color.parseColor("#ffffff"))
            .titleColor(Color.parseColor("#ffffff"))
            .build()
        flashBar.show()
    }

    /**
     * Generate a bottom snack bar object for the given context.
     *
     * @param activity  Activity to display the snack bar on
     * @param title     Title text field
     * @param message   Message text field
     */
    fun showErrorBottom(activity: Activity, title: String, message: String) {

        Log.d(TAG, "showErrorBottom(title = $title, message = $message)")

        // Same red style and white title as the top error bar, but anchored to the bottom.
        val flashBar: Flashbar = Flashbar.Builder(activity)
            .gravity(Flashbar.Gravity.BOTTOM)
            .title(
                if (AppCore.translationAPI != null) AppCore.translationAPI!!.translate(title)
                else title
            )
            .message(
                if (AppCore.translationAPI != null) AppCore.translationAPI!!.translate(message)
                else message
            )
            .duration(3500)
            .vibrateOn(Flashbar.Vibration.SHOW)
            .backgroundColor(Color.parseColor("#e74c3c"))
            .messageColor(Color.parseColor("#ffffff"))
            .titleColor(Color.parseColor("#ffffff"))
            .build()
        flashBar.show()
    }

    /**
     * Generate a top snack bar object for the given context.
     *
     * @param activity  Activity to display the snack bar on
     * @param message   Message text field
     */
    fun showErrorTop(activity: Activity, message: String) {

        Log.d(TAG, "showErrorTop(message = $message)")

        // There is no title, so only the message color is set on the red background.
        val flashBar: Flashbar = Flashbar.Builder(activity)
            .gravity(Flashbar.Gravity.TOP)
            .message(
                if (AppCore.translationAPI != null) AppCore.translationAPI!!.translate(message)
                else message
            )
            .duration(3500)
            .vibrateOn(Flashbar.Vibration.SHOW)
            .backgroundColor(Color.parseColor("#e74c3c"))
            .messageColor(Color.parseColor("#ffffff"))
            .build()
        flashBar.show()
    }

    /**
     * Generate a bottom snack bar object for the given context.
     *
     * @param activity  Activity to display the snack bar on
     * @param message   Message text field
     */
    fun showErrorBottom(activity: Activity, message: String) {
        Log.d(TAG, "showErrorBottom(message = $message)")

        // Same as the message-only top error bar, but anchored to the bottom.
        val flashBar: Flashbar = Flashbar.Builder(activity)
            .gravity(Flashbar.Gravity.BOTTOM)
            .message(
                if (AppCore.translationAPI != null) AppCore.translationAPI!!.translate(message)
                else message
            )
            .duration(3500)
            .vibrateOn(Flashbar.Vibration.SHOW)
            .backgroundColor(Color.parseColor("#e74c3c"))
            .messageColor(Color.parseColor("#ffffff"))
            .build()
        flashBar.show()
    }
}
