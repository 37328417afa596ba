package io.jalvibex.proximity.dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import io.jalvibex.proximity.R

/**
 * Spinner shown over the screen while a request runs (SuperActivity.showLoadingScreen). It cannot
 * be closed by the user; the activity dismisses it when the request ends.
 */
class LoadingDialog : DialogFragment() {

    private val TAG = "LoadingDialog"

    // Kept here because updateProgress may be called before the dialog view exists; they are
    // shown once onCreateDialog binds the text.
    private var message: String? = null
    private var percent: Int = -1

    private var textMessage: TextView? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())
        val inflater = requireActivity().layoutInflater

        val view = inflater.inflate(R.layout.dialog_loading, null)

        textMessage = view.findViewById(R.id.loading_dialog_text_message)
        refreshMessage()

        return builder.setView(view)
            .create()
    }

    /**
     * The transparent window background lets only the layout show, and back presses or outside
     * touches do not close it.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.setCancelable(false)
        dialog!!.setCanceledOnTouchOutside(false)

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        textMessage = null
    }

    /**
     * Shows the message under the spinner, followed by the percent when it is between 0 and 100,
     * e.g. "Uploading (40%)". A null or empty message with no valid percent hides the text.
     */
    fun updateProgress(message: String?, percent: Int) {
        Log.d(TAG, "updateProgress() :: message = $message / percent = $percent")
        this.message = message
        this.percent = percent
        refreshMessage()
    }

    private fun refreshMessage() {
        val text = textMessage ?: return

        var content = message ?: ""
        if (percent in 0..100) {
            content = if (content.isEmpty()) "$percent%" else "$content ($percent%)"
        }

        text.text = content
        text.visibility = if (content.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Marks the host of this dialog; it has nothing to implement, since the dialog reports nothing
     * back.
     */
    interface OnLoadingInteractionListener
}
