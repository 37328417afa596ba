package io.jalvibex.proximity.service

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.jalvibex.proximity.core.AppCore

class FirebaseCloudMessagingService: FirebaseMessagingService(){

    private val TAG = "MyFirebaseMsgService"

    /**
     * Called when message is received.
     * @param remoteMessage Object representing the message received from FCM
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // remoteMessage contains message data.
        Log.d(TAG, "From: ${remoteMessage.from}")

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            // Data payloads reach this method in both foreground and background; handleNow only
            // logs, so nothing more is done with them.
            handleNow()

            Log.d(TAG, "Message data payload: ${remoteMessage.data}")
        }

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            Log.d(TAG, "Message Notification Body: ${it.body}")
        }
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token: $token")
        // Save registration token
        sendRegistrationToServer(token)
    }

    private fun handleNow() {
        Log.d(TAG, "Short lived task is done.")
    }

    private fun sendRegistrationToServer(token: String?) {
        Log.d(TAG, "sendRegistrationToServer() :: token = $token")
        // onNewToken always passes a non-null token, so the token is always saved through AppCore.
        token?.let {
            AppCore.saveTokenUser(it)
        }
    }
}
