/*
 * Checks the Play billing paths the web app reaches through the bridge, against a store that is
 * set up for each test. setUp() lists one monthly product, and tests add owned purchases or set
 * the next purchase result before start(). None of these purchases carries a Play signature, so
 * each one is rejected as unverified. As a result, webReady and restorePurchases list no current
 * subscriptions, a purchase that reports OK still fails, and a plan change finds nothing to
 * change. Failures answer with status code 500 and a message that names the store's error code.
 */
package com.obsanix.carbmanager

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.BillingClient
import com.google.firebase.analytics.FirebaseAnalytics
import com.obsanix.carbmanager.app.AppConfig
import com.obsanix.carbmanager.managers.AndroidIAPManager
import com.obsanix.carbmanager.managers.SamsungIAPManager
import com.rudderstack.android.sdk.core.RudderClient
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class BillingTest {
    private val harness = AppHarness()
    private val monthly = "com.example.monthly"
    private val yearly = "com.example.yearly"

    @Before
    fun setUp() {
        // The store's contents persist between tests, so it is reset both before and after each
        // one.
        BillingClient.resetStore()
        // The price is given in micros, so 9_990_000 becomes a priceValue of 9.99; the line break
        // in the description is dropped in the answer.
        BillingClient.addStoreProduct(monthly, "Monthly", "Premium,\nmonthly", "$9.99", 9_990_000, "USD")
    }

    @After
    fun tearDown() {
        harness.finish()
        BillingClient.resetStore()
    }

    private fun status(id: String) = harness.reply(id)!!.getJSONObject("status")

    private fun assertFailure(id: String, message: String) {
        // Every failure is expected to carry code 500 together with the given message.
        assertEquals(500, status(id).getInt("code"))
        assertEquals(message, status(id).getString("message"))
    }

    @Test
    fun webReadyPricesTheWebAppsProductsAndLeavesUnverifiedPurchasesOut() {
        BillingClient.addOwnedPurchase("com.obsanix.carbmanager", monthly) // unsigned: Play never signed it
        // The unknown id is left out of the products, so only one product is priced.
        harness.start().post("1", "webReady", JSONObject().put("productIds", JSONArray().put(monthly).put("com.example.unknown")))

        val pricing = harness.reply("1")!!.getJSONObject("data").getJSONObject("pricing")
        assertEquals("android", pricing.getString("provider"))
        // The owned monthly purchase is unsigned, so it does not appear here.
        assertEquals(0, pricing.getJSONArray("currentSubscriptions").length())
        val products = pricing.getJSONArray("products")
        assertEquals(1, products.length())
        val product = products.getJSONObject(0)
        assertEquals(monthly, product.getString("productId"))
        assertEquals("Premium,monthly", product.getString("description"))
        assertEquals(9.99, product.getDouble("priceValue"), 0.0)
        assertEquals("USD", product.getString("currency"))
        assertEquals("$9.99", product.getString("priceText"))
        assertTrue(product.getBoolean("isSubscription"))
    }

    @Test
    fun subscribeIsRejectedByTheSignatureCheckAndNotTracked() {
        // The store reports success, but the purchase fails the signature check, so neither an
        // Order Completed event nor a Firebase purchase is logged.
        BillingClient.setNextPurchaseResult(BillingClient.BillingResponseCode.OK)
        harness.start().post("1", "subscribe", JSONObject().put("subscriptionId", monthly))

        assertFailure("1", "error code: 6 - error purchasing subscription")
        val rudder = RudderClient.with(harness.app).messages.map { it.eventName }
        assertFalse(rudder.contains("Order Completed"))
        assertFalse(FirebaseAnalytics.getInstance(harness.app).loggedEvents.any { it.name == FirebaseAnalytics.Event.PURCHASE })
    }

    @Test
    fun userCancelAsksToRetryOrGiveUp() {
        BillingClient.setNextPurchaseResult(BillingClient.BillingResponseCode.USER_CANCELED)
        harness.start().post("1", "subscribe", JSONObject().put("subscriptionId", monthly))
        // A cancel does not answer at once; instead it shows a dialog offering to retry or to give
        // up.
        assertNull(harness.reply("1"))

        // Retry: the flow starts again and is cancelled again.
        BillingClient.setNextPurchaseResult(BillingClient.BillingResponseCode.USER_CANCELED)
        val first = ShadowDialog.getLatestDialog() as AlertDialog
        // Retrying runs the purchase again with the result set just above; that opens a new dialog
        // and still leaves the request unanswered.
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        harness.settle()
        assertNull(harness.reply("1"))
        val second = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(second !== first)

        // Giving up answers the request with the cancel error.
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        harness.settle()
        assertFailure("1", "user cancelled purchase - error code: 1")
    }

    @Test
    fun storeErrorsAnswerTheirCode() {
        // A product the store does not list fails at once.
        harness.start().post("1", "subscribe", JSONObject().put("subscriptionId", "com.example.unknown"))
        assertFailure("1", "error code: 4 - error purchasing subscription")

        // Owned already, but the reload finds no verified purchase of it.
        BillingClient.addOwnedPurchase("com.obsanix.carbmanager", monthly)
        harness.post("2", "subscribe", JSONObject().put("subscriptionId", monthly))
        assertFailure("2", "error code: 7 - error purchasing subscription")
    }

    @Test
    fun updateSubscriptionPlanFindsNoVerifiedCurrentSubscription() {
        BillingClient.addStoreProduct(yearly, "Yearly", "Premium, yearly", "$59.99", 59_990_000, "USD")
        BillingClient.addOwnedPurchase("com.obsanix.carbmanager", monthly)
        // The owned monthly purchase is unverified, so there is no current plan to switch from.
        harness.start().post("1", "updateSubscriptionPlan", JSONObject().put("newSubscriptionId", yearly))

        assertFailure("1", "Could not find a current subscription")
    }

    @Test
    fun restorePurchasesAnswersWithTheVerifiedSubscriptions() {
        BillingClient.addOwnedPurchase("com.obsanix.carbmanager", monthly)
        harness.start().post("1", "restorePurchases")

        // Restoring succeeds with code 200 even when there are no verified subscriptions.
        assertEquals(200, status("1").getInt("code"))
        val data = harness.reply("1")!!.getJSONObject("data")
        assertEquals("com.obsanix.carbmanager", data.getString("packageName"))
        assertEquals("android", data.getString("provider"))
        assertEquals(0, data.getJSONArray("currentSubscriptions").length())
    }

    @Test
    fun windowFocusReloadsOwnedPurchasesWithoutAnswering() {
        harness.start()
        // The flag is private, so it is cleared by reflection; that makes the next focus change
        // reload.
        val synced = AndroidIAPManager::class.java.getDeclaredField("ownedPurchasesHasSynced").apply { isAccessible = true }
        synced.setBoolean(AndroidIAPManager.getInstance(), false)
        val before = harness.messages().size

        // Gaining window focus triggers the reload, which sets the flag again and posts nothing to
        // the page.
        harness.controller.windowFocusChanged(true)
        harness.settle()

        assertTrue(AndroidIAPManager.getInstance().ownedPurchasesHasSynced())
        assertEquals(before, harness.messages().size)
    }

    @Test
    fun samsungSetupReadsTheSavedToken() {
        // The token is saved before start(), where the Samsung manager's setup reads it.
        AppConfig.setSamsungIAPToken(harness.app, "samsung-purchase-1")
        harness.start()

        assertEquals("samsung-purchase-1", SamsungIAPManager.getInstance().token)
    }
}
