/*
 * Opens the in-app support messenger for a web message and reports the outcome back through
 * jsExecutor. openSupport first logs in an identified user, using the hash and email from the
 * message plus the tracker's user id. It presents the messenger only from the login callback.
 * openHelpCenter presents the messenger straight away, with no login step, and completes the
 * message at once.
 */
package com.obsanix.carbmanager.managers

import android.util.Log
import com.obsanix.carbmanager.bridge.CarbWebJSExecutor
import com.obsanix.carbmanager.bridge.messages.WebMessage
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.IntercomError
import io.intercom.android.sdk.IntercomStatusCallback
import io.intercom.android.sdk.identity.Registration

class SupportManager : BaseManager() {

    // region Public

    fun openSupport(message: WebMessage) {
        val userHash = message.getDataString("userHash")
        val email = message.getDataString("email")
        val intercom = Intercom.client()
        // The hash is set on the client before loginIdentifiedUser, so it is in place when the
        // identified login runs.
        intercom.setUserHash(userHash)
        // The user id comes from TrackerManager, not from the message; only the email is taken
        // from the web data.
        val registration = Registration.create().withUserId(TrackerManager.getInstance().getUserId()).withEmail(email)
        intercom.loginIdentifiedUser(registration, object : IntercomStatusCallback {
            override fun onSuccess() {
                // Presentation and completion wait for the login callback, so the web side hears
                // back only after login finishes.
                Intercom.client().present()
                jsExecutor.onMessageCompleted(message)
            }

            override fun onFailure(intercomError: IntercomError) {
                Log.e(LOG_TAG, "Failed to open Intercom - " + intercomError.errorMessage)
                // Error code 3002 is the only failure still handled like success: the messenger is
                // shown and the message completes without error, while every other code reports
                // failure.
                if (intercomError.errorCode == 3002) {
                    // Let's still present the intercom
                    Intercom.client().present()
                    jsExecutor.onMessageCompleted(message)
                } else {
                    jsExecutor.onMessageCompleted(message, false, "Error opening Intercom")
                }
            }
        })
    }

    fun openHelpCenter(message: WebMessage?) {
        // No identity is set here, so whatever user the client already has stays in place.
        Intercom.client().present()
        jsExecutor.onMessageCompleted(message)
    }

    // endregion

    // region Member Variables

    var jsExecutor: CarbWebJSExecutor = CarbWebJSExecutor.instance

    // endregion

    companion object {

        // region Constants

        private const val LOG_TAG = "SupportManager"

        // endregion

        // region Lifecycle

        private var instance: SupportManager? = null

        fun getInstance(): SupportManager? {
            if (instance == null) {
                instance = SupportManager()
            }
            return instance
        }

        // endregion
    }

}
