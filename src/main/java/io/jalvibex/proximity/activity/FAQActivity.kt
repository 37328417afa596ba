/*
 * Shows the FAQ entries from AppCore.listFaqs that are flagged both isAppMerchant and isOnline.
 * The RecyclerView gets an empty adapter in onCreate. prepareFAQs refills it on every resume by
 * filtering the shared list and toggles the no-FAQ label. Tapping an item stores its title and
 * translated HTML in AppCore's current-content fields, then opens ConfigDetailActivity.
 */
package io.jalvibex.proximity.activity

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.jalvibex.proximity.R
import io.jalvibex.proximity.adapter.FAQListingAdapter
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.FAQ
import io.jalvibex.proximity.utils.NavigationManager

class FAQActivity : SuperActivity(), FAQListingAdapter.OnItemFAQClickListener {
    val TAG = "FAQActivity"
    private lateinit var textTitleNavBar: TextView
    private lateinit var textNoFAQ: TextView
    private lateinit var recyclerView: RecyclerView
    var adapter: FAQListingAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faq)
        addBackNavigationButton(null)
        textTitleNavBar = findViewById(R.id.nav_top_bar_text_title)
        recyclerView = findViewById(R.id.faq_recycler_view)
        textNoFAQ = findViewById(R.id.faq_text_no_faq)
        // This literal title shows when no translation API is set. Otherwise setupMultiLanguage
        // replaces it.
        textTitleNavBar.setText("FAQs")
        setupRecyclerView()
        setupMultiLanguage()
    }

    fun setupMultiLanguage(){
        if (AppCore.translationAPI != null) {
            AppCore.translationAPI!!.translateTextView(textTitleNavBar, getString(R.string.title_text_faqs))
        }
    }

    override fun onPostResume() {
        super.onPostResume()
        prepareFAQs()
    }

    fun setupRecyclerView(){
        Log.d(TAG, "setupRecyclerView()")
        // The adapter starts empty and receives this activity as its item-click listener.
        adapter = FAQListingAdapter(this, ArrayList(),this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    fun refreshRecyclerView(faqs: List<FAQ>){
        Log.d(TAG, "refreshRecyclerView()")
        // An empty list is not passed on, so in that case the adapter keeps whatever rows it held
        // before.
        if (adapter != null && faqs.isNotEmpty()) {
            Log.d(TAG, "refreshRecyclerView() :: update adapter")
            adapter!!.updateListFAQs(faqs)
        }
    }

    fun prepareFAQs(){
        Log.d(TAG, "prepareFAQs()")
        val faqs = AppCore.listFaqs
        // textNoFAQ shows when no FAQ is loaded, or none is both merchant-facing and online.
        if (faqs != null && faqs.isNotEmpty()) {
            Log.d(TAG, "prepareFAQs() :: faqs = " + faqs.size)
            val list = ArrayList <FAQ>()
            for (faq in faqs) {
                // For example, three loaded FAQs with one offline give two rows, and the label is
                // hidden.
                if (faq.isAppMerchant && faq.isOnline) {
                    list.add(faq)
                }
            }
            refreshRecyclerView(list)
            textNoFAQ.setVisibility(if (list.isEmpty()) View.VISIBLE else View.GONE)
        }
        else {
            Log.d(TAG, "prepareFAQs() :: NO FAQS")
            textNoFAQ.setVisibility(View.VISIBLE)
        }
    }

    override fun OnItemFAQClicked(faq: FAQ) {
        AppCore.currentContentTitle = faq.title
        // With no translation API, currentContent becomes null. The fields are set before the
        // launch.
        AppCore.currentContent = AppCore.translationAPI?.getTranslationHTML(faq.translateHTML, "no content")
        NavigationManager().launchActivity(this, ConfigDetailActivity::class.java)
    }

}
