/*
 * Shows the user's saved payment cards in a list and lets them pick one or open the add-card
 * screen. Cards and the current selection live in shared AppCore state rather than in the
 * activity: onCreate builds an empty adapter, and onPostResume copies AppCore.listUserCards into
 * it and re-marks AppCore.currentSelectedCard, so coming back from the add-card screen refreshes
 * the list. A tap on a card writes it back to AppCore and highlights it in the adapter.
 */
package io.jalvibex.proximity.activity

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.jalvibex.proximity.R
import io.jalvibex.proximity.adapter.CardsListingAdapter
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.Card
import io.jalvibex.proximity.utils.NavigationManager

class AddCardsActivity : SuperActivity(), CardsListingAdapter.OnItemCardClickListener {

    private val TAG = "PaymentActivity"
    private lateinit var buttonAddCard : Button
    private lateinit var textTitleNavBar: TextView
    private lateinit var recyclerView: RecyclerView
    private var adapter: CardsListingAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_cards)
        addBackNavigationButton(null)
        textTitleNavBar = findViewById( R.id.nav_top_bar_text_title)
        buttonAddCard = findViewById(R.id.add_cards_button_new)
        recyclerView = findViewById(R.id.add_cards_recycler_view)
        setupRecyclerView()
        buttonAddCard.setOnClickListener(OnButtonAddCardClickListener())
        // This fixed title is set first so that setupMultiLanguage can overwrite it when
        // AppCore.translationAPI is present; without a translator it stays as the shown text.
        textTitleNavBar.text = "Payment Methods"
        setupMultiLanguage()
    }

    override fun onPostResume() {
        super.onPostResume()
       // A null or empty card list leaves the adapter as it was, so cards shown earlier stay
       // visible.
       if (AppCore.listUserCards != null && AppCore.listUserCards!!.isNotEmpty()){
           refreshRecyclerView(AppCore.listUserCards!!)
       }

        AppCore.currentSelectedCard?.let {
            adapter?.updateSelectedCard(
                it
          )
        }
    }

    fun setupMultiLanguage(){
        val translationAPI = AppCore.translationAPI
        translationAPI?.translateTextView(textTitleNavBar, getString(R.string.title_text_mypayments))
        translationAPI?.translateButton(buttonAddCard, getString(R.string.my_payments_button_add_new))
    }

    fun setupRecyclerView(){
        Log.d(TAG, "setupRecyclerView()")
        // Starts with an empty list; cards arrive only in onPostResume.
        adapter = CardsListingAdapter(this, ArrayList(), this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    fun refreshRecyclerView(cards : List<Card>){
        Log.d(TAG, "refreshRecyclerView()")
        if (adapter != null && cards.isNotEmpty()){
            Log.d(TAG, "refreshRecyclerView() :: update adapter")
            adapter!!.updateListCards(cards.toMutableList())
        }
    }

    fun launchAddCardActivity(){
        NavigationManager().launchActivity(this, AddNewCardActivity::class.java)
    }

    inner class OnButtonAddCardClickListener : View.OnClickListener{
        override fun onClick(v: View?) {
            launchAddCardActivity()
        }
    }

    override fun OnItemCardClicked(card: Card) {
        // Stored in AppCore so onPostResume can restore the highlight after the activity comes
        // back to the foreground.
        AppCore.currentSelectedCard = card
        adapter?.updateSelectedCard(card)
    }
}
