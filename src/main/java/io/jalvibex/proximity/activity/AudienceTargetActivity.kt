/*
 * Collects a campaign's audience settings (genders, age ranges, a minimum follower count and a
 * free-text brief) and writes them into AppCore.currentCampaign before opening the campaign
 * options screen. onCreate binds the views, gives each gender and age button a toggle listener,
 * seeds the flags and fields from AppCore.draftCampaign and translates the labels. onPostResume
 * then fills the follower field from the campaign, unless a draft value or an earlier pass already
 * did. The boolean flags hold the selection state: click listeners flip them and the refresh
 * methods redraw icons from them. Next runs checkInfos, which validates in a fixed order and
 * writes only when every check passes.
 */
package io.jalvibex.proximity.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import io.jalvibex.proximity.R
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.utils.NavigationManager
import io.jalvibex.proximity.utils.SnackBarManager

/**
 * Selection state lives in the six flags and follower-field state in followersFromCampaign; every
 * view field is lateinit and assigned in onCreate, so touching one before that throws
 * UninitializedPropertyAccessException.
 */
class AudienceTargetActivity : SuperActivity() {

    /**
     * Age flags start false and become true only through a draft or a click. refreshAgeRange draws
     * from them and checkInfos turns them into the ageRank list.
     */
    var isAge18Selected = false
    var isAge25Selected = false
    var isAge40Selected = false
    var isAge65Selected = false

    /**
     * Gender flags may both be true at once; checkInfos only requires at least one.
     */
    var isFemaleSelected = false
    var isMaleSelected = false

    private lateinit var textTitleNavBar: TextView


    private lateinit var textTitleInfluencerTarget: TextView
    private lateinit var textTitleAgeRange: TextView
    private lateinit var textTitleAnythingElse: TextView

    private lateinit var textSexeMale: TextView
    private lateinit var textSexeFemale: TextView

    private lateinit var textAge18: TextView
    private lateinit var textAge25: TextView
    private lateinit var textAge40: TextView
    private lateinit var textAge65: TextView

    private lateinit var textMinFollowers: TextView
    private lateinit var textMinFollowersInfos: TextView

    private lateinit var editTextMinFollowers: EditText
    private lateinit var editTextMoreInfos: EditText

    private lateinit var buttonMinFollowers: Button
    private lateinit var buttonNext: Button
    private lateinit var buttonAge18: Button
    private lateinit var buttonAge25: Button
    private lateinit var buttonAge40: Button
    private lateinit var buttonAge65: Button
    private lateinit var buttonSexeFemale: Button
    private lateinit var buttonSexeMale: Button

    private lateinit var imgCheckSexeFemale: ImageView
    private lateinit var imgCheckSexeMale: ImageView
    private lateinit var imgBackgroundSexeFemale: ImageView
    private lateinit var imgBackgroundSexeMale: ImageView

    private lateinit var imgCheckAge18: ImageView
    private lateinit var imgCheckAge25: ImageView
    private lateinit var imgCheckAge40: ImageView
    private lateinit var imgCheckAge65: ImageView
    private lateinit var imgBackgroundAge18: ImageView
    private lateinit var imgBackgroundAge25: ImageView
    private lateinit var imgBackgroundAge40: ImageView
    private lateinit var imgBackgroundAge65: ImageView

    /**
     * Tag for the Log.d call in setupDraftInfos.
     */
    private val TAG = "AudienceTargetActivity"

    /**
     * Set while the min-followers field is to take the campaign's count on the next resume: the
     * first one, and the return from the followers list. Other resumes keep what the field holds,
     * a draft's count or one the user typed.
     */
    private var followersFromCampaign = true
    /**
     * One shared instance, so removeTextChangedListener in refreshUI can find and drop the same
     * object before it is added again.
     */
    private val minFollowersWatcher = OnTextNumberMinFollowersChanged()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_audience_target)

        // From SuperActivity; null is passed through as given.
        addBackNavigationButton(null)

        // The count of free influencers is shown only when a customer is loaded; otherwise the
        // call is skipped.
        if (AppCore.currentCustomer != null) {
            updateNumberInfluencersLeft(AppCore.currentCustomer!!.influencersFree)

        }

        //TOP BAR
        textTitleNavBar = findViewById(R.id.nav_top_bar_text_title)
        //AUDIENCE TARGET
        textTitleInfluencerTarget = findViewById(R.id.audience_target_infos_text_title)
        textTitleAgeRange = findViewById(R.id.audience_target_age_text_title)
        textTitleAnythingElse = findViewById(R.id.audience_target_text_title_infos_sup)

        //BASIC INFOS SEXE
        textSexeMale = findViewById(R.id.audience_target_infos_sexe_text_male)
        textSexeFemale = findViewById(R.id.audience_target_infos_sexe_text_female)

        //BASIC INFOS AGE
        textAge18 = findViewById(R.id.audience_target_infos_age_text_18)
        textAge25 = findViewById(R.id.audience_target_infos_age_text_25)
        textAge40 = findViewById(R.id.audience_target_infos_age_text_40)
        textAge65 = findViewById(R.id.audience_target_infos_age_text_65)

        // INFOS SUP.
        textMinFollowers = findViewById(R.id.audience_target_text_min_followers)
        textMinFollowersInfos = findViewById(R.id.audience_target_infos_text)
        editTextMinFollowers = findViewById(R.id.audience_target_edit_text_min_followers)
        editTextMoreInfos = findViewById(R.id.audience_target_edit_text_infos_sup)

        buttonMinFollowers = findViewById(R.id.audience_target_button_min_followers)
        buttonNext = findViewById(R.id.audience_target_button_next)
        buttonAge18 = findViewById(R.id.audience_target_infos_age_button_18)
        buttonAge25 = findViewById(R.id.audience_target_infos_age_button_25)
        buttonAge40 = findViewById(R.id.audience_target_infos_age_button_40)
        buttonAge65 = findViewById(R.id.audience_target_infos_age_button_65)
        buttonSexeFemale = findViewById(R.id.audience_target_infos_sexe_button_female)
        buttonSexeMale = findViewById(R.id.audience_target_infos_sexe_button_male)

        imgCheckSexeFemale =
            findViewById(R.id.audience_target_infos_sexe_img_icon_check_female)
        imgCheckSexeMale =
            findViewById(R.id.audience_target_infos_sexe_img_icon_check_male)
        imgBackgroundSexeFemale =
            findViewById(R.id.audience_target_infos_sexe_img_background_female)
        imgBackgroundSexeMale =
            findViewById(R.id.audience_target_infos_sexe_img_background_male)

        imgCheckAge18 = findViewById(R.id.audience_target_infos_age_img_icon_check_18)
        imgCheckAge25 = findViewById(R.id.audience_target_infos_age_img_icon_check_25)
        imgCheckAge40 = findViewById(R.id.audience_target_infos_age_img_icon_check_40)
        imgCheckAge65 = findViewById(R.id.audience_target_infos_age_img_icon_check_65)
        imgBackgroundAge18 =
            findViewById(R.id.audience_target_infos_age_img_background_18)
        imgBackgroundAge25 =
            findViewById(R.id.audience_target_infos_age_img_background_25)
        imgBackgroundAge40 =
            findViewById(R.id.audience_target_infos_age_img_background_40)
        imgBackgroundAge65 =
            findViewById(R.id.audience_target_infos_age_img_background_65)

        buttonSexeFemale.setOnClickListener(OnButtonSexeFemaleClickListener())
        buttonSexeMale.setOnClickListener(OnButtonSexeMaleClickListener())

        buttonAge18.setOnClickListener(OnButtonAge18ClickListener())
        buttonAge25.setOnClickListener(OnButtonAge25ClickListener())
        buttonAge40.setOnClickListener(OnButtonAge40ClickListener())
        buttonAge65.setOnClickListener(OnButtonAge65ClickListener())
        buttonNext.setOnClickListener(OnButtonNextClickListener())

        buttonMinFollowers.setOnClickListener(OnButtonMinFollowersClickListener())

        // With no current campaign the nav-bar title keeps its layout text.
        if (AppCore.currentCampaign != null) {
            when (AppCore.currentCampaign!!.isInStore) {
                true -> {
                    // The English title is set first so it stays when translationAPI is null; the
                    // safe call below skips translation in that case and otherwise replaces it.
                    textTitleNavBar.text = "Create In Store Campaign"
                    AppCore.translationAPI?.translateTextView(
                        textTitleNavBar,
                        getString(R.string.title_text_create_in_store)
                    )
                }
                false -> {
                    textTitleNavBar.text = "Create Online Campaign"
                    AppCore.translationAPI?.translateTextView(
                        textTitleNavBar,
                        getString(R.string.title_text_create_online)
                    )
                }
            }
        }

        // Must run after the views are bound above, since it writes to the flags' icons and to
        // both edit texts. It also runs before the first onPostResume, so a draft follower count
        // can clear followersFromCampaign before refreshUI checks it.
        setupDraftInfos()
        setupMultiLanguage()
    }

    override fun onPostResume() {
        super.onPostResume()

        // When AppCore.isForceBack is set, the screen backs out at once instead of refreshing the
        // follower field.
        if (AppCore.isForceBack) {
            onBackPressed()
        } else {
            // This runs after onCreate on each resume; the min-followers field is rewritten only
            // while followersFromCampaign is set.
            refreshUI()
        }
    }

    /**
     * Copies a saved draft into the screen; with no draft nothing changes and the flags stay
     * false. It only ever sets flags to true, so it adds to the defaults rather than replacing
     * them.
     */
    private fun setupDraftInfos() {

        Log.d(TAG, "setupDraftInfos()")
        val draftCampaign = AppCore.draftCampaign
        draftCampaign?.let {
            // refreshBasicInfos redraws both genders from both flags, so calling it after each
            // flag is harmless.
            if (it.isMaleAuthorized) {
                isMaleSelected = true
                refreshBasicInfos()
            }
            if (it.isFemaleAuthorized) {
                isFemaleSelected = true
                refreshBasicInfos()
            }
            // Each entry is compared with the four known labels; unknown values are ignored and
            // duplicates just set the same flag again. For example ["25", "65", "25"] checks only
            // the 25 and 65 boxes. The icons are redrawn once, after the loop.
            if (!it.ageRank.isNullOrEmpty()) {
                for (age: String in it.ageRank!!) {
                    if (age.equals("18", true)) {
                        isAge18Selected = true
                    }
                    if (age.equals("25", true)) {
                        isAge25Selected = true
                    }
                    if (age.equals("40", true)) {
                        isAge40Selected = true
                    }
                    if (age.equals("65", true)) {
                        isAge65Selected = true
                    }
                }
                refreshAgeRange()
            }
            // nbFollowers is written as its decimal string, so 5000 becomes "5000". It stays over
            // the campaign's recommended count until a pick on the followers list.
            if (it.nbFollowers != null) {
                editTextMinFollowers.setText(it.nbFollowers.toString())
                followersFromCampaign = false
            }
            // An empty or null brief leaves the field as the layout set it.
            if (!it.moreInfos.isNullOrEmpty()) {
                editTextMoreInfos.setText(it.moreInfos)
            }
        }

    }

    /**
     * Does nothing when AppCore.translationAPI is null, so every label keeps its layout text. The
     * nav-bar title is translated separately in onCreate.
     */
    fun setupMultiLanguage() {
        if (AppCore.translationAPI != null) {
            //AUDIENCE TARGET
            AppCore.translationAPI!!.translateTextView(
                textTitleInfluencerTarget,
                getString(R.string.target_text_title_influencers)
            )
            AppCore.translationAPI!!.translateTextView(
                textTitleAgeRange,
                getString(R.string.target_text_title_age)
            )
            AppCore.translationAPI!!.translateTextView(
                textTitleAnythingElse,
                getString(R.string.target_text_title_else)
            )

            //BASIC INFOS SEXE
            AppCore.translationAPI!!.translateTextView(
                textSexeMale,
                getString(R.string.target_text_male)
            )
            AppCore.translationAPI!!.translateTextView(
                textSexeFemale,
                getString(R.string.target_text_female)
            )
            //BASIC INFOS AGE
            AppCore.translationAPI!!.translateTextView(
                textAge18,
                getString(R.string.target_text_18)
            )
            AppCore.translationAPI!!.translateTextView(
                textAge25,
                getString(R.string.target_text_25)
            )
            AppCore.translationAPI!!.translateTextView(
                textAge40,
                getString(R.string.target_text_40)
            )
            AppCore.translationAPI!!.translateTextView(
                textAge65,
                getString(R.string.target_text_65)
            )
            AppCore.translationAPI!!.translateTextView(
                textMinFollowers,
                getString(R.string.target_text_min_followers)
            )
            AppCore.translationAPI!!.translateTextView(
                textMinFollowersInfos,
                getString(R.string.target_text_min_followers_infos)
            )
            // Only the hint of the brief field is translated, so any draft text already written
            // stays.
            AppCore.translationAPI!!.translateEditTextHint(
                editTextMoreInfos,
                getString(R.string.target_hint_else)
            )
            AppCore.translationAPI!!.translateButton(
                buttonNext,
                getString(R.string.target_button_next)
            )
        }
    }

    /**
     * Runs on each resume but does work only while followersFromCampaign is set, and clears it
     * first so later resumes keep what the user typed. Example: campaign count 0 passes the >= 0
     * test, so the field shows "0" with the info text, yet checkInfos will still reject 0. A count
     * of -1 takes the else branch and the field shows "1000".
     */
    fun refreshUI() {

        if (!followersFromCampaign) return
        followersFromCampaign = false
        val currentCampaign = AppCore.currentCampaign
        // A negative or missing count counts as unset. Only a real count shows the info text and
        // gets the watcher (registered once) that hides it on edit.
        if (currentCampaign?.nbFollowers != null && currentCampaign.nbFollowers!! >= 0) {
            editTextMinFollowers.setText(currentCampaign.nbFollowers.toString())
            // Made visible after setText, not before: if an earlier pass already added the
            // watcher, setText fires it and hides the info text, and this line shows it again.
            textMinFollowersInfos.visibility = View.VISIBLE
            editTextMinFollowers.removeTextChangedListener(minFollowersWatcher)
            editTextMinFollowers.addTextChangedListener(minFollowersWatcher)
        } else {
            // With a campaign count missing or negative the field falls back to 1000. A watcher
            // from an earlier pass may still be attached; it only hides the info text, which this
            // branch hides anyway.
            editTextMinFollowers.setText("1000")
            textMinFollowersInfos.visibility = View.GONE
        }
    }

    /**
     * Redraws all four age boxes from the flags. A checked box shows its icon and the orange
     * stroke; an unchecked one gets the light grey stroke and an INVISIBLE icon, which keeps its
     * layout space so the row does not shift.
     */
    fun refreshAgeRange() {
        if (isAge18Selected) {
            imgCheckAge18.visibility = View.VISIBLE
            imgBackgroundAge18.setImageResource(R.drawable.background_rounded_stroke_orange)
        } else {
            imgCheckAge18.visibility = View.INVISIBLE
            imgBackgroundAge18.setImageResource(R.drawable.background_rounded_stroke_grey_light)
        }
        if (isAge25Selected) {
            imgCheckAge25.visibility = View.VISIBLE
            imgBackgroundAge25.setImageResource(R.drawable.background_rounded_stroke_orange)
        } else {
            imgCheckAge25.visibility = View.INVISIBLE
            imgBackgroundAge25.setImageResource(R.drawable.background_rounded_stroke_grey_light)
        }
        if (isAge40Selected) {
            imgCheckAge40.visibility = View.VISIBLE
            imgBackgroundAge40.setImageResource(R.drawable.background_rounded_stroke_orange)
        } else {
            imgCheckAge40.visibility = View.INVISIBLE
            imgBackgroundAge40.setImageResource(R.drawable.background_rounded_stroke_grey_light)
        }
        if (isAge65Selected) {
            imgCheckAge65.visibility = View.VISIBLE
            imgBackgroundAge65.setImageResource(R.drawable.background_rounded_stroke_orange)
        } else {
            imgCheckAge65.visibility = View.INVISIBLE
            imgBackgroundAge65.setImageResource(R.drawable.background_rounded_stroke_grey_light)
        }
    }

    /**
     * Same drawing rule as refreshAgeRange, applied to the two gender boxes.
     */
    fun refreshBasicInfos() {

        if (isFemaleSelected) {
            imgCheckSexeFemale.visibility = View.VISIBLE
            imgBackgroundSexeFemale.setImageResource(R.drawable.background_rounded_stroke_orange)
        } else {
            imgCheckSexeFemale.visibility = View.INVISIBLE
            imgBackgroundSexeFemale.setImageResource(R.drawable.background_rounded_stroke_grey_light)
        }
        if (isMaleSelected) {
            imgCheckSexeMale.visibility = View.VISIBLE
            imgBackgroundSexeMale.setImageResource(R.drawable.background_rounded_stroke_orange)
        } else {
            imgCheckSexeMale.visibility = View.INVISIBLE
            imgBackgroundSexeMale.setImageResource(R.drawable.background_rounded_stroke_grey_light)
        }
    }

    /**
     * Checks run in order (gender, age, follower count, brief), and the first failure shows its
     * snackbar and returns false before anything is written. On success it overwrites the gender
     * flags, ageRank, nbFollowers and moreInfos of AppCore.currentCampaign, which must be non-null
     * by then.
     */
    fun checkInfos(): Boolean {
        if (!(isMaleSelected || isFemaleSelected)) {
            SnackBarManager().showErrorTop(
                this,
                "Gender Missing",
                "Please choose at least one gender to participate to your campaign."
            )
            return false
        }
        if (!(isAge18Selected || isAge25Selected || isAge40Selected || isAge65Selected)) {
            SnackBarManager().showErrorTop(
                this,
                "Age Range Missing",
                "Please choose a least one range of age for this campaign."
            )
            return false
        }
        // An empty field, zero, or a number beyond Int range is rejected here, before anything
        // is written, so toInt() below always succeeds.
        if ((editTextMinFollowers.text.toString().toIntOrNull() ?: 0) <= 0) {
            SnackBarManager().showErrorTop(
                this,
                "Min. Followers Missing",
                "Please choose the minimum of followers required for influencers who wants to participate to this campaign."
            )
            return false
        }
        // A brief of only spaces trims to empty and fails just like an empty field.
        if (editTextMoreInfos.text.isNullOrEmpty() || editTextMoreInfos.text.trim().isEmpty()) {
            SnackBarManager().showErrorTop(
                this,
                "Campaign Brief Missing",
                "Please enter your brief"
            )
            return false
        }
        // The list is always built in ascending order, whatever the click order: picking 65 then
        // 18 stores ["18", "65"].
        val ageRank = ArrayList<String>()
        if (isAge18Selected) ageRank.add("18")
        if (isAge25Selected) ageRank.add("25")
        if (isAge40Selected) ageRank.add("40")
        if (isAge65Selected) ageRank.add("65")
        AppCore.currentCampaign!!.isMaleAuthorized = isMaleSelected
        AppCore.currentCampaign!!.isFemaleAuthorized = isFemaleSelected
        AppCore.currentCampaign!!.ageRank = ageRank
        // The check above made sure the field holds a positive whole number that fits in an Int.
        AppCore.currentCampaign!!.nbFollowers = editTextMinFollowers.text.toString().toInt()
        if (!editTextMoreInfos.text.isNullOrEmpty()) {
            AppCore.currentCampaign!!.moreInfos = editTextMoreInfos.text.toString()
        }
        return true
    }

    fun goToMinimumFollowersActivity() {
        // The followers flag was set by the click listener before this call, so the return from
        // that screen refills the field from the campaign.
        NavigationManager().launchActivity(this, NumberFollowerActivity::class.java)
    }

    fun goToOptionsCampaignActivity() {
        // Reached only after checkInfos has returned true and written the campaign.
        NavigationManager().launchActivity(this, OptionsCampaignActivity::class.java)
    }

    /**
     * Each click flips the flag, so a second click undoes the first, then redraws the gender
     * boxes.
     */
    inner class OnButtonSexeFemaleClickListener : OnSuperClickListener() {
        override fun onClick(v: View) {
            super.onClick(v)
            isFemaleSelected = !isFemaleSelected
            refreshBasicInfos()
        }
    }

    inner class OnButtonSexeMaleClickListener : OnSuperClickListener() {
        override fun onClick(v: View) {
            super.onClick(v)
            isMaleSelected = !isMaleSelected
            refreshBasicInfos()
        }
    }

    /**
     * Same toggle pattern for the age buttons; each one flips only its own flag and redraws all
     * four boxes.
     */
    inner class OnButtonAge18ClickListener : OnSuperClickListener() {
        override fun onClick(v: View) {
            super.onClick(v)
            isAge18Selected = !isAge18Selected
            refreshAgeRange()
        }
    }

    inner class OnButtonAge25ClickListener : OnSuperClickListener() {
        override fun onClick(v: View) {
            super.onClick(v)
            isAge25Selected = !isAge25Selected
            refreshAgeRange()
        }
    }

    inner class OnButtonAge40ClickListener : OnSuperClickListener() {
        override fun onClick(v: View) {
            super.onClick(v)
            isAge40Selected = !isAge40Selected
            refreshAgeRange()
        }
    }

    inner class OnButtonAge65ClickListener : OnSuperClickListener() {
        override fun onClick(v: View) {
            super.onClick(v)
            isAge65Selected = !isAge65Selected
            refreshAgeRange()
        }
    }

    inner class OnButtonMinFollowersClickListener : OnSuperClickListener() {
        override fun onClick(v: View) {
            super.onClick(v)
            // Set before leaving so the next onPostResume lets refreshUI overwrite the field, even
            // one filled from a draft or typed by the user.
            followersFromCampaign = true
            goToMinimumFollowersActivity()
        }
    }

    /**
     * Navigation happens only when checkInfos passes; on failure the user stays here with the
     * snackbar shown.
     */
    inner class OnButtonNextClickListener : OnSuperClickListener() {
        override fun onClick(v: View) {
            super.onClick(v)
            if (checkInfos()) {
                goToOptionsCampaignActivity()
            }
        }
    }

    /**
     * Registered only by refreshUI(), once, and only when the campaign already carries a follower
     * count. Its sole job is the visibility change below.
     */
    inner class OnTextNumberMinFollowersChanged : TextWatcher {

        /**
         * Required by TextWatcher; nothing is needed before a change.
         */
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        /**
         * Fires on every text change, including the setText calls in refreshUI while the watcher
         * is attached, not only on typing. Once the text is hidden, later changes leave it hidden
         * until refreshUI shows it again.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Hide the hint once the user edits the value
            if (textMinFollowersInfos.visibility == View.VISIBLE) {
                textMinFollowersInfos.visibility = View.GONE
            }
        }

        /**
         * Required by TextWatcher; the visibility change in onTextChanged is all the watcher does.
         */
        override fun afterTextChanged(s: Editable?) {
        }


    }
}
