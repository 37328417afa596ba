/*
 * Maps a Parse object of class CampaignRedeemed onto Kotlin properties that link an influencer,
 * campaigns, a post and a customer, alongside status flags and a send date.
 */
package io.jalvibex.proximity.model

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ktx.delegates.BooleanParseDelegate
import com.parse.ktx.delegates.ParseDelegate
import java.util.Date

@ParseClassName("CampaignRedeemed")
class CampaignRedeemed : ParseObject() {
    var influencer by ParseDelegate<Influencer?>()
    var campaignOnline by ParseDelegate<CampaignOnline?>()
    var campaignInStore by ParseDelegate<CampaignOnLocation?>()
    /**
     * Flags use BooleanParseDelegate, which returns a non-null Boolean that reads false when the
     * field is unset.
     */
    var confirmByQRCode by BooleanParseDelegate()
    var requestVoucher by BooleanParseDelegate()
    var requestProduct by BooleanParseDelegate()
    var productSendAt by ParseDelegate<Date?>()
    var confirmedReceivedVoucher by BooleanParseDelegate()
    var confirmedReceivedProduct by BooleanParseDelegate()
    var postInfluencer by ParseDelegate<CampaignPost?>()
    var customer by ParseDelegate<Customer?>()
    var customerDashboardLink by ParseDelegate<String?>()
}
