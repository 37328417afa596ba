/*
 * Drives the in-app update path of HomeActivity under Robolectric. Home's own check runs first: it
 * only logs an install error, leaves Home open and shows no dialog. Then two AppUpdateManager
 * instances are built on Home. The first has nothing published on its fake, so it only reaches the
 * fake success listener. The second's fake is told an update is available, so its check shows the
 * Restart App dialog and the immediate flow. Confirming that dialog moves the fake to its install
 * splash screen.
 */
package io.jalvibex.proximity.home

import android.app.AlertDialog
import android.content.DialogInterface
import com.parse.ParseUser
import io.jalvibex.proximity.AppRun
import io.jalvibex.proximity.Fixtures
import io.jalvibex.proximity.activity.HomeActivity
import io.jalvibex.proximity.utils.AppUpdateManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppUpdateTest {

    /**
     * Logs out after each test so the merchant session made by Fixtures.merchant() does not stay
     * current for the next test.
     */
    @After
    fun tearDown() = ParseUser.logOut()

    /** J12: no Play Store here, Home's check fails quietly; the fake with an update reaches the immediate flow and the restart dialog. */
    @Test
    fun fakeUpdateShowsRestartDialog() {
        Fixtures.merchant()
        val home = AppRun.launch() as HomeActivity
        // A lambda, so each wait re-reads the log; a plain list would be a snapshot taken before
        // the messages arrive.
        val logs = { ShadowLog.getLogsForTag("AppUpdateManager").map { it.msg } }
        assertTrue(AppRun.waitFor { logs().any { it.startsWith("checkAppUpdateVersion() :: error = Install Error(-9)") } })
        assertFalse(home.isFinishing)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // nothing published on the fake: nothing happens
        AppUpdateManager(home, 9876, false).checkAppUpdateVersion()
        assertTrue(AppRun.waitFor { logs().any { it.startsWith("checkAppUpdateVersion() :: FAKE success listener") } })
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        val update = AppUpdateManager(home, 9876, false)
        // The !! fails the test here if this manager gives no fake.
        val fake = update.fakeAppUpdateManager!!
        // Must come before checkAppUpdateVersion(), which is what reads the fake's state.
        fake.setUpdateAvailable(96)
        update.checkAppUpdateVersion()
        // The latest dialog can be null until it appears, hence the ?. and the == true.
        assertTrue(AppRun.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Restart App", shadowOf(dialog).title.toString())
        assertTrue(fake.isImmediateFlowVisible)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(AppRun.waitFor { fake.isInstallSplashScreenVisible })
    }
}
