/*
 * Receives Firebase Cloud Messaging events for the app. A new registration token is forwarded to
 * CleverTapManager. Each incoming message's data map is copied into a Bundle and checked with
 * CleverTap. CleverTap messages are rendered by CleverTap's own FCM handler. Any other message
 * becomes a plain notification built from its "title" and "message" keys, which opens
 * MainActivity.
 */
package com.obsanix.carbmanager.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.clevertap.android.sdk.CleverTapAPI
import com.clevertap.android.sdk.pushnotification.fcm.CTFcmMessageHandler
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.obsanix.carbmanager.R
import com.obsanix.carbmanager.activities.MainActivity
import com.obsanix.carbmanager.managers.CleverTapManager
import com.obsanix.carbmanager.utils.Logger

class CMFirebaseMessagingService : FirebaseMessagingService() {

    private fun getLogTag() = this::class.java.simpleName

    /**
     * On Android 8 and later, a notification posted to a channel id with no registered channel is
     * not displayed.
     */
    private val channelId = "fcm.notification"

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(getLogTag(), "onNewToken - token: $token")

        val cleverTapManager = CleverTapManager.getInstance(applicationContext)
        cleverTapManager.onNewFCMRegistrationID(token)
    }

    /**
     * Copies every key/value pair as a string extra. An empty map gives an empty Bundle.
     */
    private fun mapToBundle(map: Map<String, String>): Bundle {
        val bundle = Bundle()
        for ((key, value) in map.entries) {
            bundle.putString(key, value)
        }
        return bundle
    }

    /**
     * CleverTap reads the Bundle and reports through fromCleverTap whether the payload carries its
     * markers.
     */
    private fun isCleverTapNotification(data: Map<String, String>): Boolean {
        val notificationInfo = CleverTapAPI.getNotificationInfo(mapToBundle(data))
        return notificationInfo.fromCleverTap
    }

    /**
     * Only the message's data map is inspected below. Fields of a notification payload are not
     * read here.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Logger.d(getLogTag(), "onMessageReceived - remoteMessage: $remoteMessage")
        handleRemoteMessage(remoteMessage)
    }

    private fun handleRemoteMessage(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        Logger.d(getLogTag(), "onMessageReceived - data: $data")

        if (isCleverTapNotification(data)) {
            CTFcmMessageHandler().createNotification(applicationContext, remoteMessage)
        } else {
            // An absent key yields null, which the builder accepts and shows as no title or text.
            showNotification(
                data["title"],
                data["message"]
            )
        }
    }

    private fun showNotification(
        title: String?,
        message: String?,
    ) {
        val openAppIntent = Intent(this, MainActivity::class.java).apply {
            // If MainActivity is already in the task, the activities above it are cleared instead
            // of stacking a new copy.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // The fixed request code 0 with FLAG_UPDATE_CURRENT means every plain notification reuses
        // one PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            openAppIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setAutoCancel(true)
            .setContentTitle(title)
            .setContentText(message)
            .setSmallIcon(R.drawable.logo_mini)
            .setContentIntent(pendingIntent)
        val notificationManager =
            ContextCompat.getSystemService(this, NotificationManager::class.java)
        // The fixed id 0 makes each new plain notification replace the previous one rather than
        // adding another.
        notificationManager?.notify(0, notificationBuilder.build())
    }

}
