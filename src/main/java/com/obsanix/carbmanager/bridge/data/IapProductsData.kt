/*
 * Reads the productIds array of a JSON object into a new list in array order, keeping duplicates;
 * a null object, or a productIds that is missing or not an array, gives an empty list.
 */
package com.obsanix.carbmanager.bridge.data

import org.json.JSONObject

class IapProductsData {

    companion object {
        /**
         * The product ids the web app sends with webReady; empty when it sends none.
         */
        fun getProductIds(dataJsonObject: JSONObject?): ArrayList<String> {
            val productIds = ArrayList<String>()
            dataJsonObject?.optJSONArray("productIds")?.let {
                for (i in 0 until it.length()) {
                    productIds.add(it.getString(i))
                }
            }
            return productIds
        }
    }
}
