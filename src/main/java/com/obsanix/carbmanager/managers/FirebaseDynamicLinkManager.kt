/*
 * Turns incoming app-link intents into web-app navigation messages and shares food links.
 * DeepLinkReceived events carry an Intent, which Firebase Dynamic Links resolves asynchronously
 * into the `deepLink` string. The DeepLinkReady event sets `isDeepLinkReady`.
 * `processDeepLinkIfReady` runs after both paths and posts only once both the flag and a link are
 * present, so either event may come first. `setup` must supply the activity before intents can be
 * resolved, and `onDestroy` clears all of this state.
 */
package com.obsanix.carbmanager.managers

import android.content.Intent
import android.util.Log
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.obsanix.carbmanager.activities.MainActivity
import com.obsanix.carbmanager.app.CMApp
import com.obsanix.carbmanager.bridge.CarbWebJSExecutor
import com.obsanix.carbmanager.bridge.data.DataUtils
import com.obsanix.carbmanager.bridge.messages.LinkActionAppMessage
import com.obsanix.carbmanager.bridge.messages.OpenArticleAppMessage
import com.obsanix.carbmanager.bridge.messages.OpenFoodAppMessage
import com.obsanix.carbmanager.bridge.messages.WebMessage
import com.obsanix.carbmanager.utils.Logger
import com.obsanix.carbmanager.utils.Utils
import com.obsanix.carbmanager.utils.events.EventType

class FirebaseDynamicLinkManager : BaseManager() {

    companion object {

        private var instance: FirebaseDynamicLinkManager? = null

        /**
         * Get the singleton instance
         */
        fun getInstance(): FirebaseDynamicLinkManager {
            if (instance == null) {
                instance = FirebaseDynamicLinkManager()
            }
            return instance!!
        }

    }

    private var activity: MainActivity? = null
    /**
     * Holds the latest resolved link until it is posted. A newer link replaces an older one that
     * has not been posted yet, and the field is cleared after posting.
     */
    private var deepLink: String? = null
    /**
     * Stays true from the first DeepLinkReady until `onDestroy`, so links resolved afterwards are
     * posted as soon as they arrive.
     */
    private var isDeepLinkReady = false
    private var firebaseAnalyticsManager: FirebaseAnalyticsManager? =
        FirebaseAnalyticsManager.getInstance()
    var jsExecutor: CarbWebJSExecutor = CarbWebJSExecutor.instance

    /**
     * Without a non-null activity here, `onDeepLinkReceived` returns early and
     * `processDeepLinkIfReady` posts nothing.
     */
    fun setup(activity: MainActivity?) {
        this.activity = activity
        CMApp.getNotifierManager().registerObserver(EventType.DeepLinkReady, this)
        CMApp.getNotifierManager().registerObserver(EventType.DeepLinkReceived, this)
    }

    override fun onEventReceived(eventType: EventType, data: Any?) {
        super.onEventReceived(eventType, data)

        when (eventType) {
            EventType.DeepLinkReady -> {
                onDeepLinkReady()
            }
            EventType.DeepLinkReceived -> {
                // The payload must be an Intent; a null or other payload makes this cast throw.
                onDeepLinkReceived(data as Intent)
            }
            else -> {
            }
        }
    }

    private fun onDeepLinkReady() {
        Logger.d(logTag, "onDeepLinkReady")
        isDeepLinkReady = true
        processDeepLinkIfReady()
    }

    private fun onDeepLinkReceived(intent: Intent?) {
        // Before `setup`, or after `onDestroy`, intents are ignored and nothing is resolved.
        val localActivity = activity ?: return
        Logger.d(
            logTag, "onDeepLinkReceived - intent: " + if (intent != null) intent.data else "intent is null"
        )
        if (intent != null) {
            // Both listeners are bound to the activity, so the Task API drops them when that
            // activity stops.
            FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
                .addOnSuccessListener(localActivity) { pendingDynamicLinkData ->
                    // Get deep link from result (may be null if no link is found)
                    if (pendingDynamicLinkData?.link != null) {
                        // A result without a link leaves any earlier unposted `deepLink` in place.
                        deepLink = pendingDynamicLinkData.link.toString()
                    }
                    Log.d(logTag, "getDynamicLink:onSuccess - deepLink: $deepLink")
                    // If DeepLinkReady has not arrived yet, the link waits here until
                    // `onDeepLinkReady` calls this again.
                    processDeepLinkIfReady()
                }.addOnFailureListener(localActivity) { e ->
                    Log.w(logTag, "getDynamicLink:onFailure", e)
                }
        }
    }

    private fun processDeepLinkIfReady() {
        val localActivity = activity
        if (localActivity == null) {
            Logger.w(logTag, "processDeepLinkIfReady - web app not ready or deep link not present")
            return
        }
        if (isDeepLinkReady && deepLink != null) {
            Log.d(logTag, "processDeepLinkIfReady - processing deep link: $deepLink")
            // To check if it is a link to a recipe or food
            if (deepLink!!.contains("nutritracker://openFood/")
                || deepLink!!.contains("nutritracker.example/recipe/")
                || deepLink!!.contains("nutritracker.example/food/")
            ) {
                jsExecutor.postMessage(OpenFoodAppMessage.newMessageFromUrl(deepLink))
            } else if (deepLink!!.contains("nutritracker.example/connect/articles?dialog=")) {
                val deepLinkParts =
                    deepLink!!.split("nutritracker.example")
                val route = deepLinkParts[deepLinkParts.size - 1]
                jsExecutor.postMessage(OpenArticleAppMessage.newOpenArticleMessage(route))
            } else {
                // A link that lacks the host splits into one piece, so the whole link is sent as
                // the route.
                val deepLinkParts =
                    deepLink!!.split("nutritracker.example")
                val route = deepLinkParts[deepLinkParts.size - 1]
                jsExecutor.postMessage(LinkActionAppMessage.newOpenRouteMessage(route))
            }
            // Clearing the link stops a later DeepLinkReady or a repeated call from posting the
            // same link again.
            deepLink = null
        }
    }

    fun shareFood(message: WebMessage) {
        // Without an activity, the method returns without completing the web message.
        val activity = activity ?: return
        val type = message.getDataString("type")
        val objectId = message.getDataString("objectId")
        // `objectId` goes into the dialog parameter as it is, without URL encoding. `type` is used
        // only for analytics.
        val url = "https://my.nutritracker.example/daily-log?dialog=food-detail:$objectId"
        Utils.shareUrl(activity, url)
        firebaseAnalyticsManager!!.logShare(type, objectId)
        jsExecutor.onMessageCompleted(message, DataUtils.newDataWithValue("sharedUrl", url))
    }

    override fun onDestroy() {
        super.onDestroy()
        activity = null
        deepLink = null
        isDeepLinkReady = false
    }

}
