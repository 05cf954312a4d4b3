/*
 * Runs the Fitbit OAuth authorization-code step between the web app and a browser tab.
 * `authFitbit` saves the pending web message and a fresh random state value, then opens the
 * authorize URL in a Custom Tab. The redirect comes back as a DeepLinkReceived intent.
 * `onDeepLinkReceived` filters for the Fitbit callback, checks the state value and completes the
 * saved message with the code or with an error. `setup` must supply the activity before
 * `authFitbit` is called.
 */
package com.obsanix.carbmanager.managers

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import com.obsanix.carbmanager.app.CMApp
import com.obsanix.carbmanager.bridge.CarbWebJSExecutor
import com.obsanix.carbmanager.bridge.data.DataUtils
import com.obsanix.carbmanager.bridge.messages.WebMessage
import com.obsanix.carbmanager.utils.Logger
import com.obsanix.carbmanager.utils.events.EventType
import java.security.SecureRandom

class FitbitManager : BaseManager() {

    companion object {

        private var instance: FitbitManager? = null

        /**
         * Get the singleton instance
         */
        fun getInstance(): FitbitManager {
            if (instance == null) {
                instance = FitbitManager()
            }
            return instance!!
        }

    }

    private var activity: Activity? = null
    var jsExecutor: CarbWebJSExecutor = CarbWebJSExecutor.instance
    /**
     * The web message to complete when the callback arrives. It is replaced by each `authFitbit`
     * call and cleared only by `onDestroy`.
     */
    private var currentMessage: WebMessage? = null
    /**
     * Single-use: it is cleared once a callback matches, so a repeated callback with the same
     * state is ignored.
     */
    private var oauthState: String? = null

    fun setup(activity: Activity?) {
        this.activity = activity
        CMApp.getNotifierManager().registerObserver(EventType.DeepLinkReceived, this)
    }

    override fun onEventReceived(eventType: EventType, data: Any?) {
        super.onEventReceived(eventType, data)

        when (eventType) {
            EventType.DeepLinkReceived -> {
                onDeepLinkReceived(data as Intent)
            }
            else -> {
            }
        }
    }

    /**
     * A new call replaces any pending message and state, so a callback from an earlier request no
     * longer matches.
     */
    fun authFitbit(message: WebMessage) {
        Logger.d(logTag, "authFitbit - message: $message")
        currentMessage = message
        val state = newOAuthState()
        oauthState = state
        // Each query value is URI-encoded before it is appended.
        val url: String = "https://www.fitbit.com/oauth2/authorize" +
            "?response_type=code" +
            "&client_id=" + Uri.encode(message.getDataString("clientId")) +
            "&redirect_uri=" + Uri.encode(message.getDataString("redirectUri")) +
            "&scope=" + Uri.encode(message.getDataString("scope")) +
            "&state=" + Uri.encode(state)

        Logger.d(logTag, "authFitbit - opening url: $url")
        val customTabsIntent = CustomTabsIntent.Builder().build()
        // FLAG_ACTIVITY_NO_HISTORY keeps the tab out of the back stack once the user leaves it.
        customTabsIntent.intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
        // Throws if `setup` has not supplied an activity.
        customTabsIntent.launchUrl(activity!!, Uri.parse(url))
    }

    private fun onDeepLinkReceived(intent: Intent?) {
        // Intents are ignored when no authorization request is pending.
        if (activity == null || currentMessage == null) {
            return
        }
        Logger.d(
            logTag, "onDeepLinkReceived - intent: " + if (intent != null) intent.data else "intent is null"
        )
        if (intent == null || intent.action != Intent.ACTION_VIEW) {
            return
        }

        val uri: Uri? = intent.data
        // Only VIEW URIs that start with "nutritracker" and contain "fitbitauth" count as the
        // Fitbit callback. Everything else is left to other DeepLinkReceived observers.
        if (uri == null) {
            return
        } else if (!uri.toString().startsWith("nutritracker") ||
            !uri.toString().contains("fitbitauth")
        ) {
            return
        }

        Logger.d(logTag, "onDeepLinkReceived - fitbit callback detected: $uri")

        val expectedState = oauthState ?: return
        // Anything after '#' is removed before comparing, so "abc#x" is compared as "abc".
        val receivedState = uri.getQueryParameter("state")?.substringBefore('#')
        if (receivedState != expectedState) {
            Logger.w(logTag, "onDeepLinkReceived - state parameter does not match the pending request")
            return
        }
        oauthState = null

        // The code is trimmed at '#' the same way as the state.
        val code = uri.getQueryParameter("code")
        if (code != null) {
            jsExecutor.onMessageCompleted(
                currentMessage,
                DataUtils.newDataWithValue("code", code.split("#")[0])
            )
        } else {
            // A callback with a matching state but no code completes the message as a failure.
            jsExecutor.onMessageCompleted(
                currentMessage, false, "An error happened and the code was not received"
            )
        }
    }

    /**
     * Returns 32 random bytes as lowercase hex. Each byte becomes two digits, giving 64
     * characters.
     */
    private fun newOAuthState(): String {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        activity = null
        currentMessage = null
        oauthState = null
    }
}
