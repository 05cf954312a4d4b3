/*
 * Checks the device actions the web app asks for through the bridge: sharing, voice logging, store
 * and browser links, custom tabs, haptics, system sounds, the page's file chooser, and links that
 * open new windows. Each test starts the app and posts a request. It then inspects what the app
 * handed to the system, such as the next started activity, a dialog, the media player or the
 * WebView's shadow, before reading the answer by id. Screens started for a result are answered
 * with deliverResult(), so the app's result handling runs as it would on a device. The logged
 * Firebase events are reset after each test, so the next test starts with none.
 */
package com.obsanix.carbmanager

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.ComponentName
import android.content.IntentFilter
import android.media.AudioManager
import android.net.Uri
import android.os.Message
import android.provider.MediaStore
import android.provider.Settings
import android.speech.RecognizerIntent
import android.view.HapticFeedbackConstants
import android.webkit.ValueCallback
import android.webkit.WebView.HitTestResult
import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabsIntent
import com.google.firebase.analytics.FirebaseAnalytics
import com.obsanix.carbmanager.activities.MainActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class DeviceUtilsTest {
    private val harness = AppHarness()

    @After
    fun tearDown() {
        harness.finish()
        FirebaseAnalytics.reset()
    }

    /**
     * Consumes the next started activity, so repeated calls step through them in order.
     */
    private fun started(): Intent = shadowOf(harness.app).nextStartedActivity
    private fun code(id: String) = harness.reply(id)!!.getJSONObject("status").getInt("code")
    private fun status(id: String) = harness.reply(id)!!.getJSONObject("status").getString("message")

    /** Installs an app on the device that answers the intent (the device has none by default). */
    private fun install(pkg: String, filter: IntentFilter) {
        // The device resolves no implicit intents by default. The filter gets CATEGORY_DEFAULT
        // because implicit startActivity calls only match activities that declare it.
        val component = ComponentName(pkg, "$pkg.Main")
        shadowOf(harness.app.packageManager).addActivityIfNotPresent(component)
        shadowOf(harness.app.packageManager).addIntentFilterForActivity(component, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    // --- voice log: the recognizer's answer and the confirmation dialog
    private fun speak(text: String?) =
        harness.deliverResult(Activity.RESULT_OK, text?.let { Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(it)) })

    private fun press(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        harness.settle()
    }

    // --- file chooser as the page opens it
    private var chosen: Array<Uri>? = null
    private var answered = false
    private fun openFileChooser() {
        val webView = MainActivity.webView!!
        // Opens the chooser as the page would for one image, with a callback that records the
        // returned uris.
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { chosen = it; answered = true }, fileChooserParams("image/*"))
        harness.settle()
    }

    private fun answerPermission(granted: Boolean) {
        // The chooser must first have asked for the camera permission.
        val request = shadowOf(harness.activity).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0])
        harness.answerPermissions(granted, listOf(Manifest.permission.CAMERA))
    }

    @Test
    fun shareFoodOpensTheShareChooserAndAnswersTheUrl() {
        harness.start().post("1", "shareFood", JSONObject().put("type", "recipe").put("objectId", "abc123"))

        // The shared link is built from the objectId, and the same url goes into both the share
        // text and the answer.
        val url = "https://my.nutritracker.example/daily-log?dialog=food-detail:abc123"
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Share to", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString())
        assertEquals(url, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(url, harness.reply("1")!!.getJSONObject("data").getString("sharedUrl"))
        val event = FirebaseAnalytics.getInstance(harness.app).loggedEvents.last()
        assertEquals(FirebaseAnalytics.Event.SHARE, event.name)
        assertEquals("abc123", event.params.getString(FirebaseAnalytics.Param.ITEM_ID))
    }

    @Test
    fun voiceLogAsksTheRecognizerAndAnswersTheConfirmedText() {
        harness.start().post("1", "voiceLog", JSONObject().put("type", "food"))

        val ask = shadowOf(harness.activity).peekNextStartedActivityForResult().intent
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.action)
        assertEquals(harness.app.getString(R.string.speech_to_text_instructions_1), ask.getStringExtra(RecognizerIntent.EXTRA_PROMPT))
        // Surrounding spaces are trimmed, so "  two eggs and coffee " is answered as "two eggs and
        // coffee" once it is confirmed.
        speak("  two eggs and coffee ")
        press(DialogInterface.BUTTON_POSITIVE)

        assertEquals("two eggs and coffee", harness.reply("1")!!.getJSONObject("data").getString("text"))
    }

    @Test
    fun voiceLogFailsWhenCancelledSilentOrUnavailable() {
        harness.start().post("1", "voiceLog", JSONObject().put("type", "weight"))
        val ask = shadowOf(harness.activity).peekNextStartedActivityForResult().intent
        // The weight type asks with the second prompt, while food uses the first.
        assertEquals(harness.app.getString(R.string.speech_to_text_instructions_2), ask.getStringExtra(RecognizerIntent.EXTRA_PROMPT))
        speak("seventy kilos")
        // Declining the confirmation dialog fails the request.
        press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("the user cancelled the voice recognition", status("1"))

        harness.post("2", "voiceLog", JSONObject().put("type", "food"))
        speak(null)
        // When no text is recognized, the request fails with code 500.
        assertEquals(500, code("2"))

        // With activity checking on, starting an intent that nothing answers throws, and the app
        // reports that as speech not being available.
        shadowOf(harness.app).checkActivities(true)
        harness.post("3", "voiceLog", JSONObject().put("type", "food"))
        assertEquals("text not speech not available on this device", status("3"))
    }

    @Test
    fun rateAppOpensTheStorePageAndCompletes() {
        harness.start().post("1", "rateApp")

        // The market scheme opens the app's page in the store app.
        assertEquals("market://details?id=com.obsanix.carbmanager", started().dataString)
        assertEquals(200, code("1"))
    }

    @Test
    fun rateAppFallsBackToTheWebPageWithoutAStoreApp() {
        harness.start()
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.obsanix.carbmanager"))
        install("com.example.browser", IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("http") })
        // Only a browser that handles http is installed, so the market link fails and the app
        // falls back to the web page.
        shadowOf(harness.app).checkActivities(true)
        harness.post("1", "rateApp")

        assertEquals(web.dataString, started().dataString)
        assertEquals(200, code("1"))
    }

    @Test
    fun openUrlOpensTheBrowserAndCompletes() {
        harness.start().post("1", "openURL", JSONObject().put("url", "https://blog.example/post"))

        val intent = started()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://blog.example/post", intent.dataString)
        assertEquals(200, code("1"))
    }

    @Test
    fun openDocumentOpensACustomTabAndCompletes() {
        harness.start().post("1", "openDocument", JSONObject().put("url", "https://docs.example/terms.pdf"))

        val intent = started()
        assertEquals("https://docs.example/terms.pdf", intent.dataString)
        // EXTRA_SESSION on the intent marks it as a custom tab rather than a plain browser view.
        assertTrue(intent.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        assertEquals(200, code("1"))
    }

    @Test
    fun hapticFeedbackIsPerformedOnTheWebView() {
        harness.start().post("1", "triggerHapticFeedback", JSONObject().put("type", "android_keyboard_tap"))

        // android_keyboard_tap maps to the KEYBOARD_TAP constant.
        assertEquals(HapticFeedbackConstants.KEYBOARD_TAP, shadowOf(MainActivity.webView).lastHapticFeedbackPerformed())
        assertEquals(200, code("1"))
    }

    @Test
    fun playSystemSoundPlaysTheDefaultSoundAndFailsForAnUnknownOne() {
        harness.start()
        // The device has a notification sound and its ring volume up, as a phone has.
        val notification = DataSource.toDataSource(harness.app, Settings.System.DEFAULT_NOTIFICATION_URI)
        // The media info gives this source a duration of 500 ms and no preparation delay, so the
        // shadow player can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(notification, ShadowMediaPlayer.MediaInfo(500, 0))
        harness.app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        val players = mutableListOf<ShadowMediaPlayer>()
        // Collects each player the app creates, so the source it played and its state can be
        // checked.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        harness.post("1", "playSystemSound", JSONObject().put("androidSound", 1001))
        assertEquals(200, code("1"))
        // Sound 1001 plays the default notification sound on exactly one player, which is left
        // started.
        players.single().let { assertEquals(notification, it.dataSource); assertEquals(ShadowMediaPlayer.State.STARTED, it.state) }

        harness.post("2", "playSystemSound", JSONObject().put("androidSound", 7))
        // An unknown sound id fails with a message that starts with "error playing ringtone".
        assertTrue(status("2").startsWith("error playing ringtone"))
    }

    @Test
    fun fileChooserAsksForTheCameraThenReturnsThePickedFile() {
        harness.start()
        // Without the camera permission, opening the chooser first requests it.
        openFileChooser()
        answerPermission(granted = true)

        val chooser = shadowOf(harness.activity).peekNextStartedActivityForResult().intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val picked = Uri.parse("content://media/external/images/7")
        // A picked file comes back as the result's data uri and is passed on to the page's
        // callback.
        harness.deliverResult(Activity.RESULT_OK, Intent().setData(picked))

        assertEquals(listOf(picked), chosen!!.toList())
    }

    @Test
    fun fileChooserReturnsTheCapturedPhotoAnEmptyCancelOrNullOnDenial() {
        harness.start()
        // With a camera app installed and the permission already granted, the chooser opens at
        // once and offers a capture intent as an extra choice.
        install("com.example.camera", IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE))
        shadowOf(harness.app).grantPermissions(Manifest.permission.CAMERA)
        openFileChooser()
        val chooser = shadowOf(harness.activity).peekNextStartedActivityForResult().intent
        @Suppress("DEPRECATION")
        val capture = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The photo is written to a uri from the app's own provider, and an OK result without data
        // returns that uri.
        assertEquals("com.obsanix.carbmanager.provider", output.authority)
        harness.deliverResult(Activity.RESULT_OK, Intent())
        assertEquals(listOf(output), chosen!!.toList())

        openFileChooser()
        // Cancelling answers the callback with an empty array rather than null.
        harness.deliverResult(Activity.RESULT_CANCELED)
        assertEquals(0, chosen!!.size)

        shadowOf(harness.app).denyPermissions(Manifest.permission.CAMERA)
        // Reset so that the assertion below shows this chooser was answered.
        answered = false
        openFileChooser()
        // Denying the camera permission answers the callback at once with null.
        answerPermission(granted = false)
        assertTrue(answered)
        assertNull(chosen)
    }

    @Test
    fun newWindowsGoToTheBrowserDialerOrMailApp() {
        harness.start()
        val webView = MainActivity.webView!!
        val client = shadowOf(webView).webChromeClient
        fun open(type: Int, extra: String): Boolean {
            // Sets what the user tapped, then asks the chrome client for a new window.
            shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(type, extra))
            return client.onCreateWindow(webView, false, true, Message.obtain())
        }

        // Links, phone numbers and mail addresses open outside the app and the window is refused
        // (false); an image opens no activity and the call returns true.
        assertFalse(open(HitTestResult.SRC_ANCHOR_TYPE, "https://partner.example/offer"))
        assertEquals("https://partner.example/offer", started().dataString)
        assertFalse(open(HitTestResult.PHONE_TYPE, "5551234"))
        started().let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:5551234", it.dataString) }
        assertFalse(open(HitTestResult.EMAIL_TYPE, "help@nutritracker.example"))
        started().let { assertEquals(Intent.ACTION_SENDTO, it.action); assertEquals("mailto:help@nutritracker.example", it.dataString) }
        assertTrue(open(HitTestResult.IMAGE_TYPE, "https://img.example/a.png"))
        assertNull(shadowOf(harness.app).nextStartedActivity)
    }
}
