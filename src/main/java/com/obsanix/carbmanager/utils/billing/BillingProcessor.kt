/*
 * Wraps a Play Billing client for subscriptions. It connects on construction, keeps a cache of
 * owned subscriptions keyed by product id, launches purchase and plan-change flows, and answers
 * listing queries. Store answers arrive through queryOwnedSubscriptions, queryProductDetails and
 * onPurchasesUpdated, and every call to the handler is posted through scope. The cache map is
 * never changed after it is assigned: each update builds a new map under lock and swaps the
 * reference, so getOwnedSubscriptions hands out a stable snapshot. release() ends all of this and
 * must come last.
 */
package com.obsanix.carbmanager.utils.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Base64
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.obsanix.carbmanager.utils.Logger
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import com.android.billingclient.api.ProductDetails as StoreProductDetails

/**
 * Subscriptions through the Google Play Billing client. The connection is started on creation;
 * once it is set up, the owned subscriptions are loaded and cached by product id.
 *
 * Every purchase is checked against licenseKey (the app's base64 RSA public key from the Play
 * Console): a purchase whose signature does not verify is neither cached nor reported as bought.
 * Handler callbacks and purchase flows run on scope, which is expected to run on the main thread
 * (MainScope). The methods that return store data (loadOwnedPurchasesFromGoogle,
 * getSubscriptionListingDetails) wait for the store's answer and are meant for background threads.
 */
class BillingProcessor(
    context: Context,
    private val scope: CoroutineScope,
    private val licenseKey: String,
    private val handler: IBillingHandler?
) : PurchasesUpdatedListener {

    /**
     * Every method here is invoked from a coroutine on scope, never directly from a store
     * callback.
     */
    interface IBillingHandler {
        fun onProductPurchased(productId: String, details: TransactionDetails?)

        fun onPurchaseHistoryRestored()

        fun onBillingError(errorCode: Int, error: Throwable?)
    }

    /**
     * The purchase flow that was launched last and has not reported back yet. oldPurchaseToken is
     * set when the flow replaces a current subscription.
     */
    private class PendingFlow(val productId: String, val oldPurchaseToken: String?)

    /**
     * setListener(this) routes every purchase flow result to onPurchasesUpdated; pending purchases
     * are allowed, and handlePurchase skips them until they reach PURCHASED.
     */
    private val billingClient: BillingClient = BillingClient.newBuilder(context)
        .setListener(this)
        .enablePendingPurchases()
        .build()

    /**
     * Guards reads and swaps of ownedSubscriptions, which store callbacks and caller threads touch
     * from different threads.
     */
    private val lock = Any()

    /**
     * Owned subscriptions by product id, replaced as a whole on every successful load.
     */
    private var ownedSubscriptions: Map<String, PurchaseInfo> = emptyMap()

    /**
     * Written from scope and read in onPurchasesUpdated; volatile so each side sees the other's
     * latest write. It holds one flow only: a second flow started before the first reports
     * replaces it.
     */
    @Volatile
    private var pendingFlow: PendingFlow? = null

    /**
     * Store data exists only after setup finishes; until then the isReady checks make the query
     * methods return false or null.
     */
    init {
        startBillingConnection()
    }

    /**
     * The client's connection state: 0 disconnected, 1 connecting, 2 connected, 3 closed.
     */
    fun billingConnectionState(): Int = billingClient.connectionState

    /**
     * After a successful setup the owned subscriptions are loaded, and onPurchaseHistoryRestored
     * is called when that load finds any.
     */
    fun startBillingConnection() {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Logger.d(TAG, "onBillingSetupFinished - responseCode: ${billingResult.responseCode}")
                // A failed setup loads nothing and is not retried here; startBillingConnection can
                // be called again.
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    return
                }
                // The handler hears of a restore only when the load succeeds and finds at least
                // one verified subscription; an empty result stays silent.
                queryOwnedSubscriptions { success ->
                    if (success && getOwnedSubscriptions().isNotEmpty()) {
                        scope.launch { handler?.onPurchaseHistoryRestored() }
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
                // No reconnect happens here; methods that check isReady fail until
                // startBillingConnection runs again.
                Logger.w(TAG, "onBillingServiceDisconnected")
            }
        })
    }

    fun isSubscriptionSupported(): Boolean {
        // A client that is not ready counts as unsupported, so this is false before setup
        // finishes.
        if (!billingClient.isReady) return false
        val result = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        return result.responseCode == BillingClient.BillingResponseCode.OK
    }

    /**
     * Starts the purchase of a subscription. True means the request went to the store; its
     * outcome comes later through the handler. False when there is no activity or connection.
     */
    fun subscribe(activity: Activity?, productId: String): Boolean {
        return startPurchaseFlow(activity, productId, null)
    }

    /**
     * Like subscribe, with the subscription of oldPurchaseToken replaced by newProductId.
     */
    fun updateSubscriptionPlan(activity: Activity?, newProductId: String, oldPurchaseToken: String): Boolean {
        // An empty token is refused before any store call and returns false, as a missing activity
        // does.
        if (oldPurchaseToken.isEmpty()) return false
        return startPurchaseFlow(activity, newProductId, oldPurchaseToken)
    }

    /**
     * Loads the owned subscriptions from the store into the cache, waiting for the answer. False
     * when not connected, on a store error or when no answer comes in time; the cache then keeps
     * its previous content.
     */
    fun loadOwnedPurchasesFromGoogle(): Boolean {
        if (!billingClient.isReady) return false
        // The latch turns the asynchronous query into a blocking call, and the AtomicReference
        // carries the success flag from the store's callback thread.
        val latch = CountDownLatch(1)
        val outcome = AtomicReference(false)
        queryOwnedSubscriptions { success ->
            outcome.set(success)
            latch.countDown()
        }
        // await is false when 30 seconds pass without an answer; only an answer in time that
        // reports success gives true.
        return latch.await(QUERY_TIMEOUT_SECONDS, TimeUnit.SECONDS) && outcome.get()
    }

    /**
     * Details of the cached owned subscription of productId, or null when it is not owned.
     */
    fun getSubscriptionTransactionDetails(productId: String): TransactionDetails? {
        // Reads the cache only; loadOwnedPurchasesFromGoogle brings it up to the store's current
        // state.
        return getOwnedSubscriptions()[productId]?.let { TransactionDetails(it) }
    }

    fun getSubscriptionListingDetails(productId: String): ProductDetails? {
        // Null when the store query fails, and also when it succeeds but does not know productId.
        return getSubscriptionListingDetails(arrayListOf(productId))?.firstOrNull()
    }

    /**
     * Listing details of the subscriptions the store knows among productIds, in the order of
     * productIds. Null when not connected, on a store error or when no answer comes in time.
     */
    fun getSubscriptionListingDetails(productIds: ArrayList<String>): List<ProductDetails>? {
        if (!billingClient.isReady) return null
        // An empty request skips the store query and answers an empty list rather than null.
        if (productIds.isEmpty()) return emptyList()

        val latch = CountDownLatch(1)
        val found = AtomicReference<List<StoreProductDetails>?>(null)
        queryProductDetails(productIds) { billingResult, detailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // found stays null on a store error, and the check below turns that into null
                // rather than an empty list.
                found.set(detailsList)
            }
            latch.countDown()
        }
        if (!latch.await(QUERY_TIMEOUT_SECONDS, TimeUnit.SECONDS)) return null

        val detailsList = found.get() ?: return null
        // Duplicates are dropped and unknown ids left out, in caller order: asking for [b, a, b,
        // x] when the store knows a and b gives [b, a].
        return productIds.distinct().mapNotNull { id ->
            detailsList.firstOrNull { it.productId == id }?.let { ProductDetails(it) }
        }
    }

    /**
     * Ends the connection and cancels scope, so no callback reaches the handler afterwards.
     */
    fun release() {
        pendingFlow = null
        billingClient.endConnection()
        // After cancel every later scope.launch is dropped, including handler calls already posted
        // but not yet run.
        scope.cancel()
    }

    /**
     * The result of a purchase flow. On success each bought product is reported (and acknowledged
     * when it is not yet); a product that is already owned is reported as bought when a reload of
     * the owned subscriptions finds it.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        val flow = pendingFlow
        // The pending flow is taken and cleared at once, so each result is matched to at most one
        // flow. A result without a pending flow still reports its purchases, but
        // ITEM_ALREADY_OWNED then ends as an error.
        pendingFlow = null
        Logger.d(TAG, "onPurchasesUpdated - responseCode: ${billingResult.responseCode}, purchases: ${purchases?.size}")

        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // OK without any purchase is treated as an error because there is nothing to
                // verify or report.
                if (purchases.isNullOrEmpty()) {
                    reportError(BillingClient.BillingResponseCode.ERROR, IllegalStateException("purchase flow returned no purchase"))
                } else {
                    // Each purchase carries the replaced token, so a plan change drops the old
                    // subscription from the cache.
                    purchases.forEach { handlePurchase(it, flow?.oldPurchaseToken) }
                }
            }

            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // The store refused because the product is already owned. A reload lets it be
                // reported as bought when the cache now holds it; otherwise the original code is
                // reported.
                queryOwnedSubscriptions { success ->
                    val owned = flow?.let { getOwnedSubscriptions()[it.productId] }
                    if (success && flow != null && owned != null) {
                        scope.launch { handler?.onProductPurchased(flow.productId, TransactionDetails(owned)) }
                    } else {
                        reportError(billingResult.responseCode, errorOf(billingResult))
                    }
                }
            }

            else -> reportError(billingResult.responseCode, errorOf(billingResult))
        }
    }



    // Private Methods
    private fun getOwnedSubscriptions(): Map<String, PurchaseInfo> = synchronized(lock) { ownedSubscriptions }

    /**
     * Returns true as soon as the details query is sent. Every later failure, from a missing
     * product to a refused launch, reaches the handler as onBillingError.
     */
    private fun startPurchaseFlow(activity: Activity?, productId: String, oldPurchaseToken: String?): Boolean {
        if (activity == null || productId.isEmpty() || !billingClient.isReady) return false

        queryProductDetails(listOf(productId)) { billingResult, detailsList ->
            val details = detailsList.firstOrNull { it.productId == productId }
            // The first offer is used, the same one ProductDetails takes its price from.
            val offer = details?.subscriptionOfferDetails?.firstOrNull()

            if (details == null || offer == null) {
                // A store that answers OK but lacks the product or its offer gives
                // ITEM_UNAVAILABLE; a failed query passes on its own code unchanged.
                val code = if (billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                    BillingClient.BillingResponseCode.ITEM_UNAVAILABLE else billingResult.responseCode
                reportError(code, IllegalStateException("subscription $productId is not available: ${billingResult.debugMessage}"))
                return@queryProductDetails
            }

            val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details)
                .setOfferToken(offer.offerToken)
                .build()
            val flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(listOf(productParams))
            // With an old token the store replaces that subscription instead of adding a second
            // one.
            if (oldPurchaseToken != null) {
                flowParams.setSubscriptionUpdateParams(
                    BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(oldPurchaseToken)
                        .build()
                )
            }

            // launchBillingFlow must be called on the main thread, which scope supplies.
            scope.launch {
                // Set before launching so onPurchasesUpdated finds it when the flow ends; cleared
                // again below if the launch is refused, so no later result is credited to it.
                pendingFlow = PendingFlow(productId, oldPurchaseToken)
                val launchResult = billingClient.launchBillingFlow(activity, flowParams.build())
                Logger.d(TAG, "launchBillingFlow - responseCode: ${launchResult.responseCode}")
                if (launchResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    pendingFlow = null
                    handler?.onBillingError(launchResult.responseCode, errorOf(launchResult))
                }
            }
        }
        return true
    }

    private fun handlePurchase(purchase: Purchase, replacedPurchaseToken: String?) {
        // Pending purchases are neither cached, acknowledged nor reported; a later
        // owned-subscriptions load picks them up once they are completed.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            Logger.d(TAG, "handlePurchase - purchase ${purchase.orderId} is not completed yet")
            return
        }
        // Checked before the cache is touched, so an unverified purchase never counts as owned.
        if (!isSignatureValid(purchase)) {
            reportError(BillingClient.BillingResponseCode.ERROR, SecurityException("purchase signature does not verify"))
            return
        }

        val info = PurchaseInfo(purchase.originalJson, purchase.signature)
        synchronized(lock) {
            // Builds a new map without the entries whose purchaseData token equals the replaced
            // token. With {monthly: token A}, replacing A by yearly gives {yearly: new purchase};
            // without a replaced token every entry stays.
            val owned = ownedSubscriptions.filterValues {
                replacedPurchaseToken == null || it.purchaseData?.purchaseToken != replacedPurchaseToken
            }.toMutableMap()
            // A purchase of several products maps each product id to the same info.
            purchase.products.forEach { owned[it] = info }
            ownedSubscriptions = owned
        }

        if (!purchase.isAcknowledged) {
            acknowledge(purchase)
        }
        // One handler call per product, posted after the cache swap so the handler already sees
        // the new state.
        scope.launch {
            purchase.products.forEach { handler?.onProductPurchased(it, TransactionDetails(info)) }
        }
    }

    /**
     * Replaces the cache with the verified, completed subscriptions the store returns, and
     * acknowledges those not acknowledged yet. onDone gets whether the store answered OK.
     */
    private fun queryOwnedSubscriptions(onDone: (Boolean) -> Unit) {
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        billingClient.queryPurchasesAsync(params) { billingResult, purchases ->
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                // On failure the cache is left as it was.
                Logger.w(TAG, "queryPurchasesAsync - responseCode: ${billingResult.responseCode}")
                onDone(false)
                return@queryPurchasesAsync
            }

            // Built from scratch, so a subscription the store no longer returns drops out of the
            // cache at the swap.
            val owned = mutableMapOf<String, PurchaseInfo>()
            for (purchase in purchases) {
                if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) continue
                if (!isSignatureValid(purchase)) {
                    Logger.w(TAG, "queryPurchasesAsync - skipping purchase ${purchase.orderId}: signature does not verify")
                    continue
                }
                if (!purchase.isAcknowledged) {
                    // Acknowledgement is only started here; the cache entry does not wait for it.
                    acknowledge(purchase)
                }
                val info = PurchaseInfo(purchase.originalJson, purchase.signature)
                purchase.products.forEach { owned[it] = info }
            }
            // onDone runs after the swap, so callers that read the cache inside it see the new
            // content.
            synchronized(lock) { ownedSubscriptions = owned }
            onDone(true)
        }
    }

    private fun queryProductDetails(
        productIds: List<String>,
        onDone: (BillingResult, List<StoreProductDetails>) -> Unit
    ) {
        // distinct keeps repeated ids out of the store request.
        val products = productIds.distinct().map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it)
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        }
        val params = QueryProductDetailsParams.newBuilder().setProductList(products).build()
        billingClient.queryProductDetailsAsync(params) { billingResult, detailsList ->
            onDone(billingResult, detailsList)
        }
    }

    /**
     * A purchase that stays unacknowledged is refunded by the store, so every completed purchase
     * is acknowledged. A failure is only logged; the next load of owned purchases tries again.
     */
    private fun acknowledge(purchase: Purchase) {
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        billingClient.acknowledgePurchase(params) { billingResult ->
            Logger.d(TAG, "acknowledgePurchase - ${purchase.orderId}, responseCode: ${billingResult.responseCode}")
        }
    }

    /**
     * The store signs the purchase JSON with SHA1withRSA; the signature must verify against
     * licenseKey. An empty or malformed key or signature fails the check.
     */
    private fun isSignatureValid(purchase: Purchase): Boolean {
        // Returns before the crypto calls, so an empty key or signature fails at once.
        if (licenseKey.isEmpty() || purchase.signature.isEmpty()) return false
        return try {
            // The key is decoded on every call; bad base64 or a key that is not X.509 throws and
            // is caught below as a failed check.
            val keyBytes = Base64.decode(licenseKey, Base64.DEFAULT)
            val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(keyBytes))
            val verifier = Signature.getInstance(SIGNATURE_ALGORITHM)
            verifier.initVerify(publicKey)
            verifier.update(purchase.originalJson.toByteArray(Charsets.UTF_8))
            // verify returns false for a mismatch and throws for a malformed signature; both end
            // as false here.
            verifier.verify(Base64.decode(purchase.signature, Base64.DEFAULT))
        } catch (e: Exception) {
            Logger.w(TAG, "isSignatureValid - could not verify the purchase signature", e)
            false
        }
    }

    /**
     * Logged at once and delivered later on scope, so errors reach the handler on the same thread
     * as purchases.
     */
    private fun reportError(errorCode: Int, error: Throwable?) {
        Logger.w(TAG, "reportError - errorCode: $errorCode", error)
        scope.launch { handler?.onBillingError(errorCode, error) }
    }

    /**
     * Keeps the store's debug message, which the numeric code alone lacks.
     */
    private fun errorOf(billingResult: BillingResult): Throwable =
        IllegalStateException("billing response ${billingResult.responseCode}: ${billingResult.debugMessage}")

    companion object {
        private const val TAG = "BillingProcessor"
        // Upper bound for the two blocking waits; a slower answer counts as none.
        private const val QUERY_TIMEOUT_SECONDS = 30L
        private const val SIGNATURE_ALGORITHM = "SHA1withRSA"
        private const val PLAY_STORE_PACKAGE = "com.android.vending"
        private const val BILLING_SERVICE_ACTION = "com.android.vending.billing.InAppBillingService.BIND"

        /**
         * True when the Play Store on this device offers its billing service.
         */
        fun isIabServiceAvailable(context: Context): Boolean {
            // The package is set so that only that app's service can match; an empty result means
            // no installed package of that name offers the action.
            val intent = Intent(BILLING_SERVICE_ACTION).setPackage(PLAY_STORE_PACKAGE)
            return context.packageManager.queryIntentServices(intent, 0).isNotEmpty()
        }
    }
}
