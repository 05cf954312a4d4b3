package com.obsanix.carbmanager.managers

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.obsanix.carbmanager.app.CMApp
import com.obsanix.carbmanager.bridge.CarbWebJSExecutor
import com.obsanix.carbmanager.bridge.messages.WebMessage
import com.obsanix.carbmanager.receivers.MealReminderBroadcastReceiver
import com.obsanix.carbmanager.utils.Logger
import com.obsanix.carbmanager.utils.Utils
import com.obsanix.carbmanager.utils.events.EventType
import java.util.Calendar

class MealReminderManager : BaseManager() {

    companion object {
        /** Meal reminder manager instance. */
        private var instance: MealReminderManager? = null

        /** Get existing meal reminder manager instance or create a new one. */
        fun getInstance(): MealReminderManager {
            if (instance == null) {
                instance = MealReminderManager()
            }

            return instance!!
        }

        private const val NOTIFICATION_PERMISSION_CODE = 681
        private const val REMOTE_CONFIG_TITLE = "_title_"
        private const val REMOTE_CONFIG_BODY = "_body_"
        private const val REMOTE_CONFIG_MAX = 10

        /**
         * These ids serve as both remote config key prefixes and alarm request-code sources.
         * removeReminders cancels only these ids.
         */
        private val REMINDER_IDS =
                arrayOf(
                        "breakfast",
                        "lunch",
                        "dinner",
                        "snack1",
                        "snack2",
                        "snack3",
                        "supplements",
                        "exercise"
                )
    }

    private var activity: Activity? = null
    private var isPermissionRequested = false

    private val reminderTitles = HashMap<String, HashSet<String>>()
    private val reminderBodies = HashMap<String, HashSet<String>>()
    var jsExecutor = CarbWebJSExecutor.instance
    private val webMessages = mutableSetOf<WebMessage>()

    fun setup(activity: Activity?) {
        this.activity = activity

        CMApp.notifierManager.registerObserver(EventType.ActivityResult, this)
    }

    /**
     * Missing keys get an empty set, so looking up an unknown identifier adds an empty entry.
     */
    private fun getOrCreateSet(map: HashMap<String, HashSet<String>>, key: String): HashSet<String> {
        if (!map.containsKey(key)) {
            map[key] = HashSet<String>()
        }

        return map[key]!!
    }

    private fun getReminderTitles(reminderId: String): HashSet<String> {
        return getOrCreateSet(reminderTitles, reminderId)
    }

    private fun getReminderBodies(reminderId: String): HashSet<String> {
        return getOrCreateSet(reminderBodies, reminderId)
    }

    fun updateTitlesAndBodies() {
        Logger.d(logTag, "updateTitlesAndBodies")

        try {
            val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
            var key: String

            // The sets are cleared first so that entries removed from remote config do not linger.
            // If an error occurs partway through, the sets stay partly filled.
            reminderTitles.clear()
            reminderBodies.clear()

            for (reminderId in REMINDER_IDS) {
                // Keys look like "breakfast_title_1" up to "breakfast_title_10". Reading stops at
                // the first blank title, so a gap hides all later entries.
                for (i in 1..REMOTE_CONFIG_MAX) {
                    key = "$reminderId$REMOTE_CONFIG_TITLE$i"
                    val title = firebaseRemoteConfig.getString(key)
                    // Whitespace and control characters are stripped before testing for blank, so
                    // a blank value counts as missing.
                    if (title.trim { it <= ' ' }.isNotEmpty()) {
                        getReminderTitles(reminderId).add(title)

                        // A body is only read when the title with the same index exists. Titles
                        // and bodies are later picked independently, so their counts may differ.
                        key = "$reminderId$REMOTE_CONFIG_BODY$i"
                        val body = firebaseRemoteConfig.getString(key)
                        if (body.trim { it <= ' ' }.isNotEmpty()) getReminderBodies(reminderId).add(body)
                    } else {
                        break
                    }
                }
            }
        } catch (e: Exception) {
            Logger.w(logTag, "updateTitlesAndBodies - error updating titles and bodies", e)
        }
    }

    private fun getReminderTitle(identifier: String, defaultTitle: String): String {
        val reminders = getReminderTitles(identifier)
        if (reminders.isNotEmpty()) {
            val reminderArray = reminders.toList().toTypedArray()
            // The bounds passed are the first and last valid index.
            return reminderArray[Utils.getRandomNumber(0, reminderArray.size - 1)]
        }

        return defaultTitle
    }

    private fun getReminderBody(identifier: String, defaultBody: String): String {
        val reminders = getReminderBodies(identifier)
        if (reminders.isNotEmpty()) {
            val reminderArray = reminders.toList().toTypedArray()
            return reminderArray[Utils.getRandomNumber(0, reminderArray.size - 1)]
        }

        return defaultBody
    }

    /**
     * Entry point to create a reminder.
     *
     * @param message Message received from webview
     */
    fun addReminder(message: WebMessage) {
        // Every message is queued before the permission check so it can be replayed after a grant.
        // The queue is cleared once the permission is answered, and in onDestroy.
        webMessages.add(message)
        Logger.d(logTag, "addReminder")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // For Android 13 (API level 33) and above, check and request the
            // POST_NOTIFICATIONS permission
            if (!hasNotificationPermission()) {
                // Only one permission dialog is shown at a time. Later calls only queue their
                // messages and are completed after a grant.
                if (!isPermissionRequested) {
                    isPermissionRequested = true
                    requestNotificationPermission()
                }

                // The message is not completed here. onMessageCompleted runs only once setReminder
                // runs for it.
                return
            }
        }

        setReminder(message)
    }

    fun cancelReminder(message: WebMessage) {
        Logger.d(logTag, "cancelReminder")
        // A reminder still waiting for the permission is dropped and answered, so a later grant
        // does not set it again.
        webMessages.filter { it.getDataString("identifier") == message.getDataString("identifier") }
                .forEach { webMessages.remove(it); jsExecutor.onMessageCompleted(it, false) }
        val intent = Intent(context, MealReminderBroadcastReceiver::class.java)
        val pendingIntent =
                getAlarmPendingIntent(
                        message.getDataString("identifier"),
                        intent,
                        PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent)
        jsExecutor.onMessageCompleted(message)
    }

    private fun hasNotificationPermission(): Boolean {
        // This requires setup() to have been given a non-null activity before addReminder is
        // called on API 33 and above.
        return ContextCompat.checkSelfPermission(
                activity!!,
                android.Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestNotificationPermission() {
        ActivityCompat.requestPermissions(
                activity!!,
                arrayOf<String>(android.Manifest.permission.POST_NOTIFICATIONS),
                NOTIFICATION_PERMISSION_CODE
        )
    }

    private fun getReminderData(message: WebMessage): ReminderData {
        // Get identifier and select a random title/body from the loaded arrays.
        // Use a title/body sent by the webapp if no arrays for the current
        // identifier can be found. (fall back)
        val identifier = message.getDataString("identifier")
        val title = getReminderTitle(identifier, message.getDataString("title"))
        val body = getReminderBody(identifier, message.getDataString("body"))
        val hour = message.getDataInt("hour")
        val minute = message.getDataInt("minute")

        return ReminderData(identifier, title, body, hour, minute, "daily")
    }

    private fun handlePermissionGranted(messages: Set<WebMessage>) {
        for (message in messages) {
            setReminder(message)
        }
    }

    private fun getReminderIntent(reminderData: ReminderData): Intent {
        val intent = Intent(context, MealReminderBroadcastReceiver::class.java)
        intent.putExtra(MealReminderBroadcastReceiver.EXTRA_TITLE, reminderData.title)
        intent.putExtra(MealReminderBroadcastReceiver.EXTRA_BODY, reminderData.body)
        intent.putExtra(MealReminderBroadcastReceiver.EXTRA_ID, reminderData.identifier)

        return intent
    }

    private fun getAlarmPendingIntent(
            identifier: String,
            reminderIntent: Intent,
            intentFlags: Int
    ): PendingIntent {
        // The request code is identifier.hashCode(), so setting and cancelling a reminder must
        // pass the same identifier to reach the same alarm. Because PendingIntent matching ignores
        // extras, an Intent without extras for the same receiver also matches.
        return PendingIntent.getBroadcast(
                context,
                identifier.hashCode(),
                reminderIntent,
                intentFlags
        )
    }

    /**
     * Schedules an alarm to fire a specific PendingIntent at a set time. This
     * method uses inexact scheduling on Android 12 (API level 31) and above
     * when exact alarms are not allowed, and exact scheduling otherwise.
     *
     * @param reminderData The identifier, title and body of the reminder.
     * @param reminderTime The scheduled reminder time.
     */
    fun setAlarm(reminderData: ReminderData, reminderTime: Long) {
        val reminderIntent = getReminderIntent(reminderData)
        val pendingIntent =
                getAlarmPendingIntent(
                        reminderData.identifier,
                        reminderIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // Check if an alarm is already set for the current reminder and cancel
        // it.
        alarmManager.cancel(pendingIntent)
        // canScheduleExactAlarms exists only from API 31. The inexact path is taken only on API 31
        // and above when exact alarms are not allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
           (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            !alarmManager.canScheduleExactAlarms())) {
            // Android 12 (API level 31) and above without exact alarm permission
            alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    reminderTime,
                    pendingIntent
            )
        } else {
            // Exact alarms allowed or Android 11 (API level 30) and below
            alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    reminderTime,
                    pendingIntent
            )
        }
    }

    /**
     * Set a reminder.
     *
     * @param message Webview message.
     */
    private fun setReminder(message: WebMessage) {
        val reminderData = getReminderData(message)

        // Get reminder date/time.
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MINUTE, reminderData.minute)
        calendar.set(Calendar.HOUR_OF_DAY, reminderData.hour)

        // Set reminder to next day
        if (calendar.timeInMillis < System.currentTimeMillis()) {
            calendar.timeInMillis = calendar.timeInMillis + AlarmManager.INTERVAL_DAY
        }

        setAlarm(reminderData, calendar.timeInMillis)
        jsExecutor.onMessageCompleted(message)
    }

    fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        if (requestCode == NOTIFICATION_PERMISSION_CODE) {
            for (i in permissions.indices) {
                Logger.d(
                        logTag,
                        "onRequestPermissionsResult - ${permissions[i]} granted: ${grantResults[i] == PackageManager.PERMISSION_GRANTED}"
                )
            }

            // Permission has been granted, continue with notification handling
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                handlePermissionGranted(webMessages)
                webMessages.clear()
            } else {
                // Permission denied: the waiting messages are answered as failed
                webMessages.forEach { jsExecutor.onMessageCompleted(it, false) }
                webMessages.clear()
                isPermissionRequested = false
                Logger.d(logTag, "Notification Permissions Denied")
            }
        }
    }

    /** Remove existing reminder for each meal based on id. */
    fun removeReminders(message: WebMessage?) {
        Logger.d(logTag, "removeReminders")
        val intent = Intent(context, MealReminderBroadcastReceiver::class.java)
        for (identifier in REMINDER_IDS) {
            val pendingIntent =
                    getAlarmPendingIntent(
                            identifier,
                            intent,
                            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
            val alarmManager =
                    context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(pendingIntent)
        }
        jsExecutor.onMessageCompleted(message)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The activity reference is dropped, and queued messages are discarded without being
        // completed.
        activity = null
        isPermissionRequested = false
        webMessages.clear()
    }
}
