/*
 * A data-less enteredForeground message; newMessage just constructs one with a fresh random id.
 */
package com.obsanix.carbmanager.bridge.messages

class EnteredForegroundAppMessage : AppMessage(ACTION_ENTERED_FOREGROUND) {

    companion object {
        private const val TAG = "EnteredForegroundAppMessage"

        fun newMessage(): EnteredForegroundAppMessage {
            return EnteredForegroundAppMessage()
        }
    }
}
