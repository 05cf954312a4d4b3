/*
 * Defines the shared base for in-app purchase handling, with the store-specific work left to
 * subclasses through the abstract try methods. Web messages enter through subscribe,
 * updateSubscriptionPlan and restorePurchases, which store the message and then hand the requested
 * id to the subclass. A stored subscribe message is what isPurchaseInProgress reports. onWebReady
 * may replace the default product id list, and onDestroy drops the activity and any pending
 * messages.
 */
package com.obsanix.carbmanager.managers

import android.app.Activity
import androidx.annotation.CallSuper
import com.obsanix.carbmanager.bridge.CarbWebJSExecutor
import com.obsanix.carbmanager.bridge.messages.WebMessage
import com.obsanix.carbmanager.utils.Logger
import org.json.JSONException
import org.json.JSONObject

abstract class IAPManager : BaseManager() {
    protected var activity: Activity? = null

    protected val trackerManager = TrackerManager.getInstance()

    /**
     * Set by both subscribe and updateSubscriptionPlan, so one slot tracks either kind of
     * purchase; cleared here only in onDestroy.
     */
    protected var subscribeMessage: WebMessage? = null
    protected var restorePurchasesMessage: WebMessage? = null

    open fun setup(activity: Activity?) {
        this.activity = activity
    }

    /**
     * Default catalog used until onWebReady supplies a non-empty list.
     */
    protected var productIds: List<String> = listOf(
        "com.obsanix.carbmanager.premium12m",
        "com.obsanix.carbmanager.premium12mpromo",
        "com.obsanix.carbmanager.premium3m2",
        "com.obsanix.carbmanager.premium3m",
        "com.obsanix.carbmanager.premium1m",
        "com.obsanix.carbmanager.premium12mtrial"
    )

    var jsExecutor = CarbWebJSExecutor.instance

    @CallSuper
    fun onWebReady(productIds: ArrayList<String>) {
        Logger.d(logTag, "onWebReady - productIds: ${productIds.size}")
        // An empty list from the web keeps the defaults rather than leaving no products.
        if (productIds.isNotEmpty()) {
            this.productIds = productIds
        }
    }

    fun subscribe(message: WebMessage?) {
        subscribeMessage = message
        // A null message throws here, after subscribeMessage has already been set to null.
        val subscriptionId = message!!.getDataString("subscriptionId")
        tryToSubscribe(subscriptionId)
    }

    fun updateSubscriptionPlan(message: WebMessage?) {
        subscribeMessage = message
        // Reuses the subscribe slot, so a plan change also makes isPurchaseInProgress return true.
        val subscriptionId = message!!.getDataString("newSubscriptionId")
        tryUpdateSubscription(subscriptionId)
    }

    fun restorePurchases(message: WebMessage?) {
        restorePurchasesMessage = message
        tryToRestorePurchases()
    }

    /**
     * Restores are not counted, since they use restorePurchasesMessage.
     */
    fun isPurchaseInProgress() = subscribeMessage != null

    abstract fun getProducts(): List<IAPProduct>

    abstract fun tryToSubscribe(subscriptionId: String)
    abstract fun tryUpdateSubscription(newSubscriptionId: String)
    abstract fun tryToRestorePurchases()

    @CallSuper
    override fun onDestroy() {
        super.onDestroy()
        activity = null
        subscribeMessage = null
        restorePurchasesMessage = null
    }

    inner class IAPProduct {
        var productId: String? = null
        var title: String? = null
        var description: String? = null
        var isSubscription = false
        var currency: String? = null
        var priceValue: Double? = null
        var priceText: String? = null

        override fun toString(): String {
            return "{ " +
                    "productId: $productId" +
                    ", title: $title" +
                    ", description: $description" +
                    ", isSubscription: $isSubscription" +
                    ", currency: $currency" +
                    ", priceValue: $priceValue" +
                    ", priceText: $priceText }"

        }

        /**
         * The explicit returns give back the same object in both branches, so on a JSONException
         * the caller gets only the fields put before the failure.
         */
        fun toJson(): JSONObject = JSONObject().apply {
            return try {
                put("productId", productId)
                put("title", title)
                // description must be non-null here; carriage returns and line feeds are removed
                // so the text is one line, e.g. "Best\r\nvalue" becomes "Bestvalue".
                put(
                    "description",
                    description!!
                        .replace("\r", "")
                        .replace("\n", "")
                )
                put("isSubscription", isSubscription)
                put("currency", currency)
                put("priceValue", priceValue)
                put("priceText", priceText)
                this
            } catch (ex: JSONException) {
                Logger.d("IAPProduct", "toJson - error parsing json object", ex)
                this
            }
        }
    }
}
