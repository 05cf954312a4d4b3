/*
 * Defines the fixed set of notification channels the app declares. Three parallel enums with the
 * same entry names supply each channel's id, name and description, and getChannels joins them
 * entry by entry into NotificationChannel objects with an importance level and a badge flag.
 * Nothing links the enums except matching entry names, so adding a channel means adding an entry
 * to each enum and a block in getChannels.
 */
package com.obsanix.carbmanager.managers.notification

class NotificationChannelConfig {

    companion object {
        /**
         * Five ids follow the NAME_NOTIFICATION_CHANNEL_ID form but FCM does not, so ids cannot be
         * derived from entry names and must be read from this enum.
         */
        enum class NotificationChannelId(val channelId: String) {
            PROMOS("PROMOS_NOTIFICATION_CHANNEL_ID"),
            NEW_FEATURE_ALERTS("NEW_FEATURE_ALERTS_NOTIFICATION_CHANNEL_ID"),
            TASTE_NETWORK("TASTE_NETWORK_NOTIFICATION_CHANNEL_ID"),
            RECIPES("RECIPES_NOTIFICATION_CHANNEL_ID"),
            GENERAL_COMMUNICATIONS("GENERAL_COMMUNICATIONS_NOTIFICATION_CHANNEL_ID"),
            FCM("fcm.notification")
        }

        /**
         * Entry names mirror NotificationChannelId so getChannels can pick the matching name by
         * the same key.
         */
        enum class NotificationChannelName(val channelName: String) {
            PROMOS("Promos"),
            NEW_FEATURE_ALERTS("New Feature Alerts"),
            TASTE_NETWORK("Taste Network"),
            RECIPES("Recipes"),
            GENERAL_COMMUNICATIONS("General Communications"),
            FCM("Notifications")
        }

        /**
         * Description texts currently equal the channel names entry for entry.
         */
        enum class NotificationChannelDescription(val description: String) {
            PROMOS("Promos"),
            NEW_FEATURE_ALERTS("New Feature Alerts"),
            TASTE_NETWORK("Taste Network"),
            RECIPES("Recipes"),
            GENERAL_COMMUNICATIONS("General Communications"),
            FCM("Notifications")
        }

        /**
         * Builds a new mutable list on every call, so a caller may change it without affecting
         * later calls.
         */
        fun getChannels(): MutableList<NotificationChannel> {
            // Order is PROMOS, NEW_FEATURE_ALERTS, TASTE_NETWORK, RECIPES, GENERAL_COMMUNICATIONS,
            // FCM; RECIPES gets MAX (5), PROMOS and TASTE_NETWORK HIGH (4), the other three
            // DEFAULT (3), and all six show a badge.
            return mutableListOf(
                NotificationChannel(
                    channelId = NotificationChannelId.PROMOS.channelId,
                    channelName = NotificationChannelName.PROMOS.channelName,
                    channelDescription = NotificationChannelDescription.PROMOS.description,
                    importance = NotificationImportance.HIGH,
                    showBadge = true
                ),
                NotificationChannel(
                    channelId = NotificationChannelId.NEW_FEATURE_ALERTS.channelId,
                    channelName = NotificationChannelName.NEW_FEATURE_ALERTS.channelName,
                    channelDescription = NotificationChannelDescription.NEW_FEATURE_ALERTS.description,
                    importance = NotificationImportance.DEFAULT,
                    showBadge = true
                ),
                NotificationChannel(
                    channelId = NotificationChannelId.TASTE_NETWORK.channelId,
                    channelName = NotificationChannelName.TASTE_NETWORK.channelName,
                    channelDescription = NotificationChannelDescription.TASTE_NETWORK.description,
                    importance = NotificationImportance.HIGH,
                    showBadge = true
                ),
                NotificationChannel(
                    channelId = NotificationChannelId.RECIPES.channelId,
                    channelName = NotificationChannelName.RECIPES.channelName,
                    channelDescription = NotificationChannelDescription.RECIPES.description,
                    importance = NotificationImportance.MAX,
                    showBadge = true
                ),
                NotificationChannel(
                    channelId = NotificationChannelId.GENERAL_COMMUNICATIONS.channelId,
                    channelName = NotificationChannelName.GENERAL_COMMUNICATIONS.channelName,
                    channelDescription = NotificationChannelDescription.GENERAL_COMMUNICATIONS.description,
                    importance = NotificationImportance.DEFAULT,
                    showBadge = true
                ),
                NotificationChannel(
                    channelId = NotificationChannelId.FCM.channelId,
                    channelName = NotificationChannelName.FCM.channelName,
                    channelDescription = NotificationChannelDescription.FCM.description,
                    importance = NotificationImportance.DEFAULT,
                    showBadge = true
                )
            )
        }
    }
}
