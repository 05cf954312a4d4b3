/*
 * Builds an openLogFoodScreen message whose data holds reminderId and action, each only when it is
 * given.
 */
package com.obsanix.carbmanager.bridge.messages

import com.obsanix.carbmanager.utils.Logger
import kotlin.jvm.JvmStatic
import org.json.JSONObject

class OpenLogFoodAppMessage : AppMessage(ACTION_OPEN_LOG_FOOD_SCREEN) {
    companion object {
        private const val TAG = "OpenLogFoodAppMessage"

        @JvmStatic
        fun newMessage(reminderId: String? = null, action: String? = null): OpenLogFoodAppMessage {
            val message = OpenLogFoodAppMessage()

            try {
                val data = JSONObject()

                // Null arguments are skipped, so a call with neither still sets data to an empty
                // object, and toJson then writes "data": {}.
                reminderId?.let { data.put("reminderId", it) }
                action?.let { data.put("action", it) }

                message.data = data
            } catch (e: Exception) {
                Logger.e(TAG, "newMessage - error creating message", e)
            }

            return message
        }
    }
}
