/*
 * Shows alert dialogs for errors and two-choice prompts, and starts other activities with explicit
 * intents. Each dialog method reads AppCore.translationAPI on every call. When it is set, the
 * title, message and button labels all pass through translate. Otherwise the given strings are
 * shown as they are. The class keeps no state besides its log tag, so one instance can serve any
 * activity.
 */
package io.jalvibex.proximity.utils

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.util.Log
import androidx.appcompat.app.AlertDialog
import io.jalvibex.proximity.core.AppCore

class NavigationManager {

    private val TAG = "NavigationManager"

    /**
     * Shows a one-button dialog whose OK button only cancels it. Nothing is shown when activity is
     * null or its window's root view is not currently shown. Such calls are dropped without error.
     */
    fun showError(activity: Activity?, title: String, message: String) {
        Log.d(TAG, "showError(title = $title, message = $message)")

        if (activity != null) {
            if (activity.window.decorView.rootView.isShown) {
                val builder = AlertDialog.Builder(activity)
                builder.setCancelable(true)

                // Even the fixed label "OK" is translated here, while the fallback branch below
                // shows it untranslated.
                if(AppCore.translationAPI != null) {
                    val titleTranslated: String = AppCore.translationAPI!!.translate(title)
                    val messageTranslated: String = AppCore.translationAPI!!.translate(message)
                    val neutralButtonText: String = AppCore.translationAPI!!.translate("OK")

                    builder.setTitle(titleTranslated)
                    builder.setMessage(messageTranslated)
                    builder.setNeutralButton(
                        neutralButtonText, DialogInterface.OnClickListener
                        { dialog, _ ->
                            dialog.cancel()
                        }
                    )
                } else {
                    builder.setTitle(title)
                    builder.setMessage(message)
                    builder.setNeutralButton(
                        "OK", DialogInterface.OnClickListener
                        { dialog, _ ->
                            dialog.cancel()
                        }
                    )
                }
                builder.create().show()
            }
        }

    }

    /**
     * Works like the simpler overload, but the caller names the neutral button and handles its
     * click. A null listener still gives a working button, because AlertDialog dismisses itself
     * after any button click.
     */
    fun showError(activity: Activity?, title: String, message: String, neutralButton: String, actionNeutral: DialogInterface.OnClickListener?) {
        Log.d(TAG, "showError(title = $title, message = $message)")

        if (activity != null) {
            if (activity.window.decorView.rootView.isShown) {
                val builder = AlertDialog.Builder(activity)
                builder.setCancelable(true)

                if(AppCore.translationAPI != null) {
                    val titleTranslated: String = AppCore.translationAPI!!.translate(title)
                    val messageTranslated: String = AppCore.translationAPI!!.translate(message)
                    val neutralButtonTranslated: String = AppCore.translationAPI!!.translate(neutralButton)

                    builder.setTitle(titleTranslated)
                    builder.setMessage(messageTranslated)
                    builder.setNeutralButton(neutralButtonTranslated, actionNeutral)
                } else {
                    builder.setTitle(title)
                    builder.setMessage(message)
                    builder.setNeutralButton(neutralButton, actionNeutral)
                }
                builder.create().show()
            }
        }
    }

    /**
     * This two-button variant has no visibility check. A null activity throws at the !!, and a
     * window that is not shown still gets the dialog. Because the dialog is cancelable, the back
     * key dismisses it without calling either listener.
     */
    fun showError(activity: Activity?, title: String, message: String, namePositive: String, actionPositive: DialogInterface.OnClickListener?, nameNegative: String, actionNegative: DialogInterface.OnClickListener?) {
        Log.d(TAG, "showError(title = $title, message = $message, positive action = $namePositive, negative action = $nameNegative)")
        val builder = AlertDialog.Builder(activity!!)
        builder.setCancelable(true)

        if(AppCore.translationAPI != null) {
            val titleTranslated: String = AppCore.translationAPI!!.translate(title)
            val messageTranslated: String = AppCore.translationAPI!!.translate(message)
            val negativeButtonText: String = AppCore.translationAPI!!.translate(nameNegative)
            val positiveButtonText: String = AppCore.translationAPI!!.translate(namePositive)

            builder.setTitle(titleTranslated)
            builder.setMessage(messageTranslated)
            builder.setNegativeButton(negativeButtonText, actionNegative)
            builder.setPositiveButton(positiveButtonText, actionPositive)
        } else {
            builder.setTitle(title)
            builder.setMessage(message)
            builder.setNegativeButton(nameNegative, actionNegative)
            builder.setPositiveButton(namePositive, actionPositive)
        }
        builder.create().show()
    }

    fun launchActivity(activity: Activity, className: Class<*>) {
        Log.d(TAG, "launchActivity($className)")
        val intent = Intent(activity, className)
        activity.startActivity(intent)
    }

    /**
     * The requestCode is handed back to the activity's onActivityResult when the launched activity
     * finishes. The log message is the same as launchActivity's.
     */
    fun launchActivityWithResult(activity: Activity, className: Class<*>, requestCode: Int) {
        Log.d(TAG, "launchActivity($className)")
        val intent = Intent(activity, className)
        activity.startActivityForResult(intent, requestCode)
    }


}
