/*
 * Starts the app through the manifest's launcher intent under Robolectric and checks where it
 * lands. Logged out, it should reach the onboarding pager; after a merchant fixture has stored a
 * session, it should reach Home with its three tabs. Each test first sets the session state it
 * needs.
 */
package io.jalvibex.proximity

import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.parse.ParseUser
import io.jalvibex.proximity.activity.HomeActivity
import io.jalvibex.proximity.activity.OnBoardingActivity
import io.jalvibex.proximity.utils.CustomViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Native graphics mode lets the screenshot draw real pixels, and the fixed qualifiers keep the
 * screen size, and so the layout and PNG size, the same on every run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartTest {

    /** README's start: the launcher, its texts printed and a screenshot written. */
    @Test
    fun start() {
        // Clears any session left by an earlier test in the same process, so the launcher does not
        // go to Home.
        ParseUser.logOut()
        val screen = AppRun.launch()
        assertTrue(screen is OnBoardingActivity)
        // The result of waitFor is ignored; if no text ever appears, the assertions below fail
        // instead.
        AppRun.waitFor(15) { AppRun.texts(screen).isNotEmpty() }
        assertEquals(5, screen.findViewById<CustomViewPager>(R.id.on_boarding_view_pager).adapter!!.count)
        val texts = AppRun.texts(screen)
        val png = AppRun.screenshot(screen, File("target/screenshots/start.png"))
        println("start: ${screen.javaClass.simpleName}\n  " + texts.joinToString("\n  ") + "\nscreenshot: ${png.absolutePath}")
        assertTrue(texts.contains("Next"))
    }

    /** With a stored session the launcher goes to Home and its three tabs. */
    @Test
    fun loggedInStartShowsHome() {
        Fixtures.merchant()
        val screen = AppRun.launch()
        assertTrue(screen.javaClass.simpleName, screen is HomeActivity)
        val nav = screen.findViewById<BottomNavigationView>(R.id.nav_view)
        assertEquals(listOf("Campaigns", "Account", "Settings"), (0 until nav.menu.size()).map { nav.menu.getItem(it).title.toString() })
        // Selecting this item has to bring up the settings list that the next lines wait for.
        nav.selectedItemId = R.id.navigation_notifications
        // The list may not be shown at once after selection, so the wait idles the main looper;
        // the assertion after it fails if the list never appears.
        AppRun.waitFor { screen.findViewById<RecyclerView>(R.id.fragment_settings_recycler_view)?.isShown == true }
        assertTrue(screen.findViewById<RecyclerView>(R.id.fragment_settings_recycler_view).isShown)
    }
}
