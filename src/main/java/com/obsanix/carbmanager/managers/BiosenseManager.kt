/*
 * Runs an OAuth authorization-code sign-in for Biosense in a Custom Tab and hands the resulting
 * code back to the web side. authBiosense stores the requesting message and opens the authorize
 * URL. setup subscribes to the notifier's DeepLinkReceived event, so the redirect back into the
 * app arrives in onEventReceived. If the link matches, the code is sent to the stored message and
 * the pending state is cleared. Only one sign-in can be pending, since a newer call replaces the
 * stored message. setup must run with an activity before authBiosense launches the tab.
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

class BiosenseManager: BaseManager() {

    private var activity: Activity? = null
    /**
     * Holds the message awaiting the redirect; null means no sign-in is waiting.
     */
    private var currentMessage: WebMessage? = null
    var jsExecutor: CarbWebJSExecutor = CarbWebJSExecutor.instance

    fun setup(activity: Activity?) {
        this.activity = activity
        CMApp.getNotifierManager().registerObserver(EventType.DeepLinkReceived, this)
    }

    override fun onEventReceived(eventType: EventType, data: Any?) {
        super.onEventReceived(eventType, data)
        // The cast assumes the DeepLinkReceived event always carries an Intent.
        if (eventType == EventType.DeepLinkReceived) { onDeepLinkReceived(data as Intent) }
    }

    fun authBiosense(message: WebMessage) {
        Logger.d(logTag, "authBiosense - message: $message")
        currentMessage = message
        val authBiosenseURL = "https://readouthealth.auth.us-east-2.amazoncognito.com/oauth2/authorize?response_type=code&client_id=" +
            Uri.encode(message.getDataString("clientId")) + "&redirect_uri=" +
            Uri.encode(message.getDataString("redirectUri")) + "&scope=" +
            Uri.encode(message.getDataString("scope"))
        Logger.d(logTag, "authBiosense - opening url: $authBiosenseURL")
        CustomTabsIntent.Builder().build().apply {
            // With NO_HISTORY, the tab leaves the back stack once the user navigates away from it.
            intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
            launchUrl(activity!!, Uri.parse(authBiosenseURL))
        }
    }

    private fun onDeepLinkReceived(intent: Intent?) {
        // Deep links that arrive with no pending message are ignored entirely.
        currentMessage?.also { message ->
            Logger.d(logTag, "onDeepLinkReceived - intent: ${if (intent != null) intent.data else "intent is null"}")
            if (intent?.action != Intent.ACTION_VIEW) return
            val uri = intent.data ?: return

            // Links that don't match this pattern leave the message pending for a later callback.
            if (uri.toString().startsWith("carbmanager") && uri.toString().contains("biosenseauth")) {
                Logger.d(logTag, "onDeepLinkReceived - biosense callback detected: $uri")
                val code = uri.getQueryParameter("code")
                if (code != null) {
                    // Keeps only the text before the first '#', e.g. "abc#xyz" becomes "abc",
                    // while a code without '#' is unchanged.
                    val cleanCode = code.split("#").first()
                    jsExecutor.onMessageCompleted(message, DataUtils.newDataWithValue("code", cleanCode))
                } else {
                    // The web side receives a failure result with this text, so a redirect without
                    // a code still ends the request.
                    jsExecutor.onMessageCompleted(message, false, "An error happened and the code was not received")
                }
                // Answered once; a later callback finds no pending request.
                currentMessage = null
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        activity = null
        currentMessage = null
    }

    companion object {
        /**
         * The getter creates the manager on first read, so every later read returns the same
         * object.
         */
        val instance: BiosenseManager?
            get() {
                if (_instance == null) _instance = BiosenseManager()
                return _instance
            }
        private var _instance: BiosenseManager? = null
    }

}
