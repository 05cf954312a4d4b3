/*
 * Parses a purchase JSON string into nullable fields; empty input or any parse error gives null
 * instead of an exception.
 */
package com.obsanix.carbmanager.utils.billing

import java.util.Date
import org.json.JSONException
import org.json.JSONObject

/**
 * The fields of one purchase, read from the purchase JSON the store signed. A field missing from
 * the JSON stays null.
 */
class PurchaseData(
    val orderId: String?,
    val packageName: String?,
    val productId: String?,
    val purchaseTime: Date?,
    val purchaseToken: String?
) {

    companion object {

        /**
         * Returns null when the text is not a JSON object. A purchase of several products names
         * them in "productIds"; its first one is taken as productId.
         */
        fun fromJson(json: String?): PurchaseData? {
            if (json.isNullOrEmpty()) return null
            return try {
                val obj = JSONObject(json)
                // A single productId wins; otherwise the first non-empty entry of productIds, e.g.
                // {"productIds":["yearly","extra"]} gives yearly.
                val productId = stringOrNull(obj, "productId")
                    ?: obj.optJSONArray("productIds")?.optString(0)?.takeIf { it.isNotEmpty() }
                PurchaseData(
                    orderId = stringOrNull(obj, "orderId"),
                    packageName = stringOrNull(obj, "packageName"),
                    productId = productId,
                    purchaseTime = if (obj.has("purchaseTime")) Date(obj.getLong("purchaseTime")) else null,
                    purchaseToken = stringOrNull(obj, "purchaseToken")
                )
            } catch (e: JSONException) {
                null
            }
        }

        /**
         * An explicit JSON null counts as missing; getString turns other values, such as numbers,
         * into text.
         */
        private fun stringOrNull(obj: JSONObject, key: String): String? =
            if (obj.has(key) && !obj.isNull(key)) obj.getString(key) else null
    }
}
