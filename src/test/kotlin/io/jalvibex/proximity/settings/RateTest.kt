package io.jalvibex.proximity.settings

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import io.jalvibex.proximity.Fixtures
import io.jalvibex.proximity.ProximityApplication
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RateTest {

    private val app = ApplicationProvider.getApplicationContext<ProximityApplication>()

    /** Installs an app that opens [uri]'s scheme, as the store app or a browser would. */
    private fun handles(uri: String, pkg: String) = shadowOf(app.packageManager).addResolveInfoForIntent(
        Intent(Intent.ACTION_VIEW, Uri.parse(uri)),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" } })

    private fun rate(): Intent {
        shadowOf(app).checkActivities(true)
        handles("http://play.google.com/store/apps/details?id=${app.packageName}", "com.browser")
        Fixtures.merchant()
        val home = Screens.home().get()
        Screens.row(home, "Do you like the App?")
        return shadowOf(home).nextStartedActivity
    }

    /** J48: "Do you like the App?" opens the store app on the app's page. */
    @Test
    fun rateOpensTheStoreApp() {
        handles("market://details?id=${app.packageName}", "com.android.vending")
        assertEquals("market://details?id=io.jalvibex.tokotown", rate().dataString)
    }

    /** Without a store app the web page of the store opens. */
    @Test
    fun rateFallsBackToTheWebStore() {
        assertEquals("http://play.google.com/store/apps/details?id=io.jalvibex.tokotown", rate().dataString)
    }
}
