/*
 * Converts between Health Connect package names and provider labels, turns record lists into JSON
 * objects keyed by time and provider for the web layer, and validates time-zone IDs. Steps are
 * aggregated per local day and provider, while weight, exercise and calorie records each get one
 * entry per record.
 */
package com.obsanix.carbmanager.managers.healthconnect

import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import org.json.JSONObject
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.TimeZone

/**
 * Maps a known source package to its provider label, for example com.fitbit.FitbitMobile to
 * Fitbit; any other package is returned unchanged, so unknown sources still appear under their
 * package name.
 */
fun healthConnectCompatibleAppToProvider(packageName: String): String {
    return when (packageName) {
        HealthConnectCompatibleApp.GoogleFit.value -> HealthConnectDataProvider.GoogleFit.value
        HealthConnectCompatibleApp.Fitbit.value -> HealthConnectDataProvider.Fitbit.value
        HealthConnectCompatibleApp.Garmin.value -> HealthConnectDataProvider.Garmin.value
        HealthConnectCompatibleApp.SamsungHealth.value -> HealthConnectDataProvider.SamsungHealth.value
        else -> packageName
    }
}

/**
 * Inverse of healthConnectCompatibleAppToProvider; unknown labels pass through, so a caller
 * filtering by provider can also pass a raw package name.
 */
fun healthConnectProviderToHealthConnectCompatibleApp(provider: String): String {
    return when (provider) {
        HealthConnectDataProvider.GoogleFit.value -> HealthConnectCompatibleApp.GoogleFit.value
        HealthConnectDataProvider.Fitbit.value -> HealthConnectCompatibleApp.Fitbit.value
        HealthConnectDataProvider.Garmin.value -> HealthConnectCompatibleApp.Garmin.value
        HealthConnectDataProvider.SamsungHealth.value -> HealthConnectCompatibleApp.SamsungHealth.value
        else -> provider
    }
}

fun exerciseRecordsToJson(records: List<ExerciseSessionRecord>): JSONObject {
    val jsonOut = JSONObject()

    records.forEach { record ->
        val startTime = record.startTime.toString()
        val provider = healthConnectCompatibleAppToProvider(record.metadata.dataOrigin.packageName)
        val activityJson = JSONObject().apply {
            put("activityType", record.exerciseType)
            put("startTime", startTime)
            put("endTime", record.endTime.toString())
            put("provider", provider)
        }
        // The key is the start time plus the provider; JSONObject.put replaces an existing key, so
        // two sessions from one provider with the same start keep only the later one.
        jsonOut.put("${startTime}_$provider", activityJson)
    }

    return jsonOut
}

fun aggregateStepsRecordsToJson(records: List<StepsRecord>, timezoneId: ZoneId): JSONObject {
    val jsonOut = JSONObject()

    // Group records by date and provider
    val groupedByDateAndProvider = records.groupBy {
        val date =
            it.startTime.atZone(timezoneId).toLocalDate()
        val provider = healthConnectCompatibleAppToProvider(it.metadata.dataOrigin.packageName)
        Pair(date, provider)
    }

    groupedByDateAndProvider.forEach { (key, dailyRecords) ->
        val (date, provider) = key

        val totalStepCount = dailyRecords.sumOf { it.count }
        // The duration is the span from the earliest start to the latest end in the group, not a
        // sum: records at 08:00–08:30 and 18:00–18:15 give 10h15m, or 36,900,000 ms.
        val totalStepDurationMs = dailyRecords.minOf { it.startTime }.let { startTime ->
            val endTime = dailyRecords.maxOf { it.endTime }
            Duration.between(startTime, endTime).toMillis()
        }

        // The key is the date as yyyyMMdd, an underscore and the provider, giving exactly one
        // entry per local day and provider.
        val dateKey = date.format(DateTimeFormatter.ofPattern("yyyyMMdd")) + "_$provider"
        val dailyJson = JSONObject().apply {
            put("totalCount", totalStepCount)
            put("totalDurationMs", totalStepDurationMs)

            // Add start and end times
            val startTime = dailyRecords.minOf { it.startTime }
            val endTime = dailyRecords.maxOf { it.endTime }
            put("startTime", startTime.toString())
            put("endTime", endTime.toString())
            put("provider", provider)
        }
        jsonOut.put(dateKey, dailyJson)
    }

    return jsonOut
}

fun weightRecordsToJson(records: List<WeightRecord>): JSONObject {
    val jsonOut = JSONObject()

    records.forEach { record ->
        val time = record.time.toString()
        val provider = healthConnectCompatibleAppToProvider(record.metadata.dataOrigin.packageName)
        val activityJson = JSONObject().apply {
            put("time", time)
            /**
             * Weight is exported in kilograms, matching the fixed unit field.
             */
            put("value", record.weight.inKilograms)
            put("unit", "kg")
            put("provider", provider)
        }
        jsonOut.put("${time}_$provider", activityJson)
    }

    return jsonOut
}

fun activeCaloriesBurnedToJson(records: List<ActiveCaloriesBurnedRecord>): JSONObject {
    val jsonOut = JSONObject()

    records.forEach { record ->
        val startTime = record.startTime.toString()
        val provider = healthConnectCompatibleAppToProvider(record.metadata.dataOrigin.packageName)
        val activityJson = JSONObject().apply {
            /**
             * Energy is exported in kilocalories and keyed like the other per-record converters,
             * so records sharing start time and provider overwrite each other.
             */
            put("value", record.energy.inKilocalories)
            put("startTime", startTime)
            put("endTime", record.endTime.toString())
            put("unit", "kcal")
            put("provider", provider)
        }
        jsonOut.put("${startTime}_$provider", activityJson)
    }

    return jsonOut
}

// Function to convert Instant to LocalDateTime with the system's default timezone
fun convertInstantToLocalDateTime(instant: Instant): LocalDateTime {
    return instant.atZone(ZoneId.systemDefault()).toLocalDateTime()
}

/**
 * TimeZone.getTimeZone falls back to GMT for IDs it does not recognise, so an ID is valid only if
 * it comes back unchanged. "GMT" itself is rejected because it cannot be told apart from that
 * fallback. Example: "Europe/Paris" passes, while "Mars/Base" comes back as GMT and fails.
 */
fun isValidTimeZone(timezoneString: String): Boolean {
    val timeZone = TimeZone.getTimeZone(timezoneString)
    return timeZone.id == timezoneString && timezoneString != "GMT"
}
