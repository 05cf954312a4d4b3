/*
 * Exercises MainActivity's WebView shell under Robolectric: the first load behind the splash, the
 * offline screen and load timeout, bridge messages such as appLoaded and webReady, back
 * navigation, link routing and renderer recovery. Tests start the app through AppHarness, post
 * bridge messages, and inspect the shadow of the static MainActivity.webView for loaded URLs,
 * reloads and cache clearing. Remote config values are set on the FirebaseRemoteConfig shadow and
 * take effect once the main looper settles. Singletons are reset both before and after each test,
 * so no state carries over.
 */
package com.obsanix.carbmanager

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebSettings
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.obsanix.carbmanager.activities.MainActivity
import com.obsanix.carbmanager.app.AppConfig
import com.obsanix.carbmanager.managers.AuthTransferManager
import com.obsanix.carbmanager.managers.FirebaseRemoteConfigManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class LifecycleTest {
    private val harness = AppHarness()
    /**
     * Every load and every return to the app is expected to use this URL, and its host decides
     * which links stay inside the WebView.
     */
    private val webAppUrl = "https://my.nutritracker.example/"

    /** The managers are app-wide singletons; each test starts from a fresh process's state. */
    private fun resetSingletons() {
        FirebaseRemoteConfig.reset()
        for (type in listOf(FirebaseRemoteConfigManager::class.java, AuthTransferManager::class.java)) {
            // Each manager keeps its singleton in a private static field named instance;
            // reflection sets it to null so the next use builds a fresh one for the current app.
            type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    @Before
    fun setUp() = resetSingletons()

    @After
    fun tearDown() {
        harness.finish()
        resetSingletons()
    }

    /**
     * MainActivity.webView is static, so after a renderer crash this returns the shadow of the
     * replacement view.
     */
    private fun web() = shadowOf(MainActivity.webView)
    private fun visible(id: Int) = harness.activity.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Advances the main looper's clock by the given time, running any timers that come due, then
     * lets the harness settle.
     */
    private fun elapse(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)).also { harness.settle() }
    private fun manager() = harness.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private fun connectivity() = shadowOf(manager())

    @Test
    fun startLoadsWebAppBehindSplashUntilAppLoaded() {
        harness.start()
        assertEquals(webAppUrl, web().lastLoadedUrl)
        // The user agent must start with CMNative/.
        assertTrue(MainActivity.webView!!.settings.userAgentString.startsWith("CMNative/"))
        // the page holds the bridge, so no plain-http script or frame may load in it
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, MainActivity.webView!!.settings.mixedContentMode)
        assertTrue(visible(R.id.splash_animation_layout))

        harness.post("1", "appLoaded")
        assertFalse(visible(R.id.splash_animation_layout))
        // Elapsing the full TIMEOUT_TIME after appLoaded shows that the timeout was cancelled, not
        // merely not yet due.
        elapse(MainActivity.TIMEOUT_TIME)
        assertFalse("appLoaded stops the load timeout", visible(R.id.offline_layout))
    }

    @Test
    fun offlineScreenShowsWithoutConnectionOrOnTimeoutAndRetryLoads() {
        // The original network info is kept so it can be restored before the retry.
        val network = manager().activeNetworkInfo
        connectivity().setActiveNetworkInfo(null)
        harness.start()
        assertTrue(visible(R.id.offline_layout))
        // Without a connection, no URL is loaded at all.
        assertNull(web().lastLoadedUrl)

        connectivity().setActiveNetworkInfo(network)
        harness.activity.findViewById<View>(R.id.retry_button).performClick()
        harness.settle()
        assertFalse(visible(R.id.offline_layout))
        assertEquals(webAppUrl, web().lastLoadedUrl)

        // After a retry that loads the page but never receives appLoaded, the timeout brings the
        // offline screen back.
        elapse(MainActivity.TIMEOUT_TIME)
        assertTrue("no appLoaded within the timeout", visible(R.id.offline_layout))
    }

    @Test
    fun laterLaunchLoadsWebAppWhenWindowGetsFocus() {
        // The first launch's webReady stores a web-app version, which makes the second start a
        // later launch.
        harness.start().post("1", "webReady", JSONObject().put("appVersion", "1.0.0"))
        harness.finish()
        harness.start()
        // A later launch waits for the live version first; the stand-in's fetch ends before that wait
        // starts, so the page comes from the window focus the system gives the activity.
        harness.controller.windowFocusChanged(true)
        harness.settle()
        assertEquals(webAppUrl, web().lastLoadedUrl)
    }

    @Test
    fun bridgeIgnoresResponsesAndMalformedMessages() {
        harness.start()
        val before = harness.scripts().size
        // Four inputs the bridge must drop: a messageResponse, text that is not JSON, a message
        // with no id, and one with no action; none may add a script.
        harness.post("""{"id":"9","action":"messageResponse","status":{"code":200,"message":"ok"}}""")
            .post("not json")
            .post("""{"action":"appLoaded"}""")
            .post("""{"id":"3"}""")
        assertEquals(before, harness.scripts().size)
        assertTrue("appLoaded without an id is not handled", visible(R.id.splash_animation_layout))
    }

    @Test
    fun webReadyStoresWebAppVersionAndPostsRemoteConfigOnce() {
        FirebaseRemoteConfig.setServerValues(mapOf("promo_banner" to "spring"))
        // webReady replies with capability and pricing data, stores the version, and posts the
        // remote configs to the page.
        harness.start().post("1", "webReady", JSONObject().put("appVersion", "1.4.2"))

        val reply = harness.reply("1")!!.getJSONObject("data")
        assertFalse(reply.getJSONObject("supports").getBoolean("healthkit"))
        assertEquals("android", reply.getJSONObject("pricing").getString("provider"))
        assertEquals("1.4.2", AppConfig.getLocalWebAppVersion(harness.app))
        // Exactly one updateRemoteConfigs post carries the server's values.
        assertEquals("spring", harness.posted("updateRemoteConfigs").single().getJSONObject("data").getString("promo_banner"))

        // A second webReady does not post the remote configs again, and a version that is not
        // semantic clears the stored one to null.
        harness.post("2", "webReady", JSONObject().put("appVersion", "web-build-7"))
        assertEquals(1, harness.posted("updateRemoteConfigs").size)
        assertNull("only a semantic version is kept", AppConfig.getLocalWebAppVersion(harness.app))
    }

    @Test
    fun webAppVersionMismatchWithLiveVersionIsCounted() {
        harness.start()
        // The live version is set after start and applied by settling, so it is known before
        // webReady compares against it.
        FirebaseRemoteConfig.setServerValues(mapOf("live_web_app_version" to "2.0.0"))
        harness.settle()
        // Each mismatching webReady adds one, giving 2, and a matching version then resets the
        // count to 0.
        harness.post("1", "webReady", JSONObject().put("appVersion", "1.9.0"))
            .post("2", "webReady", JSONObject().put("appVersion", "1.9.0"))
        assertEquals(2, AppConfig.getWebAppVersionMismatchCount(harness.app))
        harness.post("3", "webReady", JSONObject().put("appVersion", "2.0.0"))
        assertEquals(0, AppConfig.getWebAppVersionMismatchCount(harness.app))
    }

    @Test
    fun loadingScreenIsShownAndHiddenOnRequest() {
        harness.start().post("1", "appLoaded")
        // displayLoadingScreen shows or hides the splash directly, even after appLoaded has hidden
        // it.
        harness.post("2", "displayLoadingScreen", JSONObject().put("display", true))
        assertTrue(visible(R.id.splash_animation_layout))
        harness.post("3", "displayLoadingScreen", JSONObject().put("display", false))
        assertFalse(visible(R.id.splash_animation_layout))
        assertEquals(200, harness.reply("3")!!.getJSONObject("status").getInt("code"))
    }

    @Test
    fun clearCacheClearsCacheAndHistory() {
        harness.start().post("1", "clearCache")
        assertEquals(200, harness.reply("1")!!.getJSONObject("status").getInt("code"))
        assertTrue(web().wasClearCacheCalled())
        assertTrue(web().wasClearHistoryCalled())
    }

    @Test
    fun newerLiveWebAppVersionClearsCacheAndReloads() {
        harness.start().post("1", "webReady", JSONObject().put("appVersion", "1.0.0"))
        // A live version newer than the stored 1.0.0 triggers exactly one reload and a cache
        // clear.
        FirebaseRemoteConfig.setServerValues(mapOf("live_web_app_version" to "1.1.0"))
        harness.settle()
        assertEquals(1, web().reloadInvocations)
        assertTrue(web().wasClearCacheCalled())
    }

    @Test
    fun equalOlderOrInvalidLiveWebAppVersionChangesNothing() {
        harness.start().post("1", "webReady", JSONObject().put("appVersion", "1.0.0"))
        // Equal, older and unparsable live versions are applied in turn, and none of them may
        // reload the page or clear the cache.
        for (live in listOf("1.0.0", "0.9.0", "next")) {
            FirebaseRemoteConfig.setServerValues(mapOf("live_web_app_version" to live))
            harness.settle()
        }
        assertEquals(0, web().reloadInvocations)
        assertFalse(web().wasClearCacheCalled())
    }

    @Test
    fun backGoesThroughWebHistoryThenWarnsThenCloses() {
        harness.start()
        val back = harness.activity.onBackPressedDispatcher
        // Back goes through web history while the view can go back, then warns with a toast, and
        // only a second press with no history finishes the activity.
        web().setCanGoBack(true)
        back.onBackPressed()
        assertEquals(1, web().goBackInvocations)

        web().setCanGoBack(false)
        back.onBackPressed()
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(harness.activity.isFinishing)
        back.onBackPressed()
        assertTrue(harness.activity.isFinishing)
    }

    @Test
    fun webViewClientKeepsOtherHostsOutsideAndReturnsToWebApp() {
        harness.start()
        val view = MainActivity.webView!!
        val client = web().webViewClient
        // A subdomain of the same site loads inside the WebView, while a different host, or plain
        // http on the app's own host, goes to an external activity with the same URL.
        assertFalse(client.shouldOverrideUrlLoading(view, webRequest("https://www.nutritracker.example/diary")))
        for (url in listOf("https://news.example/story", "http://my.nutritracker.example/diary")) {
            assertTrue(url, client.shouldOverrideUrlLoading(view, webRequest(url)))
            assertEquals(url, shadowOf(harness.activity).nextStartedActivity.data.toString())
        }

        // When a page on a foreign host finishes loading, for example a captive portal, the client
        // loads the web app again.
        view.loadUrl("https://captive.example/login")
        client.onPageFinished(view, "https://captive.example/login")
        harness.settle()
        assertEquals(webAppUrl, web().lastLoadedUrl)
    }

    @Test
    fun mainFrameIsFetchedAndServedAlsoWithoutAReasonPhrase() {
        harness.start()
        // A one-shot local server answers with a status line that has no reason phrase;
        // interception must still read status 200 and serve the two-byte body.
        val port = answerOnce("HTTP/1.1 200\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: 2\r\nConnection: close\r\n\r\nhi")
        val response = web().webViewClient.shouldInterceptRequest(MainActivity.webView, webRequest("http://127.0.0.1:$port/"))!!
        assertEquals(200, response.statusCode)
        assertEquals("hi", response.data.bufferedReader().readText())
    }

    @Test
    fun renderProcessGoneRecreatesWebView() {
        harness.start().post("1", "appLoaded")
        val old = MainActivity.webView!!
        // The detail reports no crash, yet the client still handles it and returns true.
        val gone = object : RenderProcessGoneDetail() {
            override fun didCrash() = false
            override fun rendererPriorityAtExit() = 0
        }
        assertTrue(shadowOf(old).webViewClient.onRenderProcessGone(old, gone))
        // Handling recreates the WebView, reloads the web app behind the splash, and registers the
        // android JavaScript interface on the new view.
        assertNotSame(old, MainActivity.webView)
        assertEquals(webAppUrl, web().lastLoadedUrl)
        assertTrue(visible(R.id.splash_animation_layout))
        assertTrue(web().getJavascriptInterface("android") != null)
    }
}
