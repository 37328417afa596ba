package io.jalvibex.proximity.billing

import io.jalvibex.proximity.Fixtures
import org.json.JSONObject
import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.parse.ParseCloud
import com.parse.ParseQuery
import com.parse.ParseUser
import io.jalvibex.proximity.AppRun
import io.jalvibex.proximity.R
import io.jalvibex.proximity.activity.HomeActivity
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.Card
import io.jalvibex.proximity.model.SubscriptionPack
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/** Helpers of the billing tests: screens kept with their controllers, dialogs, and backend data made as the app makes it. */
object Billing {

    /**
     * What a logout clears; Robolectric keeps AppCore between the tests of one JVM, and the static
     * LocalBroadcastManager with the receivers of the screens of earlier tests (a new one per test).
     */
    fun reset() {
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        AppCore.currentCustomer = null; AppCore.currentWallet = null; AppCore.currentWalletEntries = null
        AppCore.listUserCards = null; AppCore.currentSelectedCard = null; AppCore.listUserSubscriptions = null
        AppCore.customerToken = null; AppCore.customerStripeId = null; AppCore.listSubscriptions = null
        AppCore.oneShotSubscriptionsUsed = null; AppCore.currentSubscription = null; AppCore.isForceBack = false
    }

    /**
     * The launcher with a stored session, once Home has its customer, packs and translations, and the wallet
     * of each customer fetch (Home and its Campaigns tab fetch the customer at start).
     */
    fun home(): HomeActivity {
        val wallets = counter("customer-wallet")
        val home = AppRun.launch() as HomeActivity
        assertTrue(AppRun.waitFor {
            AppCore.currentCustomer != null && wallets() == 2 && AppCore.customerStripeId != null &&
                !AppCore.listSubscriptions.isNullOrEmpty() && AppCore.translationAPI != null
        })
        return home
    }

    /** Home's Account tab, then a click on its button [id]. */
    fun fromAccountTab(home: HomeActivity, id: Int): ActivityController<out Activity> {
        home.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_dashboard
        assertTrue(AppRun.waitFor { home.findViewById<View>(id)?.isShown == true })
        home.findViewById<View>(id).performClick()
        return next(home)
    }

    /** The screen [from] started, created and resumed as the platform does. */
    fun next(from: Activity): ActivityController<out Activity> {
        settle()
        val intent = shadowOf(from).nextStartedActivity ?: error("${from.javaClass.simpleName} started nothing")
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(cls, intent).setup().also { settle() }
    }

    /** The user is back on [screen] after the screen above it finished. */
    fun back(screen: ActivityController<out Activity>) {
        screen.pause().resume()
        settle()
    }

    /** Lets delayed work (typing debounce, layout) run: 1.1 s of the main looper's clock. */
    fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))

    /** Row [i] of [list], scrolled into view. */
    fun row(list: RecyclerView, i: Int): View {
        list.scrollToPosition(i)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** The texts of the rows of [list], top to bottom. */
    fun rows(list: RecyclerView): List<List<String>> = (0 until list.adapter!!.itemCount).map { i ->
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v !is android.widget.Button && v.text.isNotBlank()) out.add(v.text.toString().trim())
            if (v is ViewGroup) for (c in 0 until v.childCount) walk(v.getChildAt(c))
        }
        walk(row(list, i))
        out
    }

    /** The showing alert dialog titled [title], if any. */
    fun dialog(title: String): AlertDialog? = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .lastOrNull { it.isShowing && it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString() == title }

    /** A tap on the button [which] of [dialog]; its listener runs through the main looper. */
    fun press(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        settle()
    }

    fun message(dialog: Dialog): String = dialog.findViewById<TextView>(android.R.id.message).text.toString()

    /** The Flashbar messages shown on [activity]. */
    fun bars(activity: Activity): List<String> {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        return (0 until content.childCount).map { content.getChildAt(it) }.filter { it.tag == "flashbar" }
            .map { (it as TextView).text.toString() }
    }

    fun loadingShown(activity: Activity) = (activity as androidx.fragment.app.FragmentActivity)
        .supportFragmentManager.findFragmentByTag("loadingDialog")?.isAdded == true

    fun pack(name: String): SubscriptionPack = ParseQuery.getQuery(SubscriptionPack::class.java).whereEqualTo("name", name).first

    /**
     * Cards saved for [user] through the card functions, as AddNewCardActivity saves them (the Stripe
     * customer first, as AppCore.checkStripeInfos makes it).
     */
    fun cards(user: ParseUser, vararg numbers: String): List<Card> {
        val customer = ParseCloud.callFunction<Map<String, Any>>("createStripeCustomer",
            hashMapOf("email" to user.email, "phone" to "unknown", "name" to "Sari Wijaya"))["id"] as String
        user.put("customerToken", customer)
        user.put("stripeCustomerId", customer)
        user.save()
        return numbers.map { number ->
            val method = ParseCloud.callFunction<Map<String, Any>>("createStripePaymentMethod",
                hashMapOf("card" to number, "month" to "12", "year" to "2030", "cvc" to "123"))
            val pm = method["id"] as String
            ParseCloud.callFunction<Any>("attachPaymentMethodsToCustomer", hashMapOf("ctk" to customer, "pmt" to pm))
            val intent = ParseCloud.callFunction<Map<String, Any>>("createStripeSetupIntent",
                hashMapOf("customerId" to customer, "paymentMethodId" to pm))["id"] as String
            Card().apply {
                owner = user; stripeID = pm; stripeCustomerID = customer; intentID = intent
                last = number.takeLast(4); brand = method["brand"] as String; expMonth = 12; expYear = 2030
                save()
            }
        }
    }

    /** Counts the app's broadcasts [action] from now on. */
    fun counter(action: String): () -> Int {
        val n = AtomicInteger()
        AppCore.registerToNotifications(ApplicationProvider.getApplicationContext(), action, object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) { n.incrementAndGet() }
        })
        return { n.get() }
    }

    /** Runs [block] with the billing stand-in answering paid (Parse Config standInBillingPaid), then unpaid again. */
    fun paid(block: () -> Unit) {
        setPaid(true)
        try {
            block()
        } finally {
            setPaid(false)
        }
    }

    private fun setPaid(paid: Boolean) {
        Fixtures.rest("PUT", "/config", JSONObject("""{"params":{"standInBillingPaid":$paid}}"""))
    }
}
