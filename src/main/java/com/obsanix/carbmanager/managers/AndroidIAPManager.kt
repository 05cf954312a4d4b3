/*
 * Bridges in-app subscription purchases between the Android billing library and the web app
 * through one lazily created shared instance. setup builds a BillingProcessor from a non-null
 * activity; until then, and again after onDestroy, billingProcessor is null and billing calls
 * report errors or do nothing. Purchase, upgrade and restore requests start here, and the
 * processor reports outcomes back through billingHandler. Replies go to the web app through
 * jsExecutor, using the pending subscribeMessage or restorePurchasesMessage from the base class.
 * Owned-purchase loads run on backgroundThreadPoster, while replies are built and sent on
 * uiThreadPoster.
 */
package com.obsanix.carbmanager.managers

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.BillingClient
import com.obsanix.carbmanager.R
import com.obsanix.carbmanager.bridge.data.DataUtils
import com.obsanix.carbmanager.utils.Logger
import com.obsanix.carbmanager.utils.billing.BillingProcessor
import com.obsanix.carbmanager.utils.billing.TransactionDetails
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import kotlinx.coroutines.MainScope
import org.json.JSONArray
import org.json.JSONObject

class AndroidIAPManager() : IAPManager() {

    /**
     * Null before setup receives an activity and after onDestroy.
     */
    private var billingProcessor: BillingProcessor? = null
    /**
     * Set to true only after a restore load succeeds, and never reset to false, so it stays true
     * for the rest of this instance's life.
     */
    private var ownedPurchasesHasSynced = false

    companion object {
        private var instance: AndroidIAPManager? = null

        /**
         * Creates the shared instance on the first call and returns that same object afterwards,
         * including after onDestroy.
         */
        fun getInstance(): AndroidIAPManager {
            if (instance == null) {
                instance = AndroidIAPManager()
            }

            return instance!!
        }
    }



    // Public Methods
    fun ownedPurchasesHasSynced(): Boolean = ownedPurchasesHasSynced

    override fun setup(activity: Activity?) {
        super.setup(activity)

        activity?.let {
            // The public key comes from string resources and callbacks go to billingHandler; with
            // a null activity any existing processor is kept unchanged.
            billingProcessor = BillingProcessor(it, MainScope(), it.getString(R.string.billing_processor_public_key),
                billingHandler)
        }
    }

    override fun tryUpdateSubscription(newSubscriptionId: String) {
        Logger.d(logTag, "Try Update Subscription - newSubscriptionId: $newSubscriptionId")

        if (getCurrentSubscriptions().isEmpty()) {
            onError("Could not find a current subscription")
            return
        }

        // Picks the subscription with the latest purchaseTime, and a missing time counts as 0, so
        // purchase times of 1000 and null choose the first; the result is null only for an empty
        // list, which was handled above.
        val youngestSubscription = getCurrentSubscriptions().maxByOrNull { it.purchaseTime?.time ?: 0 }
        val currentToken = youngestSubscription?.purchaseToken

        if (currentToken.isNullOrEmpty()) {
            onError("Could not find a valid purchaseToken in any of the current subscriptions")
            return
        }

        if (billingProcessor != null && billingProcessor!!.isSubscriptionSupported()) {
            // The new plan replaces the current one, which is identified by the token of the
            // youngest subscription.
            val succeeded = billingProcessor?.updateSubscriptionPlan(activity, newSubscriptionId, currentToken!!)
            Logger.d(logTag, "tryToChangeSubscription - succeeded: $succeeded")

            // succeeded is a nullable Boolean, so only an explicit false reports an error; null
            // sends nothing.
            if (succeeded == false) {
                onError("Update subscription error happened while trying to update. Please ask the user to try again")
            }

        } else {
            onError("subscription feature is not supported on this device")
        }
    }

    override fun tryToSubscribe(subscriptionId: String) {
        Logger.d(logTag, "tryToSubscribe - subscriptionId: $subscriptionId")

        if (billingProcessor != null && billingProcessor!!.isSubscriptionSupported()) {
            val succeeded = billingProcessor?.subscribe(activity, subscriptionId)
            Logger.d(logTag, "tryToSubscribe - succeeded: $succeeded")

            if (succeeded == false) {
                onError("an error happened while trying to subscribe. Please ask the user to try again")
            }

        } else {
            onError("subscription feature is not supported on this device")
        }
    }

    fun getToken(currentSubscription: TransactionDetails?): String {
        // Returns an empty string for a null subscription; for a non-null one the token must be
        // present or the !! throws.
        val token = if (currentSubscription != null) currentSubscription.purchaseInfo?.purchaseData?.purchaseToken!! else ""
        Logger.d(logTag, "getToken - token: $token")
        return token
    }

    /**
     * Queries the processor once per id in productIds and keeps only ids that have transaction
     * details, so the result follows productIds order and is empty when the processor is null.
     */
    fun getCurrentSubscriptions(): MutableList<TransactionDetails> {
        val currentSubscriptions = mutableListOf<TransactionDetails>()

        if (billingProcessor != null) {
            for (subscriptionId in productIds) {
                val transactionDetails = billingProcessor!!.getSubscriptionTransactionDetails(subscriptionId)
                if (transactionDetails != null) {
                    currentSubscriptions.add(transactionDetails)
                }
            }
        }

        return currentSubscriptions
    }

    override fun tryToRestorePurchases() {
        // When billing is unavailable, an error goes to the web app only while a restore request
        // is still pending; otherwise only a warning is logged.
        if (BillingProcessor.isIabServiceAvailable(context)) {
            Logger.d(logTag, "tryToRestorePurchases")
            restorePurchases()
        } else {
            Logger.w(logTag, "tryToRestorePurchases - could not restore purchases as there is no in-app billing services available on this device")
            if (restorePurchasesMessage != null) {
                onError("could not restore purchases as there is no in-app billing services available")
            } else {
                Logger.w(logTag, "tryToRestorePurchases - could not restore purchases as the user has killed the app during the process")
            }
        }
    }

    fun onWindowFocusChanged() {
        // Reconnect when the billing connection is disconnected
        if (billingProcessor?.billingConnectionState() == BillingClient.ConnectionState.DISCONNECTED && BillingProcessor.isIabServiceAvailable(context)) {
            billingProcessor?.startBillingConnection()
        }

        // While a purchase is in progress no restore starts, leaving that flow to finish through
        // billingHandler.
        if (isPurchaseInProgress()) {
            Logger.d(logTag, "onWindowFocusChanged - purchase in progress. Ignoring")
        } else {
            Logger.d(logTag, "onWindowFocusChanged")
            restorePurchases()
        }
    }

    fun forceLoadOwnedPurchases() {
        // Loads on the calling thread and only logs the result; unlike restorePurchases it sets no
        // sync flag and sends nothing to the web app.
        val success = billingProcessor?.loadOwnedPurchasesFromGoogle() ?: false
        Logger.d(logTag, "forceLoadOwnedPurchases - success? $success")
    }

    override fun getProducts(): MutableList<IAPManager.IAPProduct> {
        Logger.d(logTag, "getProducts")
        val products = mutableListOf<IAPManager.IAPProduct>()
        // Any exception, including a null billingProcessor hitting !!, is caught here and returns
        // the products added before the failure.
        try {
            val subscriptionListingDetails = billingProcessor!!.getSubscriptionListingDetails(ArrayList(productIds))
            if (subscriptionListingDetails != null) {
                for (details in subscriptionListingDetails) {
                    val iapProduct = IAPProduct().apply {
                        productId = details.productId
                        title = details.title
                        description = details.description
                        isSubscription = details.isSubscription
                        currency = details.currency
                        priceValue = details.priceValue
                        priceText = details.priceText
                    }

                    products.add(iapProduct)
                    Logger.d(logTag, "getProducts - product: $iapProduct")
                }
            }
        } catch (e: Exception) {
            Logger.w(logTag, "getProducts - error retrieving the products")
        }

        return products
    }

    override fun onDestroy() {
        super.onDestroy()
        if (billingProcessor == null)
            return

        // Runs after the base cleanup; nulling the field lets a later setup create a fresh
        // processor.
        billingProcessor!!.release()
        billingProcessor = null
    }



    // Private Methods
    private fun restorePurchases() {
        backgroundThreadPoster.post {
            Logger.d(logTag, "restorePurchases")
            // The null check runs on the background thread, so a restore posted before onDestroy
            // reports nothing once the processor has been released.
            if (billingProcessor != null) {
                val success = billingProcessor!!.loadOwnedPurchasesFromGoogle()
                Logger.d(logTag, "restorePurchases - success: $success")

                // A failed load still reaches onRestorePurchasesCompleted, which reports the
                // failure to the web app.
                if (success) {
                    ownedPurchasesHasSynced = true
                }

                onRestorePurchasesCompleted(success)
            }
        }
    }

    private fun processProductPurchased(productId: String, details: TransactionDetails?) {
        backgroundThreadPoster.post {

            // A null subscribeMessage means no web request is waiting, so the purchase is only
            // logged.
            if (subscribeMessage != null) {
                val token = details!!.purchaseInfo?.purchaseData?.purchaseToken

                val productDetails = billingProcessor!!.getSubscriptionListingDetails(productId)

                Logger.d(logTag, "processProductPurchased - productDetails: $productDetails, token: $token")

                // Tracking needs the listing price and currency; without listing details the
                // purchase is still reported below, just not tracked.
                if (productDetails != null) {
                    // Track the purchase
                    trackerManager?.trackPurchase(productDetails.priceValue, productDetails.currency!!, productId, details.purchaseInfo?.purchaseData?.orderId!!)
                }

                try {
                    // The token is URL-encoded under the key token_android; subscribeMessage is
                    // cleared only after a successful reply, so an encoding failure leaves it set
                    // for onError to answer.
                    val payload = DataUtils.newDataWithValue("token_android", URLEncoder.encode(token, "UTF-8"))
                    jsExecutor.onMessageCompleted(subscribeMessage, payload)
                    subscribeMessage = null

                } catch (e: UnsupportedEncodingException) {
                    val errorMessage = "could not subscribe as the token couldn't be encoded"

                    Logger.w(logTag, "processProductPurchased - $errorMessage")

                    onError(errorMessage)
                }

            } else {
                Logger.w(logTag, "processProductPurchased - couldn't notify the web app about the purchase as the user has killed the app during the process")
            }
        }
    }

    private fun onRestorePurchasesCompleted(success: Boolean) {
        uiThreadPoster.post {
            // Returns early if the restore request was already answered or never made.
            if (restorePurchasesMessage == null) {
                return@post
            }

            Logger.d(logTag, "onRestorePurchasesCompleted - success: $success")

            if (success) {
                try {
                    val payload = JSONObject()
                    payload.put("packageName", context.packageName)
                    payload.put("provider", "android")

                    // Rebuilds the list from the freshly loaded data, so two owned subscriptions
                    // give a currentSubscriptions array of two objects, each with a token and a
                    // productId.
                    val currentSubscriptions = getCurrentSubscriptions()
                    val tokenArray = JSONArray()
                    for (subscription in currentSubscriptions) {
                        val purchase = JSONObject()
                        purchase.put("token", URLEncoder.encode(getToken(subscription), "UTF-8"))
                        purchase.put("productId", subscription.purchaseInfo?.purchaseData?.productId)
                        tokenArray.put(purchase)
                    }

                    payload.put("currentSubscriptions", tokenArray)

                    jsExecutor.onMessageCompleted(restorePurchasesMessage, payload)

                } catch (e: Exception) {
                    Logger.w(logTag, "onRestorePurchasesCompleted - error parsing json", e)
                    onError("An error parsing the JSON happened: ${e.message}")
                }

            } else {
                onError("could not restore purchases as loadOwnedPurchasesFromGoogle() failed")
            }

            // Cleared on every path once handled, so each restore request is answered only once.
            restorePurchasesMessage = null
        }
    }

    private fun onError(error: String) {
        // Logs at once but posts the failure to the UI thread, answering subscribeMessage with
        // false and the error text.
        Logger.w(logTag, "onError: $error")
        uiThreadPoster.post {
            jsExecutor.onMessageCompleted(subscribeMessage, false, error)
        }
    }



    // Billing Handler
    private val billingHandler = object : BillingProcessor.IBillingHandler {

        override fun onProductPurchased(productId: String, details: TransactionDetails?) {
            Logger.d(logTag, "onProductPurchased")
            // processProductPurchased moves the work onto the background thread.
            processProductPurchased(productId, details)
        }

        override fun onBillingError(errorCode: Int, error: Throwable?) {
            Logger.w(logTag, "onBillingError  - errorCode: $errorCode", error)

            if (subscribeMessage != null) {
                // Purchase cancelled by the user
                if (errorCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                    // A user cancel shows a non-cancellable dialog: the positive button retries
                    // subscribe with the same pending message, and the negative button reports the
                    // cancel as an error.
                    val builder = AlertDialog.Builder(activity!!)
                    builder.setTitle(R.string.iap_purchase_cancelled_title)
                    builder.setMessage(R.string.iap_purchase_cancelled_description)
                    builder.setCancelable(false)
                    builder.setPositiveButton(R.string.iap_purchase_cancelled_button_positive) { _, _ -> subscribe(subscribeMessage) }
                    builder.setNegativeButton(R.string.action_cancel) { _, _ ->
                        onError("user cancelled purchase - error code: $errorCode")
                    }

                    builder.show()

                } else {
                    // Any other error code is reported to the web app at once.
                    onError("error code: $errorCode - error purchasing subscription")
                }
            } else {
                Logger.w(logTag, "onBillingError - couldn't notify the error to the web app as the user has killed the app during the process")
            }
        }

        override fun onPurchaseHistoryRestored() {
            // Only logged; restore results reach the web app through restorePurchases instead.
            Logger.d(logTag, "onPurchaseHistoryRestored")
        }
    }
}
