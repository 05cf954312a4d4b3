/*
 * Runs an OAuth authorization-code sign-in with a PKCE challenge in a Custom Tab and answers the
 * waiting web message when the redirect comes back as a deep link. setup must run first: it stores
 * the activity the tab is launched from and subscribes to DeepLinkReceived events. authKetoMojo
 * records the web message as pending and opens the authorize URL. When a matching callback link
 * arrives, the code and region are sent back through the JS executor, or a failure is sent if
 * either is missing, and the pending message is cleared. onDestroy drops the activity and any
 * pending message.
 */
package com.obsanix.carbmanager.managers

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import com.obsanix.carbmanager.app.CMApp
import com.obsanix.carbmanager.bridge.CarbWebJSExecutor
import com.obsanix.carbmanager.bridge.messages.WebMessage
import com.obsanix.carbmanager.utils.Logger
import com.obsanix.carbmanager.utils.events.EventType
import org.json.JSONObject

class KetoMojoManager private constructor() : BaseManager() {

    companion object {

        private var instance: KetoMojoManager? = null

        /**
         * Creates the single instance on the first call; later calls return that same object.
         */
        fun getInstance(): KetoMojoManager {
            if (instance == null) {
                instance =
                    KetoMojoManager()
            }
            return instance!!
        }
    }

    private var activity: Activity? = null
    /**
     * The web message awaiting the redirect; null means no sign-in is pending.
     */
    private var currentMessage: WebMessage? = null
    var jsExecutor = CarbWebJSExecutor.instance

    fun setup(activity: Activity?) {
        this.activity = activity
        CMApp.getNotifierManager().registerObserver(EventType.DeepLinkReceived, this)
    }

    override fun onEventReceived(eventType: EventType, data: Any?) {
        super.onEventReceived(eventType, data)
        if (eventType === EventType.DeepLinkReceived) {
            // The event data must be an Intent; anything else throws ClassCastException here.
            onDeepLinkReceived(data as Intent)
        }
    }

    fun authKetoMojo(message: WebMessage) {

        Logger.d(logTag, "authKetoMojo - message: $message")
        currentMessage = message
        // Every value from the web message goes through Uri.encode, so spaces or ampersands cannot
        // split the query; the app passes on the challenge it was given and does not compute it.
        val url =
            "https://auth.us.mymojohealth.com/oauth/authorize?" +
                    "response_type=code" +
                    "&code_challenge_method=S256" +
                    "&client_id=" + Uri.encode(message.getDataString("clientId")) +
                    "&redirect_uri=" + Uri.encode(message.getDataString("redirectUri")) +
                    "&scope=" + Uri.encode(message.getDataString("scope")) +
                    "&code_challenge=" + Uri.encode(message.getDataString("codeChallenge")) +
                    "&region=1"

        Logger.d(logTag, "authKetoMojo - opening url: $url")

        val customTabsIntent = CustomTabsIntent.Builder().build()
        // NO_HISTORY keeps the tab off the back stack once the user leaves it for the redirect.
        customTabsIntent.intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
        // Requires setup to have stored an activity, otherwise this throws.
        customTabsIntent.launchUrl(activity!!, Uri.parse(url))
    }

    private fun onDeepLinkReceived(intent: Intent?) {

        // Deep links arriving with no sign-in pending are ignored.
        if (currentMessage == null) {
            return
        }
        // The callback query holds the authorization code, so it is left out of the log
        Logger.d(
            logTag,
            "onDeepLinkReceived - intent: ${if (intent != null) intent.data?.buildUpon()?.clearQuery()?.build() else "intent is null"}"
        )

        if (intent != null) {

            val action = intent.action
            if (Intent.ACTION_VIEW == action) {

                val uri: Uri? = intent.data

                // Only links whose text starts with "carbmanager" and contains "ketomojoauth"
                // count as the callback; other links leave the sign-in pending.
                if (uri != null &&
                    uri.toString().startsWith("carbmanager")
                    && uri.toString().contains("ketomojoauth")
                ) {
                    Logger.d(logTag, "onDeepLinkReceived - KetoMojo callback detected: ${uri.buildUpon().clearQuery().build()}")
                    val code = uri.getQueryParameter("code")
                    val region = uri.getQueryParameter("region")
                    if (code != null && region != null) {
                        // Anything from a "#" onward is dropped, e.g. "abc123#_" gives "abc123".
                        val mojoCode = code.split("#").first()
                        val mojoRegion = region.split("#").first()

                        val data = JSONObject().apply {
                            put("code", mojoCode)
                            put("region", mojoRegion)
                        }
                        jsExecutor.onMessageCompleted(currentMessage, data)
                    } else {
                        // A callback missing either code or region still ends the sign-in, with a
                        // failure result.
                        jsExecutor.onMessageCompleted(
                            currentMessage,
                            false,
                            "An error happened and the code was not received"
                        )
                    }
                    // Answered once; a later callback finds no pending sign-in.
                    currentMessage = null
                    return
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        activity = null
        currentMessage = null
    }
}
