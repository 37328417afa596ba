/*
 * Maps a Parse configuration record onto typed Kotlin properties, each delegating to the
 * ParseObject's own key-value store, so values reflect only what was last fetched or set on this
 * instance.
 */
package io.jalvibex.proximity.model

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ktx.delegates.BooleanParseDelegate
import com.parse.ktx.delegates.ParseDelegate
import com.parse.ktx.delegates.stringAttribute
import java.util.Date

/**
 * The annotated name must match the server-side class, and the subclass must be registered with
 * Parse before queries return Config instances.
 */
@ParseClassName("Symbyoz_Configuration")
class Config : ParseObject() {

    /**
     * With no explicit key, each delegate uses the property name as the column, so renaming a
     * property such as Partenaires changes which column it reads.
     */
    var application by stringAttribute<String>()
    var appStore by stringAttribute<String>()
    var playStore by stringAttribute<String>()
    var iOSVersion by stringAttribute<String>()
    var androidVersion by stringAttribute<String>()
    var forceUpdateiOS by BooleanParseDelegate(null)
    var forceUpdateAndroid by BooleanParseDelegate(null)
    var forceMessage by stringAttribute<String>()
    var onMaintenance by BooleanParseDelegate(null)
    var Partenaires by stringAttribute<String>()
    var terms by stringAttribute<String>()
    var privacy by stringAttribute<String>()
    var about by stringAttribute<String>()
    var tutorialInStore by stringAttribute<String>()
    var tutorialOnline by stringAttribute<String>()

    /**
     * These nullable delegates yield null when the column is absent.
     */
    var startDate by ParseDelegate<Date?>(null)

    var delayApproval by ParseDelegate<Int?>(null)
    var minLimitOnlinetInfluencers by ParseDelegate<Int?>(null)

    var codePromoAvailable by ParseDelegate<Boolean?>(null)

    var isDaysOfferBannerActive by BooleanParseDelegate(null)
}
