/*
 * Keeps settings in an encrypted SharedPreferences file named after the package plus "_crypto",
 * with the same typed set/get helpers as the plain store. The first call to any accessor builds
 * the preferences object and caches it in a singleton field, which every later call reuses. The
 * object uses an AES256-GCM master key, encrypts keys with AES256-SIV and encrypts values with
 * AES256-GCM. Values are converted before storage: Location to Gson JSON, byte arrays to Base64,
 * Date and Calendar to epoch milliseconds. Each key must therefore be read with the getter
 * matching its setter.
 */
package com.obsanix.carbmanager.utils

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

object CryptoConfig {

    private const val TAG = "CryptoConfig"

    /**
     * Set by the first getSharedPreferences call and never reset. Whether the encrypted store or
     * the plain fallback is used is thus decided once per process.
     */
    private var sharedPreferences: SharedPreferences? = null

    /**
     * Once a store is cached, the Context passed by later calls is not used here.
     */
    private fun getSharedPreferences(context: Context): SharedPreferences {
        val cached = CryptoConfig.sharedPreferences
        if (cached != null) {
            return cached
        }
        val sharedPreferences = try {
            // Building the master key and creating the encrypted file can both throw, which sends
            // control to the fallback below.
            val key = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            EncryptedSharedPreferences.create(
                context,
                getPreferencesName(context),
                key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) { // Fall back to plain preferences when the encrypted ones can't be created
            // Opens a plain private file under the same "_crypto" name, so values written through
            // it are stored unencrypted.
            context.getSharedPreferences(
                getPreferencesName(context),
                Context.MODE_PRIVATE
            )
        }

        CryptoConfig.sharedPreferences = sharedPreferences
        return sharedPreferences
    }

    private fun getPreferencesName(context: Context): String {
        // The "_crypto" suffix keeps this file apart from the one named by the bare package name.
        return context.applicationContext.packageName + "_crypto"
    }

    /**
     * A null location is passed on as a null String, which removes the key.
     */
    fun set(context: Context, setting: String?, location: Location?) {
        val json = if (location == null) null else Gson().toJson(location)
        set(context, setting, json)
    }

    /**
     * apply() writes to disk in the background, and a read right after still sees the value from
     * memory.
     */
    fun set(context: Context, setting: String?, value: String?) {
        val prefs = getSharedPreferences(context)
        val editor = prefs.edit()
        editor.putString(setting, value)
        editor.apply()
    }

    fun set(context: Context, setting: String?, value: Int) {
        val prefs = getSharedPreferences(context)
        val editor = prefs.edit()
        editor.putInt(setting, value)
        editor.apply()
    }

    fun set(context: Context, setting: String?, value: Long) {
        val prefs = getSharedPreferences(context)
        val editor = prefs.edit()
        editor.putLong(setting, value)
        editor.apply()
    }

    fun set(context: Context, setting: String?, value: Boolean) {
        val prefs = getSharedPreferences(context)
        val editor = prefs.edit()
        editor.putBoolean(setting, value)
        editor.apply()
    }

    fun set(context: Context, setting: String?, value: Float) {
        val prefs = getSharedPreferences(context)
        val editor = prefs.edit()
        editor.putFloat(setting, value)
        editor.apply()
    }

    /**
     * Uses the NO_WRAP flag, matching the one getByteArray decodes with.
     */
    fun set(context: Context, setting: String?, byteArray: ByteArray?) {
        val stringValue = Base64.encodeToString(byteArray, Base64.NO_WRAP)
        val prefs = getSharedPreferences(context)
        val editor = prefs.edit()
        editor.putString(setting, stringValue)
        editor.apply()
    }

    /**
     * Stored as epoch milliseconds, so getDate, getCalendar or getLong can read it back.
     */
    fun set(context: Context, setting: String?, date: Date) {
        val time = date.time
        val prefs = getSharedPreferences(context)
        val editor = prefs.edit()
        editor.putLong(setting, time)
        editor.apply()
    }

    fun set(context: Context, setting: String?, calendar: Calendar) {
        val timeInMillis = calendar.timeInMillis
        val prefs = getSharedPreferences(context)
        val editor = prefs.edit()
        editor.putLong(setting, timeInMillis)
        editor.apply()
    }

    /**
     * Reads the JSON written by the Location setter. A missing key returns null without parsing.
     */
    fun getLocation(context: Context, setting: String?): Location? {
        val stringValue = getString(context, setting, null) ?: return null
        return Gson().fromJson(stringValue, Location::class.java)
    }

    fun getString(context: Context, setting: String?): String? {
        return getString(context, setting, null)
    }

    fun getString(context: Context, setting: String?, defaultValue: String?): String? {
        val prefs = getSharedPreferences(context)
        return prefs.getString(setting, defaultValue)
    }

    fun getInt(context: Context, setting: String?): Int {
        return getInt(context, setting, 0)
    }

    /**
     * Throws ClassCastException if the key was stored under another type.
     */
    fun getInt(context: Context, setting: String?, defaultValue: Int): Int {
        val prefs = getSharedPreferences(context)
        return prefs.getInt(setting, defaultValue)
    }

    fun getLong(context: Context, setting: String?): Long {
        return getLong(context, setting, 0)
    }

    fun getLong(context: Context, setting: String?, defaultValue: Long): Long {
        val prefs = getSharedPreferences(context)
        return prefs.getLong(setting, defaultValue)
    }

    fun getBoolean(context: Context, setting: String?): Boolean {
        return getBoolean(context, setting, false)
    }

    fun getBoolean(context: Context, setting: String?, defaultValue: Boolean): Boolean {
        val prefs = getSharedPreferences(context)
        return prefs.getBoolean(setting, defaultValue)
    }

    fun getFloat(context: Context, setting: String?): Float {
        return getFloat(context, setting, 0.0f)
    }

    fun getFloat(context: Context, setting: String?, defaultValue: Float): Float {
        val prefs = getSharedPreferences(context)
        return prefs.getFloat(setting, defaultValue)
    }

    fun getByteArray(context: Context, setting: String?): ByteArray? {
        return getByteArray(context, setting, null)
    }

    /**
     * Base64.decode returns a non-null array, so the run branch is reached only when the key is
     * missing and yields defaultValue.
     */
    fun getByteArray(context: Context, setting: String?, defaultValue: ByteArray?): ByteArray? {
        val stringValue = getString(context, setting, null)
        return stringValue?.let {
            Base64.decode(it, Base64.NO_WRAP)
        } ?: run {
            defaultValue
        }
    }

    fun getDate(context: Context, setting: String?): Date? {
        return getDate(context, setting, null)
    }

    /**
     * 0 ms means not found, so a date exactly at the epoch returns defaultValue.
     */
    fun getDate(context: Context, setting: String?, defaultValue: Date?): Date? {
        val timeInMillis = getLong(context, setting, 0)
        return if (timeInMillis == 0L) defaultValue else Date(timeInMillis)
    }

    fun getCalendar(context: Context, setting: String?): Calendar? {
        return getCalendar(context, setting, null)
    }

    /**
     * Rebuilds the instant in a UTC calendar, so the zone of the calendar that was written is not
     * kept.
     */
    fun getCalendar(context: Context, setting: String?, defaultValue: Calendar?): Calendar? {
        val timeInMillis = getLong(context, setting, 0)
        if (timeInMillis == 0L) {
            return defaultValue
        }
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        calendar.timeInMillis = timeInMillis
        return calendar
    }

    /**
     * Clears the cached store, which is the plain fallback file if encrypted setup failed.
     */
    fun clearAll(context: Context) {
        val prefs = getSharedPreferences(context)
        val editor = prefs.edit()
        editor.clear()
        editor.apply()
    }
}
