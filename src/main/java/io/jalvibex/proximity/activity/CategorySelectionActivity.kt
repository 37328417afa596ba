/*
 * Lets the user pick a category, stores the choice in AppCore, and then closes the screen. The
 * destination is fixed in onCreate from AppCore.isCategoryToPublish. When that flag is set the
 * pick goes to categoryPublishSelected, otherwise it becomes the current store's categorie. The
 * list starts empty and is filled in onPostResume from AppCore.listCategories.
 */
package io.jalvibex.proximity.activity

import android.os.Bundle
import android.util.Log
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.jalvibex.proximity.R
import io.jalvibex.proximity.adapter.CategoriesListingAdapter
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.Category

class CategorySelectionActivity : SuperActivity(),
    CategoriesListingAdapter.OnItemCategoryClickListener {

    // Widgets
    private lateinit var textTitle : TextView
    private lateinit var recyclerView : RecyclerView
    var adapter : CategoriesListingAdapter? = null

    // data
    val TAG: String = "CategorySelectActivity"
    /**
     * Starts empty and is only used to build the initial adapter, so the screen first shows no
     * rows.
     */
    var listCategories : List<Category> = ArrayList()
    var isCategoryToPublish = false


    // -----------------------
    // Methods Overrides
    // -----------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category_selection)

        addBackNavigationButton(null)

        // The flag is copied and then reset at once, so it affects only the next opening of this
        // screen. A caller must set it before each launch that should use publish mode.
        isCategoryToPublish = AppCore.isCategoryToPublish
        AppCore.isCategoryToPublish = false

        textTitle = findViewById(R.id.category_selection_text_title)
        recyclerView = findViewById(R.id.category_selection_recycler_view)
        setupRecyclerView()
        setupMultiLanguage()
    }

    override fun onPostResume() {
        super.onPostResume()
        // A null list, or an empty one that refreshRecyclerView drops, leaves the rows as they
        // are.
        val categoriesList = AppCore.listCategories
        if (categoriesList != null) {
            refreshRecyclerView(categoriesList)
        }
    }

    // -----------------------
    // Setup Methods
    // -----------------------

    fun setupMultiLanguage() {
        AppCore.translationAPI?.let {
            val titleText = getString(R.string.title_text_category_select)
            it.translateTextView(textTitle, titleText)
        }
    }

    fun setupRecyclerView() {
        Log.d(TAG, "setupRecyclerView()")

        adapter = CategoriesListingAdapter(this, listCategories.toMutableList(), this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    fun refreshRecyclerView(categories : List<Category>) {
        Log.d(TAG, "refreshRecyclerView()")

        // Empty input is ignored, so the shown rows are never cleared here.
        if (adapter != null && categories.isNotEmpty()) {
            Log.d(TAG, "refreshRecyclerView() :: update adapter")
            adapter!!.updateListCategories(categories.toMutableList())
        }
    }

    // -----------------------
    // Interfaces Implementation
    // -----------------------

    // OnItemCategoryClickListener
    override fun OnItemCategoryClicked(category : Category) {
        if (isCategoryToPublish) {
            AppCore.categoryPublishSelected = category
        } else {
            // With no current store the pick is dropped, but the screen still closes below.
            AppCore.currentStore?.let {
                // affect category to Store
                it.categorie = category
            }
        }

        // Closes after every tap, whichever destination received the category.
        onBackPressed()
    }
}
