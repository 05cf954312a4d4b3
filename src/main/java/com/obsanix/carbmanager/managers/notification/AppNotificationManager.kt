/*
 * Answers notification-related requests from the web bridge: each public method takes a
 * WebMessage, checks or changes notification and exact-alarm state, and replies through
 * jsExecutor.onMessageCompleted with a JSON object holding a "status" string. One lazily created
 * instance is shared through the companion object. setup must run with the activity before any
 * permission request, because it registers the launcher whose callback answers the message parked
 * in temporaryMessageStorage. After onDestroy clears the activity, permission requests answer
 * DENIED instead of prompting.
 */
package com.obsanix.carbmanager.managers.notification

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION_CODES
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import com.obsanix.carbmanager.activities.MainActivity
import com.obsanix.carbmanager.bridge.CarbWebJSExecutor
import com.obsanix.carbmanager.bridge.messages.WebMessage
import com.obsanix.carbmanager.managers.BaseManager
import com.obsanix.carbmanager.utils.Logger
import org.json.JSONObject

class AppNotificationManager : BaseManager() {

    private var activity: MainActivity? = null
    private var requestPermissionLauncher: ActivityResultLauncher<String>? = null
    /**
     * Holds the single message waiting for the permission dialog result; a second request made
     * while one is pending overwrites it, so only the latest message gets the answer and the later
     * callback finds nothing.
     */
    private var temporaryMessageStorage: WebMessage? = null
    var jsExecutor: CarbWebJSExecutor = CarbWebJSExecutor.instance

    companion object {
        private var _instance: AppNotificationManager? = null
        /**
         * Created on first read and reused afterwards, so every caller shares the same activity,
         * launcher and pending message.
         */
        var instance: AppNotificationManager
            get() {
                if (_instance == null) {
                    _instance = AppNotificationManager()
                }
                return _instance!!
            }
            private set(value) {
                _instance = value
            }

        /**
         * These values are sent to the web side as status strings; toString returns the same text,
         * so string templates and value produce identical output.
         */
        enum class Response(val value: String) {
            SUCCESS("SUCCESS"),
            AUTHORIZED("AUTHORIZED"),
            DENIED("DENIED"),
            NOT_DETERMINED("NOT_DETERMINED"),
            UNSUPPORTED_VERSION("UNSUPPORTED_VERSION");

            override fun toString(): String {
                return this.value
            }
        }
    }

    fun setup(activity: MainActivity?) {
        this.activity = activity
        // AndroidX requires registerForActivityResult to be called before the activity is started,
        // so setup belongs in early activity creation; with a null activity the launcher stays
        // null.
        this.requestPermissionLauncher = this.activity?.registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            this.temporaryMessageStorage?.let { message ->
                val status = if (isGranted) Response.AUTHORIZED else Response.DENIED
                this.respondMessageWithStatus(message, status.value)
                // Cleared after replying so a later dialog result cannot answer the same message
                // twice; a result arriving with nothing stored is ignored.
                this.temporaryMessageStorage = null
            }
        }
    }

    fun getNotificationStatus(message: WebMessage?) {
        Logger.d(logTag, "getNotificationStatus - message: $message")
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // On Android 11 with notifications on, the reply is
        // {"status":"AUTHORIZED","alarmStatus":"UNSUPPORTED_VERSION"}.
        var notificationStatus = if(notificationManager.areNotificationsEnabled()){ Response.AUTHORIZED.value } else { Response.DENIED.value }
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // canScheduleExactAlarms exists only from API 31, so older versions report
        // UNSUPPORTED_VERSION rather than a granted or denied answer.
        val alarmStatus = if(Build.VERSION.SDK_INT >= VERSION_CODES.S) {
            if (alarmManager.canScheduleExactAlarms())  { Response.AUTHORIZED.value } else {
                Response.DENIED.value
            }
        }
        else {
            Response.UNSUPPORTED_VERSION.value
        }

        val response = JSONObject()
        response.put("status", notificationStatus)
        response.put("alarmStatus", alarmStatus)
        jsExecutor.onMessageCompleted(message, response)
    }

    fun openNotificationSettings(message: WebMessage) {
        // Open the system settings screen so notifications or exact alarms can be enabled manually
        Logger.d(this.logTag, "openNotificationSettings - message: $message")
        // Any type value other than "ALARM" opens the app's notification settings instead.
        if (message.getDataString("type") == "ALARM"){
            if(Build.VERSION.SDK_INT < VERSION_CODES.S) {
                this.respondMessageWithStatus(message, Response.UNSUPPORTED_VERSION.value)
                return
            }
            val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                data = Uri.fromParts("package", context.packageName, null)
            }
            context.startActivity(intent)
        } else {
            val intent = Intent().apply {
                action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)

            }
            context.startActivity(intent)
        }
        // SUCCESS only means the settings screen was started, not that the user changed anything;
        // the early return above keeps each message to one reply.
        this.respondMessageWithStatus(message, Response.SUCCESS.value)
    }

    fun requestNotificationPermission(message: WebMessage) {
        Logger.d(this.logTag, "requestNotificationPermission - message: $message")

        // Below API 33 POST_NOTIFICATIONS is not a runtime permission, so no dialog exists and
        // NOT_DETERMINED is returned; getNotificationStatus reports the actual state.
        if(Build.VERSION.SDK_INT >= VERSION_CODES.TIRAMISU) {
            this.requestNotificationPermissionForAndroid13AndAbove(message)
            return
        }

        this.respondMessageWithStatus(message, Response.NOT_DETERMINED.value)
    }

    @RequiresApi(VERSION_CODES.TIRAMISU)
    private fun requestNotificationPermissionForAndroid13AndAbove(message: WebMessage) {
        val activity = this.activity

        // Without an activity (setup never called, or after onDestroy) no dialog can be shown, so
        // the request is answered DENIED.
        if (activity == null) {
            this.respondMessageWithStatus(message, Response.DENIED.value)
            return
        }

        // Safe to reach only after the null check above, because hasNotificationPermission
        // dereferences activity with !!.
        if (hasNotificationPermission()) {
            this.respondMessageWithStatus(message, Response.AUTHORIZED.value)
            return
        }

        // The system dialog is launched unless the rationale check returns true (the user has
        // already refused it once). Then the request is answered DENIED without prompting.
        if (!activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            // Stored before launching because the result arrives later in the callback registered
            // by setup, which needs the message to reply to.
            this.temporaryMessageStorage = message
            this.requestPermissionLauncher?.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }

        this.respondMessageWithStatus(message, Response.DENIED.value)
    }

    @RequiresApi(VERSION_CODES.TIRAMISU)
    private fun hasNotificationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            activity!!,
            android.Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Shared reply shape for every answer except getNotificationStatus, which adds alarmStatus.
     */
    private fun respondMessageWithStatus(message: WebMessage, status: String) {
        val response = JSONObject()
        response.put("status", status)
        jsExecutor.onMessageCompleted(message, response)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the activity so the long-lived shared instance does not keep a destroyed activity;
        // the launcher itself is left in place.
        this.activity = null
    }
}
