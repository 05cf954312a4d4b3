/*
 * Wraps a single key and value in a new JSONObject, for text or for an array. A JSONException from
 * put is swallowed, so the caller then gets an empty object. With org.json, a null value also
 * leaves the object empty.
 */
package com.obsanix.carbmanager.bridge.data

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DataUtils {
    companion object {
        fun newDataWithValue(key: String, value: String?): JSONObject {
            val data = JSONObject()
            try {
                data.put(key, value)
            } catch (e: JSONException) {
                // pass
            }
            return data
        }

        fun newDataWithValue(key: String, value: JSONArray?): JSONObject {
            val data = JSONObject()
            try {
                data.put(key, value)
            } catch (e: JSONException) {
                // pass
            }
            return data
        }
    }
}
