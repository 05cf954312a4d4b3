/*
 * Selects which analytics backend an event goes to, or all of them.
 */
package com.obsanix.carbmanager.managers

enum class EventTracker {
    RUDDER_STACK,
    CLEVERTAP,
    ALL
}
