/*
 * Stores and reads app settings as key/value pairs in one private SharedPreferences file named
 * after the application's package, through static helpers on a companion object. Each typed set
 * opens the file, writes one value and applies it. Each typed get reads the value back, falling
 * back to a caller default or to zero, false or null. Types without a native preference slot are
 * converted first: Location to Gson JSON, byte arrays to Base64 text, Date and Calendar to epoch
 * milliseconds. A key must therefore be read with the getter that matches the setter that wrote
 * it.
 */
package com.obsanix.carbmanager.utils

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.util.Base64
import com.google.gson.Gson
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class Config {

    companion object {

        private const val TAG = "Config"

        /**
         * Uses the application context's package name, so every caller reaches the same
         * preferences file whatever Context it passes.
         */
        private fun getPreferencesName(context: Context): String {
            return  context.applicationContext.packageName
        }

        /**
         * True for a key of any stored type. Writing a null String or a null Location removes the
         * key in the editor, so after that this returns false.
         */
        fun configExists(context: Context, setting: String?): Boolean {
            val prefs = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE)
            return prefs.contains(setting)
        }

        /**
         * A null location reaches the String setter as null, which removes the key rather than
         * storing a JSON null. getLocation then returns null for it.
         */
        fun set(context: Context, setting: String?, location: Location?) {
            val json = if (location == null) null else Gson().toJson(location)
            this.set(context, setting, json)
        }

        /**
         * apply() updates the in-memory copy at once and writes to disk in the background, so a
         * get right after this already sees the new value.
         */
        fun set(context: Context, setting: String?, value: String?) {
            val prefs = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putString(setting, value)
            editor.apply()
        }

        fun set(context: Context, setting: String?, value: Int) {
            val prefs = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putInt(setting, value)
            editor.apply()
        }

        fun set(context: Context, setting: String?, value: Long) {
            val prefs = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putLong(setting, value)
            editor.apply()
        }

        fun set(context: Context, setting: String?, value: Boolean) {
            val prefs = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putBoolean(setting, value)
            editor.apply()
        }

        fun set(context: Context, setting: String?, value: Float) {
            val prefs = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putFloat(setting, value)
            editor.apply()
        }

        /**
         * Encoded with NO_WRAP, the same flag getByteArray decodes with. The value is kept as a
         * String, so getString on this key returns the Base64 text.
         */
        fun set(context: Context, setting: String?, byteArray: ByteArray?) {
            val stringValue = Base64.encodeToString(byteArray, Base64.NO_WRAP)
            val prefs = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putString(setting, stringValue)
            editor.apply()
        }

        /**
         * Date and Calendar are both stored as a Long of epoch milliseconds, so getDate,
         * getCalendar and getLong can each read a key written by either.
         */
        fun set(context: Context, setting: String?, date: Date) {
            val time: Long = date.time
            val prefs = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putLong(setting, time)
            editor.apply()
        }

        fun set(context: Context, setting: String?, calendar: Calendar) {
            val timeInMillis: Long = calendar.timeInMillis
            val prefs = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putLong(setting, timeInMillis)
            editor.apply()
        }

        /**
         * Parses the JSON written by the Location setter. A missing key returns null before Gson
         * is called.
         */
        fun getLocation(context: Context, setting: String?): Location? {
            val stringValue: String = this.getString(context, setting, null) ?: return null
            return Gson().fromJson(stringValue, Location::class.java)
        }

        fun getString(context: Context, setting: String?): String? {
            return this.getString(context, setting, null)
        }

        fun getString(context: Context, setting: String?, defaultValue: String?): String? {
            val prefs =
                context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE)
            return prefs.getString(setting, defaultValue)
        }

        fun getInt(context: Context, setting: String?): Int {
            return this.getInt(context, setting, 0)
        }

        /**
         * SharedPreferences throws ClassCastException when the key holds another type, for example
         * a String, so the getter must match the setter.
         */
        fun getInt(context: Context, setting: String?, defaultValue: Int): Int {
            val prefs =
                context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE)
            return prefs.getInt(setting, defaultValue)
        }

        fun getLong(context: Context, setting: String?): Long {
            return this.getLong(context, setting, 0)
        }

        fun getLong(context: Context, setting: String?, defaultValue: Long): Long {
            val prefs =
                context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE)
            return prefs.getLong(setting, defaultValue)
        }

        fun getBoolean(context: Context, setting: String?): Boolean {
            return this.getBoolean(context, setting, false)
        }

        fun getBoolean(context: Context, setting: String?, defaultValue: Boolean): Boolean {
            val prefs =
                context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE)
            return prefs.getBoolean(setting, defaultValue)
        }

        fun getFloat(context: Context, setting: String?): Float {
            return this.getFloat(context, setting, 0.0f)
        }

        fun getFloat(context: Context, setting: String?, defaultValue: Float): Float {
            val prefs =
                context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE)
            return prefs.getFloat(setting, defaultValue)
        }

        fun getByteArray(context: Context, setting: String?): ByteArray? {
            return this.getByteArray(context, setting, null)
        }

        /**
         * A missing key yields defaultValue. Otherwise the stored text is decoded from NO_WRAP
         * Base64 into a new array.
         */
        fun getByteArray(context: Context, setting: String?, defaultValue: ByteArray?): ByteArray? {
            val stringValue = this.getString(context, setting, null)
            return if (stringValue == null) defaultValue else Base64.decode(stringValue, Base64.NO_WRAP)
        }

        fun getDate(context: Context, setting: String?): Date? {
            return this.getDate(context, setting, null)
        }

        /**
         * Zero doubles as the not-found marker. A missing key and a Date exactly at the epoch (0
         * ms) both return defaultValue.
         */
        fun getDate(context: Context, setting: String?, defaultValue: Date?): Date? {
            val timeInMillis = this.getLong(context, setting, 0)
            return if (timeInMillis == 0L) defaultValue else Date(timeInMillis)
        }

        fun getCalendar(context: Context, setting: String?): Calendar? {
            return this.getCalendar(context, setting, null)
        }

        /**
         * Same zero rule as getDate. The instant is rebuilt in a new UTC calendar, so the writer's
         * zone is not kept: 14:00 in UTC+2 comes back with HOUR_OF_DAY 12.
         */
        fun getCalendar(context: Context, setting: String?, defaultValue: Calendar?): Calendar? {
            val timeInMillis = this.getLong(context, setting, 0)
            if (timeInMillis == 0L) {
                return defaultValue
            }
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            calendar.timeInMillis = timeInMillis
            return calendar
        }

        /**
         * Removes every key in the package-named file, applied in the background like the setters.
         */
        fun clearAll(context: Context) {
            val prefs =
                context.getSharedPreferences(
                    getPreferencesName(context),
                    Context.MODE_PRIVATE
                )
            val editor = prefs.edit()
            editor.clear()
            editor.apply()
        }
    }
}
