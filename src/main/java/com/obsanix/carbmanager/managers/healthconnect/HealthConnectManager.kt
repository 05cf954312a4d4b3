/*
 * Bridges web-layer requests, carried as WebMessage, to Health Connect. It checks availability,
 * requests, checks and revokes the three read permissions, and pulls weight and step data as JSON.
 * Each public entry point replies through the shared CarbWebJSExecutor via onMessageCompleted,
 * either directly or from a coroutine. setup must run with MainActivity before that activity
 * starts, because it registers the permission launcher whose callback answers the message held in
 * permissionRequestMessage. Availability is cached in a field and refreshed before permission
 * requests and revocation. Coroutine jobs are kept in fields so onDestroy can cancel them.
 */
package com.obsanix.carbmanager.managers.healthconnect

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.changes.Change
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.obsanix.carbmanager.activities.MainActivity
import com.obsanix.carbmanager.app.CMApp
import com.obsanix.carbmanager.bridge.CarbWebJSExecutor
import com.obsanix.carbmanager.bridge.messages.WebMessage
import com.obsanix.carbmanager.managers.BaseManager
import com.obsanix.carbmanager.utils.Logger
import com.obsanix.carbmanager.utils.events.EventType
import java.io.IOException
import java.time.Instant
import java.time.Period
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.json.JSONObject

const val MIN_SUPPORTED_SDK = 27

/**
 * Manager class for interacting with Health Connect.
 * Handles permission requests, availability checks, and data retrieval.
 */
class HealthConnectManager(context: Context) : BaseManager() {
    /**
     * Shared JS bridge executor; every reply to a WebMessage goes through its onMessageCompleted.
     */
    private var jsExecutor: CarbWebJSExecutor = CarbWebJSExecutor.instance
    
    /**
     * Created lazily on first use, so constructing the manager does not build the client; the
     * availability check uses the static getSdkStatus instead.
     */
    internal val healthConnectClient: HealthConnectClient by lazy { HealthConnectClient.getOrCreate(context) }
    /**
     * Cached result of checkHealthConnectAvailability, starting as NotSupported until init sets
     * it; hasPartialPermissions reads it without refreshing.
     */
    private var availability: HealthConnectAvailability = HealthConnectAvailability.NotSupported

    /**
     * Set by setup; while it is null, requestPermissions does nothing and never replies to its
     * message.
     */
    private var activity: AppCompatActivity? = null

    /**
     * Holds the last launched job of each kind; each launch overwrites its field, so onDestroy
     * cancels only the most recent job per kind.
     */
    private var getHealthDataJob: Job? = null
    private var hasRequiredPermissionJob: Job? = null
    private var onCheckRequiredPermissionJob: Job? = null
    private var revokePermissionJob: Job? = null

    object HealthConnectPermission {
        /**
         * Read access to exercise sessions, steps and weight; all three must be granted for
         * hasRequiredPermissions to report true.
         */
        val requiredPermissions = setOf(
            HealthPermission.getReadPermission(ExerciseSessionRecord::class),
            HealthPermission.getReadPermission(StepsRecord::class),
            HealthPermission.getReadPermission(WeightRecord::class)
        )
    }

    /**
     * Message waiting for the permission dialog result; the launcher callback replies to it, and a
     * second request before the result arrives replaces it.
     */
    private var permissionRequestMessage: WebMessage? = null

    /**
     * Null until setup registers it, in which case the safe call in requestPermissions skips the
     * launch.
     */
    private var requestPermissionsResult: ActivityResultLauncher<Set<String>>? = null
    /**
     * Health Connect contract whose result is the set of permissions the user granted.
     */
    private val requestPermissionActivityContract =
        PermissionController.createRequestPermissionResultContract()

    // --------------------------------
    // Singleton
    // --------------------------------
    companion object {
        // @Volatile plus the second null check inside synchronized makes concurrent first calls
        // build only one instance; the context of that first call is the one kept.
        @Volatile
        var instance: HealthConnectManager? = null

        fun getInstance(context:Context) = instance ?: synchronized(this) {
            instance ?: HealthConnectManager(context)
                .also { instance = it }
        }
    }

    /**
     * Availability is computed once at construction, so it has a value before any request arrives.
     */
    init {
        Logger.d(logTag, "Initializing HealthConnectManager")
        checkHealthConnectAvailability()
    }

    // -----------------------------------------------------
    // SETUP
    // -----------------------------------------------------
    fun setup(mainActivity: MainActivity) {
        // A later call replaces the stored activity and registers a new launcher on it, so setup
        // is expected once per MainActivity instance.
        activity = mainActivity
        // Register for activity result notifications
        CMApp.notifierManager.registerObserver(EventType.ActivityResult, this)

        // Create the ActivityResultLauncher before the activity reaches STARTED
        setupActivityResultLauncher()
    }

    /**
     * Registers the permission request ActivityResultLauncher on MainActivity.
     * It must be done before the Activity reaches STARTED.
     */
    private fun setupActivityResultLauncher() {
        // The cast throws if activity is null or not a MainActivity; setup assigns it just before
        // calling, so it holds on that path.
        val mainActivity = activity as MainActivity

        requestPermissionsResult = mainActivity.registerForActivityResult(
            requestPermissionActivityContract
        ) { granted ->
            if (granted.isNotEmpty() && granted.containsAll(HealthConnectPermission.requiredPermissions)) {
                jsExecutor.onMessageCompleted(permissionRequestMessage, true, "GHC_PERMISSIONS_GRANTED")
            } else {
                jsExecutor.onMessageCompleted(permissionRequestMessage, false, "GHC_PARTIAL_PERMISSIONS_GRANTED")
            }
        }
    }

    /**
     * Maps the Health Connect SDK status to [availability].
     */
    private fun checkHealthConnectAvailability() {
        // SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED becomes NotInstalled, which the permission
        // methods answer with GHC_APP_NOT_INSTALLED; every other status except SDK_AVAILABLE
        // becomes NotSupported.
        val availabilityStatus = HealthConnectClient.getSdkStatus(context)

        availability = when(availabilityStatus) {
            HealthConnectClient.SDK_AVAILABLE -> HealthConnectAvailability.Installed
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> HealthConnectAvailability.NotInstalled
            else -> HealthConnectAvailability.NotSupported
        }
        
        Logger.d(logTag, "Health Connect status: ${availability.name}")
    }

    fun requestPermissions(message: WebMessage) {
        // Availability is refreshed first because Health Connect may have been installed or
        // removed since the last check.
        checkHealthConnectAvailability()

        when(availability) {
            HealthConnectAvailability.NotSupported -> {
                jsExecutor.onMessageCompleted(message, false, "GHC_NOT_SUPPORTED")
                return
            }
            HealthConnectAvailability.NotInstalled -> {
                jsExecutor.onMessageCompleted(message, false, "GHC_APP_NOT_INSTALLED")
                return
            }
            else -> { }
        }

        activity?.let {
            // The check runs in a main-thread coroutine. Only when a required permission is
            // missing is the dialog launched, and the reply then comes from the launcher callback
            // instead of from here.
            hasRequiredPermissions { hasRequiredPermissions ->
                if(!hasRequiredPermissions) {
                    Logger.d(logTag, "GHC Permissions not granted - requesting permissions")
                    permissionRequestMessage = message
                    requestPermissionsResult?.launch(HealthConnectPermission.requiredPermissions)
                } else {
                    jsExecutor.onMessageCompleted(message, true, "GHC_PERMISSIONS_GRANTED")
                }
            }
        }
    }

    /**
     * Uses the same availability gate as requestPermissions, then revokes every Health Connect
     * permission granted to the app, not only the required ones.
     */
    fun revokePermissions(message: WebMessage) {

        checkHealthConnectAvailability()

        when(availability) {
            HealthConnectAvailability.NotSupported -> {
                jsExecutor.onMessageCompleted(message, false, "GHC_NOT_SUPPORTED")
                return
            }
            HealthConnectAvailability.NotInstalled -> {
                jsExecutor.onMessageCompleted(message, false, "GHC_APP_NOT_INSTALLED")
                return
            }
            else -> { }
        }

        // Runs on the main dispatcher because revokeAllPermissions suspends; the availability
        // re-check afterwards only logs the status.
        revokePermissionJob = CoroutineScope(Dispatchers.Main).launch {

            Logger.d(logTag, "Revoking Health Connect Permissions")

            healthConnectClient.permissionController.revokeAllPermissions()

            checkHealthConnectAvailability()

            when (availability) {
                HealthConnectAvailability.Installed -> {
                    Logger.i(logTag, "Health Connect app is installed.")
                }

                HealthConnectAvailability.NotInstalled -> {
                    Logger.i(logTag, "Health Connect app is not installed.")
                }

                HealthConnectAvailability.NotSupported -> {
                    // This device is not capable of running Health Connect
                    Logger.i(logTag, "Health Connect is not supported on this device.")
                }
            }

            // Replies once revocation returns; the result flag sent here is false whatever status
            // was logged.
            jsExecutor.onMessageCompleted(message, false)
        }
    }

    fun onPullHealthData(message: WebMessage) {
        // Data is read only when all required permissions are granted; otherwise the reply is
        // GHC_PERMISSIONS_MISSING and nothing is queried.
        hasRequiredPermissions { hasRequired ->
            if(!hasRequired) {
                jsExecutor.onMessageCompleted(message, false, "GHC_PERMISSIONS_MISSING");
                return@hasRequiredPermissions
            }

            // ---- READ `startDate` and `endDate` ----
            val endDateStr = message.getDataString("endDate")
            val startDateStr = message.getDataString("startDate")

            // ---- READ `providers` array ----
            // Only string entries are accepted; any other entry leaves the array empty, and an
            // empty array later means no source filtering, so records from every app are returned.
            val providersArray: Array<String> = message.getDataArray("providers")

            // ---- READ `timeZone` ----
            val timeZoneStr = message.getDataString("timeZone")
            // An unknown zone string, or "GMT", falls back to the device default zone, which then
            // sets the day boundaries for step aggregation.
            val finalZoneId = if (isValidTimeZone(timeZoneStr)) ZoneId.of(timeZoneStr) else ZoneId.systemDefault()

            // ------------------------------------------
            // Convert the values read from message to internal values used for querying
            // ------------------------------------------

            // Convert the epoch milliseconds back to Instant, otherwise set to to 30 days ago
            // Default values for startTime and endTime
            var startTime: Instant = Instant.now().minus(Period.ofDays(30))
            var endTime: Instant = Instant.now()

            // Both values must parse as epoch milliseconds. If either fails, both revert to the
            // window of the last 30 days ending now, so a bad endDate also discards a good
            // startDate.
            try {
                startTime = Instant.ofEpochMilli(startDateStr.toLong())
                endTime = Instant.ofEpochMilli(endDateStr.toLong())
            } catch (e: Exception) {
                // If parsing fails, set default to 30 days ago
                startTime = Instant.now().minus(Period.ofDays(30))
                endTime = Instant.now()
            } finally {
                // Because this is in finally, the query runs whether or not parsing succeeded; the
                // callbacks run on the IO coroutine started by getHealthData.
                getHealthData(
                    startTime,
                    endTime,

                    providersArray,
                    finalZoneId,

                    onDataReceived = { healthData: JSONObject ->
                        Logger.i(logTag, "onPullHealthData: $healthData")
                        jsExecutor.onMessageCompleted(message, healthData)
                    },

                    onError = { ghcError: Exception ->
                        Logger.e(logTag, "onPullHealthData exception: $ghcError")
                        jsExecutor.onMessageCompleted(message, false, ghcError.message)
                    }
                )
            }
        }
    }
    
    private fun hasRequiredPermissions(doWithHasRequiredPermissions: (hasRequiredPermissions: Boolean) -> Unit) {
        // Exceptions while reading granted permissions are reported as false rather than
        // propagated, so the caller's callback still runs once.
        hasRequiredPermissionJob = CoroutineScope(Dispatchers.Main).launch {
            try {
                val hasRequiredPermissions = hasAllPermissions(HealthConnectPermission.requiredPermissions.toTypedArray())
                doWithHasRequiredPermissions(hasRequiredPermissions)
            } catch (e: Exception) {
                Logger.e(logTag, "hasRequiredPermissions exception: $e")
                doWithHasRequiredPermissions(false)
            }
        }
    }

    fun openGHCAppOnGooglePlayStore(message: WebMessage){
        try {
            // setPackage limits the intent to the Play Store app, so without it startActivity
            // throws ActivityNotFoundException and the browser fallback below runs; both paths
            // reply with success.
            val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.healthdata"))
            marketIntent.setPackage("com.android.vending") // ensures it opens in Play Store
            context.startActivity(marketIntent)

            jsExecutor.onMessageCompleted(message, true)
        } catch (e: ActivityNotFoundException) {
            Logger.e(logTag, "openGHCAppOnGooglePlayStore exception: $e")

            // Play Store not installed — fall back to browser link
            val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.healthdata"))
            context.startActivity(webIntent)

            jsExecutor.onMessageCompleted(message, true)
        }
    }

    fun onCheckHasRequiredPermissions(message: WebMessage) {
        val metaData = JSONObject()

        // Replies with success true in both cases and carries the result in the metadata; when
        // permissions are missing it then, after replying, revokes any partial grant so the next
        // request shows the full dialog again.
        hasRequiredPermissions { hasRequiredPermissions: Boolean ->
            if(hasRequiredPermissions) {
                metaData.put("hasRequiredPermissions", true)
                jsExecutor.onMessageCompleted(message, true, metaData)
            } else {
                metaData.put("hasRequiredPermissions", false)
                jsExecutor.onMessageCompleted(message, true, metaData)

                try {
                    // launch the coroutine that checks permission availability
                    onCheckRequiredPermissionJob = CoroutineScope(Dispatchers.Main).launch {
                        // Reached only after the required set was found incomplete, so
                        // hasPartialPermissions being true here means some but not all were
                        // granted.
                        revokeAllPermissionsIfPartial()
                    }
                } catch (e: Exception) {
                    Logger.e(logTag, "onCheckHasRequiredPermissions exception: $e")
                }
            }
        }
    }

    private suspend fun hasAllPermissions(
        requiredPermissions: Array<String>
    ): Boolean {

        // True when the granted set contains every requested permission; an empty request array
        // gives true.
        return healthConnectClient.permissionController.getGrantedPermissions().containsAll(requiredPermissions.toList())
    }

    /**
     * Returns true if at least one required permission is granted, including when all are. It
     * returns false when none are, or when the cached availability rules Health Connect out.
     * Example: steps granted but not weight or exercise gives true.
     */
    internal suspend fun hasPartialPermissions(): Boolean {
        // Check if Health Connect is supported and installed
        if (availability == HealthConnectAvailability.NotSupported ||
            availability == HealthConnectAvailability.NotInstalled) {
            return false
        }
        var hasPartialPermissions = false
        for(requiredPermission in HealthConnectPermission.requiredPermissions) {
            // Get the set of permissions that the manager currently has for Health Connect.
            val grantedPermissions =
                healthConnectClient.permissionController.getGrantedPermissions()

            if(grantedPermissions.contains(requiredPermission)) {
                hasPartialPermissions = true
            }
        }

        return hasPartialPermissions
    }

    private suspend fun <T : Record> readRecords(
        recordType: Class<T>,
        startTime: Instant,
        endTime: Instant
    ): List<T> {
        // One request for the whole window, without the paging loop used by readStepsRecords.
        val request = ReadRecordsRequest(
            recordType = recordType.kotlin,
            timeRangeFilter = TimeRangeFilter.between(startTime, endTime)
        )
        var records: List<T>

        // A failed read is logged and becomes an empty list, so getHealthData sees no records
        // rather than an exception.
        try {
            val response = healthConnectClient.readRecords(request)
            records = response.records
        } catch (e: Exception) {
            // Handle any exceptions that may occur during the data read operation
            Logger.e(logTag, "Failed to read ${recordType.simpleName} data: ${e.message}", e)
            records = listOf()
        }

        return records
    }

    /**
     * Reads steps page by page. Each page is requested from the start time of the last record
     * collected so far up to endTime, and pages are appended in order.
     */
    private suspend fun readStepsRecords(startTime: Instant, endTime: Instant): List<StepsRecord> {
        val records = mutableListOf<StepsRecord>()

        // Keep querying while a full page comes back
        var pageRecords: List<StepsRecord>
        var pageStartTime = startTime
        do {
            if (records.size > 0) {
                // continue from the start time of the last record read
                pageStartTime = records.last().startTime
            }

            val request = ReadRecordsRequest(
                recordType = StepsRecord::class,
                timeRangeFilter = TimeRangeFilter.between(pageStartTime, endTime)
            )

            // A failed read gives an empty page, which also ends the loop; the loop repeats only
            // after a page of 1000 or more records.
            pageRecords = try {
                val response = healthConnectClient.readRecords(request)
                response.records
            } catch (e: Exception) {
                // Handle any exceptions that may occur during the data read operation
                Logger.e(logTag, "Failed to read ${StepsRecord::class.simpleName} data: ${e.message}", e)
                listOf()
            }

            records.addAll(pageRecords)
        } while (pageRecords.size > 999)

        return records
    }

    private suspend fun readWeightInputs(startTime: Instant, endTime: Instant): List<WeightRecord> {
        return readRecords(WeightRecord::class.java, startTime, endTime)
    }

    private suspend fun readExerciseSessions(startTime: Instant, endTime: Instant): List<ExerciseSessionRecord> {
        return readRecords(ExerciseSessionRecord::class.java, startTime, endTime)
    }

    private suspend fun readActiveCalories(startTime: Instant, endTime: Instant): List<ActiveCaloriesBurnedRecord> {
        return readRecords(ActiveCaloriesBurnedRecord::class.java, startTime, endTime)
    }

    /**
     * Items emitted by getChanges: one ChangeList per page of changes, then NoMoreChanges with the
     * token to resume from.
     */
    sealed class ChangesMessage {
        data class NoMoreChanges(val nextChangesToken: String) : ChangesMessage()
        data class ChangeList(val changes: List<Change>) : ChangesMessage()
    }

    private fun getHealthData(
        startTime: Instant,
        endTime: Instant,
        providers: Array<String>,
        timeZoneId: ZoneId,
        onDataReceived: (JSONObject) -> Unit, // Callback to handle the successful data retrieval
        onError: (Exception) -> Unit // Callback to handle errors
    ) {
        // Runs on the IO dispatcher, so onDataReceived and onError are invoked on a background
        // thread.
        getHealthDataJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                val healthData = JSONObject()

                // ----------------------------------
                // Weight
                // ----------------------------------
                val allWeightRecords = readWeightInputs(startTime, endTime)
                // An empty providers array keeps every record. Otherwise a record is kept when its
                // source package equals a listed provider after
                // healthConnectProviderToHealthConnectCompatibleApp; for example, Fitbit matches
                // com.fitbit.FitbitMobile.
                val weightRecords = if (providers.isEmpty()) {
                    allWeightRecords
                } else {
                    allWeightRecords.filter { record: WeightRecord ->
                        providers.any { p -> record.metadata.dataOrigin.packageName == healthConnectProviderToHealthConnectCompatibleApp(p) }
                    }
                }
                val weightData: JSONObject = weightRecordsToJson(weightRecords);
                healthData.put("weightData", weightData)

                // ----------------------------------
                // Steps
                // ----------------------------------
                val allStepsRecords: List<StepsRecord> = readStepsRecords(startTime, endTime)
                // Applies the same provider filter as for weight, before the records are grouped
                // into daily totals.
                val stepsRecords: List<StepsRecord> = if(providers.isEmpty()) {
                    allStepsRecords
                } else {
                    allStepsRecords.filter { record: StepsRecord ->

                        providers.any { p -> record.metadata.dataOrigin.packageName == healthConnectProviderToHealthConnectCompatibleApp(p) }
                    }
                }
                // Aggregate the steps records in the given time zone
                val aggregatedStepsData: JSONObject = aggregateStepsRecordsToJson(stepsRecords, timeZoneId)
                healthData.put("stepsData", aggregatedStepsData)

                // Call the callback with the health data obtained
                onDataReceived(healthData)
            } catch (e: Exception) {
                // Quota errors are replaced by GHCQuotaError so the web side receives
                // GHC_QUOTA_EXCEEDED; every other exception reaches onError unchanged.
                if (!handleApiQuotaError(e)) {
                    onError(e)
                    return@launch
                }

                onError(GHCQuotaError())
            }
        }
    }

    /**
     * Only logs; setup subscribes this manager to ActivityResult events, but nothing acts on them
     * here.
     */
    override fun onEventReceived(eventType: EventType, data: Any?) {
        Logger.d(logTag, "Event received: $eventType with data: $data")
    }

    fun autoLaunchFunctions() {
        // GHC function to auto-run
        Logger.d(logTag, "Auto-launching Health Connect functions")
    }

    /**
     Handles the API quota error when working with Google API
     */
    private suspend fun handleApiQuotaError(e: Exception):Boolean {
        // Matches only the lowercase substring "quota" in the message; a null message, or "Quota",
        // is not treated as a quota error.
        val isQuotaError = e.message?.contains("quota") == true

        if(!isQuotaError) return false
        else {
            Logger.e(logTag, "API quota limit reached: ${e.message}")

            withContext(Dispatchers.Main) {
                Logger.e(logTag, "GHC Quota Error: ${e.localizedMessage}")
            }

            return true
        }
    }

    // --------------------------------------------------
    // getChanges:
    // --------------------------------------------------
    private suspend fun getChanges(token: String): Flow<ChangesMessage> = flow {
        // Follows the change token page by page, emitting each page's changes and finally the
        // token to continue from. An expired token is thrown as IOException, whose message lacks
        // "quota", so it is rethrown to the collector.
        Logger.d(logTag, "Starting to get changes with token: $token")
        var nextChangesToken = token
        try {
            do {
                val response = healthConnectClient.getChanges(nextChangesToken)
                if (response.changesTokenExpired) {
                    Logger.e(logTag, "Changes token has expired: $nextChangesToken")
                    throw IOException("Changes token has expired")
                }

                Logger.d(logTag, "Emitting changes for token: $nextChangesToken")
                emit(ChangesMessage.ChangeList(response.changes))
                nextChangesToken = response.nextChangesToken
            } while (response.hasMore)
            Logger.d(logTag, "No more changes for token: $nextChangesToken")
            emit(ChangesMessage.NoMoreChanges(nextChangesToken))
        } catch (e: IOException) {
            // A quota error ends the flow without emitting NoMoreChanges; any other error is
            // logged and rethrown.
            if (!handleApiQuotaError(e)) {
                Logger.e(logTag, "IOException when trying to get changes: ${e.message}", e)
                throw e
            }
        } catch (e: Exception) {
            if (!handleApiQuotaError(e)) {
                Logger.e(logTag, "Unexpected exception when trying to get changes: ${e.message}", e)
                throw e
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            revokePermissionJob?.cancel()
            hasRequiredPermissionJob?.cancel()
            onCheckRequiredPermissionJob?.cancel()
            getHealthDataJob?.cancel()
        } catch (e: CancellationException) {
            Logger.e(logTag, "Exception when cancelling async jobs from GHC Manager: ${e.message}", e)
        }
    }

    fun isSupported(): Boolean {
        // O_MR1 is API level 27, so this is true on Android 8.1 and later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1
    }
}
