/*
 * Lists the current customer's stores so the user can pick some, and writes the picks back into
 * the current campaign held in AppCore. onCreate binds the views, starts with the confirm button
 * disabled and attaches an empty adapter. Every onPostResume fetches the customer's stores in the
 * background, loads them into the adapter and pre-checks the ones the campaign already holds. Both
 * that pre-check and each item click call checkSelectedStores to update the confirm button.
 * Confirming copies the adapter's selection into the campaign, sets its multi-store flag and goes
 * back, while adding a store clears AppCore.currentStore before opening StoreActivity.
 */
package io.jalvibex.proximity.activity

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.parse.FindCallback
import com.parse.ParseObject
import com.parse.ParseUser

import io.jalvibex.proximity.R
import io.jalvibex.proximity.adapter.StoresListingAdapter
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.Store
import io.jalvibex.proximity.utils.NavigationManager

import java.util.ArrayList

class StoresListingActivity: SuperActivity(), StoresListingAdapter.OnItemStoreListingClickListener {

    val TAG = "StoresListingActivity"

    private lateinit var textTitle: TextView
    private lateinit var buttonAddNewStore: Button
    private lateinit var buttonConfirmSelectedStores: Button
    private lateinit var recyclerView: RecyclerView

    var adapter: StoresListingAdapter ?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_stores_listing)

        this.textTitle = findViewById(R.id.stores_listing_text_title)
        this.buttonAddNewStore = findViewById(R.id.stores_listing_button_add_store)
        this.buttonConfirmSelectedStores = findViewById(R.id.stores_listing_button_confirm)
        this.recyclerView = findViewById(R.id.stores_listing_recycler_view)

        this.buttonAddNewStore.setOnClickListener(OnButtonAddNewStoreClickListener())
        this.buttonConfirmSelectedStores.setOnClickListener(OnButtonConfirmStoreSelectedClickListener())

        // These three settings match the disabled branch of checkSelectedStores, so the button
        // stays unusable until the adapter reports a selection.
        this.buttonConfirmSelectedStores.isEnabled = false
        this.buttonConfirmSelectedStores.isClickable = false
        this.buttonConfirmSelectedStores.alpha = 0.5f

        setupRecyclerView()
        setupMultiLanguage()
    }

    /**
     * The fetch runs on each resume rather than in onCreate, so the list is reloaded whenever this
     * screen returns to the foreground, for example after StoreActivity closes.
     */
    override fun onPostResume() {
        super<SuperActivity>.onPostResume()
        fetchStores()
    }

    // ============================
    // Initialization
    // ============================

    fun setupMultiLanguage() {
        // Without a translation API no translated text is applied to the title or the two buttons.
        if (AppCore.translationAPI != null) {
            AppCore.translationAPI!!.translateTextView(
                this.textTitle,
                getString(R.string.title_text_business_select)
            )
            AppCore.translationAPI!!.translateButton(
                this.buttonAddNewStore,
                getString(R.string.stores_listing_button_add)
            )
            AppCore.translationAPI!!.translateButton(
                this.buttonConfirmSelectedStores,
                getString(R.string.stores_listing_button_confirm)
            )
        }
    }

    /**
     * The counter i is the index in stores, the same list just handed to updateListStore, and it
     * is used as the adapter position. For example, with stores [A, B, C] and a campaign holding
     * C, only checkStoreSelection(2) is called. Matching uses ==, so it depends on Store equality.
     */
    fun setupStoresAlreadySelected(stores: List<Store>) {
        Log.d(TAG, "setupStoresAlreadySelected()")

        if (AppCore.currentCampaign != null) {
            if (AppCore.currentCampaign!!.stores.isNullOrEmpty().not()) {
                if (this.adapter != null) {
                    var i = 0
                    for (store in stores) {
                        for (storeSelected in AppCore.currentCampaign!!.stores!!) {
                            if (store == storeSelected) {
                                this.adapter!!.checkStoreSelection(i)
                            }
                        }
                        i++
                    }
                }
            }
        }

        // This runs even when there is no campaign or adapter, so the confirm button always
        // reflects the adapter's current selection.
        checkSelectedStores()
    }

    // ============================
    // Manage the recycler view
    // ============================

    fun setupRecyclerView() {
        Log.d(TAG, "setupRecyclerView()")

        // The adapter starts with an empty list and receives this activity as its item click
        // listener, which routes clicks to OnItemStoreClicked.
        this.adapter = StoresListingAdapter(this, ArrayList(), this)
        this.recyclerView.layoutManager = LinearLayoutManager(this)
        this.recyclerView.adapter = adapter
    }

    fun refreshRecyclerView(stores: List<Store>) {
        Log.d(TAG, "refreshRecyclerView()")

        // An empty result returns early, so the previous list and selection remain on screen
        // rather than being cleared.
        if (this.adapter != null && stores.isNotEmpty()) {
            Log.d(TAG, "refreshRecyclerView() :: update adapter")
            this.adapter!!.updateListStore(stores)
            setupStoresAlreadySelected(stores)
        }
    }

    // =============================
    // Manage Stores from Parse
    // =============================

    fun fetchStores() {
        Log.d(TAG, "fetchStores()")

        if (ParseUser.getCurrentUser() != null && AppCore.currentCustomer != null) {
            if (AppCore.currentCustomer!!.stores != null) {
                // Only the customer's own store references are fetched. The callback refreshes the
                // list on success and only logs on failure.
                ParseObject.fetchAllIfNeededInBackground<Store>(AppCore.currentCustomer!!.stores, FindCallback<Store> { objects, e ->
                    Log.d(TAG, "fetchStores() :: number of results = " + objects?.size)
                    if (e == null) {
                        refreshRecyclerView(objects)
                    } else {
                        Log.d(TAG, "fetchStores() :: error " + e.code + " = " + e.localizedMessage + " ")
                    }
                })
            }
        }
    }

    // =============================
    // Manage Navigation
    // =============================

    fun launchNewStoreActivity() {
        // The current store is cleared before launching, so no earlier store is carried into
        // StoreActivity through AppCore.
        AppCore.currentStore = null
        NavigationManager().launchActivity(this, StoreActivity::class.java)
    }

    // =============================
    // Manage Click
    // =============================

    fun checkSelectedStores() {
        if (this.adapter != null) {
            // A selection of at least one store enables the confirm button and restores full
            // opacity. The early return skips the disabling code below.
            if (this.adapter!!.getStoresSelected().size > 0) {
                this.buttonConfirmSelectedStores.isEnabled = true
                this.buttonConfirmSelectedStores.isClickable = true
                this.buttonConfirmSelectedStores.alpha = 1f
                return
            }
        }
        this.buttonConfirmSelectedStores.isEnabled = false
        this.buttonConfirmSelectedStores.isClickable = false
        this.buttonConfirmSelectedStores.alpha = 0.5f
    }

    /**
     * The store and position are only logged here. The button state is read from the adapter's
     * selection instead.
     */
    override fun OnItemStoreClicked(store: Store, position: Int) {
        Log.d(TAG, "OnItemStoreClicked() :: store at position " + position + " clicked -> " + store.name)
        checkSelectedStores()
    }

    // =============================
    // Listeners
    // =============================

    inner class OnButtonAddNewStoreClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            launchNewStoreActivity()
        }
    }

    inner class OnButtonConfirmStoreSelectedClickListener: View.OnClickListener {
        override fun onClick(v: View) {
            // Store the stores that have been selected after the click on this confirmation button
            if (this@StoresListingActivity.adapter != null && AppCore.currentCampaign != null) {
                // The adapter's selection replaces the campaign's store list outright. Without an
                // adapter or a campaign, nothing is stored.
                AppCore.currentCampaign!!.stores = this@StoresListingActivity.adapter!!.getStoresSelected()
            }
            // The flag is reset first so that a selection of one store, or none, clears an earlier
            // true value. Without a campaign there is nothing to flag.
            AppCore.currentCampaign?.setMultiStore(false)
            if (AppCore.currentCampaign?.stores.isNullOrEmpty().not()) {
                // The flag is set only for more than one store. Two selected stores give true,
                // while a single store leaves it false.
                if (AppCore.currentCampaign!!.stores!!.size > 1) AppCore.currentCampaign!!.setMultiStore(true)
            }
            // After saving, the activity goes back to the previous screen.
            onBackPressed()
        }
    }
}
