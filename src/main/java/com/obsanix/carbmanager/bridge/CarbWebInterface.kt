/*
 * Receives calls from JavaScript in the WebView and turns them into app actions. authReady parses
 * an id token and posts an auth-ready event through the UI thread poster. postMessage parses a
 * JSON message string and splits it by its action: "messageResponse" replies from the web are
 * parsed and logged, while every other action is wrapped in a WebMessage and routed to the
 * matching BridgeInManager handler. Unknown actions go to onUnsupportedAction. Parse errors in
 * either entry point are caught and logged, so no exception reaches the JavaScript caller.
 */
package com.obsanix.carbmanager.bridge

import android.webkit.JavascriptInterface
import com.obsanix.carbmanager.app.CMApp
import com.obsanix.carbmanager.bridge.data.V6AuthReadyData
import com.obsanix.carbmanager.bridge.messages.WebMessage
import com.obsanix.carbmanager.bridge.messages.WebResponseMessage
import com.obsanix.carbmanager.utils.Logger
import com.obsanix.carbmanager.utils.events.EventType
import org.json.JSONObject

class CarbWebInterface(private val bridgeInManager: BridgeInManager) {
    
    companion object {
        private const val TAG = "CarbWebInterface"
        /**
         * This action value marks a message as a reply from the web to an earlier app message, not
         * a new request.
         */
        private const val ACTION_MESSAGE_RESPONSE = "messageResponse"
    }
    
    init {
        Logger.d(TAG, "new CarbWebInterface()")
    }

    /**
     * Builds the event data from a JSON string such as {"idToken":"abc"}. isSuccess is set to true
     * only after idToken is read, so invalid JSON or a missing idToken leaves the data without a
     * token and without isSuccess set, yet the event is still sent.
     */
    @JavascriptInterface
    fun authReady(data: String) {
        Logger.d(TAG, "authReady")
        val authReadyData = V6AuthReadyData()
        try {
            val jsonData = JSONObject(data)
            authReadyData.idToken = jsonData.getString("idToken")
            authReadyData.isSuccess = true
        } catch (e: Exception) {
            Logger.d(TAG, "authReady - error processing data", e)
        }

        // JavascriptInterface methods run on a WebView background thread, so the notification is
        // handed to the UI thread poster before listeners see it.
        CMApp.getUiThreadPoster().post {
            CMApp.getNotifierManager().notifyEvent(EventType.CM6AuthReady, authReadyData)
        }
    }

    /**
     * Receives all messages posted from web.
     * Parses them and delegates handling
     *
     * @param message json string of the message
     */
    @JavascriptInterface
    fun postMessage(message: String) {
        Logger.d(TAG, "postMessage - message: $message")
        try {
            val jsonObject = JSONObject(message)
            // getString throws when "action" is missing; the catch below handles it, and the
            // message is dropped with no reply.
            if (ACTION_MESSAGE_RESPONSE == jsonObject.getString("action")) {
                onMessageResponseReceived(jsonObject)
            } else {
                onMessageReceived(jsonObject)
            }
        } catch (e: Exception) {
            Logger.d(TAG, "postMessage - error processing message", e)
        }
    }

    /**
     * Dispatches a web message to its handler by action
     */
    private fun onMessageReceived(jsonObject: JSONObject) {
        // Both id and action are required here. A missing one throws back up to postMessage, where
        // it is only logged, so onUnsupportedAction is not called.
        val webMessage = WebMessage(jsonObject.getString("id"), jsonObject.getString("action"))

        // data is optional, but when present it must be a JSON object, or getJSONObject throws and
        // the whole message is dropped.
        if (jsonObject.has("data")) {
            webMessage.data = jsonObject.getJSONObject("data")
        }
        Logger.d(TAG, "onMessageReceived - message: $webMessage")
        val action = webMessage.action
        if (action != null) {
            // Each matching branch hands the message to one BridgeInManager method and returns, so
            // exactly one handler runs. Matching is exact and case-sensitive, and an action not
            // listed, for example "foo", falls through to the unsupported-action call at the end.
            when (action) {
                // PWA app loading the main content (ready to interact with)
                "appLoaded" -> {
                    bridgeInManager.onAppLoaded(webMessage)
                    return
                }
                "webReady" -> {
                    bridgeInManager.onWebReady(webMessage)
                    return
                }
                "restorePurchases" -> {
                    bridgeInManager.restorePurchases(webMessage)
                    return
                }
                "shareFood" -> {
                    bridgeInManager.shareFood(webMessage)
                    return
                }
                "signInWithApple" -> {
                    bridgeInManager.signInWithApple(webMessage)
                    return
                }
                "logout" -> {
                    bridgeInManager.logout(webMessage)
                    return
                }
                "subscribe" -> {
                    bridgeInManager.subscribe(webMessage)
                    return
                }
                "pageEvent" -> {
                    bridgeInManager.pageEvent(webMessage)
                    return
                }
                "identifyUser" -> {
                    bridgeInManager.onIdentifyUser(webMessage)
                    return
                }
                "openHelpCenter" -> {
                    bridgeInManager.openHelpCenter(webMessage)
                    return
                }
                "openSupport" -> {
                    bridgeInManager.openSupport(webMessage)
                    return
                }
                "logEvent" -> {
                    bridgeInManager.logEvent(webMessage)
                    return
                }

                "updateSubscriptionPlan" -> {
                    bridgeInManager.updateSubscriptionPlan(webMessage)
                    return
                }

                "rateApp" -> {
                    bridgeInManager.rateApp(webMessage)
                    return
                }
                "openDocument" -> {
                    bridgeInManager.openDocument(webMessage)
                    return
                }
                "authGoogle" -> {
                    bridgeInManager.authGoogle(webMessage)
                    return
                }
                "clearCache" -> {
                    bridgeInManager.onClearCacheMessage(webMessage)
                    return
                }
                "signInWithGoogle" -> {
                    bridgeInManager.signInWithGoogle(webMessage)
                    return
                }

                "authFitbit" -> {
                    bridgeInManager.authFitbit(webMessage)
                    return
                }
                "authGarmin" -> {
                    bridgeInManager.authGarmin(webMessage)
                    return
                }
                "hasGHCPermissions" -> {
                    // hasGHCPermissions is only the check; the request, revoke and pull actions
                    // for the same permissions come further down in the Health connect group.
                    bridgeInManager.onCheckHasGHCPermissions(webMessage)
                    return
                }
                "voiceLog" -> {
                    bridgeInManager.voiceLog(webMessage)
                    return
                }
                "addReminder" -> {
                    bridgeInManager.addReminder(webMessage)
                    return
                }
                "cancelReminder" -> {
                    bridgeInManager.cancelReminder(webMessage)
                    return
                }
                "triggerHapticFeedback" -> {
                    bridgeInManager.triggerHapticFeedback(webMessage)
                    return
                }
                "displayLoadingScreen" -> {
                    bridgeInManager.displayLoadingScreen(webMessage)
                    return
                }
                "openURL" -> {
                    bridgeInManager.openURL(webMessage)
                    return
                }
                "syncSamsungHealth" -> {
                    bridgeInManager.syncSamsungHealth(webMessage)
                    return
                }
                "showSamsungHealthPermissions" -> {
                    bridgeInManager.showSamsungHealthPermissions(webMessage)
                    return
                }
                "playSystemSound" -> {
                    bridgeInManager.playSystemSound(webMessage)
                    return
                }
                "openGHCAppOnGooglePlayStore" -> {
                    bridgeInManager.openGHCAppOnGooglePlayStore(webMessage)
                    return
                }

                // Health connect
                "requestGHCPermissions" -> {
                    bridgeInManager.onRequestGHCPermission(webMessage)
                    return
                }
                "revokeGHCPermissions" -> {
                    bridgeInManager.onRevokeGHCPermission(webMessage)
                    return
                }
                "ghcPullData" -> {
                    bridgeInManager.onGHCPullData(webMessage)
                    return
                }
                "scanOrSnapFood" -> {
                    bridgeInManager.scanOrSnapFood(webMessage)
                    return
                }
                "authKetoMojo" -> {
                    bridgeInManager.authKetoMojo(webMessage)
                    return
                }

                // Inbox
                "cleverTapInitializeAppInbox" -> {
                    bridgeInManager.initializeAppInbox(webMessage)
                    return
                }

                "cleverTapGetAllInboxMessages" -> {
                    bridgeInManager.getAllInboxMessages(webMessage)
                    return
                }

                "cleverTapGetInboxMessageCount" -> {
                    bridgeInManager.getInboxMessageCount(webMessage)
                    return
                }

                "cleverTapGetUnreadInboxMessageCount" -> {
                    bridgeInManager.getUnreadInboxMessageCount(webMessage)
                    return
                }

                "cleverTapMarkReadInboxMessageById" -> {
                    bridgeInManager.markReadInboxMessageById(webMessage)
                    return
                }

                "cleverTapDeleteInboxMessageById" -> {
                    bridgeInManager.deleteInboxMessageById(webMessage)
                    return
                }

                "cleverTapHandleInboxMessageClick" -> {
                    bridgeInManager.handleInboxMessageClick(webMessage)
                    return
                }

                "cleverTapHandleInboxMessageView" -> {
                    bridgeInManager.handleInboxMessageView(webMessage)
                    return
                }

                "requestNotificationPermission" -> {
                    bridgeInManager.onRequestNotificationPermission(webMessage);
                    return
                }
                "getNotificationStatus" -> {
                    bridgeInManager.onGetNotificationStatus(webMessage);
                    return
                }
                "openNotificationSettings" -> {
                    bridgeInManager.onOpenNotificationSettings(webMessage);
                    return
                }
                "deepLinkReady" -> {
                    bridgeInManager.onDeepLinkReady(webMessage);
                    return
                }

                "getAnalyticsDeviceId" -> {
                    bridgeInManager.onGetAnalyticsDeviceId(webMessage);
                    return
                }
            }
        }
        // Reached for any action that no branch above matched; the handler gets the full
        // WebMessage, id included.
        bridgeInManager.onUnsupportedAction(webMessage)
    }

    /**
     * Parses a reply from the web into a WebResponseMessage and only logs it; nothing in this
     * class passes it on. The reply must carry an id and a status object with an int code and a
     * string message, or the getter throws and postMessage logs the error.
     */
    private fun onMessageResponseReceived(jsonObject: JSONObject) {
        val message = WebResponseMessage(jsonObject.getString("id"))
        val statusObj = jsonObject.getJSONObject("status")
        message.status.code = statusObj.getInt("code")
        message.status.message = statusObj.getString("message")

        // Reply data is optional and, like request data, must be a JSON object when present.
        if (jsonObject.has("data")) {
            message.data = jsonObject.getJSONObject("data")
        }
        Logger.d(TAG, "onMessageResponseReceived - message: $message")
    }
}
