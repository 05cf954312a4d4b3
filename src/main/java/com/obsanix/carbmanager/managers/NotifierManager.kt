package com.obsanix.carbmanager.managers

import android.app.Activity
import com.obsanix.carbmanager.utils.events.EventType
import com.obsanix.carbmanager.utils.events.INotifierObserver

/**
 * Manages a central event notification system for the app using the Observer pattern.
 *
 * This singleton class allows any component to register as an observer for specific [EventType]s
 * and receive callbacks when those events are notified. Events are delivered on the UI thread
 * via the UI thread poster of [BaseManager].
 *
 * Observers are stored using a [HashMap] of [EventType] to [HashSet] of [INotifierObserver].
 * Handles registration, deregistration, and notification dispatch.
 *
 * Example usage:
 *
 * - Register observers for specific [EventType]s.
 * - Notify events with optional [Any] data payloads.
 *
 * ```kotlin
 * NotifierManager.getInstance().setup(activity)
 * NotifierManager.getInstance().registerObserver(EventType.DeepLinkReady, observer)
 * NotifierManager.getInstance().notifyEvent(EventType.DeepLinkReady, data)
 * NotifierManager.getInstance().unregisterObserver(EventType.DeepLinkReady, observer)
 * ```
 */
class NotifierManager : BaseManager() {

    /**
     * Companion object implementing the Singleton pattern for global access.
     */
    companion object {
        private var instance: NotifierManager? = null

        /**
         * Returns the singleton instance of [NotifierManager].
         *
         */
        fun getInstance(): NotifierManager {
            if (instance == null) {
                instance = NotifierManager()
            }
            return instance!!
        }
    }

    private var activity: Activity? = null

    private val observers: HashMap<EventType, HashSet<INotifierObserver>> = HashMap()

    /**
     * Initializes the manager with the provided [Activity].
     *
     * @param activity The current foreground activity.
     */
    fun setup(activity: Activity?) {
        this.activity = activity;
    }

    // --------------------- Tools functions ---------------------

    private fun getObserverList(eventType: EventType): HashSet<INotifierObserver> {
        if (!observers.containsKey(eventType)) {
            // Unknown types get an empty set, so unregistering from a type never seen leaves an
            // empty entry rather than failing.
            observers[eventType] = HashSet()
        }
        return observers[eventType]!!
    }

    /**
     * Registers an observer to listen for the given [EventType].
     *
     * @param eventType The type of event to observe.
     * @param observer The observer to register.
     */
    fun registerObserver(eventType: EventType, observer: INotifierObserver) {
        val observerList = getObserverList(eventType)
        // The set keeps one entry per observer, so registering the same observer twice for one
        // type still delivers once.
        observerList.add(observer)
    }

    /**
     * Unregisters an observer from a specific [EventType].
     *
     * @param eventType The type of event to stop observing.
     * @param observer The observer to remove.
     */
    fun unregisterObserver(eventType: EventType, observer: INotifierObserver) {
        val observerList = getObserverList(eventType)
        observerList.remove(observer)
    }


    /**
     * Unregisters an observer from all event types it is currently registered to.
     *
     * @param observer The observer to remove from all subscriptions.
     */
    fun unregisterObserverFromAll(observer: INotifierObserver) {
        for (entry in observers) {
            // The observer is removed from every set; sets that become empty stay in the map.
            entry.value.remove(observer)
        }
    }

    /**
     * Notifies all observers subscribed to the given [EventType].
     *
     * Notifications are posted to the UI thread.
     */
    @JvmOverloads
    fun notifyEvent(eventType: EventType, data: Any? = null) {
        // Observers are looked up when the posted block runs, not when notifyEvent is called, so
        // changes made in between apply. notifyEvent itself returns at once.
        uiThreadPoster.post {
            if (observers.containsKey(eventType)) {
                val observerList = observers[eventType]!!
                // Iterating over a copy lets observers register or unregister from inside
                // onEventReceived without a ConcurrentModificationException on the live set.
                val toNotify = observerList.toHashSet()
                for (observer in toNotify) {
                    observer.onEventReceived(eventType, data)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        activity = null

        // All subscriptions are dropped, so observers must register again before they receive
        // further events.
        observers.clear()
    }
}
