package io.jalvibex.proximity.home

import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import com.parse.ParseUser
import io.jalvibex.proximity.AppRun
import io.jalvibex.proximity.Fixtures
import io.jalvibex.proximity.activity.HomeActivity
import io.jalvibex.proximity.core.AppCore
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * J11. The app reads Symbyoz_Configuration once, at its start; the operator's edit (androidVersion
 * 96) is made before the app of this class starts and set back to 95 as soon as the app has read
 * it. At 95 (the seeded value) Home shows no prompt: HomeTest.homeShell.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class VersionPromptTest {

    companion object {
        @JvmStatic @BeforeClass fun newVersionPublished() = HomeData.setAndroidVersion("96")
        @JvmStatic @AfterClass fun restore() { HomeData.setAndroidVersion("95"); ParseUser.logOut() }
    }

    /** J11: a newer version on the backend gives the dialog; its button opens the store. */
    @Test
    fun newVersionDialogOpensStore() {
        Fixtures.merchant()
        val home = AppRun.launch() as HomeActivity
        val read = AppRun.waitFor { AppCore.config?.androidVersion != null }
        HomeData.setAndroidVersion("95")
        assertTrue(read)
        assertEquals("96", AppCore.config!!.androidVersion)

        // The merchant's set-up above holds the main thread, so the app has read the configuration
        // before Home was on screen; Home checks again each time the user comes back to it.
        getInstrumentation().callActivityOnPause(home)
        getInstrumentation().callActivityOnResume(home)
        assertTrue(AppRun.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("New Version Available", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        assertTrue(AppRun.waitFor { shadowOf(home).peekNextStartedActivity() != null })
        val store = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=io.jalvibex.tokotown", store.dataString)
    }
}
