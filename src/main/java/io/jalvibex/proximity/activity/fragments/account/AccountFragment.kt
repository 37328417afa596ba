/*
 * Shows the signed-in customer's account screen: their name, client ID and picture, plus either a
 * list of their stores or an HTML presentation in a WebView when no stores come back. Views are
 * bound in onCreateView, then the list, buttons and translated labels are set up in onViewCreated.
 * Each onResume refills the profile info and fetches the stores in the background through Parse.
 * Shared AppCore state supplies the customer, the translation API and the special configs, and
 * receives the store to open: null from the add button, or the store tapped in the list.
 */
package io.jalvibex.proximity.activity.fragments.account

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseUser
import io.jalvibex.proximity.R
import io.jalvibex.proximity.activity.AddCardsActivity
import io.jalvibex.proximity.activity.MyAccountActivity
import io.jalvibex.proximity.activity.ProfileActivity
import io.jalvibex.proximity.activity.StoreActivity
import io.jalvibex.proximity.adapter.StoresAdapter
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.SpecialConfig
import io.jalvibex.proximity.model.Store
import io.jalvibex.proximity.utils.NavigationManager
import io.jalvibex.proximity.utils.parse.ParseMediaUtils

class AccountFragment : Fragment(), StoresAdapter.OnItemStoreClickListener {

    private val TAG = "AccountFragment"
    /**
     * HEADER opens the html, body and content div that FOOTER closes; refreshWebViewContent puts
     * textPres between them, so the two must be changed together.
     */
    val HEADER =
        "<html><head><style>body{font-size:17px; margin:20px; background-color:#F7F8FA; color:#06214D; }</style><head><body><div id='content'>"
    val FOOTER = "</div></body></html>"

    private lateinit var imgProfileUser : ImageView
    private lateinit var textUserName : TextView
    private lateinit var textSubscriptions : TextView
    private lateinit var buttonMySubscription : Button
    private lateinit var textPaymentMethods : TextView
    private lateinit var buttonMyPaymentMethods : Button
    private lateinit var textUserReferral : TextView
    private lateinit var webViewPres : WebView
    private lateinit var buttonAddStore : Button

    private lateinit var textInfluencersRedeemed : TextView
    private lateinit var textInfluencersRedeemedInfos : TextView
    private lateinit var textInfluencersCompleted : TextView
    private lateinit var textInfluencersCompletedInfos : TextView

    private lateinit var buttonCellProfile : Button
    private lateinit var buttonEditProfile : Button

    private lateinit var recyclerView: RecyclerView
    /**
     * Created in setupRecyclerView during onViewCreated; refreshRecyclerView does not update the
     * list while this is still null.
     */
    var adapter: StoresAdapter? = null

    /**
     * Only seeds the adapter at creation; fetched stores go straight into the adapter through
     * updateListStore, and this field is not reassigned here.
     */
    var listStores: List<Store> = ArrayList()

    /**
     * HTML fragment for the WebView; stays empty until refreshMultiLanguageTuto finds a matching
     * config for the en, id or th language code.
     */
    var textPres: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        val root = inflater.inflate(R.layout.fragment_account, container, false)

        this.imgProfileUser = root.findViewById(R.id.fragment_account_img_profile)
        this.textUserName = root.findViewById(R.id.fragment_account_text_name_profile)
        this.recyclerView = root.findViewById(R.id.fragment_account_recycler_view)
        this.webViewPres = root.findViewById(R.id.fragment_account_webview)
        this.buttonMySubscription =
            root.findViewById(R.id.fragment_account_button_my_subscription_plans)
        this.buttonMyPaymentMethods = root.findViewById(R.id.fragment_account_button_my_payment_methods)
        this.textSubscriptions = root.findViewById(R.id.fragment_account_text_title_my_subscription_plans)
        this.textPaymentMethods = root.findViewById(R.id.fragment_account_text_title_my_payment_methods)

        this.textUserReferral = root.findViewById(R.id.fragment_account_text_referral_profile)
        this.textInfluencersRedeemed = root.findViewById(R.id.fragment_account_text_influs_redeemed_nb)
        this.textInfluencersCompleted = root.findViewById(R.id.fragment_account_text_influs_completed_nb)
        this.textInfluencersRedeemedInfos =
            root.findViewById(R.id.fragment_account_text_influs_redeemed_infos)
        this.textInfluencersCompletedInfos =
            root.findViewById(R.id.fragment_account_text_influs_completed_infos)

        this.buttonCellProfile = root.findViewById(R.id.fragment_account_button_cell_profile)
        this.buttonEditProfile = root.findViewById(R.id.fragment_account_button_edit_profile)

        this.buttonAddStore = root.findViewById(R.id.fragment_account_button_add_store)
        // Both profile buttons share the same behaviour and open ProfileActivity.
        this.buttonEditProfile.setOnClickListener(OnButtonProfileClickListener())
        this.buttonCellProfile.setOnClickListener(OnButtonProfileClickListener())
        this.buttonAddStore.setOnClickListener(OnButtonAddStoreClickListener())

        this.webViewPres.setBackgroundColor(Color.TRANSPARENT)
        // JavaScript is on for any script inside the config HTML loaded by refreshWebViewContent.
        this.webViewPres.settings.javaScriptEnabled = true

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Initial state shows the presentation and hides the list until fetchStores delivers a
        // non-empty result.
        this.webViewPres.visibility = View.VISIBLE
        this.recyclerView.visibility = View.GONE

        setupRecyclerView()

        this.buttonMyPaymentMethods.setOnClickListener(
            OnButtonMyPaymentMethodsClickListener()
        )
        this.buttonMySubscription.setOnClickListener(
            OnButtonMySubscriptionsClickListener()
        )
        // The WebView's first load happens through this call, but only when AppCore.translationAPI
        // is set, because refreshMultiLanguageTuto is called only inside that check.
        setupMultiLanguage()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not just at creation, so the name and stores are reloaded when the
        // user comes back from the profile or store screens.
        setupInfos()
        fetchStores()
    }

    fun setupMultiLanguage() {
        Log.d(TAG, "setupMultiLanguage()")
        // Without a translation API, the buttons and titles keep the text from the layout.
        if (AppCore.translationAPI != null) {
            AppCore.translationAPI!!.translateButton(buttonAddStore, getString(R.string.account_button_add_store))
            AppCore.translationAPI!!.translateButton(buttonEditProfile, getString(R.string.account_button_edit))
            AppCore.translationAPI!!.translateTextView(textSubscriptions, getString(R.string.account_text_consumption))
            AppCore.translationAPI!!.translateTextView(textPaymentMethods, getString(R.string.account_text_payments))
            refreshMultiLanguageTuto()
        }
    }

    fun refreshMultiLanguageTuto() {
        if (AppCore.translationAPI != null) {
            val list : List<SpecialConfig>? = AppCore.listSpecialConfig
            // Every entry with the matching tag overwrites textPres, so the last match in the list
            // wins. For example, code "id" takes the ind field, and a missing value becomes the
            // literal text "null" on the page.
            if (!list.isNullOrEmpty()) {
                for (current in list) {
                    val tag = current.tag
                    if (!tag.isNullOrEmpty() && tag.equals("html.business.add.presentation", true)) {
                        // Other languages keep the current presentation text
                        when (AppCore.translationAPI!!.codeLanguage) {
                            "en" -> textPres = current.en ?: "null"
                            "id" -> textPres = current.ind ?: "null"
                            "th" -> textPres = current.th ?: "null"
                        }
                    }
                }
            }
        }
        // Reached even when translationAPI is null, so the WebView is then reloaded with whatever
        // textPres already holds: empty at first, which gives only the styled blank page.
        refreshWebViewContent()
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun refreshWebViewContent() {
        // Null base and history URLs; the page is HEADER, a space, textPres, a space, then FOOTER,
        // decoded as UTF-8.
        this.webViewPres.loadDataWithBaseURL(
            null, HEADER + " " + textPres + " " + FOOTER, "text/html; charset=utf-8", "UTF-8",
            null
        )
    }

    fun setupRecyclerView() {
        Log.d(TAG, "setupRecyclerView()")
        // The adapter gets its own mutable copy of listStores, and this fragment receives its item
        // clicks through OnItemStoreClicked.
        adapter = StoresAdapter(requireContext(), listStores.toMutableList(), this)
        recyclerView.layoutManager = LinearLayoutManager(requireActivity())
        recyclerView.adapter = adapter
    }

    fun refreshRecyclerView(stores: List<Store>) {
        Log.d(TAG, "refreshRecyclerView()")
        // An empty result switches back to the presentation; the adapter keeps any earlier items
        // but the list is hidden.
        if (adapter != null && !stores.isNullOrEmpty()) {
            Log.d(TAG, "refreshRecyclerView() :: update adapter")
            this.webViewPres.visibility = View.GONE
            this.recyclerView.visibility = View.VISIBLE
            adapter!!.updateListStore(stores)
        } else {
            this.webViewPres.visibility = View.VISIBLE
            this.recyclerView.visibility = View.GONE
        }
    }

    fun fetchStores() {
        Log.d(TAG, "fetchStores()")
        // Needs both a logged-in Parse user and a cached customer with a stores list; otherwise
        // nothing is fetched and visibility stays as last set.
        if (ParseUser.getCurrentUser() != null && AppCore.currentCustomer != null) {
            if (AppCore.currentCustomer!!.stores != null) {
                // Only stores not yet loaded are fetched from the server. On error the callback
                // only logs, leaving the views unchanged.
                ParseObject.fetchAllIfNeededInBackground(AppCore.currentCustomer!!.stores,
                    FindCallback { list: MutableList<out Store>?, e: ParseException? ->
                        Log.d(TAG, "fetchStores() :: number of results = " + list?.size)
                        if (e == null) {
                            // Treats the list as non-null whenever no exception was given.
                            refreshRecyclerView(list!!)
                        } else
                            Log.d(
                                TAG, "fetchStores() :: error " + e.code + " = "
                                        + e.localizedMessage + " "
                            )
                    })
            }
        }
    }

    fun setupInfos() {
        // Stays empty when there is no user or customer, which clears the name view. For example,
        // name "Ana" with family "Lee" gives "Ana Lee", and family "Lee" alone gives "Lee".
        var text = ""
        if (ParseUser.getCurrentUser() != null && AppCore.currentCustomer != null) {
            try {
                val info = AppCore.currentCustomer
                if (!info!!.name.isNullOrEmpty()) {
                    text = info.name!!
                    if (!info.familyName.isNullOrEmpty()) {
                        text += " " + info.familyName!!
                    }
                } else if (!info.familyName.isNullOrEmpty()) {
                    text = info.familyName!!
                }
                // The referral line shows the customer's Parse objectId.
                val referral = "Client ID: " + info.objectId
                this.textUserReferral.visibility = View.VISIBLE
                this.textUserReferral.text = referral

                // Without a picture the image view keeps whatever it showed before; the 2 is
                // passed to the loader as is.
                if (info.picture != null) {
                    ParseMediaUtils.loadImageCircle(
                        requireActivity(), this.imgProfileUser,
                        info.picture, 2
                    )
                }
            } catch (e: Exception) {
                // Any failure is only logged; the name line below is still set with whatever text
                // was built before the exception.
                Log.d(TAG, "setupInfos() :: catched exception = " + e.localizedMessage)
            }
        }
        this.textUserName.text = text
    }

    fun launchProfileActivity() {
        val navMgr = NavigationManager()
        navMgr.launchActivity(requireActivity(), ProfileActivity::class.java)
    }

    fun launchCreateStoreActivity() {
        // Clearing currentStore before the launch is what separates creating a store from opening
        // a tapped one in OnItemStoreClicked.
        AppCore.currentStore = null
        launchStoreActivity()
    }

    fun launchStoreActivity() {
        val navMgr = NavigationManager()
        navMgr.launchActivity(requireActivity(), StoreActivity::class.java)
    }

    fun launchSubscriptionActivity() {
        val navMgr = NavigationManager()
        navMgr.launchActivity(requireActivity(), MyAccountActivity::class.java)
    }

    fun launchPaymentMethodsActivity() {
        val navMgr = NavigationManager()
        navMgr.launchActivity(requireActivity(), AddCardsActivity::class.java)
    }

    override fun OnItemStoreClicked(store: Store) {
        // The tapped store is handed over through AppCore.currentStore, not through launch extras.
        AppCore.currentStore = store
        launchStoreActivity()
    }

    /**
     * Each listener class delegates to one launch method; they are inner classes so they can call
     * the fragment's methods.
     */
    inner class OnButtonMySubscriptionsClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            launchSubscriptionActivity()
        }
    }

    inner class OnButtonMyPaymentMethodsClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            launchPaymentMethodsActivity()
        }
    }

    inner class OnButtonProfileClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            launchProfileActivity()
        }
    }

    inner class OnButtonAddStoreClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            launchCreateStoreActivity()
        }
    }
}
