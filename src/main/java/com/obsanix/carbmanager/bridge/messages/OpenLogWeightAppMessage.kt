/*
 * A data-less openLogWeightScreen message; newMessage returns a new instance.
 */
package com.obsanix.carbmanager.bridge.messages

class OpenLogWeightAppMessage: AppMessage(ACTION_OPEN_LOG_WEIGHT_SCREEN) {

    companion object {
        private const val TAG = "OpenLogWeightAppMessage"

        fun newMessage(): OpenLogWeightAppMessage = OpenLogWeightAppMessage()
    }
}
