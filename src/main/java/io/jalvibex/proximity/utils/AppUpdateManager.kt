/*
 * Wraps Play Core in-app updates for one activity, using the real Play Store manager when
 * ENV_PRODUCTION is true and a FakeAppUpdateManager otherwise. checkAppUpdateVersion asks the
 * chosen manager for update info asynchronously. Only when an update is available and the
 * immediate type is allowed does it hand that info to forceAppUpdate, which starts the immediate
 * flow under REQUEST_CODE. In the fake branch, forceAppUpdate then simulates acceptance, download
 * and completion, and shows a dialog whose button finishes the update.
 */
package io.jalvibex.proximity.utils

import android.app.Activity
import android.app.AlertDialog
import android.util.Log
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.tasks.Task

class AppUpdateManager(val activity: Activity, val REQUEST_CODE: Int, val ENV_PRODUCTION: Boolean) {

    val TAG = "AppUpdateManager"
    var appUpdateManager: com.google.android.play.core.appupdate.AppUpdateManager? = null
    var fakeAppUpdateManager: FakeAppUpdateManager? = null

    // CTOR
    init {
        // Only one of the two manager fields is set here; the other stays null unless something
        // reassigns it later.
        if (ENV_PRODUCTION) {
            // production = play store version
            appUpdateManager = AppUpdateManagerFactory.create(activity)
        } else {
            // test = fake version
            fakeAppUpdateManager = FakeAppUpdateManager(activity)
        }
    }

    /*
        LOGIC
     */

    fun checkAppUpdateVersion() {
        Log.d(TAG, "checkAppUpdateVersion()")

        // Both the field and the flag are tested so the !! below cannot land on the manager that
        // init left null.
        if (appUpdateManager != null && ENV_PRODUCTION) {
            Log.d(TAG, "checkAppUpdateVersion() :: initiate")

            val appUpdateInfo: Task<AppUpdateInfo> = appUpdateManager!!.appUpdateInfo

            // The listener runs only once the info task completes, so checkAppUpdateVersion has
            // already returned by then.
            appUpdateInfo.addOnSuccessListener { info ->
                Log.d(TAG, "checkAppUpdateVersion() :: success listener")

                // Both conditions must hold: an available update that allows only the flexible
                // type leads to no action at all.
                if(info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                    if(info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                        Log.d(TAG, "checkAppUpdateVersion() :: new version available!")

                        // -> UPDATE
                        forceAppUpdate(info)

                    }
                }
            }

            appUpdateInfo.addOnFailureListener { e ->
                Log.d(TAG, "checkAppUpdateVersion() :: addOnFailureListener")
                // The failure is only logged; no update starts and nothing is reported to the
                // caller.
                e?.let {
                    Log.d(TAG, "checkAppUpdateVersion() :: error = ${it.localizedMessage}")
                }
            }
        } else if (fakeAppUpdateManager != null && !ENV_PRODUCTION) {
            Log.d(TAG, "checkAppUpdateVersion() :: FAKE initiate")

            val appUpdateInfo: Task<AppUpdateInfo> = fakeAppUpdateManager!!.appUpdateInfo

            // Mirrors the production branch, but the info comes from the fake, so the outcome
            // follows whatever state the fake has been given.
            appUpdateInfo.addOnSuccessListener { info ->
                Log.d(TAG, "checkAppUpdateVersion() :: FAKE success listener -> available version code = ${info.availableVersionCode()}")

                if(info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                    if(info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                        Log.d(TAG, "checkAppUpdateVersion() :: FAKE new version available!")

                        // -> UPDATE
                        forceAppUpdate(info)

                    }
                }
            }

            appUpdateInfo.addOnFailureListener { e ->
                Log.d(TAG, "checkAppUpdateVersion() :: FAKE addOnFailureListener")
                e?.let {
                    Log.d(TAG, "checkAppUpdateVersion() :: FAKE error = ${it.localizedMessage}")
                }
            }
        }
    }

    private fun forceAppUpdate(appUpdateInfo: AppUpdateInfo) {
        Log.d(TAG, "forceAppUpdate()")

        if (appUpdateManager != null && ENV_PRODUCTION) {
            Log.d(TAG, "forceAppUpdate() :: play store version")

            // Launches the full-screen immediate flow; Play Core delivers its result to the
            // activity's onActivityResult under REQUEST_CODE.
            appUpdateManager!!.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, activity, REQUEST_CODE)

            appUpdateManager!!.completeUpdate()
        } else if (fakeAppUpdateManager != null && !ENV_PRODUCTION) {
            Log.d(TAG, "forceAppUpdate() :: fake version")

            fakeAppUpdateManager!!.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, activity, REQUEST_CODE)

            // The next three calls stand in for the user accepting and the download running to the
            // end, in that order, before the restart prompt appears.
            if(fakeAppUpdateManager!!.isImmediateFlowVisible) {

                fakeAppUpdateManager!!.userAcceptsUpdate()

                fakeAppUpdateManager!!.downloadStarts()

                fakeAppUpdateManager!!.downloadCompletes()

                appUpdateRestartDialog(fakeAppUpdateManager!!)

            }
        }
    }

    /**
     * completeUpdate on the fake runs only when the user taps Ok; dismissing the dialog in any
     * other way leaves the update incomplete.
     */
    private fun appUpdateRestartDialog(manager: FakeAppUpdateManager) {
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Restart App")
            .setMessage("Message to restart app")
            .setPositiveButton("Ok") { _, _ -> manager.completeUpdate() }
            .create()
        dialog.show()
    }

}
