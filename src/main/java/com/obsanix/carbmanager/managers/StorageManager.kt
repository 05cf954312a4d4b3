/*
 * Lets the web page save a string under a key and read it back through CryptoConfig, and answers
 * each request through the JS executor. storeValue reports completion with no data. getStoredValue
 * passes the message's defaultValue to CryptoConfig and returns the result under a "value" entry.
 */
package com.obsanix.carbmanager.managers

import com.obsanix.carbmanager.bridge.CarbWebJSExecutor
import com.obsanix.carbmanager.bridge.data.DataUtils
import com.obsanix.carbmanager.bridge.messages.WebMessage
import com.obsanix.carbmanager.utils.CryptoConfig

class StorageManager : BaseManager() {

    companion object {
        private var instance: StorageManager? = null

        fun getInstance(): StorageManager {
            if (instance == null) instance = StorageManager()
            return instance!!
        }
    }

    var jsExecutor = CarbWebJSExecutor.instance

    fun storeValue(message: WebMessage){
        val key: String = message.getDataString("key")
        val value: String = message.getDataString("value")

        CryptoConfig.set(context, key, value)

        // Completion is sent only after CryptoConfig.set has returned.
        jsExecutor.onMessageCompleted(message)
    }

    fun getStoredValue(message: WebMessage) {
        val key: String = message.getDataString("key")
        val defaultValue: String = message.getDataString("defaultValue")
        val value = CryptoConfig.getString(context, key, defaultValue)
        val result = DataUtils.newDataWithValue("value",value)

        jsExecutor.onMessageCompleted(message, result)
    }
}
