// Stand-in for Samsung IAP SDK's OwnedProductVo (not served here): one owned product (made only by tests).
package com.samsung.android.sdk.iap.lib.vo;

public class OwnedProductVo {
    private final String itemId;
    private final String type;
    private final String purchaseId;
    private final String subscriptionEndDate;

    /** type: "item" or "subscription"; subscriptionEndDate as "yyyy.MM.dd HH:mm:ss" (GMT), the form the app parses. */
    public OwnedProductVo(String itemId, String type, String purchaseId, String subscriptionEndDate) {
        this.itemId = itemId;
        this.type = type;
        this.purchaseId = purchaseId;
        this.subscriptionEndDate = subscriptionEndDate;
    }

    public String getItemId() {
        return itemId;
    }

    public String getType() {
        return type;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getSubscriptionEndDate() {
        return subscriptionEndDate;
    }

    public String dump() {
        return "ItemId: " + itemId + ", Type: " + type + ", PurchaseId: " + purchaseId
                + ", SubscriptionEndDate: " + subscriptionEndDate;
    }
}
