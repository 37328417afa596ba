/*
 * Shows follower-count options fetched through ParseAPI and lets the user pick one for the current
 * campaign. onCreate installs an empty adapter, and every onPostResume fetches again.
 * refreshRecyclerView keeps only the items whose format matches the campaign (story or feed) and
 * whose country matches the customer's country code, then hands them to the adapter. A click
 * writes the chosen value into AppCore.currentCampaign and closes the screen, so all state is
 * shared through AppCore rather than passed back.
 */
package io.jalvibex.proximity.activity

import android.os.Bundle
import android.util.Log
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.jalvibex.proximity.R
import io.jalvibex.proximity.adapter.NumberOfFollowersListingAdapter
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.Country
import io.jalvibex.proximity.model.Followers
import io.jalvibex.proximity.webservices.ParseAPI

class NumberFollowerActivity : SuperActivity(), NumberOfFollowersListingAdapter.OnItemFollowersClickListener {
    val TAG = "NBFollowActivity"
    var adapter : NumberOfFollowersListingAdapter? = null
    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_number_follower)

        recyclerView = findViewById(R.id.number_followers_recycler_view)

        setupRecyclerView()
        }

    override fun onPostResume() {
        super.onPostResume()

        // This runs on every resume, so coming back to this screen re-fetches and re-filters the
        // list.
        fetchNumberFollowers()
    }

    /**
     * RECYCLERVIEW
     */
    fun setupRecyclerView() {
        Log.d(TAG, "setupRecyclerView()")
        // The adapter starts with an empty list and -1 as its second argument; rows only appear
        // once refreshRecyclerView pushes data.
        adapter = NumberOfFollowersListingAdapter(this, -1, ArrayList<Followers>(), this)

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    fun refreshRecyclerView(followers: List<Followers>) {
        Log.d(TAG, "refreshRecyclerView()")

        // Empty input leaves the adapter's current list untouched.
        if (this.adapter != null && followers.isNotEmpty()) {
            // update adapter
            Log.d(TAG, "refreshRecyclerView() :: update adapter")

            var listFollowers = followers.toMutableList()
            var country: Country = Country()
            // This placeholder is used when the customer has no country. The filter compares
            // code, not this name.
            country.name = "unknown"
            // The format stays "feed" when there is no current campaign.
            var format : String = "feed"

            if (AppCore.currentCampaign != null) {
                format = if (AppCore.currentCampaign!!.isStory) {
                    "story"
                } else {
                    "feed"
                }
            }

            if (AppCore.currentCustomer != null) {
                if (AppCore.currentCustomer!!.country != null) {
                    country = AppCore.currentCustomer!!.country!!
                }
            }

            var listNBF : MutableList<Followers> = mutableListOf()

            // For example, with a story campaign and a customer country code "FR", an item with
            // format "Story" and country "fr" is kept, because both comparisons ignore case; an
            // item with format "feed" is dropped.
            for ((index, nb) in listFollowers.withIndex()) {
                Log.d(TAG, "refreshRecyclerView() :: item at index = " + index + " / format = " + nb.format + " / country = " + nb.country)
                // keep only items matching the campaign format and the customer country
                if (nb.format.equals(format, ignoreCase = true) && nb.country.equals(country.code, ignoreCase = true)) {
                    listNBF.add(nb)
                }
            }

            // The list is replaced even when nothing matched, so an empty filtered list clears the
            // rows on screen.
            adapter!!.updateListFollowers(listNBF)
        }
    }
    /**
     * WEB SERVICES
     */
    fun fetchNumberFollowers() {
        Log.d(TAG, "fetchNumberFollowers()")

        // A failed call or an empty result skips the refresh, so the previously shown list
        // remains.
        ParseAPI.getFollowersNumber() { isSuccess, followersListed ->
            Log.d(TAG, "fetchNumberFollowers() :: isSuccess = " + isSuccess)
            // check if number followers received
            if (isSuccess) {
                if (!followersListed.isNullOrEmpty()) {
                    Log.d(TAG, "fetchNumberFollowers() :: number of followers = " + followersListed.size)

                    // refresh list
                    refreshRecyclerView(followersListed)
                }
            }
        }
    }

    /**
     * ON NUMBER FOLLOWERS CLICKED
     */
    override fun OnItemNumberFollowersClicked(followers: Followers) {
        // set number of followers on current campaign
        if (AppCore.currentCampaign != null) {
            AppCore.currentCampaign!!.nbFollowers = followers.followers
        }

        // With no current campaign the click still closes the screen without storing anything; the
        // choice is never returned through an activity result.
        this.onBackPressed()
    }
}
