/*
 * Plain mutable holder for one channel's id, name, description, importance and badge flag.
 */
package com.obsanix.carbmanager.managers.notification

class NotificationChannel(
    var channelId: String,
    var channelName: String,
    var channelDescription: String,
    var importance: NotificationImportance,
    var showBadge: Boolean
) {
}
