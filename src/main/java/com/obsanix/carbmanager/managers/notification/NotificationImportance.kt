package com.obsanix.carbmanager.managers.notification

/**
 * Importance levels for a notification channel, from lowest to highest.
 */
enum class NotificationImportance(val value: Int) {

    /**
     * The numbers match NotificationManager's IMPORTANCE_ constants, from NONE 0 to MAX 5.
     */
    NONE(0),

    MIN(1),

    LOW(2),

    DEFAULT(3),

    HIGH(4),

    MAX(5)
}
