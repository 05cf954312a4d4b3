/*
 * Builds linkAction messages whose data holds either every query parameter of a URI or an
 * openRoute action with a route. Errors while building are logged and leave data unset, but a
 * message is still returned.
 */
package com.obsanix.carbmanager.bridge.messages

import android.net.Uri
import com.obsanix.carbmanager.utils.Logger
import kotlin.jvm.JvmStatic
import org.json.JSONObject

class LinkActionAppMessage: AppMessage(ACTION_LINK_ACTION) {

    companion object {
        private const val TAG = "LinkActionAppMessage"

        @JvmStatic
        fun newMessageFromUri(uri: Uri): LinkActionAppMessage {

            val message = LinkActionAppMessage()


            try {
                val data = JSONObject()


                // getQueryParameter returns the first value for a name, so repeated parameters
                // keep only that value; "?a=1&a=2" gives {"a":"1"}.
                uri.queryParameterNames.forEach {
                    data.put(it, uri.getQueryParameter(it))
                }


                message.data = data
            } catch (e: Exception) {
                Logger.e(TAG, "newMessageFromUri - error creating message", e)
            }

            return message
        }

        @JvmStatic
        fun newOpenRouteMessage(route: String?): LinkActionAppMessage {

            val message = LinkActionAppMessage()


            try {
                val data = JSONObject()

                data.put("action", "openRoute")
                // A null route is dropped by put, so data then holds only the action key.
                data.put("route", route)


                message.data = data
            } catch (e: Exception) {
                Logger.e(TAG, "newMessageFromUri - error creating message", e)
            }

            return message
        }

    }
}
