/*
 * Lists the outcomes a purchase can reach: success, cancellation, refund or subscription expiry.
 */
package com.obsanix.carbmanager.utils.billing

enum class PurchaseState {
    PURCHASED_SUCCESS_FULLY,
    CANCELED,
    REFUNDED,
    SUBSCRIPTION_EXPIRED
}
