/*
 * Handles a fired reminder alarm. It reads the reminder's extras and posts a notification that
 * opens MainActivity with the same extras. It then asks RemindersManager to schedule the next
 * occurrence. A missing id, title or body becomes an empty string, and a missing frequency becomes
 * "daily". The next alarm is computed from the current time with seconds cleared, so the reminder
 * keeps the hour and minute at which this alarm fired.
 */
package com.obsanix.carbmanager.receivers

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.obsanix.carbmanager.activities.MainActivity
import com.obsanix.carbmanager.managers.BaseManager
import com.obsanix.carbmanager.managers.ReminderData
import com.obsanix.carbmanager.managers.RemindersManager
import com.obsanix.carbmanager.utils.Logger

import io.karn.notify.Notify

import java.util.Calendar
import java.util.concurrent.TimeUnit

class RemindersBroadcastReceiver : BaseBroadcastReceiver() {

    companion object {
        private const val TAG = "RemindersBroadcastReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        val identifier = intent.getStringExtra(RemindersManager.EXTRA_ID) ?: ""
        val title = intent.getStringExtra(RemindersManager.EXTRA_TITLE) ?: ""
        val body = intent.getStringExtra(RemindersManager.EXTRA_BODY) ?: ""
        val repeatFrequency = intent.getStringExtra(RemindersManager.EXTRA_REPEAT_FREQUENCY) ?: "daily"
        Logger.d(
            TAG,
            "onReceive - title: $title, body: $body, repeatFrequency: $repeatFrequency, identifier: $identifier"
        )

        val openAppIntent = Intent(context, MainActivity::class.java)
        openAppIntent.putExtra(RemindersManager.EXTRA_INTENT_TYPE, RemindersManager.EXTRA_INTENT_TYPE_VALUE)
        openAppIntent.putExtra(RemindersManager.EXTRA_ID, identifier)
        openAppIntent.putExtra(RemindersManager.EXTRA_TITLE, title)
        openAppIntent.putExtra(RemindersManager.EXTRA_BODY, body)
        openAppIntent.putExtra(RemindersManager.EXTRA_REPEAT_FREQUENCY, repeatFrequency)
        // The request code comes from the current time. This keeps successive reminders from
        // sharing one PendingIntent, which FLAG_UPDATE_CURRENT would otherwise overwrite with the
        // latest extras.
        val openAppPendingIntent = PendingIntent.getActivity(
            context,
            System.currentTimeMillis().toInt(),
            openAppIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        Notify
            .with(context)
            .meta {
                clickIntent = openAppPendingIntent
            }
            .content {
                this.title = title
                this.text = body
            }
            .show(identifier.hashCode())

        // The hour and minute stored in ReminderData come from this moment, not from the original
        // extras.
        val calendar = Calendar.getInstance().apply { set(Calendar.SECOND, 0) }
        val reminderData = ReminderData(
            identifier,
            title,
            body,
            hour = calendar[Calendar.HOUR_OF_DAY],
            minute = calendar[Calendar.MINUTE],
            repeatFrequency
        )
        // If no RemindersManager instance exists, the fallback is exactly one day later, whatever
        // the frequency.
        val nextTriggerTime = RemindersManager.getInstance()?.calculateNextTriggerTime(
            calendar,
            repeatFrequency
        ) ?: (calendar.timeInMillis + TimeUnit.DAYS.toMillis(1))

        BaseManager.updateContext(context)
        RemindersManager.getInstance()?.setAlarm(
            reminderData = reminderData,
            nextTriggerTime
        )
    }

}
