/*
 * Drives the real MainActivity under Robolectric and plays the page's part inside its WebView.
 * start() launches the activity on a device with a Play billing service. post() sends JSON through
 * the "android" JavaScript interface, and the app's answers are read back from the scripts it
 * evaluates, which RecordingWebViewShadow collects in lists shared by every test. Every call that
 * touches the app ends in settle(), which pumps the main looper until no new scripts arrive, so
 * assertions see finished work. The top-level helpers build WebView requests, file chooser
 * parameters and a one-shot loopback HTTP server for tests that need them.
 */
package com.obsanix.carbmanager

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import com.obsanix.carbmanager.activities.MainActivity
import com.obsanix.carbmanager.bridge.CarbWebInterface
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

/**
 * Keeps every script the app evaluates in a WebView and every url it loads (Robolectric's own
 * shadow keeps the last one).
 */
@Implements(WebView::class)
class RecordingWebViewShadow : ShadowWebView() {
    companion object {
        /**
         * These lists are shared by every instance and every test, which is why start() clears
         * both. They are synchronized lists, so a script recorded off the main thread is not lost
         * while settle() is counting them.
         */
        val scripts: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
        val loads: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    }

    @Implementation
    override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>?) {
        // Records the url first and then delegates, so Robolectric's own last-url tracking still
        // works.
        loads.add(url)
        super.loadUrl(url, additionalHttpHeaders)
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }
}

/** A main-frame request for url, as the WebView hands its clients one. */
fun webRequest(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** A server on 127.0.0.1 that answers one request with [response] (raw HTTP) once [release] returns; gives its port. */
fun answerOnce(response: String, release: () -> Unit = {}): Int {
    // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single
    // connection; binding to the loopback address keeps the server off other interfaces.
    val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    // A daemon thread, so a server that never gets its request does not keep the test JVM alive;
    // use() closes the socket and the server after the one reply.
    thread(isDaemon = true) {
        server.use { it.accept().use { socket ->
            val reader = socket.getInputStream().bufferedReader()
            var length = 0
            // Reads header lines up to the blank line that ends them and picks up Content-Length
            // on the way, so "Content-Length: 12" gives 12.
            while (true) {
                val line = reader.readLine()
                if (line.isNullOrEmpty()) break
                if (line.startsWith("Content-Length:", ignoreCase = true)) length = line.substringAfter(':').trim().toInt()
            }
            // Drains the body so the client has finished sending before release() runs and the
            // response is written.
            repeat(length) { reader.read() }
            release()
            socket.getOutputStream().write(response.toByteArray())
        } }
    }
    // Returns the chosen port at once; the request is served later on the background thread.
    return server.localPort
}

/** What the page asks of its file chooser: one file of acceptType. */
fun fileChooserParams(acceptType: String) = object : WebChromeClient.FileChooserParams() {
    override fun getMode() = MODE_OPEN
    override fun getAcceptTypes() = arrayOf(acceptType)
    override fun isCaptureEnabled() = false
    override fun getTitle(): CharSequence? = null
    override fun getFilenameHint(): String? = null
    override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
}

/**
 * Plays the web app's part for tests and the start example: launches MainActivity as the launcher
 * does, posts messages through the "android" interface and reads the scripts the app evaluates.
 */
class AppHarness {
    /**
     * Set by start(). Every other member assumes start() has run, except finish(), which checks.
     */
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val app: android.app.Application get() = RuntimeEnvironment.getApplication()

    fun start(extras: Intent? = null): AppHarness {
        RecordingWebViewShadow.scripts.clear()
        RecordingWebViewShadow.loads.clear()
        // The device has the Play Store's billing service, as a phone with Google Play does.
        val playStore = ComponentName("com.android.vending", "com.google.android.finsky.billing.iab.InAppBillingService")
        // Registering the service along with a filter for the billing bind action makes an intent
        // with that action resolve to it.
        shadowOf(app.packageManager).addServiceIfNotPresent(playStore)
        shadowOf(app.packageManager).addIntentFilterForService(playStore, IntentFilter("com.android.vending.billing.InAppBillingService.BIND"))
        // The package manager's launcher intent, so the activity starts as it would from the home
        // screen; extras, when given, add their data uri and their extras to it.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        extras?.let { intent.data = it.data; intent.putExtras(it) }
        // setup() takes the activity through create, start, resume and becoming visible.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle()
        return this
    }

    fun post(json: String): AppHarness {
        bridge().postMessage(json)
        settle()
        return this
    }

    fun post(id: String, action: String, data: JSONObject? = null) =
        post(JSONObject().put("id", id).put("action", action).apply { data?.let { put("data", it) } }.toString())

    /**
     * Reads the interface from the static MainActivity.webView, so it needs a started activity;
     * the cast fails if something else is registered under "android".
     */
    fun bridge() = shadowOf(MainActivity.webView).getJavascriptInterface("android") as CarbWebInterface

    /** Delivers a link as a browser would to the running app. */
    fun newIntent(intent: Intent): AppHarness {
        controller.newIntent(intent)
        settle()
        return this
    }

    /** Runs the main looper and gives background work time, until the scripts stop coming. */
    fun settle(maxMillis: Long = 3000, quietMillis: Long = 150): AppHarness {
        // Stops once the script count has stayed the same for quietMillis, or at maxMillis. With
        // the defaults, a last script at 400 ms ends the loop at about 550 ms, and scripts that
        // never pause end it at 3000 ms.
        val end = System.currentTimeMillis() + maxMillis
        var last = -1
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val count = RecordingWebViewShadow.scripts.size
            if (count != last) {
                last = count
                quietSince = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - quietSince >= quietMillis) {
                break
            }
            // The short sleep lets other threads run between passes of the looper.
            Thread.sleep(10)
        }
        // One last pass, so anything posted during the final sleep still runs.
        shadowOf(Looper.getMainLooper()).idle()
        return this
    }

    /** Closes the app as the user would, so that the managers let go of it before the next test. */
    fun finish() {
        // Skipped when start() never ran or the activity is already destroyed, so a test that
        // destroyed the activity itself can still call finish().
        if (::controller.isInitialized && !activity.isDestroyed) controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns a copy, so callers can iterate over it while more scripts are being added.
     */
    fun scripts(): List<String> = RecordingWebViewShadow.scripts.toList()

    /** The messages the app posted to the web app (post_message.js filled in). */
    fun messages(): List<JSONObject> = scripts().mapNotNull { script ->
        val start = script.indexOf("window.postMessage(")
        val end = script.lastIndexOf(", '*')")
        // 19 is the length of "window.postMessage(", so the substring is the JSON argument up to
        // the last ", '*')"; scripts that lack either marker are skipped.
        if (start < 0 || end < 0) null else JSONObject(script.substring(start + 19, end))
    }

    fun reply(id: String): JSONObject? =
        messages().lastOrNull { it.optString("id") == id && it.optString("action") == "messageResponse" }

    fun posted(action: String): List<JSONObject> = messages().filter { it.optString("action") == action }

    /**
     * The user's answer to the last permission request: these permissions granted or denied, as the
     * system records them (Health Connect reads the manifest's permissions from the package manager).
     */
    fun answerPermissions(granted: Boolean, permissions: List<String>): AppHarness {
        // Robolectric queues the system's permission dialog as a screen started for a result
        shadowOf(activity).peekNextStartedActivityForResult()?.takeIf { it.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS" }
            ?.let { shadowOf(activity).nextStartedActivityForResult }
        // orEmpty() covers a manifest that requests no permissions, where requestedPermissions is
        // null.
        val inManifest = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty()
        for (permission in permissions) {
            if (granted) shadowOf(app).grantPermissions(permission) else shadowOf(app).denyPermissions(permission)
            // Every permission is set on the app's shadow, but only those listed in the manifest
            // are also granted or revoked in the package manager.
            if (permission !in inManifest) continue
            if (granted) app.packageManager.grantRuntimePermission(app.packageName, permission, Process.myUserHandle())
            else app.packageManager.revokeRuntimePermission(app.packageName, permission, Process.myUserHandle())
        }
        // delivered as the system does, which also ends the request (a later one is shown again)
        shadowOf(activity).lastRequestedPermission?.let { request ->
            val results = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(request.requestedPermissions.size) { app.checkSelfPermission(request.requestedPermissions[it]) })
            // Activity.dispatchRequestPermissionsResult is not public, so it is reached by
            // reflection with the request code and the results intent. Each result is read back
            // with checkSelfPermission, so it matches what was just granted or denied.
            ReflectionHelpers.callInstanceMethod<Unit>(Activity::class.java, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(Int::class.java, request.requestCode), ClassParameter.from(Intent::class.java, results))
        }
        settle()
        return this
    }

    /** Delivers a result to MainActivity for the last activity it started for a result. */
    fun deliverResult(resultCode: Int, data: Intent? = null): AppHarness {
        // nextStartedActivityForResult removes the entry, so each started screen gets one result;
        // receiveResult matches that result to its request code by the intent.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
        settle()
        return this
    }

    /** Runs the last activity MainActivity started for a result until it finishes, then hands its result back. */
    fun <T : Activity> runStarted(type: Class<T>, whileRunning: (ActivityController<T>) -> Unit = {}): AppHarness {
        val started = shadowOf(activity).nextStartedActivityForResult
        // The child activity is built from the intent MainActivity started and settled, handed to
        // whileRunning and settled again; only then are its result code and intent read and
        // returned.
        val child = Robolectric.buildActivity(type, started.intent).setup()
        settle()
        whileRunning(child)
        settle()
        val shadowChild = shadowOf(child.get())
        shadowOf(activity).receiveResult(started.intent, shadowChild.resultCode, shadowChild.resultIntent)
        settle()
        return this
    }
}
