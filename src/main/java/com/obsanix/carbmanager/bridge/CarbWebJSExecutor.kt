/*
 * Builds native-to-web messages and sends them by filling placeholders in bundled raw scripts and
 * running them through JSExecutor. Replies to web requests go through the onMessageCompleted
 * overloads. These turn a WebMessage id, a success flag, a status text and optional data into an
 * AppResponseMessage sent via post_message. Other calls push app messages or subscription notices,
 * or read the id token.
 */
package com.obsanix.carbmanager.bridge

import android.webkit.ValueCallback
import com.obsanix.carbmanager.R
import com.obsanix.carbmanager.bridge.messages.AppMessage
import com.obsanix.carbmanager.bridge.messages.AppResponseMessage
import com.obsanix.carbmanager.bridge.messages.WebMessage
import org.json.JSONObject

/**
 * Class responsible for calling JS from Java in Web Content
 */
class CarbWebJSExecutor : JSExecutor() {

    companion object {
        private var _instance: CarbWebJSExecutor? = null
        private const val TAG = "CarbWebJSExecutor"

        @JvmStatic
        var instance: CarbWebJSExecutor
            get() {
                // Created on the first read and reused after that; the setter is private, so all
                // callers share one executor.
                if (null == _instance) {
                    _instance = CarbWebJSExecutor()
                }
                return _instance!!
            }
            private set(value) {
                _instance = value
            }
    }



    fun onMessageCompleted(message: WebMessage?, data: JSONObject?) {
        onMessageCompleted(message, true, data)
    }

    /**
     * The shorter overloads both end in the four-argument version; for example,
     * onMessageCompleted(m, data) sends code 200 with "Message processed successfully".
     */
    fun onMessageCompleted(message: WebMessage?, wasSuccessful: Boolean, data: JSONObject?) {
        onMessageCompleted(message, wasSuccessful, if (wasSuccessful) "Message processed successfully" else "Error processing message", data)
    }

    @JvmOverloads
    fun onMessageCompleted(message: WebMessage?,
                           wasSuccessful: Boolean = true,
                           messageStatus: String? = if (wasSuccessful) "Message processed successfully" else "Error processing message",
                           data: JSONObject? = null) {

        synchronized(this) {
            // A null message is ignored, so nothing is sent to the web.
            if (null != message) {
                val appResponseMessage = AppResponseMessage(message.id)
                appResponseMessage.status.code = if (wasSuccessful) Status.CODE_SUCCESS else Status.CODE_FAILURE
                appResponseMessage.status.message = messageStatus
                appResponseMessage.data = data
                executeJS(R.raw.post_message, "message", appResponseMessage.toJson().toString())
            }
        }
    }

    fun postMessage(message: AppMessage) {
        executeJS(R.raw.post_message, "message", message.toJson().toString())
    }

    fun notifySubscriptionEnds(subscriptionEnds: String?) {
        // Blank values are skipped: trim removes every char at or below a space, so " \n" sends
        // nothing.
        if (subscriptionEnds != null && subscriptionEnds.trim { it <= ' ' }.isNotEmpty())
                executeJS(R.raw.notify_subscription_ends, "subscriptionEnds", subscriptionEnds)
    }

    fun notifySubscriptionEnded() {
        executeJS(R.raw.notify_subscription_ended)
    }

    fun getCM6IdToken(resultCallback: ValueCallback<String>?) {
        executeJSWithCallback(R.raw.get_cm6_id_token, resultCallback)
    }
}
