/*
 * Sends a web-page request for Garmin authorization to a Custom Tab and answers that request when
 * the app is reopened by the Garmin callback link. authGarmin stores the pending WebMessage and
 * opens Garmin's confirm page with the token taken from the message. The callback arrives through
 * the notifier as a DeepLinkReceived event, which onEventReceived routes to onDeepLinkReceived.
 * That method answers the stored message through jsExecutor, with either the oauth_verifier or an
 * error, and then clears it. setup must run first, so that both the activity and the observer
 * exist.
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

class GarminManager : BaseManager() {

    /* VARS */
    private var activity: Activity? = null
    /**
     * Non-null only between authGarmin and the first matching callback or onDestroy. A second
     * authGarmin call replaces it, so only the latest request is answered.
     */
    private var currentMessage: WebMessage? = null

    /* LC */
    override fun onDestroy() {
        super.onDestroy()
        // With both fields cleared, a late deep link stops at the null check in
        // onDeepLinkReceived.
        activity = null
        currentMessage = null
    }

    /* PUBLIC METHODS */
    fun setup(activity: Activity?) {
        this.activity = activity

        // Register the observers
        CMApp.getNotifierManager().registerObserver(EventType.DeepLinkReceived, this)
    }

    override fun onEventReceived(eventType: EventType, data: Any?) {
        super.onEventReceived(eventType, data)

        if (eventType === EventType.DeepLinkReceived) {
            // The cast needs the event data to be a non-null Intent; anything else throws before
            // the handler runs.
            onDeepLinkReceived(data as Intent)
        }
    }

    fun authGarmin(message: WebMessage) {
        Logger.d(logTag, "authGarmin - message: $message")
        this.currentMessage = message

        val urlString = "https://connect.garmin.com/oauthConfirm" +
                "?oauth_token=" + Uri.encode(message.getDataString("token")) +
                "&oauth_callback=carbmanager%3A%2F%2Fgarminauth"

        Logger.d(logTag, "authGarmin - opening url: $urlString")

        val customTabsBuilder = CustomTabsIntent.Builder()
        val customTabsIntent = customTabsBuilder.build()
        // FLAG_ACTIVITY_NO_HISTORY keeps the tab out of the back stack once the callback brings
        // the app forward.
        customTabsIntent.intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
        // Throws if setup was never given a non-null activity.
        customTabsIntent.launchUrl(activity!!, Uri.parse(urlString))
    }

    private fun onDeepLinkReceived(intent: Intent?) {
        if (currentMessage == null) {
            return
        }

        Logger.d(logTag, "onDeepLinkReceived - intent: ${if (intent != null) intent.data else "intent is null"}")
        if (!(intent != null && Intent.ACTION_VIEW == intent.action)) {
            return
        }

        val data = intent.data
        if (data == null || !data.toString().startsWith("carbmanager") ||
            !data.toString().contains("garminauth")
        ) {
            return
        }

        Logger.d(logTag, "onDeepLinkReceived - garmin callback detected: $data")

        // getQueryParameter returns null when the parameter is absent, which sends control to the
        // error branch below.
        val verifier = data.getQueryParameter("oauth_verifier")

        if (verifier != null) {
            jsExecutor.onMessageCompleted(
                currentMessage,
                DataUtils.newDataWithValue(
                    "oauthVerifier", verifier
                )
            )
        } else {
            jsExecutor.onMessageCompleted(
                currentMessage, false,
                "An error happened and the oauth verifier was not received"
            )
        }
        // Answered once; a later callback finds no pending request.
        currentMessage = null
    }

    /* ACCESSORS */
    var jsExecutor = CarbWebJSExecutor.instance

    /* SINGLETON */
    companion object {

        private var instance: GarminManager? = null

        fun getInstance(): GarminManager? {
            if (instance == null) {
                instance = GarminManager()
            }

            return instance
        }
    }
}
