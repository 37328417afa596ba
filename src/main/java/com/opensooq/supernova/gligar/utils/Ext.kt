/*
 * Provides a cursor row-iteration helper and a factory for uniquely named JPEG files in the app's
 * external pictures directory.
 */
package com.opensooq.supernova.gligar.utils

import android.content.Context
import android.database.Cursor
import android.os.Environment
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Runs action once per row from the first, zero times on an empty cursor, then closes the cursor
 * through use; action gets no argument, so the caller reads the cursor it captured.
 */
inline fun Cursor.doWhile(action: () -> Unit) {
    use {
        if (it.moveToFirst()) {
            do {
                action.invoke()
            } while (it.moveToNext())
        }
    }
}

@Throws(IOException::class)
fun createTempImageFile(context: Context): File {
    val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(Date())
    val imageFileName = "JPEG_" + timeStamp + "_"
    val storageDir: File? = context
        .getExternalFilesDir(Environment.DIRECTORY_PICTURES)
    return File.createTempFile(
        imageFileName,  /* prefix */
        ".jpg",  /* suffix */
        storageDir /* directory */
    )
}
