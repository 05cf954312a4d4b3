package com.obsanix.carbmanager.managers

/**
 * Data class representing a reminder configuration.
 *
 * This data class encapsulates the information of a reminder, including its
 * identifier, title, body text, time, and repeat frequency.
 *
 */
data class ReminderData(
    /** A unique identifier for the reminder. */
    val identifier: String,
    /** The title of the reminder. */
    val title: String,
    /** The body or message associated with the reminder. */
    val body: String,
    /** The hour when the reminder should trigger. */
    val hour: Int,
    /** The minute when the reminder should trigger. */
    val minute: Int,
    /** The repeat frequency of the reminder. */
    val repeatFrequency: String,
)
