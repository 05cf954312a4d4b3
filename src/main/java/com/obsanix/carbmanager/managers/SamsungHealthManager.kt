/*
 * Connects to the Samsung Health data store, makes sure the app may read exercise and step-count
 * data, and answers two kinds of web messages: a sync request with one day's calorie, minute and
 * step totals, and a request to show the permission screen. Each public entry point stores its
 * pending WebMessage, then either acts at once if already connected or records the wanted action
 * and starts connecting. The connection listener checks the permissions and either requests them
 * through mPermissionListener or dispatches the recorded action. setup must run first, because the
 * entry points dereference mStore with !!. A sync is answered only after both asynchronous reads
 * have reported back.
 */
package com.obsanix.carbmanager.managers

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.samsung.android.sdk.healthdata.HealthDataStore.ConnectionListener
import com.samsung.android.sdk.healthdata.HealthPermissionManager
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionKey
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionType
import com.samsung.android.sdk.healthdata.HealthResultHolder
import com.obsanix.carbmanager.R
import com.obsanix.carbmanager.bridge.CarbWebJSExecutor
import com.obsanix.carbmanager.bridge.messages.WebMessage
import com.obsanix.carbmanager.utils.Logger
import com.obsanix.carbmanager.utils.Utils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class SamsungHealthManager : BaseManager() {
    /**
     * Public and replaceable, so the JS bridge used for replies can be swapped out.
     */
    var jsExecutor: CarbWebJSExecutor = CarbWebJSExecutor.instance

    private var activity: AppCompatActivity? = null
    private var mStore: HealthDataStore? = null
    private var mConnError: HealthConnectionErrorResult? = null

    /**
     * Filled by setup and used both to check and to request permissions, so the two always cover
     * the same data types.
     */
    private val mKeySet = mutableSetOf<PermissionKey>()
    /**
     * Carries the requested operation across the asynchronous connect and permission steps; it is
     * never reset after dispatch, so later callbacks still see the last action set.
     */
    private var action = ACTION_NO_ACTION
    private var isConnected = false
    /**
     * Pending messages; each is answered at most once and then set to null, so later callbacks
     * cannot reply again.
     */
    private var syncMessage: WebMessage? = null
    private var showPermissionsMessage: WebMessage? = null
    private var calories: Double = 0.0
    private var steps: Double = 0.0
    private var minutes: Double = 0.0
    /**
     * One flag per total; onDataProcessed replies only when all three are true.
     */
    private var caloriesSynced: Boolean = false
    private var stepsSynced: Boolean = false
    private var minutesSynced: Boolean = false

    /**
     * Builds the permission keys and the store but does not connect; connecting happens lazily in
     * the two entry points.
     */
    fun setup(activity: AppCompatActivity) {
        this.activity = activity

        mKeySet.add(
            PermissionKey(
                "com.samsung.health.exercise",
                PermissionType.READ
            )
        )
        mKeySet.add(
            PermissionKey(
                "com.samsung.health.step_count",
                PermissionType.READ
            )
        )

        mStore = HealthDataStore(activity, connectionListener)
    }

    fun syncSamsungHealth(message: WebMessage) {
        syncMessage = message
        Logger.d(logTag, "syncSamsungHealth - message: $syncMessage")

        // Totals and flags are reset here so a new sync never adds to, or finishes early from, a
        // previous sync.
        caloriesSynced = false
        minutesSynced = false
        stepsSynced = false
        calories = 0.0
        minutes = 0.0
        steps = 0.0

        if (isConnected) {
            readData()
        } else {
            action = ACTION_SYNC_DATA
            // The result arrives in connectionListener, which reads the data once permissions are
            // confirmed.
            mStore!!.connectService()
        }
    }

    fun showPermissionsScreen(message: WebMessage) {
        showPermissionsMessage = message

        Logger.d(logTag, "showPermissionsScreen - message: $showPermissionsMessage")

        if (isConnected) {
            showPermissions()
        } else {
            action = ACTION_SHOW_PERMISSIONS_SCREEN
            mStore!!.connectService()
        }
    }

    private val connectionListener: ConnectionListener = object : ConnectionListener {
        // Sets isConnected before checking permissions, so later entry points skip reconnecting
        // even if permissions are still missing.
        override fun onConnected() {
            Logger.d(logTag, "ConnectionListener.onConnected")
            isConnected = true
            val pmsManager = HealthPermissionManager(mStore)
            try {
                // Check whether the permissions that this application needs are acquired
                val resultMap = pmsManager.isPermissionAcquired(mKeySet)
                // If any key maps to false, the whole set is requested again and
                // mPermissionListener resumes the pending action.
                if (resultMap.containsValue(false)) {
                    Logger.w(logTag, "ConnectionListener.onConnected - permissions are not granted yet")
                    // Request the permissions if they are not acquired
                    pmsManager.requestPermissions(mKeySet, activity)
                        .setResultListener(mPermissionListener)
                } else {
                    Logger.d(logTag, "ConnectionListener.onConnected - permissions are granted")
                    when (action) {
                        ACTION_SYNC_DATA -> readData()
                        ACTION_SHOW_PERMISSIONS_SCREEN -> showPermissions()
                        else -> {}
                    }
                }
            } catch (e: Exception) {
                Logger.e(logTag, "ConnectionListener.onConnected - an error happened", e)
            }
        }

        override fun onConnectionFailed(healthConnectionErrorResult: HealthConnectionErrorResult) {
            Logger.e(logTag, "ConnectionListener.onConnectionFailed - error code: ${healthConnectionErrorResult.errorCode}")
            isConnected = false
            // The pending requests can't go on without the connection, so they are answered now.
            onDataProcessedFailed("Connection failed - error code: ${healthConnectionErrorResult.errorCode}")
            showPermissionsMessage?.let { jsExecutor.onMessageCompleted(it, false) }
            showPermissionsMessage = null
            showConnectionFailureDialog(healthConnectionErrorResult)
        }

        override fun onDisconnected() {
            Logger.w(logTag, "ConnectionListener.onDisconnected")
            isConnected = false
        }
    }

    private fun showConnectionFailureDialog(error: HealthConnectionErrorResult) {
        val builder = AlertDialog.Builder(activity!!)
        mConnError = error
        var message = activity!!.getString(R.string.samsung_health_connection_not_available)

        // Only errors that can be resolved get a specific message; each handled code maps to its
        // own string resource, and any other resolvable code falls back to a generic one.
        if (mConnError!!.hasResolution()) {
            // Pick the message matching the error code
            when (error.errorCode) {
                2 -> message =
                    activity!!.getString(R.string.samsung_health_install_samsung_health)

                4 -> message =
                    activity!!.getString(R.string.samsung_health_upgrade)

                6 -> message = activity!!.getString(R.string.samsung_health_enable)

                9 -> message =
                    activity!!.getString(R.string.samsung_health_accept_policy)

                else -> message = activity!!.getString(R.string.samsung_health_enable_samsung_health)
            }
        }

        builder.setMessage(message)
            .setPositiveButton(R.string.action_ok) {
                _, _ ->
                if (mConnError!!.hasResolution()) {
                    // resolve hands the error to the library to start its own resolution flow from
                    // the activity.
                    mConnError!!.resolve(activity)
                }
            }

        // Without a resolution only OK is shown, and pressing it does nothing beyond closing the
        // dialog.
        if (error.hasResolution()) {
            builder.setNegativeButton(R.string.action_cancel, null)
        }

        builder.show()
    }

    private fun showPermissions() {
        Logger.d(logTag, "showPermissions")
        // Show user permission UI for allowing user to change options
        val pmsManager = HealthPermissionManager(mStore)
        // The returned result holder is not observed; the pending message is completed right after
        // the screen is requested, without waiting for the user's choice.
        pmsManager.requestPermissions(mKeySet, activity)

        if (showPermissionsMessage != null) {
            jsExecutor.onMessageCompleted(showPermissionsMessage!!)
            showPermissionsMessage = null
        }
    }

    /**
     * Needs syncMessage to be set, since it is read with !!.
     */
    private fun readData() {
        // Read the day given in the sync message, defaulting to today
        Logger.d(logTag, "readData")
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        var dateDay = Date()

        try {
            val logDateString = syncMessage!!.getDataString("date")
            // A yyyy-MM-dd string parses to midnight in the default time zone; if parsing fails,
            // dateDay stays at the current time, so the window starts now.
            dateDay = formatter.parse(logDateString)
        } catch (e: ParseException) {
            Logger.w(logTag, "readData - error parsing date - logDateString: ${syncMessage!!.getDataString("date")}", e)
        }

        val startDate = Calendar.getInstance()
        startDate.time = dateDay
        val startDayStartMillis: Long = startDate.getTimeInMillis()
        // Adding one calendar day rather than a fixed 24 hours keeps the end at the next midnight
        // on days whose length differs; for 2 March the window is 2 March 00:00 to 3 March 00:00.
        startDate.add(Calendar.DATE, 1)
        val startDayEndMillis: Long = startDate.getTimeInMillis()

        // Both reads run asynchronously and may finish in either order; each callback sets its
        // flags and calls onDataProcessed.
        getActivitiesInfo(startDayStartMillis, startDayEndMillis)
        getStepCount(startDayStartMillis, startDayEndMillis)
    }

    private fun getActivitiesInfo(startDate: Long, endDate: Long) {
        // Create a HealthDataResolver instance
        try {
            // The local time range uses start_time with time_offset, so each record is matched by
            // its own local time.
            val request = HealthDataResolver.ReadRequest.Builder()
                .setDataType("com.samsung.health.exercise")
                .setProperties(
                    arrayOf(
                        "calorie",
                        "duration"
                    )
                )
                .setLocalTimeRange("start_time", "time_offset", startDate, endDate)
                .build()

            val resolver = HealthDataResolver(mStore, null)
            resolver.read(request).setResultListener { result: HealthDataResolver.ReadResult? ->
                // Process the data result
                try {
                    for (data in result!!) {
                        val caloryActivity = data.getFloat("calorie")
                        calories += caloryActivity
                        // Milliseconds are cut to whole seconds before converting, e.g. 90,500 ms
                        // gives 90 s and then 1.5 minutes.
                        val duration = (data.getLong("duration") / 1000).toDouble() / 60
                        minutes += duration
                    }
                } catch (e: Exception) {
                    Logger.e(logTag, "getActivitiesInfo - error processing calories and minutes", e)
                } finally {
                    result?.close()
                    caloriesSynced = true
                    minutesSynced = true
                    onDataProcessed()
                }
            }
        } catch (e: Exception) {
            Logger.e(logTag, "getActivitiesInfo - Getting activities calories fails")
            onDataProcessedFailed("Getting activities calories fails: ${e.message}")
        }
    }

    private fun getStepCount(startDate: Long, endDate: Long) {
        // Create a HealthDataResolver instance
        try {
            val request = HealthDataResolver.ReadRequest.Builder()
                .setDataType("com.samsung.health.step_count")
                .setProperties(arrayOf("count"))
                .setLocalTimeRange("start_time", "time_offset", startDate, endDate)
                .build()

            val resolver = HealthDataResolver(mStore, null)
            resolver.read(request).setResultListener { result: HealthDataResolver.ReadResult? ->
                try {
                    for (data in result!!) {
                        steps += data.getInt("count")
                    }
                } finally {
                    result?.close()
                    stepsSynced = true
                    onDataProcessed()
                }
            }
        } catch (e: Exception) {
            Logger.e(logTag, "getStepCount - Getting step count fails")
            onDataProcessedFailed("Getting step count fails: ${e.message}")
        }
    }

    /**
     * Called once by each read: the first call finds a flag still false, logs and returns; the
     * second call builds and sends the reply.
     */
    private fun onDataProcessed() {
        if (caloriesSynced && stepsSynced && minutesSynced) {
            calories = Utils.round(calories)
            steps = Utils.round(steps)
            minutes = Utils.round(minutes)

            try {
                Logger.d(logTag, "onDataProcessed - minutes: $minutes, calories: $calories, steps: $steps")

                val output = JSONObject()
                output.put("calories", calories)
                // Steps are sent as an integer, while calories and minutes stay as doubles.
                output.put("steps", steps.toInt())
                output.put("minutes", minutes)
                if (syncMessage != null) {
                    jsExecutor.onMessageCompleted(syncMessage!!, output)
                    syncMessage = null
                }
            } catch (e: JSONException) { }

            return
        }

        Logger.w(logTag, "onDataProcessed - not all values have been read")
    }

    /**
     * Answers only a pending sync; callers clear showPermissionsMessage themselves.
     */
    private fun onDataProcessedFailed(errorMessage: String) {
        Logger.w(logTag, "onDataProcessedFailed - error: $errorMessage")
        if (syncMessage != null) {
            jsExecutor.onMessageCompleted(syncMessage!!, false, errorMessage)
            syncMessage = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            Logger.d(logTag, "onDestroy")
            // If setup was never called, mStore is null and the resulting exception is caught and
            // logged below.
            mStore!!.disconnectService()
        } catch (e: Throwable) {
            Logger.w(logTag, "onDestroy - error disconnecting from samsung health", e)
        }

        syncMessage = null
        showPermissionsMessage = null
        // mKeySet is not cleared, so a later setup adds its keys to the same set.
        activity = null
        mStore = null
        mConnError = null
        isConnected = false
    }

    companion object {
        /**
         * Created lazily by getInstance and shared from then on.
         */
        private var instance: SamsungHealthManager? = null
        private const val ACTION_NO_ACTION = 0
        private const val ACTION_SYNC_DATA = 1
        private const val ACTION_SHOW_PERMISSIONS_SCREEN = 2

        fun getInstance(): SamsungHealthManager {
            if (instance == null) {
                instance = SamsungHealthManager()
            }
            return instance!!
        }
    }

    /**
     * Used both when onConnected finds missing permissions and, on success, to resume the recorded
     * action.
     */
    private val mPermissionListener =
        HealthResultHolder.ResultListener {
            result:  HealthPermissionManager.PermissionResult? ->
            // Read the data only if all permissions were granted
            if (result!!.resultMap.containsValue(false)) {
                Logger.e(logTag, "HealthResultHolder.onResult - requesting permission failed")
                onDataProcessedFailed("Requesting permission failed")
                showPermissionsMessage?.let { jsExecutor.onMessageCompleted(it, false) }
                showPermissionsMessage = null
            } else {
                Logger.d(logTag, "HealthResultHolder.onResult - requesting permission succeeded")
                when (action) {
                    ACTION_SHOW_PERMISSIONS_SCREEN -> showPermissions()
                    else -> readData()
                }
            }
        }
}
