/*
 * Shows a one-button message dialog that back and outside touches cannot close, built from a
 * title, a description, a button label, optional translation tags and an optional image resource.
 * The second constructor packs these into the fragment arguments, and the getters read them back
 * from there, so the values outlive recreation. onCreateDialog inflates the layout, fills the
 * views and runs the translation pass. onAttach requires the host context to implement the
 * listener, and the button notifies it before dismissing.
 */
package io.jalvibex.proximity.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import io.jalvibex.proximity.R
import io.jalvibex.proximity.core.AppCore

class CustomDialog : DialogFragment {

    val TAG: String = "CustomDialog"


    /**
     * The fragment manager recreates a shown dialog (after a rotation or a restored process) with
     * this constructor, and gives it back the arguments the other one set.
     */
    constructor() : super()

    /**
     * Null tags are stored as null in the bundle and come back as null from getString, which
     * setupMultiLanguage treats as no tag.
     */
    constructor(title: String, tagTitle:String?, description: String, tagDescription:String?, action: String, tagAction:String?,picto : Int) : super() {
        arguments = bundleOf("title" to title, "tagTitle" to tagTitle, "description" to description,
            "tagDescription" to tagDescription, "action" to action, "tagAction" to tagAction, "picto" to picto)
    }

    private var mListener: OnCustomDialogInteractionListener? = null
    /**
     * Each getter reads the arguments on every access; a missing key or bundle gives an empty
     * string, so the view shows blank text instead of failing.
     */
    private  val titleDialog: String get() = arguments?.getString("title") ?: ""
    private  val descriptionDialog: String get() = arguments?.getString("description") ?: ""
    private  val actionDialog: String get() = arguments?.getString("action") ?: ""

    private  val tagTitleDialog: String? get() = arguments?.getString("tagTitle")
    private  val tagDescriptionDialog: String? get() = arguments?.getString("tagDescription")
    private  val tagActionDialog: String? get() = arguments?.getString("tagAction")


    /**
     * A missing picto reads as 0, which the check in onCreateDialog treats as no image, so the
     * layout's own picture stays.
     */
    private  val imgDialog: Int get() = arguments?.getInt("picto") ?: 0
    private lateinit var imgPicto: ImageView
    private lateinit var textTitle: TextView
    private lateinit var textInformation: TextView

    private lateinit var buttonBottom: Button

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())
        val inflater = requireActivity().layoutInflater

        val view = inflater.inflate(R.layout.dialog_custom_fragment, null)

        imgPicto = view.findViewById(R.id.custom_dialog_img_picto)

        textTitle = view.findViewById(R.id.custom_dialog_text_title)
        textInformation = view.findViewById(R.id.custom_dialog_text_description)

        buttonBottom = view.findViewById(R.id.custom_dialog_button_confirm)

        textTitle.text = titleDialog
        textInformation.text = descriptionDialog
        buttonBottom.text = actionDialog

        if(imgDialog > 0)
            imgPicto.setImageResource(imgDialog)

        buttonBottom.setOnClickListener(OnButtonConfirmClickListener())

        // Must come after the lateinit views are assigned above, or it would touch uninitialized
        // fields.
        setupMultiLanguage()


        return builder.setView(view)
            .create()


    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // DialogFragment has already created the dialog by this point. With cancel turned off for
        // back and outside touch, the confirm button is the only way to close it.
        dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.setCancelable(false)
        dialog!!.setCanceledOnTouchOutside(false)


        return super.onCreateView(inflater, container, savedInstanceState)
    }

    fun setupMultiLanguage(){

        // With no translation service set, the texts stay exactly as passed in.
        if (AppCore.translationAPI != null) {

            AppCore.translationAPI!!.translateTextView(textTitle)
            AppCore.translationAPI!!.translateTextView(textInformation)

            AppCore.translationAPI!!.translateButton(buttonBottom)

            // This runs after the untagged pass, so for a view with a non-empty tag the tagged
            // call is the last one applied.
            if(tagTitleDialog.isNullOrEmpty() == false){
                AppCore.translationAPI!!.translateTextView(textTitle,tagTitleDialog!!)
            }

            if(tagDescriptionDialog.isNullOrEmpty() == false){
                AppCore.translationAPI!!.translateTextView(textInformation,tagDescriptionDialog!!)
            }

            if(tagActionDialog.isNullOrEmpty() == false){
                AppCore.translationAPI!!.translateButton(buttonBottom,tagActionDialog!!)
            }

        }
    }

    interface OnCustomDialogInteractionListener {
        fun buttonActionCustomDialogDidClick()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only the host context is checked, so a fragment implementing the interface is not
        // enough; the activity must implement it, or attaching throws.
        if (context is OnCustomDialogInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement OnCustomDialogInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    inner class OnButtonConfirmClickListener : View.OnClickListener {

        override fun onClick(v: View?) {
            // The host is notified before dismiss, while the dialog is still added.
            mListener?.buttonActionCustomDialogDidClick()
            dismiss()
        }

    }

}
