/*
 * Runs a five-page introductory tour with a language picker, shown before login. onCreate first
 * sends a user with a stored Parse session straight to HomeActivity. Otherwise it wires the
 * buttons, builds the pager of OnBoardingFragment pages, applies translated button labels and
 * fills the flag spinner. Page changes flow through OnViewPagerChangedListener into updateUI,
 * which swaps Skip and Next for Confirm on the last page. A spinner pick goes through
 * updateCountrySelected to AppCore.changeLanguage, and both that and the translations-loaded
 * notification end in refreshLanguage, which relabels the buttons and refreshes every page.
 */
package io.jalvibex.proximity.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView

import androidx.viewpager.widget.ViewPager
import com.parse.ParseUser

import io.jalvibex.proximity.R
import io.jalvibex.proximity.activity.fragments.onboarding.OnBoardingFragment
import io.jalvibex.proximity.adapter.CountriesAdapter
import io.jalvibex.proximity.adapter.NavigationPagerAdapter
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.CountryFlag
import io.jalvibex.proximity.utils.CustomViewPager
import io.jalvibex.proximity.utils.NavigationManager

class OnBoardingActivity : SuperActivity() {

    val TAG = "FormActivity"

    /**
     * Built in setupCountriesFlag from a two-entry list and handed to the flag spinner.
     */
    var countriesAdapter : CountriesAdapter? = null

    private lateinit var spinnerFlags : Spinner

    private lateinit var buttonSkip : Button
    private lateinit var buttonNextStep : Button
    private lateinit var buttonConfirm : Button
    private var buttonBack : ImageButton? = null
    private var textTitle : TextView? = null

    private lateinit var viewPager: CustomViewPager
    private lateinit var pagerAdapter: NavigationPagerAdapter

    /**
     * The five pages are kept here as well as in pagerAdapter, so refreshLanguage can call refresh
     * on each one; setupViewPager assigns them all once.
     */
    private var fragmentOnBoardingOne : OnBoardingFragment? = null
    private var fragmentOnBoardingTwo : OnBoardingFragment? = null
    private var fragmentOnBoardingThree : OnBoardingFragment? = null
    private var fragmentOnBoardingFour : OnBoardingFragment? = null
    private var fragmentOnBoardingFive : OnBoardingFragment? = null

    /**
     * Country code the screen currently shows. It starts at "en", so the spinner's first report of
     * the English row does not trigger a language change.
     */
    var lastSelectedCountry = "en"

    /**
     * Registered in onCreate under "translations-loaded" and unregistered in onDestroy. When
     * translations arrive, the button labels and pages are redrawn with them.
     */
    val translationLoadedNotification = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            Log.d(TAG, "NOTIFICATION RECEIVED :: translations loaded ! -> time to reload datas")

            // reload data
            refreshLanguage()
        }
    }

    /***
     * Lifecycle Activity Methods
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A stored session skips the tour: Home
        if (ParseUser.getCurrentUser() != null) {
            NavigationManager().launchActivity(this, HomeActivity::class.java)
            finish()
            // Returning here skips setContentView and every lateinit assignment below, so none of
            // the setup after this point runs for a logged-in user.
            return
        }

        setContentView(R.layout.activity_on_boarding)

        // 1. setup UI component
        viewPager = findViewById(R.id.on_boarding_view_pager)
        buttonSkip = findViewById(R.id.on_boarding_button_skip)
        buttonNextStep = findViewById(R.id.on_boarding_button_next)
        buttonConfirm = findViewById(R.id.on_boarding_button_proceed)
        spinnerFlags = findViewById(R.id.on_boarding_spinner_countries)

        // 2. Setup user Intent
        buttonSkip.setOnClickListener(OnButtonSkipClickListener)
        buttonNextStep.setOnClickListener(OnButtonNextClickListener)
        buttonConfirm.setOnClickListener(OnButtonConfirmClickListener)

        // Hide confirm button by default
        buttonConfirm.visibility = View.GONE

        // 3. setup data
        setupViewPager() // setup viewpager
        // Labels are translated only after the buttons are found. If AppCore.translationAPI is
        // still null, the text set by the layout stays until a translations-loaded notification
        // calls refreshLanguage.
        setupMultiLanguage() // set data from multi language

        // setup flags
        setupCountriesFlag()

        // Registration comes after the views and fragments are set up, because the receiver's
        // refreshLanguage uses the buttons and the five fragments.
        AppCore.registerToNotifications(this, "translations-loaded", translationLoadedNotification)
    }

    override fun onBackPressed() {
        if (viewPager.currentItem == 0) {
            // If the user is currently looking at the first step, allow the system to handle the
            // Back button. This calls finish() on this activity and pops the back stack.
            super.onBackPressed()
        } else {
            // Otherwise, select the previous step.
            pushToPrevious()
        }
    }

    override fun onDestroy() {
        // Unregistering before super.onDestroy means a later translations-loaded notification no
        // longer reaches this destroyed activity.
        AppCore.unregisterFromNotifications(this, translationLoadedNotification)
        super.onDestroy()
    }


    // --- LANGUAGE
    fun setupMultiLanguage() {
        // Each button is passed to translateButton with the text of its string resource. Nothing
        // happens while the API is null.
        if (AppCore.translationAPI != null) {

            // button confirm
            AppCore.translationAPI!!.translateButton(buttonConfirm, getString(R.string.boarding_button_proceed) )

            // button next
            AppCore.translationAPI!!.translateButton(buttonNextStep, getString(R.string.boarding_button_next) )

            // button skip
            AppCore.translationAPI!!.translateButton(buttonSkip, getString(R.string.boarding_button_skip) )
        }
    }

    /**
     * Reached after a spinner language change or a translations-loaded notification; it relabels
     * the buttons first, then the pages.
     */
    fun refreshLanguage() {
        // reload all string from multi language
        setupMultiLanguage()

        // if all fragment are initialized, refresh them all too
        if (fragmentOnBoardingOne != null
            && fragmentOnBoardingTwo != null
            && fragmentOnBoardingThree != null
            && fragmentOnBoardingFour != null
            && fragmentOnBoardingFive != null) {

            // Pages are refreshed only when all five exist. setupViewPager assigns them before the
            // spinner listener or the receiver is installed, so both callers find them set.
            fragmentOnBoardingOne!!.refresh()
            fragmentOnBoardingTwo!!.refresh()
            fragmentOnBoardingThree!!.refresh()
            fragmentOnBoardingFour!!.refresh()
            fragmentOnBoardingFive!!.refresh()
        }
    }

    /***
     * PRIVATE FUNCTION
     */

    private fun setupViewPager() {

        // 1. setup pager adapter
        pagerAdapter = NavigationPagerAdapter(supportFragmentManager)

        // 2. init fragment
        fragmentOnBoardingOne = OnBoardingFragment.newInstance("Boost Your Business", "Boost your traffic, sales and social media with vetted influencers", R.drawable.picture_influencer_escalator)
        // The order of addFragment calls below fixes the pager positions 0 to 4. updateUI treats
        // position 4, the fifth page, as the last one.
        fragmentOnBoardingTwo = OnBoardingFragment.newInstance("3 Easy Steps", "Run as many offers as you want straight from TokoTown App", R.drawable.picture_influencer_water)
        fragmentOnBoardingThree = OnBoardingFragment.newInstance("No Complexity", "All complexity removed Simply exchange product & service for content & media reach", R.drawable.picture_influencer_drink)
        fragmentOnBoardingFour = OnBoardingFragment.newInstance("Amazing Content", "Influencers come physically or redeem your offer online to create and publish amazing content that you can re-use", R.drawable.picture_influencer_pizza)
        fragmentOnBoardingFive = OnBoardingFragment.newInstance("Start Your Campaign", "Monitor all content, reach and engagements on your dashboard. Start your campaign now and become the talk of the town", R.drawable.picture_influencer_shopping)

        // 3. add fragment to adapter
        pagerAdapter.addFragment(fragmentOnBoardingOne!!, "OnBoarding One")
        pagerAdapter.addFragment(fragmentOnBoardingTwo!!, "OnBoarding Two")
        pagerAdapter.addFragment(fragmentOnBoardingThree!!, "OnBoarding Three")
        pagerAdapter.addFragment(fragmentOnBoardingFour!!, "OnBoarding Four")
        pagerAdapter.addFragment(fragmentOnBoardingFive!!, "OnBoarding Five")

        // 4. add adapter to pager
        viewPager.setAdapter(pagerAdapter)

        // 5. setup default param
        viewPager.setOffscreenPageLimit(100)

        // 6. listen to page changes and set default fragment
        viewPager.addOnPageChangeListener(OnViewPagerChangedListener())

        // The offscreen limit of 100 above exceeds the five pages, so the pager keeps every page's
        // fragment instead of dropping distant ones. Position 0 already matches the button state
        // set in onCreate: Skip and Next are shown and Confirm is gone.
        viewPager.setCurrentItem(0)
    }

    /**
     * Example: moving from page 3 to page 4 hides Skip and Next and shows Confirm. Going back to
     * page 3 restores Skip and Next and hides Confirm again.
     */
    fun updateUI(position : Int) {
        if (position == 4) {
            buttonSkip.visibility = View.GONE
            buttonNextStep.visibility = View.GONE

            buttonConfirm.visibility = View.VISIBLE
        }
        else {
            buttonSkip.visibility = View.VISIBLE
            buttonNextStep.visibility = View.VISIBLE

            buttonConfirm.visibility = View.GONE
        }
    }

    /**
     * ViewPager clamps the index to the adapter's range, so a call on the last page keeps the
     * pager there.
     */
    fun pushToNext() {
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
    }

    /**
     * onBackPressed calls this only when the current item is above 0, so the target index never
     * goes below zero.
     */
    fun pushToPrevious() {
        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
    }

    /**
     * Shared by Skip and Confirm. Calling finish takes the tour off the back stack, so pressing
     * Back on the login screen does not return to it.
     */
    fun goToLoginActivity() {
        // launch login
        NavigationManager().launchActivity(
            this, LoginActivity::class.java
        )

        // close onboarding
        finish()
    }

    private fun setupCountriesFlag() {
        Log.d(TAG, "setupCountriesFlag()");
        // init country flag
        var listCountries: ArrayList<CountryFlag> = ArrayList<CountryFlag>()
        // Spinner rows follow this order: row 0 is English ("en") and row 1 is Indonesian ("id").
        listCountries.add(CountryFlag("English", R.drawable.en, "en"))
        listCountries.add(CountryFlag("Indonesia", R.drawable.ind, "id"))

        countriesAdapter = CountriesAdapter(this, listCountries)

        spinnerFlags.setAdapter(countriesAdapter)

        spinnerFlags.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                adapterView: AdapterView<*>?,
                view: View?,
                position: Int,
                l: Long
            ) {
                // modify country selected
                if (position < listCountries.size) {
                    // The size check ignores any position the spinner reports outside this list.
                    val textCountryCode = listCountries.get(position).textCountryCode
                    updateCountrySelected(textCountryCode)
                }

            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}

        }

        // select the flag of the current language
        checkCountrySelected()
    }

    /**
     * Reads the stored local language, falling back to "en" when AppCore.dataManager is null, and
     * selects the matching spinner row. A code that matches no branch leaves the selection as it
     * is. The spinner listener then reports the row. For "en" that is row 0, whose code equals
     * lastSelectedCountry, so nothing reloads. For "id" it is row 1, whose code differs from "en",
     * so the language switches.
     */
    private fun checkCountrySelected() {

        var countryCode = "en"
        if (AppCore.dataManager != null) {
            countryCode = AppCore.dataManager!!.localLanguage
        }

        if (countryCode.equals("en", ignoreCase = true)) {
            spinnerFlags.setSelection(0)
        }
        else if (countryCode.equals("hk", ignoreCase = true)) {
            spinnerFlags.setSelection(1)
        }
        else if (countryCode.equals("id", ignoreCase = true)) {
            spinnerFlags.setSelection(1)
        }
        else if (countryCode.equals("kr", ignoreCase = true)) {
            spinnerFlags.setSelection(3)
        }
        else if (countryCode.equals("tw", ignoreCase = true)) {
            spinnerFlags.setSelection(4)
        }
        else if (countryCode.equals("th", ignoreCase = true)) {
            spinnerFlags.setSelection(2)
        }
    }

    fun updateCountrySelected(codeCountry : String)
    {
        // The comparison ignores case, so picking the flag already in use, such as "EN" against
        // "en", causes no reload.
        if (lastSelectedCountry.equals(codeCountry, ignoreCase = true) == false)
        {
            lastSelectedCountry = codeCountry

            // lastSelectedCountry is updated before the change, so a repeated report of the same
            // row is skipped.
            AppCore.changeLanguage(lastSelectedCountry)

            // refresh all data after changing country
            refreshLanguage()

        }
    }


    // update the buttons when the page changes
    inner class OnViewPagerChangedListener : ViewPager.OnPageChangeListener {
        /**
         * Every page change, whether from a swipe, Next or Back, updates the buttons here.
         */
        override fun onPageSelected(position: Int) {
            updateUI(position)
        }

        override fun onPageScrollStateChanged(state: Int) {
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }
    }

    /***
     * BUTTON LISTENERS
     */

    private val OnButtonNextClickListener: View.OnClickListener = View.OnClickListener { v -> pushToNext() }

    private val OnButtonPreviousClickListener: View.OnClickListener = View.OnClickListener { v-> pushToPrevious() }

    /**
     * Skip and Confirm do the same thing: both leave the tour for LoginActivity.
     */
    private val OnButtonSkipClickListener: View.OnClickListener = View.OnClickListener { v-> goToLoginActivity() }

    private val OnButtonConfirmClickListener: View.OnClickListener = View.OnClickListener { v -> goToLoginActivity() }


}
