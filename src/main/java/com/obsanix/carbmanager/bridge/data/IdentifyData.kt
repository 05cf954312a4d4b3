/*
 * Builds an IdentifyData from a JSON object. userId is copied from "userId", and every entry of
 * the nested "traits" object is copied into traits. A "premium" trait is also read as a Boolean
 * into premium. A null input yields the defaults.
 */
package com.obsanix.carbmanager.bridge.data

import org.json.JSONObject

class IdentifyData {

    var userId: String? = null
    var premium: Boolean = false
    val traits: HashMap<String, Any?> = hashMapOf()

    override fun toString(): String {
        return "{ userId: $userId, premium: $premium, traits: $traits}"
    }

    companion object {
        private const val TAG = "IdentifyData"

        fun getData(dataJsonObject: JSONObject?): IdentifyData {
            val identifyData = IdentifyData()

            dataJsonObject?.let {
                // The "" default means a present object without "userId" gives an empty string;
                // userId stays null only when the input itself is null.
                identifyData.userId = it.optString("userId", "")
                it.optJSONObject("traits")?.let { traits ->
                    traits.keys().forEach { key ->
                        identifyData.traits[key] = traits.opt(key)!!

                        if (key == "premium") {
                            identifyData.premium = traits.optBoolean(key, false)
                        }

                    }
                }
            }

            return identifyData
        }
    }
}
