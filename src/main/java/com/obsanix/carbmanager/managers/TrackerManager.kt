/*
 * Routes analytics from web-bridge messages and native app events to RudderStack, CleverTap and
 * Firebase Analytics, and reports each bridge message back through the shared CarbWebJSExecutor.
 * One lazily created instance holds the current user id and the FirebaseAnalytics handle. setup
 * must run with an Activity first; until then, Firebase user ids and app instance id lookups are
 * silently skipped. Generic and lifecycle events go through trackEvent or trackEventWithParams,
 * which choose destinations by EventTracker. Install events first wait for the Firebase app
 * instance id to be linked to the RudderStack identity.
 */
package com.obsanix.carbmanager.managers

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.rudderstack.android.sdk.core.RudderClient
import com.rudderstack.android.sdk.core.RudderOption
import com.rudderstack.android.sdk.core.RudderProperty
import com.rudderstack.android.sdk.core.RudderTraits
import com.obsanix.carbmanager.app.AppConfig
import com.obsanix.carbmanager.bridge.CarbWebJSExecutor
import com.obsanix.carbmanager.bridge.data.IdentifyData
import com.obsanix.carbmanager.bridge.messages.WebMessage
import com.obsanix.carbmanager.utils.Logger
import com.obsanix.carbmanager.utils.Utils
import io.intercom.android.sdk.Intercom
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

class TrackerManager : BaseManager() {

    companion object {
        private var instance: TrackerManager? = null
        /**
         * Creates the instance on the first call and returns that same object on every later call.
         */
        fun getInstance(): TrackerManager {
            if (instance == null) {
                instance = TrackerManager()
            }

            return instance!!
        }
    }

    /**
     * Starts empty, is set by identifyUser and is cleared by logoutUser. getUserId turns a null
     * into an empty string.
     */
    private var userId: String? = ""
    private var firebaseAnalytics: FirebaseAnalytics? = null
    private var firebaseAnalyticsManager: FirebaseAnalyticsManager? = FirebaseAnalyticsManager.getInstance()
    /**
     * Resolved on first use rather than when the manager is constructed.
     */
    private val cleverTapManager by lazy { CleverTapManager.getInstance(context) }
    var jsExecutor: CarbWebJSExecutor = CarbWebJSExecutor.instance

    fun setup(activity: Activity) {
        Logger.d(logTag, "setup")
        firebaseAnalytics = FirebaseAnalytics.getInstance(activity)
    }

    fun getUserId(): String {
        return userId ?: ""
    }

    @Throws(JSONException::class)
    fun onGetAnalyticsDeviceId(message: WebMessage) {
        Logger.d(logTag, "getAnalyticsDeviceId")
        // The RudderStack anonymous id serves as the device id. A null or empty id completes the
        // message as a failure instead.
        val deviceId = RudderClient.with(context).anonymousId
        if (!deviceId.isNullOrEmpty()) {
            val returnMessage = JSONObject()
            returnMessage.put("deviceId", deviceId)
            jsExecutor.onMessageCompleted(message, returnMessage)
        } else {
            jsExecutor.onMessageCompleted(message, false, "Could not get the Android deviceId")
        }
    }

    /**
     * Requests the Firebase app instance id, links it to the RudderStack identity as an external id
     * and reports the outcome to the optional listener.
     */
    private fun initFirebaseAppId(context: Context, listener: OnFirebaseAppIdListener?) {
        // The traits stay empty, so the identify call carries only the external id.
        val ruddersOption = RudderOption()
        val rudderTraits = RudderTraits()
        // When setup has not run, firebaseAnalytics is null and the whole listener chain is
        // skipped, so the listener is never called.
        firebaseAnalytics?.appInstanceId?.addOnSuccessListener { appInstanceId ->
            if (appInstanceId.isNullOrEmpty()) {
                listener?.onFailure(Exception("appInstanceId is null"))
            } else {
                ruddersOption.putExternalId("ga4AppInstanceId", appInstanceId)
                RudderClient.with(context).identify(rudderTraits, ruddersOption)
                listener?.onSuccess(appInstanceId)
            }
        }?.addOnCompleteListener { listener?.onComplete(it) }
            ?.addOnFailureListener { listener?.onFailure(it) }
    }

    fun identifyUser(message: WebMessage) {
        val data = IdentifyData.getData(message.data)
        Logger.d(logTag, "identifyUser - data: $data")

        data.userId?.let {
            // Rejects blank ids and the literal text "null". In that case nothing is identified,
            // but the message is still completed below.
            if (it.trim { c -> c <= ' ' }.isNotEmpty() && it != "null") {
                Logger.d(logTag, "identifyUser - userId: $it")
                userId = it

                val rudderTraits = RudderTraits()
                data.traits.forEach { (key, value) -> rudderTraits.put(key, value) }
                RudderClient.with(context).identify(it, rudderTraits, null)
                // A first login or a switch of user (stored id differs) goes through onUserLogin.
                // The same id seen again only refreshes CleverTap attributes.
                if (AppConfig.getAuthUserId(context) != it) {
                    AppConfig.setAuthUserId(context, it)
                    cleverTapManager.onUserLogin(it, data.traits)
                } else {
                    cleverTapManager.setUserAttributes(it, data.traits)
                }
                // Set user id to firebase analytics to link device and user(if available)
                val analytics = firebaseAnalytics ?: return@let
                analytics.setUserId(it)
            }
        }

        jsExecutor.onMessageCompleted(message)
    }

    fun logPageEvent(message: WebMessage) {
        val gson = Gson()
        // Properties are copied unchanged into a RudderProperty and sent as a "page" track call,
        // to RudderStack only.
        val event: Event = gson.fromJson("${message.data}", Event::class.java)
        val rudderProperty = RudderProperty()
        event.properties?.let {
            it.forEach { (key, value) -> rudderProperty.put(key, value) }
        }
        RudderClient.with(context).track("page", rudderProperty)
        jsExecutor.onMessageCompleted(message)
    }

    fun logoutUser(message: WebMessage?) {
        Logger.d(logTag, "logoutUser")
        userId = ""
        RudderClient.with(context).reset(false)
        // After the RudderStack identity is reset, the Firebase app instance id is linked again as
        // an external id, with no listener.
        initFirebaseAppId(context, null)
        Intercom.client().logout()

        jsExecutor.onMessageCompleted(message)
    }

    fun trackPurchase(price: Double, currency: String, productId: String, transactionId: String) {
        Logger.d(logTag, "trackPurchase - price: $price, currency: $currency, productId: $productId, transactionId: $transactionId")

        val rudderOption  = RudderOption()
        // The GA4 destination is turned off for this RudderStack event; the purchase reaches
        // Firebase through firebaseAnalyticsManager below instead.
        rudderOption.putIntegration("Google Analytics 4 (GA4)", false)

        val rudderPayload = RudderProperty()
        // The same price is sent under total, price and revenue, with quantity fixed at 1.
        rudderPayload.put("total", price)
        rudderPayload.put("price", price)
        rudderPayload.put("revenue", price)
        rudderPayload.put("product_id", productId)
        rudderPayload.put("currency", currency)
        rudderPayload.put("quantity", 1)

        RudderClient.with(context).track("Order Completed", rudderPayload, rudderOption)
        firebaseAnalyticsManager?.logPurchase(currency, price.toString(), transactionId)
    }

    fun logQRCodeScannedEvent() {
        Logger.d(logTag, "logQRCodeScannedEvent")
        trackEvent("qr scan: started")
    }

    fun logFirstTimeInstallEvent() {
        Logger.d(logTag, "logFirstTimeInstalledEvent")
        val params = mapOf("version" to Utils.getAppVersionName(context))
        logLifecycleEvent(LifecycleEvent.INSTALL, EventTracker.ALL, params)

    }

    fun logAppUpdatedEvent(previousVersion: String?) {
        Logger.d(logTag, "logAppUpdatedEvent")
        // The map is mutable so previousVersion can be added only when it is known.
        val params = mutableMapOf("version" to Utils.getAppVersionName(context))
        previousVersion?.let {
            params["previousVersion"] = it
        }

        logLifecycleEvent(LifecycleEvent.UPDATE, EventTracker.ALL, params)
    }

    fun logLifecycleEvent(
        event: LifecycleEvent,
        tracker: EventTracker,
        params: Map<String, Any>? = null
    ) {
        Logger.d(logTag, "logLifecycle - event: ${event.eventName}, for ${tracker.name}")
        when (event) {
            // Install events are tracked only once the app instance id has been obtained and
            // linked. If Firebase is not set up or the lookup fails, the install event is never
            // sent.
            LifecycleEvent.INSTALL -> initFirebaseAppId(context, object : OnFirebaseAppIdListener {
                override fun onSuccess(appInstanceId: String) {
                    if (params != null) {
                        trackEventWithParams(event.eventName, params, tracker)
                    } else {
                        trackEvent(event.eventName, tracker)
                    }
                }

                override fun onComplete(completeTask: Task<String>) {
                    super.onComplete(completeTask)
                }

                override fun onFailure(e: Exception) {
                    Log.e("FirebaseAppIdListener", "Failed to retrieve appInstanceId", e)
                }
            })

            else -> {
                // All other lifecycle events are tracked at once, using the params version only
                // when a map was given.
                if (params != null) {
                    trackEventWithParams(event.eventName, params, tracker)
                } else {
                    trackEvent(event.eventName, tracker)
                }
            }
        }
    }

    fun logEvent(message: WebMessage) {
        Logger.d(logTag, "logEvent - message: $message")
        try {
            val event = Gson().fromJson("${message.data}", Event::class.java)
            // Null or empty properties go to trackEvent. A missing eventName makes the !! throw,
            // and the catch reports that to the web side as a failed message.
            if (event.properties.isNullOrEmpty()) {
                trackEvent(event.eventName!!)
            } else {
                trackEventWithParams(event.eventName!!, event.properties!!)
            }
            jsExecutor.onMessageCompleted(message)
        } catch (e: Exception) {
            jsExecutor.onMessageCompleted(
                message,
                false,
                "Error processing events - " + e.message,
            )
        }
    }

    /**
     * Examples: (ALL, CLEVERTAP) is true and (CLEVERTAP, CLEVERTAP) is true, but (RUDDER_STACK,
     * CLEVERTAP) is false.
     */
    private fun isAllOrTracker(test: EventTracker, forTracker: EventTracker): Boolean {
        return test == forTracker || test == EventTracker.ALL
    }

    private fun trackEvent(event: String, tracker: EventTracker = EventTracker.ALL) {
        Logger.d(logTag, "logEvent - event: $event")

        if (isAllOrTracker(tracker, EventTracker.RUDDER_STACK)) {
            RudderClient.with(context).track(event)
        }

        if (isAllOrTracker(tracker, EventTracker.CLEVERTAP)) {
            cleverTapManager.pushEvent(event)
        }
    }

    private fun trackEventWithParams(event: String, params: Map<String, Any>, tracker: EventTracker = EventTracker.ALL) {
        Logger.d(logTag, "logEvent - event: $event")

        val rudderProperty = RudderProperty()
        val cleverTapProperty = HashMap<String, Any?>()
        val firebaseBundle = Bundle()
        params.forEach { (key, value) ->
            if (!key.isNullOrEmpty()) {
                rudderProperty.put(key, value)
                cleverTapProperty.putIfAbsent(key, value)
                firebaseBundle.putString(key, value.toString())
            }
        }

        if (isAllOrTracker(tracker, EventTracker.RUDDER_STACK)) {
            RudderClient.with(context).track(event, rudderProperty)
        }

        if (isAllOrTracker(tracker, EventTracker.CLEVERTAP)) {
            cleverTapManager.pushEvent(event, cleverTapProperty)
        }
    }

    /**
     * Gson target for the bridge data in logEvent and logPageEvent, holding an event name and a
     * free-form property map.
     */
    inner class Event {
        var eventName: String? = null
        var properties: Map<String, Any>? = null
    }
}
