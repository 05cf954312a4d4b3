/*
 * Its factory returns a LinkActionAppMessage rather than this class. That message's data holds
 * action "openArticle" and the given route, and a null route leaves only the action key.
 */
package com.obsanix.carbmanager.bridge.messages

import com.obsanix.carbmanager.utils.Logger
import kotlin.jvm.JvmStatic
import org.json.JSONObject

class OpenArticleAppMessage : AppMessage(ACTION_LINK_ACTION) {
    companion object {
        private const val TAG = "OpenArticleAppMessage"

        @JvmStatic
        fun newOpenArticleMessage(route: String?): LinkActionAppMessage {
            val message = LinkActionAppMessage()

            try {
                val data = JSONObject()

                // This action sits inside data, while the message's own action stays linkAction.
                data.put("action", ACTION_OPEN_ARTICLE)
                data.put("route", route)

                message.data = data
            } catch (e: Exception) {
                Logger.e(TAG, "newMessageFromUri - error creating message", e)
            }

            return message;

        }
    }
}
