/*
 * Shows the signed-in customer's campaigns in one list with an in-store tab and an online tab, and
 * starts the screens that open or create a campaign. The flag isInStore controls both the visible
 * tab layout and which list updateData builds. updateData fetches the customer's campaign objects
 * in the background, turns each one that has a state and is not cancelled into a Campaign row
 * model, and passes the result to refreshRecyclerView, which shows either the list or an HTML
 * tutorial. Receivers registered in onCreate and removed in onDestroy reload the data when
 * customer infos arrive, and re-translate the labels and tutorial when translations load. Creating
 * a campaign goes through a two-choice dialog: the answer switches the tab, then opens the
 * creation screen with a fresh draft held in AppCore.
 */
package io.jalvibex.proximity.activity.fragments.campaigns

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.parse.FindCallback
import com.parse.ParseObject
import io.jalvibex.proximity.R
import io.jalvibex.proximity.activity.CampaignActivity
import io.jalvibex.proximity.activity.CampaignBasicInfosActivity
import io.jalvibex.proximity.adapter.CampaignsAdapter
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.dialog.CustomDoubleChoiceDialog
import io.jalvibex.proximity.model.Campaign
import io.jalvibex.proximity.model.CampaignOnLocation
import io.jalvibex.proximity.model.CampaignOnline
import io.jalvibex.proximity.model.Store
import io.jalvibex.proximity.utils.FixedWebView
import io.jalvibex.proximity.utils.NavigationManager

/**
 * Receives row taps from CampaignsAdapter and both button taps from the new-campaign dialog, so
 * the list and the dialog call back into this fragment instead of owning any navigation
 * themselves.
 */
class CampaignsFragment : Fragment(), CampaignsAdapter.OnCampaignClickListener, CustomDoubleChoiceDialog.OnDoubleChoiceCustomDialogInteractionListener{
    val TAG = "CampaignsFragment"

    /**
     * Opening HTML for the tutorial page. refreshWebViewContent builds the page as HEADER, a
     * space, the trimmed tutorial text, a space and FOOTER, so the translated text lands inside
     * the content div with this page style.
     */
    val HEADER = "<html><head><style>body{font-size:17px; margin:20px; background-color:#F7F8FA; color:#06214D; }</style><head><body><div id='content'>"
    /**
     * Closes the div, body and html that HEADER opens, so it must stay paired with HEADER.
     */
    val FOOTER = "</div></body></html>"

    //properties
    private lateinit var buttonInStoreActivated: Button
    private lateinit var buttonInStoreDeactivated: Button
    private lateinit var buttonOnlineActivated: Button
    private lateinit var buttonOnlineDeactivated: Button
    /**
     * The two tab layouts are exclusive: updateUI always makes exactly one of them visible,
     * according to isInStore.
     */
    private lateinit var layoutInStoreActivated: RelativeLayout
    private lateinit var layoutOnlineActivated: RelativeLayout
    private lateinit var buttonCreateCampaign: Button
    /**
     * Shown in place of the list when the current tab has no campaigns. Its page is the in-store
     * or online tutorial, depending on isInStore.
     */
    private lateinit var webViewTuto: FixedWebView
    private lateinit var textNoCampaigns: TextView
    private lateinit var recyclerView: RecyclerView
    /**
     * Built in setupRecyclerView each time the view is created. It stays null until then, which is
     * why refreshRecyclerView and setupMultiLanguage check it before use.
     */
    var adapter: CampaignsAdapter? = null
    /**
     * Given to the adapter when it is created. After that, this fragment never writes to it; new
     * rows reach the adapter through updateListCampaigns.
     */
    var listCampaigns: MutableList<Campaign> = ArrayList()
    /**
     * true selects the in-store tab and false the online tab. It starts true, so the first view
     * shows in-store campaigns. updateUI, updateData and refreshWebViewContent all read it, and
     * only selectInStore and selectOnLine change it.
     */
    var isInStore = true
    /**
     * Filled by refreshMultiLanguageTuto once a translation API exists. Until then it stays empty,
     * and the tutorial page holds only HEADER and FOOTER.
     */
    var textTutoOnline = ""
    var textTutoInStore = ""

    /**
     * Groups in-store rows by campaignReferrer, or by objectId when there is no referrer. Each
     * in-store fetch callback replaces it with a new map. mutableMapOf keeps insertion order, and
     * the row order depends on that.
     */
    var tempMultiStoresCampaigns: MutableMap<String, MutableList<Campaign>> = mutableMapOf()

    //lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The three receivers live from onCreate to onDestroy rather than with the view, so a
        // broadcast can arrive while no view exists. The isInitialized guards in
        // refreshRecyclerView and refreshWebViewContent cover part of that case.
        Log.d(TAG, "onCreate")
        //register notification
        AppCore.registerToNotifications(requireContext(), "customer-infos", userInfosNotification)
        AppCore.registerToNotifications(requireContext(), "translations-loaded", translationLoadedNotification)
        AppCore.registerToNotifications(requireContext(), "special-translations-loaded", specialTranslationLoadedNotification)
    }
    override fun onDestroy() {
        // Unregisters the same three receiver instances registered in onCreate. This runs before
        // super.onDestroy, while requireContext still has a context to give.
        AppCore.unregisterFromNotifications(requireContext(), userInfosNotification)
        AppCore.unregisterFromNotifications(requireContext(), translationLoadedNotification)
        AppCore.unregisterFromNotifications(requireContext(), specialTranslationLoadedNotification)
        super.onDestroy()
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView")
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val root = inflater.inflate(R.layout.fragment_campaigns, container, false)

        //get views
        buttonInStoreActivated = root.findViewById(R.id.fragment_campaigns_button_in_store_activated)
        buttonInStoreDeactivated = root.findViewById(R.id.fragment_campaigns_button_in_store_deactivated)
        buttonOnlineActivated = root.findViewById(R.id.fragment_campaigns_button_online_activated)
        buttonOnlineDeactivated = root.findViewById(R.id.fragment_campaigns_button_online_deactivated)
        layoutInStoreActivated = root.findViewById(R.id.fragment_campaigns_layout_instore_activated)
        layoutOnlineActivated = root.findViewById(R.id.fragment_campaigns_layout_online_activated)
        webViewTuto = root.findViewById(R.id.fragment_campaigns_webview_tuto)
        textNoCampaigns = root.findViewById(R.id.fragment_campaigns_text_no_campaigns)
        buttonCreateCampaign = root.findViewById(R.id.fragment_campaigns_button_create)
        recyclerView = root.findViewById(R.id.fragment_campaigns_recycler_view)

        //setup on click listeners
        buttonInStoreDeactivated.setOnClickListener(OnButtonInStoreClickedListener())
        // Only the deactivated-state buttons get click listeners, so tapping the tab that is not
        // current is what switches tabs. The activated buttons get no listener here.
        buttonOnlineDeactivated.setOnClickListener(OnButtonOnLineClickedListener())
        buttonCreateCampaign.setOnClickListener(OnButtonNewCampaignClickedListener())

        //setup on webview
        webViewTuto.setBackgroundColor(Color.TRANSPARENT)
        // JavaScript is enabled for the translated tutorial HTML that refreshWebViewContent loads
        // into this view.
        webViewTuto.settings.javaScriptEnabled = true

        //setup recycler view
        setupRecyclerView()

        //update ui
        updateUI()

        //setup multilanguage one!
        setupMultiLanguage()

        // By now the adapter exists, the tab layout matches isInStore and the labels are
        // translated if translations were ready. The campaign data itself is loaded in onResume.
        return root
    }

    override fun onResume() {
        // Each return to this fragment, for example back from the campaign screens, rebuilds the
        // list for the current tab. It then asks AppCore to refetch the customer, and
        // userInfosNotification rebuilds the list again when the customer-infos broadcast arrives.
        super.onResume()
        // A new-campaign choice made again after a rotation answers here again
        (requireActivity().supportFragmentManager.findFragmentByTag("CreateCampaignDialog") as? CustomDoubleChoiceDialog)?.mListener = this
        //update data
        updateData()
        //refresh user infos
        AppCore.fetchUserInfos()
    }

    //notifications
    val userInfosNotification = object: BroadcastReceiver(){
        // Customer infos changed, so the campaign lists on the customer may have changed too. This
        // rebuilds the list for the tab that is currently selected.
        override fun onReceive(context: Context?, intent: Intent) {
            Log.d(TAG, "NOTIFICATION RECEIVED :: user fetched ! -> time to reload datas")
            updateData()
        }
    }
    val translationLoadedNotification = object: BroadcastReceiver(){
        // Full translation load: re-translates the buttons and the empty text, refreshes the
        // adapter, and reloads the tutorial.
        override fun onReceive(context: Context?, intent: Intent) {
            Log.d(TAG, "NOTIFICATION RECEIVED :: translations loaded ! -> time to reload datas")
            setupMultiLanguage()
        }
    }
    /**
     * Special translations only affect the tutorial HTML, so this receiver refreshes the web view
     * and leaves the button labels as they are.
     */
    val specialTranslationLoadedNotification =
        object : BroadcastReceiver(){
            override fun onReceive(context: Context?, intent: Intent) {
                Log.d(TAG, "NOTIFICATION RECEIVED :: translations loaded ! -> time to reload datas")
                refreshMultiLanguageTuto()
            }
        }

    //functions


    fun setupMultiLanguage(){
        Log.d(TAG, "setupMultilanguage()")
        // With no translation API loaded yet, this does nothing and the labels keep their layout
        // text. The translations-loaded receiver calls it again once translations arrive.
        if(AppCore.translationAPI!=null){
            // Both the activated and the deactivated button of each tab are translated, because
            // either one can be the visible button.
            AppCore.translationAPI!!.translateButton(buttonCreateCampaign, getString(R.string.campaign_button_add_campaign))
            AppCore.translationAPI!!.translateButton(buttonInStoreActivated, getString(R.string.campaign_button_instore))
            AppCore.translationAPI!!.translateButton(buttonInStoreDeactivated, getString(R.string.campaign_button_instore))
            AppCore.translationAPI!!.translateButton(buttonOnlineActivated, getString(R.string.campaign_button_online))
            AppCore.translationAPI!!.translateButton(buttonOnlineDeactivated, getString(R.string.campaign_button_online))
            AppCore.translationAPI!!.translateTextView(textNoCampaigns, getString(R.string.campaign_text_nocampaigns))
            // Row texts come from the adapter, so it is asked to refresh along with the fragment's
            // own views.
            adapter?.refreshCampaigns()

            //webviews tutorials :
            refreshMultiLanguageTuto()
        }
    }


    fun setupRecyclerView(){
        Log.d(TAG, "setupRecyclerView()")
        // The adapter is created with listCampaigns and with this fragment as its row-click
        // listener, which routes taps to OnItemCampaignClicked.
        adapter = CampaignsAdapter(requireContext(), listCampaigns, this)
        recyclerView.layoutManager = LinearLayoutManager(requireActivity())
        recyclerView.adapter = adapter
    }
    /**
     * Picks what the tab shows. If there is an adapter and at least one campaign, the list is
     * shown and the tutorial and empty text are hidden. Otherwise the list is hidden and the
     * tutorial web view is shown. Example: an online tab with two cancelled campaigns gets an
     * empty list and so shows the tutorial.
     */
    fun refreshRecyclerView(campaigns: List<Campaign>){
        Log.d(TAG, "refreshRecyclerView()")
        if(adapter!=null && campaigns.isNotEmpty()){
            recyclerView.visibility = View.VISIBLE
            textNoCampaigns.visibility = View.GONE
            webViewTuto.visibility = View.GONE
            Log.d(TAG, "refreshRecyclerView() :: update adapter")
            // toMutableList hands the adapter a new list, so clearing or refilling the caller's
            // list afterwards does not change the rows already shown.
            adapter!!.updateListCampaigns(campaigns.toMutableList())
        } else {
            // This branch can run from a broadcast or a fetch callback, so the view fields are
            // checked before they are touched.
            if(::recyclerView.isInitialized){
                recyclerView.visibility = View.GONE
            }
            if(::textNoCampaigns.isInitialized){
                webViewTuto.visibility = View.VISIBLE
                textNoCampaigns.visibility = View.GONE
            }
        }
    }

    /**
     * Translates both tutorial texts at once so that switching tabs later needs no new lookup. The
     * page is reloaded even without a translation API, and in that case it reuses whatever text is
     * already stored.
     */
    fun refreshMultiLanguageTuto(){
        if(AppCore.translationAPI!=null){
            textTutoOnline = AppCore.translationAPI!!.translate("html.campaign.online.presentation", true)
            textTutoInStore = AppCore.translationAPI!!.translate("html.campaign.instore.presentation", true)
        }
        refreshWebViewContent()
    }
    fun refreshWebViewContent(){
        // The web view can be missing when a special-translations broadcast arrives before
        // onCreateView, so the load is skipped in that case.
        if(::webViewTuto.isInitialized){
            if(isInStore){
                // A null base URL loads the string as a standalone page. Both the MIME type and
                // the encoding parameter declare UTF-8, so translated non-ASCII text renders
                // correctly.
                webViewTuto.loadDataWithBaseURL(null, HEADER + " " + textTutoInStore.trim() + " " + FOOTER, "text/html; charset=utf-8", "UTF-8", null)
            } else {
                webViewTuto.loadDataWithBaseURL(null, HEADER + " " + textTutoOnline.trim() + " " + FOOTER, "text/html; charset=utf-8", "UTF-8", null)
            }
        }
    }

    /**
     * The flag is set first because both updateUI and updateData read it. Without that order, the
     * layout and the list would still follow the previous tab.
     */
    fun selectInStore(){
        isInStore = true
        updateUI()
        updateData()
    }
    fun selectOnLine(){
        isInStore = false
        updateUI()
        updateData()
    }

    /**
     * Besides swapping the tab layouts, this reloads the tutorial page, because the in-store and
     * online tabs use different tutorial texts.
     */
    fun updateUI(){
        if(isInStore){
            layoutInStoreActivated.visibility = View.VISIBLE
            layoutOnlineActivated.visibility = View.GONE
        } else {
            layoutInStoreActivated.visibility = View.GONE
            layoutOnlineActivated.visibility = View.VISIBLE
        }
        refreshWebViewContent()
    }

    /**
     * Builds the rows for the current tab. tempCampaigns is local and captured by the fetch
     * callback, so each call refreshes the list with its own result. When there is no customer or
     * the list is empty, it refreshes with an empty list right away and the tutorial is shown.
     */
    fun updateData(){
        val tempCampaigns: MutableList<Campaign> = ArrayList()
        if(isInStore){
            //fetch all related campaigns on locations for the user, but not for the cancel ones !

            if(AppCore.currentCustomer!=null && AppCore.currentCustomer!!.campaignInstores!=null && AppCore.currentCustomer!!.campaignInstores!!.isNotEmpty()) {

                // Loads any in-store campaign objects that have not been fetched yet, then runs
                // the callback. The callback ignores its arguments and reads the customer's list
                // again, since the customer may have changed while the fetch was running.
                ParseObject.fetchAllIfNeededInBackground(AppCore.currentCustomer!!.campaignInstores!!, FindCallback { _, _ ->
                    // A customer gone meanwhile (a logout) leaves nothing to show
                    if (AppCore.currentCustomer?.campaignInstores == null) return@FindCallback
                    try {
                        // Sorts the customer's own list newest first: the arguments to
                        // compareValues are swapped, so a later createdAt comes earlier.
                        // compareValues treats null as the smallest value, so campaigns with no
                        // createdAt end up last.
                        if (AppCore.currentCustomer!!.campaignInstores!!.size > 1) {
                            AppCore.currentCustomer!!.campaignInstores!!.sortWith(Comparator { c1, c2 -> compareValues(c2?.createdAt, c1?.createdAt) })
                        }
                    } catch (e: Exception) {
                        //sorting failures are ignored
                    }
                    //parse all
                    tempMultiStoresCampaigns = mutableMapOf()
                    // Walks the sorted list. Every entry with a non-empty state is converted, and
                    // entries whose state is cancel are then left out of both the rows and the
                    // groups.
                    for (campaignOnLocationToPublish in AppCore.currentCustomer!!.campaignInstores!!) {
                        // A null or empty state drops the entry entirely, before any Campaign is
                        // built for it.
                        if (!campaignOnLocationToPublish.state.isNullOrEmpty()) {//test value null or empty and skip for cancel
                                // Each field is copied only when the source has a value, such as
                                // true flags, non-empty strings or a non-null description or
                                // media. Otherwise the Campaign keeps its own default.
                                val newCampaign = Campaign()
                                newCampaign.isInStore = true
                                newCampaign.campainInStore = campaignOnLocationToPublish

                                if (campaignOnLocationToPublish.isFeed)
                                    newCampaign.isFeed = campaignOnLocationToPublish.isFeed
                                if (campaignOnLocationToPublish.isStory)
                                    newCampaign.isStory = campaignOnLocationToPublish.isStory
                                if (!campaignOnLocationToPublish.title.isNullOrEmpty())
                                    newCampaign.nameCampaign = campaignOnLocationToPublish.title
                                if (!campaignOnLocationToPublish.brandName.isNullOrEmpty())
                                    newCampaign.brandNameCampaign = campaignOnLocationToPublish.brandName
                                if (!campaignOnLocationToPublish.offerDescriptionManual.isNullOrEmpty())
                                    newCampaign.descriptionManual = campaignOnLocationToPublish.offerDescriptionManual
                                if (!(campaignOnLocationToPublish.offerDescription == null))
                                    newCampaign.description = campaignOnLocationToPublish.offerDescription
                                if (!campaignOnLocationToPublish.hashtags.isNullOrEmpty())
                                    newCampaign.hashtags = campaignOnLocationToPublish.hashtags
                                if (!campaignOnLocationToPublish.brands.isNullOrEmpty())
                                    newCampaign.brands = campaignOnLocationToPublish.brands
                                if (campaignOnLocationToPublish.isMale)
                                    newCampaign.isMaleAuthorized = campaignOnLocationToPublish.isMale
                                if (campaignOnLocationToPublish.isFemale)
                                    newCampaign.isFemaleAuthorized = campaignOnLocationToPublish.isFemale
                                if (!campaignOnLocationToPublish.influencerMinFollowers.toString().isNullOrEmpty())
                                    newCampaign.nbFollowers = campaignOnLocationToPublish.influencerMinFollowers
                                if (!campaignOnLocationToPublish.moreInfos.isNullOrEmpty())
                                    newCampaign.moreInfos = campaignOnLocationToPublish.moreInfos
                                if (!campaignOnLocationToPublish.influencerAgeRank.isNullOrEmpty())
                                    newCampaign.ageRank = campaignOnLocationToPublish.influencerAgeRank
                                if (!campaignOnLocationToPublish.priceValue.toString().isNullOrEmpty())
                                    newCampaign.publicPrice = campaignOnLocationToPublish.priceValue.toString()
                                if (campaignOnLocationToPublish.isRequiredReservation)
                                    newCampaign.isRequiredReservation = campaignOnLocationToPublish.isRequiredReservation
                                if (!campaignOnLocationToPublish.phoneReservation.isNullOrEmpty())
                                    newCampaign.phoneReservation = campaignOnLocationToPublish.phoneReservation
                                if (!campaignOnLocationToPublish.emailReservation.isNullOrEmpty())
                                    newCampaign.emailReservation = campaignOnLocationToPublish.emailReservation
                                if (!campaignOnLocationToPublish.webLinkReservation.isNullOrEmpty())
                                    newCampaign.webLinkReservation = campaignOnLocationToPublish.webLinkReservation
                                if (!campaignOnLocationToPublish.influencerMax.toString().isNullOrEmpty())
                                    newCampaign.maxInfluencers = campaignOnLocationToPublish.influencerMax
                                if (campaignOnLocationToPublish.coverMedia!=null)
                                    newCampaign.coverMedia = campaignOnLocationToPublish.coverMedia

                            // The comparison ignores case, so cancel, Cancel and CANCEL are all
                            // left out.
                            if(!campaignOnLocationToPublish.state.equals("cancel", true)) {

                                // Groups campaigns by referrer. Example: a and b share referrer R
                                // and c has none, which gives the map {R: [a, b], c.objectId: [c]}
                                // in the order first met.
                                if (!campaignOnLocationToPublish.campaignReferrer.isNullOrEmpty()) {
                                    newCampaign.campaignReferrer = campaignOnLocationToPublish.campaignReferrer
                                    var multiCampaigns = mutableListOf<Campaign>()
                                    // The existing group is reused so that later campaigns of the
                                    // same referrer join it in newest-first order.
                                    if(tempMultiStoresCampaigns.containsKey(newCampaign.campaignReferrer)){
                                        multiCampaigns = tempMultiStoresCampaigns[newCampaign.campaignReferrer]!!
                                    }
                                    if(multiCampaigns.isNullOrEmpty()){
                                        multiCampaigns = mutableListOf()
                                    }
                                    multiCampaigns.add(newCampaign)
                                    tempMultiStoresCampaigns[newCampaign.campaignReferrer!!] = multiCampaigns
                                } else {
                                    // One without a referrer is a group of its own under its
                                    // objectId, so it keeps its row and its place.
                                    tempMultiStoresCampaigns[campaignOnLocationToPublish.objectId] = mutableListOf(newCampaign)
                                }
                                // Every campaign added here also goes into the map, so whenever
                                // this list is non-empty it is replaced below by the grouped rows.
                                tempCampaigns.add(newCampaign)
                            }
                        }
                    }

                    // Each group becomes one row: a single campaign as it is, or a stacked entry
                    // for two or more of one referrer. Rows follow the map's insertion order, which
                    // is the order each group was first met in the newest-first list.
                    if(tempMultiStoresCampaigns.isNotEmpty()){
                        // Converts each group into one row, keeping the map's order.
                        val bufferCampaigns = mutableListOf<Campaign>()
                        for(referrer in tempMultiStoresCampaigns.keys){
                            val campaigns = tempMultiStoresCampaigns[referrer]
                            if(!campaigns.isNullOrEmpty()){
                                // Example: with group R = [a, b], the row is a stacked Campaign
                                // whose subCampaigns are [manager, a, b]. The manager holds a's
                                // in-store object, both in-store objects, and the stores of a
                                // followed by those of b.
                                if(campaigns.size > 1){
                                    val stacked = Campaign()//not saved, this stack is not a real campaign, it's a stack of campaigns
                                    stacked.isGroupedStore = true
                                    stacked.isMultiStore = true
                                    // The stack shows its first member, which is the newest one
                                    // because the group was filled in sorted order.
                                    stacked.campainInStore = campaigns[0].campainInStore

                                    // The manager entry sits at the head of the sub-list and
                                    // carries the group's referrer plus the data gathered from all
                                    // members. It is marked multi-store but not grouped.
                                    val campaignManagerCopy = Campaign()
                                    campaignManagerCopy.isInStore = true
                                    campaignManagerCopy.isMultiStore = true
                                    campaignManagerCopy.campaignReferrer = referrer
                                    campaignManagerCopy.campainInStore = campaigns[0].campainInStore

                                    // Every member was built with campainInStore set, so the force
                                    // unwrap here cannot meet null. The title is shared by the
                                    // stack and the manager.
                                    if(!campaigns[0].campainInStore!!.title.isNullOrEmpty()) {
                                        campaignManagerCopy.nameCampaign = campaigns[0].campainInStore!!.title
                                        stacked.nameCampaign = campaigns[0].campainInStore!!.title
                                    }

                                    val injectedCampaignOnLocations = mutableListOf<CampaignOnLocation>()
                                    val injectedStores = mutableListOf<Store>()
                                    for(campaign in campaigns){
                                        if(campaign.campainInStore!=null){
                                            injectedCampaignOnLocations.add(campaign.campainInStore!!)
                                            // Stores are appended member by member. A store listed
                                            // by two members appears twice.
                                            if(!campaign.campainInStore!!.stores.isNullOrEmpty()){
                                                injectedStores.addAll(campaign.campainInStore!!.stores!!)
                                            }
                                        }
                                    }

                                    //update copy manager
                                    campaignManagerCopy.multiCampainsInStore = injectedCampaignOnLocations
                                    campaignManagerCopy.stores = injectedStores

                                    //add manager first
                                    campaigns.add(0, campaignManagerCopy)//first add manager

                                    // The group list from the map is changed in place: index 0 is
                                    // now the manager, and the stack keeps that same list object.
                                    // The next in-store fetch builds a new map, so this change
                                    // does not carry over.
                                    stacked.subCampaigns = campaigns

                                    bufferCampaigns.add(stacked)


                                } else {
                                    // A group of one becomes a row as it is, with no stack or
                                    // manager.
                                    bufferCampaigns.add(campaigns[0])
                                }
                            }
                        }
                        // The flat list of campaigns is replaced by the grouped rows, keeping the
                        // same list object that refreshRecyclerView receives.
                        tempCampaigns.clear()
                        tempCampaigns.addAll(bufferCampaigns)
                    }

                    //update
                    refreshRecyclerView(tempCampaigns)

                })
            } else {
                refreshRecyclerView(tempCampaigns)
            }

        } else {
            //fetch all related campaigns (online)
            if(AppCore.currentCustomer!=null && AppCore.currentCustomer!!.campaignOnlines!=null && AppCore.currentCustomer!!.campaignOnlines!!.isNotEmpty()) {

                // The online branch follows the in-store steps but without grouping, and its sort
                // is not wrapped in a try.
                ParseObject.fetchAllIfNeededInBackground(AppCore.currentCustomer!!.campaignOnlines!!, FindCallback{ _, _ ->
                    // A customer gone meanwhile (a logout) leaves nothing to show
                    if (AppCore.currentCustomer?.campaignOnlines == null) return@FindCallback

                    if (AppCore.currentCustomer!!.campaignOnlines!!.size > 1) {
                        AppCore.currentCustomer!!.campaignOnlines!!.sortWith(Comparator { c1, c2 -> compareValues(c2?.createdAt, c1?.createdAt) })
                    }

                    //parse all
                    for(campaignOnlineToPublish in AppCore.currentCustomer!!.campaignOnlines!!) {
                        // As in-store: a null or empty state skips the entry, and the online-only
                        // fields are copied under the same only-when-set rule.
                        if (!campaignOnlineToPublish.state.isNullOrEmpty()) {//test value null or empty
                            val newCampaign = Campaign()
                            newCampaign.isInStore = false
                            newCampaign.campainOnline = campaignOnlineToPublish

                            if(campaignOnlineToPublish.isFeed)
                                newCampaign.isFeed = campaignOnlineToPublish.isFeed
                            if(campaignOnlineToPublish.isStory)
                                newCampaign.isStory = campaignOnlineToPublish.isStory
                            if(!campaignOnlineToPublish.title.isNullOrEmpty())
                                newCampaign.nameCampaign = campaignOnlineToPublish.title
                            if(!campaignOnlineToPublish.brandName.isNullOrEmpty())
                                newCampaign.brandNameCampaign = campaignOnlineToPublish.brandName
                            if(!campaignOnlineToPublish.offerDescriptionManual.isNullOrEmpty())
                                newCampaign.descriptionManual = campaignOnlineToPublish.offerDescriptionManual
                            if(!(campaignOnlineToPublish.offerDescription==null))
                                newCampaign.description = campaignOnlineToPublish.offerDescription
                            if(!campaignOnlineToPublish.hashtags.isNullOrEmpty())
                                newCampaign.hashtags = campaignOnlineToPublish.hashtags
                            if(!campaignOnlineToPublish.brands.isNullOrEmpty())
                                newCampaign.brands = campaignOnlineToPublish.brands
                            if(campaignOnlineToPublish.isMale)
                                newCampaign.isMaleAuthorized = campaignOnlineToPublish.isMale
                            if(campaignOnlineToPublish.isFemale)
                                newCampaign.isFemaleAuthorized = campaignOnlineToPublish.isFemale
                            if(!campaignOnlineToPublish.influencerMinFollowers.toString().isNullOrEmpty())
                                newCampaign.nbFollowers = campaignOnlineToPublish.influencerMinFollowers
                            if(!campaignOnlineToPublish.moreInfos.isNullOrEmpty())
                                newCampaign.moreInfos = campaignOnlineToPublish.moreInfos
                            if(!campaignOnlineToPublish.influencerAgeRank.isNullOrEmpty())
                                newCampaign.ageRank = campaignOnlineToPublish.influencerAgeRank
                            if(!campaignOnlineToPublish.priceValue.toString().isNullOrEmpty())
                                newCampaign.publicPrice = campaignOnlineToPublish.priceValue.toString()
                            if(!(campaignOnlineToPublish.isSendingVoucher==null))
                                newCampaign.isSendingVoucher = campaignOnlineToPublish.isSendingVoucher
                            if(!(campaignOnlineToPublish.isSendingProduct==null))
                                newCampaign.isSendingProduct = campaignOnlineToPublish.isSendingProduct
                            if(campaignOnlineToPublish.distanceLimit)
                                newCampaign.distanceLimit = campaignOnlineToPublish.distanceLimit
                            // The radius is copied only when it is positive, so zero or a negative
                            // value keeps the Campaign default.
                            if(campaignOnlineToPublish.distanceRadius > 0)
                                newCampaign.distanceRadius = campaignOnlineToPublish.distanceRadius
                            if(!campaignOnlineToPublish.website.isNullOrEmpty())
                                newCampaign.website = campaignOnlineToPublish.website
                            if(!campaignOnlineToPublish.influencerMax.toString().isNullOrEmpty())
                                newCampaign.maxInfluencers = campaignOnlineToPublish.influencerMax
                            if(campaignOnlineToPublish.category!=null)
                                newCampaign.categoryToPublish = campaignOnlineToPublish.category
                            if(campaignOnlineToPublish.coverMedia!=null)
                                newCampaign.coverMedia = campaignOnlineToPublish.coverMedia

                            // Cancelled online campaigns are built but never added, so they do not
                            // appear in the list.
                            if(!campaignOnlineToPublish.state.equals("cancel", true)) {
                                tempCampaigns.add(newCampaign)
                            }
                        }
                    }

                    //update
                    refreshRecyclerView(tempCampaigns)

                })
            } else {
                // No customer or no online campaigns gives an empty list, and refreshRecyclerView
                // then shows the tutorial.
                refreshRecyclerView(tempCampaigns)
            }
        }
    }
    fun launchCampaign(campaign: Campaign){
        // The campaign is passed to the next activity through AppCore.currentCampaign rather than
        // through the intent, so it must be set before the launch.
        AppCore.currentCampaign = campaign
        NavigationManager().launchActivity(requireActivity(), CampaignActivity::class.java)
    }
    /**
     * Starts a new draft in AppCore.currentCampaign with both an empty online object and an empty
     * in-store object, whichever type was picked. isInStore tells the next screen which one
     * applies. An earlier draft is dropped, so the later screens do not fill in its answers.
     */
    fun launchCampaign(isInStore: Boolean){
        AppCore.draftCampaign = null
        AppCore.currentCampaign = Campaign()
        AppCore.currentCampaign!!.isInStore = isInStore
        AppCore.currentCampaign!!.campainOnline = CampaignOnline()
        AppCore.currentCampaign!!.campainInStore = CampaignOnLocation()
        NavigationManager().launchActivity(requireActivity(), CampaignBasicInfosActivity::class.java)
    }

    /**
     * Checks whether a new campaign may be created. With a wallet balance above zero, it counts
     * the in-store and online campaigns whose state is start or waiting (any case) and allows
     * creation only below maxAllowedActiveCampaigns. With no wallet, no balance, or a balance of
     * zero or less, creation is allowed with no count. Example: balance 5 and 3 active campaigns
     * gives 3, which is under the limit, so the dialog opens.
     */
    fun launchCreateCampaign(){
        Log.d(TAG, "launchCreateCampaign()")
        //test if the user can create a campaign regarding his plan :)
        var canCreate = false
        //1- wallet param : nb active campaigns
        if(AppCore.currentWallet!=null && AppCore.currentWallet!!.balance!=null && AppCore.currentWallet!!.balance!!.toInt() > 0){
            val maxAllowedActiveCampaigns = 1000000
            Log.d(TAG, "launchCreateCampaign() :: max active campaign = $maxAllowedActiveCampaigns")
            //2 - current active campaigns instore and online ? "state" is start or waiting !
            var nbActiveCampaigns = 0
            if(AppCore.currentCustomer!=null && AppCore.currentCustomer!!.campaignInstores!=null && AppCore.currentCustomer!!.campaignInstores!!.isNotEmpty()){
                for(campaignInstore in AppCore.currentCustomer!!.campaignInstores!!){
                    // A null state makes equals return false, so campaigns without a state are not
                    // counted as active.
                    if(campaignInstore.state.equals("start", true) || campaignInstore.state.equals("waiting", true)){
                        nbActiveCampaigns++
                    }
                }
            }
            if(AppCore.currentCustomer!=null && AppCore.currentCustomer!!.campaignOnlines!=null && AppCore.currentCustomer!!.campaignOnlines!!.isNotEmpty()){
                for(campaignOnline in AppCore.currentCustomer!!.campaignOnlines!!){
                    if(campaignOnline.state.equals("start", true) || campaignOnline.state.equals("waiting", true)){
                        nbActiveCampaigns++
                    }
                }
            }
            if(nbActiveCampaigns < maxAllowedActiveCampaigns){
                canCreate = true
            }
        } else {
            canCreate = true
        }

        if(canCreate) {
            // The first button is InStore and the second is Online, matching
            // buttonFirstActionCustomDialogDidClick and buttonSecondActionCustomDialogDidClick.
            // The tag is the one onResume uses to re-attach the listener.
            val dialogCreateNewCampaign = CustomDoubleChoiceDialog("Create New Campaign","You can either choose to create an online campaign or a campaign redeemable in one of your physical business.","InStore", "Online")
            // The listener is set directly on the dialog, so a dialog recreated by the fragment
            // manager has none until onResume sets it again.
            dialogCreateNewCampaign.mListener = this
            dialogCreateNewCampaign.show(requireActivity().supportFragmentManager, "CreateCampaignDialog")
        } else {
            NavigationManager().showError(requireActivity(), "Limit Campaigns Reached", "Sorry, but you have reached the limit of active campaign that you can publish. If you want more options, you can upgrade your subscription plan")
        }
    }

    //inner classes
    inner class OnButtonInStoreClickedListener: View.OnClickListener{
        override fun onClick(view: View?) {
            selectInStore()
        }
    }
    /**
     * Each inner listener forwards to one fragment method, so the tab and create logic stays in
     * those methods.
     */
    inner class OnButtonOnLineClickedListener: View.OnClickListener{
        override fun onClick(view: View?) {
            selectOnLine()
        }
    }
    inner class OnButtonNewCampaignClickedListener: View.OnClickListener{
        override fun onClick(view: View?) {
            launchCreateCampaign()
        }
    }

    //listeners
    override fun OnItemCampaignClicked(campaign: Campaign) {
        // Opens the tapped row, which may be a single campaign or a stacked multi-store row,
        // through launchCampaign.
        launchCampaign(campaign)
    }

    /**
     * The tab is switched first, which also reloads the in-store list, so the fragment already
     * shows the new campaign's type on return. Then a fresh in-store draft is started.
     */
    override fun buttonFirstActionCustomDialogDidClick() {
        //instore
        selectInStore()
        launchCampaign(true)
    }

    /**
     * Same order as the first button, for online: switch to the online tab, then start a fresh
     * draft with isInStore false.
     */
    override fun buttonSecondActionCustomDialogDidClick() {
        //online
        selectOnLine()
        launchCampaign(false)
    }
}
