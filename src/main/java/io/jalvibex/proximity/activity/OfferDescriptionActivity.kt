/*
 * Lets the user choose a predefined offer description or type a custom one for the current
 * campaign. onCreate binds the views, installs an empty adapter, translates the labels when
 * AppCore.translationAPI is set, and restores any saved manual description. Each onPostResume
 * fetches the offers for the customer's country, keeps those matching the campaign's in-store or
 * online channel, moves headline offers to the front and shows them. A row click and the confirm
 * button both go through addOffer, which stores either the offer or the typed text on the campaign
 * and in AppCore, clears the other one, and goes back. AppCore.currentCampaign is dereferenced
 * with !! here, so it must be set before this screen opens.
 */
package io.jalvibex.proximity.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.jalvibex.proximity.R
import io.jalvibex.proximity.adapter.OfferDescriptionListingAdapter
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.Offer
import io.jalvibex.proximity.webservices.ParseAPI

class OfferDescriptionActivity : SuperActivity(), OfferDescriptionListingAdapter.OnItemOfferDescriptionClickListener {
    val TAG = "ODActivity"
    var adapter : OfferDescriptionListingAdapter? = null
    private lateinit var recyclerView: RecyclerView

    private lateinit var textTitle: TextView
    private lateinit var editTextCustomOffer: EditText
    private lateinit var textPrefilled: TextView
    private lateinit var buttonConfirm: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offer_description)

        textTitle = findViewById(R.id.offer_description_text_title)
        recyclerView = findViewById(R.id.offer_description_recycler_view)
        editTextCustomOffer = findViewById(R.id.offer_description_edit_text_manually)
        textPrefilled = findViewById(R.id.offer_description_text_pre_filled)
        buttonConfirm = findViewById(R.id.offer_description_button_confirm)

        setupRecyclerView()
        setupMultiLanguage()

        // add listener on custom offer text
        editTextCustomOffer.addTextChangedListener(OnTextDescriptionChangedListener())

        // add listener on confirm button
        buttonConfirm.setOnClickListener(OnButtonConfirmClickListener())

        // The confirm button stays hidden until there is text; a saved manual description is put
        // back into the field and shown as confirmable.
        if (AppCore.currentCampaign!!.getDescriptionManual().isNullOrEmpty()) {
            buttonConfirm.visibility = View.GONE
        } else {
            editTextCustomOffer.setText(AppCore.currentCampaign!!.getDescriptionManual())
            buttonConfirm.visibility = View.VISIBLE
        }
    }

    override fun onPostResume() {
        super.onPostResume()

        fetchOffers()
    }

    /**
     * MULTILANGUAGE
     */
    fun setupMultiLanguage() {
        // Without a translation API, the labels keep the strings from the layout.
        if (AppCore.translationAPI != null) {
            AppCore.translationAPI!!.translateTextView(textTitle, getString(R.string.title_text_offer_select))
            AppCore.translationAPI!!.translateEditTextHint(editTextCustomOffer, getString(R.string.offer_description_edit_text_custom))
            AppCore.translationAPI!!.translateTextView(textPrefilled, getString(R.string.offer_description_text_info_custom))
        }
    }

    /**
     * RECYCLERVIEW
     */
    fun setupRecyclerView() {
        Log.d(TAG, "setupRecyclerView()")
        adapter = OfferDescriptionListingAdapter(this, ArrayList<Offer>(), this)

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    fun refreshRecyclerView(offers: List<Offer>) {
        Log.d(TAG, "refreshRecyclerView()")

        if (this.adapter != null && offers.isNotEmpty()) {
            // update adapter
            Log.d(TAG, "refreshRecyclerView() :: update adapter")

            var listOffers : MutableList<Offer> = mutableListOf()
            // An offer is kept only if it fits the campaign's channel: isCampaignInStore for
            // in-store campaigns, isCampaignOnline otherwise. Headline offers are inserted at
            // index 0, so later headlines end up ahead of earlier ones. For example, in-store
            // offers A (headline), B and C (headline) give [C, A, B].
            for (offer in offers) {
                // if offers are in store
                if (AppCore.currentCampaign!!.isInStore() && offer.isCampaignInStore) {
                    // A null isHeadline counts as not a headline.
                    if (offer.isHeadline != null && offer.isHeadline!!) {
                        listOffers.add(0, offer)
                    } else {
                        listOffers.add(offer)
                    }
                    // if offers are online
                } else if (!AppCore.currentCampaign!!.isInStore() && offer.isCampaignOnline) {
                    if (offer.isHeadline != null && offer.isHeadline!!) {
                        listOffers.add(0, offer)
                    } else {
                        listOffers.add(offer)
                    }
                }
            }

            // If no offer fits the channel, the unfiltered list is shown instead of an empty one.
            if (listOffers.size > 0) {
                adapter!!.updateListOffers(listOffers)
            } else {
                adapter!!.updateListOffers(offers)
            }
        }
    }
    /**
     * WEB SERVICES
     */
    fun fetchOffers() {
        Log.d(TAG, "fetchOffers()")

        // Without a customer country no request is sent and the list stays empty.
        if (AppCore.currentCustomer != null && AppCore.currentCustomer!!.country != null) {
            ParseAPI.getAllOffers(AppCore.currentCustomer!!.country!!) { isSuccess, offersListed ->
                Log.d(TAG, "fetchOffers() :: isSuccess = " + isSuccess)
                // check if offers received
                if (isSuccess) {
                    // A failed or empty fetch leaves the current list as it is.
                    if (!offersListed.isNullOrEmpty()) {
                        Log.d(TAG, "fetchOffers() :: number of offers = " + offersListed.size)

                        // refresh list
                        refreshRecyclerView(offersListed)
                    }
                }
            }
        }
    }

    /**
     * MANAGE OFFER
     */
    fun addOffer(offer: Offer?) {
        // A non-null offer comes from a row click; null comes from the confirm button and means
        // the typed text.
        if (offer != null) {
            // 1. set offer on current campaign
            if (AppCore.currentCampaign != null) {
                AppCore.currentCampaign!!.setDescription(offer)
                // An offer and manual text are kept exclusive: choosing an offer blanks the manual
                // text here, and the branch below clears the offer when text is typed.
                AppCore.currentCampaign!!.setDescriptionManual("")
            }

            // 2. store current offer
            AppCore.currentOfferDescription = offer
            AppCore.currentOfferDescriptionManual = null
        } else {
            var text  = editTextCustomOffer.text.toString().trim()
            // Whitespace-only input trims to empty, so nothing is stored, but the screen still
            // closes below.
            if (!text.isNullOrEmpty()) {
                // 1. set custom offer on current campaign
                if (AppCore.currentCampaign != null) {
                    AppCore.currentCampaign!!.setDescription(null)
                    AppCore.currentCampaign!!.setDescriptionManual(text)
                }

                // 2. store current custom offer
                AppCore.currentOfferDescription = null
                AppCore.currentOfferDescriptionManual = text
            }
        }

        // The screen closes in every case, including when nothing was stored.
        this.onBackPressed()
    }

    /**
     * ON DESCRIPTION CLICKED
     */
    override fun OnItemOfferDescriptionClicked(offer: Offer) {
        addOffer(offer)
    }

    /**
     * INNER CLASS - On custom offer text change listener
     */
    inner class OnTextDescriptionChangedListener : TextWatcher {

        override fun afterTextChanged(s: Editable?) {
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // The button is hidden only when the field is empty; whitespace alone still shows it,
            // even though addOffer trims that away.
            if (editTextCustomOffer.text == null || editTextCustomOffer.text.isNullOrEmpty()) {
                buttonConfirm.visibility = View.GONE
            } else {
                buttonConfirm.visibility = View.VISIBLE
            }
        }
    }

    inner class OnButtonConfirmClickListener : View.OnClickListener {

        override fun onClick(p0: View?) {
            // add custom offer to current
            addOffer(null)
        }
    }
}
