/*
 * A reply message with the fixed action "messageResponse" that carries whatever id it is given. It
 * adds a Status, whose code and message toJson writes under a nested "status" object.
 */
package com.obsanix.carbmanager.bridge.messages

import com.obsanix.carbmanager.bridge.Status
import com.obsanix.carbmanager.utils.Logger
import org.json.JSONException
import org.json.JSONObject

class AppResponseMessage(id: String?) : AppMessage(id, "messageResponse") {

    companion object {
        private const val TAG = "AppResponseMessage"
    }

    val status: Status = Status()

    override fun toString(): String {
        return "{ id: $id, action: $action, fromNativeApp: $isFromNativeApp, appOS: $appOS, status: $status, data: $data }"
    }

    /**
     * Every key is rebuilt here rather than taken from super.toJson, so this key set must be kept
     * in step with AppMessage.toJson by hand.
     */
    override fun toJson(): JSONObject {
        val json = JSONObject()

        try {
            json.put("fromNativeApp", isFromNativeApp)
            json.put("appOS", appOS)
            json.put("id", id)
            json.put("action", action)
            val statusJson = JSONObject()
            statusJson.put("code", status.code)
            statusJson.put("message", status.message)
            json.put("status", statusJson)

            if (data != null) {
                json.put("data", data)
            }
        } catch (e: JSONException) {
            Logger.d(TAG, "toJson - error parsing json object", e)
        }

        return json
    }

}
