/*
 * Plays the device's default ringtone, notification or alarm sound, chosen by the integer
 * "androidSound" in a web message, and reports back to the web side. Any exception thrown while
 * looking up or playing the sound is caught. It is then returned as a failed message carrying the
 * exception text. A successful call completes the message without waiting for playback to end.
 */
package com.obsanix.carbmanager.managers

import android.media.RingtoneManager
import android.net.Uri
import com.obsanix.carbmanager.bridge.CarbWebJSExecutor
import com.obsanix.carbmanager.bridge.messages.WebMessage
import com.obsanix.carbmanager.utils.Logger

class SystemSoundsManager : BaseManager() {

    // region Public

    fun playSystemSound(message: WebMessage) {
        Logger.d(logTag, "playSystemSound - message: $message")
        val androidSound = message.getDataInt("androidSound")
        try {

            // Codes 1002, 1001 and 1000 select the ringtone, notification and alarm defaults; any
            // other value gives a null Uri.
            val path: Uri? = when (androidSound) {
                SOUND_TYPE_RINGTONE -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                SOUND_TYPE_NOTIFICATION -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                SOUND_TYPE_ALARM -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                else -> null
            }

            // Completion is sent right after play is called, so success means playback was
            // started, not that the sound finished.
            RingtoneManager.getRingtone(context, path).play()

            jsExecutor.onMessageCompleted(message)
        } catch (e: Exception) {
            Logger.e(logTag, "error playing ringtone", e)
            jsExecutor.onMessageCompleted(message, false, "error playing ringtone: " + e.message)
        }

    }

    // endregion

    // region Member Variables

    var jsExecutor: CarbWebJSExecutor = CarbWebJSExecutor.instance

    // endregion

    companion object {

        // region Constants

        private const val SOUND_TYPE_RINGTONE = 1002
        private const val SOUND_TYPE_NOTIFICATION = 1001
        private const val SOUND_TYPE_ALARM = 1000

        // endregion

        // region Lifecycle

        private var instance: SystemSoundsManager? = null

        /**
         * Creates the shared instance on the first call and returns that same object on later
         * calls.
         */
        fun getInstance(): SystemSoundsManager? {
            if (instance == null) {
                instance = SystemSoundsManager()
            }
            return instance
        }

        // endregion
    }

}
