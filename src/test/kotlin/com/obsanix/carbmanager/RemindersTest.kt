/*
 * Checks reminder scheduling and notification handling: the page's addReminder, cancelReminder and
 * notification messages, the POST_NOTIFICATIONS prompt, the alarm set in AlarmManager and the
 * notification posted when it fires, and the handling of Firebase push messages. Messages go in
 * through harness.post, and answers come back through harness.reply with a status code of 200 on
 * success and 500 on failure. An alarm is identified by its PendingIntent's request code, which
 * equals the reminder identifier's hashCode. ShadowAlarmManager keeps static state such as the
 * exact-alarm flag, so tearDown resets it.
 */
package com.obsanix.carbmanager

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import com.clevertap.android.sdk.CleverTapAPI
import com.google.firebase.messaging.FirebaseMessagingService
import com.obsanix.carbmanager.activities.MainActivity
import com.obsanix.carbmanager.managers.RemindersManager
import com.obsanix.carbmanager.service.CMFirebaseMessagingService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import java.util.Calendar
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class RemindersTest {
    private val harness = AppHarness()

    @After
    fun tearDown() {
        harness.finish()
        ShadowAlarmManager.reset()
    }

    /**
     * Getters rather than stored values, so each access reads the service of the app that is
     * running at that moment.
     */
    private val alarms get() = shadowOf(harness.app.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(harness.app.getSystemService(NotificationManager::class.java))

    /**
     * Every reminder is set for 09:00, with the title Log followed by its identifier and daily
     * repetition unless a frequency is given.
     */
    private fun reminder(id: String, identifier: String, frequency: String = "daily") = harness.post(id, "addReminder",
        JSONObject().put("identifier", identifier).put("title", "Log $identifier").put("body", "Time to log")
            .put("hour", 9).put("minute", 0).put("repeatFrequency", frequency))

    /** The system's answer to the last permission request, as StartApp's grant:/deny: give it. */
    private fun answerPermission(granted: Boolean) {
        harness.answerPermissions(granted, listOf(Manifest.permission.POST_NOTIFICATIONS))
    }

    /**
     * reply is null until the app answers, so the !! here throws if no answer has come yet.
     */
    private fun status(id: String) = harness.reply(id)!!.getJSONObject("data").getString("status")
    private fun code(id: String) = harness.reply(id)!!.getJSONObject("status").getInt("code")

    @Test
    fun addReminderWaitsForPermissionThenSetsAlarmAtNextTime() {
        harness.start()
        reminder("1", "weight")
        // The reply is withheld while the permission prompt is open.
        assertNull(harness.reply("1"))
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(harness.activity).lastRequestedPermission.requestedPermissions[0])

        answerPermission(granted = true)
        assertEquals(200, code("1"))
        val alarm = alarms.scheduledAlarms.single()
        assertEquals("weight".hashCode(), shadowOf(alarm.operation).requestCode)
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarm.windowLengthMs) // exact alarms not allowed
        // The expected time is today at 09:00:00, moved to tomorrow if that has passed; at 10:15,
        // for example, it is tomorrow at 09:00. Milliseconds are not zeroed, which is why a
        // one-second tolerance is allowed.
        val next = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0) }
        if (next.timeInMillis <= System.currentTimeMillis()) next.add(Calendar.DATE, 1)
        assertTrue(Math.abs(alarm.triggerAtMs - next.timeInMillis) < 1000)
    }

    @Test
    fun permissionIsAskedOnceDenialAnswersTheWaitingAndItIsAskedAgainForTheNext() {
        harness.start()
        reminder("1", "breakfast")
        val first = shadowOf(harness.activity).lastRequestedPermission
        reminder("2", "lunch")
        // A second reminder added while the prompt is open joins the same request, so the
        // permission is asked only once.
        assertSame(first, shadowOf(harness.activity).lastRequestedPermission)

        answerPermission(granted = false)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // One denial answers every waiting reminder with 500 and sets no alarm.
        listOf("1", "2").forEach { assertEquals(500, code(it)) }
        reminder("3", "dinner")
        // A reminder added after the denial starts a new request, and granting it sets only that
        // reminder's alarm.
        assertNotSame(first, shadowOf(harness.activity).lastRequestedPermission)

        answerPermission(granted = true)
        assertEquals(200, code("3"))
        assertEquals(listOf("dinner".hashCode()), alarms.scheduledAlarms.map { shadowOf(it.operation).requestCode })
    }

    @Test
    fun reminderCancelledWhileThePermissionIsAskedIsNotSetByTheGrant() {
        harness.start()
        reminder("1", "weight")
        reminder("2", "exercise")
        // Cancelling a reminder that is still waiting answers its addReminder with 500 at once,
        // and the later grant sets only the other reminder.
        harness.post("3", "cancelReminder", JSONObject().put("identifier", "weight"))
        assertEquals(500, code("1"))

        answerPermission(granted = true)
        assertEquals(200, code("2"))
        assertEquals(listOf("exercise".hashCode()), alarms.scheduledAlarms.map { shadowOf(it.operation).requestCode })
    }

    @Test
    fun exactAlarmIsSetWhereAllowed() {
        // Exact alarms are allowed and the permission is granted before start, so no prompt
        // appears and the alarm gets an exact window.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        shadowOf(harness.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        harness.start()
        reminder("1", "exercise", "weekly")
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarms.scheduledAlarms.single().windowLengthMs)
    }

    @Test
    fun nextTriggerTimeFollowsRepeatFrequency() {
        val manager = RemindersManager.getInstance()
        val now = System.currentTimeMillis()
        // at passes today's midnight as the wanted time; midnight has passed, so daily and unknown
        // frequencies land within the next day, weekly lands on a Sunday within 7 days, and
        // monthly lands on the 1st at 00:00 within 31 days.
        fun at(frequency: String) = Calendar.getInstance().apply {
            timeInMillis = manager.calculateNextTriggerTime(Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0)
            }, frequency)
        }
        for (frequency in listOf("daily", "other")) {
            val day = at(frequency).timeInMillis
            assertTrue(day > now && day <= now + TimeUnit.DAYS.toMillis(1))
        }
        val weekly = at("weekly")
        assertEquals(Calendar.SUNDAY, weekly.get(Calendar.DAY_OF_WEEK))
        assertTrue(weekly.timeInMillis > now && weekly.timeInMillis <= now + TimeUnit.DAYS.toMillis(7))
        val monthly = at("monthly")
        assertEquals(1, monthly.get(Calendar.DAY_OF_MONTH))
        assertTrue(monthly.timeInMillis > now && monthly.timeInMillis <= now + TimeUnit.DAYS.toMillis(31))
        assertEquals(0, monthly.get(Calendar.HOUR_OF_DAY))
    }

    @Test
    fun reminderAlarmPostsNotificationThatOpensAppAndSetsNextAlarm() {
        shadowOf(harness.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        harness.start()
        reminder("1", "snack1")
        val fired = alarms.scheduledAlarms.single()
        // send fires the alarm's broadcast just as AlarmManager would.
        fired.operation!!.send()
        harness.settle()

        val shown = notifications.allNotifications.single()
        assertEquals("Log snack1", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Time to log", shown.extras.getString(Notification.EXTRA_TEXT))
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("reminders_notification", tap.getStringExtra("intentType"))
        assertEquals("snack1", tap.getStringExtra(RemindersManager.EXTRA_ID))
        // After the alarm fires, one alarm with the same request code is set again for a later
        // time, so the reminder keeps repeating.
        val next = alarms.scheduledAlarms.single()
        assertEquals("snack1".hashCode(), shadowOf(next.operation).requestCode)
        assertTrue(next.triggerAtMs > System.currentTimeMillis())
    }

    @Test
    fun cancelReminderCancelsAlarmAndShownNotification() {
        shadowOf(harness.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        harness.start()
        reminder("1", "supplements")
        alarms.scheduledAlarms.single().operation!!.send()
        harness.settle()
        // A cancel after the alarm has fired removes both the pending alarm and the notification
        // already shown.
        harness.post("2", "cancelReminder", JSONObject().put("identifier", "supplements"))
        assertEquals(200, code("2"))
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun notificationStatusReportsNotificationsAndExactAlarms() {
        // By default notifications are enabled and exact alarms are not, so status is AUTHORIZED
        // while alarmStatus is DENIED.
        harness.start().post("1", "getNotificationStatus")
        assertEquals("AUTHORIZED", status("1"))
        assertEquals("DENIED", harness.reply("1")!!.getJSONObject("data").getString("alarmStatus"))

        // Turning notifications off and allowing exact alarms swaps the two answers.
        notifications.setNotificationsEnabled(false)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        harness.post("2", "getNotificationStatus")
        assertEquals("DENIED", status("2"))
        assertEquals("AUTHORIZED", harness.reply("2")!!.getJSONObject("data").getString("alarmStatus"))
    }

    @Test
    fun openNotificationSettingsOpensExactAlarmOrAppNotificationSettings() {
        // ALARM opens the exact-alarm request screen for this package's URI, while PUSH opens the
        // app's notification settings with the package name as an extra; both are answered
        // SUCCESS.
        harness.start().post("1", "openNotificationSettings", JSONObject().put("type", "ALARM"))
        assertEquals("SUCCESS", status("1"))
        val alarm = shadowOf(harness.app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, alarm.action)
        assertEquals("package:" + harness.app.packageName, alarm.dataString)

        harness.post("2", "openNotificationSettings", JSONObject().put("type", "PUSH"))
        assertEquals("SUCCESS", status("2"))
        val app = shadowOf(harness.app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, app.action)
        assertEquals(harness.app.packageName, app.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun requestNotificationPermissionAsksFirstAndAnswersTheUsersChoice() {
        harness.start()
        harness.post("1", "requestNotificationPermission")
        assertNull(harness.reply("1"))
        answerPermission(granted = true)
        assertEquals("AUTHORIZED", status("1"))
    }

    @Test
    fun requestNotificationPermissionDeniedWhenRefusedAndNotAskedAgainOnceRefused() {
        harness.start()
        harness.post("1", "requestNotificationPermission")
        answerPermission(granted = false)
        assertEquals("DENIED", status("1"))

        // After an earlier refusal the request is answered DENIED at once, and no permission
        // screen is started.
        shadowOf(harness.app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        harness.post("2", "requestNotificationPermission") // refused before: the system prompt is not shown again
        assertEquals("DENIED", status("2"))
        assertNull(shadowOf(harness.activity).peekNextStartedActivityForResult())
    }

    @Test
    fun pushMessageShowsAppNotificationOnChannelCreatedAtStart() {
        harness.start()
        val manager = harness.app.getSystemService(NotificationManager::class.java)
        // Both notification channels are created during start, before any push arrives, with the
        // recipes channel at IMPORTANCE_MAX.
        assertEquals(NotificationManager.IMPORTANCE_MAX, manager.getNotificationChannel("RECIPES_NOTIFICATION_CHANNEL_ID").importance)
        assertNotNull(manager.getNotificationChannel("fcm.notification"))

        // The push is sent as a messaging-event intent with title and message extras, and
        // startCommand delivers it to the service.
        val push = Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("title", "Hello").putExtra("message", "New recipes")
        Robolectric.buildService(CMFirebaseMessagingService::class.java, push).create().startCommand(0, 1)
        harness.settle()
        val shown = notifications.allNotifications.single()
        assertEquals("fcm.notification", shown.channelId)
        assertEquals("Hello", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("New recipes", shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(MainActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun newTokenGoesToCleverTapAndCleverTapPushIsRenderedByItsHandler() {
        harness.start()
        val service = Robolectric.buildService(CMFirebaseMessagingService::class.java).create().get()
        // A new FCM token is forwarded to CleverTap's default instance as its registration id.
        service.onNewToken("token-1")
        assertEquals("token-1", CleverTapAPI.getDefaultInstance(harness.app).fcmRegistrationId)

        // The asserts show the notification channel taken from wzrk_cid, the title from nt and the
        // text from pt_msg.
        service.onMessageReceived(com.google.firebase.messaging.RemoteMessage(android.os.Bundle().apply {
            putString("wzrk_pn", "true"); putString("wzrk_cid", "PROMOS_NOTIFICATION_CHANNEL_ID")
            putString("nt", "Sale"); putString("pt_msg", "Half price")
        }))
        harness.settle()
        val shown = notifications.allNotifications.single()
        assertEquals("PROMOS_NOTIFICATION_CHANNEL_ID", shown.channelId)
        assertEquals("Sale", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Half price", shown.extras.getString(Notification.EXTRA_TEXT)) // push templates handler
    }
}
