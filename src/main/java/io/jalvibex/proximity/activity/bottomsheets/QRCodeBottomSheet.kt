/*
 * Shows a bottom sheet holding a QR code built from the current store's objectId, with buttons to
 * save the image to the device's pictures or share it. onCreateSheetContentView binds the views,
 * then generateQRCode fills the image and caption, then setupListeners wires the two buttons. Both
 * listeners go through saveImage and keep the resulting Uri in currentUri, so after a successful
 * insert later taps reuse that entry. The caller must assign currentActivity; while it is null
 * both buttons do nothing.
 */
package io.jalvibex.proximity.activity.bottomsheets

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.arthurivanets.bottomsheets.BaseBottomSheet
import com.arthurivanets.bottomsheets.config.BaseConfig
import com.arthurivanets.bottomsheets.config.Config
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.journeyapps.barcodescanner.BarcodeEncoder

import io.jalvibex.proximity.R
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.utils.PermissionManager
import io.jalvibex.proximity.utils.SnackBarManager

/**
 * config defaults to a Config built from the host activity, so callers may pass only the activity.
 */
class QRCodeBottomSheet(hostActivity: Activity,
                        config: BaseConfig = Config.Builder(hostActivity).build())
    : BaseBottomSheet(hostActivity, config) {

    val TAG = "QRCodeBottomSheet"

    /**
     * Used for permissions, snackbars, the content resolver and starting the share activity; it is
     * separate from hostActivity and stays null until set from outside.
     */
    var currentActivity: Activity? = null
    /**
     * Stays null if encoding throws WriterException, in which case both buttons skip saving and
     * sharing.
     */
    var bitmap: Bitmap? = null
    /**
     * Cache of the MediaStore entry: once it is non-null, save only repeats the confirmation and
     * share sends this Uri without inserting again.
     */
    var currentUri: Uri? = null

    private lateinit var imgQRCode: ImageView
    private lateinit var textCode: TextView
    private lateinit var buttonFolder: ImageButton
    private lateinit var buttonPrint: ImageButton

    override fun onCreateSheetContentView(context: Context): View {
        val view = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_qr_code,
            this, false)

        textCode = view.findViewById(R.id.bottom_sheet_qrcode_text_code)
        imgQRCode = view.findViewById(R.id.bottom_sheet_qrcode_img_code)
        buttonFolder = view.findViewById(R.id.bottom_sheet_qrcode_button_folder)
        buttonPrint = view.findViewById(R.id.bottom_sheet_qrcode_button_print)

        // Must run after the findViewById calls above, because generateQRCode writes into
        // imgQRCode and textCode.
        generateQRCode()
        setupListeners()

        return view
    }

    fun setupListeners() {
        buttonFolder.setOnClickListener(OnButtonSaveClickListener())
        buttonPrint.setOnClickListener(OnButtonShareClickListener())
    }

    fun generateQRCode() {

            // Throws if AppCore.currentStore is null; the store's objectId becomes the token query
            // parameter.
            val token = "https://qr.shop.example/process?token=${AppCore.currentStore!!.objectId}"

            val multiFormatWriter = MultiFormatWriter()
            try {
                // Requests a 400 by 400 matrix, which BarcodeEncoder turns into a bitmap of that
                // size.
                val bitMatrix = multiFormatWriter.encode(token, BarcodeFormat.QR_CODE, 400, 400)
                val barcodeEncoder = BarcodeEncoder()
                bitmap = barcodeEncoder.createBitmap(bitMatrix)
                imgQRCode.setImageBitmap(bitmap)
            } catch (e: WriterException) {
                e.printStackTrace()
            }

        // The caption shows the raw objectId even when encoding failed and no image was set.
        textCode.text = AppCore.currentStore!!.objectId
    }

    fun shareQRCode(uri:Uri) {

        Log.d(TAG,"shareQRCode()")

        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        // Lets the receiving app read the content Uri that points into MediaStore.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.type = "image/png"
        currentActivity!!.startActivity(intent)
    }

    fun saveImage(bitmap: Bitmap, title:String):Uri? {
        Log.d(TAG,"saveImage()")

        // The image is inserted only when this call returns false. Otherwise, or when the insert
        // fails, null is returned and nothing is cached.
        if (!PermissionManager.askAccessToWriteExternalStorage(currentActivity!!,1289)) {
            // insertImage returns the new entry as a string or null; a string is parsed into a Uri
            // and null passes straight through.
            return MediaStore.Images.Media.insertImage(currentActivity!!.contentResolver, bitmap, title, "QRCode $title")?.let { Uri.parse(it) }
        }
        return null
    }


    inner class OnButtonSaveClickListener: View.OnClickListener {
        override fun onClick(p0: View?) {
            Log.d(TAG, "OnButtonSaveClickListener()")

            if (currentActivity != null) {
                if (bitmap != null) {

                    if (currentUri == null) {
                        currentUri = saveImage(bitmap!!, AppCore.currentStore!!.objectId)
                        if (currentUri != null) {
                            Log.d(TAG, "qrcode saved")
                            SnackBarManager().showConfirmTop(
                                currentActivity!!,
                                "Image Saved", "A copy of the QRCode has been saved into your pictures gallery.")
                        }

                    } else {
                        // Saved on an earlier tap, so only the confirmation is shown again.
                        SnackBarManager().showConfirmTop(
                            currentActivity!!,
                            "Image Saved", "A copy of the QRCode has been saved into your pictures gallery.")
                    }

                }
            }
        }
    }

    inner class OnButtonShareClickListener: View.OnClickListener {
        override fun onClick(p0: View?) {
            Log.d(TAG, "OnButtonShareClickListener()")

            if (currentActivity != null) {

                if (currentUri != null) {
                    // Reuses the saved entry instead of inserting a second copy.
                    shareQRCode(currentUri!!)
                } else {
                    if (bitmap != null) {

                        // No earlier save: insert first, and share only if the insert produced a
                        // Uri; otherwise the tap ends here.
                        currentUri = saveImage(bitmap!!, AppCore.currentStore!!.objectId)

                        if (currentUri != null) {
                            shareQRCode(currentUri!!)
                        }

                    }
                }
            }
        }
    }
}
