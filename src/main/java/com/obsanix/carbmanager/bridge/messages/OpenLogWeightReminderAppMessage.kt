/*
 * A data-less openLogWeightReminderScreen message; newMessage returns a new instance with a random
 * id.
 */
package com.obsanix.carbmanager.bridge.messages

class OpenLogWeightReminderAppMessage : AppMessage(ACTION_OPEN_LOG_WEIGHT_REMINDER_SCREEN) {
    companion object {
        private const val TAG = "OpenLogWeightReminderAppMessage"

        fun newMessage(): OpenLogWeightReminderAppMessage = OpenLogWeightReminderAppMessage()
    }
}
