// Stand-in for Firebase Messaging's RemoteMessage: a push message's sender, data and notification
// (title, body).
package com.google.firebase.messaging

class RemoteMessage(val from: String?, val data: Map<String, String>, val notification: Notification? = null) {
    class Notification(val title: String?, val body: String?)
}
