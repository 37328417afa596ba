package io.jalvibex.proximity.campaigns

import io.jalvibex.proximity.Fixtures
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.andrognito.flashbar.Flashbar
import io.jalvibex.proximity.AppRun
import io.jalvibex.proximity.ProximityApplication
import io.jalvibex.proximity.core.AppCore
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * The activity stack of one run, as the platform keeps it: the launcher and every activity the app
 * starts, each with its controller, so that a finished activity is closed and the one below comes
 * back (resumed, with the result it was given). The image picker is not opened: its request waits
 * in [picker] for the test to answer as the user's choice.
 */
class Screens {
    private val stack = ArrayList<ActivityController<out Activity>>()
    var picker: Intent? = null
    val top: Activity get() = stack.last().get()

    /** The launcher, as a tap on the app icon; AppCore's state of an earlier test in this JVM is dropped first. */
    fun launch(): Activity {
        AppCore.currentCustomer = null
        AppCore.currentWallet = null
        AppCore.currentCampaign = null
        AppCore.draftCampaign = null
        AppCore.openDraftCampaign = false
        AppCore.isForceBack = false
        val app = ApplicationProvider.getApplicationContext<ProximityApplication>()
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        return settle()
    }

    /** Opens [cls] over the current screen, as the screen before it in the wizard does. */
    fun start(cls: Class<out Activity>): Activity {
        open(Intent(top, cls))
        return settle()
    }

    private fun open(intent: Intent) {
        stack.lastOrNull()?.pause()?.stop()
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        stack.add(Robolectric.buildActivity(cls, intent).setup())
    }

    /** Runs the main looper ([ms] of its clock too) and follows what the app started or finished. */
    fun settle(ms: Long = 20): Activity {
        repeat(40) {
            ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
            val next = shadowOf(top).nextStartedActivity
            if (next != null) {
                if (next.component!!.className.endsWith("ImagePickerActivity")) picker = next else open(next)
                return@repeat
            }
            stack.filter { it.get().isFinishing && it != stack.last() }.forEach { it.destroy(); stack.remove(it) }
            val done = stack.last()
            if (!done.get().isFinishing || stack.size == 1) return top
            val child = shadowOf(done.get())
            done.pause().stop().destroy()
            stack.remove(done)
            stack.last().restart()
            if (child.resultIntent != null) shadowOf(top).receiveResult(done.get().intent, child.resultCode, child.resultIntent)
            stack.last().resume()
        }
        return top
    }

    /** The top screen made again from its saved state, as after a rotation. */
    fun recreate(): Activity { stack.last().recreate(); return settle() }

    /** Waits (bounded) for [done], following the screens meanwhile. */
    fun until(seconds: Int = 20, done: () -> Boolean): Activity {
        check(AppRun.waitFor(seconds) { settle(); done() }) { "timed out on ${top.javaClass.simpleName}: ${AppRun.texts(top)}" }
        return top
    }

    /** Answers the open image picker with [paths], as the user's choice. */
    fun pick(vararg paths: String): Activity {
        val request = picker!!
        picker = null
        shadowOf(top).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("images", arrayOf(*paths)))
        return settle()
    }

    fun <T : View> view(id: Int): T = top.findViewById(id)
    fun click(id: Int): Activity { view<View>(id).performClick(); return settle() }
    fun type(id: Int, text: String) = view<EditText>(id).setText(text)
    fun text(id: Int) = view<TextView>(id).text.toString()

    /** The rows a RecyclerView shows, laid out. */
    fun rows(id: Int): List<View> {
        settle(100)
        val list = view<RecyclerView>(id)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** The text of the latest Flashbar message, then lets it go. */
    fun flash(): String {
        val bars = ArrayList<TextView>()
        fun walk(v: View) {
            if (v.tag == Flashbar.TAG) bars.add(v as TextView)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(top.window.decorView)
        settle(4000)
        return bars.lastOrNull()?.text?.toString() ?: ""
    }

    fun texts(v: View): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString().trim())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(v)
        return out
    }

    companion object {
        /** A JPEG photo the test makes in the app's cache dir, as a camera would leave one. */
        fun photo(name: String, color: Int, w: Int = 1200, h: Int = 900): String {
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            Canvas(bitmap).apply { drawColor(color); drawCircle(w / 2f, h / 2f, h / 3f, Paint().apply { setColor(Color.WHITE) }) }
            val file = File(ApplicationProvider.getApplicationContext<ProximityApplication>().cacheDir, "$name.jpg")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            return file.absolutePath
        }

        fun find(cls: String, where: JSONObject) =
            Fixtures.rest("GET", "/classes/$cls?where=" + URLEncoder.encode(where.toString(), "UTF-8")).getJSONArray("results")

        fun pointer(cls: String, id: String) = JSONObject().put("__type", "Pointer").put("className", cls).put("objectId", id)

        /** Credits the customer's wallet (made empty by the server when the customer was made). */
        fun credit(customerId: String, balance: Int) {
            val where = JSONObject().put("customer", pointer("ProxyCustomers", customerId))
            check(AppRun.waitFor(10) { find("ProxyCustomerWallet", where).length() > 0 })
            val wallet = find("ProxyCustomerWallet", where).getJSONObject(0).getString("objectId")
            Fixtures.rest("PUT", "/classes/ProxyCustomerWallet/$wallet", JSONObject().put("balance", balance))
        }
    }
}
