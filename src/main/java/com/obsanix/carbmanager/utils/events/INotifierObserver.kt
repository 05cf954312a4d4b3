/*
 * Callback for observers that receive an event type with optional untyped data.
 */
package com.obsanix.carbmanager.utils.events

interface INotifierObserver {
    fun onEventReceived(eventType: EventType, data: Any?)
}
