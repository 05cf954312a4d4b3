/*
 * Names app lifecycle events, each paired with its readable event name.
 */
package com.obsanix.carbmanager.managers

enum class LifecycleEvent(val eventName: String) {
    INSTALL("Application Installed"),
    UPDATE("Application Updated"),
    OPEN("Application Opened"),
    BACKGROUND("Application Backgrounded"),
}
