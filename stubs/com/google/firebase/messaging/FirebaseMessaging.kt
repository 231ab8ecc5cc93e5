// Stand-in for Firebase Messaging's FirebaseMessaging: `token` gives the device's push token, made once
// per install and kept in the app's private storage; the task completes on the main thread.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.firebase.StandIn
import java.util.UUID

class FirebaseMessaging private constructor() {

    val token: Task<String>
        get() = StandIn.complete {
            StandIn.prefs.getString(KEY_TOKEN, null)
                    ?: UUID.randomUUID().toString().also { StandIn.prefs.edit().putString(KEY_TOKEN, it).apply() }
        }

    companion object {
        private const val KEY_TOKEN = "messaging.token"
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
