/*
 * Lists the current customer's notifications and marks them as read once they have been shown. The
 * list is fetched again through ParseAPI every time the activity resumes, and the adapter is fed
 * through refreshRecyclerView. A successful, non-empty fetch also resets AppCore's unread counter
 * and saves each notification as read in the background.
 */
package io.jalvibex.proximity.activity

import android.os.Bundle
import android.util.Log
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.parse.ParseUser
import io.jalvibex.proximity.R
import io.jalvibex.proximity.adapter.NotificationsListingAdapter
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.model.Notification
import io.jalvibex.proximity.webservices.ParseAPI

class NotificationsActivity : SuperActivity()
    , NotificationsListingAdapter.OnNotificationClickListener {

    val TAG = "NotificationsActivity"

    private lateinit var textTitleNavBar: TextView
    private lateinit var recyclerView: RecyclerView
    private var adapter: NotificationsListingAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)
        addBackNavigationButton(null)

        textTitleNavBar = findViewById(R.id.nav_top_bar_text_title)
        recyclerView = findViewById(R.id.notifications_recycler_view)

        textTitleNavBar.setText("My Notifications")

        setupRecyclerView()
        setupMultiLanguage()
    }

    /**
     * The fetch runs after every resume, not only the first one, so coming back to this screen
     * always asks the server again.
     */
    override fun onPostResume() {
        super.onPostResume()

        fetchNotifications()
    }

    fun setupMultiLanguage(){
        if(AppCore.translationAPI != null)
            AppCore.translationAPI!!.translateTextView(textTitleNavBar, getString(R.string.title_text_notifications))
    }

    fun fetchNotifications() {
        Log.d(TAG, "fetchNotifications()")

        // Both a logged-in ParseUser and an AppCore.currentCustomer are required; otherwise no
        // request is made and the list keeps its current contents.
        if(ParseUser.getCurrentUser() != null
                && AppCore.currentCustomer != null) {
            ParseAPI.getCustomerNotifications(AppCore.currentCustomer!!){
                done, listNotif -> if(done) {
                // An empty or null result is passed on as an empty list, which refreshRecyclerView
                // ignores, so earlier rows stay on screen.
                if (listNotif == null || listNotif.isEmpty())
                    refreshRecyclerView(ArrayList<Notification>())
                else {
                    refreshRecyclerView(listNotif)

                    // The global unread count drops to zero as soon as a non-empty list is shown,
                    // before the individual read flags have been saved.
                    AppCore.numberOfNotificationNotRead = 0

                    // Mark every fetched notification as read
                    for (notification in listNotif) {
                        notification.isRead = true
                        // Each notification gets its own background save with no callback, so a
                        // fetch of 5 items makes 5 saves and any failures go unreported.
                        notification.saveInBackground()
                    }
                }
            }
            else
                refreshRecyclerView(ArrayList<Notification>())
            }
        }
    }

    fun setupRecyclerView() {
        Log.d(TAG, "setupRecyclerView()")
        adapter = NotificationsListingAdapter(this, ArrayList<Notification>(), this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    fun refreshRecyclerView(notifs: List<Notification>) {
        Log.d(TAG, "refreshRecyclerView()")
        // Empty lists never reach the adapter, so an empty or failed fetch cannot clear rows that
        // are already shown.
        if(adapter != null &&
                !notifs.isEmpty()) {
            Log.d(TAG, "refreshRecyclerView() :: update adapter")
            adapter!!.updateListNotifications(notifs)
        }
    }

    override fun onItemNotificationClicked(notif: Notification) {
        Log.d(TAG, "onItemNotificationClicked() :: notif -> " + notif.title)

    }
}
