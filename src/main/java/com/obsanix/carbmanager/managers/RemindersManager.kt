/*
 * Schedules local reminder alarms requested by web messages and routes taps on those reminders
 * back to the web layer. addReminder queues each message and asks once for the notification
 * permission on API 33 and later. When it can schedule, it turns the message into a ReminderData,
 * computes the next trigger time and hands AlarmManager a broadcast PendingIntent keyed by the
 * identifier's hash code. The permission result then either schedules every queued message or
 * fails them all. Separately, a tapped reminder and the deep-link-ready event may arrive in either
 * order, and the matching open message is posted only once both have happened. setup must run
 * before addReminder, because the permission checks read the stored activity.
 */
package com.obsanix.carbmanager.managers

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.obsanix.carbmanager.app.CMApp
import com.obsanix.carbmanager.bridge.CarbWebJSExecutor
import com.obsanix.carbmanager.bridge.messages.OpenLogExerciseReminderAppMessage
import com.obsanix.carbmanager.bridge.messages.OpenLogFoodAppMessage
import com.obsanix.carbmanager.bridge.messages.OpenLogWeightReminderAppMessage
import com.obsanix.carbmanager.bridge.messages.WebMessage
import com.obsanix.carbmanager.receivers.RemindersBroadcastReceiver
import com.obsanix.carbmanager.utils.Logger
import com.obsanix.carbmanager.utils.events.EventType

import java.util.Calendar

class RemindersManager : BaseManager() {

    /**
     * Set by setup and cleared by onDestroy. The permission helpers dereference it with !!, and
     * processReminderIfReady posts nothing while it is null.
     */
    private var activity: Activity? = null
    /**
     * Keeps at most one permission prompt outstanding: further addReminder calls while it is true
     * only queue their message. It is reset on denial and in onDestroy, but not on grant.
     */
    private var isPermissionRequested: Boolean = false
    /**
     * Holds every message passed to addReminder, whether or not it was scheduled at once. It is
     * emptied by the permission result, by cancelReminder for a matching identifier, and by
     * onDestroy.
     */
    private val webMessages: MutableSet<WebMessage> = mutableSetOf()
    var jsExecutor: CarbWebJSExecutor = CarbWebJSExecutor.instance
    /**
     * Holds the latest tapped notification intent until deep links are ready; a newer tap before
     * that point replaces it.
     */
    private var tappedReminderIntent: Intent? = null
    /**
     * Once true it stays true until onDestroy, so later taps are posted as soon as they arrive.
     */
    private var isDeepLinkReady = false

    companion object {
        /**
         * Must match the request code checked in onRequestPermissionsResult, which ignores results
         * carrying any other code.
         */
        private const val NOTIFICATION_PERMISSION_CODE = 681

        private var instance: RemindersManager? = null

        /**
         * Creates the shared instance on the first call. onDestroy resets its state, but the same
         * instance is still returned afterwards.
         */
        fun getInstance(): RemindersManager {
            if (instance == null) {
                instance = RemindersManager()
            }
            return instance!!
        }

        /**
         * These are the extras written into each reminder broadcast by getReminderIntent; EXTRA_ID
         * is read back from a tapped intent in processReminderIfReady.
         */
        const val EXTRA_INTENT_TYPE = "intentType"
        const val EXTRA_INTENT_TYPE_VALUE = "reminders_notification"

        const val EXTRA_ID = "EXTRA_ID"
        const val EXTRA_TITLE = "EXTRA_TITLE"
        const val EXTRA_BODY = "EXTRA_BODY"
        const val EXTRA_REPEAT_FREQUENCY = "EXTRA_REPEAT_FREQUENCY"
    }

    fun setup(activity: Activity) {
        this.activity = activity

        // ActivityResult is registered, but onEventReceived here acts only on the other two
        // events.
        CMApp.notifierManager.registerObserver(EventType.ActivityResult, this)
        CMApp.notifierManager.registerObserver(EventType.DeepLinkReady, this)
        CMApp.notifierManager.registerObserver(EventType.ReminderNotificationTapped, this)
    }

    override fun onDestroy() {
        super.onDestroy()
        activity = null
        isPermissionRequested = false
        webMessages.clear()
        tappedReminderIntent = null
        isDeepLinkReady = false
    }

    fun addReminder(message: WebMessage) {
        webMessages.add(message)
        Logger.d(logTag, "addReminder")
        // Below API 33 no runtime permission is checked, so the reminder is scheduled straight
        // away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // API 33+
            if (!hasNotificationPermission()) {
                if (!isPermissionRequested) {
                    isPermissionRequested = true
                    requestNotificationPermission()
                }
                return
            }
        }
        setReminder(message)
    }

    fun cancelReminder(message: WebMessage) {
        Logger.d(logTag, "cancelReminder")

        // This intent carries no extras. PendingIntent lookup ignores extras, so the same receiver
        // class plus the request code derived from the identifier finds the alarm that setAlarm
        // created.
        val intent = Intent(context, RemindersBroadcastReceiver::class.java)
        val id = message.getDataString("identifier")
        // A reminder still waiting for the permission is dropped and answered, so a later grant
        // does not set it again.
        webMessages.filter { it.getDataString("identifier") == id }
            .forEach { webMessages.remove(it); jsExecutor.onMessageCompleted(it, false) }
        val pendingIntent = getAlarmPendingIntent(
            id,
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent)

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Cancels a shown notification whose id is the identifier's hash code, the same number
        // used as the alarm request code.
        val notificationId = id.hashCode()
        notificationManager.cancel(notificationId)

        // The cancel message itself is answered as completed even when nothing was scheduled for
        // that identifier.
        jsExecutor.onMessageCompleted(message)
    }

    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        if (requestCode == NOTIFICATION_PERMISSION_CODE) {
            for (i in permissions.indices) {
                val permission = permissions[i]
                val accessGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED
                Logger.d(logTag, "onRequestPermissionsResult - $permission granted: $accessGranted")
            }
            // Only the first result is read, since requestNotificationPermission asks for a single
            // permission.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Sets every waiting message, then forgets them so a later grant does not set or
                // answer them again.
                handlePermissionGranted(webMessages)
                webMessages.clear()
            } else {
                // The waiting messages are answered as failed; reset so the next addReminder
                // prompts again.
                webMessages.forEach { jsExecutor.onMessageCompleted(it, false) }
                webMessages.clear()
                isPermissionRequested = false
                Logger.d(logTag, "Notification Permissions Denied")
            }
        }
    }

    override fun onEventReceived(eventType: EventType, data: Any?) {
        super.onEventReceived(eventType, data)
        when (eventType) {
            EventType.DeepLinkReady -> {
                onDeepLinkReady()
            }

            EventType.ReminderNotificationTapped -> {
                // The event data must be an Intent; any other type throws ClassCastException here.
                onReminderNotificationTapped(data as Intent)
            }

            else -> {}
        }
    }

    private fun onDeepLinkReady() {
        Logger.d(logTag, "onDeepLinkReady")
        isDeepLinkReady = true
        processReminderIfReady()
    }

    private fun onReminderNotificationTapped(intent: Intent) {
        Logger.d(logTag, "onReminderNotificationTapped")
        tappedReminderIntent = intent
        processReminderIfReady()
    }

    private fun processReminderIfReady() {
        // The tap and deep-link readiness can arrive in either order; whichever comes second
        // triggers the post. Clearing tappedReminderIntent afterwards handles each tap once.
        if (isDeepLinkReady && tappedReminderIntent != null && activity != null) {
            Logger.d(logTag, "processReminderIfReady - posting OpenReminderAppMessage")
            // Example: an EXTRA_ID of "lunch" posts OpenLogFoodAppMessage for "lunch". A missing
            // extra gives null, which falls to the error branch, and the intent is still cleared.
            val identifier = tappedReminderIntent?.getStringExtra(EXTRA_ID)
            if (identifier == "weight") {
                jsExecutor.postMessage(OpenLogWeightReminderAppMessage.newMessage())
            } else if (identifier == "exercise") {
                jsExecutor.postMessage(OpenLogExerciseReminderAppMessage.newMessage())
            } else if (identifier in arrayOf("breakfast", "lunch", "dinner", "snack1", "snack2", "snack3", "supplements")) {
                jsExecutor.postMessage(OpenLogFoodAppMessage.newMessage(identifier))
            } else {
                Logger.e(logTag, "processReminderIfReady - Invalid identifier: $identifier. Expected one of: weight, exercise, breakfast, lunch, dinner, snack1, snack2, snack3, supplements.")
            }
            tappedReminderIntent = null
        }
    }

    /*
     * Permission Request
     */

    private fun hasNotificationPermission(): Boolean {
        // Precondition: setup has been called, otherwise activity!! throws.
        return ContextCompat.checkSelfPermission(
            activity!!,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestNotificationPermission() {
        ActivityCompat.requestPermissions(
            activity!!,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            NOTIFICATION_PERMISSION_CODE
        )
    }

    /*
     * Reminders
     */

    private fun getReminderData(message: WebMessage): ReminderData {
        // The keys read here must match those the web side sends; hour and minute feed Calendar
        // fields in setReminder.
        val identifier = message.getDataString("identifier")
        val title = message.getDataString("title")
        val body = message.getDataString("body")
        val hour = message.getDataInt("hour")
        val minute = message.getDataInt("minute")
        val repeatFrequency = message.getDataString("repeatFrequency")
        return ReminderData(identifier, title, body, hour, minute, repeatFrequency)
    }

    private fun handlePermissionGranted(messages: Set<WebMessage>) {
        for (message in messages) {
            setReminder(message)
        }
    }

    private fun getReminderIntent(reminderData: ReminderData): Intent {
        val intent = Intent(context, RemindersBroadcastReceiver::class.java)
        // Packs the reminder fields into extras for RemindersBroadcastReceiver, with
        // EXTRA_INTENT_TYPE holding the fixed reminders marker.
        intent.putExtra(EXTRA_INTENT_TYPE, EXTRA_INTENT_TYPE_VALUE)
        intent.putExtra(EXTRA_ID, reminderData.identifier)
        intent.putExtra(EXTRA_TITLE, reminderData.title)
        intent.putExtra(EXTRA_BODY, reminderData.body)
        intent.putExtra(EXTRA_REPEAT_FREQUENCY, reminderData.repeatFrequency)
        return intent
    }

    private fun getAlarmPendingIntent(id: String, intent: Intent, flags: Int): PendingIntent {
        // One identifier always maps to one request code, so setting the same identifier again
        // replaces its alarm instead of adding a second one.
        val requestCode = id.hashCode();
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            flags
        )
    }

    fun setAlarm(reminderData: ReminderData, reminderTime: Long) {
        val reminderIntent = getReminderIntent(reminderData)
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
        // request code, so a changed title or body reaches the next broadcast.
        val pendingIntent = getAlarmPendingIntent(
            reminderData.identifier,
            reminderIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Get AlarmManager instance
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Clearing any earlier alarm for this PendingIntent first leaves each identifier with at
        // most one pending alarm.
        alarmManager.cancel(pendingIntent)
        // The condition reduces to API 31 or later without exact-alarm permission, which gets an
        // inexact alarm. Older releases, and API 31 or later with the permission, get an exact
        // one. Both variants may fire while the device is idle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !alarmManager.canScheduleExactAlarms())) { // API 31+
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                reminderTime,
                pendingIntent
            ) // Inexact alarm
        } else {
            // Set the alarm to trigger at the specified time
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                reminderTime,
                pendingIntent
            )
        }
    }

    private fun setReminder(message: WebMessage) {
        val reminderData = getReminderData(message)

        val calendar = Calendar.getInstance()
        // Only seconds are reset; milliseconds keep their current value. Example: hour 8 and
        // minute 30 yield today at 08:30:00 before calculateNextTriggerTime moves it forward.
        calendar.set(Calendar.SECOND, 0) // Reset seconds to avoid running a bit later
        calendar.set(Calendar.MINUTE, reminderData.minute)
        calendar.set(Calendar.HOUR_OF_DAY, reminderData.hour)

        val nextTriggerTime = calculateNextTriggerTime(calendar, reminderData.repeatFrequency)
        setAlarm(reminderData, nextTriggerTime)

        // The message is answered after a single alarm time is handed to AlarmManager; the
        // frequency travels only in EXTRA_REPEAT_FREQUENCY.
        jsExecutor.onMessageCompleted(message)
    }

    // Helper function to determine the next trigger time based on the repeat frequency
    fun calculateNextTriggerTime(calendar: Calendar, repeatFrequency: String): Long {
        // Mutates the given calendar and returns its time; a time equal to now counts as past.
        // Example: daily at 08:30 called at 09:00 returns tomorrow at 08:30. Any unrecognised
        // frequency behaves like daily.
        return when (repeatFrequency) {
            "daily" -> {
                // Set the first time it will fire. If the time is in the past, set it for the next day
                if (calendar.timeInMillis <= System.currentTimeMillis()) {
                    // add a day
                    calendar.add(Calendar.DATE, 1)
                }
                calendar.timeInMillis
            }

            "weekly" -> {
                // Set the first time it will fire. If the time is in the past, set it for the next week
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY)
                if (calendar.timeInMillis <= System.currentTimeMillis()) {
                    // add a week
                    calendar.add(Calendar.WEEK_OF_YEAR, 1)
                }
                calendar.timeInMillis

            }

            "monthly" -> {
                // Set the first time it will fire. If the time is in the past, set it for the next month
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                if (calendar.timeInMillis <= System.currentTimeMillis()) {
                    // add a month
                    calendar.add(Calendar.MONTH, 1)
                }
                calendar.timeInMillis
            }

            else -> {
                // Set the first time it will fire. If the time is in the past, set it for the next day
                if (calendar.timeInMillis <= System.currentTimeMillis()) {
                    // add a day
                    calendar.add(Calendar.DATE, 1)
                }
                calendar.timeInMillis
            }
        }
    }
}
