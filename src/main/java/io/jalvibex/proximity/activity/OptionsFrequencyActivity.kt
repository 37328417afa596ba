/*
 * Shows a fixed list of four frequency choices in a vertical RecyclerView, and when one is tapped
 * it stores that value on AppCore's current campaign and leaves the screen. onCreate fills the
 * list first, then setupRecyclerView builds the adapter from it, with the activity itself passed
 * in as the click listener. Last, the title is translated when a translation API is set.
 */
package io.jalvibex.proximity.activity

import android.os.Bundle
import android.util.Log
import android.widget.TextView
import io.jalvibex.proximity.R
import io.jalvibex.proximity.adapter.FrequencyListingAdapter
import io.jalvibex.proximity.core.AppCore

class OptionsFrequencyActivity : SuperActivity(), FrequencyListingAdapter.OnItemFrequencyClickListener {

    private lateinit var recyclerView: androidx.recyclerview.widget.RecyclerView
    val TAG: String = "OFrequencyActivity"

    var adapter: FrequencyListingAdapter? = null
    var listFrequencies: MutableList<String> = arrayListOf()

    private lateinit var textTitle: TextView

    /**
     * If AppCore.currentCampaign is null the choice is dropped, but the screen still closes.
     */
    override fun OnItemFrequencyClicked(frequency: String) {
        AppCore.currentCampaign?.setFrequency(frequency)
        onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_options_frequency)

        // The list has to be filled before setupRecyclerView runs, because the adapter is built
        // with this same list.
        listFrequencies.add("once")
        listFrequencies.add("weekly")
        listFrequencies.add("twice")
        listFrequencies.add("monthly")

        // Views
        textTitle = findViewById(R.id.options_frequency_text_title)
        recyclerView = findViewById(R.id.options_frequency_recycler_view)
        // Recycle view
        setupRecyclerView()

        setupMultiLanguage()
    }

    override fun onPostResume() {
        super.onPostResume()

    }

    fun setupMultiLanguage() {
        if (AppCore.translationAPI != null) {
            AppCore.translationAPI?.translateTextView(textTitle, getString(R.string.title_text_frequency))
        }
    }

    fun setupRecyclerView() {
        Log.d(TAG, "setupRecyclerView()")
        adapter = FrequencyListingAdapter(this, listFrequencies, this)
        recyclerView.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    fun refreshRecyclerView(frequencies: List<String>) {
        Log.d(TAG, "refreshRecyclerView()")
        // An empty list is ignored, so the adapter keeps the items it already shows rather than
        // being cleared.
        if (adapter != null && frequencies.isNotEmpty()) {
            // Update adapter listing
            Log.d(TAG, "refreshRecyclerView() :: update adapter")
            adapter?.updateListFrequencies(frequencies)
        }
    }
}
