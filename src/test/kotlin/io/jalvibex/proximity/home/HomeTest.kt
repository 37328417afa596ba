package io.jalvibex.proximity.home

import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.parse.ParseQuery
import com.parse.ParseUser
import io.jalvibex.proximity.AppRun
import io.jalvibex.proximity.Fixtures
import io.jalvibex.proximity.R
import io.jalvibex.proximity.activity.HomeActivity
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.Customer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HomeTest {

    private fun tabs(home: HomeActivity) = home.findViewById<BottomNavigationView>(R.id.nav_view).menu
        .let { m -> (0 until m.size()).map { m.getItem(it).title.toString() } }

    private fun pressBack(home: HomeActivity) { home.onBackPressed(); AppRun.waitFor { true } }

    @After
    fun tearDown() {
        AppCore.changeLanguage("en")
        ParseUser.logOut()
    }

    /** J9: Home after log in: translated tabs, unread badge, wallet balance, customer infos; back twice leaves. */
    @Test
    fun homeShell() {
        val user = Fixtures.merchant("ID")
        val customer = user["proxyCustomers"] as Customer
        HomeData.notifications(customer, false, true, false)
        HomeData.wallet(customer, 12.5, 20)
        AppCore.changeLanguage("id") // the flag the user picked on the onboarding
        val home = AppRun.launch() as HomeActivity
        val started = System.currentTimeMillis() // Home is open: its back window counts from here

        val badge = home.findViewById<TextView>(R.id.nav_top_bar_text_special_right)
        val balance = home.findViewById<TextView>(R.id.nav_view_text_balance)
        assertTrue(AppRun.waitFor { badge.isShown && balance.isShown && tabs(home)[0] == "Kampanye" })
        assertEquals("2", badge.text.toString())
        assertEquals("12", balance.text.toString())
        assertEquals(Color.parseColor("#3f3f3f"), balance.currentTextColor)
        assertEquals(listOf("Kampanye", "Akun", "Pengaturan"), tabs(home))
        assertEquals(customer.objectId, AppCore.currentCustomer!!.objectId)
        assertEquals("ID", AppCore.translationAPI!!.country!!.code)
        // no pending request; the backend's version (95) is not newer: no prompt
        assertEquals(View.GONE, home.findViewById<View>(R.id.home_banner_layout_infos_container).visibility)
        assertTrue(AppRun.waitFor { AppCore.config?.androidVersion == "95" })
        assertTrue(ShadowLog.getLogsForTag("HomeActivity").any { it.msg == "checkVersion() :: version already up to date" })
        assertNull(ShadowDialog.getLatestDialog())
        // the customer row gets the app version, the user a stripe customer
        assertTrue(AppRun.waitFor { customer.fetch<Customer>().appVersionTokotown == "1.9.5 (b95)" })
        assertEquals("android", customer.appPlatformTokotown)
        assertTrue(AppRun.waitFor { user.fetch().getString("stripeCustomerId")?.startsWith("cus_") == true })

        // back twice within two seconds leaves
        AppRun.waitFor(5) { System.currentTimeMillis() > started + 2500 }
        pressBack(home)
        assertEquals("Click back again to leave the app.", ShadowToast.getTextOfLatestToast())
        assertFalse(home.isFinishing)
        pressBack(home)
        assertTrue(home.isFinishing)
    }

    /** J9 rules: Singapore forces English; a balance under 1 shows a red 0; all read hides the badge; a slow second back stays. */
    @Test
    fun singaporeEnglishRedBalanceNoBadgeSlowBack() {
        val user = Fixtures.merchant("SG")
        val customer = user["proxyCustomers"] as Customer
        HomeData.notifications(customer, true)
        HomeData.wallet(customer, 0.7, 5)
        AppCore.changeLanguage("id")
        val home = AppRun.launch() as HomeActivity
        val started = System.currentTimeMillis() // Home is open: its back window counts from here

        val balance = home.findViewById<TextView>(R.id.nav_view_text_balance)
        assertTrue(AppRun.waitFor { balance.isShown && AppCore.dataManager!!.getLocalLanguage() == "en" && tabs(home)[0] == "Campaigns" })
        assertEquals("0", balance.text.toString())
        assertEquals(Color.parseColor("#FF0D00"), balance.currentTextColor)
        assertEquals(listOf("Campaigns", "Account", "Settings"), tabs(home))
        assertTrue(AppRun.waitFor { user.fetch().getString("locale") == "en" })
        assertFalse(home.findViewById<View>(R.id.nav_top_bar_text_special_right).isShown)

        AppRun.waitFor(5) { System.currentTimeMillis() > started + 2500 }
        pressBack(home)
        AppRun.waitFor(3) { false } // the second press comes more than two seconds later
        pressBack(home)
        assertFalse(home.isFinishing)
    }

    /** J9: an influencer-only account gets a Customer built from its influencer profile and linked. */
    @Test
    fun influencerOnlyAccountGetsItsCustomer() {
        ParseUser.logOut()
        val email = Fixtures.newEmail("creator")
        ParseUser().apply { username = email; this.email = email; setPassword(Fixtures.PASSWORD); signUp() }
        Fixtures.verifyEmail(email)
        val user = ParseUser.getCurrentUser()
        user.put("isCheckPhone", true)
        user.put("influencer", HomeData.influencer("Dewi", "Lestari"))
        user.save()
        val home = AppRun.launch() as HomeActivity

        assertTrue(AppRun.waitFor(30) { AppCore.currentCustomer?.name == "Dewi" })
        assertEquals("Lestari", AppCore.currentCustomer!!.familyName)
        val linked = user.fetch()["proxyCustomers"] as Customer
        assertEquals(AppCore.currentCustomer!!.objectId, linked.objectId)
        assertEquals(email, ParseQuery.getQuery(Customer::class.java).get(linked.objectId).email)
        assertFalse(home.isFinishing)
    }
}
