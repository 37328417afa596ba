/*
 * Lets the user pick an address for the current store by typing into a search field and choosing
 * from place predictions. Each text change sends an autocomplete request through
 * AppCore.placesClient, and non-empty results fill SearchListingAdapter. A tapped prediction comes
 * back through OnItemSearchClicked, which fetches the place's full details. loadPlaceDetails
 * copies the name, address, components and coordinates into a fresh Address and moves the map
 * camera once getMapAsync has delivered the map. The save button then writes that Address, and its
 * location when present, onto AppCore.currentStore and leaves the screen.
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
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.AddressComponent
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.model.RectangularBounds
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.parse.ParseGeoPoint
import io.jalvibex.proximity.R
import io.jalvibex.proximity.adapter.SearchListingAdapter
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.Address
import io.jalvibex.proximity.utils.NavigationManager
import io.jalvibex.proximity.utils.PermissionManager

/**
 * Serves as its own map-ready callback and as the prediction click listener that setupRecyclerView
 * hands to SearchListingAdapter.
 */
class AddressSelectionActivity : SuperActivity() , OnMapReadyCallback , SearchListingAdapter.OnPredictionsClickListener{

    // View
    private lateinit var textTitle: TextView
    private lateinit var editTextSearch: EditText
    private lateinit var recyclerView: RecyclerView
    /**
     * Assigned only in onMapReady, which runs after the asynchronous map load, so reading it
     * earlier throws; loadPlaceDetails checks isInitialized first.
     */
    private lateinit var mMap: GoogleMap
    private lateinit var textFullAddress: TextView
    private lateinit var buttonSaveAddress: Button

    // Delegate
    var textWatcher : TextWatcher? = null

    // RecyclerView adapter
    var adapter: SearchListingAdapter? = null

    // Address
    var currentAddress : Address? = null

    private val TAG = "AddressSelectActivity"

    /**
     * Views are looked up before the watcher and click listener are attached and before
     * setupMultiLanguage runs, because those read the lateinit view fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address_selection)

        this.addBackNavigationButton(null)

        // currentAddress is never null after this line, which is what the !! uses in
        // loadPlaceDetails rely on. A picked place fills a new Address, so the store's own one
        // changes only when the user saves.
        this.currentAddress = AppCore.currentStore?.address ?: Address()

        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        this.textTitle = findViewById(R.id.address_selection_text_title)
        this.editTextSearch = findViewById(R.id.address_selection_edit_text_search)
        this.recyclerView = findViewById(R.id.address_selection_recycler_view_search)
        this.buttonSaveAddress = findViewById(R.id.address_selection_button_save)
        this.textFullAddress = findViewById(R.id.address_selection_text_full_address)

        // The map comes back later through onMapReady; until then mMap stays uninitialized.
        mapFragment.getMapAsync(this)

        this.textWatcher = object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Runs after every edit, including edits made by setText. Each keystroke therefore
            // starts a new prediction request, which is why loadPlaceDetails detaches this watcher
            // while it fills the field.
            override fun afterTextChanged(s: Editable?) {
                searchPlace(editTextSearch.text.toString())
            }
        }

        this.editTextSearch.addTextChangedListener(textWatcher)

        this.buttonSaveAddress.setOnClickListener(OnButtonSaveAddressClickListener())

        PermissionManager.askAccessToFineLocation(this, 3423)

        // Utils
        this.setupRecyclerView()
        this.setupMultiLanguage()
    }

    // On Save Address Button Click Listener

    inner class OnButtonSaveAddressClickListener() : View.OnClickListener{
        /**
         * With no current store nothing is written, but the screen still closes. The store's
         * address is replaced by whatever currentAddress holds. Its location is replaced only when
         * the chosen place had coordinates, so picking a place without LatLng keeps the store's
         * previous location.
         */
        override fun onClick(p0: View?) {
            AppCore.currentStore?.let{

                it.address = currentAddress

                if(currentAddress != null && currentAddress?.location != null){
                    it.location = currentAddress?.location
                }

            }
            onBackPressed()
        }

    }

    // Text

    fun setupMultiLanguage(){

        // Without a translation API the three views keep the text from the layout.
        AppCore.translationAPI?.let{

            it.translateTextView(this.textTitle , this.getString(R.string.title_text_address_select))

            it.translateButton(this.buttonSaveAddress , this.getString(R.string.address_button_save))

            it.translateEditTextHint(this.editTextSearch , this.getString(R.string.address_hint_adress))

        }
    }

    // Map

    override fun onMapReady(googleMap: GoogleMap) {

        mMap = googleMap

    }

    fun goToPosition(){
        // Fails if the map is not ready yet
        mMap
    }

    // Places

    fun searchPlace(query: String){

        // An empty query, for example after the field is cleared, skips the request and hides the
        // list straight away.
        if(query.isNotEmpty()){

            // Token request for place search
            val token = AutocompleteSessionToken.newInstance()

            // Create a RectangularBounds object.
            val bounds = RectangularBounds.newInstance(
                    LatLng(-33.880490, 151.184363),
                    LatLng(-33.858754, 151.229596))

            // Create request
            val request = FindAutocompletePredictionsRequest.builder()
                    .setSessionToken(token)
                    .setQuery(query)
                    .build()

            // Request search
            AppCore.placesClient!!.let {

                // Results arrive asynchronously. A non-empty list shows the RecyclerView and hands
                // the predictions to the adapter; an empty or null list hides it.
                it.findAutocompletePredictions(request).addOnSuccessListener { response ->

                    // Results
                    for (prediction in response.autocompletePredictions) {
                        Log.i(TAG, prediction.placeId)
                        Log.i(TAG, "Primary text = " + prediction.getPrimaryText(null))
                        Log.i(TAG, "Secondary text = " + prediction.getSecondaryText(null))
                        Log.i(TAG, "Full text = " + prediction.getFullText(null))
                        Log.i(TAG, "Distance = " + prediction.distanceMeters)
                    }

                    response.autocompletePredictions?.let {

                        if (!it.isNullOrEmpty()) {

                            this.recyclerView.visibility = View.VISIBLE
                            this.refreshRecyclerView(it)

                        } else {
                            this.recyclerView.visibility = View.GONE
                            this.refreshRecyclerView(ArrayList())
                        }

                    } ?: kotlin.run {
                        this.recyclerView.visibility = View.GONE
                        this.refreshRecyclerView(ArrayList())
                    }

                }.addOnFailureListener { e: Exception ->
                    this.recyclerView.visibility = View.GONE
                    // Only an ApiException also passes an empty list to refreshRecyclerView; any
                    // other failure just hides the list.
                    if (e is ApiException) {
                        Log.e(TAG, "No predictions: error (" + e.statusCode + ")  =  " + e.localizedMessage)
                        this.refreshRecyclerView(ArrayList())
                    }
                }

            }

        }else{

            this.recyclerView.visibility = View.GONE
            this.refreshRecyclerView(ArrayList())

        }

    }

    /**
     * The loading screen shown here is hidden in both the success and the failure listener. The
     * requested fields limit what loadPlaceDetails can read: ADDRESS, NAME, ADDRESS_COMPONENTS and
     * LAT_LNG are the ones it copies into the Address.
     */
    fun findPlaceDetails(placeId : String){

        this.showLoadingScreen()

        val placeFields = listOf<Place.Field>(Place.Field.ID , Place.Field.NAME , Place.Field.ADDRESS , Place.Field.LAT_LNG , Place.Field.WEBSITE_URI , Place.Field.PHONE_NUMBER , Place.Field.ADDRESS_COMPONENTS)

        val request = FetchPlaceRequest.newInstance(placeId , placeFields)

        // Request search
        AppCore.placesClient!!.let {

            it.fetchPlace(request).addOnSuccessListener { response ->
                this.hideLoadingScreen()
                response.place.let{

                    Log.i(TAG , "Place found: " + it.name)
                    loadPlaceDetails(it)

                }
            }.addOnFailureListener { e: Exception ->
                this.hideLoadingScreen()
                if(e is ApiException){
                    Log.e(TAG , "Place not found: " + e.localizedMessage)
                    NavigationManager().showError(this , "Error" , e.localizedMessage!!)

                }
            }

        }

    }

    /**
     * Starts from a new Address, so values from an earlier pick never carry over to this one.
     */
    fun loadPlaceDetails(place : Place){
        Log.d(TAG , "loadPlaceDetails()")
        this.currentAddress = Address()
        // Without detaching the watcher, the setText calls below would fire afterTextChanged and
        // start a new search that shows predictions again over the chosen place.
        this.editTextSearch.removeTextChangedListener(textWatcher)
        this.recyclerView.visibility = View.GONE
        this.refreshRecyclerView(ArrayList())

        place.address?.let{
            Log.d(TAG , "loadPlaceDetails() :: address = place.address!!")
            this.editTextSearch.setText(it)
            this.textFullAddress.text = it
            this.currentAddress!!.fullAddress = it
        }

        // This runs after the address block, so when both are present the search field ends up
        // showing the name, while textFullAddress keeps the full address.
        place.getName()?.let{

            this.currentAddress!!.name = it
            this.editTextSearch.setText(it)

        }

        place.addressComponents?.let {

            it.asList().let {

                if(it.isNullOrEmpty() == false) {

                    // Fields whose component type is absent from this place stay empty.
                    for(addressComponent : AddressComponent? in it){

                        Log.d(TAG , "addressComponent name = " + addressComponent?.name + " / type = " + addressComponent?.types.toString())

                        if(addressComponent == null){

                            continue

                        }else if(addressComponent.types.isNullOrEmpty()){

                            continue

                        }else if(addressComponent.types.contains("country") == true){
                            // codeCountry is set only when shortName is non-empty; otherwise it
                            // keeps the new Address's default.
                            this.currentAddress!!.country = addressComponent.name

                            if(addressComponent.shortName.isNullOrEmpty() == false){
                                this.currentAddress!!.codeCountry = addressComponent.shortName!!
                            }

                        }else if(addressComponent.types.contains("postal_code") == true){
                            this.currentAddress!!.postalCode = addressComponent.name
                        }else if(addressComponent.types.contains("administrative_area_level_1") == true){
                            this.currentAddress!!.state = addressComponent.name
                        }else if(addressComponent.types.contains("locality") == true){
                            this.currentAddress!!.city = addressComponent.name

                            // A non-empty shortName overrides the long name. For example, name
                            // "Ciudad Autónoma de Buenos Aires" with shortName "CABA" stores city
                            // = "CABA".
                            if (addressComponent.shortName.isNullOrEmpty()==false){
                                this.currentAddress!!.city = addressComponent.shortName!!
                            }
                        }else if(addressComponent.types.contains("route") == true){
                            this.currentAddress!!.street = addressComponent.name
                        }else if(addressComponent.types.contains("street_number") == true){
                            this.currentAddress!!.number = addressComponent.name
                        }else if(addressComponent.types.contains("floor") == true){
                            this.currentAddress!!.floor = addressComponent.name
                        }

                    }

                }

            }

        }

        place.latLng?.let {

            Log.d(TAG , "loadPlaceDetails() :: lat = " + it.latitude + " / lng = " + it.longitude)
            // mMap is lateinit and only set in onMapReady: a place loaded before the map is ready
            // moves no camera.
            if (this::mMap.isInitialized) this.mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(it , 19f))

            // This ParseGeoPoint is what the save button copies onto the store's location.
            this.currentAddress!!.location = ParseGeoPoint(it.latitude , it.longitude)

        }

        // Reattached only after every setText above, so the next change the user makes triggers a
        // search again.
        this.editTextSearch.addTextChangedListener(textWatcher)
    }


    // Recycler View


    fun setupRecyclerView(){
        Log.d(TAG , "setupRecyclerView()")
        // The adapter starts with an empty list and receives the activity as its click listener,
        // which is how OnItemSearchClicked gets called.
        this.adapter = SearchListingAdapter(this , mutableListOf() , this)
        this.recyclerView.layoutManager = LinearLayoutManager(this)
        this.recyclerView.adapter = adapter
    }

    fun refreshRecyclerView(predictions : List<AutocompletePrediction>){

        Log.d(TAG , "refreshRecyclerView()")
        // Only a non-empty list reaches the adapter; an empty one leaves the rows it already has.
        // Callers hide those rows by setting the view to GONE.
        if(this.adapter != null && predictions.isNotEmpty()){
            Log.d(TAG , "refreshRecyclerView() :: update adapter")
            this.adapter!!.updateListPredictions(predictions)
        }

    }

    /**
     * A tapped row moves on to the details fetch by the prediction's placeId; the list itself is
     * cleared later in loadPlaceDetails.
     */
    override fun OnItemSearchClicked(prediction: AutocompletePrediction) {

        this.findPlaceDetails(prediction.placeId)

    }

}
