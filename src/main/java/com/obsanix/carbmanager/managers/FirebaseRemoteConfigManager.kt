/*
 * Loads Firebase Remote Config and passes its values to the auth-transfer manager, a version
 * channel and the web app. `setup` registers defaults and starts fetchAndActivate. On success it
 * hands the secret to AuthTransferManager, publishes the live web app version and starts a
 * real-time update listener. The full config goes to the web app once: `onSendRemoteConfig` is
 * called both after the fetch and on WebReady, and the two flags let only the first call made
 * while the web app is ready do the send.
 */
package com.obsanix.carbmanager.managers

import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.ConfigUpdateListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException
import com.obsanix.carbmanager.activities.MainActivity
import com.obsanix.carbmanager.app.CMApp
import com.obsanix.carbmanager.bridge.CarbWebJSExecutor
import com.obsanix.carbmanager.bridge.messages.UpdateRemoteConfigAppMessage
import com.obsanix.carbmanager.utils.Logger
import com.obsanix.carbmanager.utils.Utils
import com.obsanix.carbmanager.utils.events.EventType
import kotlinx.coroutines.channels.Channel

class FirebaseRemoteConfigManager : BaseManager() {
    companion object {
        private var instance: FirebaseRemoteConfigManager? = null
        private const val LIVE_WEB_APP_VERSION_KEY = "live_web_app_version"

        /**
         * Get the singleton instance
         */
        fun getInstance(): FirebaseRemoteConfigManager {
            if (instance == null) {
                instance = FirebaseRemoteConfigManager()
            }
            return instance!!
        }
    }

    private var webAppIsReady = false
    private val jsExecutor: CarbWebJSExecutor = CarbWebJSExecutor.instance

    /**
     * Set after the single config message is posted. It prevents later WebReady events or fetch
     * completions from posting it again.
     */
    private var remoteConfigSent = false
    private val authTransferManager: AuthTransferManager? = AuthTransferManager.getInstance()

    private val firebaseRemoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

    // Receives the live web app version after Firebase Remote Config is fetched or updated
    val liveWebAppVersionChannel = Channel<String>()

    fun setup(activity: MainActivity) {
        CMApp.getNotifierManager().registerObserver(EventType.WebReady, this)

        // These defaults apply until fetched values are activated. They also cover keys that are
        // missing from the fetched config.
        val defaultMap: MutableMap<String, Any> = HashMap()
        defaultMap[AuthTransferManager.SECRET_KEY] = AuthTransferManager.SECRET_KEY_INVALID
        defaultMap[LIVE_WEB_APP_VERSION_KEY] = ""
        // The defaults task is not awaited; the fetch starts right away.
        firebaseRemoteConfig.setDefaultsAsync(defaultMap)
        firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(activity) { task ->
            if (task.isSuccessful) {
                // For fetchAndActivate, the result is true when newly fetched values were
                // activated.
                val updated = task.result
                Logger.d(logTag, "setup.firebaseRemoteFetched - config params updated: $updated")
                authTransferManager?.setSecretValue(firebaseRemoteConfig.getString(AuthTransferManager.SECRET_KEY))
                updateLiveWebAppVersionChannel()
                // The real-time listener is added only after a successful fetch. If the fetch
                // fails, the version channel is never updated.
                initializeLiveWebAppVersionListener()
                // If WebReady has already arrived, the config is sent here with the fetched
                // values. If WebReady came first, the config was already sent with the values
                // active at that moment, and this call returns without doing anything.
                onSendRemoteConfig()
            } else {
                Logger.w(logTag, "setup.firebaseRemoteFetched - update failed")
            }
        }
    }

    /**
     * This method sets up a listener to the firebaseRemoteConfig object. If the config is
     * updated and the live web app version is among the updated keys, this activates the config
     * and updates the manager's channel
     */
    private fun initializeLiveWebAppVersionListener() {
        firebaseRemoteConfig.addOnConfigUpdateListener(object : ConfigUpdateListener {
            override fun onUpdate(configUpdate: ConfigUpdate) {
                // Updates that do not include the version key are neither activated nor published.
                if (!configUpdate.updatedKeys.contains(LIVE_WEB_APP_VERSION_KEY)) {
                    return
                }
                // addOnCompleteListener also runs when activation fails, so the channel is updated
                // with whatever value is currently active.
                firebaseRemoteConfig.activate().addOnCompleteListener { updateLiveWebAppVersionChannel() }
            }

            override fun onError(error: FirebaseRemoteConfigException) {
                Logger.d(logTag, "Config update error with code: ${error.code}", error)
            }
        })
    }

    private fun updateLiveWebAppVersionChannel() {
        // Strings that fail the semantic version check are published as an empty string.
        val liveWebAppVersion = firebaseRemoteConfig.getString(LIVE_WEB_APP_VERSION_KEY).let {
            if (Utils.validateSemanticVersion(it)) {
                it
            } else {
                ""
            }
        }
        Logger.d(logTag, "live_web_app_version $liveWebAppVersion")
        // A default Channel has no buffer, so trySend delivers only to a receiver already
        // suspended in receive. Otherwise the send fails, the result is ignored and the value is
        // not kept.
        liveWebAppVersionChannel.trySend(liveWebAppVersion)
    }

    override fun onEventReceived(eventType: EventType, data: Any?) {
        super.onEventReceived(eventType, data)

        if (eventType == EventType.WebReady) {
            onWebReady()
        }
    }

    private fun onWebReady() {
        Logger.d(logTag, "onWebReady")
        webAppIsReady = true
        onSendRemoteConfig()
    }

    private fun onSendRemoteConfig() {
        // Both conditions together make this a single send once the web app is ready, whichever
        // caller gets here first.
        if (!webAppIsReady || remoteConfigSent) {
            return
        }
        val data = firebaseRemoteConfig.all
        jsExecutor.postMessage(UpdateRemoteConfigAppMessage.newMessage(data))
        remoteConfigSent = true
        // After the one send, WebReady events are no longer needed.
        CMApp.getNotifierManager().unregisterObserver(EventType.WebReady, this)
    }
}
