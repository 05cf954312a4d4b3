/*
 * Gathers device, app and store-pricing details for the web layer when it reports readiness, and
 * answers its ready message with them. onWebReady builds the device part on the calling thread,
 * processPricing adds pricing on the background poster, and onPricingProcessed replies and fires
 * the WebReady event on the UI poster. The message and the payload are held in fields between
 * these steps, and onDestroy clears them.
 */
package com.obsanix.carbmanager.managers

import android.os.Build
import com.obsanix.carbmanager.app.CMApp
import com.obsanix.carbmanager.bridge.CarbWebJSExecutor
import com.obsanix.carbmanager.bridge.data.IapProductsData
import com.obsanix.carbmanager.bridge.messages.WebMessage
import com.obsanix.carbmanager.managers.healthconnect.HealthConnectManager
import com.obsanix.carbmanager.utils.Logger
import com.obsanix.carbmanager.utils.Utils
import com.obsanix.carbmanager.utils.events.EventType
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BaseDataManager
    : BaseManager() {

    // Kept so the reply posted later from onPricingProcessed goes to this request; null before
    // onWebReady and after onDestroy.
    private var currentMessage: WebMessage? = null
    // Reply payload, built in onWebReady and given its pricing entry later on the background
    // thread.
    private var data: JSONObject? = null
    // Request data, passed on unchanged with the WebReady event.
    private var webMessageData: JSONObject? = null
    private var androidIAPManager: AndroidIAPManager? = AndroidIAPManager.getInstance()
    private var samsungIAPManager: SamsungIAPManager? = SamsungIAPManager.getInstance()
    var jsExecutor: CarbWebJSExecutor = CarbWebJSExecutor.instance
    private var healthConnectManager: HealthConnectManager? = null

    fun setup() {

    }

    fun onWebReady(message: WebMessage?) {

        try {

            androidIAPManager?.onWebReady(IapProductsData.getProductIds(message?.data))

            // Must be assigned before getSupports runs below, since it reads this field for the
            // Health Connect flag.
            healthConnectManager = HealthConnectManager.getInstance(context)
            webMessageData = message?.data
            currentMessage = message

            data = JSONObject()
            data?.put("platform", "android")
            data?.put("deviceType", if (Utils.isTablet(context)) "tablet" else "phone")
            data?.put("deviceModel", Utils.deviceModel)
            data?.put("osVersion", Build.VERSION.SDK_INT.toString())
            data?.put("buildVersion", Utils.getAppVersionCode(context).toString())
            data?.put("appVersion", Utils.getAppVersionName(context))
            data?.put("language", Locale.getDefault().language)
            data?.put("country", Locale.getDefault().country)
            data?.put("packageName", context.packageName)
            data?.put("supports", getSupports())

            // Returns at once; the reply is sent later from the background work, so nothing after
            // this point may assume data holds pricing.
            processPricing()

        } catch (e: JSONException) {
            Logger.w(logTag, "onWebReady - error parsing json", e)
            // Only failures while building the device part reach here; pricing failures are
            // answered from processPricing instead.
            jsExecutor.onMessageCompleted(message, false, "An error parsing the JSON happened: " + e.message)
        }

    }

    private fun getSupports(): JSONObject {
        Logger.d(logTag, "getSupports")

        val jsonObject = JSONObject()

        try {
            jsonObject.put("healthkit", false)
            // With a null manager the value is null, which org.json treats as removing the key, so
            // the flag is then absent rather than false.
            jsonObject.put("isGoogleHealthConnectSupported", healthConnectManager?.isSupported())
        } catch (e: JSONException) {
            Logger.w(logTag, "getSupports - error detected", e)
        }

        return jsonObject
    }

    private fun processPricing() {

        backgroundThreadPoster.post {

            try {

                // Null when onDestroy ran before this task started; then no reply is sent and no
                // event fires.
                if (data != null) {

                    val pricingObject = JSONObject()

                    processAndroidPricing(pricingObject)

                    // Read into a local so the smart cast holds even if onDestroy clears the field
                    // from another thread.
                    val currentData = data
                    if (currentData != null) {
                        currentData.put("pricing", pricingObject)

                        onPricingProcessed(true)
                    }
                }
            } catch (e: Exception) {
                // Catches any exception, including encoding errors from processAndroidPricing, and
                // still answers the message, as a failure.
                Logger.w(logTag, "processPricing - error parsing json", e)
                onPricingProcessed(false)
            }
        }
    }

    @Throws(UnsupportedEncodingException::class, JSONException::class)
    private fun processAndroidPricing(pricingObject: JSONObject) {

        pricingObject.put("provider", "android")

        // Owned purchases are loaded on demand when not yet synced, before the subscription list
        // is read.
        if (androidIAPManager != null && !androidIAPManager!!.ownedPurchasesHasSynced()) {
            androidIAPManager?.forceLoadOwnedPurchases()
        }

        val currentSubscriptions = androidIAPManager?.getCurrentSubscriptions()
        val subscriptions = JSONArray()

        if (currentSubscriptions != null) {
            for (details in currentSubscriptions) {

                val jsonSub = JSONObject()
                // Tokens are URL-encoded as UTF-8 before going into the JSON.
                jsonSub.put("token", URLEncoder.encode(androidIAPManager?.getToken(details), "UTF-8"))
                jsonSub.put("productId", details.purchaseInfo?.purchaseData?.productId)
                subscriptions.put(jsonSub)
            }
        }

        pricingObject.put("currentSubscriptions", subscriptions)

        val products = androidIAPManager?.getProducts()

        val productsJson = JSONArray()

        // A null product list leaves an empty array.
        products?.forEach { product -> productsJson.put(product.toJson()) }

        pricingObject.put("products", productsJson)

    }

    @Throws(JSONException::class)
    private fun processSamsungPricing(pricingObject: JSONObject) {

        pricingObject.put("provider", "samsung")

        data?.put("token_samsung", samsungIAPManager?.token)
    }

    private fun onPricingProcessed(success: Boolean) {

        // The reply and event always go out on the UI thread.
        uiThreadPoster.post {

            val message = currentMessage
            if (message != null) {

                if (success) {
                    jsExecutor.onMessageCompleted(message, data)
                } else {
                    jsExecutor.onMessageCompleted(message, false, "an error happened parsing the information")
                }

                // Fires after both success and failure replies, carrying the request data, not the
                // reply.
                CMApp.notifierManager.notifyEvent(EventType.WebReady, webMessageData)
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Clearing these makes a pending pricing task or reply skip its work.
        currentMessage = null
        data = null
    }

    companion object {

        private var instance: BaseDataManager? = null

        /**
         * Creates the shared instance on first call and returns the same one afterwards.
         */
        fun getInstance(): BaseDataManager? {
            if (instance == null) {
                instance = BaseDataManager()
            }
            return instance
        }
    }
}
