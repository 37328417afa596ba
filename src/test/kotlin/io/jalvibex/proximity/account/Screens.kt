package io.jalvibex.proximity.account

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.jalvibex.proximity.AppRun
import io.jalvibex.proximity.ProximityApplication
import io.jalvibex.proximity.R
import io.jalvibex.proximity.activity.HomeActivity
import io.jalvibex.proximity.activity.fragments.account.AccountFragment
import io.jalvibex.proximity.core.AppCore
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The account screens as the user reaches them, with the controllers kept so a screen can be left and resumed. */
object Screens {

    /** Home from the launcher, once the customer, the categories and the special texts are loaded. */
    fun home(): ActivityController<HomeActivity> {
        AppCore.currentCustomer = null
        val app = ApplicationProvider.getApplicationContext<ProximityApplication>()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val launcher = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
        val home = open(launcher, HomeActivity::class.java)
        AppRun.waitFor { AppCore.currentCustomer != null && !AppCore.listCategories.isNullOrEmpty() && !AppCore.listSpecialConfig.isNullOrEmpty() }
        return home
    }

    /** The Account tab of [home]. */
    fun account(home: HomeActivity): AccountFragment {
        home.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_dashboard
        AppRun.waitFor { accountOf(home)?.isResumed == true }
        return accountOf(home)!!
    }

    private fun accountOf(home: HomeActivity) = home.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        .childFragmentManager.fragments.filterIsInstance<AccountFragment>().firstOrNull()

    /** The screen [from] started, which must be a [cls]. */
    fun <T : Activity> open(from: Activity, cls: Class<T>): ActivityController<T> {
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, next?.component?.className)
        return Robolectric.buildActivity(cls, next).setup()
    }

    /** Back on [screen] after the screen above it closed. */
    fun <T : Activity> resume(screen: ActivityController<T>): T = screen.pause().resume().get()

    /** The text of the last Flashbar message on [activity]. */
    fun flash(activity: Activity): String? {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        return (0 until content.childCount).map { content.getChildAt(it) }.lastOrNull { it.tag == "flashbar" }
            ?.let { (it as TextView).text.toString() }
    }

    /** The dialog on screen: its title and message. */
    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    fun dialogText(): String = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** Answers the picker that [activity] opened with a picture of [color] the test writes to a file, as the user picks it. */
    fun pickPicture(activity: AppCompatActivity, color: Int) {
        val file = File.createTempFile("picked", ".png")
        val bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        pickFile(activity, file)
    }

    /** Answers the picker that [activity] opened with [file], as the user picks it. */
    fun pickFile(activity: AppCompatActivity, file: File) {
        val request = shadowOf(activity).nextStartedActivity
        assertEquals("com.opensooq.supernova.gligar.ui.ImagePickerActivity", request.component!!.className)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("images", arrayOf(file.absolutePath)))
        AppRun.waitFor { activity.supportFragmentManager.findFragmentByTag("loadingDialog") == null }
    }

    /** Taps the cell [buttonId] of row [position] of [list]. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun tapRow(list: RecyclerView, position: Int, buttonId: Int) {
        list.scrollToPosition(position)
        AppRun.waitFor { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(buttonId).performClick()
    }

    val RED = Color.rgb(200, 30, 40)
}
