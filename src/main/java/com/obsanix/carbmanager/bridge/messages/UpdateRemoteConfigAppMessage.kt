/*
 * Packs Firebase Remote Config values into an updateRemoteConfigs message, mapping each key to its
 * value read as a string. Any failure is logged and leaves data unset.
 */
package com.obsanix.carbmanager.bridge.messages

import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue
import com.obsanix.carbmanager.utils.Logger
import org.json.JSONObject

class UpdateRemoteConfigAppMessage : AppMessage(ACTION_UPDATE_REMOTE_CONFIG) {

    companion object {
        private const val TAG = "UpdateRemoteConfigAppMessage"

        fun newMessage(configs: Map<String, FirebaseRemoteConfigValue>): UpdateRemoteConfigAppMessage {
            val message = UpdateRemoteConfigAppMessage()
            try {
                val data = JSONObject()

                for ((key, value) in configs) {
                    key?.let {
                        // asString gives every value as text, so numbers and booleans arrive as
                        // strings such as "3" or "true".
                        data.put(it, value.asString())
                    }
                }
                message.data = data
            } catch (e: Exception) {
                Logger.e(TAG, "newMessage - error creating message", e)
            }

            return message
        }
    }
}
