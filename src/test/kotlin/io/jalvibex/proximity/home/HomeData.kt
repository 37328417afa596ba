package io.jalvibex.proximity.home

import io.jalvibex.proximity.Fixtures
import com.parse.ParseQuery
import io.jalvibex.proximity.AppRun
import io.jalvibex.proximity.model.Customer
import io.jalvibex.proximity.model.CustomerWallet
import io.jalvibex.proximity.model.Influencer
import io.jalvibex.proximity.model.Notification
import org.json.JSONObject

/** Rows the backend / influencer side would create for a merchant, and master-key REST for reference rows. */
object HomeData {

    fun influencer(first: String, last: String): Influencer =
        Influencer().apply { firstName = first; lastName = last; email = "${first.lowercase()}@creator.example"; save() }

    fun notifications(customer: Customer, vararg read: Boolean) = read.forEach { r ->
        Notification().apply { title = "Post approved"; content = "A new post"; this.customer = customer; isRead = r; save() }
    }

    /** The merchant's wallet (the backend makes it when the Customer is saved), with a balance. */
    fun wallet(customer: Customer, balance: Number, totalEarned: Int): CustomerWallet {
        var wallet: CustomerWallet? = null
        AppRun.waitFor { wallet = ParseQuery.getQuery(CustomerWallet::class.java).whereEqualTo("customer", customer).find().firstOrNull(); wallet != null }
        return wallet!!.apply { this.balance = balance; this.totalEarned = totalEarned; save() }
    }

    /** Operator's edit of the seeded Symbyoz_Configuration row. */
    fun setAndroidVersion(version: String) {
        val row = Fixtures.rest("GET", "/classes/Symbyoz_Configuration?where=" + java.net.URLEncoder.encode("{\"application\":\"Tokotown\"}", "UTF-8"))
            .getJSONArray("results").getJSONObject(0)
        Fixtures.rest("PUT", "/classes/Symbyoz_Configuration/" + row.getString("objectId"), JSONObject().put("androidVersion", version))
    }
}
