// Stand-in for MediaSlider (com.zeuskartik.mediaslider): a small working replacement with only the members this app
// calls (the library is not served by any registry). It shows images only (loaded with Glide).
package com.zeuskartik.mediaslider

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide

/** A full-screen pager of images; subclasses call loadMediaSliderView (e.g. in onCreate). */
open class MediaSliderActivity : AppCompatActivity() {

    private val urls = ArrayList<String>()
    private var viewPager: ViewPager? = null

    /** The page shown (tag of the ViewPager in the view tree: PAGER_TAG). */
    val currentPosition: Int
        get() = viewPager?.currentItem ?: 0

    /**
     * Shows mediaUrls starting at startPosition, with an optional title bar on top, an "n/total" counter at
     * the bottom and previous/next buttons. Colors are "#RRGGBB" strings. Only images are shown, whatever
     * the mediaType.
     */
    fun loadMediaSliderView(
        mediaUrls: ArrayList<String>,
        mediaType: String,
        isTitleVisible: Boolean,
        isMediaCountVisible: Boolean,
        isNavigationVisible: Boolean,
        title: String,
        titleBackgroundColor: String,
        titleTextColor: String?,
        startPosition: Int
    ) {
        // The mediaType argument is never read, so every URL is loaded as an image, whereas the
        // MediaSlider library can also show videos in its pages.
        urls.clear()
        urls.addAll(mediaUrls)

        val root = FrameLayout(this)
        root.setBackgroundColor(Color.BLACK)

        val pager = ViewPager(this)
        pager.id = View.generateViewId()
        pager.tag = PAGER_TAG
        pager.adapter = ImagesAdapter()
        root.addView(pager, FrameLayout.LayoutParams(MATCH, MATCH))

        if (isTitleVisible) {
            val titleView = TextView(this)
            titleView.text = title
            titleView.gravity = Gravity.CENTER
            titleView.setPadding(dp(16), dp(16), dp(16), dp(16))
            titleView.setBackgroundColor(color(titleBackgroundColor, Color.BLACK))
            titleView.setTextColor(color(titleTextColor, Color.WHITE))
            root.addView(titleView, FrameLayout.LayoutParams(MATCH, WRAP, Gravity.TOP))
        }

        val countView = TextView(this)
        countView.setTextColor(Color.WHITE)
        countView.setPadding(dp(16), dp(16), dp(16), dp(16))
        if (isMediaCountVisible) {
            root.addView(countView, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        }

        if (isNavigationVisible) {
            val previous = Button(this)
            previous.text = "<"
            previous.setOnClickListener { pager.currentItem = pager.currentItem - 1 }
            root.addView(previous, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER_VERTICAL or Gravity.START))
            val next = Button(this)
            next.text = ">"
            next.setOnClickListener { pager.currentItem = pager.currentItem + 1 }
            root.addView(next, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER_VERTICAL or Gravity.END))
        }

        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                countView.text = "${position + 1}/${urls.size}"
            }
        })
        val start = startPosition.coerceIn(0, maxOf(0, urls.size - 1))
        pager.currentItem = start
        countView.text = if (urls.isEmpty()) "0/0" else "${start + 1}/${urls.size}"

        viewPager = pager
        setContentView(root)
    }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun color(value: String?, default: Int) =
        value?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: default

    private inner class ImagesAdapter : PagerAdapter() {

        override fun getCount() = urls.size

        override fun isViewFromObject(view: View, obj: Any) = view === obj

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val image = ImageView(container.context)
            image.scaleType = ImageView.ScaleType.FIT_CENTER
            Glide.with(this@MediaSliderActivity).load(urls[position]).into(image)
            container.addView(image, ViewGroup.LayoutParams(MATCH, MATCH))
            return image
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }
    }

    companion object {
        const val PAGER_TAG = "media_slider_pager"
        private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
    }
}
