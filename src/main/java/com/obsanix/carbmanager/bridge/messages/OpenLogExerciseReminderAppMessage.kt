/*
 * A data-less openLogExerciseReminderScreen message; newMessage returns a new instance with a
 * random id.
 */
package com.obsanix.carbmanager.bridge.messages

class OpenLogExerciseReminderAppMessage : AppMessage(ACTION_OPEN_LOG_EXERCISE_REMINDER_SCREEN) {
    companion object {
        private const val TAG = "OpenLogExerciseReminderAppMessage"

        fun newMessage(): OpenLogExerciseReminderAppMessage = OpenLogExerciseReminderAppMessage()
    }
}
