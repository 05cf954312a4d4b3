/*
 * Drives the app's Health Connect and Samsung Health bridge actions end to end under Robolectric,
 * and also tests the record-to-JSON helpers directly. Each bridge test starts the app through
 * AppHarness, posts an action with an id, and reads the JSON reply for that id: its status holds a
 * message and a code, and its data holds the results. Shadows replace both health services, and
 * tests seed them with records, permission answers and connection errors. setUp installs the
 * Health Connect shadow and clears the manager and bridge singletons before every test. tearDown
 * resets both health stores even when finishing the harness throws, so seeded data never carries
 * into the next test.
 */
package com.obsanix.carbmanager

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Mass
import com.obsanix.carbmanager.managers.healthconnect.aggregateStepsRecordsToJson
import com.obsanix.carbmanager.managers.healthconnect.healthConnectProviderToHealthConnectCompatibleApp
import com.obsanix.carbmanager.managers.healthconnect.isValidTimeZone
import com.obsanix.carbmanager.managers.healthconnect.weightRecordsToJson
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.samsung.android.sdk.healthdata.HealthPermissionManager
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionKey
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionType
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import com.google.android.apps.healthdata.HealthConnectService
import com.obsanix.carbmanager.managers.healthconnect.HealthConnectManager
import com.obsanix.carbmanager.bridge.BridgeInManager
import org.robolectric.shadows.ShadowServiceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class, HealthConnectService.Shadow::class, HealthConnectService.PermissionRevoker::class])
class HealthTest {
    /**
     * One harness per test instance, and JUnit creates a new instance for each test, so no
     * activity carries over between tests.
     */
    private val harness = AppHarness()

    /**
     * The three read permissions the app requests as one batch; tests answer the dialog for
     * exactly this list and compare it as a set, so order does not matter.
     */
    private val healthPermissions = listOf("android.permission.health.READ_EXERCISE", "android.permission.health.READ_STEPS", "android.permission.health.READ_WEIGHT")

    @Before
    fun setUp() {
        HealthConnectService.install()
        // A fresh process: the Health Connect client (and the bridge that holds it) keep the first activity.
        HealthConnectManager.instance = null
        // Reflection is needed because the field is private; if the field is renamed,
        // getDeclaredField throws NoSuchFieldException and every test here fails in setUp.
        BridgeInManager::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun tearDown() {
        // The finally block runs both resets even if finish() throws, so a failed teardown cannot
        // leave records or permission state for the next test.
        try { harness.finish() } finally { HealthDataStore.reset(); HealthConnectService.reset() }
    }

    /**
     * Polls for asynchronous work such as ghcPullData and settles the harness between checks;
     * after ten seconds of wall-clock time it stops without failing, and the caller's assertion
     * reports the missing reply.
     */
    private fun settleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) harness.settle(500, 50)
    }

    /**
     * The !! throws a NullPointerException when no reply for the id has arrived yet, so callers
     * must post and settle first.
     */
    private fun status(id: String) = harness.reply(id)!!.getJSONObject("status")

    /**
     * Builds Metadata through its seven-argument constructor by reflection and fixes every field
     * except the data origin, so tests vary only the package name that decides the provider label
     * in the JSON keys.
     */
    private fun metadata(packageName: String): Metadata =
        Metadata::class.java.getDeclaredConstructor(Int::class.java, String::class.java, DataOrigin::class.java,
            Instant::class.java, String::class.java, Long::class.java, androidx.health.connect.client.records.metadata.Device::class.java)
            .newInstance(Metadata.RECORDING_METHOD_UNKNOWN, "", DataOrigin(packageName), Instant.EPOCH, null, 0L, null)

    /**
     * Both zone offsets are UTC, so any grouping by local day comes from the zone passed to the
     * aggregator, not from the record.
     */
    private fun steps(start: String, end: String, count: Long, packageName: String) =
        StepsRecord(Instant.parse(start), ZoneOffset.UTC, Instant.parse(end), ZoneOffset.UTC, count, metadata(packageName))

    /**
     * Parses the day at midnight in the JVM default zone and adds whole hours; with time_offset 0
     * in the seeded records, the hour decides which side of a day boundary a record falls on.
     */
    private fun dayMillis(day: String, hour: Int) = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(day)!!.time + hour * 3_600_000L

    @Test
    fun healthConnectPermissionActionsAnswerBySdkStatus() {
        // SDK 35 without the platform's Health Connect service: not supported.
        ShadowServiceManager.setServiceAvailability("healthconnect", false)
        // With the platform service marked unavailable, both request and revoke are answered with
        // GHC_NOT_SUPPORTED instead of starting a permission flow.
        harness.start().post("1", "requestGHCPermissions").post("2", "revokeGHCPermissions")
        assertEquals("GHC_NOT_SUPPORTED", status("1").getString("message"))
        assertEquals("GHC_NOT_SUPPORTED", status("2").getString("message"))

        // Android 13, where Health Connect is an app, and the app is not installed.
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is a static final field, so it is patched by reflection; the finally block
        // restores the real level so later steps and tests see it again.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 33)
        try {
            harness.post("3", "requestGHCPermissions").post("4", "revokeGHCPermissions")
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        assertEquals("GHC_APP_NOT_INSTALLED", status("3").getString("message"))
        assertEquals("GHC_APP_NOT_INSTALLED", status("4").getString("message"))
        // When the app is not installed, the answer is an error with code 500.
        assertEquals(500, status("4").getInt("code"))
    }

    /**
     * Posts hasGHCPermissions and returns the hasRequiredPermissions boolean from the reply's
     * data.
     */
    private fun hasPermissions(id: String) = harness.post(id, "hasGHCPermissions").reply(id)!!.getJSONObject("data").getBoolean("hasRequiredPermissions")

    @Test
    fun permissionsAreAskedTogetherGrantedCheckedAndRevoked() {
        harness.start()
        assertFalse(hasPermissions("1"))
        // Denying the dialog is reported as GHC_PARTIAL_PERMISSIONS_GRANTED, not as a separate
        // refusal message.
        harness.post("2", "requestGHCPermissions").answerPermissions(false, healthPermissions)
        assertEquals("GHC_PARTIAL_PERMISSIONS_GRANTED", status("2").getString("message"))

        harness.post("3", "requestGHCPermissions")
        // The second request must ask for all three permissions in one dialog; comparing sets
        // ignores their order.
        assertEquals(healthPermissions.toSet(), shadowOf(harness.activity).lastRequestedPermission.requestedPermissions.toSet())
        harness.answerPermissions(true, healthPermissions)
        assertEquals("GHC_PERMISSIONS_GRANTED", status("3").getString("message"))
        assertTrue(hasPermissions("4"))
        harness.post("5", "requestGHCPermissions")
        assertEquals("already granted: no dialog", 200, status("5").getInt("code"))

        harness.post("6", "revokeGHCPermissions")
        assertEquals(500, status("6").getInt("code"))
        // After revoking, the check reports the required permissions as no longer held.
        assertFalse(hasPermissions("7"))
    }

    @Test
    fun ghcPullDataComputesWeightAndDailyStepsOfTheRangeAndProviders() {
        // The permission check is answered even though no range is given at all.
        harness.start().post("1", "ghcPullData", JSONObject())
        assertEquals("GHC_PERMISSIONS_MISSING", status("1").getString("message"))

        // Of the seeded weights, the first is in range from the listed provider, the second is in
        // range from an unlisted package, and the third is a month before the range, so only the
        // first should come back.
        HealthConnectService.addWeight(Instant.parse("2024-05-01T06:00:00Z"), 70.5, "com.fitbit.FitbitMobile")
        HealthConnectService.addWeight(Instant.parse("2024-05-02T06:00:00Z"), 70.1, "com.example.scale")
        HealthConnectService.addWeight(Instant.parse("2024-04-01T06:00:00Z"), 72.0, "com.fitbit.FitbitMobile")
        // Of the seeded steps, the 400 at 22:30 UTC and the 3000 come from the listed provider and
        // the 999 does not, so the expected total is 400 + 3000 = 3400.
        HealthConnectService.addSteps(Instant.parse("2024-05-01T22:30:00Z"), Instant.parse("2024-05-01T22:40:00Z"), 400, "com.fitbit.FitbitMobile")
        HealthConnectService.addSteps(Instant.parse("2024-05-02T09:00:00Z"), Instant.parse("2024-05-02T09:30:00Z"), 3000, "com.fitbit.FitbitMobile")
        HealthConnectService.addSteps(Instant.parse("2024-05-02T10:00:00Z"), Instant.parse("2024-05-02T10:30:00Z"), 999, "com.example.walker")
        harness.answerPermissions(true, healthPermissions)
        // Dates travel as epoch-millisecond strings, and the range covers two UTC days.
        val range = JSONObject().put("startDate", Instant.parse("2024-05-01T00:00:00Z").toEpochMilli().toString())
            .put("endDate", Instant.parse("2024-05-03T00:00:00Z").toEpochMilli().toString())
        // providers filters by provider label rather than by package name, and timeZone decides
        // which local day each step record belongs to.
        harness.post("2", "ghcPullData", range.put("providers", org.json.JSONArray().put("Fitbit")).put("timeZone", "Europe/Berlin"))
        // ghcPullData answers asynchronously, so the test waits for the reply instead of reading
        // it right after posting.
        settleUntil { harness.reply("2") != null }

        val data = harness.reply("2")!!.getJSONObject("data")
        val weight = data.getJSONObject("weightData")
        // Weight keys are the ISO instant, then an underscore, then the provider label.
        assertEquals(setOf("2024-05-01T06:00:00Z_Fitbit"), weight.keys().asSequence().toSet())
        assertEquals(70.5, weight.getJSONObject("2024-05-01T06:00:00Z_Fitbit").getDouble("value"), 1e-9)
        val steps = data.getJSONObject("stepsData")
        // Berlin is two hours ahead of UTC at that time of year, so the 22:30 UTC record lands at
        // 00:30 local on the second day and is summed with the 3000 there.
        assertEquals(setOf("20240502_Fitbit"), steps.keys().asSequence().toSet()) // 22:30 UTC is May 2 in Berlin
        assertEquals(3400, steps.getJSONObject("20240502_Fitbit").getLong("totalCount"))
    }

    @Test
    fun openGHCAppOnGooglePlayStoreOpensStoreOrWebPage() {
        harness.start()
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // each branch passes only if its target is registered.
        shadowOf(harness.app).checkActivities(true)
        val pm = shadowOf(harness.app.packageManager)
        // Registers an activity that handles VIEW intents for the given scheme, so URLs of that
        // kind become resolvable.
        fun install(component: ComponentName, scheme: String) {
            pm.addActivityIfNotPresent(component)
            pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme(scheme) })
        }
        install(ComponentName("com.example.browser", "com.example.browser.Browse"), "https")
        // With only an https handler present, the action falls back to the store's web page.
        harness.post("1", "openGHCAppOnGooglePlayStore")
        assertEquals(200, status("1").getInt("code"))
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.apps.healthdata",
            shadowOf(harness.app).nextStartedActivity.dataString)

        // Once the store package handles the market scheme, the action prefers the market URI and
        // pins the intent to that package.
        install(ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity"), "market")
        harness.post("2", "openGHCAppOnGooglePlayStore")
        assertEquals(200, status("2").getInt("code"))
        val store = shadowOf(harness.app).nextStartedActivity
        assertEquals("market://details?id=com.google.android.apps.healthdata", store.dataString)
        assertEquals("com.android.vending", store.`package`)
    }

    @Test
    fun stepsAreAggregatedPerLocalDayAndProvider() {
        // Berlin is UTC+1 in winter. The 23:30 UTC record becomes 00:30 on the following local day
        // and joins the 08:00 record, while the 22:00 UTC record becomes 23:00 on the earlier day.
        val json = aggregateStepsRecordsToJson(listOf(
            steps("2024-01-10T23:30:00Z", "2024-01-10T23:45:00Z", 500, "com.fitbit.FitbitMobile"),
            steps("2024-01-11T08:00:00Z", "2024-01-11T08:10:00Z", 1000, "com.fitbit.FitbitMobile"),
            steps("2024-01-10T22:00:00Z", "2024-01-10T22:30:00Z", 300, "com.sec.android.app.shealth"),
            steps("2024-01-11T10:00:00Z", "2024-01-11T10:05:00Z", 200, "com.example.walker"),
        ), ZoneId.of("Europe/Berlin"))

        // A known package is mapped to its provider label, while an unknown package keeps its raw
        // package name in the key.
        assertEquals(setOf("20240111_Fitbit", "20240110_SamsungHealth", "20240111_com.example.walker"), json.keys().asSequence().toSet())
        val fitbit = json.getJSONObject("20240111_Fitbit")
        assertEquals(1500, fitbit.getLong("totalCount"))
        // The span from 23:30 to 08:10 is 8 h 40 min, or 31,200,000 ms, so the gap between records
        // counts; summing the record lengths would give only 25 min.
        assertEquals(31_200_000L, fitbit.getLong("totalDurationMs")) // earliest start to latest end
        // startTime and endTime are the UTC instants of the group's bounds, not local times.
        assertEquals("2024-01-10T23:30:00Z", fitbit.getString("startTime"))
        assertEquals("2024-01-11T08:10:00Z", fitbit.getString("endTime"))
        assertEquals("Fitbit", fitbit.getString("provider"))
    }

    @Test
    fun weightIsInKilogramsWithProviderAndZonesAreChecked() {
        val time = Instant.parse("2024-03-01T07:00:00Z")
        // 154 lb × 0.45359237 kg/lb = 69.853 kg, so the pound record comes back converted to
        // kilograms.
        val json = weightRecordsToJson(listOf(WeightRecord(time, ZoneOffset.UTC, Mass.pounds(154.0), metadata("com.garmin.android.apps.connectmobile"))))
        val weight = json.getJSONObject("2024-03-01T07:00:00Z_Garmin")
        assertEquals(69.853, weight.getDouble("value"), 0.001)
        assertEquals("kg", weight.getString("unit"))
        assertEquals("Garmin", weight.getString("provider"))

        // A provider label maps to its package name, and a string that is not a known label comes
        // back unchanged.
        assertEquals("com.google.android.apps.fitness", healthConnectProviderToHealthConnectCompatibleApp("GoogleFit"))
        assertEquals("com.example.app", healthConnectProviderToHealthConnectCompatibleApp("com.example.app"))
        assertTrue(isValidTimeZone("America/New_York"))
        assertFalse(isValidTimeZone("Mars/Olympus"))
        // GMT is accepted by ZoneId.of yet rejected here, so this check is stricter than ZoneId
        // parsing.
        assertFalse(isValidTimeZone("GMT"))
    }

    @Test
    fun syncSamsungHealthAsksPermissionsAndAnswersTheDaysTotals() {
        val exercise = "com.samsung.health.exercise"
        val stepCount = "com.samsung.health.step_count"
        // Of the exercise records, the two at 08:00 and 18:00 on the requested day count, and the
        // 23:00 record on the day before is excluded despite its large calorie value.
        HealthDataStore.addRecord(exercise, mapOf("calorie" to 120.456f, "duration" to 95_500L, "start_time" to dayMillis("2024-05-02", 8), "time_offset" to 0L))
        HealthDataStore.addRecord(exercise, mapOf("calorie" to 30.5f, "duration" to 600_000L, "start_time" to dayMillis("2024-05-02", 18), "time_offset" to 0L))
        HealthDataStore.addRecord(exercise, mapOf("calorie" to 999f, "duration" to 600_000L, "start_time" to dayMillis("2024-05-01", 23), "time_offset" to 0L))
        // Steps on the requested day total 1234 + 766 = 2000, and the 01:00 record on the next day
        // is excluded.
        HealthDataStore.addRecord(stepCount, mapOf("count" to 1234, "start_time" to dayMillis("2024-05-02", 9), "time_offset" to 0L))
        HealthDataStore.addRecord(stepCount, mapOf("count" to 766, "start_time" to dayMillis("2024-05-02", 20), "time_offset" to 0L))
        HealthDataStore.addRecord(stepCount, mapOf("count" to 5000, "start_time" to dayMillis("2024-05-03", 1), "time_offset" to 0L))

        harness.start().post("1", "syncSamsungHealth", JSONObject().put("date", "2024-05-02"))
        // Exactly one permission request is made, and it asks for READ on both data types
        // together.
        assertEquals(setOf(PermissionKey(exercise, PermissionType.READ), PermissionKey(stepCount, PermissionType.READ)),
            HealthPermissionManager.getRequests().single())
        val data = harness.reply("1")!!.getJSONObject("data")
        // 120.456 + 30.5 = 150.956, which rounds to 150.96 at two decimals; the zero delta
        // requires exactly that rounding.
        assertEquals(150.96, data.getDouble("calories"), 0.0)
        assertEquals(2000, data.getInt("steps"))
        // The durations are 95,500 ms + 600,000 ms, and the half second is dropped: 695 / 60 =
        // 11.58, while 695.5 s would give 11.59.
        assertEquals(11.58, data.getDouble("minutes"), 0.0) // 95 s + 600 s
    }

    @Test
    fun samsungConnectionFailureShowsDialogByError() {
        // Makes the connection fail with the given error and flag; this combination gives the
        // install message with both buttons shown.
        HealthDataStore.setConnectionError(2, true)
        harness.start().post("1", "syncSamsungHealth", JSONObject().put("date", "2024-05-02"))
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(harness.activity.getString(R.string.samsung_health_install_samsung_health),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        // The positive button opens the store's market page for the Samsung Health package, and
        // the original request is still answered with 500.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        harness.settle()
        assertEquals("market://details?id=com.sec.android.app.shealth", shadowOf(harness.activity).nextStartedActivity.dataString)
        assertEquals(500, status("1").getInt("code"))

        // The same error with the flag false gives the connection-not-available message with no
        // negative button, and showSamsungHealthPermissions also answers 500.
        HealthDataStore.setConnectionError(2, false)
        harness.post("2", "showSamsungHealthPermissions")
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(harness.activity.getString(R.string.samsung_health_connection_not_available),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        assertEquals(500, status("2").getInt("code"))
    }

    @Test
    fun syncSamsungHealthWithThePermissionsRefusedAnswersAnError() {
        // refuseNextRequest fails only the next permission request, so the sync is answered with
        // 500 instead of totals.
        HealthPermissionManager.refuseNextRequest()
        harness.start().post("1", "syncSamsungHealth", JSONObject().put("date", "2024-05-02"))
        assertEquals(500, status("1").getInt("code"))
    }

    @Test
    fun showSamsungHealthPermissionsRequestsThemAndCompletes() {
        harness.start().post("1", "showSamsungHealthPermissions")
        assertEquals(200, status("1").getInt("code"))
        // last() reads the newest request, and only the data types are compared, not the
        // permission type.
        assertEquals(setOf("com.samsung.health.exercise", "com.samsung.health.step_count"),
            HealthPermissionManager.getRequests().last().map { it.dataType }.toSet())
    }
}
