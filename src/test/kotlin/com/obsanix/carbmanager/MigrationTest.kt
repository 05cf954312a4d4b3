/*
 * Checks the one-time move of a sign-in from the older app into the web app, along with a few
 * start-up paths. At start the app loads the transfer page and shows the migration layout; the
 * page's authReady through the bridge hands over an id token, which the app exchanges with the
 * backend once the exchange key arrives through Firebase Remote Config. The app then loads the web
 * app and, after appLoaded, the token-authorization route. AppConfig records that the transfer
 * happened, so later starts skip it. The singletons and Remote Config are reset before and after
 * each test so that no state carries over between tests.
 */
package com.obsanix.carbmanager

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.obsanix.carbmanager.activities.DebugActivity
import com.obsanix.carbmanager.activities.MainActivity
import com.obsanix.carbmanager.app.AppConfig
import com.obsanix.carbmanager.managers.AuthTransferManager
import com.obsanix.carbmanager.managers.FirebaseRemoteConfigManager
import com.obsanix.carbmanager.utils.HTTPURLConnection
import example.OutsideServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * The token exchange posts to its backend's fixed https address; the outside servers' stand-in
 * answers it here in the backend's place, through the JVM's proxy.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class MigrationTest {
    private val harness = AppHarness()
    private val webAppUrl = "https://my.nutritracker.example/"
    private val transferPage = "https://webapp.example/auth-transfer"
    private var servers: OutsideServers? = null

    /** The managers are app-wide singletons; each test starts from a fresh process's state. */
    private fun resetSingletons() {
        FirebaseRemoteConfig.reset()
        for (type in listOf(FirebaseRemoteConfigManager::class.java, AuthTransferManager::class.java)) {
            // Clears each class's static instance field by reflection so the next getInstance
            // builds a fresh manager; this throws NoSuchFieldException if a class has no field
            // named instance.
            type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    @Before
    fun setUp() {
        resetSingletons()
        // The old app left the user's premium setting behind.
        harness.app.getSharedPreferences(harness.app.packageName, Context.MODE_PRIVATE)
            .edit().putBoolean("user_premium", true).commit()
    }

    @After
    fun tearDown() {
        harness.finish()
        servers?.stop()
        resetSingletons()
    }

    private fun loaded() = shadowOf(MainActivity.webView).lastLoadedUrl
    private fun migrating() = harness.activity.findViewById<View>(R.id.migration_layout).visibility == View.VISIBLE
    /**
     * Moves the main looper's clock forward by millis and runs whatever falls due, so timed
     * retries happen without real waiting, and then settles the harness.
     */
    private fun elapse(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)).also { harness.settle() }
    private fun settleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Polls for up to 10 seconds of wall-clock time because the exchange answer arrives off
        // the main thread; a timeout is reported by the asserts that follow.
        while (!done() && System.currentTimeMillis() < end) harness.settle(500, 50)
    }

    @Test
    fun exchangedTokenRouteLoadsOnceAfterAppLoaded() {
        FirebaseRemoteConfig.setServerValues(mapOf("auth_exchange_key" to "exchange-secret"))
        // The servers expect the same key that Remote Config supplies, so the exchange succeeds,
        // and issued records the token given out for each id token.
        servers = OutsideServers.start("exchange-secret", emptyMap())
        harness.start()
        assertEquals(transferPage, loaded())
        assertTrue(migrating())

        harness.bridge().authReady("""{"idToken":"cm6-id-token"}""")
        settleUntil { loaded() == webAppUrl }
        harness.post("1", "webReady")
        assertEquals(webAppUrl, loaded())
        assertFalse(migrating())

        // appLoaded arrives twice, but the count below shows the token route is loaded only once.
        harness.post("2", "appLoaded").post("3", "appLoaded")
        val route = webAppUrl + "token-authorization/" + servers!!.issued.getValue("cm6-id-token")
        assertEquals(route, loaded())
        assertEquals(1, RecordingWebViewShadow.loads.count { it == route })

        harness.finish()
        harness.start()
        assertEquals("the transfer never runs twice", webAppUrl, loaded())
        assertFalse(migrating())
    }

    @Test
    fun exchangeResponseBodyIsReadLineForLine() {
        // The body has a blank line and a trailing newline, and doPost must return it unchanged,
        // with both of them kept.
        val body = "{\n  \"token\": \"t\",\n\n  \"n\": 1\n}\n"
        val port = answerOnce("HTTP/1.1 200 OK\r\nContent-Length: ${body.length}\r\nConnection: close\r\n\r\n$body")
        assertEquals(body, HTTPURLConnection().doPost("http://127.0.0.1:$port/exchangeCM6Token", "token=t"))
    }

    @Test
    fun wrongSecretEndsTransferAndLoadsWebApp() {
        FirebaseRemoteConfig.setServerValues(mapOf("auth_exchange_key" to "exchange-secret"))
        // The key does not match, so the exchange fails; the app falls back to the web app without
        // the token route and still marks the transfer as done.
        servers = OutsideServers.start("another-secret", emptyMap())
        harness.start()
        harness.bridge().authReady("""{"idToken":"cm6-id-token"}""")
        settleUntil { loaded() == webAppUrl }
        harness.post("1", "appLoaded")
        assertEquals(webAppUrl, loaded())
        assertTrue(AppConfig.authTransferHasHappened(harness.app))
    }

    @Test
    fun exchangeWaitsFiveTimesForTheSecretThenGivesUp() {
        harness.start()
        harness.bridge().authReady("""{"idToken":"cm6-id-token"}""")
        harness.settle()
        elapse(3_000)
        assertEquals(transferPage, loaded())
        elapse(1_000)
        assertEquals(webAppUrl, loaded())
        assertTrue(AppConfig.authTransferHasHappened(harness.app))
    }

    @Test
    fun authReadyWithoutTokenFailsAtOnce() {
        FirebaseRemoteConfig.setServerValues(mapOf("auth_exchange_key" to "exchange-secret"))
        harness.start()
        // Without an idToken the transfer ends at once, with no wait for the key.
        harness.bridge().authReady("""{"error":"signed out"}""")
        harness.settle()
        assertEquals(webAppUrl, loaded())
    }

    @Test
    fun noConnectionSkipsTransferForGood() {
        val connectivity = shadowOf(harness.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // With no active network, the transfer is skipped at start and marked as done, so it is
        // not attempted again.
        connectivity.setActiveNetworkInfo(null)
        harness.start()
        assertFalse(migrating())
        assertTrue(AppConfig.authTransferHasHappened(harness.app))
    }

    @Test
    fun debugActivityOpensAndClosesAtOnce() {
        harness.start()
        harness.activity.findViewById<View>(R.id.debug_button).performClick()
        val started = shadowOf(harness.activity).nextStartedActivity
        // DebugActivity is built from the exact intent the button started, and it finishes itself
        // during setup.
        val debug = Robolectric.buildActivity(DebugActivity::class.java, started).setup().get()
        assertTrue(debug.isFinishing)
    }
}
