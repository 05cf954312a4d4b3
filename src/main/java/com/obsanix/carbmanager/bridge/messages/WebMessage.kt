/*
 * Models one bridge message as an id, an action name and an optional JSON payload, with the action
 * names kept as constants. The typed getters read payload fields and return a fixed default
 * whenever the payload is null or the key is absent, so callers never handle null themselves. For
 * Parcelable, writeToParcel and the protected parcel constructor must handle the same three
 * strings in the same order. The payload travels as JSON text and is parsed again on read.
 */
package com.obsanix.carbmanager.bridge.messages

import android.os.Parcel
import android.os.Parcelable

import com.obsanix.carbmanager.utils.Logger

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Open so subclasses can add fields, but the parcel format holds only id, action and data.
 */
open class WebMessage : Parcelable{
    // region static members
    companion object {
        const val TAG = "WebMessage"

        /**
         * Each value is an action name that a message's action field may carry.
         */
        const val ACTION_LOG_EVENT = "logEvent"
        const val ACTION_PAGE_EVENT = "pageEvent"
        const val ACTION_WEB_READY = "webReady"
        const val ACTION_APP_LOADED = "appLoaded"
        const val ACTION_DEEP_LINK_READY = "deepLinkReady"
        const val ACTION_DISPLAY_LOADING_SCREEN = "displayLoadingScreen"
        const val ACTION_LOGOUT = "logout"
        const val ACTION_AUTH_KETOMOJO = "authKetoMojo"
        const val ACTION_AUTH_FITBIT = "authFitbit"
        const val ACTION_AUTH_GARMIN = "authGarmin"
        const val ACTION_AUTH_GOOGLE = "authGoogle"
        const val ACTION_IDENTIFY_USER = "identifyUser"
        const val ACTION_SIGN_IN_WITH_APPLE = "signInWithApple"
        const val ACTION_SIGN_IN_WITH_GOOGLE = "signInWithGoogle"
        const val ACTION_SUBSCRIBE = "subscribe"
        const val ACTION_RESTORE_PURCHASES = "restorePurchases"
        const val ACTION_UPDATE_SUBSCRIPTION_PLAN = "updateSubscriptionPlan"
        const val ACTION_SCAN_FOOD = "scan"
        const val ACTION_SHARE_FOOD = "shareFood"
        const val ACTION_DISPLAY_AD = "displayAd"
        const val ACTION_TRIGGER_HAPTIC_FEEDBACK = "triggerHapticFeedback"
        const val ACTION_PLAY_SYSTEM_SOUND = "playSystemSound"
        const val ACTION_OPEN_HELP_CENTER = "openHelpCenter"
        const val ACTION_RATE_APP = "rateApp"
        const val ACTION_OPEN_SUPPORT = "openSupport"
        const val ACTION_OPEN_DOCUMENT = "openDocument"
        const val ACTION_OPEN_URL = "openURL"
        const val ACTION_ADD_REMINDER = "addReminder"
        const val ACTION_CANCEL_REMINDER = "cancelReminder"
        const val ACTION_CLEAR_CACHE = "clearCache"
        const val ACTION_SCAN_OR_SNAP_FOOD = "scanOrSnapFood"
        const val ACTION_GET_ANALYTICS_DEVICE_ID = "getAnalyticsDeviceId"
        const val ACTION_GHC_PULL_DATA = "ghcPullData"
        const val ACTION_HAS_GHC_PERMISSIONS = "hasGHCPermissions"
        const val ACTION_REVOKE_GHC_PERMISSIONS = "revokeGHCPermissions"
        const val ACTION_REQUEST_GHC_PERMISSIONS = "requestGHCPermissions"
        const val ACTION_OPEN_GHC_APP_ON_GOOGLE_PLAY_STORE = "openGHCAppOnGooglePlayStore"
        const val ACTION_NOTIFICATION_GET_STATUS = "getNotificationStatus"
        const val ACTION_NOTIFICATION_REQUEST_PERMISSION = "requestNotificationPermission"
        const val ACTION_NOTIFICATION_OPEN_SETTINGS = "openNotificationSettings"
        const val ACTION_VOICE_LOG = "voiceLog"
        const val ACTION_OPEN_FOOD_SEARCH_SUGGESTIONS = "openSearchSuggestions"

        // Samsung Health actions
        const val ACTION_SYNC_SAMSUNG_HEALTH = "syncSamsungHealth"
        const val ACTION_SHOW_SAMSUNG_HEALTH_PERMISSIONS = "showSamsungHealthPermissions"

        // CleverTap actions
        const val ACTION_CLEVER_TAP_HANDLE_INBOX_MESSAGE_VIEW = "cleverTapHandleInboxMessageView"
        const val ACTION_CLEVER_TAP_HANDLE_INBOX_MESSAGE_CLICK = "cleverTapHandleInboxMessageClick"
        const val ACTION_CLEVER_TAP_DELETE_INBOX_MESSAGE_BY_ID = "cleverTapDeleteInboxMessageById"
        const val ACTION_CLEVER_TAP_INITIALIZE_APP_INBOX = "cleverTapInitializeAppInbox"
        const val ACTION_CLEVER_TAP_MARK_READ_INBOX_MESSAGE_BY_ID = "cleverTapMarkReadInboxMessageById"
        const val ACTION_CLEVER_TAP_GET_ALL_INBOX_MESSAGES = "cleverTapGetAllInboxMessages"
        const val ACTION_CLEVER_TAP_GET_INBOX_MESSAGE_COUNT = "cleverTapGetInboxMessageCount"
        const val ACTION_CLEVER_TAP_GET_UNREAD_INBOX_MESSAGE_COUNT = "cleverTapGetUnreadInboxMessageCount"

        /**
         * createFromParcel always builds a base WebMessage through the protected constructor,
         * whatever subclass was written.
         */
        @JvmField val CREATOR: Parcelable.Creator<WebMessage> = object : Parcelable.Creator<WebMessage> {
            override fun createFromParcel(source: Parcel): WebMessage = WebMessage(source)
            override fun newArray(size: Int): Array<WebMessage?> = arrayOfNulls(size)
        }
    }
    // endregion

    var id : String?
    var action : String?
    var data : JSONObject? = null

    /**
     * data starts null and is assigned separately after construction.
     */
    constructor(id : String?, action : String?) {
        this.id = id
        this.action = action
    }

    /**
     * Gives "" when there is no payload or no such key; optString turns non-string values into
     * text, so a stored 5 comes back as "5".
     */
    fun getDataString(key : String) : String {
        if (this.data != null) {
            return this.data!!.optString(key, "")
        }
        return ""
    }

    /**
     * Differs from getDataString only when the whole payload is null; a missing key still gives
     * "", so null means "no payload", not "no key".
     */
    fun getDataStringOrNull(key : String) : String? {
        if (this.data != null) {
            return this.data!!.optString(key, "")
        }
        return null
    }

    fun hasData(key : String) : Boolean {
        if (this.data != null) {
            return this.data!!.has(key)
        }
        return false
    }

    /**
     * optInt also converts numeric strings, so "12" gives 12; a missing key or a non-numeric value
     * gives 0.
     */
    fun getDataInt(key : String) : Int {
        if (this.data != null) {
            return this.data!!.optInt(key, 0)
        }
        return 0
    }

    /**
     * A missing key or a value that cannot be read as a boolean gives false.
     */
    fun getDataBoolean(key : String) : Boolean {
        if (this.data != null) {
            return this.data!!.optBoolean(key, false)
        }
        return false
    }

    /**
     * Inline with reified T so the element check below can test the real type at runtime. Any
     * element of the wrong type fails the whole call: for [1, 2.5] read as Int, index 1 is a
     * Double, so the exception is logged and an empty array comes back rather than a partial one.
     */
    inline fun <reified T> getDataArray(key: String?): Array<T> {
        var array : Array<T>? = null

        try {
            if (key != null) {
                data?.let { data ->
                    data.optJSONArray(key)?.let { jsonArray ->
                        array = Array(jsonArray.length()) { index ->
                            val element = jsonArray.opt(index)
                            // A JSON null arrives from opt as JSONObject.NULL and fails this check
                            // unless T accepts any object.
                            if (element is T) {
                                element
                            } else {
                                throw ClassCastException("Element at index $index is not of type ${T::class.java.simpleName}")
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Logger.e(TAG, "getDataArray - error creating array of type ${T::class.java.simpleName}", e)
            array = emptyArray<T>()
        }

        // Still null when the key is null, there is no payload, or the key does not hold an array;
        // each of these cases gives an empty array.
        return array ?: emptyArray<T>()
    }

    override fun toString(): String {
        return "{ id: ${this.id}, action: ${this.action}, data: ${this.data} }"
    }

    // region parcel
    override fun describeContents(): Int {
        // 0 means the contents hold no file descriptors.
        return 0
    }

    /**
     * Order is id, action, data; the parcel constructor reads in exactly this order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.id)
        dest.writeString(this.action)

        // A null payload is written as an empty string because the reader asserts the third string
        // is non-null.
        if (this.data != null) {
            dest.writeString(this.data.toString())
        } else {
            dest.writeString("")
        }
    }

    /**
     * Protected so that only CREATOR and subclasses can rebuild a message from a parcel.
     */
    protected constructor(parcel: Parcel) {
        this.id = parcel.readString()
        this.action = parcel.readString()

        val jsonData = parcel.readString()!!

        // A blank string means no payload, and data stays null.
        if (jsonData.trim().isNotEmpty()) {
            try {
                this.data = JSONObject(jsonData)
            } catch (e : JSONException) {
                // Invalid JSON is swallowed here, leaving data null instead of failing the
                // unparcel.
                e.printStackTrace()
            }
        }

    }
    // endregion
}
