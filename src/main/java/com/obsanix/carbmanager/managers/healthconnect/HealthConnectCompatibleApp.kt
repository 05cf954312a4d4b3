/*
 * Source app package names; each pairs with the HealthConnectDataProvider label of the same name
 * in the mapping functions.
 */
package com.obsanix.carbmanager.managers.healthconnect

enum class HealthConnectCompatibleApp(val value: String) {
    GoogleFit("com.google.android.apps.fitness"),
    Fitbit("com.fitbit.FitbitMobile"),
    Garmin("com.garmin.android.apps.connectmobile"),
    SamsungHealth("com.sec.android.app.shealth"),
}
