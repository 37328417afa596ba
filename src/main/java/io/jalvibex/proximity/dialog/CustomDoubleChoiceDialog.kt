/*
 * Shows a two-choice dialog with a title, a description and two button labels, which the second
 * constructor stores in the fragment arguments and the getters read back. onCreateDialog inflates
 * the layout, fills the views, gives each button its own click listener and runs the translation
 * pass. onCreateView then lets back and outside touches close the dialog. The listener is not
 * taken from the host in onAttach but assigned from outside through the public field. Each button
 * calls its own listener method and then dismisses.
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

class CustomDoubleChoiceDialog : DialogFragment {

    val TAG: String = "CustomDialog"


    /**
     * The fragment manager recreates a shown dialog (after a rotation or a restored process) with
     * this constructor, and gives it back the arguments the other one set.
     */
    constructor() : super()

    constructor(title: String, description: String, actionOne: String, actionTwo: String) : super() {
        // Unlike the one-button dialog, this one stores no translation tags or image, so only
        // these four strings survive recreation.
        arguments = bundleOf("title" to title, "description" to description, "actionOne" to actionOne, "actionTwo" to actionTwo)
    }

    /**
     * Cleared in onDetach, so after reattachment it must be assigned again or both buttons only
     * close the dialog. A dialog the fragment manager recreates has none either, until its host
     * (the Campaigns tab, on resume) assigns it again.
     */
    var mListener: OnDoubleChoiceCustomDialogInteractionListener? = null
    /**
     * Each getter reads the arguments on every access; a missing key or bundle gives an empty
     * string, so the view shows blank text.
     */
    private  val titleDialog: String get() = arguments?.getString("title") ?: ""
    private  val descriptionDialog: String get() = arguments?.getString("description") ?: ""
    private  val actionDialogOne: String get() = arguments?.getString("actionOne") ?: ""
    private  val actionDialogTwo: String get() = arguments?.getString("actionTwo") ?: ""

    private  var imgDialog: Int = 0
    private lateinit var imgPicto: ImageView
    private lateinit var textTitle: TextView
    private lateinit var textInformation: TextView

    private lateinit var buttonBottomChoiceFirst: Button
    private lateinit var buttonBottomChoiceSecond: Button

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())
        val inflater = requireActivity().layoutInflater

        val view = inflater.inflate(R.layout.dialog_double_choice_custom_fragment, null)

        imgPicto = view.findViewById(R.id.double_choice_custom_custom_dialog_img_picto)

        textTitle = view.findViewById(R.id.double_choice_custom_custom_dialog_text_title)
        textInformation = view.findViewById(R.id.double_choice_custom_dialog_text_description)

        buttonBottomChoiceFirst = view.findViewById(R.id.double_choice_custom_dialog_button_first)
        buttonBottomChoiceSecond = view.findViewById(R.id.double_choice_custom_dialog_button_second)

        textTitle.text = titleDialog
        textInformation.text = descriptionDialog
        buttonBottomChoiceFirst.text = actionDialogOne
        buttonBottomChoiceSecond.text = actionDialogTwo

        if(imgDialog > 0)
            imgPicto.setImageResource(imgDialog)

        // Each button gets its own listener instance, so the first and second choices reach
        // different callback methods.
        buttonBottomChoiceFirst.setOnClickListener(OnButtonFirstChoiceClickListener())
        buttonBottomChoiceSecond.setOnClickListener(OnButtonSecondChoiceClickListener())

        // Must come after the lateinit views are assigned above; only the untagged translation
        // runs, since this dialog takes no tags.
        setupMultiLanguage()


        return builder.setView(view)
            .create()


    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Back and outside touches cancel this dialog. That path calls neither listener method, so
        // the host sees no choice at all.
        dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.setCancelable(true)
        dialog!!.setCanceledOnTouchOutside(true)


        return super.onCreateView(inflater, container, savedInstanceState)
    }

    fun setupMultiLanguage(){

        // With no translation service set, the title, description and both labels stay as passed
        // in.
        if (AppCore.translationAPI != null) {

            AppCore.translationAPI!!.translateTextView(textTitle)
            AppCore.translationAPI!!.translateTextView(textInformation)

            AppCore.translationAPI!!.translateButton(buttonBottomChoiceFirst)
            AppCore.translationAPI!!.translateButton(buttonBottomChoiceSecond)
        }
    }

    interface OnDoubleChoiceCustomDialogInteractionListener {
        fun buttonFirstActionCustomDialogDidClick()
        fun buttonSecondActionCustomDialogDidClick()
    }

    /**
     * Nothing is checked here, so the host need not implement the listener interface.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    inner class OnButtonFirstChoiceClickListener : View.OnClickListener {

        override fun onClick(v: View?) {
            // The callback runs before dismiss, while the dialog is still added; a callback that
            // shows another dialog does so before this one closes.
            mListener?.buttonFirstActionCustomDialogDidClick()
            dismiss()
        }

    }

    inner class OnButtonSecondChoiceClickListener : View.OnClickListener {

        override fun onClick(v: View?) {
            mListener?.buttonSecondActionCustomDialogDidClick()
            dismiss()
        }

    }

}
