/*
 * Drives the Account tab and the profile screen under Robolectric, against a backend seeded by
 * Fixtures.merchant(). The tests check what the screens show, which activity each button starts,
 * and what ends up in the stored Customer. Each test seeds data first, then builds Home through
 * Screens.home() and selects the tab with Screens.account(). When a button starts another
 * activity, the test pauses the home controller and builds the started activity with
 * Screens.open(). Saved results are read back with ParseQuery rather than taken from the screen's
 * objects.
 */
package io.jalvibex.proximity.account

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hbb20.CountryCodePicker
import com.parse.ParseQuery
import com.parse.ParseUser
import io.ghyeok.stickyswitch.widget.StickySwitch
import io.jalvibex.proximity.AppRun
import io.jalvibex.proximity.Fixtures
import io.jalvibex.proximity.R
import io.jalvibex.proximity.activity.AddCardsActivity
import io.jalvibex.proximity.activity.MyAccountActivity
import io.jalvibex.proximity.activity.ProfileActivity
import io.jalvibex.proximity.activity.StoreActivity
import io.jalvibex.proximity.adapter.StoresAdapter
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.Address
import io.jalvibex.proximity.model.Customer
import io.jalvibex.proximity.model.Store
import io.jalvibex.proximity.utils.DateUtils
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Native graphics gives real bitmaps, which the picked pictures and the loaded profile image need.
 * The qualifiers fix a 360 by 640 dp xhdpi screen, so the views that are shown and the rows the
 * RecyclerView binds stay the same from run to run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AccountTest {

    /**
     * Follows the logged-in user's proxyCustomers pointer. It throws when there is no current user
     * or the pointer is empty, which is why each test calls it only after Fixtures.merchant().
     */
    private fun customer() = ParseUser.getCurrentUser().getParseObject("proxyCustomers") as Customer

    /** J30: the Account tab shows the merchant, the two stores, and each button opens its screen. */
    @Test
    fun accountOverview() {
        Fixtures.merchant()
        val customer = customer()
        customer.stores = listOf("Kopi Sari Kemang", "Kopi Sari Menteng").map { Store().apply { name = it; save() } }.toMutableList()
        // Only the first store gets an address and the second has none, which the recycled-row
        // check below needs.
        customer.stores!![0].apply { address = Address().apply { street = "Jl. Kemang Raya" } }.save()
        // Saved before Home is built, because Screens.home() waits for the customer to be loaded
        // again and the tab lists what it loaded.
        customer.save()
        val home = Screens.home().get()
        val view = Screens.account(home).requireView()
        val list = view.findViewById<RecyclerView>(R.id.fragment_account_recycler_view)
        // Rows arrive after the tab is shown, so the wait needs both the list on screen and
        // exactly two bound items.
        AppRun.waitFor { list.isShown && list.adapter!!.itemCount == 2 }
        assertTrue(AppRun.texts(home).containsAll(listOf("Sari Wijaya", "Client ID: ${customer.objectId}", "Kopi Sari Kemang")))
        assertEquals(listOf("Kopi Sari Kemang", "Kopi Sari Menteng"), (list.adapter as StoresAdapter).items.map { it.name })
        assertFalse(view.findViewById<View>(R.id.fragment_account_webview).isShown)
        // a row recycled before the first store's address came shows the second store's (none)
        val stores = list.adapter as StoresAdapter
        // One holder is bound to row 0 and then at once to row 1, so an address lookup started for
        // row 0 can still finish while the holder shows row 1.
        val row = stores.onCreateViewHolder(list, 0).also { stores.onBindViewHolder(it, 0); stores.onBindViewHolder(it, 1) }
        // Gives a late result time to land. The wait's outcome is ignored, since the expected case
        // is that the text never leaves "--".
        AppRun.waitFor(2) { row.mTextAddress.text != "--" }
        assertEquals("--", row.mTextAddress.text.toString())

        // nextStartedActivity removes the intent it returns, so each call checks only the activity
        // its own click started.
        fun opens(button: () -> Unit, screen: Class<*>) {
            button()
            assertEquals(screen.name, shadowOf(home).nextStartedActivity.component!!.className)
        }
        opens({ view.findViewById<View>(R.id.fragment_account_button_edit_profile).performClick() }, ProfileActivity::class.java)
        opens({ view.findViewById<View>(R.id.fragment_account_button_cell_profile).performClick() }, ProfileActivity::class.java)
        // Tapping the cell of row 1 must also leave that row's store in AppCore.currentStore.
        opens({ Screens.tapRow(list, 1, R.id.item_store_button_cell) }, StoreActivity::class.java)
        assertEquals("Kopi Sari Menteng", AppCore.currentStore!!.name)
        // Add store clears AppCore.currentStore, so the store screen opens empty instead of on the
        // store tapped just before.
        opens({ view.findViewById<View>(R.id.fragment_account_button_add_store).performClick() }, StoreActivity::class.java)
        assertNull(AppCore.currentStore)
        opens({ view.findViewById<View>(R.id.fragment_account_button_my_subscription_plans).performClick() }, MyAccountActivity::class.java)
        opens({ view.findViewById<View>(R.id.fragment_account_button_my_payment_methods).performClick() }, AddCardsActivity::class.java)
    }

    /** J31: the profile is edited (phone, birth date, gender, picture), a wrong phone is refused, Save writes the Customer. */
    @Test
    fun editProfile() {
        val user = Fixtures.merchant()
        val homeScreen = Screens.home()
        val home = homeScreen.get()
        Screens.account(home).requireView().findViewById<View>(R.id.fragment_account_button_edit_profile).performClick()
        // Home is paused before the profile is built, so the resume at the end runs a real pause
        // and resume, after which the tab must show the new name.
        homeScreen.pause()
        val profile = Screens.open(home, ProfileActivity::class.java).get()
        val email = profile.findViewById<EditText>(R.id.profile_edit_text_email)
        assertEquals(user.email, email.text.toString())
        assertFalse(email.isEnabled)
        // Business name and country are locked: each button only shows an explanation dialog. The
        // dialog is dismissed so that the next Screens.dialog() finds the newer one.
        profile.findViewById<View>(R.id.profile_button_business_name).performClick()
        assertEquals("If you wish to change the name of your business, please contact the support.", Screens.dialogText())
        Screens.dialog().dismiss()
        profile.findViewById<View>(R.id.profile_button_country).performClick()
        assertEquals("If you wish to change the country of your profile, please contact the support.", Screens.dialogText())
        Screens.dialog().dismiss()

        profile.findViewById<EditText>(R.id.profile_edit_text_name).setText("Ayu")
        profile.findViewById<EditText>(R.id.profile_edit_text_family_name).setText("Lestari")
        profile.findViewById<CountryCodePicker>(R.id.profile__country_picker).setCountryForNameCode("SG")
        val phone = profile.findViewById<EditText>(R.id.profile_edit_text_phone)
        // Four digits with the SG code set just above, so the first Save fails on the phone.
        phone.setText("1234")
        profile.findViewById<View>(R.id.profile_button_birthdate).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months count from 0, so month 4 is May: 17 May 1990 shows as "17 / 5 / 1990"
        // and is stored as 17/05/1990.
        picker.updateDate(1990, 4, 17)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the date listener, which writes the field before it is read.
        Screens.idle()
        assertEquals("17 / 5 / 1990", profile.findViewById<EditText>(R.id.profile_edit_text_birthdate).text.toString())
        profile.findViewById<StickySwitch>(R.id.profile_sticky_switch_sexe).performClick()
        profile.findViewById<View>(R.id.profile_button_camera).performClick()
        // Answers the picker that the camera button started with a 300 by 400 PNG in RED, then
        // waits for the loading dialog to close.
        Screens.pickPicture(profile, Screens.RED)

        val save = profile.findViewById<Button>(R.id.profile_button_update)
        save.performClick()
        assertEquals("Phone Number\nPlease enter a valid phone number.", Screens.flash(profile))
        phone.setText("91234567")
        save.performClick()
        // A valid number lets the save go through, ending with the profile finishing itself. The
        // wait's result is asserted so that a timeout fails here.
        assertTrue(AppRun.waitFor { profile.isFinishing })
        assertEquals("Profile Saved", Screens.flash(profile))

        // Fetched again with the picture included, so the media object's fields are loaded rather
        // than a bare pointer.
        val saved = ParseQuery.getQuery(Customer::class.java).include("picture").get(customer().objectId)
        // The phone is the picker's code joined with the digits typed: "+65" plus "91234567".
        assertEquals(listOf("Ayu", "Lestari", "+6591234567", "17/05/1990", true), listOf(saved.name, saved.familyName, saved.phone,
            DateUtils.getDateTimeToFormat(saved.dateBirth, "dd/MM/yyyy"), saved.isGirl))
        assertNotNull(saved.picture!!.mediaThumb)

        Screens.resume(homeScreen)
        assertTrue(AppRun.waitFor { AppRun.texts(home).contains("Ayu Lestari") })
        assertTrue(AppRun.waitFor { home.findViewById<ImageView>(R.id.fragment_account_img_profile).drawable != null })
    }

    /** J31: a picture the backend refuses, or a file that is no picture, is said so and the loading screen closes. */
    @Test
    fun profilePictureNotSaved() {
        Fixtures.merchant()
        val homeScreen = Screens.home()
        Screens.account(homeScreen.get()).requireView().findViewById<View>(R.id.fragment_account_button_edit_profile).performClick()
        val profile = Screens.open(homeScreen.get(), ProfileActivity::class.java).get()
        profile.findViewById<View>(R.id.profile_button_camera).performClick()
        // A .png file that holds text cannot be decoded, which must end in an error Flashbar with
        // no loading dialog left behind.
        Screens.pickFile(profile, File.createTempFile("picked", ".png").apply { writeText("not a picture") })
        assertTrue(Screens.flash(profile)!!.startsWith("Error"))
        assertNull(profile.supportFragmentManager.findFragmentByTag("loadingDialog"))

        // Sets the class-level permissions of Symbyoz_Media through the schema REST call. Create
        // is open to all or to none, while find, count, get, update, delete and addField stay
        // open, so only creating media can be refused.
        fun mediaCreate(allowed: Boolean) = Fixtures.rest("PUT", "/schemas/Symbyoz_Media", JSONObject().put("classLevelPermissions",
            JSONObject(mapOf("create" to JSONObject(if (allowed) mapOf("*" to true) else emptyMap()))).apply {
                listOf("find", "count", "get", "update", "delete", "addField").forEach { put(it, JSONObject(mapOf("*" to true))) }
                put("protectedFields", JSONObject(mapOf("*" to JSONArray())))
            }))
        // Creates the class in case it does not exist yet; runCatching ignores the error when the
        // call is refused.
        runCatching { Fixtures.rest("POST", "/schemas/Symbyoz_Media", JSONObject(mapOf("className" to "Symbyoz_Media"))) }
        mediaCreate(false)
        // The finally puts create permission back even if picking throws, so it is never left
        // closed.
        try {
            profile.findViewById<View>(R.id.profile_button_camera).performClick()
            Screens.pickPicture(profile, Screens.RED)
        } finally {
            mediaCreate(true)
        }
        assertEquals("Error\nPermission denied", Screens.flash(profile))
    }

    /** ProfileActivity's checks, in their order; the stored "+65…" phone comes back split into the picker and the field. */
    @Test
    fun profileRefusesIncompleteInfos() {
        Fixtures.merchant()
        // Stored with the country prefix, so opening the screen must split it into the SG picker
        // and the local digits.
        customer().phone = "+6591234567"
        customer().save()
        val homeScreen = Screens.home()
        Screens.account(homeScreen.get()).requireView().findViewById<View>(R.id.fragment_account_button_cell_profile).performClick()
        val profile = Screens.open(homeScreen.get(), ProfileActivity::class.java).get()
        assertEquals("SG", profile.findViewById<CountryCodePicker>(R.id.profile__country_picker).selectedCountryNameCode)
        assertEquals("91234567", profile.findViewById<TextView>(R.id.profile_edit_text_phone).text.toString().filter { it.isDigit() })
        val name = profile.findViewById<EditText>(R.id.profile_edit_text_name)
        val family = profile.findViewById<EditText>(R.id.profile_edit_text_family_name)
        val save = profile.findViewById<View>(R.id.profile_button_update)

        // The checks run in the order name, family name, birth date. Each fix uncovers the next
        // message, so the assertions follow the screen's order.
        name.setText("")
        save.performClick()
        assertEquals("Name Missing\nPlease enter your name.", Screens.flash(profile))
        name.setText("Ayu")
        family.setText("")
        save.performClick()
        assertEquals("Family Name Missing\nPlease enter your family name.", Screens.flash(profile))
        family.setText("Lestari")
        save.performClick()
        assertEquals("Birthdate Missing\nPlease add your birth date to your profile.", Screens.flash(profile))
        assertFalse(profile.isFinishing)
    }
}
