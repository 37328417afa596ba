/*
 * Tests the FCM service the manifest declares. Its NEW_TOKEN and RECEIVE intents go straight to
 * handleIntent, and the results are read back from the backend's installation row over REST and
 * from the log. A valid token is stored on the current installation with the public, android and
 * user channels. An empty token is logged as an error, and the stored token stays as it was. A
 * received message logs its sender and data payload.
 */
package io.jalvibex.proximity.service

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.parse.ParseInstallation
import com.parse.ParseUser
import io.jalvibex.proximity.AppRun
import io.jalvibex.proximity.Fixtures
import io.jalvibex.proximity.ProximityApplication
import io.jalvibex.proximity.home.HomeData
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class PushTokenTest {

    @After
    fun tearDown() = ParseUser.logOut()

    /**
     * Finds the installation by installationId; optJSONObject(0) returns null when there is no row
     * yet, so waits on it keep polling instead of throwing.
     */
    private fun installation(id: String): JSONObject? = Fixtures.rest("GET", "/installations?where=" +
        URLEncoder.encode(JSONObject().put("installationId", id).toString(), "UTF-8")).getJSONArray("results").optJSONObject(0)

    /**
     * Merges two tags because the lines checked below may come from the service or from AppCore.
     */
    private fun logs() = ShadowLog.getLogsForTag("MyFirebaseMsgService").map { it.msg } + ShadowLog.getLogsForTag("AppCore").map { it.msg }

    /** J13: the messaging service of the manifest gets a new token: the installation stores it with the user's channels; a message is logged. */
    @Test
    fun newTokenIsStoredAndMessagesLogged() {
        val user = Fixtures.merchant()
        val app = ApplicationProvider.getApplicationContext<ProximityApplication>()
        // Resolving the MESSAGING_EVENT intent against the app's own package proves the manifest
        // routes it to this service.
        val declared = app.packageManager.resolveService(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
        assertEquals(FirebaseCloudMessagingService::class.java.name, declared!!.serviceInfo.name)
        // create() runs onCreate; no real message delivery is used, handleIntent is called
        // directly.
        val service = Robolectric.buildService(FirebaseCloudMessagingService::class.java).create().get()
        val id = ParseInstallation.getCurrentInstallation().installationId
        // nanoTime makes the token new on each run, so a token stored by an earlier run cannot
        // satisfy the wait.
        val token = "fcm-token-${System.nanoTime()}"

        service.handleIntent(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token))
        assertTrue(AppRun.waitFor { installation(id)?.optString("deviceToken") == token })
        val channels = installation(id)!!.getJSONArray("channels")
        // The channels are compared as an ordered list, ending with the user's objectId.
        assertEquals(listOf("_public", "_android", user.objectId), (0 until channels.length()).map { channels.getString(it) })

        // an empty token is refused by setDeviceToken: logged, the stored token stays
        service.handleIntent(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", ""))
        assertTrue(AppRun.waitFor { logs().any { it.startsWith("saveTokenUser() :: Error") } })
        assertEquals(token, installation(id)!!.optString("deviceToken"))

        // Besides from and google.message_id, the remaining extra becomes the data payload, logged
        // as {campaign=Summer Launch}.
        service.handleIntent(Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "1234567")
            .putExtra("google.message_id", "m-1").putExtra("campaign", "Summer Launch"))
        // This wait is not asserted; the next assertion passes the full log as its failure
        // message.
        AppRun.waitFor { logs().any { it.startsWith("Message data payload") } }
        assertTrue(logs().toString(), logs().containsAll(listOf("From: 1234567", "Message data payload: {campaign=Summer Launch}")))
    }
}
