/*
 * Launches the platform speech recognizer for a web message, then shows the recognized text in an
 * editable dialog before sending it back to the web side. The message waits in currentMessage
 * between the launch and the result. The result comes back as an ActivityResult event from the
 * notifier, which setup subscribes to. setup must run before promptSpeechToText, because activity
 * is dereferenced with !! there. onDestroy drops both references, and after that any incoming
 * results are ignored.
 */
package com.obsanix.carbmanager.managers

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.speech.RecognizerIntent
import android.text.InputType
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.obsanix.carbmanager.R
import com.obsanix.carbmanager.app.CMApp
import com.obsanix.carbmanager.bridge.CarbWebJSExecutor
import com.obsanix.carbmanager.bridge.data.DataUtils
import com.obsanix.carbmanager.bridge.messages.WebMessage
import com.obsanix.carbmanager.utils.Logger
import com.obsanix.carbmanager.utils.events.ActivityResultData
import com.obsanix.carbmanager.utils.events.EventType

class SpeechToTextManager : BaseManager() {

    /**
     * Starts the recognizer and hosts the confirmation dialog; it is null before setup and after
     * onDestroy, and onActivityResult does nothing while it is null.
     */
    private var activity: Activity? = null

    /**
     * Only one pending message is kept, so a second prompt before the first result overwrites it
     * and the result answers the latest message.
     */
    private var currentMessage: WebMessage? = null

    // region Initialization

    fun setup(activity: Activity?) {
        this.activity = activity
        // onActivityResult runs only if the hosting activity forwards its results through the
        // notifier as ActivityResult events.
        CMApp.notifierManager.registerObserver(EventType.ActivityResult, this)
    }

    // endregion

    // region - INotifierObserver

    override fun onEventReceived(eventType: EventType, data: Any?) {
        super.onEventReceived(eventType, data)
        if (eventType == EventType.ActivityResult) {
            // The cast assumes every ActivityResult event carries an ActivityResultData.
            this.onActivityResult(data as ActivityResultData)
        }
    }

    // endregion

    // region Public - Speech To Text

    fun promptSpeechToText(message: WebMessage) {
        currentMessage = message

        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US")

        val type = message.getDataString("type")
        // A type of "food" picks the first instruction text; any other type, including a missing
        // one, gets the second.
        if (TYPE_FOOD == type) {
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, context.getString(R.string.speech_to_text_instructions_1))
        } else {
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, context.getString(R.string.speech_to_text_instructions_2))
        }
        try {
            // The request code tags this launch so onActivityResult can pick out its own result
            // among others delivered to the same activity.
            activity!!.startActivityForResult(intent, SPEECH_INPUT_REQUEST_CODE)
        } catch (e: ActivityNotFoundException) {
            // When no installed app handles the recognize intent, the message fails right away
            // instead of waiting for a result.
            Logger.w(logTag, "promptSpeechToText - activity was not found", e)
            jsExecutor.onMessageCompleted(message, false, "text not speech not available on this device")
        }
    }

    private fun onActivityResult(data: ActivityResultData) {
        if (activity != null) {
            Logger.d(logTag, "onActivityResult - data: $data")
            val requestCode = data.requestCode
            val resultCode = data.resultCode
            val intent = data.data
            // Results with other request codes are left alone, so results meant for other callers
            // of the same activity are not answered here.
            if (requestCode == SPEECH_INPUT_REQUEST_CODE) {
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    // Only the first candidate in the returned list is shown to the user.
                    val results = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)!!
                    Logger.d(logTag, "handleActivityResult - result: " + results[0])

                    val alert = AlertDialog.Builder(activity!!)
                    alert.setTitle(activity!!.getString(R.string.speech_to_text_confirmation))

                    val input = EditText(activity)
                    input.setText(results[0])
                    input.inputType = InputType.TYPE_CLASS_TEXT
                    alert.setView(input)

                    // On OK the edited text is trimmed of leading and trailing characters at or
                    // below a space and returned under "text"; for example, "  two eggs \n"
                    // becomes "two eggs".
                    alert.setPositiveButton(activity!!.getString(R.string.action_ok)) { _, _ -> jsExecutor.onMessageCompleted(currentMessage, DataUtils.newDataWithValue("text", input.text.toString().trim { it <= ' ' })) }

                    alert.setNegativeButton(activity!!.getString(R.string.action_cancel)) { dialog, _ ->
                        dialog.cancel()
                        // Cancelling the dialog is reported as a failure, just as an empty
                        // recognition is.
                        jsExecutor.onMessageCompleted(currentMessage, false, "the user cancelled the voice recognition")
                    }

                    alert.show()
                } else {
                    // Reached when the recognizer returns without RESULT_OK or without an intent.
                    jsExecutor.onMessageCompleted(currentMessage, false, "the user cancelled the voice recognition or didn't say anything")
                }
            }
        }
    }


    // endregion

    // region Public

    override fun onDestroy() {
        super.onDestroy()
        activity = null
        // Clearing the message stops a late callback from holding on to a stale request.
        currentMessage = null
    }

    // endregion

    // region Member Variables

    var jsExecutor: CarbWebJSExecutor = CarbWebJSExecutor.instance

    // endregion

    companion object {

        // region Constants

        private const val SPEECH_INPUT_REQUEST_CODE = 100

        private const val TYPE_FOOD = "food"

        // endregion

        // region Lifecycle

        private var instance: SpeechToTextManager? = null

        /**
         * Creates the shared instance on the first call and returns that same object on later
         * calls.
         */
        fun getInstance(): SpeechToTextManager? {
            if (instance == null) {
                instance = SpeechToTextManager()
            }
            return instance
        }

        // endregion
    }

}
