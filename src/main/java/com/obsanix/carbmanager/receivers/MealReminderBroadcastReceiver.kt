/*
 * Shows a meal-reminder notification when an alarm broadcast arrives, then books the same reminder
 * again for one day later. The title, body and identifier arrive as intent extras, and tapping the
 * notification opens MainActivity. Rescheduling builds a ReminderData from the current time and
 * passes it to MealReminderManager, after BaseManager.updateContext has been given the context.
 */
package com.obsanix.carbmanager.receivers

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.obsanix.carbmanager.activities.MainActivity
import com.obsanix.carbmanager.managers.BaseManager
import com.obsanix.carbmanager.managers.MealReminderManager
import com.obsanix.carbmanager.managers.ReminderData
import com.obsanix.carbmanager.utils.Logger
import io.karn.notify.Notify
import java.util.Calendar
import java.util.concurrent.TimeUnit

class MealReminderBroadcastReceiver : BaseBroadcastReceiver() {

    companion object {
        private const val TAG = "MealReminderBroadcastReceiver"
        const val EXTRA_TITLE = "EXTRA_TITLE"
        const val EXTRA_BODY = "EXTRA_BODY"
        const val EXTRA_ID = "EXTRA_ID"
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        // Any extra may be missing and then reads as null. The notification shows nulls as they
        // are, but ReminderData stores them as empty strings.
        val title = intent.getStringExtra(EXTRA_TITLE)
        val body = intent.getStringExtra(EXTRA_BODY)
        val identifier = intent.getStringExtra(EXTRA_ID)

        Logger.d(TAG, "onReceive - title: $title, body: $body, identifier: $identifier")

        Notify
            .with(context)
            .meta {
                // Request code 0 and a plain intent with no extras, so every reminder shares the
                // same click PendingIntent.
                clickIntent = PendingIntent.getActivity(
                    context,
                    0,
                    Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE
                )
            }
            .content {
                this.title = title
                this.text = body
            }
            .show()

        // Re-schedule alarm daily
        val calendar = Calendar.getInstance()
        // Only seconds are zeroed, not milliseconds. For example, a broadcast received at
        // 08:00:17.250 gives a next alarm at 08:00:00.250 the following day.
        calendar.set(Calendar.SECOND, 0)
        val timeToFire = calendar.timeInMillis + TimeUnit.DAYS.toMillis(1)

        // Hour and minute come from when the broadcast arrived, not from the original schedule, so
        // a late delivery moves the stored time.
        val reminderData = ReminderData(
            identifier = identifier ?: "",
            title = title ?: "",
            body = body ?: "",
            hour = calendar.get(Calendar.HOUR_OF_DAY),
            minute = calendar.get(Calendar.MINUTE),
            repeatFrequency = "daily"
        )

        BaseManager.updateContext(context)
        // If getInstance() returns null, no next alarm is set and the daily chain ends.
        MealReminderManager.getInstance()?.setAlarm(reminderData, timeToFire)
    }
}
