/*
 * Turns a media record plus a quality code into an image shown in an ImageView. The entry points
 * share one path: the code selects one of the media's five files, a missing file or URL clears the
 * view, and otherwise Glide loads the URL with options specific to that entry point (plain,
 * current-image placeholder, rounded or circle). The Context circle load first falls back to the
 * original file. An exception thrown along that path lands in a catch that may fetch the media in
 * the background and then call the same entry point again from the fetch callback. The object
 * keeps no state between calls besides the constant log tag.
 */
package io.jalvibex.proximity.utils.parse

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.parse.GetCallback
import com.parse.ParseFile
import com.parse.ParseObject

import io.jalvibex.proximity.R
import io.jalvibex.proximity.models.Media
import io.jalvibex.proximity.utils.BitmapUtils

/**
 * Helpers that pick one size of a media's files by MEDIAS.QUALITY and load its URL into an
 * ImageView with Glide. When a load fails on a media whose data is not loaded yet, the media is
 * fetched and the load runs once more; any other failure is not retried.
 */
object ParseMediaUtils {
    /**
     * Log tag for the debug lines in both loadImage overloads and both loadImageRoundedCorner
     * overloads.
     */
    const val TAG = "ParseMediaUtils"

    /**
     * Replaces the view's image without a blank flash: the drawable currently in imgV is copied
     * and used as the placeholder, so the old picture stays until the new one arrives. If activity
     * is null, the inner try swallows the failure of the copy, and the first activity!! in the
     * else branch then throws into the outer catch.
     */
    fun loadImageContinuitySpe(activity: Activity?, imgV: ImageView, media: Media?, quality: Int){
        try {
            // Maps the quality code to one file, e.g. MEDIUM (2) gives mediaMedium. media!! is
            // evaluated only inside the matching branch, so an unknown code such as 0 yields null
            // without touching media and the view is simply cleared.
            val file: ParseFile? = when (quality) {
                MEDIAS.QUALITY.THUMB -> media!!.mediaThumb
                MEDIAS.QUALITY.MEDIUM -> media!!.mediaMedium
                MEDIAS.QUALITY.LARGE -> media!!.mediaLarge
                MEDIAS.QUALITY.MINI -> media!!.mediaMini
                MEDIAS.QUALITY.ORIGINAL -> media!!.mediaFile
                else -> null
            }
            if (file != null) {
                val url = file.url

                if (url != null) {
                    var copy: Drawable? = null
                    try {
                        // Any exception from the copy leaves copy null, which selects the
                        // light_background placeholder branch below.
                        copy = BitmapUtils.copy(activity!!, imgV.drawable)
                    } catch (e: Exception) {
                        //nothing to do here
                    }

                    // The current image stays visible as placeholder while the new one loads
                    if (copy != null) {
                        // light_background is shown if Glide cannot load the URL; that load
                        // failure is handled inside Glide and does not reach the catch below.
                        Glide.with(activity!!)
                                .load(Uri.parse(url))
                                .apply(RequestOptions()
                                        .error(R.drawable.light_background)
                                        .placeholder(copy)
                                )
                                .into(imgV)
                    } else {
                        Glide.with(activity!!)
                                .load(Uri.parse(url))
                                .apply(RequestOptions()
                                        .error(R.drawable.light_background)
                                        .placeholder(R.drawable.light_background)
                                )
                                .into(imgV)
                    }
                } else
                    Glide.with(activity!!).clear(imgV)
            } else {
                // Clearing cancels any pending Glide request on imgV and removes its image, so the
                // view does not keep showing an earlier media's picture.
                Glide.with(activity!!).clear(imgV)
            }
        } catch (e: Exception) {
            // Any exception above leads here, including a null media or activity. Only a media
            // whose data is not loaded yet is fetched; otherwise (a null media, or a media already
            // loaded, which would fail the same way again) the view keeps what it showed. After a
            // successful fetch the same call runs again with the same arguments; a failed fetch
            // clears the view.
            media?.takeUnless { it.isDataAvailable }?.fetchInBackground(GetCallback<ParseObject> { object1, e ->
                if (e == null)
                    loadImageContinuitySpe(activity, imgV, media, quality)
                else
                    Glide.with(activity!!).clear(imgV)

            })
        }
    }

    /**
     * Plain load with no placeholder, error image or transformation. The request is bound to view
     * through Glide.with(view), so it follows the lifecycle of whatever hosts that view. A null
     * view makes the whole call a no-op: nothing is cleared and nothing is fetched.
     */
    fun loadImage(view: View?, imgV: ImageView?, media: Media?, quality: Int) {
        Log.d(TAG, "loadImage() :: view = $view / imgV = $imgV / media = $media  / quality = $quality")
        if (view != null) {
            try {
                // This code-to-file mapping is repeated in each of the eight entry points;
                // changing it means editing every copy.
                val file: ParseFile? = when (quality) {
                    MEDIAS.QUALITY.THUMB -> media!!.mediaThumb
                    MEDIAS.QUALITY.MEDIUM -> media!!.mediaMedium
                    MEDIAS.QUALITY.LARGE -> media!!.mediaLarge
                    MEDIAS.QUALITY.MINI -> media!!.mediaMini
                    MEDIAS.QUALITY.ORIGINAL -> media!!.mediaFile
                    else -> null
                }
                if (file != null) {
                    val url = file.url

                    if (url != null) {
                        Glide.with(view)
                                .load(Uri.parse(url))
                                .into(imgV!!)
                    } else
                        Glide.with(view).clear(imgV!!)
                } else {
                    Glide.with(view).clear(imgV!!)
                }
            } catch (e: Exception) {
                // The fetch callback re-enters loadImage with the same view; after a successful
                // fetch the media reports its data available, so if the retried call throws again
                // this takeUnless yields null and the chain stops.
                media?.takeUnless { it.isDataAvailable }?.fetchInBackground(GetCallback<ParseObject> { object1, e1 ->
                    if (e1 == null)
                        loadImage(view, imgV, media, quality)
                    else
                        Glide.with(view).clear(imgV!!)

                })
            }

        }
    }

    /**
     * Same flow as the View overload, but Glide.with(activity) ties the request to the activity's
     * lifecycle; a null activity likewise skips everything, including the fetch.
     */
    fun loadImage(activity: Activity?, imgV: ImageView?, media: Media?, quality: Int) {
        Log.d(TAG, "loadImage() :: activity = $activity / imgV = $imgV / media = $media  / quality = $quality")
        if (activity != null) {
            try {
                val file: ParseFile? = when (quality) {
                    MEDIAS.QUALITY.THUMB -> media!!.mediaThumb
                    MEDIAS.QUALITY.MEDIUM -> media!!.mediaMedium
                    MEDIAS.QUALITY.LARGE -> media!!.mediaLarge
                    MEDIAS.QUALITY.MINI -> media!!.mediaMini
                    MEDIAS.QUALITY.ORIGINAL -> media!!.mediaFile
                    else -> null
                }
                if (file != null) {
                    val url = file.url

                    if (url != null) {
                        Glide.with(activity)
                                .load(Uri.parse(url))
                                .into(imgV!!)
                    } else
                        Glide.with(activity).clear(imgV!!)
                } else {
                    Glide.with(activity).clear(imgV!!)
                }
            } catch (e: Exception) {
                media?.takeUnless { it.isDataAvailable }?.fetchInBackground(GetCallback<ParseObject> { object1, e1 ->
                    if (e1 == null)
                        loadImage(activity, imgV, media, quality)
                    else
                        Glide.with(activity).clear(imgV!!)

                })
            }

        }
    }

    /**
     * Center-crops and applies RoundedCorners with a 50-pixel radius; background_rounded_top_grey
     * is both the placeholder while loading and the image shown if the load fails. Unlike
     * loadImage, a null activity or imgV is not checked up front: the !! throws into the catch,
     * which fetches the media if it is not loaded and then retries.
     */
    fun loadImageRoundedTopCorner(activity: Activity?, imgV: ImageView?, media: Media?, quality: Int) {
        try {
            val file = when (quality) {
                MEDIAS.QUALITY.THUMB -> media!!.mediaThumb
                MEDIAS.QUALITY.MEDIUM -> media!!.mediaMedium
                MEDIAS.QUALITY.LARGE -> media!!.mediaLarge
                MEDIAS.QUALITY.MINI -> media!!.mediaMini
                MEDIAS.QUALITY.ORIGINAL -> media!!.mediaFile
                else -> null
            }
            if (file != null) {
                val url = file.url

                if (url != null) {
                    Glide.with(activity!!)
                            .load(Uri.parse(url))
                            .apply(RequestOptions()
                                    .centerCrop()
                                    .error(R.drawable.background_rounded_top_grey)
                                    .placeholder(R.drawable.background_rounded_top_grey)
                                    .transform(RoundedCorners(50)))
                            .into(imgV!!)
                } else
                    Glide.with(activity!!).clear(imgV!!)
            } else {
                Glide.with(activity!!).clear(imgV!!)
            }
        } catch (e: Exception) {
            media?.takeUnless { it.isDataAvailable }?.fetchInBackground(GetCallback<ParseObject> { object1, e1 ->
                if (e1 == null)
                    loadImageRoundedTopCorner(activity, imgV, media, quality)
                else
                    Glide.with(activity!!).clear(imgV!!)

            })
        }
    }

    /**
     * Activity overload: CenterCrop then RoundedCorners(15) run in that order through
     * MultiTransformation, so the image is cropped to the view's size before its corners are
     * rounded by 15 pixels. The placeholder is the light grey rounded drawable and a failed load
     * shows the darker one.
     */
    fun loadImageRoundedCorner(activity: Activity?, imgV: ImageView?, media: Media?, quality: Int) {
        Log.d(TAG, "loadImageRoundedCorner()")
        try {
            val file = when (quality) {
                MEDIAS.QUALITY.THUMB -> media!!.mediaThumb
                MEDIAS.QUALITY.MEDIUM -> media!!.mediaMedium
                MEDIAS.QUALITY.LARGE -> media!!.mediaLarge
                MEDIAS.QUALITY.MINI -> media!!.mediaMini
                MEDIAS.QUALITY.ORIGINAL -> media!!.mediaFile
                else -> null
            }
            if (file != null) {
                val url = file.url

                if (url != null) {
                    Log.d(TAG, "loadImageRoundedCorner() :: URL OK = $url")
                    // Empties the view and cancels its earlier request before the new load. The !!
                    // checks here also let the next statement use activity and imgV as non-null
                    // through smart casts.
                    Glide.with(activity!!).clear(imgV!!)
                    Glide.with(activity)
                            .load(Uri.parse(url))
                            .transform(MultiTransformation(CenterCrop(), RoundedCorners(15)))
                            .apply(RequestOptions()
                                    .error(R.drawable.background_rounded_grey)
                                    .placeholder(R.drawable.background_rounded_grey_light)
                            )
                            .into(imgV)
                } else
                    Glide.with(activity!!).clear(imgV!!)
            } else {
                Glide.with(activity!!).clear(imgV!!)
            }
        } catch (e: Exception) {
            // The retry calls the Activity overload again, so it keeps radius 15 and clears the
            // view again before loading.
            media?.takeUnless { it.isDataAvailable }?.fetchInBackground(GetCallback<ParseObject> { object1, e1 ->
                if (e1 == null)
                    loadImageRoundedCorner(activity, imgV, media, quality)
                else
                    Glide.with(activity!!).clear(imgV!!)

            })
        }
    }

    /**
     * Context overload of the rounded load: identical flow to the Activity one except the corner
     * radius is 25 pixels instead of 15, so the same media looks different depending on which
     * overload the caller picks.
     */
    fun loadImageRoundedCorner(context: Context?, imgV: ImageView?, media: Media?, quality: Int) {
        Log.d(TAG, "loadImageRoundedCorner()")
        try {
            val file = when (quality) {
                MEDIAS.QUALITY.THUMB -> media!!.mediaThumb
                MEDIAS.QUALITY.MEDIUM -> media!!.mediaMedium
                MEDIAS.QUALITY.LARGE -> media!!.mediaLarge
                MEDIAS.QUALITY.MINI -> media!!.mediaMini
                MEDIAS.QUALITY.ORIGINAL -> media!!.mediaFile
                else -> null
            }
            if (file != null) {
                val url = file.url

                if (url != null) {
                    Log.d(TAG, "loadImageRoundedCorner() :: URL OK = $url")
                    Glide.with(context!!).clear(imgV!!)
                    Glide.with(context)
                            .load(Uri.parse(url))
                            .transform(MultiTransformation(CenterCrop(), RoundedCorners(25)))
                            .apply(RequestOptions()
                                    .error(R.drawable.background_rounded_grey)
                                    .placeholder(R.drawable.background_rounded_grey_light))
                            .into(imgV)
                } else
                    Glide.with(context!!).clear(imgV!!)
            } else {
                Glide.with(context!!).clear(imgV!!)
            }
        } catch (e: Exception) {
            media?.takeUnless { it.isDataAvailable }?.fetchInBackground(GetCallback<ParseObject> { object1, e1 ->
                if (e1 == null)
                    loadImageRoundedCorner(context, imgV, media, quality)
                else
                    Glide.with(context!!).clear(imgV!!)

            })
        }
    }


    /**
     * Loads the URL string directly, without Uri.parse, and circleCrop crops the result to a
     * circle; there is no placeholder or error drawable.
     */
    fun loadImageCircle(activity: Activity?, imgV: ImageView?, media: Media?, quality: Int) {
        try {
            val file = when (quality) {
                MEDIAS.QUALITY.THUMB -> media!!.mediaThumb
                MEDIAS.QUALITY.MEDIUM -> media!!.mediaMedium
                MEDIAS.QUALITY.LARGE -> media!!.mediaLarge
                MEDIAS.QUALITY.MINI -> media!!.mediaMini
                MEDIAS.QUALITY.ORIGINAL -> media!!.mediaFile
                else -> null
            }
            if (file != null) {
                val url = file.url

                if (url != null) {
                    Glide.with(activity!!)
                            .load(url)
                            .apply(RequestOptions()
                                    .circleCrop())
                            .into(imgV!!)
                } else
                    Glide.with(activity!!).clear(imgV!!)
            } else {
                Glide.with(activity!!).clear(imgV!!)
            }
        } catch (e: Exception) {
            media?.takeUnless { it.isDataAvailable }?.fetchInBackground(GetCallback<ParseObject> { object1, e1 ->
                if (e1 == null)
                    loadImageCircle(activity, imgV, media, quality)
                else
                    Glide.with(activity!!).clear(imgV!!)

            })
        }
    }

    /**
     * Context overload of the circle load; unlike the Activity one it does not clear just because
     * the requested size is missing, since it falls back to mediaFile first.
     */
    fun loadImageCircle(context: Context?, imgV: ImageView?, media: Media?, quality: Int) {
        try {
            var file = when (quality) {
                MEDIAS.QUALITY.THUMB -> media!!.mediaThumb
                MEDIAS.QUALITY.MEDIUM -> media!!.mediaMedium
                MEDIAS.QUALITY.LARGE -> media!!.mediaLarge
                MEDIAS.QUALITY.MINI -> media!!.mediaMini
                MEDIAS.QUALITY.ORIGINAL -> media!!.mediaFile
                else -> null
            }
            // Fall back to the original file when the requested quality is missing
            if (file == null)
                // Reached even for an unknown code: quality 0 gives null above and then loads
                // mediaFile, where the Activity overload would clear the view. With a null media
                // and an unknown code, this !! is the first to throw, sending the call to the
                // catch, which does nothing for a null media.
                file = media!!.mediaFile

            if (file != null) {
                val url = file.url

                if (url != null) {
                    Glide.with(context!!)
                            .load(url)
                            .apply(RequestOptions()
                                    .circleCrop())
                            .into(imgV!!)
                } else
                    Glide.with(context!!).clear(imgV!!)
            } else {
                Glide.with(context!!).clear(imgV!!)
            }
        } catch (e: Exception) {
            // On a failed fetch the view is cleared, whereas an exception with an already loaded
            // media leaves the view as it was.
            media?.takeUnless { it.isDataAvailable }?.fetchInBackground(GetCallback<ParseObject> { object1, e1 ->
                if (e1 == null)
                    loadImageCircle(context, imgV, media, quality)
                else
                    Glide.with(context!!).clear(imgV!!)

            })
        }

    }
}
