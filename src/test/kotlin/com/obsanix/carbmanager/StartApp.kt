/*
 * Drives the app through a scripted session under Robolectric, taking its steps from the
 * NUL-separated file named by the start.args.file property. It first applies the steps that must
 * hold before launch, then starts the app through AppHarness and replays every other step in its
 * given order. Each step does one of these: posts a bridge message, delivers an activity result or
 * intent, changes a shadowed system service, or primes one of the library clients. Most steps end
 * with harness.settle() so queued main-looper work runs before output is taken. After the start
 * and after each step, flush appends only the scripts recorded since the last flush, under an "==
 * step" header.
 */
package com.obsanix.carbmanager

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.widget.TextView
import java.util.Date
import org.robolectric.shadows.ShadowAlarmManager
import android.content.Context
import androidx.activity.ComponentActivity
import android.content.ComponentName
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Message
import android.provider.Settings
import android.speech.RecognizerIntent
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebView.HitTestResult
import com.obsanix.carbmanager.managers.signinwithapple.view.SignInWebViewDialogFragment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadows.util.DataSource
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import com.obsanix.carbmanager.activities.DebugActivity
import com.obsanix.carbmanager.activities.MainActivity
import java.time.Duration
import androidx.appcompat.app.AlertDialog
import com.google.firebase.analytics.FirebaseAnalytics
import com.rudderstack.android.sdk.core.RudderClient
import org.robolectric.shadows.ShadowDialog
import com.android.billingclient.api.BillingClient
import com.clevertap.android.sdk.CleverTapAPI
import com.clevertap.android.sdk.inbox.CTInboxMessage
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.obsanix.carbmanager.service.CMFirebaseMessagingService
import com.samsung.android.sdk.healthdata.HealthDataStore
import example.OutsideServers
import io.intercom.android.sdk.Intercom
import org.json.JSONObject
import org.robolectric.Robolectric
import android.content.Intent
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Instant
import com.google.android.apps.healthdata.HealthConnectService

/**
 * The start example (README, ./run): launches the app as the launcher does, then plays the web
 * app's part with the steps given on the command line and prints every script the app evaluated.
 * Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class, HealthConnectService.Shadow::class, HealthConnectService.PermissionRevoker::class])
class StartApp {

    /**
     * Turns text such as a=1&b=x%20y into an Intent with string extras a="1" and b="x y". Pieces
     * without '=' are dropped, and only the first '=' splits key from value, so a value may hold
     * more. A repeated key keeps its last value because putExtra overwrites.
     */
    private fun extras(text: String) = Intent().apply {
        text.split('&').filter { it.contains('=') }.forEach { putExtra(it.substringBefore('='), Uri.decode(it.substringAfter('='))) }
    }

    /**
     * Parses the same way as extras, but into a map; with a repeated key, associate keeps the last
     * pair, so a=1&a=2 gives {a=2}.
     */
    private fun pairs(text: String) = text.split('&').filter { it.contains('=') }.associate { it.substringBefore('=') to Uri.decode(it.substringAfter('=')) }

    /** What the analytics, support and sign-in services were handed (they send nothing here). */
    private fun trackers(harness: AppHarness): String {
        // Reads back what each client recorded. An Intercom user or Google account that is absent
        // prints as null through the string template.
        val rudder = RudderClient.with(harness.app)
        val cleverTap = CleverTapAPI.getDefaultInstance(harness.app)
        val firebase = FirebaseAnalytics.getInstance(harness.app)
        val intercom = Intercom.client()
        return buildString {
            append("rudder: anonymousId=${rudder.anonymousId} userId=${rudder.userId} traits=${rudder.traits}\n")
            rudder.messages.forEach { append("  $it\n") }
            append("clevertap: Identity=${cleverTap.getProperty("Identity")}\n")
            cleverTap.events.forEach { append("  $it\n") }
            append("firebase: userId=${firebase.userId} events=${firebase.loggedEvents}\n")
            append("intercom: user=${intercom.loggedInUser?.let { "${it.userId} ${it.email}" }} presented=${intercom.presented.size}\n")
            append("google: signedIn=${GoogleSignIn.getLastSignedInAccount(harness.app)?.email}\n")
        }
    }

    @Test
    fun run() {
        // NUL separators let a step contain spaces, '&' or newlines. Empty pieces, such as one
        // after a trailing NUL, are dropped. Without the property there are no steps, and the run
        // only starts the app and prints what it evaluated.
        val steps = System.getProperty("start.args.file")?.let { File(it).readText().split('\u0000').filter { s -> s.isNotEmpty() } } ?: emptyList()
        val out = StringBuilder()
        val harness = AppHarness()
        // flush treats harness.scripts() as the whole list so far: with 3 already printed and 5
        // returned, it writes the last 2 and sets printed to 5.
        var printed = 0
        fun flush() {
            val scripts = harness.scripts()
            scripts.drop(printed).forEach { out.append(it).append('\n') }
            printed = scripts.size
        }

        // All launch: steps add to one Intent. An argument containing :// or :/ becomes its data
        // URI, and a later one replaces an earlier one. Any other argument is merged in as extras,
        // so launch:a=1 plus launch:b=2 gives both extras.
        val launch = Intent()
        steps.filter { it.startsWith("launch:") }.forEach { step ->
            val arg = step.removePrefix("launch:")
            if (arg.contains("://") || arg.contains(":/")) launch.data = Uri.parse(arg) else launch.putExtras(extras(arg))
        }
        // Before the start: settings the app already holds, remote config values, no connection.
        steps.filter { it.startsWith("pref:") }.forEach { val kv = it.removePrefix("pref:")
            // Each pref:key=value is stored as a string in the preferences file named after the
            // package. commit() writes synchronously, so the value is there before the app starts.
            harness.app.getSharedPreferences(harness.app.packageName, Context.MODE_PRIVATE).edit().putString(kv.substringBefore('='), kv.substringAfter('=')).commit() }
        // substringAfter(':') keeps everything after the first colon, so the pairs themselves may
        // contain colons.
        steps.filter { it.startsWith("remote-at-start:") }.forEach { FirebaseRemoteConfig.setServerValues(pairs(it.substringAfter(':'))) }
        val connectivity = shadowOf(harness.app.getSystemService(ConnectivityManager::class.java))
        // The active network is captured before offline-at-start clears it, so the online step can
        // restore this same NetworkInfo.
        val network = harness.app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        if ("offline-at-start" in steps) connectivity.setActiveNetworkInfo(null)
        HealthConnectService.install() // an Android 15 device has Health Connect
        // The outside servers' stand-in, when a step gives it a secret or a link of its table.
        val redirects = steps.filter { it.startsWith("redirect:") }.associate { it.substringAfter(':').substringBefore(' ') to it.substringAfter(' ') }
        // Only the last backend-secret: counts. OutsideServers.start runs only when a secret or at
        // least one redirect was given.
        val secret = steps.lastOrNull { it.startsWith("backend-secret:") }?.substringAfter(':')
        if (secret != null || redirects.isNotEmpty()) OutsideServers.start(secret, redirects)
        // Window focus and a settle come right after start, so work queued during start-up has run
        // before the first flush.
        harness.start(launch)
        harness.controller.windowFocusChanged(true)
        harness.settle()
        out.append("== start\n")
        flush()

        // Steps with these prefixes were already applied before launch and are skipped in the
        // loop. Their position among the other steps therefore does not matter.
        val atStart = listOf("launch:", "pref:", "remote-at-start:", "offline-at-start", "backend-secret:", "redirect:")
        for (step in steps.filterNot { step -> atStart.any { step.startsWith(it) } }) {
            out.append("== $step\n")
            // arg is the text after the first colon. For steps without a colon, such as back, it
            // is the whole step, and those branches ignore it.
            val arg = step.substringAfter(':')
            when {
                // A step starting with { is a raw JSON message, posted to the bridge as the web
                // app would send it.
                step.startsWith("{") -> harness.post(step)
                step.startsWith("link:") -> {
                    // {state} stands for the state of the page the app opened outside (OAuth), not yet shown by `started`
                    val state = shadowOf(harness.app).peekNextStartedActivity()?.data?.takeIf { it.isHierarchical }?.getQueryParameter("state") ?: ""
                    harness.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(arg.replace("{state}", state))))
                }
                step.startsWith("install:") -> {
                    // install:ACTION or install:ACTION:SCHEME registers the component
                    // app.for.<action lowercased>/Main with a filter for that action. The filter
                    // carries the default category so implicit startActivity matches it, plus the
                    // scheme as data when one is given. For example,
                    // install:android.intent.action.DIAL:tel answers DIAL intents with tel: URIs.
                    val component = ComponentName("app.for." + arg.substringBefore(':').lowercase(), "Main")
                    shadowOf(harness.app.packageManager).addActivityIfNotPresent(component)
                    shadowOf(harness.app.packageManager).addIntentFilterForActivity(component, IntentFilter(arg.substringBefore(':')).apply {
                        addCategory(Intent.CATEGORY_DEFAULT); if (arg.contains(':')) addDataScheme(arg.substringAfter(':')) })
                }
                // With checkActivities(true), startActivity throws ActivityNotFoundException when
                // nothing resolves the intent. Only activities added by install: or already known
                // to the package manager can then be opened.
                step == "only-installed" -> shadowOf(harness.app).checkActivities(true)
                step == "device-sounds" -> {
                    // Registers the three default system sound URIs with ShadowMediaPlayer as 500
                    // ms long with no preparation delay, so a MediaPlayer can prepare them. It
                    // also sets the ring stream volume to 5.
                    listOf(Settings.System.DEFAULT_ALARM_ALERT_URI, Settings.System.DEFAULT_NOTIFICATION_URI, Settings.System.DEFAULT_RINGTONE_URI)
                        .forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(harness.app, it), ShadowMediaPlayer.MediaInfo(500, 0)) }
                    harness.app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_RING, 5, 0)
                }
                // Answers the pending result as a recognizer would: RESULT_OK, with the whole
                // argument as the only entry of EXTRA_RESULTS.
                step.startsWith("speech:") -> harness.deliverResult(Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(arg)))
                step == "file-chooser" -> {
                    // Calls the page's WebChromeClient as if the page asked for a file of any
                    // type. The callback writes what the app hands back, null for none, straight
                    // into the output whenever it is called. A later picked: step therefore shows
                    // that answer under its own header.
                    val webView = MainActivity.webView!!
                    shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { out.append("file chooser answered: ${it?.toList()}\n") },
                        fileChooserParams("*/*"))
                    harness.settle()
                }
                // Delivers RESULT_OK with the argument as the result Intent's data URI.
                step.startsWith("picked:") -> harness.deliverResult(Activity.RESULT_OK, Intent().setData(Uri.parse(arg)))
                step.startsWith("new-window:") -> {
                    val webView = MainActivity.webView!!
                    // new-window:KIND:URL sets the hit test result the app sees: link, phone and
                    // email map to their HitTestResult types, and any other kind to UNKNOWN_TYPE.
                    // The URL is everything after the second colon, so it may contain colons.
                    // onCreateWindow is then called as a user gesture that is not a dialog, and
                    // its Boolean answer is printed.
                    val type = mapOf("link" to HitTestResult.SRC_ANCHOR_TYPE, "phone" to HitTestResult.PHONE_TYPE, "email" to HitTestResult.EMAIL_TYPE)[arg.substringBefore(':')] ?: HitTestResult.UNKNOWN_TYPE
                    shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(type, arg.substringAfter(':')))
                    out.append("new window kept: ${shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true, Message.obtain())}\n")
                    harness.settle()
                }
                // The integer argument goes into GoogleSignIn.errorResultIntent, delivered with
                // RESULT_CANCELED.
                step.startsWith("google-signin-error:") -> harness.deliverResult(Activity.RESULT_CANCELED, GoogleSignIn.errorResultIntent(arg.toInt()))
                step.startsWith("apple-redirect:") || step == "apple-cancel" -> {
                    // Uses the newest open SignInWebViewDialogFragment, whose root view is its
                    // WebView, and prints the last URL it loaded. It then either cancels the
                    // dialog or hands the redirect URL to the WebViewClient as a navigation.
                    // last() throws when no such fragment is open, so a step that opened the
                    // dialog must come first.
                    val dialog = harness.activity.supportFragmentManager.fragments.filterIsInstance<SignInWebViewDialogFragment>().last()
                    val webView = dialog.view as WebView
                    out.append("apple page: ${shadowOf(webView).lastLoadedUrl}\n")
                    if (step == "apple-cancel") dialog.dialog!!.cancel()
                    else shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, webRequest(step.removePrefix("apple-redirect:")))
                    harness.settle()
                }
                // Delivers a new intent to the running activity that carries only these extras,
                // with no action or data.
                step.startsWith("extras:") -> harness.newIntent(extras(arg))
                // Only sets the carbmanager.camera.image property; nothing happens until code
                // reads it.
                step.startsWith("camera:") -> System.setProperty("carbmanager.camera.image", arg)
                // Answers the pending permission request for every comma-separated permission at
                // once, all granted or all denied.
                step.startsWith("grant:") || step.startsWith("deny:") -> harness.answerPermissions(step.startsWith("grant:"), arg.split(','))
                step.startsWith("result:") -> {
                    // The exact word OK means success; any other word, such as CANCELED, means
                    // cancel. Text after the second colon becomes extras, so result:OK:code=7
                    // delivers RESULT_OK with extra code="7". Plain result:OK delivers no data
                    // Intent.
                    val code = if (arg.substringBefore(':') == "OK") Activity.RESULT_OK else Activity.RESULT_CANCELED
                    harness.deliverResult(code, if (arg.contains(':')) extras(arg.substringAfter(':')) else null)
                }
                step == "run-started" || step.startsWith("run-started:") -> {
                    // Peeks at the intent the current activity started for a result and loads the
                    // class named by its explicit component. The child activity is then run
                    // through harness.runStarted. A missing intent or an implicit one fails on the
                    // !! checks.
                    val intent = shadowOf(harness.activity).peekNextStartedActivityForResult()?.intent
                    @Suppress("UNCHECKED_CAST")
                    val type = Class.forName(intent!!.component!!.className) as Class<Activity>
                    // run-started:a,b lists taps in order. Each tap is a view id name resolved
                    // with getIdentifier, or back for the child's back dispatcher.
                    val taps = if (step.contains(':')) arg.split(',') else emptyList()
                    harness.runStarted(type) { child ->
                        harness.settle(5000, 1500)
                        for (tap in taps) {
                            if (tap == "back") (child.get() as ComponentActivity).onBackPressedDispatcher.onBackPressed()
                            else child.get().findViewById<View>(harness.app.resources.getIdentifier(tap, "id", harness.app.packageName)).performClick()
                            harness.settle()
                        }
                        val end = System.currentTimeMillis() + 10_000 // e.g. the scanner reads frames only after 2 s
                        // Settles in 200 ms rounds until the child finishes itself or 10 s of
                        // wall-clock time pass. Either way, the child is then paused, stopped and
                        // destroyed.
                        while (!child.get().isFinishing && System.currentTimeMillis() < end) harness.settle(200, 200)
                        child.pause().stop().destroy()
                    }
                }
                // Splitting at the last colon takes the port from the end, so the host part may
                // itself contain colons. Both go into the JVM's standard http.proxyHost and
                // http.proxyPort properties.
                step.startsWith("proxy:") -> { System.setProperty("http.proxyHost", arg.substringBeforeLast(':')); System.setProperty("http.proxyPort", arg.substringAfterLast(':')) }
                step.startsWith("remote:") -> { FirebaseRemoteConfig.setServerValues(pairs(arg)); harness.settle() }
                // product:a,b,c,d passes a, then b twice, then the text "c d", then c times one
                // million as a Long, then d. For example, c=9.99 and d=USD give "9.99 USD" and
                // 9990000.
                step.startsWith("product:") -> arg.split(',').let { BillingClient.addStoreProduct(it[0], it[1], it[1], it[2] + " " + it[3], (it[2].toDouble() * 1_000_000).toLong(), it[3]) }
                step.startsWith("owned:") -> BillingClient.addOwnedPurchase(harness.app.packageName, arg)
                step.startsWith("next-purchase:") -> BillingClient.setNextPurchaseResult(arg.toInt())
                step.startsWith("inbox:") -> CleverTapAPI.getDefaultInstance(harness.app).addInboxMessage(CTInboxMessage(JSONObject(arg)))
                step.startsWith("intercom-error:") -> Intercom.client().setNextLoginError(arg.toInt())
                // The prefix is removed whole because arg would still begin with "steps:". The
                // keys start, end, count and app are all required, and start and end must be
                // ISO-8601 instants.
                step.startsWith("ghc:steps:") -> pairs(step.removePrefix("ghc:steps:")).let {
                    HealthConnectService.addSteps(Instant.parse(it["start"]), Instant.parse(it["end"]), it["count"]!!.toLong(), it["app"]!!) }
                // The keys time, kg and app are all required, and kg is parsed as a Double.
                step.startsWith("ghc:weight:") -> pairs(step.removePrefix("ghc:weight:")).let {
                    HealthConnectService.addWeight(Instant.parse(it["time"]), it["kg"]!!.toDouble(), it["app"]!!) }
                // health:TYPE:k=v&... types each value by parsing: 1200 becomes a Long, 72.5 a
                // Double and anything else stays a String.
                step.startsWith("health:") -> HealthDataStore.addRecord(arg.substringBefore(':'), pairs(arg.substringAfter(':')).mapValues { it.value.toLongOrNull() ?: it.value.toDoubleOrNull() ?: it.value })
                step.startsWith("google-signin:") -> harness.deliverResult(Activity.RESULT_OK, arg.split(',').let { GoogleSignIn.resultIntent(it[0], it[1], it[2]) })
                step.startsWith("push:") -> {
                    // A new service instance is created for each push, and the argument's pairs
                    // become the RemoteMessage's Bundle.
                    val service = Robolectric.buildService(CMFirebaseMessagingService::class.java).create().get()
                    service.onMessageReceived(RemoteMessage(extras(arg).extras!!))
                    harness.settle()
                }
                step == "alarm" -> {
                    // Fires only the next scheduled alarm by sending its PendingIntent; with no
                    // alarm scheduled, the !! fails the run.
                    val alarm = shadowOf(harness.app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()
                    alarm!!.operation!!.send()
                    harness.settle()
                }
                // dialog:positive clicks the positive button and any other word the negative one.
                // The cast requires the latest dialog to be an AppCompat AlertDialog.
                step.startsWith("dialog:") -> {
                    (ShadowDialog.getLatestDialog() as AlertDialog)
                        .getButton(if (arg == "positive") DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE)
                        .performClick()
                    harness.settle()
                }
                step == "focus" -> { harness.controller.windowFocusChanged(true); harness.settle() }
                step == "trackers" -> out.append(trackers(harness))
                // Calls the bridge's authReady directly rather than through a posted message, then
                // settles with the same longer arguments the child activity gets in run-started.
                step.startsWith("authReady:") -> { harness.bridge().authReady(step.removePrefix("authReady:")); harness.settle(5000, 1000) }
                // Advances the main looper clock by that many milliseconds and runs whatever falls
                // due. For example, clock:60000 runs tasks posted up to a minute ahead.
                step.startsWith("clock:") -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(arg.toLong())); harness.settle() }
                step == "online" -> connectivity.setActiveNetworkInfo(network)
                step == "retry" -> { harness.activity.findViewById<View>(R.id.retry_button).performClick(); harness.settle() }
                step == "debug" -> {
                    harness.activity.findViewById<View>(R.id.debug_button).performClick()
                    // Consumes the activity the click started and builds it with setup(), which
                    // creates, starts and resumes it. isFinishing then shows whether it closed
                    // itself during that.
                    val debug = Robolectric.buildActivity(DebugActivity::class.java, shadowOf(harness.activity).nextStartedActivity).setup().get()
                    out.append("DebugActivity finishing: ${debug.isFinishing}\n")
                }
                step == "state" -> {
                    val activity = harness.activity
                    val webView = shadowOf(MainActivity.webView)
                    // A view counts as shown only when it is VISIBLE; INVISIBLE and GONE both
                    // print hidden.
                    fun shown(id: Int) = if (activity.findViewById<View>(id).visibility == View.VISIBLE) "shown" else "hidden"
                    out.append("url=${webView.lastLoadedUrl} splash=${shown(R.id.splash_animation_layout)} offline=${shown(R.id.offline_layout)} " +
                        "migration=${shown(R.id.migration_layout)} reloads=${webView.reloadInvocations} cacheCleared=${webView.wasClearCacheCalled()} finishing=${activity.isFinishing}\n")
                }
                // android.title and android.text are the keys behind Notification.EXTRA_TITLE and
                // EXTRA_TEXT.
                step == "notifications" -> shadowOf(harness.app.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
                    out.append("notification ${it.channelId}: ${it.extras.getCharSequence("android.title")} / ${it.extras.getCharSequence("android.text")}\n") }
                step == "alarms" -> shadowOf(harness.app.getSystemService(AlarmManager::class.java)).scheduledAlarms.forEach {
                    // exact is true when the alarm has no delivery window, that is windowLengthMs
                    // 0. The time prints in the JVM's default zone.
                    out.append("alarm at ${Date(it.triggerAtMs)} exact=${it.windowLengthMs == 0L}\n") }
                // Consumes the next started activity, so each one prints once; nothing prints when
                // none is pending.
                step == "started" -> shadowOf(harness.app).nextStartedActivity?.let { out.append("started: $it ${it.extras}\n") }
                // Prints only when the latest dialog is an AlertDialog with a message view.
                step == "dialog" -> (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.let { out.append("dialog: ${it.text}\n") }
                // The second field turns the flag off only when it is exactly false, so
                // samsung-error:3 and samsung-error:3,true both pass true.
                step.startsWith("samsung-error:") -> arg.split(',').let { HealthDataStore.setConnectionError(it[0].toInt(), it.getOrNull(1) != "false") }
                step == "exact-alarms" -> ShadowAlarmManager.setCanScheduleExactAlarms(true)
                step == "notifications-off" -> shadowOf(harness.app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
                step.startsWith("rationale:") -> shadowOf(harness.app.packageManager).setShouldShowRequestPermissionRationale(arg, true)
                step.startsWith("token:") -> {
                    // A new service instance receives the token. The output then shows the FCM
                    // registration id CleverTap holds afterwards.
                    Robolectric.buildService(CMFirebaseMessagingService::class.java).create().get().onNewToken(arg)
                    out.append("clevertap token: ${CleverTapAPI.getDefaultInstance(harness.app).fcmRegistrationId}\n")
                }
                step == "back" -> { harness.activity.onBackPressedDispatcher.onBackPressed(); harness.settle() }
                // wait:N passes N as both settle arguments.
                step.startsWith("wait:") -> harness.settle(arg.toLong(), arg.toLong())
                else -> out.append("?? unknown step: $step\n")
            }
            flush()
        }
        // With start.out set, the whole text is written to that file at the end; otherwise it goes
        // to standard output.
        System.getProperty("start.out")?.let { File(it).writeText(out.toString()) } ?: print(out)
    }
}
