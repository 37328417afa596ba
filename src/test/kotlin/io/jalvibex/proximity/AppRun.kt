package io.jalvibex.proximity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import io.jalvibex.proximity.adapter.CampaignsAdapter
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.webservices.ParseTranslationAPI
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Test helpers that run the app as the platform would: the launcher activity of the merged
 * manifest, then every activity the app starts, against the backend stand-in.
 */
object AppRun {

    /** Idles the main looper until [done] holds (Parse answers arrive from its threads), at most [seconds]. */
    fun waitFor(seconds: Int = 20, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }

    /** Runs [block] with [translations] as the app's translation service (null: not loaded), then the loaded one again. */
    fun <T> withTranslations(translations: ParseTranslationAPI?, block: () -> T): T {
        val loaded = AppCore.translationAPI
        AppCore.translationAPI = translations
        try {
            return block()
        } finally {
            AppCore.translationAPI = loaded
        }
    }

    /**
     * Called before the launch: then holds once the Campaigns tab has drawn its list for each of the
     * two customer fetches of the start (Home's and the tab's own). Each drawing makes new rows, so
     * a group opened before the last one closes again.
     */
    fun startListsDrawn(): () -> Boolean {
        var fetched = 0
        var drawn = 0
        AppCore.registerToNotifications(ApplicationProvider.getApplicationContext(), "customer-infos", object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                if (fetched++ > 0) return
                val list = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
                    .firstNotNullOf { it.findViewById<RecyclerView>(R.id.fragment_campaigns_recycler_view) }
                val adapter = list.adapter as CampaignsAdapter
                var first: Any? = null
                adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                    override fun onChanged() {
                        if (adapter.items.firstOrNull() !== first) { first = adapter.items.firstOrNull(); drawn++ }
                    }
                })
            }
        })
        return { fetched >= 2 && drawn == fetched }
    }

    /** Starts the launcher activity of the manifest, as a tap on the app icon does. */
    fun launch(): Activity {
        val app = ApplicationProvider.getApplicationContext<ProximityApplication>()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return follow(Robolectric.buildActivity(cls, intent).setup().get())
    }

    /** Follows the activities that [from] starts (and each of them in turn), returning the last one. */
    fun follow(from: Activity): Activity {
        var current = from
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val next: Intent = shadowOf(current).nextStartedActivity ?: return current
            val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            current = Robolectric.buildActivity(cls, next).setup().get()
        }
    }

    /** The texts a user sees on the screen of [activity], top to bottom. */
    fun texts(activity: Activity): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString().trim())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    /** Draws the screen of [activity] into a PNG file. */
    fun screenshot(activity: Activity, file: File): File {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
