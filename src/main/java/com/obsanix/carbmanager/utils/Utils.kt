/*
 * Groups helpers used across the app: launching intents (store page, share sheet, settings screen,
 * browser, Custom Tabs), reading package and device details, parsing subscription date strings,
 * rounding, random numbers and comparing major.minor.patch versions. No mutable state is kept;
 * formatters, Random and Intent objects are created on each call. Most lookup helpers catch their
 * expected exceptions, log through Logger and return a fallback such as 0L, an empty string, null
 * or "unknown". Most intent launchers let a launch failure reach the caller.
 */
package com.obsanix.carbmanager.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.browser.customtabs.CustomTabsIntent
import androidx.webkit.WebViewCompat
import com.jaredrummler.android.device.DeviceName
import com.obsanix.carbmanager.R
import java.io.InputStream
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Random
import java.util.TimeZone
import java.util.UUID
import kotlin.math.pow

object Utils {

    private const val MIME_TYPE_PLAIN_TEXT = "text/plain"
    private const val TAG = "Utils"

    fun rateApp(context: Context) {
        val uri = Uri.parse("market://details?id=" + context.packageName)
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        // These flags keep the store screen out of the back stack and open it as a separate
        // document, so returning leaves the app's own task as it was.
        goToMarket.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT
        )
        try {
            context.startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            // This web fallback is used only when no app handles the market: scheme; it is not
            // wrapped in a try, so a failure here reaches the caller.
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.packageName)
                )
            )
        }
    }

    fun getAppVersionCode(context: Context): Long {
        try {
            return context.packageManager.getPackageInfo(context.packageName, 0).run {
                // On API 28 and above, longVersionCode is read, which can carry high bits that the
                // deprecated int versionCode cannot hold.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    versionCode.toLong()
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.e(TAG, "getAppVersionCode - error getting the app version code", e)
        }
        // A package that cannot be found yields 0L, which callers cannot tell apart from a real
        // code of 0.
        return 0L
    }

    fun getAppVersionName(context: Context): String {
        try {
            context.packageManager.getPackageInfo(context.packageName, 0)
                .run {
                    // This return exits getAppVersionName itself, giving an empty string when
                    // versionName is null.
                    return versionName ?: ""
                }
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.w(TAG, "getAppVersionName - error getting version name", e)
        }
        return ""
    }

    fun loadFromRaw(context: Context, rawId: Int): String {
        var string = ""
        var inputStream: InputStream? = null
        try {
            inputStream = context.resources.openRawResource(rawId)
            // The buffer is sized from available(), and String(data) decodes with the platform
            // default charset; any exception leaves the result as an empty string.
            val data = ByteArray(inputStream.available())
            inputStream.read(data)
            string = String(data)
        } catch (e: Exception) {
            Logger.e(TAG, "loadFromRaw - error loading raw file with id $rawId", e)
        } finally {
            inputStream?.close()
        }

        return string
    }

    /**
     * Round to certain number of decimals
     */
    @JvmOverloads
    fun round(value: Double, places: Int = 2): Double {
        // A negative places throws IllegalArgumentException.
        require(places >= 0)

        // For places = 2 the factor is 100.0: 3.14159 becomes 314.159, Math.round gives 314 as a
        // Long, and dividing by 100.0 returns 3.14.
        val factor = 10.0.pow(places).toLong().toDouble()
        return Math.round(value * factor) / factor
    }

    fun shareUrl(context: Context, url: String?) {
        try {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = MIME_TYPE_PLAIN_TEXT
            // A null url is put as a null extra rather than being rejected.
            shareIntent.putExtra(Intent.EXTRA_TEXT, url)

            context.startActivity(
                Intent.createChooser(
                    shareIntent,
                    context.getString(R.string.share_to)
                )
            )
        } catch (e: Exception) {
            // Any failure, including having no share target, is caught and only logged, so the
            // caller gets no signal.
            Logger.e(TAG, e)
        }
    }

    /**
     * Parses subscription date in yyyy.MM.dd HH:mm:ss format and returns a string formatted as yyyy-MM-dd.
     * @param subscriptionDate String - date to format yyyy.MM.dd HH:mm:ss format
     * @return a string formatted as yyyy-MM-dd, e.g. : 2019-12-21
     */
    fun formatSubscriptionDate(subscriptionDate: String): String? {
        try {
            // Both formats use the default time zone, so the calendar date is carried over
            // unchanged. Parsing is lenient by default, so "2019.13.01 00:00:00" rolls over to
            // "2020-01-01".
            val dateToFormat = SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault())
            val finalDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            return dateToFormat.parse(subscriptionDate)?.run {
                // The inner return leaves the function with the formatted text; the outer return
                // is reached only when parse gives null.
                return finalDate.format(this)
            }
        } catch (e: ParseException) {
            Logger.w(TAG, "formatSubscriptionDate - error parsing string $subscriptionDate", e)
        }
        // Text that cannot be parsed yields null.
        return null
    }

    /**
     * Parses subscription date string in yyyy.MM.dd HH:mm:ss format and returns a long representing the UTC milliseconds
     * from the epoch (1970-01-01T00:00:00Z)
     */
    fun subscriptionToMillis(subscriptionDate: String): Long {
        try {
            val dateFormat = SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault()).apply {
                // Parsing in GMT makes the wall-clock text map to UTC, so "1970.01.01 00:00:01"
                // gives 1000.
                timeZone = TimeZone.getTimeZone("GMT")
            }
            return dateFormat.parse(subscriptionDate)?.run {
                return time
            } ?: 0L

        } catch (e: ParseException) {
            Logger.w(TAG, "subscriptionToMillis - error parsing string $subscriptionDate", e)
        }
        // On a parse failure the result is 0L, the same value as the epoch itself.
        return 0L
    }

    fun isNotEmpty(string: String?): Boolean {
        // Whitespace and control characters do not count as content: "  \t" counts as empty, " a "
        // does not.
        return string != null && string.trim { it <= ' ' }.isNotEmpty()
    }

    fun isEmpty(string: String?): Boolean {
        return !isNotEmpty(string)
    }

    fun getRandomID(): String {
        return UUID.randomUUID().toString()
    }

    fun openAppSettingsScreen(context: Context) {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        // The package: URI with this app's package name opens this app's own details page in
        // system settings.
        val uri = Uri.fromParts("package", context.packageName, null)
        intent.data = uri
        context.startActivity(intent)
    }

    fun getProcessName(context: Context?): String? {
        if (context == null) return null
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Only the entry whose pid equals this process's pid is used; null is returned when none
        // matches or context is null.
        for (process in manager.runningAppProcesses) {
            if (process.pid == android.os.Process.myPid()) {
                return process.processName
            }
        }
        return null
    }

    val isProductionBuild: Boolean
        get() = "prod".lowercase(Locale.US).contains("prod")

    val isNotProductionBuild: Boolean
        get() = !isProductionBuild

    fun isTablet(context: Context): Boolean {
        return context.resources.getBoolean(R.bool.isTablet)
    }

    val deviceModel: String
        get() = try {
            DeviceName.getDeviceName()
        } catch (e: Exception) {
            Logger.w(TAG, "getDeviceModel - error getting name", e)
            "unknown"
        }

    fun openExternalUrl(activity: Activity?, url: String?) {
        val customTabsIntent = CustomTabsIntent.Builder().build()
        // Setting flags to 0 clears every flag the builder placed on the underlying intent before
        // launchUrl runs.
        customTabsIntent.intent.flags = 0
        customTabsIntent
            .launchUrl(
                activity!!,
                Uri.parse(url)
            )
    }

    fun openURLInBrowser(activity: Activity?, url: String) {
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        // There is no ActivityNotFoundException handling, so a device without a browser throws to
        // the caller.
        activity!!.startActivity(i)
    }

    /**
     * Opens a URL with an intent of the given action.
     */
    fun openURLWithIntent(activity: Activity, intentAction: String, url: String) {
        val i = Intent(intentAction)
        i.data = Uri.parse(url)
        activity.startActivity(i)
    }

    /**
     * Returns a random number between minInclusive(first parameter) and maxInclusive(second parameter) e.g
     * random number between 1-6 inclusive(both sides ) use (1,6)
     */
    fun getRandomNumber(minInclusive: Int, maxInclusive: Int): Int {
        val r = Random()
        // The bound is the size of the range: (1, 6) gives nextInt(6), which returns 0 to 5, and
        // adding 1 gives 1 to 6. If min is greater than max, the bound is not positive and nextInt
        // throws IllegalArgumentException.
        return r.nextInt(maxInclusive + 1 - minInclusive) + minInclusive
    }

    @Suppress("DEPRECATION")
    fun getWebViewVersion(activity: Activity?): String {
        try {
            // A null activity makes !! throw, but that exception is caught below, so the result is
            // still "unknown"; a missing package or versionName also gives "unknown".
            return WebViewCompat.getCurrentWebViewPackage(activity!!)?.versionName
                ?: "unknown"
        } catch (e: Exception) {
            Logger.w(TAG, "getWebViewVersion - error getting name", e)
        }
        return "unknown"
    }

    /**
     * Validates if given version supports semantic version nomenclature: major.minor.patch
     */
    fun validateSemanticVersion(version: String) =
        version.matches(Regex("^\\d+\\.\\d+\\.\\d+$"))

    /**
     * Compares two semantic versions (only evaluates major, minor, patch versions: X.X.X) and returns
     * * 1 if [versionA] > [versionB],
     * * -1 *** [versionA] < [versionB],
     * * 0 *** [versionA] == [versionB]]
     */
    fun compareVersions(
        versionA: String,
        versionB: String
    ): Int {
        // Compare major, minor and patch versions in order
        val splittedVersionA = versionA.split(".")
        val splittedVersionB = versionB.split(".")

        for (i in 0..2) {
            // An input with fewer than three parts throws IndexOutOfBoundsException, and a
            // non-numeric part throws NumberFormatException; strings that match
            // validateSemanticVersion have exactly three digit parts.
            val partA = splittedVersionA[i].toInt()
            val partB = splittedVersionB[i].toInt()

            if (partA > partB) return 1
            if (partA < partB) return -1
        }
        return 0  //equal
    }
}
