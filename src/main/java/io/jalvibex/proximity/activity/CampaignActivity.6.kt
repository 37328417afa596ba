package io.jalvibex.proximity.activity

import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import io.jalvibex.proximity.R
import io.jalvibex.proximity.adapter.PostsListingAdapter
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.Campaign

/**
 * Shows one campaign's status badge and the option buttons allowed for that status, and saves
 * status changes to the in-store or online record.
 */
class CampaignActivity : SuperActivity(), PostsListingAdapter.OnPostInteractionListener {

    private val TAG = "CampaignActivity"

    // Private attributes
    private var currentCampaign: Campaign? = null

    // Private views
    private lateinit var textStatus: TextView
    private lateinit var layoutOptionsBar: RelativeLayout
    private lateinit var buttonOptionRestart: Button
    private lateinit var buttonOptionResume: Button
    private lateinit var buttonOptionStop: Button
    private lateinit var buttonOptionPause: Button
    private lateinit var buttonOptionCancel: Button

    // ---------------------------------- ACTIONS ----------------------------------

    // Reset all the buttons making them all hidden
    fun resetButton() {
        buttonOptionRestart.visibility = View.GONE
        buttonOptionResume.visibility = View.GONE
        buttonOptionStop.visibility = View.GONE
        buttonOptionPause.visibility = View.GONE
        buttonOptionCancel.visibility = View.GONE
    }

    // Update status
    fun updateStatus(status: String) {

        // Hide every option button first, so each branch only turns on the ones its status allows;
        // without this, buttons from the previous status would stay visible.
        resetButton()

        // Status strings must match exactly, including case; "preapproved", "pre-approved" and
        // "waiting" all show as In Review with Cancel available.
        when (status) {
            "completed" -> {
                // translationAPI must be set before any status is shown, or the !! throws.
                textStatus.text = AppCore.translationAPI!!.translate("Completed")
                textStatus.setBackgroundResource(R.drawable.background_small_rounded_blue)

                buttonOptionCancel.visibility = View.GONE
            }
            "cancel" -> {
                textStatus.text = AppCore.translationAPI!!.translate("Cancelled")
                textStatus.setBackgroundResource(R.drawable.background_small_rounded_pink)

                // Cancelled, ended and unrecognised statuses hide the whole options bar, and no
                // branch in this method shows it again.
                layoutOptionsBar.visibility = View.GONE
            }
            "preapproved" -> {
                textStatus.text = AppCore.translationAPI!!.translate("In Review")
                textStatus.setBackgroundResource(R.drawable.background_small_rounded_blue)

                buttonOptionCancel.visibility = View.VISIBLE
            }
            "finish" -> {
                textStatus.text = AppCore.translationAPI!!.translate("Ended")
                textStatus.setBackgroundResource(R.drawable.background_small_rounded_red)

                layoutOptionsBar.visibility = View.GONE
            }
            "onhold" -> {
                textStatus.text = AppCore.translationAPI!!.translate("On Hold")
                textStatus.setBackgroundResource(R.drawable.background_small_rounded_yellow)

                buttonOptionCancel.visibility = View.GONE
            }
            "pause" -> {
                textStatus.text = AppCore.translationAPI!!.translate("Paused")
                textStatus.setBackgroundResource(R.drawable.background_small_rounded_yellow)

                buttonOptionResume.visibility = View.VISIBLE
                buttonOptionStop.visibility = View.VISIBLE
            }
            "start" -> {
                textStatus.text = AppCore.translationAPI!!.translate("On Going")
                textStatus.setBackgroundResource(R.drawable.background_small_rounded_green)

                buttonOptionPause.visibility = View.VISIBLE
                buttonOptionStop.visibility = View.VISIBLE
            }
            "waiting" -> {
                textStatus.text = AppCore.translationAPI!!.translate("In Review")
                textStatus.setBackgroundResource(R.drawable.background_small_rounded_blue)

                buttonOptionCancel.visibility = View.VISIBLE
            }
            "approved" -> {
                textStatus.text = AppCore.translationAPI!!.translate("Approved")
                textStatus.setBackgroundResource(R.drawable.background_small_rounded_green)

                buttonOptionCancel.visibility = View.VISIBLE
            }
            "pre-approved" -> {
                textStatus.text = AppCore.translationAPI!!.translate("In Review")
                textStatus.setBackgroundResource(R.drawable.background_small_rounded_blue)

                buttonOptionCancel.visibility = View.VISIBLE
            }
            else -> {
                textStatus.text = AppCore.translationAPI!!.translate("Unknown")
                textStatus.setBackgroundResource(R.drawable.background_small_rounded_pink)

                layoutOptionsBar.visibility = View.GONE
            }
        }
    }

    // ---------------------------------- SAVE ----------------------------------

    // Save a campaign on the online or in-store
    fun saveCampaignWithStatus(status: String) {
        Log.d(TAG, "saveCampaign()")

        // With no current campaign, or when the record matching isInStore is null, nothing is
        // saved and no loading screen appears.
        if (currentCampaign != null) {
            if (currentCampaign!!.isInStore && currentCampaign!!.campainInStore != null) {
                showLoadingScreen()
                // The new state is written locally before saving, so the success branch reads it
                // back to refresh the badge.
                currentCampaign!!.campainInStore!!.state = status
                currentCampaign!!.campainInStore!!.saveInBackground {
                    // The loading screen is dismissed on both success and failure.
                    dismissLoadingScreen()

                    // A null exception means the save succeeded.
                    if (it == null) {
                        updateStatus(currentCampaign!!.campainInStore!!.state.toString())
                        showDialog("Campaign", "The campaign has been updated")
                    } else {
                        Log.d(TAG, "error: " + it.message.toString())
                        showDialog("Error", AppCore.translationAPI!!.translate("ErrorOcurred"))
                    }
                }
            } else if (!currentCampaign!!.isInStore && currentCampaign!!.campainOnline != null) {
                // Same flow as the in-store branch, for the online record.
                showLoadingScreen()
                currentCampaign!!.campainOnline!!.state = status
                currentCampaign!!.campainOnline!!.saveInBackground {
                    dismissLoadingScreen()

                    if (it == null) {
                        updateStatus(currentCampaign!!.campainOnline!!.state.toString())
                        showDialog("Campaign", "The campaign has been updated")
                    } else {
                        Log.d(TAG, "error: " + it.message.toString())
                        showDialog("Error", AppCore.translationAPI!!.translate("ErrorOcurred"))
                    }
                }
            }
        }
    }
}
