/*
 * Lets web-bridge messages drive the MainActivity UI, by showing or hiding the splash animation
 * overlay and by clearing the WebView cache. The single instance holds the activity passed to
 * setup and drops it in onDestroy. While no activity is set, both handlers do nothing, and
 * displayLoadingScreen then never completes its message.
 */
package com.obsanix.carbmanager.managers

import android.view.View
import com.obsanix.carbmanager.R
import com.obsanix.carbmanager.activities.MainActivity
import com.obsanix.carbmanager.bridge.CarbWebJSExecutor
import com.obsanix.carbmanager.bridge.messages.WebMessage
import com.obsanix.carbmanager.utils.Logger

class UIManager : BaseManager() {

    companion object {
        private var instance: UIManager? = null
        public fun getInstance(): UIManager {
            if (instance == null) {
                instance = UIManager()
            }

            return instance!!
        }
    }

    private var activity: MainActivity? = null
    var jsExecutor: CarbWebJSExecutor = CarbWebJSExecutor.instance

    fun setup(activity: MainActivity?) {
        this.activity = activity
    }

    fun displayLoadingScreen(message: WebMessage) {
        Logger.d(logTag, "displayLoadingScreen - message: $message")
        activity?.let {
            val splashAnimationLayout = it.findViewById<View>(R.id.splash_animation_layout)

            // A true "display" flag shows the overlay. Any other value hides it with GONE, so it
            // takes no layout space.
            if (message.getDataBoolean("display")) {
                splashAnimationLayout.visibility = View.VISIBLE

            } else {
                splashAnimationLayout.visibility = View.GONE
            }

            jsExecutor.onMessageCompleted(message)
        }
    }

    fun clearCache(message: WebMessage) {
        Logger.d(logTag, "clearCache - message: $message")
        // Completing the message is left to the activity, which receives it directly.
        activity?.clearWebViewCache(message)
    }

    override fun onDestroy() {
        super.onDestroy()
        activity = null
    }
}
