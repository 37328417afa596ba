package com.opensooq.supernova.gligar

import android.app.Activity
import android.content.Intent
import com.opensooq.supernova.gligar.ui.ImagePickerActivity

/**
 * Builder that opens the image picker for a result. The calling activity receives RESULT_OK with
 * the chosen file paths as a String array under IMAGES_RESULT ("images"), or RESULT_CANCELED.
 *
 * GligarPicker().requestCode(8712).withActivity(this).limit(1).disableCamera(false)
 *     .cameraDirect(false).show()
 */
class GligarPicker {

    companion object {
        const val IMAGES_RESULT = "images"
    }

    private var withActivity: Activity? = null
    private var requestCode: Int = 0
    private var limit: Int = 10
    private var disableCamera: Boolean = false
    private var cameraDirect: Boolean = false

    fun requestCode(requestCode: Int) = apply { this.requestCode = requestCode }

    /**
     * At most this many images can be chosen; with 1 the picker returns as soon as one is tapped.
     */
    fun limit(limit: Int) = apply { this.limit = limit }
    fun disableCamera(disableCamera: Boolean) = apply { this.disableCamera = disableCamera }

    /**
     * Opens the camera as soon as the picker starts; it wins over disableCamera.
     */
    fun cameraDirect(cameraDirect: Boolean) = apply { this.cameraDirect = cameraDirect }
    fun withActivity(activity: Activity) = apply { this.withActivity = activity }

    fun show() {
        val activity = withActivity
            ?: throw IllegalStateException("An activity should be passed, use withActivity(activity).")

        val intent = Intent(activity, ImagePickerActivity::class.java)
        intent.putExtra(ImagePickerActivity.EXTRA_LIMIT, limit)
        intent.putExtra(ImagePickerActivity.EXTRA_CAMERA_DIRECT, cameraDirect)
        intent.putExtra(ImagePickerActivity.EXTRA_DISABLE_CAMERA, disableCamera && !cameraDirect)
        activity.startActivityForResult(intent, requestCode)
    }
}
