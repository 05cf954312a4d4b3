/*
 * Wraps the CleverTap SDK for push registration, notification channels, user profiles, events and
 * the app inbox, and sends inbox results back to the web layer through jsExecutor. One shared
 * instance comes from getInstance, and setup must run before anything else. Until setup runs,
 * cleverTapAPI is null and every SDK call silently does nothing. Inbox handlers read "messageId"
 * from the WebMessage, check it, call the SDK, and then complete the message through
 * onMessageCompleted. When they return data, countToJSON or messagesToJSON builds the payload.
 */
package com.obsanix.carbmanager.managers

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.clevertap.android.sdk.CleverTapAPI
import com.clevertap.android.sdk.inbox.CTInboxMessage
import com.obsanix.carbmanager.activities.MainActivity
import com.obsanix.carbmanager.bridge.CarbWebJSExecutor
import com.obsanix.carbmanager.bridge.messages.WebMessage
import com.obsanix.carbmanager.managers.notification.NotificationChannel
import com.obsanix.carbmanager.managers.notification.NotificationChannelConfig
import com.obsanix.carbmanager.utils.Logger
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class CleverTapManager(context: Context) : BaseManager() {

    /**
     * Every inbox reply goes through this executor; it is a var so it can be swapped out.
     */
    var jsExecutor: CarbWebJSExecutor = CarbWebJSExecutor.instance

    private var activity: AppCompatActivity? = null
    private var cleverTapAPI: CleverTapAPI? = null
    companion object {
        private const val TAG = "CleverTapManager"

        /**
         * Volatile so the unlocked first read in getInstance sees a fully built instance from
         * another thread.
         */
        @Volatile
        var instance: CleverTapManager? = null

        /**
         * Uses double-checked locking: a lock-free fast path, then a recheck inside synchronized
         * so racing threads create only one manager. Once the instance exists, the context
         * argument is ignored.
         */
        fun getInstance(context: Context): CleverTapManager {
            return instance ?: synchronized(this) {
                instance ?: CleverTapManager(context).also { instance = it }
            }
        }
    }
    /**
     * Until this runs, cleverTapAPI stays null. Inbox handlers then never send a reply, except for
     * the empty-messageId failure.
     */
    fun setup(mainActivity: MainActivity) {
        activity = mainActivity
        cleverTapAPI = CleverTapAPI.getDefaultInstance(context.applicationContext)
    }
    fun onNewFCMRegistrationID(fcmRegId: String) {
        cleverTapAPI?.pushFcmRegistrationId(fcmRegId, true)
    }

    /**
     * Creates one channel per entry from NotificationChannelConfig, in list order.
     */
    fun createCleverTapNotificationChannels() {
        for (channel in NotificationChannelConfig.getChannels()) {
            createNotificationChannels(channel)
        }
    }

    fun enableDeviceNetworkReporting() {
        cleverTapAPI?.enableDeviceNetworkInfoReporting(true)
    }
    fun handlePushNotificationClickedEvent(extras: Bundle) {
        cleverTapAPI?.pushNotificationClickedEvent(extras)
    }

    /**
     * Sends the same profile map as setUserAttributes, but through onUserLogin rather than
     * pushProfile.
     */
    fun onUserLogin(userId: String, traits: Map<String, Any?>) {
        val profileUpdate = buildCleverTapUserProfile(userId, traits)
        cleverTapAPI?.onUserLogin(profileUpdate)
    }
    fun setUserAttributes(userId: String, traits: Map<String, Any?>) {
        val profileUpdate = buildCleverTapUserProfile(userId, traits)
        cleverTapAPI?.pushProfile(profileUpdate)
    }


    /**
     * A null params map selects the single-argument overload rather than sending an empty map.
     */
    fun pushEvent(event: String, params: Map<String, Any?>? = null) {
        if (params == null) {
            cleverTapAPI?.pushEvent(event)
        } else {
            cleverTapAPI?.pushEvent(event, params)
        }
    }
    /**
     * Identity, Language and Locale are written first, so a trait with the same key overwrites
     * them. Every trait value is stored as its toString, so a null becomes the text "null". For
     * example, traits {email=x, age=30} give Email="x" and age="30".
     */
    private fun buildCleverTapUserProfile(userId: String, traits: Map<String, Any?>): Map<String, Any?> {
        val profileUpdate = HashMap<String, Any?>()
        profileUpdate["Identity"] = userId
        profileUpdate["Language"] = Locale.getDefault().language
        // Language comes from the JVM default locale, e.g. "en", while Locale comes from the first
        // entry of the resource configuration, e.g. "en_US". The two can therefore differ.
        profileUpdate["Locale"] = context.resources.configuration.locales.get(0).toString()
        // Add user attributes
        for (item in traits) {
            val key = if (item.key == "email") "Email" else item.key
            val value = item.value
            profileUpdate[key] = value.toString()
        }
        return profileUpdate
    }
    /**
     * The importance is passed as the enum constant's ordinal, so reordering that enum's constants
     * changes the number sent.
     */
    private fun createNotificationChannels(channel: NotificationChannel) {
        CleverTapAPI.createNotificationChannel(
            context,
            channel.channelId,
            channel.channelName,
            channel.channelDescription,
            channel.importance.ordinal,
            channel.showBadge)
    }

    /**
     * Completes the message with no payload as soon as initializeInbox returns.
     */
    fun initializeAppInbox(message: WebMessage) {
        cleverTapAPI?.let {
            it.initializeInbox()
            Logger.d(TAG, "App Inbox Initialized")
            jsExecutor.onMessageCompleted(message)
        }
    }

    /**
     * Replies with {"count": n} holding the total number of inbox messages.
     */
    fun getInboxMessageCount(message: WebMessage) {
        cleverTapAPI?.let {
            val count: Int = it.inboxMessageCount
            Logger.d(TAG, "getInboxMessageCount - count: $count")
            jsExecutor.onMessageCompleted(message, countToJSON(count))
        }
    }

    /**
     * Same reply shape as getInboxMessageCount, but counting only unread messages.
     */
    fun getUnreadInboxMessageCount(message: WebMessage) {
        cleverTapAPI?.let {
            val count = it.inboxMessageUnreadCount
            Logger.d(TAG, "getUnreadInboxMessageCount - count: $count")
            jsExecutor.onMessageCompleted(message, countToJSON(count))
        }
    }

    /**
     * Replies with {"inboxMessages": [...]}, one object per message.
     */
    fun getAllInboxMessages(message: WebMessage) {
        cleverTapAPI?.let {
            val messages = it.allInboxMessages
            Logger.d(TAG, "getAllInboxMessages - count: ${messages.size}")
            jsExecutor.onMessageCompleted(message, messagesToJSON(messages))
        }
    }

    /**
     * An empty messageId gets a failure reply and skips the SDK. A valid ID with no SDK instance
     * gets no reply at all.
     */
    fun deleteInboxMessage(message: WebMessage) {
        val messageId = message.getDataString("messageId")
        if (messageId.isEmpty()) {
            Logger.e(TAG, "deleteInboxMessageById - messageId is null or empty")
            jsExecutor.onMessageCompleted(message, false, "messageId is null or empty")
            return
        }
        cleverTapAPI?.let {
            it.deleteInboxMessage(messageId)
            jsExecutor.onMessageCompleted(message)
        }
    }

    /**
     * Uses the same empty-ID check and reply pattern as deleteInboxMessage.
     */
    fun markReadInboxMessage(message: WebMessage) {
        val messageId = message.getDataString("messageId")
        if (messageId.isEmpty()) {
            Logger.e(TAG, "markReadInboxMessage - messageId is null or empty")
            jsExecutor.onMessageCompleted(message, false, "messageId is null or empty")
            return
        }
        cleverTapAPI?.let {
            it.markReadInboxMessage(messageId)
            jsExecutor.onMessageCompleted(message)
        }
    }

    /**
     * Reports a view of the inbox message to CleverTap, then completes with no payload.
     */
    fun handleInboxMessageView(message: WebMessage) {
        val messageId = message.getDataString("messageId")
        if (messageId.isEmpty()) {
            Logger.e(TAG, "handleInboxMessageView - messageId is null or empty")
            jsExecutor.onMessageCompleted(message, false, "messageId is null or empty")
            return
        }
        cleverTapAPI?.let {
            it.pushInboxNotificationViewedEvent(messageId)
            Logger.d(TAG, "handleInboxMessageView - viewed messageId: $messageId")
            jsExecutor.onMessageCompleted(message)
        }
    }

    /**
     * Reports a click rather than a view; otherwise it matches handleInboxMessageView.
     */
    fun handleInboxMessageClick(message: WebMessage) {
        val messageId = message.getDataString("messageId")
        if (messageId.isEmpty()) {
            Logger.e(TAG, "handleInboxMessageClicked - messageId is null or empty")
            jsExecutor.onMessageCompleted(message, false, "messageId is null or empty")
            return
        }
        cleverTapAPI?.let {
            it.pushInboxNotificationClickedEvent(messageId)
            Logger.d(TAG, "handleInboxMessageClick - clicked messageId: $messageId")
            jsExecutor.onMessageCompleted(message)
        }
    }
    /**
     * For example, 3 becomes {"count":3}.
     */
    private fun countToJSON(count: Int): JSONObject {
        return JSONObject().apply {
            put("count", count)
        }
    }

    /**
     * With org.json, putting a null value removes the key, so null fields such as a missing
     * imageUrl are simply absent. A null customData is replaced by an empty object instead.
     */
    private fun messageToJSON(message: CTInboxMessage): JSONObject {
        return JSONObject().apply {
            put("title", message.title)
            put("body", message.body)
            put("imageUrl", message.imageUrl)
            put("actionUrl", message.actionUrl)
            put("date", message.date)
            put("expires", message.expires)
            put("messageId", message.messageId)
            put("isRead", message.isRead)
            put("tags", JSONArray(message.tags))
            put("customData", message.customData ?: JSONObject())
            put("bgColor", message.bgColor)
            put("orientation", message.orientation)
            put("wzrkParams", message.wzrkParams)
            val inboxMessageContentsArray = JSONArray()
            // Flattens each content item into its own object, with one entry per item in the
            // array.
            for (content in message.inboxMessageContents) {
                inboxMessageContentsArray.put(JSONObject().apply {
                    put("title", content.title)
                    put("titleColor", content.titleColor)
                    put("message", content.message)
                    put("messageColor", content.messageColor)
                    put("media", content.media)
                    put("contentType", content.contentType)
                    put("posterUrl", content.posterUrl)
                    put("icon", content.icon)
                    put("actionUrl", content.actionUrl)
                    put("links", content.links)
                })
            }
            put("inboxMessageContents", inboxMessageContentsArray)
        }
    }

    /**
     * An empty list still produces {"inboxMessages": []}, so the web side always gets the array.
     */
    private fun messagesToJSON(messages: List<CTInboxMessage>): JSONObject {
        return JSONObject().apply {
            val messagesArray = JSONArray()
            for (msg in messages) {
                messagesArray.put(messageToJSON(msg))
            }
            put("inboxMessages", messagesArray)
        }
    }
}
