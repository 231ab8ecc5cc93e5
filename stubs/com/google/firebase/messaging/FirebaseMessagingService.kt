// Stand-in for Firebase Messaging's FirebaseMessagingService: a plain android.app.Service whose
// onNewToken and onMessageReceived the app overrides; messages are handed to it by calling
// onMessageReceived (there is no push service here).
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}
    open fun onMessageReceived(message: RemoteMessage) {}
    override fun onBind(intent: Intent?): IBinder? = null
}
