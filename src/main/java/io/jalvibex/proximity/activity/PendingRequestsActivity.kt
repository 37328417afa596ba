/*
 * Shows the current customer's pending campaign redemption requests in a list and opens a web page
 * for the one tapped. onCreate attaches an adapter with an empty list. Each onPostResume fetches
 * the requests again through ParseAPI and hands the result to refreshRecyclerView. Taps come back
 * through the adapter's click listener, which builds a page URL from the item's objectId and opens
 * it in another app.
 */
package io.jalvibex.proximity.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.jalvibex.proximity.R
import io.jalvibex.proximity.adapter.PendingRequestAdapter
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.CampaignRedeemed
import io.jalvibex.proximity.webservices.ParseAPI

class PendingRequestsActivity : SuperActivity(), PendingRequestAdapter.OnPendingRequestClickListener {
    val TAG: String = "PendingRequestsActivity"


    private lateinit var recyclerView: RecyclerView

    var adapter: PendingRequestAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pending_requests)

        addBackNavigationButton(null)
        recyclerView = findViewById(R.id.pending_request_recycler_view)

        setupRecyclerView()
    }

    override fun onPostResume() {
        super.onPostResume()

        // Fetching on every resume, not just on creation, reloads the list when the user comes
        // back from the opened page.
        retrieveCampaignsRequestPending()
    }

    fun retrieveCampaignsRequestPending() {
        Log.d(TAG, "retrieveCampaignsRequestPending()")
        // With no current customer nothing is fetched, and the list keeps whatever it showed
        // before.
        if (AppCore.currentCustomer != null) {
            // The callback's first argument is ignored, so a failed fetch is handled only through
            // whatever list comes back.
            ParseAPI.getCampaignRequestPending(AppCore.currentCustomer!!) { _, campaignsRequestPending ->
                refreshRecyclerView(campaignsRequestPending)
            }
        }
    }

    fun setupRecyclerView() {
        Log.d(TAG, "setupRecyclerView()")

        // The adapter starts empty so the RecyclerView has an adapter before any data arrives.
        adapter = PendingRequestAdapter(this, ArrayList<CampaignRedeemed>(), this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    fun refreshRecyclerView(pendingRequests: List<CampaignRedeemed>?) {
        Log.d(TAG, "refreshRecyclerView()")
        if (adapter != null) {
            Log.d(TAG, "refreshRecyclerView() :: update adapter")
            // A null or empty result is replaced by an empty list, which clears rows left over
            // from an earlier fetch.
            if (!pendingRequests.isNullOrEmpty())
                adapter!!.updateListPendingRequests(pendingRequests)
            else
                adapter!!.updateListPendingRequests(ArrayList<CampaignRedeemed>())
        }
    }

    override fun OnCampaignRedeemedClicked(campaignRedeemed: CampaignRedeemed) {
        // The objectId replaces the placeholder. For example, "abc12" gives
        // ".../shop/redeemed/abc12/display-requested".
        val url = "https://app.vendor.example/shop/redeemed/{CAMPAIGNREDEEMED.ID}/display-requested".replace("{CAMPAIGNREDEEMED.ID}", campaignRedeemed.objectId)
        openLink(url)
    }

    fun openLink(webLink: String?) {
        Log.d(TAG, "openLink()")
        if (!webLink.isNullOrEmpty()) {
            val formattedLink = if (!webLink.startsWith("http://") && !webLink.startsWith("https://")) "https://$webLink" else webLink
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(formattedLink))
            startActivity(intent)
        }
    }
}
