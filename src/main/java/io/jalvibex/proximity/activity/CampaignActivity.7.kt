package io.jalvibex.proximity.activity

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import com.parse.ParseException
import com.parse.SaveCallback
import io.jalvibex.proximity.adapter.PostsListingAdapter
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.BanEntry
import io.jalvibex.proximity.model.Campaign
import io.jalvibex.proximity.model.CampaignPost
import io.jalvibex.proximity.model.Influencer
import io.jalvibex.proximity.utils.NavigationManager
import io.jalvibex.proximity.webservices.ParseAPI

// This file is part of the CampaignActivity class and holds its click handlers, ban list
// handling and link opening. The other parts of the class are not shown here.
// Members used here but declared elsewhere in the class:
//   private fun refreshPosts()
//   private fun loadCampaignInfos()
//   fun saveCampaignWithStatus(status: String)
class CampaignActivity : SuperActivity(), PostsListingAdapter.OnPostInteractionListener {

    var isInStore: Boolean = false
    private var currentCampaign: Campaign? = null

    private val TAG: String = javaClass.simpleName

    /**
     * Requires AppCore.currentCustomer to be set; the !! throws before the loading screen is
     * hidden if it is null.
     */
    fun addInfluencerToBanList(influencer: Influencer) {
        Log.d(TAG, "addInfluencerToBanList() :: " + influencer.getFirstName() + " " +influencer.getLastName())
        showLoadingScreen()
        // The loading screen is hidden first in the callback, so it closes on both success and
        // failure.
        ParseAPI.addInfluencerToBanList(
            AppCore.currentCustomer!!, influencer
        ) { isOK: Boolean, entry: BanEntry?, errorMessage: String? ->
            hideLoadingScreen()
            if (isOK) {
                if (entry != null) {
                    // The shared ban list is created on first use, and a new entry is appended, so
                    // a later lookup with lastOrNull finds it.
                    if (AppCore.currentBanList == null) {
                        AppCore.currentBanList = ArrayList<BanEntry>()
                    }
                    AppCore.currentBanList!!.add(entry)
                }
                // Posts are refreshed after any successful call, even when no entry came back.
                refreshPosts()
            } else {
                // A null or empty server message falls back to "Error Unknown", so the dialog
                // never shows a blank text.
                if (errorMessage != null && errorMessage.isNotEmpty()) {
                    errorToAddInfluencerToBanList(errorMessage)
                } else {
                    errorToAddInfluencerToBanList("Error Unknown")
                }
            }
        }
    }

    fun changeInfluencerBanList(banEntry: BanEntry, isBanned: Boolean) {
        // Requires banEntry.influencer to be non-null; the !! throws otherwise.
        Log.d(TAG, "addInfluencerToBanList() :: " +
                "${banEntry.influencer!!.firstName} " +
                "${banEntry.influencer!!.lastName}" +
                " initially banned = ${banEntry.isBanned}")
        showLoadingScreen()
        // The flag is set on the entry before saving, so the background save stores the new value
        // and later lookups see it.
        banEntry.isBanned = isBanned
        banEntry.saveInBackground(SaveCallback { parseException: ParseException? ->
            hideLoadingScreen()
            if (parseException != null) {
                errorToAddInfluencerToBanList(parseException.localizedMessage)
            } else {
                refreshPosts()
            }
        })
    }

    fun errorToAddInfluencerToBanList(errorMessage: String) {
        Log.d(TAG, "errorToAddInfluencerToBanList() :: " + errorMessage)
        val mNavigationManager: NavigationManager = NavigationManager()
        mNavigationManager.showError(
            this,
            "Error Ban List",
            errorMessage
        )
    }

    fun cancelCampaign() {
        val mNavigationManager: NavigationManager = NavigationManager()
        mNavigationManager.showError(
            this,
            "Cancel Campaign",
            "You are about to cancel this campaign, if you choose so you won't be able to see it anymore.",
            "Ok", { dialog: DialogInterface?, which: Int -> saveCampaignWithStatus("cancel") },
            "Nevermind", null
        )
    }

    fun resumeCampaign() {
        // Resuming saves "start" at once, with no confirmation dialog, unlike cancel, pause and
        // finish.
        saveCampaignWithStatus("start")
    }

    fun pauseCampaign() {
        val mNavigationManager: NavigationManager = NavigationManager()
        mNavigationManager.showError(
            this,
            "Pause Campaign",
            "You are about to pause the campaign, you can resume it anytime you want.",
            "Continue",
            { dialog: DialogInterface?, which: Int -> saveCampaignWithStatus("pause") },
            "Cancel", null
        )
    }

    fun finishCampaign() {
        val mNavigationManager: NavigationManager = NavigationManager()
        mNavigationManager.showError(
            this,
            "End Campaign",
            "You are about to end this campaign, if you choose so you won't be able to resume it later. Continue?",
            "Yes", { dialog: DialogInterface?, which: Int -> saveCampaignWithStatus("finish") },
            "No", null
        )
    }

    fun askToAddBanList(influencer: Influencer) {
        val mNavigationManager: NavigationManager = NavigationManager()
        // Here the first button only closes the dialog and the second one confirms, the reverse of
        // the campaign dialogs above.
        mNavigationManager.showError(this,
            "Add to Ban list?",
            "By adding this influencer to your ban list, he won't be able to see and participate to your future campaigns.",
            "Nevermind", null,
            "Yes, add to it",
            { dialog: DialogInterface?, which: Int -> addInfluencerToBanList(influencer) })

    }

    fun askToAddBanList(banEntry: BanEntry) {
        val mNavigationManager: NavigationManager = NavigationManager()
        mNavigationManager.showError(this,
            "Add to Ban list?",
            "By adding this influencer to your ban list, he won't be able to see and participate to your future campaigns.",
            "Nevermind", null,
            "Yes, add to it",
            { dialog: DialogInterface?, which: Int -> changeInfluencerBanList(banEntry, true) })
    }

    fun askToRemoveFromBanList(banEntry: BanEntry) {
        val mNavigationManager: NavigationManager = NavigationManager()
        mNavigationManager.showError(this,
            "Remove from Ban list?",
            "By removing this influencer from your ban list, he will be able once again to see and participate to your future campaigns.",
            "Nevermind", null,
            "Yes, remove ban",
            { dialog: DialogInterface?, which: Int -> changeInfluencerBanList(banEntry, false) })
    }

    fun actionMoreOnPostInfluencer(influencer: Influencer) {
        // A null or empty ban list means there is no entry to reuse, so a new ban is offered.
        if (AppCore.currentBanList != null && !AppCore.currentBanList!!.isEmpty()) {
            var entry: BanEntry? =
                AppCore.currentBanList!!.lastOrNull { p -> p.influencer == influencer }
            if (entry != null) {
                // An existing entry is toggled in place rather than added again, so one influencer
                // keeps a single entry.
                if (entry.isBanned) {
                    askToRemoveFromBanList(entry)
                } else {
                    askToAddBanList(entry)
                }
            } else {
                askToAddBanList(influencer)
            }
        } else {
            askToAddBanList(influencer)
        }
    }

    /**
     * Manage buttons clicked
     */
    inner class OnButtonCancelClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            cancelCampaign()
        }
    }

    inner class OnButtonResumeClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            resumeCampaign()
        }
    }

    inner class OnButtonPauseClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            pauseCampaign()
        }
    }

    inner class OnButtonStopClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            finishCampaign()
        }
    }

    inner class OnButtonRestartClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            restartCampaign()
        }
    }

    inner class OnButtonEditCampaignClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            openEditCampaign()
        }
    }

    inner class OnButtonStartNewDraftClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            // The draft must take the current campaign before it is replaced below; the other
            // order would store the new empty campaign as the draft.
            AppCore.draftCampaign = AppCore.currentCampaign
            AppCore.draftCampaign?.isInStore = isInStore
            AppCore.openDraftCampaign = true
            // Both the draft and the fresh campaign carry this screen's isInStore value.
            AppCore.currentCampaign = Campaign()
            AppCore.currentCampaign?.setInStore(isInStore)
            onBackPressed()
        }
    }

    fun openEditCampaign() {
        Log.d(TAG, "openEditCampaign()")
        val mNavigationManager = NavigationManager()
        mNavigationManager.launchActivity(this, EditCampaignActivity::class.java)
    }

    fun openLink(webLink: String?) {
        Log.d(TAG, "openLink()")
        if (webLink != null && webLink.isNotEmpty()) {
            var webLink1 = webLink
            if (!webLink1.startsWith("http://") && !webLink1.startsWith("https://")) webLink1 =
                "http://$webLink1"
            val openUrlIntent = Intent(Intent.ACTION_VIEW, Uri.parse(webLink1))
            startActivity(openUrlIntent)
        }
    }

    fun restartCampaign() {
    }

    override fun onButtonViewPostClickListener(post: CampaignPost) {
        Log.d(TAG, "onButtonViewPostClickListener()")
        if (post.getUrl() != null && !post.getUrl()!!.isEmpty()) {
            openLink(post.getUrl())
        }
    }

    override fun OnButtonMoreViewClickListener(influencer: Influencer)     {
        Log.d(TAG, "onButtonViewPostClickListener()")
        actionMoreOnPostInfluencer(influencer)
    }


}
