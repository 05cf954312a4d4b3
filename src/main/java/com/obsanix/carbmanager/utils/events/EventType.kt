/*
 * Names eight kinds of app event as a plain enum with no members of its own.
 */
package com.obsanix.carbmanager.utils.events

enum class EventType {
    ActivityResult,
    AppLoaded,
    CM6AuthReady,
    DeepLinkReady,
    DeepLinkReceived,
    ReminderNotificationTapped,
    ShortcutReceived,
    WebReady
}
