package com.obsanix.carbmanager.bridge.messages

import android.net.Uri
import com.obsanix.carbmanager.utils.Logger
import kotlin.jvm.JvmStatic
import org.json.JSONObject

class OpenRecipeAppMessage: AppMessage(ACTION_OPEN_RECIPE) {

    companion object {
        private const val TAG = "OpenRecipeAppMessage"

        @JvmStatic
        fun newRecipeMessageFromUrl(url: String?): OpenRecipeAppMessage {

            val message = OpenRecipeAppMessage()

            url?.let {


                try {
                    if (url.trim { it <= ' ' }.isNotEmpty()) {
                        // The id is the second-to-last path segment, so "recipe/r42/slug/?x=1" gives
                        // "r42". A url with no slash throws, is logged, and leaves data unset.
                        val segments = Uri.parse(url).pathSegments
                        val recipeId = segments[segments.size - 2]
                        val data = JSONObject()
                        data.put("recipeId", recipeId)
                        message.data = data
                    }
                } catch (e: Exception) {
                    Logger.e(TAG, "newRecipeMessageFromUrl - error creating message", e)
                }
            }

            return message
        }
    }
}
