/*
 * Shows the current customer's ban entries in a list and lets each entry's banned flag be switched
 * from that list. onCreate builds the adapter from AppCore.currentBanList, or from an empty list
 * when that is null. After that, onPostResume asks ParseAPI for a fresh list on every resume and
 * hands it to the adapter. Switches come back from the adapter through onBanEntryStatusChanged,
 * which sets the flag on the entry and saves it in the background.
 */
package io.jalvibex.proximity.activity

import android.os.Bundle
import android.util.Log
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.parse.ParseUser

import io.jalvibex.proximity.R
import io.jalvibex.proximity.adapter.BanListAdapter
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.BanEntry
import io.jalvibex.proximity.webservices.ParseAPI

class BanListActivity : SuperActivity(),
    BanListAdapter.BanListInteractionListener {

    // widgets
    private lateinit var textTitleNavBar: TextView
    private lateinit var recyclerView: RecyclerView
    /**
     * Stays null until setupRecyclerView runs in onCreate, before any fetch can reach it.
     */
    private var adapter: BanListAdapter? = null

    // data
    val TAG: String = "BanListActivity"

    /*
    Methods Overrides
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ban_list)
        addBackNavigationButton(null)

        // associate widgets
        textTitleNavBar = findViewById(R.id.nav_top_bar_text_title)
        recyclerView = findViewById(R.id.ban_list_recycler_view)

        // Fixed fallback title; setupMultiLanguage may then replace it with the translated string.
        textTitleNavBar.text = "Ban List"

        setupRecyclerView()
        setupMultiLanguage()
    }

    override fun onPostResume() {
        super.onPostResume()
        // Runs on every resume, so the list reloads each time the user comes back to this screen.
        fetchBanList()
    }

    /*
    Setup Methods
     */

    fun setupMultiLanguage() {
        AppCore.translationAPI?.let {
            val titleText = getString(R.string.title_text_ban_list)
            it.translateTextView(textTitleNavBar, titleText)
        }
    }

    fun fetchBanList() {
        Log.d(TAG, "fetchBanList()")
        // Without a logged-in Parse user or a current customer the fetch is skipped, and the list
        // keeps what setupRecyclerView gave it.
        if (ParseUser.getCurrentUser()!=null && AppCore.currentCustomer != null) {

            ParseAPI.getCustomerBanList(AppCore.currentCustomer!!) { success, list ->
                if (success) {
                    // An empty result clears the entries shown. A failed request ends up as an
                    // empty list, which refreshRecyclerView ignores, so those entries stay.
                    if (list == null || list.isEmpty()) {
                        // Goes to the adapter directly because refreshRecyclerView would drop an
                        // empty list.
                        adapter?.updateBanList(ArrayList())
                    } else {
                        refreshRecyclerView(list)
                    }
                } else {
                    refreshRecyclerView(ArrayList())
                }
            }
        }
    }

    fun setupRecyclerView() {
        Log.d(TAG, "setupRecyclerView()")

        if (AppCore.currentBanList != null) {
            // Starts from the cached list so entries can appear before the network fetch returns.
            adapter = BanListAdapter(this, AppCore.currentBanList!!, this)
        } else {
            val list : MutableList<BanEntry> = ArrayList()
            adapter = BanListAdapter(this, list, this)
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    fun refreshRecyclerView(banList: List<BanEntry>) {
        Log.d(TAG, "refreshRecyclerView()")

        // Empty lists are ignored, so this can only replace content, never clear it. A list of
        // three entries replaces what is shown, while an empty one leaves it unchanged.
        if (adapter != null && banList.isNotEmpty()) {
            Log.d(TAG, "refreshRecyclerView() :: update adapter")
            adapter!!.updateBanList(banList.toMutableList())
        }
    }

    fun updateBanEntry(entry: BanEntry, isBanned: Boolean) {
        Log.d(TAG ,"updateBanEntry() :: influencer ${entry.influencer?.firstName} ${entry.influencer?.lastName}")
        // The flag is set on the object before the save, so the entry keeps the new value even if
        // the save fails. A failure is only logged and never reverted.
        entry.isBanned = isBanned
        entry.saveInBackground { e ->

            if (e != null) {
                Log.d(TAG, "updateBanEntry() :: influencer ${entry.influencer?.firstName} ${entry.influencer?.lastName}" +
                        " -> error (${e.code}) = ${e.localizedMessage}")
            } else {
                Log.d(TAG, "updateBanEntry() :: influencer ${entry.influencer?.firstName} ${entry.influencer?.lastName}" +
                        " -> SUCCESS")
            }
        }

    }

    // -----------------------
    // Interfaces Implementation
    // -----------------------

    // BanListAdapter.BanListInteractionListener

    override fun onBanEntryStatusChanged(entry: BanEntry, isBanned: Boolean) {
        // The adapter calls this when an entry's banned switch changes.
        updateBanEntry(entry, isBanned)
    }
}
