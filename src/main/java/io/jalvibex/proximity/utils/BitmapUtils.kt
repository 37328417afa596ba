/*
 * Stateless helpers for Android bitmaps: they capture a view, decode images from content URIs or
 * file paths, save them as JPEG, scale and rotate them, fix EXIF orientation, grey out an
 * ImageView and make thumbnails. checkExifOrientation relies on rotateBitmap, and saveBitmapToFile
 * relies on getDirectoryPath to create missing parent folders before writing. I/O errors in saving
 * and URI decoding are printed and swallowed, so callers see at most a null bitmap or a missing
 * file.
 */
package io.jalvibex.proximity.utils

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.ExifInterface
import android.media.ThumbnailUtils
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.ImageView
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object  BitmapUtils {
    const val TAG = "BitmapUtils"

    // Draws the view into a bitmap with the view's dimensions
    fun takeScreenShotOfView(view: View): Bitmap {
        // The view must already be laid out; a width or height of zero makes createBitmap throw
        // IllegalArgumentException.
        val myBitmap: Bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(myBitmap))

        return myBitmap
    }

    fun saveBitmapToFile(bitmap: Bitmap, path: String, quality: Int) {
        val file = File(path)
        // Parent folders are created first so that FileOutputStream does not fail on a path whose
        // directories do not exist yet.
        val directory = File(getDirectoryPath(path))
        if (!directory.exists()) {
            directory.mkdirs()
        }

        try {
            val fileOutputStream = FileOutputStream(file)
            // The output is always JPEG, whatever extension the path has; quality runs from 0 to
            // 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOutputStream)
            fileOutputStream.flush()
            fileOutputStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun uriToBitmap(selectedFileUri: Uri?, context: Context): Bitmap? {
        var image: Bitmap? = null
        if (selectedFileUri != null) {
            try {
                val parcelFileDescriptor = context.contentResolver.openFileDescriptor(selectedFileUri, "r")
                val fileDescriptor = parcelFileDescriptor?.fileDescriptor

                // Yields null when the content cannot be decoded; a null URI skips all of this and
                // also returns null.
                image = BitmapFactory.decodeFileDescriptor(fileDescriptor)

                parcelFileDescriptor?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }

        return image
    }

    fun getDirectoryPath(path: String): String {
        // Cuts off everything from the last slash onward, e.g. "/a/b/c.jpg" gives "/a/b"; a path
        // with no slash makes substring(-1) throw.
        return path.replace(path.substring(path.lastIndexOf("/")), "")
    }

    // This give Black & White effect to the imageview
    fun applyBlackWhiteEffect(imageView: ImageView) {
        val matrix = ColorMatrix()

        // Saturation 0 turns the colours to grey; the filter changes only how the view draws, not
        // the bitmap itself.
        matrix.setSaturation(0f)

        val filter = ColorMatrixColorFilter(matrix)
        imageView.colorFilter = filter
    }

    // This check the exif orientation of the saved image and gives it a correct orientation
    fun checkExifOrientation(realImage: Bitmap, realImagePath: String?): Bitmap {
        try {
            val exif = ExifInterface(realImagePath ?: "")
            Log.d(TAG, "EXIF value = ${exif.getAttribute(ExifInterface.TAG_ORIENTATION)}")

            var rotatedBitmap = realImage
            // EXIF orientation 6 gets a 90 degree turn, 8 gets 270 and 3 gets 180; a missing tag
            // or any other value keeps the original bitmap.
            if (exif.getAttribute(ExifInterface.TAG_ORIENTATION).equals("6", ignoreCase = true)) {
                rotatedBitmap = rotateBitmap(realImage, 90)
            } else if (exif.getAttribute(ExifInterface.TAG_ORIENTATION).equals("8", ignoreCase = true)) {
                rotatedBitmap = rotateBitmap(realImage, 270)
            } else if (exif.getAttribute(ExifInterface.TAG_ORIENTATION).equals("3", ignoreCase = true)) {
                rotatedBitmap = rotateBitmap(realImage, 180)
            }

            return rotatedBitmap
        } catch (e: IOException) {
            Log.d(TAG, "EXIF value error = ${e.localizedMessage}")
            e.printStackTrace()
        }

        return realImage
    }

    fun copy(activity: Activity, drawable: Drawable?): Drawable? {
        val oldBitmap = if (drawable is BitmapDrawable) {
            drawable.bitmap
        } else null

        return oldBitmap?.let {
            // The copy keeps the source config and mutability; a drawable that is not a
            // BitmapDrawable yields null.
            val bitmap = it.copy(it.config, it.isMutable)
            BitmapDrawable(activity.resources, bitmap)
        }
    }


    fun scaleBitmap(bitmap: Bitmap, scaleFactor: Float): Bitmap {
        // Dimensions are rounded, e.g. 1000x750 at 0.5 gives 500x375; filter false skips bilinear
        // smoothing.
        return Bitmap.createScaledBitmap(
            bitmap,
            Math.round(bitmap.width * scaleFactor),
            Math.round(bitmap.height * scaleFactor),
            false
        )
    }

    fun rotateBitmap(bitmap: Bitmap, degree: Int): Bitmap {
        val w = bitmap.width
        val h = bitmap.height

        val mtx = Matrix()
        mtx.postRotate(degree.toFloat())

        // For 90 or 270 degrees the result's width and height swap; filter true smooths the
        // resampled pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true)
    }

    fun createVideoThumbnailFromPath(filePath: String?, type: Int): Bitmap? {
        // A null or empty path returns null without calling ThumbnailUtils.
        if(filePath.isNullOrEmpty())
            return null

        return ThumbnailUtils.createVideoThumbnail(filePath, type)
    }

    /**
     * Null for a missing or undecodable file.
     */
    fun createPictureThumbnailFromPath(filePath: String?, size: Int): Bitmap? {
        val bitmap = BitmapFactory.decodeFile(filePath)

        // Centre-crops to a size x size square; a null bitmap gives null.
        return ThumbnailUtils.extractThumbnail(bitmap, size, size)
    }

   }
