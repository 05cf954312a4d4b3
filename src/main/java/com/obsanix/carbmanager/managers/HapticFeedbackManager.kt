/*
 * Plays a haptic effect on the main WebView when the web side asks for one, then completes that
 * request. triggerHapticFeedback maps the message's type string to one of three
 * HapticFeedbackConstants values. An unknown or missing type plays nothing but still completes the
 * message. setup only logs.
 */
package com.obsanix.carbmanager.managers

import android.view.HapticFeedbackConstants
import com.obsanix.carbmanager.activities.MainActivity
import com.obsanix.carbmanager.bridge.CarbWebJSExecutor
import com.obsanix.carbmanager.bridge.messages.WebMessage
import com.obsanix.carbmanager.utils.Logger

class HapticFeedbackManager : BaseManager() {

    /* PUBLIC METHODS */
    fun setup() {
        Logger.d(logTag, "setup")
    }

    fun triggerHapticFeedback(message: WebMessage) {
        Logger.d(logTag, "triggerHapticFeedback - message: $message")

        val type = message.getDataString("type")
        when (type) {
            // Throws if MainActivity has no webView yet, in which case the message is never
            // completed.
            TYPE_KEYBOARD_TAP -> MainActivity.webView!!
                .performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            TYPE_LONG_PRESS -> MainActivity.webView!!
                .performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            TYPE_VIRTUAL_KEY -> MainActivity.webView!!
                .performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        }

        // Reached after any of the branches, or none of them, so every request that does not throw
        // gets an answer.
        jsExecutor.onMessageCompleted(message)
    }

    /* ACCESSORS */
    var jsExecutor = CarbWebJSExecutor.instance

    /* SINGLETON */
    companion object {

        private var instance: HapticFeedbackManager? = null

        fun getInstance(): HapticFeedbackManager? {
            if (instance == null) {
                instance = HapticFeedbackManager()
            }

            return instance
        }

        /**
         * These are the exact strings the web side must send; for example, "android_long_press"
         * plays LONG_PRESS.
         */
        private const val TYPE_KEYBOARD_TAP = "android_keyboard_tap"
        private const val TYPE_LONG_PRESS = "android_long_press"
        private const val TYPE_VIRTUAL_KEY = "android_virtual_key"
    }

}
