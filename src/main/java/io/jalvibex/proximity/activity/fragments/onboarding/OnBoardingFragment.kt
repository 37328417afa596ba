/*
 * Shows one onboarding page: a title, a description and an optional picture, passed in as
 * arguments by newInstance. onCreate reads the arguments, onCreateView binds the views, and
 * onViewCreated fills them before asking setupMultiLanguage to replace the texts with translations
 * when AppCore.translationAPI is set. The original strings stay in the fields, so each refresh
 * translates from them again rather than from an earlier translation.
 */
package io.jalvibex.proximity.activity.fragments.onboarding

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import io.jalvibex.proximity.R
import io.jalvibex.proximity.core.AppCore

import kotlin.jvm.JvmStatic

class OnBoardingFragment : Fragment() {

    val TAG = "OnBoardingFragment"

    // Variables
    private lateinit var imgBackground: ImageView
    private lateinit var textTitle: TextView
    private lateinit var textDescription: TextView

    private var titleStep: String? = null
    private var descriptionStep: String? = null
    /**
     * Drawable resource id; 0, which is also what getInt returns for a missing key, means no
     * picture.
     */
    private var pictureStep: Int = 0

    private val ARG_PARAM1 = "param1"
    private val ARG_PARAM2 = "param2"
    private val ARG_PARAM3 = "param3"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            titleStep = it.getString(ARG_PARAM1)
            descriptionStep = it.getString(ARG_PARAM2)
            pictureStep = it.getInt(ARG_PARAM3)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val v = inflater.inflate(R.layout.fragment_on_boarding, container, false)

        imgBackground = v.findViewById(R.id.fragment_on_boarding_img_background)
        textTitle = v.findViewById(R.id.fragment_on_boarding_text_title)
        textDescription = v.findViewById(R.id.fragment_on_boarding_text_description)

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (titleStep.isNullOrEmpty()) {
            // INVISIBLE keeps the text's space in the layout, while a missing picture below uses
            // GONE and gives up its space.
            textTitle.visibility = View.INVISIBLE
        } else {
            textTitle.visibility = View.VISIBLE
            textTitle.text = titleStep
        }

        if (descriptionStep.isNullOrEmpty()) {
            textDescription.visibility = View.INVISIBLE
        } else {
            textDescription.visibility = View.VISIBLE
            textDescription.text = descriptionStep
        }

        // Any positive value is treated as a drawable id, e.g. 0 hides the image view.
        if (pictureStep > 0) {
            imgBackground.visibility = View.VISIBLE
            imgBackground.setImageResource(pictureStep)
        } else {
            imgBackground.visibility = View.GONE
        }

        setupMultiLanguage()
    }

    fun refresh() {
        Log.d(TAG, "refresh()")
        setupMultiLanguage()
    }

    fun setupMultiLanguage() {
        Log.d(TAG, "setupMultiLanguage()")
        if (AppCore.translationAPI != null) {

            // Translation runs only when both texts are present; if either is empty, neither one
            // is translated.
            if (!titleStep.isNullOrEmpty() && !this.descriptionStep.isNullOrEmpty()) {
                Log.d(TAG, "setupMultiLanguage() :: original title = $titleStep & description = $descriptionStep")

                // translate runs on the caller's thread; only the view updates below are posted to
                // the UI thread, and requireActivity throws if the fragment is not attached.
                val newTitle = AppCore.translationAPI!!.translate(titleStep!!)
                val newDescription = AppCore.translationAPI!!.translate(descriptionStep!!)

                Log.d(TAG, "setupMultiLanguage() :: new translated title = $newTitle & description = $newDescription")

                requireActivity().runOnUiThread {
                    textTitle.text = newTitle
                    textDescription.text = newDescription
                }

            }
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(title:String, description:String, picture:Int) =
            OnBoardingFragment().apply {
                // Values travel in the arguments Bundle, which the framework restores when it
                // recreates the fragment, rather than through constructor parameters.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, title)
                    putString(ARG_PARAM2, description)
                    putInt(ARG_PARAM3, picture)
                }
            }
    }
}
