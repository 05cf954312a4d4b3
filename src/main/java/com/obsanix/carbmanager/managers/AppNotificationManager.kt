/*
 * Answers web bridge messages about notification and exact-alarm permissions, replying through the
 * JS executor with a JSON object whose "status" holds one of the Response strings. The permission
 * prompt depends on setup having been called with the activity: setup registers a result launcher,
 * and the launcher's callback answers the message parked in temporaryMessageStorage. Only one
 * prompt can be pending at a time, because a second request made before the result arrives
 * overwrites the parked message. getNotificationStatus also reports "alarmStatus". After onDestroy
 * clears the activity, permission requests on API 33 and above answer DENIED without prompting.
 */
package com.obsanix.carbmanager.managers

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.obsanix.carbmanager.activities.MainActivity
import com.obsanix.carbmanager.bridge.CarbWebJSExecutor
import com.obsanix.carbmanager.bridge.messages.WebMessage
import com.obsanix.carbmanager.utils.Logger
import org.json.JSONException
import org.json.JSONObject

class AppNotificationManager: BaseManager() {

    private var activity: MainActivity? = null
    private var requestPermissionLauncher: ActivityResultLauncher<String>? = null
    /**
     * Set just before the prompt is launched and cleared in the result callback, so it holds at
     * most one pending request.
     */
    private var temporaryMessageStorage: WebMessage? = null
    var jsExecutor: CarbWebJSExecutor = CarbWebJSExecutor.instance

    fun setup(activity: MainActivity?) {
        this.activity = activity
        // AndroidX requires this registration before the activity reaches STARTED, so setup has to
        // run early in the activity's lifecycle.
        requestPermissionLauncher = activity?.registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            temporaryMessageStorage?.also { message ->
                respondMessageWithStatus(message, if (isGranted) Response.AUTHORIZED.value else Response.DENIED.value)
                temporaryMessageStorage = null
            }
        }
    }

    @Throws(JSONException::class)
    fun getNotificationStatus(message: WebMessage?) {
        Logger.d(logTag, "getNotificationStatus - message: $message")
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // For example, with notifications on, API 33 and exact alarms allowed, the reply is
        // {"status":"AUTHORIZED","alarmStatus":"AUTHORIZED"}.
        val status = (if (notificationManager.areNotificationsEnabled()) Response.AUTHORIZED else Response.DENIED).value
        val systemAlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarmStatus = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (if (systemAlarmManager.canScheduleExactAlarms()) Response.AUTHORIZED else Response.DENIED).value
        } else {
            // The method does not exist on API < 31.
            Response.UNSUPPORTED_VERSION.value
        }
        val jsonData = JSONObject()
        jsonData.put("status", status)
        jsonData.put("alarmStatus", alarmStatus)
        jsExecutor.onMessageCompleted(message, jsonData)
    }

    fun openNotificationSettings(message: WebMessage) {
        Logger.d(logTag, "openNotificationSettings - message: $message")
        // A type of "ALARM" opens the exact-alarm settings; any other value opens this app's
        // notification settings.
        val type = message.getDataString("type")
        if (type == "ALARM") {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                // The settings action does not exist on API < 31.
                respondMessageWithStatus(message, Response.UNSUPPORTED_VERSION.value)
                return
            }
            val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
            intent.data = Uri.fromParts("package", context.packageName, null)
            context.startActivity(intent)
        } else {
            val intent = Intent()
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            context.startActivity(intent)
        }
        // SUCCESS only means a settings screen was started, not that the user changed anything
        // there.
        respondMessageWithStatus(message, Response.SUCCESS.value)
    }

    fun requestNotificationPermission(message: WebMessage) {
        Logger.d(logTag, "requestNotificationPermission - message: $message")
        // Below API 33, POST_NOTIFICATIONS is not a runtime permission, so there is nothing to
        // prompt for and NOT_DETERMINED is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestNotificationPermissionForAndroid13AndAbove(message)
        } else {
            respondMessageWithStatus(message, Response.NOT_DETERMINED.value)
        }
    }

    private fun requestNotificationPermissionForAndroid13AndAbove(message: WebMessage) {
        val activity = activity
        if (activity == null) {
            respondMessageWithStatus(message, Response.DENIED.value)
            return
        }
        if (hasNotificationPermission()) {
            respondMessageWithStatus(message, Response.AUTHORIZED.value)
        } else {
            // The system prompt is launched unless a rationale is expected (the user has already
            // refused it once); then DENIED is sent without prompting.
            if (!activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                // Parked here so the callback registered in setup can answer this message once the
                // user responds.
                temporaryMessageStorage = message
                requestPermissionLauncher?.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                respondMessageWithStatus(message, Response.DENIED.value)
            }
        }
    }

    private fun hasNotificationPermission(): Boolean {
        // The `!!` relies on the caller having already checked that activity is non-null.
        return ContextCompat.checkSelfPermission(activity!!, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    }

    private fun respondMessageWithStatus(message: WebMessage, status: String) {
        // Every reply built here carries the single key "status"; getNotificationStatus builds its
        // own two-key object instead.
        jsExecutor.onMessageCompleted(message, JSONObject().put("status", status))
    }

    override fun onDestroy() {
        super.onDestroy()
        activity = null
    }

    companion object {
        /**
         * The getter creates the shared instance on first read with a plain null check, and later
         * reads return that same object.
         */
        var instance: AppNotificationManager
            get() {
                if (_instance == null) _instance = AppNotificationManager()
                return _instance!!
            }
            private set(value) {
                _instance = value
            }
        private var _instance: AppNotificationManager? = null

        /**
         * Each value is the exact text sent to the web side, and toString returns it so string
         * templates produce the same text.
         */
        enum class Response(val value: String) {
            SUCCESS("SUCCESS"),
            AUTHORIZED("AUTHORIZED"),
            DENIED("DENIED"),
            NOT_DETERMINED("NOT_DETERMINED"),
            UNSUPPORTED_VERSION("UNSUPPORTED_VERSION");

            override fun toString(): String {
                return value
            }
        }
    }

}
