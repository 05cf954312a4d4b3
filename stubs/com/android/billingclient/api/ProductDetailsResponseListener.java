// Stand-in for the Play Billing library's ProductDetailsResponseListener (not served here): receives product listings.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
