/*
 * Maps a Parse object of class proxyPost onto Kotlin properties; each property reads and writes
 * its same-named field through ParseDelegate, so changes persist only when the object is saved.
 */
package io.jalvibex.proximity.model

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ktx.delegates.ParseDelegate
import io.jalvibex.proximity.models.Media

@ParseClassName("proxyPost")
class CampaignPost : ParseObject() {
    /**
     * Both campaign pointers are nullable, and nothing in this class requires either one to be
     * set.
     */
    var onlineCampaign : CampaignOnline? by ParseDelegate()
    var inStoreCampaign : CampaignOnLocation? by ParseDelegate()
    var influencer : Influencer by ParseDelegate()
    var type : String? by ParseDelegate()
    var state : String? by ParseDelegate()
    var errorMessage : String? by ParseDelegate()
    var url : String? by ParseDelegate()
    var nbLikes : Number? by ParseDelegate()
    var nbComments : Number? by ParseDelegate()
    var nbViews : Number? by ParseDelegate()
    var resume : String? by ParseDelegate()
    var media : Media? by ParseDelegate()
    var postVerified : String? by ParseDelegate()
}
