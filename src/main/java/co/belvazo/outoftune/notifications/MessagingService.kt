/*
 * Receives Firebase Cloud Messaging callbacks. A refreshed token is sent to the server through
 * OutOfTuneApplication.serverApi, and it is stored in OutOfTuneApplication.gcmToken only after a
 * successful reply. Incoming messages are logged, and any message with a data payload makes
 * CurrentProfile reload the profile. A private helper can turn a message's notification title and
 * body into a system notification on the "OutOfTune" channel.
 */
package co.belvazo.outoftune.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.support.v4.app.NotificationCompat
import co.belvazo.outoftune.CurrentProfile
import co.belvazo.outoftune.OutOfTuneApplication
import co.belvazo.outoftune.R
import co.belvazo.outoftune.server.CallError
import co.belvazo.outoftune.server.UserProfile
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import mu.KotlinLogging

class MessagingService : FirebaseMessagingService() {

    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken)
        logger.info { "Got new FCM token" }

        //Update the server with this new token
        OutOfTuneApplication.serverApi.updateToken(newToken) { it: Result<UserProfile, CallError> ->
            when (it) {
                is Ok -> {
                    // The token is cached only on Ok; an error leaves the previously stored token
                    // in place, and no retry is made here.
                    OutOfTuneApplication.gcmToken = newToken
                }
                else -> {}
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        val from = message.from
        if (from != null) {
            logger.info { "FCM message from: $from" }
        }

        val messageData = message.data
        // A data payload counts as a silent signal to refresh the profile; its keys and values are
        // not read.
        if (messageData != null) {
            logger.info { "Got a silent message. Updating profile." }
            CurrentProfile.reloadProfile()
        }

        val notification = message.notification
        if (notification != null) {
            // Notification payloads are only logged here; nothing is shown to the user from this
            // method.
            logger.info { "Got a Notification: title [${notification.title}] body [${notification.body}]" }
        }
    }

    private fun sendNotification(message: RemoteMessage) {
        val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val contentIntent = Intent(this, MessagingService::class.java).also {
            // The intent carries a fixed action and clear-top/single-top flags, and FLAG_ONE_SHOT
            // lets the pending intent be sent only once.
            it.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            it.action = "co.belvazo.outoftune.SendNotification"
        }

        val contentPendingIntent =
                PendingIntent.getActivity(this, 0, contentIntent, PendingIntent.FLAG_ONE_SHOT)

        val mBuilder = NotificationCompat.Builder(this, "OutOfTune")
                .setContentIntent(contentPendingIntent)
                .setContentTitle(message.notification?.title)
                .setContentText(message.notification?.body)
                .setSmallIcon(R.drawable.notification_icon)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)

        // The id is always 0, so each new notification replaces the previous one instead of
        // stacking.
        mNotificationManager.notify(0, mBuilder.build())
    }

    /**
     * The logger name is the class's simple name with an "oot." prefix.
     */
    private val logger = KotlinLogging.logger("oot.${this::class.java.simpleName}")
}
