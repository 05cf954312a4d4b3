/*
 * Logs share and purchase events to Firebase Analytics through a singleton that is created on
 * first request. The FirebaseAnalytics handle is fetched lazily from the inherited context, and
 * setup only forces that fetch early. onDestroy drops the handle, and the next log call fetches it
 * again.
 */
package com.obsanix.carbmanager.managers

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

class FirebaseAnalyticsManager: BaseManager() {
    companion object {
        private var instance: FirebaseAnalyticsManager? = null

        /**
         * There is no locking, so two threads calling this at the same time could each create an
         * instance.
         */
        fun getInstance(): FirebaseAnalyticsManager {
            if (instance == null) {
                instance = FirebaseAnalyticsManager()
            }
            return instance!!
        }
    }

    private var firebaseAnalytics: FirebaseAnalytics? = null

    fun setup() {
        getFirebaseAnalytics()
    }

    private fun getFirebaseAnalytics(): FirebaseAnalytics {
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        }
        return firebaseAnalytics!!
    }

    /**
     * Each null argument leaves its key out of the Bundle instead of storing null.
     */
    private fun logEvent(
        event: String,
        id: String?,
        name: String?,
        contentType: String?
    ) {
        val params = Bundle()
        if (id != null) params.putString(FirebaseAnalytics.Param.ITEM_ID, id)
        if (name != null) params.putString(FirebaseAnalytics.Param.ITEM_NAME, name)
        if (contentType != null) params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType)

        getFirebaseAnalytics().logEvent(event, params)
    }

    /**
     * foodId is sent as ITEM_ID and type as CONTENT_TYPE; no item name is sent.
     */
    fun logShare(type: String?, foodId: String?) {
        logEvent(
            FirebaseAnalytics.Event.SHARE,
            foodId,
            null,
            type
        )
    }

    /**
     * All three values are put even when null, and value is sent as a string.
     */
    fun logPurchase( currency: String?, value: String?, transactionId: String? ) {
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.TRANSACTION_ID, transactionId)
        params.putString(FirebaseAnalytics.Param.CURRENCY, currency)
        params.putString(FirebaseAnalytics.Param.VALUE, value)

        getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.PURCHASE, params)
    }

    override fun onDestroy() {
        super.onDestroy()
        firebaseAnalytics = null
    }
}
