// Stand-in for the Play Billing library's AcknowledgePurchaseResponseListener (not served here): receives an acknowledgement's result.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
