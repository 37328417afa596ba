/*
 * Asks the user at runtime for dangerous permissions. Each method checks the permission on API 23
 * (Build.VERSION_CODES.M) and newer, and calls ActivityCompat.requestPermissions only when it is
 * missing. The user's answer arrives later in the activity's onRequestPermissionsResult under the
 * given requestCode. So the returned Boolean never says whether access was granted. Below API 23
 * no request is made, and false is returned.
 */
package io.jalvibex.proximity.utils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionManager {

    private const val TAG = "PermissionManager"

    /**
     * Returns true on API 23+ whether the permission was already granted or has just been
     * requested, and false below it. A null activity throws only on API 23+, where the !! is
     * reached.
     */
    fun askAccessToFineLocation(thisActivity: Activity?, requestCode: Int): Boolean {
        Log.d(TAG, "askAccessToFineLocation()")

        var askAccess = false

        // Here, thisActivity is the current activity
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(thisActivity!!, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // Permission is not granted
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(
                        thisActivity,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        requestCode
                )
            }

            askAccess = true
        }

        return askAccess

    }

    // Ask if the app have the permission to read call logs.
    fun askAccessToPhoneCallLogs(activity: Activity?, requestCode: Int): Boolean {
        Log.d(TAG, "askAccessToPhoneCallLogs()")

        var askAccess = false

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Permission already granted => nothing to do.
            // Permission not granted, we need to ask it.
            if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.READ_CALL_LOG),
                    requestCode
                )
            }

            askAccess = true
        }

        return askAccess
    }

    fun askToAccessSMSManager(activity: Activity?, requestCode: Int): Boolean {
        Log.d(TAG, "askToAccessSMSManager()")

        var askAccess = false

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Both permissions are requested together whenever either is missing, so the result
            // callback can include one that was already granted.
            if ( ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ) {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE),
                    requestCode
                )
            }

            askAccess = true
        }

        return askAccess
    }

    fun askToAccessAgenda(activity: Activity?, requestCode: Int): Boolean {
        Log.d(TAG, "askToAccessAgenda()")
        var askAccess = false


        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // AsK permission for android M or higher versions
            if ( ActivityCompat.checkSelfPermission(activity!!,
                    Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {

                        // As with SMS, read and write calendar access are asked for in one request
                        // when either is missing.
                        ActivityCompat.requestPermissions(
                            activity,
                            arrayOf(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR),
                            requestCode
                    )
            }

            askAccess = true
        }

        return askAccess
    }

    fun askToAccessCallPhone(activity: Activity?, requestCode: Int): Boolean {
        Log.d(TAG, "askToAccessCallPhone()")
        var askAccess = false

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if(ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.CALL_PHONE),
                        requestCode
                )
            }

            askAccess = true
        }

        return askAccess
    }


    /**
     * Unlike the other methods, this returns true only when a request was sent, meaning the
     * permission was missing on API 23+. An already granted permission or an older Android gives
     * false.
     */
    fun askAccessToWriteExternalStorage(activity: Activity?, requestCode: Int): Boolean {
        Log.d(TAG, "askAccessToWriteExternalStorage()")
        var askAccess = false

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                askAccess = true
                ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        requestCode
                )
            }

        }

        return askAccess
    }

    /**
     * Returns true on every API 23+ call, like the location method. Callers must wait for the
     * result callback to learn whether the camera may be used.
     */
    fun askAccessToCamera(activity: Activity?, requestCode: Int): Boolean {
        Log.d(TAG, "askAccessToCamera()")
        var askAccess = false

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if(ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.CAMERA),
                        requestCode
                )
            }

            askAccess = true
        }

        return askAccess
    }

}
