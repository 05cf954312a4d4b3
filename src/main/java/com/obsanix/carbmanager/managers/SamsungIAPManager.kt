/*
 * Connects Samsung in-app subscription purchases to the web layer. setup restores the cached
 * purchase token and subscription end time from AppConfig and configures an IapHelper in
 * production mode. tryToSubscribe starts a payment whose listener stores the purchase id as token
 * and completes the pending subscribe message through jsExecutor. onWindowFocusChanged asks for
 * owned products, reports and saves the end date of the first one in productIds, and when none is
 * owned, a stored end time in the past fires onSubscriptionEnded. isInPurchaseProcess makes
 * reloads skip during a payment, and setup must run before any helper call because the helper is
 * dereferenced with !!.
 */
package com.obsanix.carbmanager.managers

import android.app.Activity
import com.samsung.android.sdk.iap.lib.helper.HelperDefine
import com.samsung.android.sdk.iap.lib.helper.IapHelper
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo
import com.obsanix.carbmanager.app.AppConfig
import com.obsanix.carbmanager.bridge.data.DataUtils
import com.obsanix.carbmanager.utils.Logger
import com.obsanix.carbmanager.utils.Utils
import java.util.Date

class SamsungIAPManager : IAPManager() {

    /**
     * Callback used by loadToken to hand over the owned product that matched productIds.
     */
    private interface OnTokenLoadedListener {
        fun onTokenLoaded(ownedProductVo: OwnedProductVo)
    }

    /**
     * Receives the formatted end date when an owned subscription is found, and a separate signal
     * when a stored end time has passed and no subscription is owned.
     */
    interface OnSubscriptionEndsDetectedListener {
        fun onSubscriptionEndsDetected(subscriptionEndsDate: String?)

        fun onSubscriptionEnded()
    }

    /**
     * Set in tryToSubscribe and cleared in the payment listener's finally block; while true,
     * loadToken returns early, so a reload does not reset token while a payment is pending.
     */
    private var isInPurchaseProcess: Boolean = false
    /**
     * End time in epoch milliseconds, mirrored in AppConfig; 0 means none is known and turns off
     * the expiry check in loadToken.
     */
    private var subscriptionEnds: Long = 0

    /**
     * Purchase id of the matched subscription, or null when none is owned; the payment listener
     * and loadToken write it and persist each new value to AppConfig.
     */
    var token: String? = null
        private set
    private var mIapHelper: IapHelper? = null

    var onSubscriptionEndsDetectedListener: OnSubscriptionEndsDetectedListener? = null

    /**
     * Returns a new empty list on every call.
     */
    override fun getProducts(): List<IAPProduct> = ArrayList()

    override fun setup(activity: Activity?) {
        super.setup(activity)

        // Restores the last persisted token and end time, so they are available before any
        // owned-products query answers.
        token = AppConfig.getSamsungIAPToken(context)
        subscriptionEnds = AppConfig.getSamsungIAPSubscriptionEnds(context)
        mIapHelper = IapHelper.getInstance(context)
        // Helper error dialogs are turned off; failures reach the listeners and are reported
        // through the logs and jsExecutor instead.
        mIapHelper?.setShowErrorDialog(false)
        mIapHelper?.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION)
    }

    override fun tryToRestorePurchases() {
        // Nothing to do
    }

    override fun tryUpdateSubscription(newSubscriptionId: String) {
        // Plan changes are not handled: the call only logs and completes no message.
        Logger.e(logTag, "Update Subscription not supported for Samsung IAP")
    }

    override fun onDestroy() {
        super.onDestroy()

        // After this, tryToSubscribe or loadToken throw on the !! dereference of the helper until
        // setup runs again.
        onSubscriptionEndsDetectedListener = null
        mIapHelper = null
        token = null
    }

    override fun tryToSubscribe(subscriptionId: String) {
        Logger.d(
            logTag,
            "tryToSubscribe - subscriptionId: $subscriptionId, passThroughParam: ${getTransactionId(subscriptionId)}"
        )
        isInPurchaseProcess = true
        // The result arrives asynchronously in onPaymentListener, together with the pass-through
        // parameter built by getTransactionId.
        mIapHelper!!.startPayment(subscriptionId, getTransactionId(subscriptionId), false, onPaymentListener)
    }

    /**
     * Appends a fixed suffix to the id, e.g. "premium" becomes "premium_cmtid".
     */
    private fun getTransactionId(subscriptionId: String): String = "${subscriptionId}_cmtid"

    /**
     * Success needs both objects non-null and errorCode equal to IAP_ERROR_NONE; the purchase id
     * then becomes the token, is persisted and is returned under token_samsung. Any other
     * combination is reported as a failed payment, an exception inside gives a generic error, and
     * every path ends the purchase state in finally.
     */
    private val onPaymentListener = OnPaymentListener { errorVO, purchaseVO ->
        try {
            Logger.d(logTag, "onPayment - purchaseVO: $purchaseVO, errorVO: $errorVO")
            if (purchaseVO != null && errorVO != null && errorVO.errorCode == IapHelper.IAP_ERROR_NONE) {
                Logger.d(logTag, "onPayment - payment succeeded: ${purchaseVO.dump()}")
                token = purchaseVO.purchaseId
                AppConfig.setSamsungIAPToken(context, token)
                jsExecutor.onMessageCompleted(
                    subscribeMessage,
                    DataUtils.newDataWithValue("token_samsung", token)
                )
            } else {
                Logger.e(logTag, "onPayment - payment failed: ${errorVO!!.dump()}")
                jsExecutor.onMessageCompleted(subscribeMessage, false, "The payment failed")
            }
        } catch (e: Exception) {
            Logger.e(logTag, "onPayment - an error happened", e)
            jsExecutor.onMessageCompleted(subscribeMessage, false, "An error happened")
        } finally {
            isInPurchaseProcess = false
        }
    }

    /**
     * Queries all owned items and keeps the first whose itemId is in productIds. Token is reset to
     * null before the scan, so it ends null when nothing matches, and that null is persisted too.
     * Without a match, a nonzero stored end time earlier than now fires onSubscriptionEnded and
     * resets the stored time to 0, so the signal fires once. A failed query changes nothing.
     */
    private fun loadToken(onTokenLoadedListener: OnTokenLoadedListener?) {
        if (isInPurchaseProcess) {
            Logger.w(logTag, "loadToken - a purchase process is in progress. Skipping token load")
            return
        }
        Logger.i(logTag, "loadToken - will load owned products. Current token: $token")

        mIapHelper!!.getOwnedList("all") { errorVO, ownedList ->
            if (ownedList != null && errorVO != null && errorVO.errorCode == IapHelper.IAP_ERROR_NONE) {
                var ownedProductVO: OwnedProductVo? = null
                token = null
                for (product in ownedList) {
                    val itemId = product.itemId
                    if (productIds.indexOf(element = itemId) != -1) {
                        // This product is in the subscription list.
                        ownedProductVO = product
                        token = product.purchaseId
                        break
                    }
                }
                if (ownedProductVO != null) {
                    Logger.i(logTag, "loadToken.onGetOwnedProducts - owned product: ${ownedProductVO.dump()}")
                    onTokenLoadedListener?.onTokenLoaded(ownedProductVO)
                } else if (subscriptionEnds != 0L) {
                    val currentTime = System.currentTimeMillis()
                    // Integer division truncates and is used only for logging: an end 90000 ms
                    // ahead gives 90000 / 1000 / 60 = 1 minute, and a past end gives a negative
                    // value.
                    val diff = (subscriptionEnds - currentTime) / 1000 / 60 // difference in minutes
                    Logger.i(
                        logTag,
                        "loadToken.onGetOwnedProducts - diff time: $diff minutes, subscriptionEnds: ${Date(
                            subscriptionEnds
                        )}, now: ${Date(currentTime)}"
                    )
                    // Strictly later only: a current time equal to the end does not count as
                    // ended.
                    if (currentTime > subscriptionEnds) {
                        onSubscriptionEndsDetectedListener!!.onSubscriptionEnded()
                        subscriptionEnds = 0L
                        AppConfig.setSamsungIAPSubscriptionEnds(context, subscriptionEnds)
                    }
                }
                AppConfig.setSamsungIAPToken(context, token)
                Logger.i(logTag, "loadToken.onGetOwnedProducts - token loaded: $token")
            } else {
                Logger.e(logTag, "loadToken.onGetOwnedProducts - retrieval failed: ${errorVO?.dump()}")
            }
        }
    }

    fun onWindowFocusChanged() {
        Logger.i(logTag, "onWindowFocusChanged")
        // The end date is reported and saved only when a listener is attached; otherwise the
        // stored end time stays as it was.
        loadToken(object : OnTokenLoadedListener {
            override fun onTokenLoaded(ownedProductVo: OwnedProductVo) {
                if (onSubscriptionEndsDetectedListener != null) {
                    onSubscriptionEndsDetectedListener?.onSubscriptionEndsDetected(
                        Utils.formatSubscriptionDate(ownedProductVo.subscriptionEndDate))

                    val subscriptionEndsMillis = Utils.subscriptionToMillis(ownedProductVo.subscriptionEndDate)
                    // A non-positive conversion result is not stored, so the previous end time is
                    // kept.
                    if (subscriptionEndsMillis > 0) {
                        Logger.i(logTag, "onWindowFocusChanged - saving subscription ends: ${Date(subscriptionEndsMillis)}")
                        subscriptionEnds = subscriptionEndsMillis
                        AppConfig.setSamsungIAPSubscriptionEnds(context, subscriptionEnds)
                    }
                }
            }
        })
    }

    companion object {
        private var instance: SamsungIAPManager? = null

        /**
         * Lazily creates one shared instance on the first call and returns it on every later call.
         */
        fun getInstance(): SamsungIAPManager {
            if (instance == null) {
                instance = SamsungIAPManager()
            }
            return instance!!
        }
    }
}
