/*
 * Builds the list of media URLs for the campaign held in AppCore.currentCampaign and passes it to
 * the media slider. onCreate must call prepareUrls before launchGallery, because the slider
 * receives listUrls as it stands at that moment. isInStore picks either the in-store or the online
 * part of the campaign. From that part, the cover URL is added first, followed by each media file
 * URL in list order.
 */
package io.jalvibex.proximity.activity

import android.os.Bundle
import com.zeuskartik.mediaslider.MediaSliderActivity
import io.jalvibex.proximity.core.AppCore

class MediaGalleryActivity : MediaSliderActivity() {

    /**
     * Only prepareUrls appends to this list, and only before it is passed to the slider.
     */
    var listUrls : ArrayList<String> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.prepareUrls()
        this.launchGallery()
    }

    /**
     * If no campaign is set, or the selected part is null, listUrls stays empty. Entries without a
     * mediaFile are skipped. For example, a cover plus three medias where one lacks a file yields
     * three URLs, with the cover at index 0.
     */
    fun prepareUrls() {
        if(AppCore.currentCampaign != null) {
            if(AppCore.currentCampaign!!.isInStore) {
                if(AppCore.currentCampaign!!.campainInStore != null) {
                    if (AppCore.currentCampaign!!.campainInStore!!.coverMedia != null) {
                        if(AppCore.currentCampaign!!.campainInStore!!.coverMedia!!.mediaFile != null) {
                            listUrls.add(AppCore.currentCampaign!!.campainInStore!!.coverMedia!!.mediaFile.url)
                        }
                    }
                    val medias = AppCore.currentCampaign!!.campainInStore!!.medias
                    if (medias!=null && medias.isNotEmpty()) {
                        medias.forEach { media ->
                            if(media.mediaFile!=null) {
                                listUrls.add(media.mediaFile.url)
                            }
                        }
                    }
                }
            }
            else if(!AppCore.currentCampaign!!.isInStore) {
                if(AppCore.currentCampaign!!.campainOnline != null) {
                    if (AppCore.currentCampaign!!.campainOnline!!.coverMedia != null) {
                        if(AppCore.currentCampaign!!.campainOnline!!.coverMedia!!.mediaFile != null) {
                            listUrls.add(AppCore.currentCampaign!!.campainOnline!!.coverMedia!!.mediaFile.url)
                        }
                    }
                    val medias = AppCore.currentCampaign!!.campainOnline!!.medias
                    if (medias!=null && medias.isNotEmpty()) {
                        medias.forEach { media ->
                            if(media.mediaFile!=null) {
                                listUrls.add(media.mediaFile.url)
                            }
                        }
                    }
                }
            }
        }

    }

    fun launchGallery() {
        // listUrls and AppCore.currentMediaPosition are passed through unchanged; every other
        // argument is a fixed value.
        this.loadMediaSliderView(listUrls, "image", false, true, false, "", "#000000", null, AppCore.currentMediaPosition)
    }

}
