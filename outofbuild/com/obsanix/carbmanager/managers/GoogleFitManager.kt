/*
 * Reads one day's calories, active minutes and steps from Google Fit and answers the pending web
 * message with them through the JS executor. `syncGoogleFit` stores the message and, on Android 10
 * and later, first requests activity recognition, resuming in `onRequestPermissionsResult`. It
 * then checks the Fit read scopes; a consent result returns as an `ActivityResult` event through
 * `onEventReceived` into `onActivityResult`. `readGoogleFitData` starts two parallel history reads
 * whose results `processData` adds into shared totals and flags, and the later completion sends
 * them via `onDataProcessed`. `currentMessage` identifies the live request, and `setup` must run
 * before anything else.
 */
package com.obsanix.carbmanager.managers

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.Bucket
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.fitness.result.DataReadResponse
import com.obsanix.carbmanager.app.CMApp
import com.obsanix.carbmanager.bridge.CarbWebJSExecutor
import com.obsanix.carbmanager.bridge.messages.WebMessage
import com.obsanix.carbmanager.utils.Logger
import com.obsanix.carbmanager.utils.Utils
import com.obsanix.carbmanager.utils.events.ActivityResultData
import com.obsanix.carbmanager.utils.events.EventType
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

/**
 * Process-wide singleton from `getInstance`, so the message, totals and flags below are shared by
 * every caller and a new sync replaces the previous one's state.
 */
class GoogleFitManager : BaseManager() {

    companion object {

        // Google Fit activity type ids that are not counted as active minutes
        private const val ACTIVITY_IN_VEHICLE = 0
        private const val ACTIVITY_UNKNOWN = 4
        private const val ACTIVITY_STILL = 3
        private const val ACTIVITY_SLEEP_SLEEPING = 72
        private const val ACTIVITY_SLEEP_LIGHT_SLEEP = 109
        private const val ACTIVITY_SLEEP_DEEP_SLEEP = 110
        private const val ACTIVITY_SLEEP_REM_SLEEP = 111
        private const val ACTIVITY_SLEEP_AWAKE = 112
        private const val ACTIVITY_ELEVATOR = 117
        private const val ACTIVITY_TILTING = 5

        private var instance: GoogleFitManager? = null

        /**
         * Creates the instance on the first call and returns that same instance on every later
         * call.
         */
        fun getInstance(): GoogleFitManager {
            if (instance == null) {
                instance = GoogleFitManager()
            }

            return instance!!
        }

        /**
         * Request code for the Google Fit consent flow, which returns as an activity result, not
         * through the runtime-permission callback.
         */
        private const val GOOGLE_FIT_PERMISSIONS_REQUEST_CODE = 533

        /**
         * Request code for the Android runtime permission request, matched in
         * `onRequestPermissionsResult`.
         */
        private const val GOOGLE_FIT_ACTIVITY_PERMISSION_REQUEST_CODE = 995
    }

    /**
     * Set by `setup` and cleared by `onDestroy`; the entry points return early while it is null.
     */
    private var activity: AppCompatActivity? = null
    var jsExecutor: CarbWebJSExecutor = CarbWebJSExecutor.getInstance()
    /**
     * The request being served. Callbacks compare their captured message to it by identity, so
     * results from a replaced or destroyed request are dropped.
     */
    private var currentMessage: WebMessage? = null
    /**
     * Running totals, reset to zero at the start of every read and only added to by `processData`.
     */
    private var calories: Double = 0.0
    private var steps: Double = 0.0
    private var minutes: Double = 0.0
    /**
     * Completion flags: the activity-type read sets calories and minutes together, the step read
     * sets steps, and the result is sent only when all three are true.
     */
    internal var caloriesSynced: Boolean = false
    internal var stepsSynced: Boolean = false
    internal var minutesSynced: Boolean = false

    /**
     * Must run before `syncGoogleFit`; the observer registration is what routes the Google Fit
     * consent result into `onActivityResult`.
     */
    fun setup(activity: AppCompatActivity?) {
        this.activity = activity
        CMApp.getNotifierManager().registerObserver(EventType.ActivityResult, this)
    }

    /**
     * The message is stored before the activity check, so a later permission callback resumes with
     * it. Without an activity the method returns silently.
     */
    fun syncGoogleFit(message: WebMessage?) {
        this.currentMessage = message
        Logger.d(logTag, "syncGoogleFit - message: $currentMessage")

        val activity = activity ?: return

        // From Android 10 on, step and activity data need the runtime `ACTIVITY_RECOGNITION`
        // permission. Older versions go straight to the Fit scope check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(
                            activity,
                            Manifest.permission.ACTIVITY_RECOGNITION
                    )
                    != PackageManager.PERMISSION_GRANTED) {

                Logger.d(logTag, "syncGoogleFit - requesting activity permissions")

                ActivityCompat.requestPermissions(
                        activity, arrayOf(Manifest.permission.ACTIVITY_RECOGNITION),
                        GOOGLE_FIT_ACTIVITY_PERMISSION_REQUEST_CODE
                )

                // Stops here; the flow continues only if the user grants the permission in
                // `onRequestPermissionsResult`.
                return
            }
        }

        requestPermissionsAndReadGoogleFitData()
    }

    /**
     * Builds the set of Fit read scopes the two reads below depend on. If the last signed-in
     * account lacks any of them, it shows the Google consent screen, whose answer comes back with
     * `GOOGLE_FIT_PERMISSIONS_REQUEST_CODE`. Otherwise it reads at once.
     */
    private fun requestPermissionsAndReadGoogleFitData() {
        val activity = activity ?: return

        Logger.d(logTag, "requestPermissionsAndReadGoogleFitData")

        val fitnessOptions =
                FitnessOptions.builder()
                        .addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_READ)
                        .addDataType(DataType.AGGREGATE_ACTIVITY_SUMMARY, FitnessOptions.ACCESS_READ)
                        .addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_READ)
                        .addDataType(DataType.AGGREGATE_CALORIES_EXPENDED, FitnessOptions.ACCESS_READ)
                        .addDataType(DataType.TYPE_STEP_COUNT_CUMULATIVE, FitnessOptions.ACCESS_READ)
                        .build()

        val lastSignedAccount = GoogleSignIn.getLastSignedInAccount(context)
        if (!GoogleSignIn.hasPermissions(lastSignedAccount, fitnessOptions)) {
            val signedInAccount = GoogleSignIn.getLastSignedInAccount(context)
            Logger.d(
                    logTag,
                    "syncGoogleFit - permissions not granted - requesting permissions - lastSignedAccount: $signedInAccount"
            )
            GoogleSignIn.requestPermissions(
                    activity,
                    GOOGLE_FIT_PERMISSIONS_REQUEST_CODE,
                    signedInAccount,
                    fitnessOptions
            )
        } else {
            readGoogleFitData()
        }
    }

    /**
     * Runs on the background poster. It captures the current message once, so both reads and their
     * listeners check against that same object.
     */
    private fun readGoogleFitData() {
        backgroundThreadPoster.post {
            val message = this.currentMessage

            if (message == null) {
                return@post
            }

            Logger.d(logTag, "readGoogleFitData")
            // Clears flags and totals so a previous sync's values never mix into this one.
            caloriesSynced = false
            stepsSynced = false
            minutesSynced = false
            calories = 0.0
            steps = 0.0
            minutes = 0.0

            // Builds a window of one calendar day. A string parsed as year-month-day gives local
            // midnight, and adding one day gives the next midnight as the exclusive end.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val logDateString = message.getDataString("date")
            var logDate: Date? = Date()
            // If parsing throws `ParseException`, `logDate` keeps the current time. The window
            // then runs from now to the same time tomorrow, not from midnight.
            try {
                logDate = dateFormat.parse(logDateString)
            } catch (e: ParseException) {
                Logger.w(logTag, "readGoogleFitData - error parsing date - logDateString: $logDateString", e)
            }
            val cal = Calendar.getInstance()
            cal.time = logDate ?: Date()
            val startTime = cal.timeInMillis
            cal.add(Calendar.DATE, 1)
            val endTime = cal.timeInMillis

            // Read for calories and active minutes. Bucketing by activity type with a one-second
            // minimum gives one bucket per activity, so calories can be filtered by
            // `bucket.activity` and minutes by the summary's activity id.
            val readRequest = DataReadRequest.Builder()
                    .aggregate(DataType.TYPE_ACTIVITY_SEGMENT, DataType.AGGREGATE_ACTIVITY_SUMMARY)
                    .aggregate(DataType.TYPE_CALORIES_EXPENDED, DataType.AGGREGATE_CALORIES_EXPENDED)
                    .bucketByActivityType(1, TimeUnit.SECONDS)
                    .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                    .build()



            val lastSignedAccount = GoogleSignIn.getLastSignedInAccount(context)
            if (lastSignedAccount != null) {
                // Listeners added without an executor run on the main thread, so the two
                // `processData` calls never interleave with each other.
                Fitness.getHistoryClient(context, lastSignedAccount)
                        .readData(readRequest)
                        .addOnSuccessListener { dataReadResult ->
                            // A newer sync has reset the totals for its own message; this result is stale.
                            if (message !== currentMessage) return@addOnSuccessListener
                            // Both flags are set before `processData` so its completion check
                            // already counts this read.
                            caloriesSynced = true
                            minutesSynced = true
                            processData(dataReadResult)
                        }
                        .addOnFailureListener { e ->
                            Logger.e(logTag, "There was a problem reading the data.", e)
                            // Answered once, and the other read's result is then ignored.
                            if (message === currentMessage) {
                                currentMessage = null
                                jsExecutor.onMessageCompleted(message, false, "There was a problem reading the data: ${e.message}")
                            }
                        }

                // Steps come from the derived estimated-steps stream published by Google Play
                // services, not from the raw cumulative counter.
                val estimatedStepDeltas = DataSource.Builder()
                        .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                        .setType(DataSource.TYPE_DERIVED)
                        .setStreamName("estimated_steps")
                        .setAppPackageName("com.google.android.gms")
                        .build()

                // One-day buckets over the same window, so this read normally returns a single
                // bucket holding the day's step total.
                val gfRequest =
                        DataReadRequest.Builder()
                                .aggregate(estimatedStepDeltas, DataType.AGGREGATE_STEP_COUNT_DELTA)
                                .bucketByTime(1, TimeUnit.DAYS)
                                .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                                .build()

                Fitness.getHistoryClient(context, lastSignedAccount)
                        .readData(gfRequest)
                        .addOnSuccessListener { response ->
                            if (message !== currentMessage) return@addOnSuccessListener
                            // Only the steps flag changes here, so `processData` sends the result
                            // only if the other read has already succeeded.
                            stepsSynced = true
                            processData(response)
                        }
                        .addOnFailureListener { e ->
                            Logger.e(logTag, "There was a problem reading the data.", e)
                            // Answered once, and the other read's result is then ignored.
                            if (message === currentMessage) {
                                currentMessage = null
                                jsExecutor.onMessageCompleted(message, false, "There was a problem reading the data: ${e.message}")
                            }
                        }
            }
        }
    }

    /**
     * Walks the buckets when the response has any; otherwise it walks the top-level data sets with
     * no bucket. Both paths add into the shared totals through the per-data-set overload.
     */
    internal fun processData(dataReadResult: DataReadResponse) {
        if (dataReadResult.buckets.isNotEmpty()) {
            Logger.i(
                    logTag,
                    "processData - number of returned buckets of DataSets: " + dataReadResult.buckets.size
            )
            for (bucket in dataReadResult.buckets) {
                val dataSets = bucket.dataSets
                for (dataSet in dataSets) {
                    processData(dataSet, bucket)
                }
            }
        } else if (dataReadResult.dataSets.isNotEmpty()) {
            Logger.i(logTag, "processData - number of returned DataSets is: " + dataReadResult.dataSets.size)
            for (dataSet in dataReadResult.dataSets) {
                processData(dataSet, null)
            }
        }

        // Both reads feed this method and each sets its own flags before calling it, so only the
        // later of the two completions reaches this point with all three set and sends the
        // combined totals once. If either read fails, the message is answered with an error instead.
        if (caloriesSynced && stepsSynced && minutesSynced) {
            onDataProcessed(
                    Utils.round(calories),
                    Utils.round(steps),
                    Utils.round(minutes)
            )
        }
    }

    /**
     * Dispatches each data point by its data type name. Calories are added only when a bucket is
     * given, so data sets read without buckets never add calories.
     */
    private fun processData(dataSet: DataSet, bucket: Bucket?) {
        Logger.i(logTag, "processData - data returned for Data type: ${dataSet.dataType.name}")
        // Time-only formatter, used only for the log lines below.
        val dateFormat = DateFormat.getTimeInstance()

        Logger.d(logTag, "processData - data set: ${dataSet.dataPoints}")
        for (dp in dataSet.dataPoints) {
            if (dp.dataType.name == "com.google.calories.expended") {
                for (field in dp.dataType.fields) {
                    if (field.name == "calories") {
                        if (bucket != null) {
                            val activity = bucket.activity
                            Logger.d(logTag, "processData - bucket $activity")
                            // String names of the activities excluded from calories, matching the
                            // numeric ids skipped for active minutes further down.
                            if (activity == "still" || activity == "unknown" || activity == "in_vehicle"
                                || activity == "tilting" || activity == "sleep" || activity == "sleep.light"
                                || activity == "sleep.deep" || activity == "sleep.rem" || activity == "sleep.awake"
                                || activity == "elevator"
                            ) {
                                Logger.w(logTag, "processData - ignoring bucket")
                            } else {
                                Logger.d(logTag, "processData - considering bucket")
                                // Adds the bucket's calories as a float widened to double, for
                                // every bucket whose activity is not excluded.
                                calories += dp.getValue(field).asFloat().toDouble()
                            }
                        }
                    }
                }
            } else if (dp.dataType.name == "com.google.activity.summary") {
                for (field in dp.dataType.fields) {
                    if (field.name == "activity") {
                        // Activity id from the summary point, checked against the excluded ids
                        // below. Any other id counts toward active minutes.
                        val activity = dp.getValue(field).asInt()
                        if (activity != ACTIVITY_SLEEP_SLEEPING && activity != ACTIVITY_SLEEP_LIGHT_SLEEP) {
                            if (activity != ACTIVITY_SLEEP_REM_SLEEP && activity != ACTIVITY_SLEEP_DEEP_SLEEP) {
                                if (activity != ACTIVITY_SLEEP_AWAKE) {
                                    if (activity != ACTIVITY_ELEVATOR) {
                                        if (activity != ACTIVITY_STILL) {
                                            if (activity != ACTIVITY_UNKNOWN) {
                                                if (activity != ACTIVITY_IN_VEHICLE) {
                                                    if (activity != ACTIVITY_TILTING) {
                                                        for (durationField in dp.dataType.fields) {
                                                            if (durationField.name == "duration") {
                                                                // Duration is in milliseconds. For example,
                                                                // 1,800,000 ms / 1000 / 60 gives 30.0 minutes.
                                                                val durationMinutes = dp.getValue(durationField)
                                                                        .asInt()
                                                                        .toDouble() / 1000 / 60
                                                                minutes += durationMinutes
                                                            }
                                                        }
                                                        // Leaves the field loop once a counted activity's
                                                        // duration has been added, so the same point is not
                                                        // counted twice.
                                                        break
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (dp.dataType.name == "com.google.step_count.delta") {
                for (field in dp.dataType.fields) {
                    if (field.name == "steps") {
                        // Adds the steps field of each step-delta point; with one-day buckets this
                        // is usually one point for the whole day.
                        steps += dp.getValue(field).asInt().toDouble()
                        Logger.i(logTag, "processData - steps:$steps")
                    }
                }
            }

            // Every data point is logged with its type, time range and all field values, whichever
            // branch handled it.
            Logger.i(logTag, "processData - Data point:")
            Logger.i(logTag, "\tType: ${dp.dataType.name}")
            Logger.i(logTag, "\tStart: ${dateFormat.format(dp.getStartTime(TimeUnit.MILLISECONDS))}")
            Logger.i(logTag, "\tEnd: ${dateFormat.format(dp.getEndTime(TimeUnit.MILLISECONDS))}")

            for (field in dp.dataType.fields) {
                Logger.i(logTag, "\tField: ${field.name} Value: ${dp.getValue(field)}")
            }
        }
    }

    /**
     * Posts to the UI thread and answers `currentMessage` as it is when the post runs. Steps are
     * sent as an int after rounding, while calories and minutes stay doubles.
     */
    private fun onDataProcessed(
            calories: Double,
            steps: Double,
            minutes: Double
    ) {
        uiThreadPoster.post {
            try {
                Logger.w(logTag, "onDataProcessed - minutes: $minutes, calories: $calories, steps: $steps")

                val json = JSONObject()
                json.put("calories", calories)
                json.put("steps", steps.toInt())
                json.put("minutes", minutes)
                jsExecutor.onMessageCompleted(currentMessage, json)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Handles only the activity-recognition request code. Only one permission is requested, so the
     * first grant result decides.
     */
    fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        if (requestCode == GOOGLE_FIT_ACTIVITY_PERMISSION_REQUEST_CODE) {
            Logger.d(logTag, "onRequestPermissionsResult")

            for ((index, permission) in permissions.withIndex()) {
                Logger.d(logTag, "onRequestPermissionsResult - $permission granted: ${grantResults[index] == PackageManager.PERMISSION_GRANTED}")
            }

            val permissionGranted = grantResults.isNotEmpty() && grantResults.first() == PackageManager.PERMISSION_GRANTED

            // If the permission is denied, nothing further runs for the stored message.
            if (permissionGranted) {
                requestPermissionsAndReadGoogleFitData()
            }

        }
    }

    /**
     * Receives the `ActivityResult` events registered in `setup`. The cast assumes their payload
     * is always `ActivityResultData`.
     */
    override fun onEventReceived(eventType: EventType?, data: Any?) {
        super.onEventReceived(eventType, data)

        if (eventType == EventType.ActivityResult) {
            onActivityResult(data as ActivityResultData)
        }
    }

    /**
     * Acts only while a message is pending and the code matches the Fit consent request.
     * `RESULT_OK` starts the read, `RESULT_CANCELED` answers with an error, and any other result
     * code is ignored.
     */
    private fun onActivityResult(data: ActivityResultData) {
        val message = currentMessage
        if (message != null && data.requestCode == GOOGLE_FIT_PERMISSIONS_REQUEST_CODE) {
            val resultCode = data.resultCode

            if (resultCode == Activity.RESULT_OK) {
                readGoogleFitData()
            } else if (resultCode == Activity.RESULT_CANCELED) {
                jsExecutor.onMessageCompleted(message, false, "The user did not granted permissions for google fit")
            }
        }
    }

    /**
     * After this, `syncGoogleFit` returns early until `setup` runs again. Reads still running see
     * their message differ from the now-null `currentMessage`, so they neither send totals nor
     * report failures.
     */
    override fun onDestroy() {
        super.onDestroy()
        activity = null
        currentMessage = null
    }
}
