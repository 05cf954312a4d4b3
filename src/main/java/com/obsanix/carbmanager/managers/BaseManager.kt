/*
 * Base for managers: each instance takes the app's background and UI thread posters and a log tag
 * from its runtime class, and unregisters from the app notifier when destroyed. One Context is
 * shared by all managers and refreshed on each construction.
 */
package com.obsanix.carbmanager.managers

import android.annotation.SuppressLint
import android.content.Context
import com.techyourchance.threadposter.BackgroundThreadPoster
import com.techyourchance.threadposter.UiThreadPoster
import com.obsanix.carbmanager.app.CMApp
import com.obsanix.carbmanager.utils.Logger
import com.obsanix.carbmanager.utils.events.EventType
import com.obsanix.carbmanager.utils.events.INotifierObserver

abstract class BaseManager : INotifierObserver {

    var backgroundThreadPoster: BackgroundThreadPoster
    var uiThreadPoster: UiThreadPoster

    companion object {
        /**
         * Reading this before any assignment throws, as happens when no context was passed and the
         * main activity was still null.
         */
        @SuppressLint("StaticFieldLeak")
        lateinit var context: Context

        fun updateContext(newContext: Context? = null) {
            if (newContext != null) {
                context = newContext
            } else {
                // Fall back to the main activity only when it is available
                val mainActivity = CMApp.mainActivity
                if (mainActivity != null) {
                    context = mainActivity
                }
            }
        }
    }

    init {
        // With no argument, a new manager picks up the current main activity, or keeps the
        // previous context.
        updateContext()
        backgroundThreadPoster = CMApp.backgroundThreadPoster
        uiThreadPoster = CMApp.uiThreadPoster
    }

    val logTag: String
        get() = javaClass.simpleName

    override fun onEventReceived(eventType: EventType, data: Any?) {
        Logger.d(logTag, "onEventReceived - eventType: $eventType, data: $data")
    }

    /**
     * Overrides must call this so the manager stops receiving events.
     */
    open fun onDestroy() {
        Logger.i(logTag, "onDestroy")
        CMApp.notifierManager.unregisterObserverFromAll(this)
    }
}
