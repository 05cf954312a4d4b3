/*
 * Provider labels the web layer uses to name and filter data sources.
 */
package com.obsanix.carbmanager.managers.healthconnect

enum class HealthConnectDataProvider(val value: String) {
    GoogleFit("GoogleFit"),
    Fitbit("Fitbit"),
    Garmin("Garmin"),
    SamsungHealth("SamsungHealth"),
}
