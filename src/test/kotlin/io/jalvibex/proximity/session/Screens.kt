package io.jalvibex.proximity.session

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import io.jalvibex.proximity.AppRun
import io.jalvibex.proximity.ProximityApplication
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The app's task as the platform runs it: a started activity goes on top (the one below paused),
 * a finished one is destroyed and the one below resumed.
 */
class Screens {

    private val stack = ArrayList<ActivityController<out Activity>>()

    val top: Activity get() { settle(); return stack.last().get() }

    val activities: List<Activity> get() { settle(); return stack.map { it.get() } }

    fun launch(): Activity {
        val app = ApplicationProvider.getApplicationContext<ProximityApplication>()
        start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        return top
    }

    /** Clicks [id] on the top screen, then follows what it starts or closes. */
    fun click(id: Int): Activity { top.findViewById<View>(id).performClick(); return top }

    private fun start(intent: Intent) {
        stack.lastOrNull()?.let { if (!it.get().isFinishing) it.pause() }
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        stack.add(Robolectric.buildActivity(cls, intent).setup())
    }

    fun settle() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // the shadow hands out the newest start first: start them oldest first, as the platform does
            val started = generateSequence { shadowOf(stack.last().get()).nextStartedActivity }.toList()
            val done = stack.lastOrNull { it.get().isFinishing }
            when {
                started.isNotEmpty() -> started.reversed().forEach { start(it) }
                done != null && stack.size > 1 -> {
                    val wasTop = done === stack.last()
                    stack.remove(done)
                    runCatching { done.pause().stop().destroy() }
                    if (wasTop) stack.last().resume()
                }
                else -> return
            }
        }
    }

    /** The top screen made again with its saved state, as after a rotation. */
    fun recreate() { stack.last().recreate(); settle() }

    /** Destroys what is left, so no receiver of these screens outlives the test. */
    fun close() {
        stack.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        stack.clear()
    }

    /** Waits for [done], following the screens meanwhile. */
    fun waitFor(seconds: Int = 20, done: () -> Boolean) = AppRun.waitFor(seconds) { settle(); done() }
}

/** The text of the Flashbar message on [activity], if one shows. */
fun bar(activity: Activity): String? =
    activity.window.decorView.findViewWithTag<TextView>("flashbar")?.text?.toString()

fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

fun texts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** A where= query part. */
fun where(json: String): String = "where=" + URLEncoder.encode(json, "UTF-8")

/** Presses [which] of the showing alert dialog; its listener runs on the main looper. */
fun press(which: Int) {
    (dialog() as AlertDialog).getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun dialogTexts(): List<String> = dialog()?.let { texts(it.window!!.decorView) } ?: emptyList()

/** A row of the backend as the server holds it: read with the master key, or as the user of [session]. */
fun row(path: String, session: String? = null): JSONObject {
    val c = URL("http://127.0.0.1:1337/parse/$path").openConnection() as HttpURLConnection
    c.setRequestProperty("X-Parse-Application-Id", "tokotownPro")
    if (session == null) c.setRequestProperty("X-Parse-Master-Key", "tokotownProMaster")
    else { c.setRequestProperty("X-Parse-Client-Key", "tokotownProClient"); c.setRequestProperty("X-Parse-Session-Token", session) }
    return JSONObject((if (c.responseCode < 400) c.inputStream else c.errorStream).reader().readText())
}
