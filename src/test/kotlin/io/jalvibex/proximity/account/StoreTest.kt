/*
 * Covers the store screen: adding and editing a store, picking its category, country and address,
 * the QR code sheet, and the order in which Save refuses missing fields. openStore seeds a
 * merchant with one store and opens it from its Account row, while the other tests start from the
 * add button. Every sub-screen is visited in the same order: click the button, pause the store
 * controller, build the started activity with Screens.open, act, assert it finishes, then resume
 * the store controller. The private save() ends each successful flow by confirming the dialog and
 * reading the store back from the backend.
 */
package io.jalvibex.proximity.account

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.hbb20.CountryCodePicker
import com.parse.ParseQuery
import com.parse.ParseUser
import io.jalvibex.proximity.AppRun
import io.jalvibex.proximity.Fixtures
import io.jalvibex.proximity.R
import io.jalvibex.proximity.activity.AddressSelectionActivity
import io.jalvibex.proximity.activity.CategorySelectionActivity
import io.jalvibex.proximity.activity.CountrySelectionActivity
import io.jalvibex.proximity.activity.HomeActivity
import io.jalvibex.proximity.activity.StoreActivity
import io.jalvibex.proximity.adapter.CategoriesListingAdapter
import io.jalvibex.proximity.adapter.CountriesListingAdapter
import io.jalvibex.proximity.adapter.SearchListingAdapter
import io.jalvibex.proximity.adapter.StoresAdapter
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.Address
import io.jalvibex.proximity.model.Category
import io.jalvibex.proximity.model.Country
import io.jalvibex.proximity.model.Customer
import io.jalvibex.proximity.model.Store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowContentResolver

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StoreTest {

    /**
     * Field ids in the order of the expected texts in editStore, with the country last.
     */
    private val fields = listOf(R.id.store_edit_text_category, R.id.store_edit_text_name, R.id.store_edit_text_address,
        R.id.store_edit_text_street_number, R.id.store_edit_text_city, R.id.store_edit_text_postal_code, R.id.store_edit_text_country)

    private fun customer() = ParseUser.getCurrentUser().getParseObject("proxyCustomers") as Customer

    private fun StoreActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun StoreActivity.type(vararg entries: Pair<Int, String>) = entries.forEach { findViewById<EditText>(it.first).setText(it.second) }

    /**
     * Resumes home, since the store screen has finished by now. It waits for at least one row
     * because the list refills after the resume.
     */
    private fun StoreActivity.storesOnAccount(home: ActivityController<HomeActivity>): List<String> {
        val list = Screens.resume(home).findViewById<RecyclerView>(R.id.fragment_account_recycler_view)
        AppRun.waitFor { list.isShown && list.adapter!!.itemCount > 0 }
        return (list.adapter as StoresAdapter).items.map { it.name }
    }

    /** Save, then OK on the confirmation; returns the store as the backend has it. */
    private fun StoreActivity.save(): Store {
        findViewById<View>(R.id.store_button_save).performClick()
        // Polled because, until the dialog exists, the cast of getLatestDialog or the message
        // lookup throws; runCatching turns that into false.
        assertTrue(AppRun.waitFor { runCatching { Screens.dialog().isShowing && Screens.dialogText() == "Your business informations have been saved" }.getOrDefault(false) })
        // The confirmation's OK is its neutral button. Idling afterwards lets the activity finish
        // before isFinishing is checked.
        Screens.dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        Screens.idle()
        assertTrue(isFinishing)
        // AppCore.currentStore now carries the saved object id. The includes load the pointed
        // category, address and picture so their fields can be compared.
        return ParseQuery.getQuery(Store::class.java).include("categorie").include("address").include("picture")
            .get(AppCore.currentStore!!.objectId)
    }

    /** The category screen from the store screen: taps [name] among the categories, returns to the store. */
    private fun pickCategory(screen: ActivityController<StoreActivity>, name: String): List<String> {
        screen.get().findViewById<View>(R.id.store_button_category).performClick()
        // Paused before the picker is built so that the later resume runs a real pause and resume.
        screen.pause()
        val picker = Screens.open(screen.get(), CategorySelectionActivity::class.java).get()
        val list = picker.findViewById<RecyclerView>(R.id.category_selection_recycler_view)
        // Names are read before the tap and returned, so callers can check the whole list.
        val names = (list.adapter as CategoriesListingAdapter).items.map { it.name }
        // A name not in the list gives index -1, for which no row ever appears, so tapRow fails
        // instead of tapping another row.
        Screens.tapRow(list, names.indexOf(name), R.id.item_offer_description_button)
        assertTrue(picker.isFinishing)
        Screens.resume(screen)
        return names
    }

    /** The address screen, opened from the store screen. */
    private fun openAddress(screen: ActivityController<StoreActivity>): AddressSelectionActivity {
        screen.get().findViewById<View>(R.id.store_button_address).performClick()
        screen.pause()
        return Screens.open(screen.get(), AddressSelectionActivity::class.java).get()
    }

    /** Types [query] in the search field; returns the predictions listed. */
    private fun AddressSelectionActivity.search(query: String): List<String> {
        findViewById<EditText>(R.id.address_selection_edit_text_search).setText(query)
        // Idling runs the query and the list update. A hidden list counts as no predictions, which
        // is how "xyz" gives an empty list.
        Screens.idle()
        val list = findViewById<RecyclerView>(R.id.address_selection_recycler_view_search)
        // getPrimaryText with null returns the prediction's main text without styling.
        return if (list.isShown) (list.adapter as SearchListingAdapter).items.map { it.getPrimaryText(null).toString() } else emptyList()
    }

    /** Taps the prediction at [position] and waits for the place. */
    private fun AddressSelectionActivity.tap(position: Int): AddressSelectionActivity {
        Screens.tapRow(findViewById(R.id.address_selection_recycler_view_search), position, R.id.item_predictions_search_button)
        // Tapping a prediction fetches the place under a loading dialog. Waiting for it to close
        // means currentAddress and the map are set.
        AppRun.waitFor { supportFragmentManager.findFragmentByTag("loadingDialog") == null }
        return this
    }

    /** Save on the address screen, back on the store screen once it shows [place]. */
    private fun back(screen: ActivityController<StoreActivity>, picker: AddressSelectionActivity, place: String) {
        picker.findViewById<View>(R.id.address_selection_button_save).performClick()
        assertTrue(picker.isFinishing)
        Screens.resume(screen)
        // The store screen fills its address after resuming, so the check waits for the field to
        // start with the place name.
        assertTrue(AppRun.waitFor { screen.get().text(R.id.store_edit_text_address).startsWith(place) })
    }

    /** A merchant with one store (category, address, phone); its store screen opened from its row on the Account tab. */
    private fun openStore(addressName: String? = "Kemang Village"): Pair<ActivityController<HomeActivity>, ActivityController<StoreActivity>> {
        Fixtures.merchant()
        val customer = customer()
        val store = Store().apply {
            name = "Kopi Sari Kemang"
            // Looked up by name among the backend's categories; first throws if none matches.
            categorie = ParseQuery.getQuery(Category::class.java).whereEqualTo("name", "Food & Drinks").first
            // A null addressName leaves the address unnamed, the case storeCategory needs.
            address = Address().apply { addressName?.let { name = it }; street = "Jl. Pangeran Antasari"; number = "36"; city = "Jakarta Selatan"; postalCode = "12150" }
            phone = "+6281234567890"
            country = customer.country
            save()
        }
        // The customer gets exactly this one store, so the Account list has a single row.
        customer.stores = mutableListOf(store)
        customer.save()
        val home = Screens.home()
        val list = Screens.account(home.get()).requireView().findViewById<RecyclerView>(R.id.fragment_account_recycler_view)
        AppRun.waitFor { list.adapter!!.itemCount == 1 }
        Screens.tapRow(list, 0, R.id.item_store_button_cell)
        home.pause()
        val screen = Screens.open(home.get(), StoreActivity::class.java)
        // The address field fills only once the store's address is loaded, so a non-empty field
        // marks the screen as ready.
        AppRun.waitFor { screen.get().text(R.id.store_edit_text_address).isNotEmpty() }
        return home to screen
    }

    /** J32: from the Account tab (presentation, no store yet) a store is added; it is saved and joins the customer's stores. */
    @Test
    fun addStore() {
        Fixtures.merchant()
        val home = Screens.home()
        val account = Screens.account(home.get()).requireView()
        assertTrue(account.findViewById<View>(R.id.fragment_account_webview).isShown)
        // With no store the tab shows its presentation in the web view, checked through the HTML
        // last loaded into it.
        assertTrue(shadowOf(account.findViewById<WebView>(R.id.fragment_account_webview)).lastLoadDataWithBaseURL.data
            .contains("Add your first store so influencers can find you."))
        account.findViewById<View>(R.id.fragment_account_button_add_store).performClick()
        home.pause()
        val screen = Screens.open(home.get(), StoreActivity::class.java)
        val store = screen.get()
        assertEquals("Add a Store", store.text(R.id.nav_top_bar_text_title))
        // The QR code button is hidden for a store not saved yet; editStore sees it shown for a
        // saved one.
        assertFalse(store.findViewById<View>(R.id.store_button_qr_code).isShown)
        assertEquals("Indonesia", store.text(R.id.store_edit_text_country))

        // Category is the first check, so saving at once fails on it.
        store.findViewById<View>(R.id.store_button_save).performClick()
        assertEquals("Category Missing\nPlease choose a category for this business.", Screens.flash(store))
        pickCategory(screen, "Fashion")
        val picker = openAddress(screen)
        // "thamrin" yields a single prediction. Tapping it fills the street, number, city and
        // postal code, so none of them is typed.
        assertEquals(listOf("Grand Indonesia"), picker.search("thamrin"))
        back(screen, picker.tap(0), "Grand Indonesia")
        store.findViewById<CountryCodePicker>(R.id.store_country_picker).setCountryForNameCode("ID")
        // On save the phone digits are joined with the picker's +62: "81234567890" becomes
        // "+6281234567890".
        store.type(R.id.store_edit_text_name to "Kopi Sari Thamrin", R.id.store_edit_text_block_unit_number to "#3-12",
            R.id.store_edit_text_phone to "81234567890", R.id.store_edit_text_email to "thamrin@kopisari.example",
            R.id.store_edit_text_instagram to "kopisari.thamrin", R.id.store_edit_text_tik_tok to "kopisari",
            R.id.store_edit_text_facebook to "kopisari.id", R.id.store_edit_text_website to "https://kopisari.example")
        store.findViewById<View>(R.id.store_button_camera).performClick()
        Screens.pickPicture(store, Screens.RED)
        val saved = store.save()

        // Street, number, city and postal code come from the picked place, with the city joined to
        // its state by a space. A new store is saved with isProduction true.
        assertEquals(listOf("Kopi Sari Thamrin", "Fashion", "Grand Indonesia", "Jl. M.H. Thamrin", "1", "#3-12", "Jakarta Pusat DKI Jakarta", "10310",
            "+6281234567890", "thamrin@kopisari.example", "kopisari.thamrin", "kopisari", "kopisari.id", "https://kopisari.example", true),
            listOf(saved.name, saved.categorie!!.name, saved.address!!.name, saved.street, saved.streetNumber, saved.blockUnitNumber, saved.city,
                saved.postalCode, saved.phone, saved.email, saved.instagramID, saved.tiktokID, saved.facebookID, saved.website, saved.isProduction))
        assertEquals(-6.1951, saved.location!!.latitude, 1e-6)
        assertNotNull(saved.picture.mediaThumb)
        // Read back from the backend, the customer's stores hold only the new one.
        val stores = ParseQuery.getQuery(Customer::class.java).get(customer().objectId).stores!!
        assertEquals(listOf(saved.objectId), stores.map { it.objectId })
        assertEquals(listOf("Kopi Sari Thamrin"), store.storesOnAccount(home))
    }

    /** J33: the store screen opens filled from the store (its own phone); edited fields are saved, the customer keeps one store. */
    @Test
    fun editStore() {
        val (home, screen) = openStore()
        val store = screen.get()
        // The address field joins the address name and the street with a space. The number, city
        // and postal code have their own fields.
        assertEquals(listOf("Food & Drinks", "Kopi Sari Kemang", "Kemang Village Jl. Pangeran Antasari", "36", "Jakarta Selatan", "12150", "Indonesia"),
            fields.map { store.text(it) })
        // The stored "+6281234567890" is split into the ID picker and the digits after 62.
        assertEquals("ID", store.findViewById<CountryCodePicker>(R.id.store_country_picker).selectedCountryNameCode)
        assertEquals("81234567890", store.text(R.id.store_edit_text_phone).filter { it.isDigit() })
        assertTrue(store.findViewById<View>(R.id.store_button_qr_code).isShown)

        // An emptied name is refused before anything is saved.
        store.type(R.id.store_edit_text_name to "")
        store.findViewById<View>(R.id.store_button_save).performClick()
        assertEquals("Name Missing\nPlease enter a name for this business.", Screens.flash(store))
        store.type(R.id.store_edit_text_name to "Kopi Sari Kemang Raya", R.id.store_edit_text_phone to "81311112222",
            R.id.store_edit_text_instagram to "kopisari.kemang", R.id.store_edit_text_website to "https://kemang.kopisari.example")
        store.findViewById<View>(R.id.store_button_camera).performClick()
        Screens.pickPicture(store, Screens.RED)
        val saved = store.save()

        // The new phone is saved with the prefix again, "+62" plus "81311112222". The category,
        // untouched by the edit, is kept.
        assertEquals(listOf("Kopi Sari Kemang Raya", "+6281311112222", "kopisari.kemang", "https://kemang.kopisari.example", "Food & Drinks"),
            listOf(saved.name, saved.phone, saved.instagramID, saved.website, saved.categorie!!.name))
        assertNotNull(saved.picture.mediaThumb)
        // Still a single store, renamed, so editing does not add a copy to the customer's list.
        assertEquals(listOf("Kopi Sari Kemang Raya"), store.storesOnAccount(home))
    }

    /** J34: the category screen lists the categories; the one tapped shows on the store screen and is saved with the store. */
    @Test
    fun storeCategory() {
        val (_, screen) = openStore(addressName = null)
        val names = pickCategory(screen, "Beauty & Wellness")
        // an address without a name shows its street once, however often the screen comes back
        assertEquals("Jl. Pangeran Antasari", screen.get().text(R.id.store_edit_text_address))
        // The list itself is the failure message, so a missing category shows what was offered.
        assertTrue(names.toString(), names.containsAll(listOf("Food & Drinks", "Fashion", "Beauty & Wellness", "Lifestyle")))
        assertEquals("Beauty & Wellness", screen.get().text(R.id.store_edit_text_category))
        // The picked category is the one saved, not the store's earlier Food & Drinks.
        assertEquals("Beauty & Wellness", screen.get().save().categorie!!.name)
    }

    /** J35: typing asks the Places stand-in; a tap fills the address and moves the camera; Save puts it on the store. */
    @Test
    fun storeAddress() {
        val (_, screen) = openStore()
        // a place without a state picked after one with a state has none; left with back, the store keeps its address
        val left = openAddress(screen)
        left.search("jakarta")
        // tap returns the activity, so the second search chains on it.
        left.tap(1).search("orchard")
        // currentAddress is read once the second pick's loading dialog has closed.
        assertNull(left.tap(0).currentAddress!!.state)
        // Back leaves the address screen without Save, so nothing is handed to the store screen.
        left.onBackPressed()
        Screens.resume(screen)
        // The store's address is still the one seeded by openStore.
        assertEquals("Kemang Village", AppCore.currentStore!!.address!!.name)

        val picker = openAddress(screen)
        assertEquals(listOf("ION Orchard"), picker.search("orchard"))
        assertEquals(emptyList<String>(), picker.search("xyz"))
        // Predictions come in the listed order, so index 1 below is the second, Pacific Place.
        assertEquals(listOf("Grand Indonesia", "Pacific Place"), picker.search("jakarta"))
        picker.tap(1)
        assertEquals("Jl. Jend. Sudirman No. 52-53, Jakarta Selatan, DKI Jakarta 12190, Indonesia",
            picker.findViewById<TextView>(R.id.address_selection_text_full_address).text.toString())
        val map = picker.supportFragmentManager.findFragmentById(R.id.map) as com.google.android.gms.maps.SupportMapFragment
        var camera: com.google.android.gms.maps.model.CameraPosition? = null
        // The map is delivered through a callback, so the looper is idled before the camera is
        // read.
        map.getMapAsync { camera = it.cameraPosition }
        Screens.idle()
        assertEquals(LatLng(-6.2244, 106.8098), camera!!.target)
        // The camera is centered on the picked place's coordinates at zoom 19.
        assertEquals(19f, camera!!.zoom)
        back(screen, picker, "Pacific Place")

        val store = screen.get()
        // The picked place is split as in addStore: number "52-53" and postal code "12190" go in
        // their own fields, and the city carries its state.
        assertEquals(listOf("Pacific Place Jl. Jend. Sudirman", "52-53", "Jakarta Selatan DKI Jakarta", "12190"),
            listOf(R.id.store_edit_text_address, R.id.store_edit_text_street_number, R.id.store_edit_text_city, R.id.store_edit_text_postal_code).map { store.text(it) })
        val saved = store.save()
        // addressFull on the store holds the same full text the address screen showed.
        assertEquals(listOf("Pacific Place", "Indonesia", "ID", "Jl. Jend. Sudirman No. 52-53, Jakarta Selatan, DKI Jakarta 12190, Indonesia"),
            listOf(saved.address!!.name, saved.address!!.country, saved.address!!.codeCountry, saved.addressFull))
        assertEquals(106.8098, saved.location!!.longitude, 1e-6)
    }

    /** J36: the QR code of the store's URL; Save asks the permission, then writes the picture; Share sends it as image/png. */
    @Test
    fun storeQRCode() {
        val (_, screen) = openStore()
        val store = screen.get()
        store.findViewById<View>(R.id.store_button_qr_code).performClick()
        val sheet = store.bottomSheetQRCode!!
        assertTrue(sheet.isShown)
        val qr = (sheet.findViewById<ImageView>(R.id.bottom_sheet_qrcode_img_code).drawable as BitmapDrawable).bitmap
        // The pixels are read back and decoded with ZXing, so the check is on what the code
        // encodes, not on how it is drawn.
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        val url = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text
        val id = AppCore.currentStore!!.objectId
        // The store id is both the token in the URL and the text shown under the code.
        assertEquals("https://qr.shop.example/process?token=$id", url)
        assertEquals(id, sheet.findViewById<TextView>(R.id.bottom_sheet_qrcode_text_code).text.toString())

        val saveButton = sheet.findViewById<View>(R.id.bottom_sheet_qrcode_button_folder)
        saveButton.performClick()
        // Without the write permission, the save button only requests it, with request code 1289,
        // and keeps no picture URI.
        assertEquals(1289, shadowOf(store).lastRequestedPermission.requestCode)
        assertNull(sheet.currentUri)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        saveButton.performClick()
        assertEquals("Image Saved\nA copy of the QRCode has been saved into your pictures gallery.", Screens.flash(store))
        // The shadow content resolver records each insert. The last one must go to external images
        // with the store id as display name.
        val row = shadowOf(store.contentResolver).insertStatements.last()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.uri)
        assertEquals(listOf(id, "image/jpeg"), listOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE).map { row.contentValues.getAsString(it) })
        val picture = sheet.currentUri!!
        // The kept URI is a row under the external images URI.
        assertTrue(picture.toString().startsWith("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/"))

        // The print button shares the saved picture through ACTION_SEND with its URI as the
        // stream.
        sheet.findViewById<View>(R.id.bottom_sheet_qrcode_button_print).performClick()
        val share = shadowOf(store).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_SEND, "image/png"), listOf(share.action, share.type))
        assertEquals(picture, share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        // Back closes the sheet and leaves the activity open.
        store.onBackPressed()
        assertFalse(sheet.isShown)
        assertFalse(store.isFinishing)

        // a gallery that takes no picture: nothing is kept, and the sheet stays
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
            override fun getType(u: Uri): String? = null
            override fun insert(u: Uri, v: ContentValues?): Uri? = null
            override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
            override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        // Reopens the sheet and saves. With no URI from the provider, the sheet must stay open and
        // keep none.
        store.findViewById<View>(R.id.store_button_qr_code).performClick()
        store.bottomSheetQRCode!!.findViewById<View>(R.id.bottom_sheet_qrcode_button_folder).performClick()
        assertNull(store.bottomSheetQRCode!!.currentUri)
        assertTrue(store.bottomSheetQRCode!!.isShown)
    }

    /** StoreActivity's checks after the category, in their order: name, address, city, postal code, then the country (a customer without one). */
    @Test
    fun storeRefusesIncompleteStore() {
        Fixtures.merchant()
        // A customer without a country makes a new store start without one, so the country check
        // is reached last.
        customer().remove("country")
        customer().save()
        val home = Screens.home()
        Screens.account(home.get()).requireView().findViewById<View>(R.id.fragment_account_button_add_store).performClick()
        val screen = Screens.open(home.get(), StoreActivity::class.java)
        pickCategory(screen, "Lifestyle")
        val store = screen.get()
        // Each round saves, expects the next message, then types "Kemang 8" into that field. The 0
        // entry marks the country, which cannot be typed and is chosen from the list below.
        for ((field, message) in listOf(
            R.id.store_edit_text_name to "Name Missing\nPlease enter a name for this business.",
            R.id.store_edit_text_address to "Address Missing\nPlease enter a address for this business.",
            R.id.store_edit_text_city to "City Missing\nPlease enter the city where the business is located.",
            R.id.store_edit_text_postal_code to "Postal Code Missing\nPlease enter the postal code where the business is located.",
            0 to "Country Missing\nPlease choose a country for this business.")) {
            store.findViewById<View>(R.id.store_button_save).performClick()
            assertEquals(message, Screens.flash(store))
            if (field != 0) store.type(field to "Kemang 8")
        }
        assertFalse(store.isFinishing)
        // None of the refused saves reached the backend, so the current store still has no object
        // id.
        assertNull(AppCore.currentStore!!.objectId)

        // the country button opens the country list; the one tapped lets the store be saved
        store.findViewById<View>(R.id.store_button_country).performClick()
        screen.pause()
        // store is the same activity as screen.get(), opened earlier in this test.
        val countries = Screens.open(store, CountrySelectionActivity::class.java).get()
        val list = countries.findViewById<RecyclerView>(R.id.country_selection_recycler_view)
        // Taps the row whose country code is ID, found by its index in the adapter's items.
        Screens.tapRow(list, (list.adapter as CountriesListingAdapter).items.indexOfFirst { it.code == "ID" }, R.id.item_offer_description_button)
        assertTrue(countries.isFinishing)
        Screens.resume(screen)
        // country is a pointer, so it is fetched before its code is read.
        assertEquals("ID", store.save().country!!.fetchIfNeeded<Country>().code)
    }
}
