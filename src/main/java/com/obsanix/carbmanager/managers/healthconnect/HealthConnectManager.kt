package com.obsanix.carbmanager.managers.healthconnect

/**
 * This is an Android API level.
 */
const val MIN_SUPPORTED_SDK = 27
