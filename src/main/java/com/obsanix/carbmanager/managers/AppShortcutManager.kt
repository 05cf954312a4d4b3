/*
 * Delivers a launcher-shortcut action to the web app once two events have arrived, in either
 * order: DeepLinkReady, and ShortcutReceived carrying an intent with extras. Each event stores its
 * part and calls processShortcutIfReady, which posts an open-food or open-weight message through
 * jsExecutor when everything is present. setup must run first to store the activity and register
 * for both events, and onDestroy clears the stored state.
 */
package com.obsanix.carbmanager.managers

import android.content.Intent
import com.obsanix.carbmanager.activities.MainActivity
import com.obsanix.carbmanager.app.CMApp
import com.obsanix.carbmanager.bridge.CarbWebJSExecutor
import com.obsanix.carbmanager.bridge.messages.OpenLogFoodAppMessage
import com.obsanix.carbmanager.bridge.messages.OpenLogWeightAppMessage
import com.obsanix.carbmanager.utils.Logger
import com.obsanix.carbmanager.utils.events.EventType

class AppShortcutManager: BaseManager() {

    private var activity: MainActivity? = null
    private var isDeepLinkReady = false
    private var shortcutIntent: Intent? = null
    var jsExecutor: CarbWebJSExecutor = CarbWebJSExecutor.instance


    companion object {
        private var instance: AppShortcutManager? = null

        const val EXTRA_INTENT_TYPE = "intentType"
        const val EXTRA_INTENT_TYPE_VALUE = "app_shortcut"
        private const val EXTRA_SEARCH_FOOD = "searchFood"
        private const val EXTRA_LOG_WEIGHT = "logWeight"
        private const val EXTRA_SCAN_BARCODE = "scanBarcode"

        fun getInstance(): AppShortcutManager {
            if (instance == null) {
                instance = AppShortcutManager()
            }

            return instance!!
        }
    }

    fun setup(activity: MainActivity) {
        this.activity = activity
        CMApp.notifierManager.registerObserver(EventType.DeepLinkReady, this)
        CMApp.notifierManager.registerObserver(EventType.ShortcutReceived, this)
    }

    override fun onEventReceived(eventType: EventType, data: Any?) {
        super.onEventReceived(eventType, data)

        when (eventType) {
            EventType.DeepLinkReady -> onDeepLinkReady()
            // The cast requires ShortcutReceived data to be an Intent; null or any other type
            // throws here.
            EventType.ShortcutReceived -> onShortcutIntentReceived(data as Intent)
            else -> {}
        }
    }

    private fun onDeepLinkReady() {
        Logger.d(logTag, "onDeepLinkReady")
        isDeepLinkReady = true

        processShortcutIfReady()
    }

    private fun onShortcutIntentReceived(intent: Intent?) {
        if (intent != null && intent.extras != null) {
            // Only intents with extras are kept, since the action is chosen from them; a newer
            // intent replaces an older unprocessed one.
            shortcutIntent = intent
            processShortcutIfReady()
        }
    }

    private fun processShortcutIfReady() {
        // All three conditions must hold, so whichever event arrives last triggers the post.
        if (!isDeepLinkReady || shortcutIntent == null || activity == null) return

        // Extras are checked in order, so an intent with both searchFood and scanBarcode opens
        // search suggestions; an intent with none of the three posts nothing.
        when {
            shortcutIntent!!.hasExtra(EXTRA_SEARCH_FOOD) ->
                jsExecutor.postMessage(OpenLogFoodAppMessage.newMessage(null, "openSearchSuggestions"))

            shortcutIntent!!.hasExtra(EXTRA_LOG_WEIGHT) ->
                jsExecutor.postMessage(OpenLogWeightAppMessage.newMessage())

            shortcutIntent!!.hasExtra(EXTRA_SCAN_BARCODE) ->
                jsExecutor.postMessage(OpenLogFoodAppMessage.newMessage(null, "scan"))
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Resetting these makes a later setup wait again for DeepLinkReady before acting on a
        // shortcut.
        activity = null
        shortcutIntent = null
        isDeepLinkReady = false
    }
}
