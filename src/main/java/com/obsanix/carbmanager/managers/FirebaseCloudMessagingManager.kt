/*
 * Requests the current FCM registration token during setup and only logs whether the fetch
 * succeeded and returned a token. The token is not passed anywhere from here.
 */
package com.obsanix.carbmanager.managers

import com.google.firebase.messaging.FirebaseMessaging
import com.obsanix.carbmanager.utils.Logger

class FirebaseCloudMessagingManager:  BaseManager() {
    companion object {
        private var instance: FirebaseCloudMessagingManager? = null

        fun getInstance(): FirebaseCloudMessagingManager {
            if (instance == null) {
                instance = FirebaseCloudMessagingManager()
            }
            return instance!!
        }
    }

    /**
     * Lazy, so FirebaseMessaging is looked up on first access inside setup.
     */
    private val firebaseMessaging: FirebaseMessaging by lazy {
        FirebaseMessaging.getInstance()
    }

    fun setup() {
        // The listener runs asynchronously once the token task finishes, so setup returns before
        // any result is logged.
        firebaseMessaging.token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Logger.w(logTag, "Fetching FCM registration token failed", task.exception)
                return@addOnCompleteListener
            }

            // Get new FCM registration token
            val token = task.result

            // Log only whether a token was received, not the token itself
            Logger.d(logTag, "token received: ${token != null}")
        }

    }
}
