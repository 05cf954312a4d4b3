/*
 * Copies a store ProductDetails into plain fields at construction, so later reads never touch the
 * store object; title and description pass through as the store gives them.
 */
package com.obsanix.carbmanager.utils.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails as StoreProductDetails

/**
 * Listing of one product as the store shows it. The price is that of the recurring (last)
 * pricing phase of the product's first subscription offer, the offer a purchase flow uses; a
 * product without offers has no currency or price text and a price value of 0.
 */
class ProductDetails(details: StoreProductDetails) {

    val productId: String = details.productId
    val title: String = details.title
    val description: String = details.description
    val isSubscription: Boolean = details.productType == BillingClient.ProductType.SUBS
    val currency: String?
    val priceValue: Double
    val priceText: String?

    init {
        // A trial phase comes before the recurring one, so lastOrNull skips it: phases [free
        // trial, 4.99 monthly] give 4.99.
        val recurringPhase = details.subscriptionOfferDetails?.firstOrNull()
            ?.pricingPhases?.pricingPhaseList?.lastOrNull()
        currency = recurringPhase?.priceCurrencyCode
        // Micros to units: 4990000 / 1,000,000.0 = 4.99; without any phase the value is 0.0.
        priceValue = (recurringPhase?.priceAmountMicros ?: 0L) / MICROS_PER_UNIT
        priceText = recurringPhase?.formattedPrice
    }

    override fun toString(): String {
        return "ProductDetails(productId=$productId, title=$title, isSubscription=$isSubscription, " +
                "currency=$currency, priceValue=$priceValue, priceText=$priceText)"
    }

    companion object {
        private const val MICROS_PER_UNIT = 1_000_000.0
    }
}
