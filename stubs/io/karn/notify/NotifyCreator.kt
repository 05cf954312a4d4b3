// Stand-in for the Notify library's NotifyCreator (not served here): meta { clickIntent } and
// content { title; text } as the callers chain them, then show(id) posts a real notification
// (NotificationCompat, default channel, the app's icon) and returns its id.
// Written in Kotlin: Notify is a Kotlin library and its blocks are lambdas with a receiver,
// which a Java signature cannot express.
package io.karn.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import io.karn.notify.entities.Payload
import java.util.concurrent.atomic.AtomicInteger

class NotifyCreator(private val context: Context) {

    private val meta = Payload.Meta()
    private val content = Payload.Content.Default()

    fun meta(init: Payload.Meta.() -> Unit): NotifyCreator {
        meta.init()
        return this
    }

    fun content(init: Payload.Content.Default.() -> Unit): NotifyCreator {
        content.init()
        return this
    }

    /** Posts the notification under the given id (a new one when null) and returns the id. */
    fun show(id: Int? = null): Int {
        val notificationId = id ?: nextId.getAndIncrement()
        val manager = context.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            manager.getNotificationChannel(Notify.CHANNEL_DEFAULT_KEY) == null
        ) {
            manager.createNotificationChannel(
                NotificationChannel(
                    Notify.CHANNEL_DEFAULT_KEY,
                    Notify.CHANNEL_DEFAULT_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        }
        val icon = context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.sym_def_app_icon
        val builder = NotificationCompat.Builder(context, Notify.CHANNEL_DEFAULT_KEY)
            .setSmallIcon(icon)
            .setContentTitle(content.title)
            .setContentText(content.text)
            .setContentIntent(meta.clickIntent)
            .setAutoCancel(meta.cancelOnClick)
        manager.notify(notificationId, builder.build())
        return notificationId
    }

    private companion object {
        val nextId = AtomicInteger(1)
    }
}
