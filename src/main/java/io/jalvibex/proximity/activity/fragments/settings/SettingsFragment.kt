/*
 * Shows the settings screen, which holds a list of setting rows, a language spinner and a logout
 * button. onCreate builds the fixed rows and their adapter. onViewCreated then attaches the list,
 * fills the spinner and applies translations. Picking a spinner entry calls AppCore.changeLanguage
 * and repeats the translation step, which also copies the about, terms and privacy HTML for the
 * current language out of AppCore.listSpecialConfig into fields. A row click is routed by its
 * destination key; the three content rows pass their text and title through AppCore before opening
 * ConfigDetailActivity.
 */
package io.jalvibex.proximity.activity.fragments.settings

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.jalvibex.proximity.R
import io.jalvibex.proximity.activity.BanListActivity
import io.jalvibex.proximity.activity.ConfigDetailActivity
import io.jalvibex.proximity.activity.ContactActivity
import io.jalvibex.proximity.activity.FAQActivity
import io.jalvibex.proximity.activity.NotificationsActivity
import io.jalvibex.proximity.adapter.CountriesAdapter
import io.jalvibex.proximity.adapter.SettingsAdapter
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.CountryFlag
import io.jalvibex.proximity.model.Setting
import io.jalvibex.proximity.utils.NavigationManager

/**
 * Serves as its own row click listener: onCreate passes `this` to SettingsAdapter, which ends up
 * in OnItemSettingClicked.
 */
class SettingsFragment : Fragment(), SettingsAdapter.OnItemSettingClickListener {

    private lateinit var textChooseLanguage: TextView
    private lateinit var spinnerFlags: Spinner
    private lateinit var buttonLogout: Button

    val TAG = "SettingsFragment"

    /**
     * Filled once in onCreate, in display order. The fourth constructor value of each Setting
     * ("notif", "ban", and so on) is the key that OnItemSettingClicked switches on.
     */
    var listSettings = mutableListOf<Setting>()
    private lateinit var recyclerView: RecyclerView
    var adapter: SettingsAdapter? = null

    var countriesAdapter: CountriesAdapter? = null

    var lastSelectedCountry: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d(TAG, "onCreate()")

        // These adds run in onCreate, not in onCreateView, so a rebuilt view reuses the same list
        // and its rows are not added twice.
        listSettings.add(Setting("Notifications", getString(R.string.setting_text_notifications), R.drawable.ic_notification_important_24dp, "notif", R.color.red))
        listSettings.add(Setting("Ban List", getString(R.string.setting_text_ban_list), R.drawable.ic_ban_user, "ban", R.color.black_semi_transparent))
        listSettings.add(Setting("FAQ", getString(R.string.setting_text_faq), R.drawable.ic_help_outline_24dp, "faq", R.color.orange_dark))
        listSettings.add(Setting("Contact Form", getString(R.string.setting_text_contact), R.drawable.ic_msg_24dp, "contact",  R.color.orange_light))
        listSettings.add(Setting("Do you like the App?", getString(R.string.setting_text_rate), R.drawable.ic_like_24dp, "rate", R.color.pink))
        listSettings.add(Setting("About Us", getString(R.string.setting_text_about), R.drawable.ic_info_24dp, "about",  R.color.blue_dark))
        listSettings.add(Setting("Terms & Conditions", getString(R.string.setting_text_tc), R.drawable.ic_shield_24dp, "cgu",  R.color.grey_dark))
        listSettings.add(Setting("Privacy Policy", getString(R.string.setting_text_privacy), R.drawable.ic_privacy_tip_24dp, "privacy",  R.color.grey_dark))

        // The adapter is created before any view exists and kept in a field; setupRecyclerView
        // attaches it once the RecyclerView has been found.
        adapter = SettingsAdapter(requireContext(), listSettings, this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        Log.d(TAG, "onCreateView()")

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val rootView = inflater.inflate(R.layout.fragment_settings, container, false)

        recyclerView = rootView.findViewById(R.id.fragment_settings_recycler_view)
        spinnerFlags = rootView.findViewById(R.id.fragment_settings_spinner_countries)
        textChooseLanguage = rootView.findViewById(R.id.fragment_settings_text_languages)
        buttonLogout = rootView.findViewById(R.id.fragment_settings_button_logout)

        buttonLogout.setOnClickListener(OnButtonLogoutClickListener())

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The order matters. The adapter must be attached before setupTranslations refreshes it.
        // setupCountriesFlag sets a spinner position, and the resulting selection callback goes
        // through updateCountrySelected, which can run setupTranslations a second time under the
        // new language.
        setupRecyclerView()
        setupCountriesFlag()
        setupTranslations()
    }

    fun setupTranslations() {
        // If translationAPI is null the whole step is skipped, including refreshMultiLanguageTuto.
        // The three content texts then stay at their last values, which are empty on first use.
        if (AppCore.translationAPI != null) {
            AppCore.translationAPI!!.translateTextView(textChooseLanguage, getString(R.string.setting_text_language))
            AppCore.translationAPI!!.translateButton(buttonLogout, getString(R.string.setting_button_logout))
            adapter?.refreshSettings()
            refreshMultiLanguageTuto()
        }
    }

    /**
     * These hold the HTML for the active language and are read only by OnItemSettingClicked. A
     * config whose field for that language is null stores the literal text "null", not an empty
     * string.
     */
    var textPrivacyPolicy: String = ""
    var textAboutUs: String = ""
    var textTermsConditions: String = ""

    fun refreshMultiLanguageTuto() {
        if (AppCore.translationAPI != null) {

            // A null or empty config list changes nothing. Tags are compared ignoring case, and if
            // two configs share a tag, the later one in the list wins.
            AppCore.listSpecialConfig?.let {
                if (it.isNotEmpty()) {
                    for (config in AppCore.listSpecialConfig!!) {
                        val tag = config.tag
                        if (!tag.isNullOrEmpty()) {
                            if (tag.equals("html.setting.privacypolicy", ignoreCase = true)) {
                                // Only "en", "id" and "th" have branches. Any other language code
                                // leaves the field unchanged. "id" reads config.ind; for example,
                                // tag "HTML.Setting.Privacypolicy" with code "id" sets
                                // textPrivacyPolicy from config.ind.
                                when (AppCore.translationAPI!!.codeLanguage) {
                                    "en" -> {
                                        textPrivacyPolicy = config.en ?: "null"
                                    }

                                    "id" -> {
                                        textPrivacyPolicy = config.ind ?: "null"
                                    }

                                    "th" -> {
                                        textPrivacyPolicy = config.th ?: "null"
                                    }
                                }
                            } else if (tag.equals("html.setting.about", ignoreCase = true)) {
                                when (AppCore.translationAPI!!.codeLanguage) {
                                    "en" -> {
                                        textAboutUs = config.en ?: "null"
                                    }

                                    "id" -> {
                                        textAboutUs = config.ind ?: "null"
                                    }

                                    "th" -> {
                                        textAboutUs = config.th ?: "null"
                                    }
                                }
                            } else if (tag.equals("html.setting.termsofuse", ignoreCase = true)) {
                                when (AppCore.translationAPI!!.codeLanguage) {
                                    "en" -> {
                                        textTermsConditions = config.en ?: "null"
                                    }

                                    "id" -> {
                                        textTermsConditions = config.ind ?: "null"
                                    }

                                    "th" -> {
                                        textTermsConditions = config.th ?: "null"
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    fun setupRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter
    }

    private fun setupCountriesFlag() {
        Log.d(TAG, "setupCountriesFlag()")
        val listCountries = ArrayList<CountryFlag>()
        // English is always at position 0. Indonesian, when present, is at position 1, so the list
        // has one or two entries.
        listCountries.add(CountryFlag("English", R.drawable.en, "en"))

        // Indonesian is offered to everyone except customers from Singapore
        val currentCustomer = AppCore.currentCustomer
        val countryCode = currentCustomer?.country?.code
        // A missing customer or country gives a null code. The nullable equals returns false for
        // null against "sg", so Indonesian is still added.
        if (!countryCode.equals("sg", ignoreCase = true)) {
            listCountries.add(CountryFlag("Indonesia", R.drawable.ind, "id"))
        }

        countriesAdapter = CountriesAdapter(requireActivity(), listCountries)
        spinnerFlags.adapter = countriesAdapter

        spinnerFlags.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parentView: AdapterView<*>?,
                selectedItemView: View?,
                position: Int,
                id: Long
            ) {
                // This guard keeps a position outside listCountries from being looked up.
                if (position < listCountries.size) {
                    val textCountryCode = listCountries[position].textCountryCode
                    updateCountrySelected(textCountryCode)
                }
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {
                // Do nothing
            }
        }

        // Runs after the listener is set, so the position chosen here is reported to
        // onItemSelected and applied through updateCountrySelected.
        checkCountrySelected()
    }

    private fun checkCountrySelected() {
        // With no dataManager, the stored language is taken to be "en", which selects English.
        val localLanguage = if (AppCore.dataManager != null) AppCore.dataManager!!.localLanguage else "en"

        // Each stored code maps to a spinner position, and the check below confirms the choice.
        // For example, "id" selects position 1, whose code "id" matches, so it stays. "hk" also
        // selects position 1, but "id" differs from "hk", so the selection resets to 0.
        if (localLanguage.equals("en", ignoreCase = true)) {
            spinnerFlags.setSelection(0)
        } else if (localLanguage.equals("hk", ignoreCase = true)) {
            spinnerFlags.setSelection(1)
        } else if (localLanguage.equals("id", ignoreCase = true)) {
            spinnerFlags.setSelection(1)
        } else if (localLanguage.equals("kr", ignoreCase = true)) {
            spinnerFlags.setSelection(3)
        } else if (localLanguage.equals("tw", ignoreCase = true)) {
            spinnerFlags.setSelection(4)
        } else if (localLanguage.equals("th", ignoreCase = true)) {
            spinnerFlags.setSelection(2)
        }
        // A position the list doesn't have, or an entry of another language, falls back to the
        // first entry
        if (spinnerFlags.selectedItemPosition >= spinnerFlags.count ||
                !(spinnerFlags.selectedItem as CountryFlag).textCountryCode.equals(localLanguage, ignoreCase = true)) {
            spinnerFlags.setSelection(0)
        }
    }

    fun updateCountrySelected(codeCountry: String) {
        // lastSelectedCountry starts empty, so the first selection always applies a language.
        // Reselecting the same code, in any case, skips the language change and re-translation.
        if (!lastSelectedCountry.equals(codeCountry, ignoreCase = true)) {
            lastSelectedCountry = codeCountry
            // The language changes before setupTranslations runs, so the translation calls and the
            // content lookup see the new code.
            AppCore.changeLanguage(codeCountry)
            setupTranslations()
        }
    }

    fun rateMe() {
        // Tries the store app's market URI first. When no installed app handles that scheme,
        // startActivity throws ActivityNotFoundException, and the same listing is opened as a web
        // URL instead.
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity?.packageName)
                )
            );
        } catch (anfe: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + activity?.packageName)
                )
            )
        }
    }

    /**
     * Destinations not listed here do nothing. Each NavigationManager call makes a new instance
     * and starts the named activity from the host activity.
     */
    override fun OnItemSettingClicked(setting: Setting) {
        when (setting.destination) {
            "notif" -> NavigationManager().launchActivity(requireActivity(), NotificationsActivity::class.java)
            "ban" -> NavigationManager().launchActivity(requireActivity(), BanListActivity::class.java)
            "faq" -> NavigationManager().launchActivity(requireActivity(), FAQActivity::class.java)
            "contact" -> NavigationManager().launchActivity(requireActivity(), ContactActivity::class.java)
            "rate" -> rateMe()
            "about" -> {
                // The content and title go into shared AppCore fields right before launch, because
                // ConfigDetailActivity is started without any extras. The title is a fixed English
                // string, while the content follows the active language.
                AppCore.currentContent = textAboutUs
                AppCore.currentContentTitle = "About Us"
                NavigationManager().launchActivity(requireActivity(), ConfigDetailActivity::class.java)
            }
            "cgu" -> {
                AppCore.currentContent = textTermsConditions
                AppCore.currentContentTitle = "Terms & Conditions"
                NavigationManager().launchActivity(requireActivity(), ConfigDetailActivity::class.java)
            }
            "privacy" -> {
                AppCore.currentContent = textPrivacyPolicy
                AppCore.currentContentTitle = "Privacy Policy"
                NavigationManager().launchActivity(requireActivity(), ConfigDetailActivity::class.java)
            }
        }
    }

    /**
     * Logout only sends a "logout" notification through AppCore. This fragment clears no state and
     * does not navigate.
     */
    inner class OnButtonLogoutClickListener: View.OnClickListener {
        override fun onClick(v: View?) {
            AppCore.sendNotifications("logout", "true")
        }
    }
}
