/*
 * Health Connect states on the device, as mapped from the SDK status.
 */
package com.obsanix.carbmanager.managers.healthconnect

enum class HealthConnectAvailability {
    Installed,
    NotInstalled,
    NotSupported,
}
