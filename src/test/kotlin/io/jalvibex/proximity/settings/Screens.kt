package io.jalvibex.proximity.settings

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.jalvibex.proximity.AppRun
import io.jalvibex.proximity.ProximityApplication
import io.jalvibex.proximity.R
import io.jalvibex.proximity.activity.HomeActivity
import io.jalvibex.proximity.activity.OnBoardingActivity
import io.jalvibex.proximity.core.AppCore
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Screens of the Settings jobs, kept as controllers so that a test can leave a screen and come back. */
object Screens {

    /** The launcher with a logged-in merchant, and the Home it opens, once its customer is fetched. */
    fun home(): ActivityController<HomeActivity> {
        val app = ApplicationProvider.getApplicationContext<ProximityApplication>()
        val launcher = Robolectric.buildActivity(OnBoardingActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        val home = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(launcher).nextStartedActivity).setup()
        val user = com.parse.ParseUser.getCurrentUser()
        assertTrue(AppRun.waitFor { AppCore.currentCustomer?.objectId == user.getParseObject("proxyCustomers")!!.objectId
            && AppCore.translationAPI != null && AppCore.listSpecialConfig != null })
        return home
    }

    /** AppRun.waitFor, letting the screens' frames (layout) and short delayed posts run too. */
    fun drawn(done: () -> Boolean) = AppRun.waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); done() }

    /** The next screen [from] started, created and shown. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): ActivityController<T> {
        AppRun.waitFor { shadowOf(from).peekNextStartedActivity() != null }
        val intent = shadowOf(from).nextStartedActivity
        assertTrue("$intent", intent?.component?.className == cls.name)
        return Robolectric.buildActivity(cls, intent).setup()
    }

    /** Home's Settings tab, with its rows. */
    fun settings(home: Activity): RecyclerView {
        home.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_notifications
        val rows = home.findViewById<RecyclerView>(R.id.fragment_settings_recycler_view)
        assertTrue(drawn { rows?.isShown == true && rows.childCount > 0 })
        return rows
    }

    /** Row [position] of Settings, scrolled to as a user does. */
    private fun rowAt(rows: RecyclerView, position: Int): View {
        rows.scrollToPosition(position)
        assertTrue(drawn { rows.findViewHolderForAdapterPosition(position) != null })
        return rows.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The titles of Settings' rows, top to bottom. */
    fun titles(home: Activity): List<String> = settings(home).let { rows ->
        (0 until rows.adapter!!.itemCount).map { rowAt(rows, it).findViewById<TextView>(R.id.item_setting_text_title).text.toString() }
    }

    /** Taps the Settings row titled [title]. */
    fun row(home: Activity, title: String) {
        val rows = settings(home)
        (0 until rows.adapter!!.itemCount).asSequence().map { rowAt(rows, it) }
            .first { it.findViewById<TextView>(R.id.item_setting_text_title).text.toString() == title }
            .findViewById<Button>(R.id.item_setting_button_cell).performClick()
    }
}
