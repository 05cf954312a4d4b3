/*
 * Builds an openFoodScreen message whose data carries the food id taken from a URL. A null or
 * blank URL leaves data unset.
 */
package com.obsanix.carbmanager.bridge.messages

import com.obsanix.carbmanager.utils.Logger
import kotlin.jvm.JvmStatic
import org.json.JSONObject

class OpenFoodAppMessage: AppMessage(ACTION_OPEN_FOOD_SCREEN) {

    companion object {
        private const val TAG = "OpenFoodAppMessage"

        @JvmStatic
        fun newMessageFromUrl(url: String?): OpenFoodAppMessage {
            val message = OpenFoodAppMessage()

            url?.let {
                try {
                    if (url.trim { it <= ' ' }.isNotEmpty()) {
                        // The id is the text after the last slash, so "food/f7" gives "f7". A
                        // trailing slash yields an empty id, and a URL with no slash is used
                        // whole.
                        val foodId = url.split("/").last()
                        val data = JSONObject()
                        data.put("foodId", foodId)
                        message.data = data
                    }
                } catch (e: Exception) {
                    Logger.e(TAG, "newMessageFromUrl - error creating message", e)
                }
            }

            return message
        }
    }
}
