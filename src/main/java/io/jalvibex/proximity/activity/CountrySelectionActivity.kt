/*
 * Shows a list of countries and stores the tapped one in AppCore. The mode is read once from
 * AppCore.isCountriesToPublish in onCreate. In publish mode the list starts with a "WorldWide"
 * entry and the choice goes to AppCore.countryPublishSelected. Otherwise it goes to the current
 * store's country, or to AppCore.tempCountry when there is no store. The adapter starts on an
 * empty list and is refilled from AppCore.listCountries on each resume, and a tap closes the
 * screen.
 */
package io.jalvibex.proximity.activity

import android.os.Bundle
import android.util.Log
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.jalvibex.proximity.R
import io.jalvibex.proximity.adapter.CountriesListingAdapter
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.Country
import io.jalvibex.proximity.webservices.ParseTranslationAPI

class CountrySelectionActivity : SuperActivity(), CountriesListingAdapter.OnItemCountryClickListener {

    val TAG = "CountrySelectActivity"

    private lateinit var recyclerView: RecyclerView
    private lateinit var textTitle: TextView

    var isCountryToPublish : Boolean = false

    /**
     * This empty list is only the adapter's starting data, and later content arrives through
     * updateListCountries.
     */
    var listCountries: MutableList<Country> = ArrayList()

    var adapter: CountriesListingAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_country_selection)

        addBackNavigationButton(null)

        // The flag is reset right after reading, so the publish mode applies only to the screen
        // opened just after it was set.
        isCountryToPublish = AppCore.isCountriesToPublish
        AppCore.isCountriesToPublish = false

        textTitle = findViewById(R.id.country_selection_text_title)
        recyclerView = findViewById(R.id.country_selection_recycler_view)

        setupRecyclerView()
        setupMultiLanguage()
    }

    override fun onPostResume() {
        super.onPostResume()

        // This refills on every resume. When AppCore.listCountries is null the adapter keeps its
        // current rows.
        AppCore.listCountries?.let { refreshRecyclerView(it) }
    }

    fun setupMultiLanguage()
    {
        AppCore.translationAPI?.let { translationAPI: ParseTranslationAPI ->

            if (isCountryToPublish) {
                translationAPI.translateTextView(textTitle, getString(R.string.title_text_country_campaign))
            } else {
                translationAPI.translateTextView(textTitle, getString(R.string.title_text_country))
            }
        }
    }

    fun setupRecyclerView() {

        Log.d(TAG, "setupRecyclerView()")

        adapter = CountriesListingAdapter(this, listCountries, this)

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setAdapter(adapter)
    }

    fun refreshRecyclerView(countries: List<Country>) {

        Log.d(TAG, "refreshRecyclerView()")

        adapter?.let {

            // An empty list leaves the adapter's current rows in place instead of clearing them.
            if (countries.isNotEmpty()) {

                Log.d(TAG, "refreshRecyclerView() :: update adapter")

                if (isCountryToPublish) {

                    // In publish mode, three countries become four rows, with a synthetic first
                    // row whose id and code are "ALL".
                    val tempListCountry: MutableList<Country> = ArrayList()

                    val tempCountry: Country = Country()

                    tempCountry.id = "ALL"
                    tempCountry.name = "WorldWide"
                    tempCountry.code = "ALL"

                    tempListCountry.add(tempCountry)

                    tempListCountry.addAll(countries)

                    adapter!!.updateListCountries(tempListCountry)
                } else {
                    adapter!!.updateListCountries(countries.toMutableList())
                }
            }
        }
    }

    /**
     * The country is stored in one of three places depending on the mode and whether
     * AppCore.currentStore exists. The screen then closes through onBackPressed.
     */
    override fun OnItemCountryClicked(country: Country) {

        if (isCountryToPublish) {
            AppCore.countryPublishSelected = country
        } else {
            if (AppCore.currentStore != null) {
                AppCore.currentStore?.country = country
            } else {
                AppCore.tempCountry = country
            }
        }

        onBackPressed()
    }
}
