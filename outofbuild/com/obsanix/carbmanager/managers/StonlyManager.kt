/*
 * Opens guide and knowledge-base widgets in a dialog fragment when the web page asks for them, and
 * logs the widget's state changes and events. setup must run before either open method, because
 * both show the dialog on the stored activity's fragment manager and force-unwrap that activity.
 * Each open method reads its settings from the message, builds a config object and shows the
 * widget. It then reports completion at once, without waiting for the widget to close.
 */
package com.obsanix.carbmanager.managers

import com.stonly.widget.core.Stonly
import com.stonly.widget.core.config.GuideConfig
import com.stonly.widget.core.config.KnowledgeConfig
import com.stonly.widget.core.events.StonlyEventsListener
import com.stonly.widget.core.state.StonlyDataState
import com.stonly.widget.core.state.StonlyDataStateListener
import com.stonly.widget.ui.StonlyDialogFragment
import com.obsanix.carbmanager.activities.BaseActivity
import com.obsanix.carbmanager.bridge.CarbWebJSExecutor
import com.obsanix.carbmanager.bridge.messages.WebMessage
import com.obsanix.carbmanager.utils.Logger

class StonlyManager : BaseManager() {

    companion object {
        private var instance: StonlyManager? = null

        fun getInstance(): StonlyManager {
            if (instance == null) instance = StonlyManager()
            return instance!!
        }
    }

    private var activity: BaseActivity? = null

    var jsExecutor = CarbWebJSExecutor.getInstance()

    fun setup(activity: BaseActivity?) {
        this.activity = activity

        Stonly.initialize("YOUR_STONLY_WIDGET_ID")

        // The state and event listeners only write to the log. They send nothing back to the web
        // page.
        Stonly.setStateListener(object : StonlyDataStateListener {
            override fun onStateChanged(state: StonlyDataState) {
                Logger.d(logTag, "onStateChanged() - new state: $state")
            }
        })

        Stonly.setEventsListener(object : StonlyEventsListener {
            override fun onEvent(mapOfTheEvent: Map<String, Any>) {
                // Each entry of an event map produces one log line.
                for (entry in mapOfTheEvent.entries) {
                    val key = entry.key
                    val value = entry.value

                    Logger.d(logTag, "onEvent() - key: $key value: $value")
                }
            }
        })
    }

    fun openStonlyGuide(message: WebMessage) {
        val containerId: String = message.getDataString("containerId")
        val stepId: String? = message.getDataStringOrNull("stepId")

        Logger.d(logTag, "openStonlyGuide - containerId: $containerId, stepId: $stepId")

        // containerId is non-null by type, while stepId may be null. The last two arguments are
        // passed as null.
        val config = GuideConfig(containerId, stepId, null, null)

        val dialogFragment = StonlyDialogFragment.getGuideInstance(config, null)
        // This throws if setup was never called or if onDestroy has cleared the activity. In that
        // case no completion is sent.
        dialogFragment.showStonlyWidget(activity!!.supportFragmentManager, "StonlyDialogFragment")

        jsExecutor.onMessageCompleted(message)
    }

    fun openStonlyKnowledgeBase(message: WebMessage) {
        val baseUrl: String = message.getDataString("baseUrl")
        val containerId = message.getDataStringOrNull("containerId")
        val stepId = message.getDataStringOrNull("stepId")

        Logger.d(logTag, "openStonlyKnowledgeBase - baseUrl: $baseUrl, containerId: $containerId, stepId: $stepId")

        // Only baseUrl is typed non-null here. containerId and stepId may be null.
        val config = KnowledgeConfig(baseUrl, containerId, stepId, null, null)
        val dialogFragment = StonlyDialogFragment.getKnowledgeBaseInstance(config, null)
        dialogFragment.showStonlyWidget(activity!!.supportFragmentManager, "StonlyDialogFragment")

        // Completion is reported as soon as the dialog is shown, with no result data.
        jsExecutor.onMessageCompleted(message)
    }

    override fun onDestroy() {
        super.onDestroy()
        activity = null
    }
}
